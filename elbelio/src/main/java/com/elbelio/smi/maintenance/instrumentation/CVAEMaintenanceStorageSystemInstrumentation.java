package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Association linking HITACHI_StorageSystem as Antecedent to HITACHI_CVAEMaintenance as Dependent.
 */
public class CVAEMaintenanceStorageSystemInstrumentation extends BaseAssocInstrumentation
{
    public CVAEMaintenanceStorageSystemInstrumentation()
    {
        // Each class name is followed by its role and the instrumentation that serves it. The
        // order must match the BaseAssocInstrumentation constructor.
        super(
            "HITACHI_CVAEMaintenanceStorageSystem",
            "HITACHI_StorageSystem",
            "Antecedent",
            BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
            "HITACHI_CVAEMaintenance",
            "Dependent",
            BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.maintenance.instrumentation.CVAEMaintenanceInstrumentation"));
    }

    /**
     * Extracts from the reference2 OP all the properties that should be matched for 
     * Reference1.
     * @param opRef2 - the object path from which to extract properties
     * @return Hashtable<String,Object> - the properties to match on.
     */

    @Override
    public Hashtable<String, Object> getReference1SearchProperties(
        CIMObjectPath opRef2)
    {
        // When InstanceID has a null value, the returned table is empty.
        Hashtable<String, Object> ret = new Hashtable<String, Object>();

        CIMProperty cpInstID = opRef2.getKey("InstanceID");
        String cvInstID = (String)cpInstID.getValue();

        if (cvInstID != null)
        {
            cvInstID = cvInstID.substring(cvInstID.indexOf("."));
            ret.put("SystemName", cvInstID);
        }
        return ret;
    }
}
