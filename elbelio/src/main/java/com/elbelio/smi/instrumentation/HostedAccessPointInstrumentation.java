package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Associates a storage system (Antecedent) with its remote service access point (Dependent).
 */
public class HostedAccessPointInstrumentation extends BaseAssocInstrumentation
{
	protected HostedAccessPointInstrumentation()
	{
		super("HITACHI_HostedAccessPoint",
		"HITACHI_StorageSystem",
		"Antecedent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
		"HITACHI_RemoteServiceAccessPoint",
		"Dependent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.RemoteServiceAccessPointInstrumentation"));
	}

	/**
	 * The access points of the storage system named by the Name key.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opSystem)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getKeyValue(opSystem, "Name"));
		return hTable;
	}

	/**
	 * The storage system named by the access point's SystemName key.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opAccessPoint)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getKeyValue(opAccessPoint, "SystemName"));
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
}
