package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Associates an FC port (ManagedElement) with its block statistics (Stats).
 */
public class ElementStatisticalDataFCPortInstrumentation extends BaseAssocInstrumentation
{
	protected ElementStatisticalDataFCPortInstrumentation()
	{
		super("HITACHI_ElementStatisticalDataFCPort",
		"HITACHI_FCPort",
		"ManagedElement",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortInstrumentation"),
		"HITACHI_BlockStatisticalDataFCPort",
		"Stats",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticalDataFCPortInstrumentation"));
	}

	/**
	 * The statistics of the port: the storage system named by the port's SystemName key, and the
	 * port's WWN (its DeviceID) under "HostWWN".
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opPort)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getKeyValue(opPort, "SystemName"));
		put(hTable, "HostWWN", getKeyValue(opPort, "DeviceID"));
		return hTable;
	}

	/**
	 * The port of the statistics: the storage system of the device the statistics' InstanceID
	 * names, and the WWN after its last separator under "HostWWN".
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opStats)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getSystemName(opStats, "InstanceID"));
		put(hTable, "HostWWN", ProviderLibs.getEndString(getKeyValue(opStats, "InstanceID")));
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
