package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * SCSIArbitraryLogicalUnitMaintenanceSCSIArbitraryLogicalUnit instrumentation.
 * This class is used to link the SCSIArbitraryLogicalUnitMaintenance to a
 * SCSIArbitraryLogicalUnit.
 */
public final class SCSIArbitraryLogicalUnitMaintenanceSCSIArbitraryLogicalUnitInstrumentation
		extends BaseAssocInstrumentation {

	/**
	 * Constructor.
	 */
	public SCSIArbitraryLogicalUnitMaintenanceSCSIArbitraryLogicalUnitInstrumentation() {
		// The maintenance class is the antecedent and the arbitrary logical unit is the dependent.
		// Each role's instrumentation is looked up by its fully qualified class name.
		super("HITACHI_SCSIArbitraryLogicalUnitMaintenanceSCSIArbitraryLogicalUnit",
				"HITACHI_SCSIArbitraryLogicalUnitMaintenance", // antecedent
				"Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi."
						+ "maintenance.instrumentation."
						+ "SCSIArbitraryLogicalUnitMaintenance"
						+ "Instrumentation"),
				"HITACHI_SCSIArbitraryLogicalUnit", // dependent
				"Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio."
						+ "smi.instrumentation."
						+ "SCSIArbitraryLogicalUnitInstrumentation"));
	}

	/**
	 * Retrieve search properties from a CIMObjectPath of type
	 * HITACHI_SCSIArbitraryLogicalUnit.
	 * 
	 * @param opRef2
	 *            reference/dependent CIMObjectPath
	 * @return the keys needed to identify the antecedent instance.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			final CIMObjectPath opRef2) {
		final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		final CIMProperty<?> cpDevIDKey = opRef2
				.getKey("DeviceID");
		final String devID = (null != opRef2 && null != cpDevIDKey ? (String) cpDevIDKey
				.getValue()
				: null);
		final CIMProperty<?> cpSysKey = opRef2
				.getKey("SystemName");
		final String sysName = (null != opRef2 && null != cpSysKey ? (String) cpSysKey
				.getValue()
				: null);
		// When either key is missing the table is returned empty and the condition is only logged.
		// Callers receive no exception.
		if (null != devID && null != sysName) {
			// These key names match the expectedValues entries read by
			// SCSIArbitraryLogicalUnitMaintenanceInstrumentation.enumerate.
			hTable.put("SystemName", sysName);
			hTable.put("DeviceID", devID);
		} else {
			mLogger
					.severe("DeviceID or SystemName has no value, path: "
							+ opRef2);
		}
		return hTable;
	}

	/**
	 * Retrieve search properties from a CIMObjectPath of type
	 * HITACHI_SCSIArbitraryLogicalUnitMaintenance.
	 * 
	 * @param opRef1
	 *            antecedent CIMObjectPath
	 * @return the keys needed to identify the dependent instance
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			final CIMObjectPath opRef1) {
		final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		final CIMProperty<?> cpSearchKey = opRef1
				.getKey("InstanceID");
		final String instID = (null != opRef1 && null != cpSearchKey ? (String) cpSearchKey
				.getValue()
				: null);
		if (null != instID) {
			try {
				final String[] vals = SCSIArbitraryLogicalUnitMaintenanceInstrumentation
						.parseInstanceID(instID);
				hTable.put("DeviceID", vals[0]);
				// Key needs to be the StorageSystem name
				hTable.put("SystemName", vals[1] + "." +
						vals[2]);
			} catch (final WBEMException e) {
				// A malformed InstanceID leaves the table empty instead of failing the association
				// request.
				mLogger.log(Level.SEVERE, "Unable to parse InstanceID: " + e, e);
			}
		} else {
			mLogger.severe("InstanceID has no value, path: " + opRef1);
		}
		return hTable;
	}
}
