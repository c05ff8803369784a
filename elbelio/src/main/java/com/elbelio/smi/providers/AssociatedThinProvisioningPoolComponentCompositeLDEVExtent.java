/*
 * Provides the association between a thin-provisioning pool and its composite LDEV extents,
 * delegating each request to an instrumentation class loaded by name in the constructor. Instance
 * lookup checks authorization here, but the enumeration methods do not. They rely on the
 * base-class associators and references methods, which call authorizeGet before handing
 * assocEnumerate or refEnumerate to an executor. Results are written into the
 * CustomCloseableIterator that the base class has already returned to the client.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AssociatedThinProvisioningPoolComponentCompositeLDEVExtent extends BaseAssociatorProvider {

    public AssociatedThinProvisioningPoolComponentCompositeLDEVExtent() {
        super();
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AssociatedThinProvisioningPoolComponentCompositeLDEVExtentInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {
        // Called first so that the delegated lookup runs only for an authorized caller.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String role,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().refEnumerate(iter, assocName, objectName, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName,
            String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // threadedAssocEnumerate unwraps any non-WBEM throwable from this call to its deepest
        // cause. Unless that cause is itself a WBEMException, it is wrapped as CIM_ERR_FAILED. For
        // example, a ClassCastException from a mismatched instrumentation reaches the client as
        // CIM_ERR_FAILED.
        getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass,
                role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }


}
