/*
 * Associates each storage volume with its volume view, with the storage volume as Antecedent and
 * the view as Dependent. Both ends carry the system name and device ID as separate keys.
 * getInstance therefore compares SystemName with SVSystemName and DeviceID with SVDeviceID
 * directly, and the search-property methods only rename keys between the two ends. A path is
 * accepted only when both pairs match and the storage volume still exists.
 */
package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageVolumeVolumeViewInstrumentation extends BaseAssocInstrumentation {

	protected StorageVolumeVolumeViewInstrumentation() {
		// Both end instrumentations are looked up by fully qualified class name, so renaming
		// either class must be mirrored in these strings.
		super("HITACHI_StorageVolumeVolumeView",
				"HITACHI_StorageVolume", "Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"),
				"HITACHI_VolumeView", "Dependent", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.VolumeViewInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		try {
			String cpnStorageVolume = getReference1PropertyName();
			CIMObjectPath opStorageVolume = (op.getKey(cpnStorageVolume) != null ? (CIMObjectPath) op.getKey(cpnStorageVolume).getValue() : null);
			String cpnVolumeView = getReference2PropertyName();
			CIMObjectPath opVolumeView = (op.getKey(cpnVolumeView) != null ? (CIMObjectPath) op.getKey(cpnVolumeView).getValue() : null);
			if (null != opVolumeView  && null != opStorageVolume) {
				String systemNameStorageVolume = (opStorageVolume.getKey("SystemName") != null && opStorageVolume.getKey("SystemName").getValue() != null ? (String) opStorageVolume.getKey("SystemName").getValue() : null);
				String systemNameVolumeView = (opVolumeView.getKey("SVSystemName") != null && opVolumeView.getKey("SVSystemName").getValue() != null ? (String) opVolumeView.getKey("SVSystemName").getValue(): null);
				// Any missing or unequal key fails the match. A null on the storage-volume side is
				// checked explicitly, and equals returns false for a null view key.
				if (null != systemNameStorageVolume && systemNameStorageVolume.equals(systemNameVolumeView)) {
					String deviceIDStorageVolume = (opStorageVolume.getKey("DeviceID") != null && opStorageVolume.getKey("DeviceID").getValue() != null ? (String) opStorageVolume.getKey("DeviceID").getValue() : null);
					String deviceIDVolumeView = (opVolumeView.getKey("SVDeviceID") != null && opVolumeView.getKey("SVDeviceID").getValue() != null ? (String) opVolumeView.getKey("SVDeviceID").getValue(): null);
					if (null != deviceIDStorageVolume && deviceIDStorageVolume.equals(deviceIDVolumeView)) {
						// The storage volume must also still exist before the association instance
						// is built from the two paths.
						if (getReference1Instrumentation().instanceExists(opStorageVolume)) {
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageVolume, opVolumeView);
						}
					}
				}
			}
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch (WBEMException we) {
			// A WBEMException passes through unchanged, so CIM_ERR_NOT_FOUND is not rewrapped as
			// CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
	
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opVolView) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// The view path must carry both SVDeviceID and SVSystemName keys, because their values are
		// read without null checks.
		CIMProperty<?> cpSearchKey = opVolView.getKey("SVDeviceID");
		String deviceID = (String)cpSearchKey.getValue();
        CIMProperty<?> cpSysName = opVolView.getKey("SVSystemName");
        String sysName = (String) cpSysName.getValue();
		hTable.put("DeviceID", deviceID);
		hTable.put("SystemName", sysName);
		return hTable;
	}
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStorVol) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// Copies the storage volume's SystemName and DeviceID keys into the search table under
		// unchanged names; a missing path or key yields a null value.
		String[] props = {"SystemName","DeviceID"};
		for (String propName : props) {
			CIMProperty<?> key = (null != opStorVol ? opStorVol.getKey(propName) : null);
			String val = (null != key ? (String) key.getValue() : null);
			hTable.put(propName, val);
		}
		return hTable;
	}
}
