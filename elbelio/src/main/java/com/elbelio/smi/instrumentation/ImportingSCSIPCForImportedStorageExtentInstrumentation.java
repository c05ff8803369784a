package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Associates the importing SCSI protocol controller of a storage system (Antecedent) with the
 * imported storage extents it reaches (Dependent). The controller is one per storage system.
 */
public class ImportingSCSIPCForImportedStorageExtentInstrumentation extends BaseAssocInstrumentation
{
	protected ImportingSCSIPCForImportedStorageExtentInstrumentation()
	{
		super("HITACHI_ImportingSCSIPCForImportedStorageExtent",
		"HITACHI_ImportingSCSIProtocolController",
		"Antecedent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportingSCSIProtocolControllerInstrumentation"),
		"HITACHI_ImportedStorageExtent",
		"Dependent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStorageExtentInstrumentation"));
	}

	/**
	 * The extents of the storage system named by the controller's SystemName key.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opController)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		put(hTable, "SystemName", getKeyValue(opController, "SystemName"));
		return hTable;
	}

	/**
	 * The controller of the storage system named by the extent's SystemName key.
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

	@Override
	public void processIndicationFilter(String query, boolean startListening)
	{
		// Only these exact query texts, compared ignoring case, switch listening on or off.
		if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolControllerForUnit".equalsIgnoreCase(query))
		{
			setListen4InstAdd(startListening);
		}
		else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolControllerForUnit".equalsIgnoreCase(query))
		{
			setListen4InstDel(startListening);
		}
		else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolControllerForUnit".equalsIgnoreCase(query))
		{
			setListen4InstMod(startListening);
		}
	}
}
