package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Links an array group (Antecedent) to the LDEV extents carved from it (Dependent).
 */
public class LDEVExtentBasedOnArrayGroupInstrumentation extends BaseAssocInstrumentation
{
	protected LDEVExtentBasedOnArrayGroupInstrumentation()
	{
		super("HITACHI_LDEVExtentBasedOnArrayGroup",
		"HITACHI_ArrayGroup",
		"Antecedent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"),
		"HITACHI_LDEVExtent",
		"Dependent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.LDEVExtentInstrumentation"));
	}

	/**
	 * The array group's DeviceID is searched as the InstanceID of the group its extents lie on.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opArrayGroup)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "InstanceID", getKeyValue(opArrayGroup, "DeviceID"));
		put(hTable, "SystemName", getKeyValue(opArrayGroup, "SystemName"));
		return hTable;
	}

	/**
	 * The extent's DeviceID finds the array group its device number lies on.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opExtent)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "DeviceID", getKeyValue(opExtent, "DeviceID"));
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
}
