/*
 * Answers CIM requests for one class by handing each of them to an instrumentation object that the
 * constructor looks up by its fully qualified class name. getInstance runs the read authorization
 * check and then returns whatever instance the instrumentation builds. enumerate, assocEnumerate
 * and refEnumerate pass the caller's result iterator and every request argument unchanged to the
 * matching instrumentation method, which fills that iterator. The instrumentation is the only
 * state these methods share, and each reads it through getInstrumentation, so it is set in the
 * constructor before any request can reach the object.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider class for the ElementStatisticalData Storage Volume CIM_OemElementStatisticalDataStorageVolume.
 *
 */
public class ElementStatisticalDataStorageVolume extends BaseAssociatorProvider {
	/**
	 * Constructor
	 * <ul>
	 * <li>Methods: GetInstance, EnumerateInstances are supported.
	 * </ul>
	 */
	public ElementStatisticalDataStorageVolume() {
	        super();
	        // The string must match the instrumentation class exactly, because it is the only link
	        // between this provider and the code that produces its instances.
	        setInstrumentation(BaseInstrumentation
	                .getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementStatisticalDataStorageVolumeInstrumentation"));
	    }
	    
	    /** {@inheritDoc} */
	    @SuppressWarnings("deprecation")
	    public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly,
	            final boolean includeClassOrigin, final String[] propertyList) throws WBEMException {
	        // Authorization comes first, so an exception from authorizeGet ends the request before
	        // the instrumentation reads anything.
	        authorizeGet();
	        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin,
	                propertyList);
	    }
	    
	    /**
	     * Results are written into iter, not returned, and the filter query pair and
	     * continueOnError reach the instrumentation exactly as the caller sent them.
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
	        // The last two arguments are always null here, so this provider adds nothing beyond
	        // the request's own arguments.
	        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
	                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	    }	    

		@SuppressWarnings("unchecked")
	    @Override
	    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
	            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
	            String filterQuery, boolean continueOnError, boolean isObjectPath)
	            throws WBEMException {
	        // Reference requests carry no resultClass or resultRole, so this call is two arguments
	        // shorter than the associator call above.
	        getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList,
	                 filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	    }
}
