package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Associates the imported primordial pool (ManagedElement) with its capabilities (Capabilities).
 */
public class ElementCapabilitiesImportedStoragePoolPrimordialInstrumentation extends BaseAssocInstrumentation
{
	protected ElementCapabilitiesImportedStoragePoolPrimordialInstrumentation()
	{
		super("HITACHI_ElementCapabilitiesImportedStoragePoolPrimordial",
		"HITACHI_ImportedStoragePoolPrimordial",
		"ManagedElement",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStoragePoolPrimordialInstrumentation"),
		"HITACHI_StorageCapabilitiesOfImportedPrimordialPool",
		"Capabilities",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfImportedPrimordialPoolInstrumentation"));
	}

	/**
	 * The imported primordial pool of the device the capabilities' InstanceID names.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opCapabilities)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getSystemName(opCapabilities, "InstanceID"));
		return hTable;
	}

	/**
	 * The capabilities of the device the pool's InstanceID names.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opPool)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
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
