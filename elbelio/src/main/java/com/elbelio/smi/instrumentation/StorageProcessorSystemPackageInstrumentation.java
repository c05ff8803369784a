package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Associates a storage processor card (Antecedent) with the storage processor system it packages
 * (Dependent). Both are named "<storage system name>.<control ID>".
 */
public class StorageProcessorSystemPackageInstrumentation extends BaseAssocInstrumentation
{
	protected StorageProcessorSystemPackageInstrumentation()
	{
		super("HITACHI_StorageProcessorSystemPackage",
		"HITACHI_StorageProcessorCard",
		"Antecedent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorCardInstrumentation"),
		"HITACHI_StorageProcessorSystem",
		"Dependent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"));
	}

	/**
	 * The card's Tag is the Name of its storage processor system.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opCard)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "Name", getKeyValue(opCard, "Tag"));
		put(hTable, "SystemName", getSystemPart(getKeyValue(opCard, "Tag")));
		return hTable;
	}

	/**
	 * The storage processor system's Name is the Tag of its card.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opSystem)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "Tag", getKeyValue(opSystem, "Name"));
		put(hTable, "SystemName", getSystemPart(getKeyValue(opSystem, "Name")));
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
	 * The storage system name in front of the control ID, or null.
	 */
	private static String getSystemPart(String value)
	{
		int index = (null != value) ? value.lastIndexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR) : -1;
		return (index > 0) ? value.substring(0, index) : null;
	}
}
