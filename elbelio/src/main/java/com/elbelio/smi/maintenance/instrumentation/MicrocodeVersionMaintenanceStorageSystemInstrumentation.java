/*
 * Links the storage system class, in the Antecedent role, to the microcode version maintenance
 * class, in the Dependent role. It hands both class names, both role names and the instrumentation
 * instances looked up by class name to the association base class. For a Dependent path it builds
 * the SystemName search value from the InstanceID, starting at its first dot.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class MicrocodeVersionMaintenanceStorageSystemInstrumentation extends
		BaseAssocInstrumentation {


	public MicrocodeVersionMaintenanceStorageSystemInstrumentation() {
		super("HITACHI_MicrocodeVersionMaintenanceStorageSystem",
				"HITACHI_StorageSystem",
				"Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_MicrocodeVersionMaintenance",
				"Dependent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.MicrocodeVersionMaintenanceInstrumentation"));
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath opRef2) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
		String cvInstID = (String) cpInstID.getValue();
		// A null InstanceID value gives an empty search table.
		if (null != cvInstID) {
			// chop the class name prefix off the front
			cvInstID = cvInstID.substring(cvInstID.indexOf("."));
			ret.put("SystemName", cvInstID);
		}
		return ret;
	}
}
