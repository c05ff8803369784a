/*
 * Serves CIM requests for one setting-data association class by delegating each operation to an
 * instrumentation object that the constructor chooses by class name. A get request is first
 * checked with authorizeGet and then answered by the instrumentation's getInstance. The three
 * enumeration methods collect no results themselves: they forward the caller's iterator together
 * with every request argument, and the instrumentation adds its results to that iterator. All
 * methods depend on the instrumentation stored by the constructor, which is the only shared state,
 * so it exists before any request method runs.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider class for the Storage Client SCSI Protocol Controller Client Setting Data CIM_OemElementStorageClientSettingDataSCSIPC.
 *
 */
public class ElementStorageClientSettingDataSCSIPC extends BaseAssociatorProvider {
	
	/**
	 * Constructor
	 * <ul>
	 * <li>Methods: GetInstance are supported.
	 * </ul>
	 */
	public ElementStorageClientSettingDataSCSIPC() {
	        super();
	        // The class name given here decides which instrumentation answers every later request
	        // on this provider.
	        setInstrumentation(BaseInstrumentation
	                .getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementStorageClientSettingDataSCSIPCInstrumentation"));
	    }
	    
	    /** {@inheritDoc} */
	    @SuppressWarnings("deprecation")
	    public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly,
	            final boolean includeClassOrigin, final String[] propertyList) throws WBEMException {
	        // The check runs before the lookup, so a refused caller never causes the
	        // instrumentation to be queried.
	        authorizeGet();
	        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin,
	                propertyList);
	    }
	    
	    /**
	     * Associator traversal is left entirely to the instrumentation, and role, resultRole and
	     * resultClass are passed through unfiltered.
	     */
	    @SuppressWarnings("unchecked")
	    @Override
	    protected void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String resultClass, 
	    		final String role, final String resultRole, final boolean includeClassOrigin, 
	    		final String[] propertyList, final String filterQueryLanguage, final String filterQuery, 
	    		final boolean continueOnError, final boolean isObjectPath) throws WBEMException {
	    	
	    	getInstrumentation().assocEnumerate(
	    			iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	    }
	    
	    @SuppressWarnings("unchecked")
	    @Override
	    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
	            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
	            String filterQuery, boolean continueOnError, boolean isObjectPath)
	            throws WBEMException {
	    	// The two trailing nulls are the only values this provider adds to the call;
	    	// everything else comes from the request as received.
	    	getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
	                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	    }
	    
	    @SuppressWarnings("unchecked")
	    @Override
	    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
	            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
	            String filterQuery, boolean continueOnError, boolean isObjectPath)
	            throws WBEMException {

	    	// Unlike assocEnumerate, reference requests carry no resultClass or resultRole, so
	    	// only role narrows the traversal.
	    	getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList,
	                 filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	    }
}
