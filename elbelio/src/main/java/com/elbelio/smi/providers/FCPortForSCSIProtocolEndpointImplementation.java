/*
 * Answers CIM requests for one association class tying FC ports to a SCSI protocol-endpoint
 * implementation, routing every operation to an instrumentation object that the constructor
 * selects by class name. A get request passes authorizeGet and then gets the instrumentation's
 * instance back unchanged. The enumeration, associator and reference methods forward the caller's
 * iterator and request arguments to the instrumentation, which fills that iterator. Because the
 * instrumentation set at construction is the only shared state, every request on an instance is
 * served by the same instrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider class for the SCSI ProtocolEndpoint Implementation of FC Port CIM_OemFCPortForSCSIProtocolEndpointImplementation.
 *
 */
public class FCPortForSCSIProtocolEndpointImplementation extends BaseAssociatorProvider {
	/**
	 * Constructor
	 * <ul>
	 * <li>Methods: GetInstance are supported.
	 * </ul>
	 */
    public FCPortForSCSIProtocolEndpointImplementation() {
        super();
        // Every request method reads the instrumentation through getInstrumentation, so it is
        // bound here, before the object can take requests.
        setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortForSCSIProtocolEndpointImplementationInstrumentation"));
	}

    @SuppressWarnings("unchecked")
    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The filter query and continueOnError go through untouched, and the two trailing
        // arguments are always null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly,
            final boolean includeClassOrigin, final String[] propertyList) throws WBEMException {
        // The authorization check happens before any instrumentation call.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin,
                propertyList);
    }
    
    /**
     * Results reach the caller only through iter; isObjectPath, passed through as given, selects
     * object paths or full instances.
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
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
    	
    	// References are narrowed by role alone, since reference requests carry no resultClass or
    	// resultRole.
    	getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList,
                 filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
