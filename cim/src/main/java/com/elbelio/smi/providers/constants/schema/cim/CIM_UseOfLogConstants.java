package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_UseOfLog element
 * 
 */
public class CIM_UseOfLogConstants {
	/**
	 * CIM Class Name : CIM_UseOfLog
	 */
	public static final String CCN_NAME = "CIM_UseOfLog";
}
