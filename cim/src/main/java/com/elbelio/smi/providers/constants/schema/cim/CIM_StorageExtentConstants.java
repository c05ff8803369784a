package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_StorageExtent element
 * 
 */
public class CIM_StorageExtentConstants {
	/**
	 * CIM Class Name : CIM_StorageExtent
	 */
	public static final String CCN_NAME = "CIM_StorageExtent";
}
