package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_LogEntry element
 * 
 */
public class CIM_LogEntryConstants {
	/**
	 * CIM Class Name : CIM_LogEntry
	 */
	public static final String CCN_NAME = "CIM_LogEntry";
}
