package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_StatisticsCapabilities element
 * 
 */
public class CIM_StatisticsCapabilitiesConstants {
	/**
	 * CIM Class Name : CIM_StatisticsCapabilities
	 */
	public static final String CCN_NAME = "CIM_StatisticsCapabilities";
}
