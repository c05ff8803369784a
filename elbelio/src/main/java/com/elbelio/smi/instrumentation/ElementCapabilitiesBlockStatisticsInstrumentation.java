package com.elbelio.smi.instrumentation;


/**
 * Associates the block statistics service (ManagedElement) with its capabilities (Capabilities).
 * Both ends are one instance per storage system.
 */
public class ElementCapabilitiesBlockStatisticsInstrumentation extends BaseAssocInstrumentation
{
	protected ElementCapabilitiesBlockStatisticsInstrumentation()
	{
		super("HITACHI_ElementCapabilitiesBlockStatistics",
		"HITACHI_BlockStatisticsService",
		"ManagedElement",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsServiceInstrumentation"),
		"HITACHI_BlockStatisticsCapabilities",
		"Capabilities",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsCapabilitiesInstrumentation"));
	}
}
