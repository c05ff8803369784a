package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_ResourcePool element
 * 
 */
public class CIM_ResourcePoolConstants {
	/**
	 * CIM Class Name : CIM_ResourcePool
	 */
	public static final String CCN_NAME = "CIM_ResourcePool";
}
