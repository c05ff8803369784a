/*
 * Handles CIM requests for one setting-data association class by passing them to an
 * instrumentation object, which the constructor obtains from a fully qualified class name. For a
 * single-instance get, authorizeGet runs before the instrumentation is asked. The three
 * enumeration methods are thin pass-throughs: they give the caller's iterator and all request
 * arguments to the instrumentation, and the instrumentation writes the matching results into that
 * iterator. Because the instrumentation set at construction is the only shared state, every
 * request on this object is served by that same instrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 *
 * Provider class for the Storage Client Storage System Client Setting Data CIM_OemElementStorageClientSettingDataStorageSystem.
 *
 */
public class ElementStorageClientSettingDataStorageSystem extends BaseAssociatorProvider {
	/**
	 * Constructor
	 * <ul>
	 * <li>Methods: GetInstance are supported.
	 * </ul>
	 */
	public ElementStorageClientSettingDataStorageSystem() {
	        super();
	        // This string is the single place that binds the provider to its instrumentation
	        // class, so it must name that class exactly.
	        setInstrumentation(BaseInstrumentation
	                .getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementStorageClientSettingDataStorageSystemInstrumentation"));
	    }
	    
	    /** {@inheritDoc} */
	    @SuppressWarnings("deprecation")
	    public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly,
	            final boolean includeClassOrigin, final String[] propertyList) throws WBEMException {
	        // The authorization step comes first, so the instrumentation is reached only after the
	        // check has passed.
	        authorizeGet();
	        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin,
	                propertyList);
	    }
	    
	    /**
	     * Role, resultRole and resultClass are not interpreted here; the instrumentation applies
	     * them, and results arrive through iter.
	     */
	    @SuppressWarnings("unchecked")
	    @Override
	    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, 
	    		String role, String resultRole, boolean includeClassOrigin, 
	    		String[] propertyList, String filterQueryLanguage, String filterQuery, 
	    		boolean continueOnError, boolean isObjectPath) throws WBEMException {
	    	
	    	getInstrumentation().assocEnumerate(
	    			iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	    }

	    @SuppressWarnings("unchecked")
	    @Override
	    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
	            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
	            String filterQuery, boolean continueOnError, boolean isObjectPath)
	            throws WBEMException {
	        // The two null arguments are the only difference from the incoming request; localOnly
	        // and the filter pair pass through as given.
	        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
	                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	    }

		@SuppressWarnings("unchecked")
	    @Override
	    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
	            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
	            String filterQuery, boolean continueOnError, boolean isObjectPath)
	            throws WBEMException {
	        // References take role but no resultClass or resultRole, so the argument list is
	        // shorter than the associator call above.
	        getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList,
	                 filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	    }
}
