package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Associates a DKU chassis (Element) with its location (PhysicalLocation). The chassis Tag and the
 * location Name both end in the DKU ID after the storage system name.
 */
public class PhysicalElementLocationDKUInstrumentation extends BaseAssocInstrumentation
{
	protected PhysicalElementLocationDKUInstrumentation()
	{
		super("HITACHI_PhysicalElementLocationDKU",
		"HITACHI_DKUChassis",
		"Element",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKUChassisInstrumentation"),
		"HITACHI_DKULocation",
		"PhysicalLocation",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKULocationInstrumentation"));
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
