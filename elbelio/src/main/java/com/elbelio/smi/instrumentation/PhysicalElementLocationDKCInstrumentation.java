package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Associates a DKC chassis (Element) with its location (PhysicalLocation). The chassis Tag and the
 * location Name are built alike: model, serial and chassis ID.
 */
public class PhysicalElementLocationDKCInstrumentation extends BaseAssocInstrumentation
{
	protected PhysicalElementLocationDKCInstrumentation()
	{
		super("HITACHI_PhysicalElementLocationDKC",
		"HITACHI_DKCChassis",
		"Element",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCChassisInstrumentation"),
		"HITACHI_DKCLocation",
		"PhysicalLocation",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCLocationInstrumentation"));
	}

	/**
	 * The chassis Tag is the Name of its location.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opChassis)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "Name", getKeyValue(opChassis, "Tag"));
		return hTable;
	}

	/**
	 * The location Name is the Tag of its chassis.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opLocation)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "Tag", getKeyValue(opLocation, "Name"));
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
