package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_ManagedElement element
 * 
 */
public class CIM_ManagedElementConstants {
	/**
	 * CIM Class Name : CIM_ManagedElement
	 */
	public static final String CCN_NAME = "CIM_ManagedElement";
}
