/*
 * Answers CIM requests for the association between a storage pool and its remaining free space,
 * forwarding every operation with its arguments unchanged to the instrumentation named in the
 * constructor. The enumerate method passes two trailing nulls that this provider never fills in.
 * In the base class, associators and references check authorization and then run assocEnumerate or
 * refEnumerate on an executor thread, which feeds results into the iterator those methods return.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AssociatedStoragePoolRemainingFreeSpace extends BaseAssociatorProvider {

    public AssociatedStoragePoolRemainingFreeSpace() {
        super();
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AssociatedStoragePoolRemainingFreeSpaceInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().enumerate(iter, op, localOnly,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {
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
        // Runs on the executor thread started by threadedRefEnumerate. A WBEMException thrown here
        // is stored on iter and the iterator is closed, unless iter already holds an exception.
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
        // When called from associators, includeClassOrigin and isObjectPath arrive as false, so
        // the instrumentation is asked for full instances without class-origin data.
        getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass,
                role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);

    }
}
