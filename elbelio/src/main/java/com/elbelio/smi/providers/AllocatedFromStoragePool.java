/*
 * Serves the storage-pool allocation association, forwarding enumeration, instance, reference and
 * associator requests to a storage-pool instrumentation bound in the constructor.
 * getInstrumentation is narrowed to that concrete type, so every forwarding call goes through a
 * cast. The object set at construction must therefore be of that type.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.AllocatedFromStoragePoolInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AllocatedFromStoragePool extends BaseAssociatorProvider {
    public AllocatedFromStoragePool() {
        super();
        // The object bound here must be an AllocatedFromStoragePoolInstrumentation, because the
        // override of getInstrumentation casts to that type on each request.
        this.setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedFromStoragePoolInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        getInstrumentation().enumerate(iter, op,
                localOnly, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // authorizeGet runs before the lookup, so a check that throws ends the call before the
        // instrumentation is asked.
        authorizeGet();
        return this.getInstrumentation().getInstance(
                op, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String role,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Arguments pass through unchanged; results can only come back through iter, as the method
        // returns nothing.
        getInstrumentation().refEnumerate(iter,
                assocName, objectName, role, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName,
            String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        getInstrumentation().assocEnumerate(iter,
                assocName, objectName, resultClass, role, resultRole,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected AllocatedFromStoragePoolInstrumentation getInstrumentation()
            throws WBEMException {
        // The covariant return lets callers use methods specific to the storage-pool
        // instrumentation without a cast of their own. The cast throws ClassCastException if the
        // stored object is another type, and a WBEMException from the superclass getter propagates
        // unchanged.
        return (AllocatedFromStoragePoolInstrumentation) super
                .getInstrumentation();
    }
}
