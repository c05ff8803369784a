package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * InstrumentationInterface is used as the interface for the
 * Hitachi Instrumentation code to interact with the
 * Generic Provider code
 */
public interface InstrumentationInterface {

	/**
	 * This method adds the instances or object paths of this class to the passed in iterator.
	 * The iterator needs to be closed by someone else.
	 * 
	 * @param iter  the Custom Closeable iterator to add objects to, and to set any exceptions to
	 * @param op the object path to enumerate
	 * @param localOnly
	 * @param includeClassOrigin
	 * @param propertyList
	 * @param filterQueryLanguage
	 * @param filterQuery
	 * @param continueOnError
	 * @param isObjectPath	true if the caller wishes to have object paths returned, false if they want
	 * 						instances instead
	 * @param expectedValues the property values an item must have to be returned, or null
	 * @param refInfo the reference to add for each item when called for an association, or null
	 * @throws WBEMException
	 */
	public void enumerate(
			final CustomCloseableIterator<?> iter,
			final CIMObjectPath op,
			final boolean localOnly,
			final boolean includeClassOrigin,
			final String [] propertyList,
			final String filterQueryLanguage,
			final String filterQuery,
			final boolean continueOnError,
			final boolean isObjectPath,
			final Hashtable<String, Object> expectedValues,
			final ReferenceInfo refInfo
	) throws WBEMException;

	/**
	 * This method builds the instance of this class for the passed in data objects.
	 * 
	 * @param op the object path giving namespace and host
	 * @param localOnly
	 * @param includeClassOrigin
	 * @param propertyList
	 * @param args the data objects the instance is built from
	 * @return the instance
	 * @throws Exception
	 */
	public CIMInstance generateInstance(
			final CIMObjectPath op,
			final boolean localOnly,
			final boolean includeClassOrigin,
			final String [] propertyList,
			final Object... args
	) throws Exception;

	/**
	 * This method builds the object path of this class for the passed in data objects.
	 * 
	 * @param op the object path giving namespace and host
	 * @param args the data objects the object path is built from
	 * @return the object path
	 * @throws Exception
	 */
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception;

	/**
	 * This method returns the instance named by the passed in object path.
	 * 
	 * @param op the object path of the instance
	 * @param localOnly
	 * @param includeClassOrigin
	 * @param propertyList
	 * @return the instance
	 * @throws WBEMException CIM_ERR_NOT_FOUND if there is no such instance
	 */
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException;

	/**
	 * This method deletes the instance named by the passed in object path.
	 * 
	 * @param op the object path of the instance
	 * @throws WBEMException
	 */
	public void deleteInstance(CIMObjectPath op) throws WBEMException;

	/**
	 * This method checks the existence of the instance named by the passed in object path.
	 * 
	 * @param op the object path of the instance
	 * @return true if the instance exists
	 * @throws WBEMException
	 */
	public boolean instanceExists(CIMObjectPath op) throws WBEMException;

	/**
	 * This method modifies the passed in instance.
	 * 
	 * @param ci the instance to modify
	 * @param propertyList the properties to modify
	 * @throws WBEMException
	 */
	public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException;
}
