/*
 * Turns CIM requests for one setting-data association class into calls on an instrumentation
 * object, which the constructor locates from a fully qualified class name. getInstance checks read
 * authorization and then returns the instrumentation's answer unchanged. assocEnumerate, enumerate
 * and refEnumerate build no results of their own: each passes the caller's iterator and the
 * request arguments to the instrumentation method of the same name, and that method adds the
 * results to the iterator. The stored instrumentation is the only shared state, and every request
 * method depends on it.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider class for the Storage Client Storage Hardware ID Client Setting Data CIM_OemElementStorageClientSettingDataStorageHardwareID.
 *
 */
public class ElementStorageClientSettingDataStorageHardwareID extends BaseAssociatorProvider {
	
	/**
	 * Constructor
	 * <ul>
	 * <li>Methods: GetInstance are supported.
	 * </ul>
	 */
	public ElementStorageClientSettingDataStorageHardwareID() {
	        super();
	        // The provider's behaviour comes entirely from the instrumentation named here, so
	        // renaming that class means changing this string too.
	        setInstrumentation(BaseInstrumentation
	                .getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementStorageClientSettingDataStorageHardwareIDInstrumentation"));
	    }
	    
	    /** {@inheritDoc} */
	    @SuppressWarnings("deprecation")
	    public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly,
	            final boolean includeClassOrigin, final String[] propertyList) throws WBEMException {
	        
	    	// authorizeGet is called before the instrumentation, so a rejected get performs no
	    	// lookup.
	    	authorizeGet();
	        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin,
	                propertyList);
	    }
	    
	    /**
	     * Every associator argument, including isObjectPath, which selects paths or full
	     * instances, is forwarded unchanged, and the output goes into iter.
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
	        // Two nulls fill the instrumentation's extra parameters; the other arguments are
	        // exactly those of the enumeration request.
	        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
	                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	    }
	    
	    @SuppressWarnings("unchecked")
	    @Override
	    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
	            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
	            String filterQuery, boolean continueOnError, boolean isObjectPath)
	            throws WBEMException {
	    	
	    	// Only role narrows a reference request, because references have no result class or
	    	// result role to filter on.
	    	getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList,
	                 filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	    }
}
