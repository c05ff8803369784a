/*
 * Serves CIM_ComputerSystem instances for storage systems through a single instrumentation object.
 * It also lists the indication filters the class supports. Unlike the association providers, it
 * extends BaseProvider and overrides only enumerate and getInstance. The constructor resolves the
 * instrumentation by class name. getInstance calls authorizeGet() before delegating, while
 * enumerate forwards its arguments directly.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The StorageSystem provider associated with the StorageSystem instrumentation.
 */
public class StorageSystem extends BaseProvider {
    /**
     * Five filters, all on CIM_ComputerSystem: creation, deletion, and three modification filters.
     * Each modification filter fires when OperationalStatus differs from the previous instance.
     * They express that property in three forms: class-qualified with the [*] array wildcard,
     * unqualified, and class-qualified without the wildcard.
     */
    private static String[] SUPPORTED_INDICATIONS = { "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ComputerSystem" ,
            "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ComputerSystem",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ComputerSystem AND" +
                " SourceInstance.CIM_ComputerSystem::OperationalStatus[*] <> PreviousInstance.CIM_ComputerSystem::OperationalStatus[*]",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ComputerSystem AND" +
                    " SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ComputerSystem AND" +
                    " SourceInstance.CIM_ComputerSystem::OperationalStatus <> PreviousInstance.CIM_ComputerSystem::OperationalStatus" };

    public StorageSystem() {
        // The instrumentation class is named by string, so a mismatch is detected only at run
        // time.
        this.setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageSystemInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
                             boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
                             String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Two trailing nulls fill the instrumentation's extra enumerate parameters.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // authorizeGet() runs before the instance lookup is handed to the instrumentation.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

    @Override
    public String[] getSupportedIndications() {
        // Hands back the shared static array itself, so callers see, and could alter, the same
        // five entries.
        return SUPPORTED_INDICATIONS;
    }
}
