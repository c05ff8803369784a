/*
 * Links a thin provisioning volume setting (Antecedent) to the volume view it produces
 * (Dependent). The base association class drives traversal through the two search-property
 * helpers, while this class resolves single instances. getInstance checks that both reference
 * paths name the same storage system and device number. It then confirms the setting still exists
 * through its own instrumentation before building the association instance. The helpers translate
 * one side's keys into the filter values used to look up the other side.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Association to represent the Thin Provisioning Volume Setting and 
 * its resulting Volume View.
 */
public class ThinProvisioningVolumeSettingVolumeViewInstrumentation extends
		BaseAssocInstrumentation {

	/**
	 * Reference 1 is the setting class under Antecedent and reference 2 is the volume view under
	 * Dependent. getInstance reads its keys through the reference-1 and reference-2 property-name
	 * getters, so swapping these pairs changes which key is treated as the setting.
	 */
	protected ThinProvisioningVolumeSettingVolumeViewInstrumentation() {
		super(
				"HITACHI_ThinProvisioningVolumeSettingVolumeView", 
				"HITACHI_ThinProvisioningVolumeSetting", 
				"Antecedent", 
				BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.ThinProvisioningVolumeSettingInstrumentation"
						),
				"HITACHI_VolumeView", 
				"Dependent", 
				BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.VolumeViewInstrumentation"
						));		
	}

	/**
	 * Gets that particular instance.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException 
	{
		try 
		{
			// get Thin Volume Setting for this Volume View. 
			String cpnStorageVolumeSetting = getReference1PropertyName();  // this would be storageVolumeSetting
			CIMObjectPath opStorageVolumeSetting = (op.getKey(cpnStorageVolumeSetting) != null) ? (CIMObjectPath) op.getKey(cpnStorageVolumeSetting).getValue() : null;
			String cpnVolumeView = getReference2PropertyName();  // this would be volumeView
			CIMObjectPath opVolumeView = (op.getKey(cpnVolumeView) != null) ? (CIMObjectPath) op.getKey(cpnVolumeView).getValue() : null;

			if (null != opVolumeView && null != opStorageVolumeSetting){
				String instanceIDStorageVolumeSetting =(opStorageVolumeSetting.getKey("InstanceID") != null  &&  (opStorageVolumeSetting.getKey("InstanceID").getValue() != null)) ?  (String) opStorageVolumeSetting.getKey("InstanceID").getValue() : null;
				if (null != instanceIDStorageVolumeSetting)
				{
					// Drops everything up to the first separator. If no separator is present,
					// indexOf returns -1 and the +1 starts the substring at 0, keeping the whole
					// ID. The last segment is then removed to leave the system name.
					String temp = instanceIDStorageVolumeSetting.substring(instanceIDStorageVolumeSetting.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR)+1); 
					//Get the system name from the instanceID
					String systemNameStorageVolumeSetting = ProviderLibs.getAllButEndString(temp,ProviderConstants.ID_SEPERATOR_AS_CHAR);

					String systemNameVolumeView =(opVolumeView.getKey("SVSystemName") != null  &&  (opVolumeView.getKey("SVSystemName").getValue() != null)) ?  (String) opVolumeView.getKey("SVSystemName").getValue() : null;
					// Check if both has the same system names
					if ( null != systemNameStorageVolumeSetting && systemNameStorageVolumeSetting.equals(systemNameVolumeView) )
					{
						//Check the DeviceNumbers for this Volume View and Thin Volume Setting
						String deviceNumberStorageVolumeSetting = ProviderLibs.getEndString(instanceIDStorageVolumeSetting);
						String deviceIDVolumeView =(opVolumeView.getKey("SVDeviceID") != null  &&  (opVolumeView.getKey("SVDeviceID").getValue() != null)) ?  (String) opVolumeView.getKey("SVDeviceID").getValue() : null;
						// The setting's device number, the last InstanceID segment, must equal the
						// view's SVDeviceID as an exact string.
						if ( null != deviceNumberStorageVolumeSetting && deviceNumberStorageVolumeSetting.equals(deviceIDVolumeView)) {
							//Both refer to same device. Construct the instance
							if( getReference1Instrumentation().instanceExists(opStorageVolumeSetting) ) {

								return generateInstance(
																op, 
																localOnly, 
																includeClassOrigin,
																propertyList,
																opStorageVolumeSetting, 
																opVolumeView
																);
							}
						}
					}
				}
			}
			// Reached when a key is missing, the system names or device numbers differ, or the
			// setting no longer exists.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		}
		catch(WBEMException we)
		{
			// Rethrown unchanged so the NOT_FOUND above is not rewrapped as CIM_ERR_FAILED by the
			// catch below.
			throw we;
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * Gets the properties of the class HITACHI_ThinProvisioningVolumeSetting 
	 * from the parent class
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath objectName) {
		
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// Copies the view's SVSystemName and SVDeviceID into SystemName and DeviceID. This is the
		// pair that ThinProvisioningVolumeSettingInstrumentation.enumerate filters on when no
		// InstanceID is given.
		String[] keys2Get = new String[]{"SVSystemName","SVDeviceID"};
		String[] vals2Set = new String[]{"SystemName","DeviceID"};
		
		for (int x = 0; x < keys2Get.length; x++) {
			CIMProperty<?> cpSearchKey = objectName.getKey(keys2Get[x]);
			String val = (null != objectName && null != cpSearchKey) ? (String)cpSearchKey.getValue() : null;
			hTable.put(vals2Set[x], val);
		}
		return hTable;
	}

	/**
	 *  Gets the properties of the class HITACHI_VolumeView 
	 *  from the parent class
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath objectName) {

		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		CIMProperty<?> cpSearchKey = objectName.getKey("InstanceID");
		String deviceID = (null != objectName && null != cpSearchKey) ? (String)cpSearchKey.getValue() : null;
		// SystemName receives everything after the first separator of the setting's InstanceID,
		// including its final segment, while DeviceID receives only that final segment.
		hTable.put("SystemName", deviceID.substring(deviceID.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR)+1));
		deviceID = ProviderLibs.getEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
		hTable.put("DeviceID", deviceID);
		return hTable;
	}
}
