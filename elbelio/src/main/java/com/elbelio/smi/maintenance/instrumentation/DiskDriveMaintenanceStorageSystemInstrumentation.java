/*
 * Associates a storage system (Antecedent) with its disk drive maintenance instances (Dependent)
 * by handing both instrumentations to the base association class. The search properties built here
 * let one side be found from the other's key.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class DiskDriveMaintenanceStorageSystemInstrumentation extends BaseAssocInstrumentation
{
    public DiskDriveMaintenanceStorageSystemInstrumentation()
    {
        super(
            "HITACHI_DiskDriveMaintenanceStorageSystem",

            "HITACHI_StorageSystem",
            "Antecedent",
            BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),

            "HITACHI_DiskDriveMaintenance",
            "Dependent",
            BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DiskDriveMaintenanceInstrumentation")
        );
    }


    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2)
    {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
        String cvInstID =  (String) cpInstID.getValue();
        
        if (cvInstID != null) 
        {
        	// Keeps everything from the first dot on, the dot included: prefix.A.B.3.7 becomes
        	// .A.B.3.7. An ID with no dot makes substring throw, and the InstanceID key must be
        	// present.
        	cvInstID = cvInstID.substring(cvInstID.indexOf("."));
            ret.put("SystemName", cvInstID);
        }
        	
        return ret;
    }


    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1)
    {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        // The storage system's Name key becomes the SystemName criterion; a null value leaves the
        // table empty.
        CIMProperty<?> cpName = opRef1.getKey("Name");
        String cvName =  (String) cpName.getValue();
        if (cvName != null) 
        {
            ret.put("SystemName", cvName);
        }
        return ret;
    }
}
