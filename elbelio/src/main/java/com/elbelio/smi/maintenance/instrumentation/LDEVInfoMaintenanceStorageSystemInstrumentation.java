/*
 * Defines the association linking the storage system (Antecedent) to the LDEV info maintenance
 * class (Dependent), with both instrumentations fetched by class name at construction.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class LDEVInfoMaintenanceStorageSystemInstrumentation extends BaseAssocInstrumentation {

	public LDEVInfoMaintenanceStorageSystemInstrumentation() {
		super( 	"HITACHI_LDEVInfoMaintenanceStorageSystem",
				"HITACHI_StorageSystem", "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_LDEVInfoMaintenance", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.LDEVInfoMaintenanceInstrumentation") );
	}

	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();

		// The path's InstanceID value is placed under SystemName, and a path without that key
		// returns an empty map.
		CIMProperty<?> cpInstID =	opRef2.getKey("InstanceID");
		String cvInstID 		=	null != cpInstID ? (String)cpInstID.getValue() : null;

		if (cvInstID != null) {
			ret.put("SystemName", cvInstID);
		}

		return ret;
	}

}
