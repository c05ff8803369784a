/*
 * Answers CIM instance requests by passing them to one instrumentation object chosen in the
 * constructor, and reports the indication filters it accepts. enumerate and getInstance only
 * forward their arguments; getInstance calls authorizeGet first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class FreeSpace extends BaseProvider {

    /**
     * Two filter queries for the same event, a CIM_LogicalDevice instance whose HealthState
     * differs from its previous value. The first names the property with its class qualifier and
     * the second names it without one.
     */
    private static String[] SUPPORTED_INDICATIONS = {
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice AND SourceInstance.CIM_LogicalDevice::HealthState <> PreviousInstance.CIM_LogicalDevice::HealthState",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice AND SourceInstance.HealthState <> PreviousInstance.HealthState" };

    public FreeSpace() {
        super();
        // The instrumentation is named by a class-name string, so the compiler does not catch a
        // rename or move of that class.
        setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.FreeSpaceInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // This override has no values for the instrumentation's two extra trailing parameters, so
        // it passes both as null.
        getInstrumentation().enumerate(iter, op, localOnly,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

    @Override
    public String[] getSupportedIndications() {
        // Returns the static array itself, not a copy, so every instance and caller gets the same
        // array object.
        return SUPPORTED_INDICATIONS;
    }

}
