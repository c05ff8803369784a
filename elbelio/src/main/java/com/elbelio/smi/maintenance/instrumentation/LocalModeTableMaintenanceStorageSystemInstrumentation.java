package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Association with StorageSystem as Antecedent and LocalModeTableMaintenance as Dependent.
 */
public class LocalModeTableMaintenanceStorageSystemInstrumentation extends BaseAssocInstrumentation {

	/**
	 *  Connects StorageSystem and LocalModeTableMaintenance
	 */
	public LocalModeTableMaintenanceStorageSystemInstrumentation() {
		// Both instrumentations are looked up by fully qualified class name strings, so renaming
		// or moving either class requires updating these strings.
		super(
				"HITACHI_LocalModeTableMaintenanceStorageSystem",
				"HITACHI_StorageSystem",
				"Antecedent", 
					BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_LocalModeTableMaintenance",
				"Dependent", 
					BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.maintenance.instrumentation.LocalModeTableMaintenanceInstrumentation")
				
			);
	}
	
	/**
	 * Allow the overrider to build it's own search properties for
	 * the first reference if needed  
	 * @param opRef2 
	 * @return the search properties in the form of a key/value
	 *         pair hashtable
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2){
		// Returns an empty table when the InstanceID value is null.
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpInstID =opRef2.getKey("InstanceID");
		String cvInstID = (String)cpInstID.getValue();
		if(null != cvInstID){
			// system name follows the "." separator of the instance ID
			cvInstID = cvInstID.substring(cvInstID.indexOf(".") + 1);
			// "HITACHI_StorageSystem.ABC" gives SystemName "ABC". Without a "." indexOf returns
			// -1, so the whole string is used.
			ret.put("SystemName", cvInstID);
		}
		return ret;
	}

}
