/*
 * Serves CIM requests for one capabilities class by forwarding each of them to an instrumentation
 * object that the constructor looks up by class name. Plain enumeration and associator and
 * reference traversal each pass the caller's iterator and the request arguments to the
 * instrumentation, which adds the results to that iterator. getInstance adds one step first:
 * authorizeGet runs before the instrumentation returns the instance. The instrumentation stored at
 * construction is the only state the methods share.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider class for the ElementViewCapabilities Capabilities CIM_OemElementViewCapabilities.
 *
 */
public class ElementViewCapabilities extends BaseAssociatorProvider {
	/**
	 * Constructor
	 * <ul>
	 * <li>Methods: GetInstance, EnumerateInstances are supported.
	 * </ul>
	 */
    public ElementViewCapabilities() {
        super();
        // Every request method later reads the instrumentation set here, so this has to happen in
        // the constructor, before any request arrives.
        setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementViewCapabilitiesInstrumentation"));
    }

    /**
     * The filter query and its language go to the instrumentation unchanged, and the two trailing
     * arguments are always null.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly,
            final boolean includeClassOrigin, final String[] propertyList) throws WBEMException {
        // The caller must pass authorizeGet before any instance is produced.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin,
                propertyList);
    }
    
    /**
     * All twelve associator arguments are forwarded in the same order they arrive; results are
     * delivered through iter, not returned.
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
        // Reference enumeration has no resultClass or resultRole, so role is the only traversal
        // filter passed on.
        getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList,
                 filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
