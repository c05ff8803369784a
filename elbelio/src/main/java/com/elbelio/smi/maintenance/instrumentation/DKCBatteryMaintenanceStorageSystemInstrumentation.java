/*
 * Associates the storage system instance, as Antecedent, with the battery-maintenance instances,
 * as Dependent, by handing the two instrumentation objects to BaseAssocInstrumentation. The only
 * override derives the value used to find the storage system side from a battery-maintenance
 * InstanceID.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class DKCBatteryMaintenanceStorageSystemInstrumentation extends
		BaseAssocInstrumentation {

	public DKCBatteryMaintenanceStorageSystemInstrumentation() {
	    super( "HITACHI_DKCBatteryMaintenanceStorageSystem",
	    			"HITACHI_StorageSystem",
	    			"Antecedent",
	    			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
	    			"HITACHI_DKCBatteryMaintenance",
	    			"Dependent",
	    			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DKCBatteryMaintenanceInstrumentation")
	    		);
	}

	/**
	 * Takes the Dependent InstanceID from its first '.' onward, dot included, as the SystemName
	 * search value; a null InstanceID leaves the table empty.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();

		CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
		String cvInstID = (String)(cpInstID.getValue());
        
		if( cvInstID != null ){
			String strToFind = ".";
			int index = cvInstID.indexOf(strToFind);
			cvInstID = cvInstID.substring(index);//use system name as search string
			ret.put("SystemName", cvInstID);
		}

		return ret;
	}
}
