package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * AssocInstrumentationInterface is used as the interface for the
 * Hitachi Association Instrumentation code to interact with the
 * Generic Provider Association code
 */
public interface AssocInstrumentationInterface extends InstrumentationInterface {
	
	/**
	 * This method returns the associated instances or object paths for the passed in object path
	 *  based on the assocClass and resultClass. The iterator that it will return needs to be closed by
	 *  someone else.
	 *  
	 * @param iter  the Custom Closeable iterator to add objects to, and to set any exceptions to
	 * @param op the object path to search off of
	 * @param assocClass the association class that the callee wishes to have returned, null if they want all
	 * 	      							association classes
	 * @param resultClass the associated class that the callee wishes to have returned, null if they want all
	 * 	      							associated classes
	 * @param returnObjectPath	true if the caller wishes to have object paths returned, false if they want
	 * 							instances instead
	 * @throws WBEMException
	 */
	public void assocEnumerate(
			final CustomCloseableIterator<?> iter, 
			final CIMObjectPath op, 
			final CIMObjectPath refOp, 
			final String assocClass, 
			final String resultClass, 
			final String role,
			final boolean localOnly,
			final String[] propertyList,
			final String filterQueryLanguage,
			final String filterQuery,
			final boolean continueOnError,
			final boolean returnObjectPath 	// true if this is an object path, false if it is an instance
		) throws WBEMException;

	/**
	 * This method returns the reference instances or object paths for the passed in object path
	 *  based on the resultClass. The iterator that it will return needs to be closed by
	 *  someone else.
	 *  
	 * @param iter  the Custom Closeable iterator to add objects to, and to set any exceptions to
	 * @param op the object path to search off of
	 * @param resultClass the class that the callee wishes to have returned, null if they want all
	 * 	      							classes
	 * @param returnObjectPath	true if the caller wishes to have object paths returned, false if they want
	 * 							instances instead
	 * @throws WBEMException
	 */
	public void refEnumerate(
			final CustomCloseableIterator<?> iter, 
			final CIMObjectPath op, 
			final CIMObjectPath refOp, 
			final String resultClass, 
			final boolean localOnly,
			final String[] propertyList,
			final String filterQueryLanguage,
			final String filterQuery,
			final boolean continueOnError,
			final boolean returnObjectPath 	// true if this is an object path, false if it is an instance
		) throws WBEMException;
	
	/**
	 * This method returns a per class list of search parameters that can be used
	 * to get the reference 1 for the reference call. These would be properties that belong
	 * to the various association classes. This is interesting due to the fact that under
	 * one association class there may be multiple end points. Each potentially with multiple
	 * search parameters to search upon. 
	 * 
	 * @param ref2 -- This is the object path passed in for the op to the Reference call
	 * 
	 * @return a hashtable with keys representing an end point, and an Object which could be
	 * 			   a property that may await filtering, or the expected property value to use to filter with
	 * 			   null if there is no entry for the assoc class in our hashtable, a blank hashtable if there are no passed in search parameters
	 */
	Hashtable<String, Object> getReference1SearchProperties (CIMObjectPath ref2);
	
	/**
	 * This method returns a per class list of search parameters that can be used
	 * to get the reference 2 for the reference call. These would be properties that belong
	 * to the various association classes. This is interesting due to the fact that under
	 * one association class there may be multiple end points. Each potentially with multiple
	 * search parameters to search upon. 
	 * 
	 * @param ref1 -- This is the object path passed in for the op to the Reference call
	 * @return a hashtable with keys representing an end point, and an Object which could be
	 * 			   a property that may await filtering, or the expected property value to use to filter with
	 * 			   null if there is no entry for the assoc class in our hashtable, a blank hashtable if there are no passed in search parameters
	 */
	Hashtable<String, Object> getReference2SearchProperties (CIMObjectPath ref1);

	/**
	 * This method adds a reference to the specified iterator's queue
	 * 
	 * @param iter iterator to add item to
	 * @param op Object Path to add to the iterators queue
	 * @param refInfo the information on what reference class we need to add
	 */
	public void AddReference(CustomCloseableIterator<?> iter, final CIMObjectPath op, final ReferenceInfo refInfo);
}
