package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_LogManagesRecord element
 * 
 */
public class CIM_LogManagesRecordConstants {
	/**
	 * CIM Class Name : CIM_LogManagesRecord
	 */
	public static final String CCN_NAME = "CIM_LogManagesRecord";
}
