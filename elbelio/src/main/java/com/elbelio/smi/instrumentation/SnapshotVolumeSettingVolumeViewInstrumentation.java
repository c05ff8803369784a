/*
 * Serves an association that links a snapshot volume setting (reference 1, role Antecedent) to a
 * volume view (reference 2, role Dependent). getInstance accepts a requested pair only when the
 * setting's InstanceID names the same system and device as the view's SVSystemName and SVDeviceID
 * keys. It also requires that the setting still exists. The two search-property methods read one
 * end's keys and turn them into SystemName/DeviceID lookup properties. These lookup properties are
 * the ones getInstance compares.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class SnapshotVolumeSettingVolumeViewInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * Wires each role to the instrumentation singleton that resolves it: setting paths go through
	 * SnapshotVolumeSettingInstrumentation and view paths go through VolumeViewInstrumentation.
	 */
	protected SnapshotVolumeSettingVolumeViewInstrumentation()
	{
		super(
		"HITACHI_SnapshotVolumeSettingVolumeView",
		"HITACHI_SnapshotVolumeSetting",
		"Antecedent",
		BaseInstrumentation.getInstrumentationInstance(SnapshotVolumeSettingInstrumentation.class.getName()),
		"HITACHI_VolumeView",
		"Dependent",
		BaseInstrumentation.getInstrumentationInstance(VolumeViewInstrumentation.class.getName()));
	}
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException
	{
		try
		{
			String cpnStorageVolumeSetting = getReference1PropertyName();
			// A reference key that is absent gives null here, which later falls through to
			// NOT_FOUND.
			CIMObjectPath opStorageVolumeSetting = (null != op.getKey(cpnStorageVolumeSetting)) ? (CIMObjectPath) op.getKey(cpnStorageVolumeSetting).getValue()  : null;
			String cpnVolumeView = getReference2PropertyName();
			CIMObjectPath opVolumeView = (null != op.getKey(cpnVolumeView)) ? (CIMObjectPath) op.getKey(cpnVolumeView).getValue() : null;
			if(null!= opVolumeView && null != opStorageVolumeSetting)
			{
				String instanceIDStorageVolumeSetting = (null !=opStorageVolumeSetting.getKey("InstanceID") && null != opStorageVolumeSetting.getKey("InstanceID").getValue()) ? (String) opStorageVolumeSetting.getKey("InstanceID").getValue() : null;
				if(null != instanceIDStorageVolumeSetting)
				{
					// Drops everything up to and including the first separator. If there is no
					// separator, indexOf returns -1, so substring(0) keeps the whole ID.
					instanceIDStorageVolumeSetting = instanceIDStorageVolumeSetting.substring(instanceIDStorageVolumeSetting.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR)+1);
					// The rest of the ID splits in two: getAllButEndString gives the system name
					// to match SVSystemName, and getEndString gives the device number to match
					// SVDeviceID.
					String systemNameStorageVolumeSetting = ProviderLibs.getAllButEndString(instanceIDStorageVolumeSetting, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					String systemNameVolumeView = (null != opVolumeView.getKey("SVSystemName") && null != opVolumeView.getKey("SVSystemName").getValue()) ? (String) opVolumeView.getKey("SVSystemName").getValue() : null;
					if(null != systemNameStorageVolumeSetting && systemNameStorageVolumeSetting.equals(systemNameVolumeView))
					{
						String deviceNumberStorageVolumeSetting = ProviderLibs.getEndString(instanceIDStorageVolumeSetting);
						String deviceIDVolumeView = (null != opVolumeView.getKey("SVDeviceID") && null != opVolumeView.getKey("SVDeviceID").getValue()) ? (String) opVolumeView.getKey("SVDeviceID").getValue() : null;
						if(null != deviceNumberStorageVolumeSetting && deviceNumberStorageVolumeSetting.equals(deviceIDVolumeView))
						{
							// The keys are compared first and existence is checked last, so the
							// more costly lookup runs only for a pair that already agrees.
							if(getReference1Instrumentation().instanceExists(opStorageVolumeSetting))
							{
								return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageVolumeSetting, opVolumeView);
							}
							
						}
					}
				}
			}
			// Any missing key, failed match or absent setting ends here with CIM_ERR_NOT_FOUND
			// naming the requested path.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString()); 
		}
		catch(WBEMException we)
		{
			throw we;
		}
		catch(Throwable th)
		{
			// Other failures, such as a ClassCastException when a key value is not of the expected
			// type, become CIM_ERR_FAILED with the cause attached.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// These are parallel arrays: the view key keys2Get[x] is stored under the name
		// vals2Set[x].
		String []keys2Get ={"SVSystemName","SVDeviceID"};
		String []vals2Set ={"SystemName","DeviceID"};
		for(int x=0;x<keys2Get.length;x++)
		{
			CIMProperty<?> cpSearchKey = objectName.getKey(keys2Get[x]);
			String val = (null!=objectName && null != cpSearchKey) ? (String) cpSearchKey.getValue(): null;
			hTable.put(vals2Set[x], val);		
		}
		return hTable;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		CIMProperty<?> cpSearchKey = objectName.getKey("InstanceID");
		String deviceID =  (null!=objectName && null != cpSearchKey) ? (String) cpSearchKey.getValue() : null;
		// Applies the same first-separator trimming and split as getInstance, so the SystemName
		// found here agrees with what getInstance matches.
		hTable.put("SystemName", ProviderLibs.getAllButEndString(deviceID.substring((deviceID.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR)+1)), ProviderConstants.ID_SEPERATOR_AS_CHAR)); 
		// The device ID is the trailing segment of the full InstanceID.
		deviceID = ProviderLibs.getEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);								
		hTable.put("DeviceID",deviceID); 
		return hTable;
	}
}
