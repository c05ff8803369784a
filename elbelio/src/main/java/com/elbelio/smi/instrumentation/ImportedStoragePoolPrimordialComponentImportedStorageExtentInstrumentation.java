package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Associates the imported primordial pool (GroupComponent) with the imported storage extents it holds
 * (PartComponent).
 */
public class ImportedStoragePoolPrimordialComponentImportedStorageExtentInstrumentation extends BaseAssocInstrumentation
{
	protected ImportedStoragePoolPrimordialComponentImportedStorageExtentInstrumentation()
	{
		super("HITACHI_ImportedStoragePoolPrimordialComponentImportedStorageExtent",
		"HITACHI_ImportedStoragePoolPrimordial",
		"GroupComponent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStoragePoolPrimordialInstrumentation"),
		"HITACHI_ImportedStorageExtent",
		"PartComponent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStorageExtentInstrumentation"));
	}

	/**
	 * The imported extents of the device the pool's InstanceID names.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opPool)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getSystemName(opPool, "InstanceID"));
		return hTable;
	}

	/**
	 * The imported primordial pool of the storage system named by the extent's SystemName key.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opExtent)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getKeyValue(opExtent, "SystemName"));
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
