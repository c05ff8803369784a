/*
 * Links each volume setting to the volume view of the same volume through a two-reference
 * association, with the setting as Antecedent and the view as Dependent. The base class receives
 * both ends' instrumentations, and this subclass supplies the key matching. getInstance accepts an
 * association path only when the system name and device number carried in the setting's InstanceID
 * equal the view's SVSystemName and SVDeviceID keys. The two search-property methods translate a
 * path of one end into SystemName and DeviceID lookup values.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageVolumeSettingVolumeViewInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Both end instrumentations are looked up by fully qualified class name, so renaming either
	 * class must be mirrored in these strings.
	 */
	protected StorageVolumeSettingVolumeViewInstrumentation() {
		super("HITACHI_StorageVolumeSettingVolumeView",
				"HITACHI_StorageVolumeSetting", "Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeSettingInstrumentation"),
				"HITACHI_VolumeView",
				"Dependent", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.VolumeViewInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		try {
			String cpnStorageVolumeSetting = getReference1PropertyName();
			CIMObjectPath opStorageVolumeSetting = (op.getKey(cpnStorageVolumeSetting) != null ? (CIMObjectPath) op.getKey(cpnStorageVolumeSetting).getValue() : null);
			String cpnVolumeView = getReference2PropertyName();
			CIMObjectPath opVolumeView = (op.getKey(cpnVolumeView) != null ? (CIMObjectPath) op.getKey(cpnVolumeView).getValue() : null);
			if (null != opVolumeView  && null != opStorageVolumeSetting) {
				String instanceIDStorageVolumeSetting = (opStorageVolumeSetting.getKey("InstanceID") != null && opStorageVolumeSetting.getKey("InstanceID").getValue() != null ? (String) opStorageVolumeSetting.getKey("InstanceID").getValue() : null);
				if (null != instanceIDStorageVolumeSetting) {
					// Both the setting's system name and its device number are taken from its
					// InstanceID using ID_SEPERATOR_AS_CHAR. Each must equal the matching
					// SVSystemName or SVDeviceID key of the view.
					String systemNameStorageVolumeSetting = ProviderLibs.getAllButEndString(instanceIDStorageVolumeSetting, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					String systemNameVolumeView = (opVolumeView.getKey("SVSystemName") != null && opVolumeView.getKey("SVSystemName").getValue() != null ? (String) opVolumeView.getKey("SVSystemName").getValue(): null);
					if (null != systemNameStorageVolumeSetting && systemNameStorageVolumeSetting.equals(systemNameVolumeView)) {
						String deviceNumberStorageVolumeSetting = ProviderLibs.getEndString(instanceIDStorageVolumeSetting);
						String deviceIDVolumeView = (opVolumeView.getKey("SVDeviceID") != null && opVolumeView.getKey("SVDeviceID").getValue() != null ? (String) opVolumeView.getKey("SVDeviceID").getValue(): null);
						if (null != deviceNumberStorageVolumeSetting && deviceNumberStorageVolumeSetting.equals(deviceIDVolumeView)) {
							// Matching keys alone are not enough: the setting instance must also
							// exist, otherwise the result is CIM_ERR_NOT_FOUND.
							if (getReference1Instrumentation().instanceExists(opStorageVolumeSetting)) {
								return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageVolumeSetting, opVolumeView);
							}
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
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// Each entry of keys2Get pairs by index with vals2Set, renaming the view's SV-prefixed
		// keys to the names used to search for the setting.
		final String[] keys2Get = {"SVSystemName","SVDeviceID"};
		final String[] vals2Set = {"SystemName","DeviceID"}; 
		for (int x = 0; x < keys2Get.length; x++) {
			CIMProperty<?> cpSearchKey = objectName.getKey(keys2Get[x]);
			String val = (null != objectName && null != cpSearchKey  ? (String)cpSearchKey.getValue() : null);
			hTable.put(vals2Set[x], val);
		}
		return hTable;
	}
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// Both search values come from the setting's InstanceID: SystemName receives it as read,
		// and DeviceID receives the end part returned by getEndString.
		CIMProperty<?> cpSearchKey = objectName.getKey("InstanceID");
		String deviceID = (null != objectName && null != cpSearchKey  ? (String)cpSearchKey.getValue() : null);
		hTable.put("SystemName", deviceID);
		deviceID = ProviderLibs.getEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
		hTable.put("DeviceID", deviceID);
		return hTable;
	}
}
