package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Associates a storage volume (ManagedElement) with its block statistics (Stats).
 */
public class ElementStatisticalDataStorageVolumeInstrumentation extends BaseAssocInstrumentation
{
	protected ElementStatisticalDataStorageVolumeInstrumentation()
	{
		super("HITACHI_ElementStatisticalDataStorageVolume",
		"HITACHI_StorageVolume",
		"ManagedElement",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"),
		"HITACHI_BlockStatisticalDataStorageVolume",
		"Stats",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticalDataStorageVolumeInstrumentation"));
	}

	/**
	 * The statistics of the volume: its SystemName and DeviceID, copied under the same names.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opVolume)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getKeyValue(opVolume, "SystemName"));
		put(hTable, "DeviceID", getKeyValue(opVolume, "DeviceID"));
		return hTable;
	}

	/**
	 * The volume of the statistics: the device the InstanceID names, and the InstanceID itself, whose
	 * part after the last separator is the device number.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opStats)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getSystemName(opStats, "InstanceID"));
		put(hTable, "HITACHI_StorageVolume", getKeyValue(opStats, "InstanceID"));
		return hTable;
	}

	/**
	 * Hashtable takes no null values, so a missing value is left out.
	 */
	private static void put(Hashtable<String, Object> hTable, String name, Object value)
	{
		if (null != value) {
			hTable.put(name, value);
		}
	}

	/**
	 * The value of a key of the path, or null if the path or the key is missing.
	 */
	private static String getKeyValue(CIMObjectPath op, String keyName)
	{
		CIMProperty<?> key = (null != op) ? op.getKey(keyName) : null;
		return (null != key) ? (String) key.getValue() : null;
	}

	/**
	 * The storage system name of the managed device the path names by the given key, or null if
	 * no single managed device is found.
	 */
	private static String getSystemName(CIMObjectPath op, String keyName)
	{
		try {
			return ProviderLibs.getManagedDeviceFromObjectPath(op, keyName).getStorageSystemName();
		} catch (WBEMException we) {
			return null;
		}
	}
}
