package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_ProtocolControllerForPort element
 * 
 */
public class CIM_ProtocolControllerForPortConstants {
	/**
	 * CIM Class Name : CIM_ProtocolControllerForPort
	 */
	public static final String CCN_NAME = "CIM_ProtocolControllerForPort";
}
