package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Links a composite LDEV extent (Antecedent) to the volume view of the same device (Dependent).
 */
public class CompositeStorageExtentStorageViewInstrumentation extends BaseAssocInstrumentation
{
	protected CompositeStorageExtentStorageViewInstrumentation()
	{
		super("HITACHI_CompositeStorageExtentStorageView",
		"HITACHI_CompositeLDEVExtent",
		"Antecedent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation"),
		"HITACHI_VolumeView",
		"Dependent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.VolumeViewInstrumentation"));
	}

	/**
	 * The extent's SystemName and DeviceID, copied under the same names, find its views.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opExtent)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getKeyValue(opExtent, "SystemName"));
		put(hTable, "DeviceID", getKeyValue(opExtent, "DeviceID"));
		return hTable;
	}

	/**
	 * The view's SVSystemName and SVDeviceID find the extent of the same device.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opView)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getKeyValue(opView, "SVSystemName"));
		put(hTable, "DeviceID", getKeyValue(opView, "SVDeviceID"));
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
