/*
 * Serves a CIM association class that links StorageSetting instances to the capabilities of an
 * unpaired snapshot volume pool. It does this by handing every request to a single instrumentation
 * object. The constructor looks that object up by its fully qualified class name and stores it.
 * Each overridden method then reads it back through getInstrumentation() and forwards its
 * arguments unchanged. Only getInstance runs an authorizeGet() call of its own before delegating;
 * the three enumeration methods forward at once.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This provider is used for the CIM class which associates StorageSetting instances with the capabilities
 * of an unpaired snapshot volume pool.
 */
public class StorageSettingsAssociatedToCapabilitiesOfUnpairedSnapshotVolumePool extends BaseAssociatorProvider {
    public StorageSettingsAssociatedToCapabilitiesOfUnpairedSnapshotVolumePool() {
        // The instrumentation is found from a class-name string, so renaming or moving that class
        // breaks the lookup with no compile error. It must be set here because every other method
        // in this class reads it back.
        this.setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageSettingsAssociatedToCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath op, boolean localOnly,
                             boolean includeClassOrigin, String[] propertyList,
                             String filterQueryLanguage, String filterQuery,
                             boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Forwards instance enumeration with every provider argument in order, then appends two
        // null arguments that the instrumentation's enumerate signature takes beyond the
        // provider's own.
        getInstrumentation()
                .enumerate(iter, op, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // authorizeGet() is called before the instrumentation is consulted, so whatever it checks
        // happens ahead of the delegated lookup.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
                                CIMObjectPath assocName, CIMObjectPath objectName, String role,
                                boolean includeClassOrigin, String[] propertyList,
                                String filterQueryLanguage, String filterQuery,
                                boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Reference enumeration passes the iterator, role and filter arguments straight through;
        // nothing is narrowed or checked in this class.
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
                                  boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // resultClass, role and resultRole are forwarded exactly as received, so any narrowing by
        // them is left to the instrumentation.
        getInstrumentation().assocEnumerate(iter, assocName, objectName,
                resultClass, role, resultRole, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
