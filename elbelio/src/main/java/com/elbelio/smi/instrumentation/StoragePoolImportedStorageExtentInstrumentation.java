package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Links an imported storage extent (Antecedent) to the storage pool built on it (Dependent).
 */
public class StoragePoolImportedStorageExtentInstrumentation extends BaseAssocInstrumentation
{
	protected StoragePoolImportedStorageExtentInstrumentation()
	{
		super("HITACHI_StoragePoolImportedStorageExtent",
		"HITACHI_ImportedStorageExtent",
		"Antecedent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStorageExtentInstrumentation"),
		"HITACHI_StoragePool",
		"Dependent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"));
	}

	/**
	 * The extent's DeviceID is searched as the InstanceID of the pool, as for its array group.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opExtent)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "InstanceID", getKeyValue(opExtent, "DeviceID"));
		put(hTable, "SystemName", getKeyValue(opExtent, "SystemName"));
		return hTable;
	}

	/**
	 * The pool's InstanceID finds the extent of the same external array group.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opPool)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "InstanceID", getKeyValue(opPool, "InstanceID"));
		put(hTable, "SystemName", getSystemName(opPool, "InstanceID"));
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
