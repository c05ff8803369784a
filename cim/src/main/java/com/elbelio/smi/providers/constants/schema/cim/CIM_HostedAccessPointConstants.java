package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_HostedAccessPoint element
 * 
 */
public class CIM_HostedAccessPointConstants {
	/**
	 * CIM Class Name : CIM_HostedAccessPoint
	 */
	public static final String CCN_NAME = "CIM_HostedAccessPoint";
}
