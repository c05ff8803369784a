/*
 * Defines the association that links the storage system, in the Antecedent role, to the DKC power
 * supply maintenance instance, in the Dependent role. The base class receives both class names,
 * their roles and the instrumentation objects that serve each end. getReference1SearchProperties
 * turns a dependent path into the property used to find the storage system end.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class DKCPowerSupplyMaintenanceStorageSystemInstrumentation extends
        BaseAssocInstrumentation {

    public DKCPowerSupplyMaintenanceStorageSystemInstrumentation() {
        super("HITACHI_DKCPowerSupplyMaintenanceStorageSystem", "HITACHI_StorageSystem",
                "Antecedent", BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
                "HITACHI_DKCPowerSupplyMaintenance", "Dependent", BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DKCPowerSupplyMaintenanceInstrumentation"));
    }

    /*
     * (non-Javadoc)
     * @see
     * com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference1SearchProperties(javax
     * .cim.CIMObjectPath)
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
        String cvInstID = (String) cpInstID.getValue();
        // A null InstanceID value yields an empty table. A non-null value must contain a dot,
        // since indexOf returns -1 otherwise and substring throws. The kept text starts at the
        // first dot and includes it, e.g. abc.1 gives .1.
        if (cvInstID != null) {
            cvInstID = cvInstID.substring(cvInstID.indexOf("."));
            ret.put("SystemName", cvInstID);
        }
        return ret;
    }
}
