package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_Dependency element
 * 
 */
public class CIM_DependencyConstants {
	/**
	 * CIM Class Name : CIM_Dependency
	 */
	public static final String CCN_NAME = "CIM_Dependency";
}
