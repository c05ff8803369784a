/*
 * Serves CIM requests for one association class linking FC ports to a protocol-endpoint
 * implementation, delegating each operation to an instrumentation object chosen by class name in
 * the constructor. getInstance checks read authorization and then returns the instrumentation's
 * result. enumerate, assocEnumerate and refEnumerate build nothing themselves: they hand the
 * caller's iterator and the request arguments to the instrumentation, which adds the results. The
 * stored instrumentation is the only shared state, and every request depends on it.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider class for the Storage Block Protocol Endpoint Implementation of the FC Port CIM_OemFCPortForSBProtocolEndpointImplementation.
 *
 */
public class FCPortForSBProtocolEndpointImplementation extends BaseAssociatorProvider {
	/**
	 * Constructor
	 * <ul>
	 * <li>Methods: GetInstance are supported.
	 * </ul>
	 */
    public FCPortForSBProtocolEndpointImplementation() {
        super();
        // This string alone decides which instrumentation class answers every request, so it must
        // match that class's fully qualified name.
        setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortForSBProtocolEndpointImplementationInstrumentation"));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Apart from the two nulls added at the end, the arguments are exactly those of the
        // enumeration request.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly,
            final boolean includeClassOrigin, final String[] propertyList) throws WBEMException {
        // Authorization is checked before the instrumentation is reached, so a refused get reads
        // nothing.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin,
                propertyList);
    }
    
    /**
     * Associator filtering by resultClass, role and resultRole is done by the instrumentation;
     * this method only forwards those values and lets iter collect the output.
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
    	
    	// Reference requests take role but no result class or result role, so this call forwards
    	// two fewer arguments than assocEnumerate.
    	getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList,
                 filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
