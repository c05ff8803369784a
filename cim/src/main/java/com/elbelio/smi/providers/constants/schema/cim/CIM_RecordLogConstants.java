package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_RecordLog element
 * 
 */
public class CIM_RecordLogConstants {
	/**
	 * CIM Class Name : CIM_RecordLog
	 */
	public static final String CCN_NAME = "CIM_RecordLog";
}
