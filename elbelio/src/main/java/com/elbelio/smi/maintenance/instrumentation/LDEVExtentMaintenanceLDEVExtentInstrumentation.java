/*
 * Defines the association between the LDEV extent maintenance class (Antecedent) and the LDEV
 * extent class (Dependent), reusing the two instrumentation instances fetched by class name at
 * construction. Each search-property method turns a key from a path into a lookup map stored under
 * DeviceID.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class LDEVExtentMaintenanceLDEVExtentInstrumentation extends BaseAssocInstrumentation {

	public LDEVExtentMaintenanceLDEVExtentInstrumentation() {
		super(	"HITACHI_LDEVExtentMaintenanceLDEVExtent",
				"HITACHI_LDEVExtentMaintenance", "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.LDEVExtentMaintenanceInstrumentation"),
				"HITACHI_LDEVExtent", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.LDEVExtentInstrumentation") );
	}

	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {
   		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		// A path without a DeviceID key yields an empty map.
		CIMProperty<?> cpSearchKey =	objectName.getKey("DeviceID");
   		String deviceID =	null != objectName && null != cpSearchKey ?
   								(String)cpSearchKey.getValue() : null;

   		if ( null != deviceID ) {
   			hTable.put("DeviceID", deviceID);
   		}

   		return hTable;
	}

	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
   		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		// The InstanceID value is stored under the name DeviceID, so the search map uses the other
		// class's key name.
		CIMProperty<?> cpSearchKey =	objectName.getKey("InstanceID");
   		String instID =	null != objectName && null != cpSearchKey ?
   								(String)cpSearchKey.getValue() : null;

   		if ( null != instID ) {
   			hTable.put("DeviceID", instID);
   		}

   		// SystemName is added even when no InstanceID was found. If reading it fails, the error is
   		// logged and the map is returned without it.
   		try {
			hTable.put("SystemName", RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName());
		} catch (WBEMException we) {
			mLogger.log(Level.SEVERE, "Exception getting system name: " + we, we);
		}

   		return hTable;
	}
}
