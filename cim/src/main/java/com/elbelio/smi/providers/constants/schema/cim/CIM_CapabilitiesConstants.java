package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_Capabilities element
 * 
 */
public class CIM_CapabilitiesConstants {
	/**
	 * CIM Class Name : CIM_Capabilities
	 */
	public static final String CCN_NAME = "CIM_Capabilities";
}
