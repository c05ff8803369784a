package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * An class that represents the "HITACHI_SSIDMaintenanceStorageSystem" 
 * association class.
 */
public final class SSIDMaintenanceStorageSystemInstrumentation extends
		BaseAssocInstrumentation {

	/**
	 * Links HITACHI_StorageSystem as Antecedent to HITACHI_SSIDMaintenance as Dependent.
	 */
	public SSIDMaintenanceStorageSystemInstrumentation() {
		super(
				"HITACHI_SSIDMaintenanceStorageSystem",
				"HITACHI_StorageSystem",
				"Antecedent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_SSIDMaintenance", "Dependent", BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SSIDMaintenanceInstrumentation"));
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath opRef2) {

		// Propertied used for searching are retrieved from Reference 2 
		// because the values they contain are used to key into the 
		// Reference 1 class. Referernce 1 is the "top" class in this 
		// association.
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");

		if (null != cpInstID) {
			String instID = (String) cpInstID.getValue();
			String[] idParts = SSIDMaintenanceInstrumentation.parseInstanceID(instID);
			if (null != idParts) {
				// Uses the storage system name part of the InstanceID. For example, "X.123" comes
				// from "HITACHI_StorageSystem.X.123.5". A missing or unparsable ID leaves the
				// table empty.
				ret.put("SystemName", idParts[0]);
			}
		}
		return ret;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath opRef1) {

		// Propertied used for searching are retrieved from Reference 1
		// because the values they contain are used to key into the 
		// Reference 2 class. Referernce 2 is the "subordinte" class 
		// in this association.
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpName = opRef1.getKey("Name");

		if (null != cpName) {
			// TODO: Not clear how this unique id for this key value should be
			// determined.
			String name = (String) cpName.getValue();
			// The storage system Name is used unchanged as the InstanceID search value. The table
			// is empty when the Name key is absent.
			ret.put("InstanceID", name);
		}
		return ret;
	}
}
