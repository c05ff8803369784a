package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Associates a storage system (Antecedent) with the AllocatedSnapshotSourceResources collection it hosts (Dependent).
 */
public class HostedAllocatedSnapshotSourceResourcesCollectionInstrumentation extends BaseAssocInstrumentation
{
	protected HostedAllocatedSnapshotSourceResourcesCollectionInstrumentation()
	{
		super("HITACHI_HostedAllocatedSnapshotSourceResourcesCollection",
		"HITACHI_StorageSystem",
		"Antecedent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
		"HITACHI_AllocatedSnapshotSourceResources",
		"Dependent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedSnapshotSourceResourcesInstrumentation"));
	}

	/**
	 * The collections of the storage system named by the Name key.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opSystem)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getKeyValue(opSystem, "Name"));
		return hTable;
	}

	/**
	 * The storage system of the device the collection's InstanceID names.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opCollection)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getSystemName(opCollection, "InstanceID"));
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
