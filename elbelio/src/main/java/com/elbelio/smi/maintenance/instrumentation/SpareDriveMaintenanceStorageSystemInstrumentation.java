package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * This class manages the association between spare drive maintenance and storage system.
 *
 */
public class SpareDriveMaintenanceStorageSystemInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * Default constructor.
	 */
	public SpareDriveMaintenanceStorageSystemInstrumentation()
	{
		// The storage system is reference 1 (Antecedent) and spare drive maintenance is reference
		// 2 (Dependent). Both instrumentations are looked up by fully qualified class name, so
		// renaming either class means updating these strings.
		super("HITACHI_SpareDriveMaintenanceStorageSystem","HITACHI_StorageSystem","Antecedent",BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				   "HITACHI_SpareDriveMaintenance","Dependent",BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SpareDriveMaintenanceInstrumentation"));
	}

	/**
     * Used if a user specifies the reference field to the storage system. Sets the system name taken from the
     * spare drive maintenance instance ID.
     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference1SearchProperties
     */
    @Override
    public Hashtable<String,Object> getReference1SearchProperties(CIMObjectPath opRef2)
    {
        // The table stays empty when the InstanceID value is null, so the search is then
        // unfiltered by SystemName.
        Hashtable<String,Object> ret = new Hashtable<String,Object>();
        CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
        String cvInstID = (String)cpInstID.getValue();

        if(null != cvInstID)
        {
        	cvInstID = cvInstID.substring(cvInstID.indexOf("."));
        	ret.put("SystemName",cvInstID);
        }
        return ret;
    }
}
