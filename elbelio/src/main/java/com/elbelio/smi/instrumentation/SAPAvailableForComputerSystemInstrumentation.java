package com.elbelio.smi.instrumentation;

import com.elbelio.smi.providers.constants.hitachi.HITACHI_SAPAvailableForComputerSystemConstants;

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
