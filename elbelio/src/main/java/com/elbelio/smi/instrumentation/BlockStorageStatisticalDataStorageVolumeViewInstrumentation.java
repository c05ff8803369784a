/*
 * Describes the association between volume views and their block statistical data for storage
 * volumes. The constructor hands the base association class its own class name, the two referenced
 * class names with their roles ManagedElement and Stats, and an instrumentation instance for each
 * side, looked up by class name. The two overrides turn a path from one side into the properties
 * used to find objects on the other side.
 */
package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;

public class BlockStorageStatisticalDataStorageVolumeViewInstrumentation extends
		BaseAssocInstrumentation {

	protected BlockStorageStatisticalDataStorageVolumeViewInstrumentation() {
		super(
				"HITACHI_BlockStorageStatisticalDataStorageVolumeView",
				"HITACHI_VolumeView",
				"ManagedElement",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.VolumeViewInstrumentation"),
				"HITACHI_BlockStatisticalDataStorageVolume",
				"Stats",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticalDataStorageVolumeInstrumentation"));
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath objectName) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		String name = (null != objectName)
				&& null != objectName
						.getKey("InstanceID") ? (String) objectName
				.getKey("InstanceID").getValue() : null;
		// The given path's InstanceID becomes the SVDeviceID search value; name is null when the
		// path or its key is absent.
		hTable.put("SVDeviceID", name);
		return hTable;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath objectName) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// Both keys are read without null checks, so the path must carry SVDeviceID and
		// SVSystemName; they become the DeviceID and SystemName used to search the other side.
		String name = (String) objectName.getKey("SVDeviceID").getValue();
		hTable.put("DeviceID", name);
		name = (String) objectName.getKey("SVSystemName").getValue();
		hTable.put("SystemName", name);
		return hTable;
	}
}
