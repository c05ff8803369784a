package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_HostedStoragePool element
 * 
 */
public class CIM_HostedStoragePoolConstants {
	/**
	 * CIM Class Name : CIM_HostedStoragePool
	 */
	public static final String CCN_NAME = "CIM_HostedStoragePool";
}
