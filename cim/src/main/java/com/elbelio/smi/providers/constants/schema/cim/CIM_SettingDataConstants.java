package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_SettingData element
 * 
 */
public class CIM_SettingDataConstants {
	/**
	 * CIM Class Name : CIM_SettingData
	 */
	public static final String CCN_NAME = "CIM_SettingData";
}
