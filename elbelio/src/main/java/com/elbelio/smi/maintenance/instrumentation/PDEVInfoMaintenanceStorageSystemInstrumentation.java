/*
 * Associates the storage system class, in the Antecedent role, with the PDEV capacity maintenance
 * class, in the Dependent role. It passes both class names, both role names and the
 * instrumentation instances looked up by class name to the association base class. The SystemName
 * search value is the Dependent path's InstanceID from its first dot onward.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class PDEVInfoMaintenanceStorageSystemInstrumentation extends
		BaseAssocInstrumentation {

	public PDEVInfoMaintenanceStorageSystemInstrumentation() {
		super("HITACHI_PDEVInfoMaintenanceStorageSystem",
				"HITACHI_StorageSystem",
				"Antecedent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_PDEVInfoMaintenance",
				"Dependent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.PDEVInfoMaintenanceInstrumentation"));
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath opRef2) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
		String cvInstID = (String) cpInstID.getValue();
		// A null InstanceID value leaves the returned search table empty.
		if (null != cvInstID) {
			// chop the class name prefix off the front
			cvInstID = cvInstID.substring(cvInstID.indexOf("."));
			ret.put("SystemName", cvInstID);
		}
		return ret;
	}
}
