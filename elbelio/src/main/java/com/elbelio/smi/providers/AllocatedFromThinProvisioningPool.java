/*
 * Serves the thin-provisioning pool allocation association by delegating to an instrumentation
 * bound by class name at construction. Enumeration, reference and associator requests go straight
 * to it with the caller's arguments, and getInstance runs an access check first. Nothing is cached
 * or transformed here, so changing the output means changing the instrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AllocatedFromThinProvisioningPool extends BaseAssociatorProvider {

    public AllocatedFromThinProvisioningPool() {
        super();
        // The binding belongs in the constructor because every request method reads the
        // instrumentation back through getInstrumentation.
        this.setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedFromThinProvisioningPoolInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The two nulls after isObjectPath are the provider's own fixed values, not fields of the
        // request.
        getInstrumentation().enumerate(iter,
                op, localOnly, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // A check that throws here stops the call before the instrumentation is consulted.
        authorizeGet();
        return this.getInstrumentation()
                .getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String role,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        getInstrumentation().refEnumerate(
                iter, assocName, objectName, role, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName,
            String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Filters, roles and the property list are forwarded without validation, so the
        // instrumentation decides what a null means.
        getInstrumentation().assocEnumerate(
                iter, assocName, objectName, resultClass, role, resultRole,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }
}
