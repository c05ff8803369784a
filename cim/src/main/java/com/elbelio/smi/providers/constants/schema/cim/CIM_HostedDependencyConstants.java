package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_HostedDependency element
 * 
 */
public class CIM_HostedDependencyConstants {
	/**
	 * CIM Class Name : CIM_HostedDependency
	 */
	public static final String CCN_NAME = "CIM_HostedDependency";
}
