package com.elbelio.smi.instrumentation;

import com.elbelio.smi.providers.constants.hitachi.HITACHI_SAPAvailableForComputerSystemConstants;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class SAPAvailableForComputerSystemInstrumentation extends BaseAssocInstrumentation
{
	protected SAPAvailableForComputerSystemInstrumentation()
	{
		super("HITACHI_SAPAvailableForComputerSystem",
		"HITACHI_RemoteServiceAccessPoint",
		"AvailableSAP",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.RemoteServiceAccessPointInstrumentation"),
		HITACHI_SAPAvailableForComputerSystemConstants.CCN_MANAGEDELEMENT,
		"ManagedElement",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.WBEMServerSystemInstrumentation"));
	}

	/**
	 * The access point of the array the computer system's Name starts with.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opSystem)
	{
		return getSearchProperties(opSystem, "Name");
	}

	/**
	 * The computer system of the array the access point's SystemName names.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opSAP)
	{
		return getSearchProperties(opSAP, "SystemName");
	}

	/**
	 * The value of the given key as SystemName, whose serial part picks the array; empty if the
	 * key is missing.
	 */
	private static Hashtable<String, Object> getSearchProperties(CIMObjectPath op, String keyName)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		CIMProperty<?> key = op.getKey(keyName);
		if (null != key && null != key.getValue())
		{
			hTable.put("SystemName", key.getValue());
		}
		return hTable;
	}
	@Override
	public void processIndicationFilter(String query, boolean startListening)
	{
		// Only these two exact query texts, compared ignoring case, switch listening on or off;
		// any other filter, even one differing only in spacing, leaves both flags unchanged.
		if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SAPAvailableForElement".equalsIgnoreCase(query))
		{
			setListen4InstAdd(startListening);
		}
		else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SAPAvailableForElement".equalsIgnoreCase(query))
		{
			setListen4InstDel(startListening);
		}
	}
}
