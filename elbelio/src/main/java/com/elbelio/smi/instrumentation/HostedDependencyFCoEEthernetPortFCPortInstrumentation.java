package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;

/**
 * Instrumentation for the HITACHI_HostedDependencyFCoEEthernetPortFCPort
 * association class.
 * 
 * @see BaseAssocInstrumentation
 * 
 */
public class HostedDependencyFCoEEthernetPortFCPortInstrumentation extends
		BaseAssocInstrumentation {

	protected HostedDependencyFCoEEthernetPortFCPortInstrumentation() {
		// Reference 1 is the FCoEEthernetPort (Antecedent) and reference 2 the FCPort (Dependent).
		super(
				"HITACHI_HostedDependencyFCoEEthernetPortFCPort",
				"HITACHI_FCoEEthernetPort",
				"Antecedent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCoEEthernetPortInstrumentation"),
				"HITACHI_FCPort",
				"Dependent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortInstrumentation"));
	}

	/**
	 * Helper, to get Reference 1 (FCoE) search properties
	 * 
	 * @param opFCPort
	 * @return the search properties, keyed by property name
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath opFCPort) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		// The given path's SystemName is copied under the same name. A null path or missing key
		// leaves the table empty.
		String sysName = (null != opFCPort && null != opFCPort
				.getKey("SystemName") ? (String) opFCPort.getKey(
				"SystemName").getValue() : null);

		// Hashtable rejects null values, hence the check.
		if (sysName != null) {
			hTable.put("SystemName", sysName);
		}
		return hTable;
	}

	/**
	 * Helper, to get Reference 2 (FC) search properties
	 * 
	 * @param opFCoE
	 * @return the search properties, keyed by property name
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath opFCoE) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		// The FCoE port's DeviceID is matched against the FC port's PortID
		String portID = (null != opFCoE && null != opFCoE
				.getKey("DeviceID") ? (String) opFCoE
				.getKey("DeviceID").getValue() : null);

		// An absent DeviceID leaves the table empty, since Hashtable takes no null values.
		if (portID != null) {
			hTable.put("PortID",
					portID);
		}
		// FCPort finds the device by the SystemName.
		if (null != opFCoE && null != opFCoE.getKey("SystemName")) {
			hTable.put("SystemName", opFCoE.getKey("SystemName").getValue());
		}
		return hTable;
	}

}
