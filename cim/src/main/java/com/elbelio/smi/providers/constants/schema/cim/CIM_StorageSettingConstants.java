package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_StorageSetting element
 * 
 */
public class CIM_StorageSettingConstants {
	/**
	 * CIM Class Name : CIM_StorageSetting
	 */
	public static final String CCN_NAME = "CIM_StorageSetting";
}
