/*
 * Serves the association between a storage pool and its disk extents by passing each CIM request,
 * with its arguments unchanged, to an instrumentation object loaded by class name in the
 * constructor. Pull requests arrive through associators and references in BaseAssociatorProvider.
 * Those methods check authorization and then run assocEnumerate or refEnumerate on an executor
 * thread, so results reach the client through the shared iterator rather than through a return
 * value. getInstance checks authorization itself before it delegates.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * A StoragePool is made up of many DiskExtents
 */

public class AssociatedStoragePoolPrimordialComponentDiskExtent extends BaseAssociatorProvider {

    public AssociatedStoragePoolPrimordialComponentDiskExtent() {
        super();
        // The named class must be a BaseAssocInstrumentation, because
        // BaseAssociatorProvider.getInstrumentation casts to that type on every call. If it is
        // not, the cast fails when a request arrives, not here.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AssociatedStoragePoolPrimordialComponentDiskExtentInstrumentation"));
    }
    
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {
        // Runs before the lookup so that an unauthorized caller gets the exception and no instance
        // data.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass,
                role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath, null, null);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().refEnumerate(iter, assocName, objectName, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);

    }
}
