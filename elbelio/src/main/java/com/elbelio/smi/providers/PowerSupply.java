/*
 * Exposes one CIM class through an instrumentation object and also declares which indication
 * filters it supports. getInstance checks authorizeGet before delegating, enumerate forwards its
 * arguments straight through, and getSupportedIndications returns a fixed list of queries.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class PowerSupply extends BaseProvider {

    /**
     * Both queries select CIM_InstModification events whose SourceInstance is a CIM_LogicalDevice
     * with a HealthState different from PreviousInstance. They differ only in whether HealthState
     * is written with its class qualifier.
     */
    private static String SUPPORTED_INDICATIONS[] = {
        "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice AND SourceInstance.CIM_LogicalDevice::HealthState <> PreviousInstance.CIM_LogicalDevice::HealthState",
        "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice AND SourceInstance.HealthState <> PreviousInstance.HealthState"
    };

    public PowerSupply() {
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PowerSupplyInstrumentation"));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, 
            CIMObjectPath op, 
            boolean localOnly, 
            boolean includeClassOrigin, 
            String[] propertyList, 
            String filterQueryLanguage, 
            String filterQuery, 
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    @Override
    public String[] getSupportedIndications() {
        // The same static array is returned on every call, so a caller that changes an element
        // changes it for all later callers.
        return SUPPORTED_INDICATIONS;
    }

}
