/*
 * Serves the CIM association that records storage synchronization between two storage elements. It
 * also declares which indication filters the class supports. Every data operation is forwarded to
 * an instrumentation object that the constructor looks up by class name and stores. getInstance
 * calls authorizeGet() before delegating, and the enumeration and association methods pass their
 * arguments straight through. getSupportedIndications returns the fixed list of filter queries
 * declared here.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The provider to represent the storage synchronization between two storage elements.
 */
public class StorageSynchronized extends BaseAssociatorProvider {
    /**
     * Declares three filters: instance creation, instance deletion, and modification. The
     * modification filter matches only when SyncState differs from the previous instance's value,
     * so a change to other properties alone does not satisfy it. The array is static, so all
     * instances of this provider share it.
     */
    private static String[] SUPPORTED_INDICATIONS = {
            "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageSynchronized",
            "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageSynchronized",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageSynchronized AND " +
                    "SourceInstance.SyncState <> PreviousInstance.SyncState"};

    public StorageSynchronized() {
        // The instrumentation is found by its fully qualified class name. It must be stored here
        // because every operation below reads it back.
        this.setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageSynchronizedInstrumentation"));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // The authorization step precedes the delegated instance lookup.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
                                  CIMObjectPath assocName, CIMObjectPath objectName,
                                  String resultClass, String role, String resultRole,
                                  boolean includeClassOrigin, String[] propertyList,
                                  String filterQueryLanguage, String filterQuery,
                                  boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Associator traversal is delegated with resultClass, role and resultRole unchanged.
        getInstrumentation().assocEnumerate(iter, assocName, objectName,
                resultClass, role, resultRole, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath op, boolean localOnly,
                             boolean includeClassOrigin, String[] propertyList,
                             String filterQueryLanguage, String filterQuery,
                             boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Appends two nulls for the instrumentation's extra enumerate parameters.
        getInstrumentation()
                .enumerate(iter, op, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
                                CIMObjectPath assocName, CIMObjectPath objectName, String role,
                                boolean includeClassOrigin, String[] propertyList,
                                String filterQueryLanguage, String filterQuery,
                                boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Reference enumeration forwards every argument unaltered.
        getInstrumentation().refEnumerate(iter, assocName, objectName, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }

    @Override
    public String[] getSupportedIndications() {
        // Returns the shared static array itself rather than a copy. Any change a caller makes to
        // its elements is therefore seen by every instance of this provider.
        return SUPPORTED_INDICATIONS;
    }
}
