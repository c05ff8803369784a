/*
 * Provides a plain, non-association CIM class: enumeration and single-instance reads go to an
 * instrumentation that the constructor sets. getInstance checks read access before it delegates,
 * and enumerate does not. Five indication queries cover health-state changes on logical devices
 * and the creation, deletion and modification of the provider's own extent class.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * SMI-S LDEVExtent 
 * Implementation of SMI-S LDEVExtent
 */
public class LDEVExtent extends BaseProvider {

    /**
     * The first two entries report a modification only when HealthState changes, once with
     * class-qualified names and once with bare names; the last three subscribe to creation,
     * deletion and modification events limited by ISA to the provider's own extent class.
     */
    private static String[] SUPPORTED_INDICATIONS = new String[] {
        "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice "
                + "AND SourceInstance.CIM_LogicalDevice::HealthState <> PreviousInstance.CIM_LogicalDevice::HealthState",
        "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice "
                + "AND SourceInstance.HealthState <> PreviousInstance.HealthState",
        "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_LDEVExtent",
        "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_LDEVExtent",
        "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_LDEVExtent" };

    public LDEVExtent() {
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.LDEVExtentInstrumentation"));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        authorizeGet();
        // Runs only after authorizeGet has returned normally.
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin,
                propertyList);
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Delegates enumeration without authorization and passes null for the instrumentation's
        // two extra trailing parameters.
        getInstrumentation().enumerate(handle, cop, localOnly, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath, null, null);
    }

    @Override
    public String[] getSupportedIndications() {
        // Returns the five-query array as it is, with no copy made.
        return SUPPORTED_INDICATIONS;
    }
}
