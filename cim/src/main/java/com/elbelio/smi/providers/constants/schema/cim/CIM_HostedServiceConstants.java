package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_HostedService element
 * 
 */
public class CIM_HostedServiceConstants {
	/**
	 * CIM Class Name : CIM_HostedService
	 */
	public static final String CCN_NAME = "CIM_HostedService";
}
