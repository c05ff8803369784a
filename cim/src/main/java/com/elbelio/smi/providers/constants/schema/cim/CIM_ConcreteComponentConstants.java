package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_ConcreteComponent element
 * 
 */
public class CIM_ConcreteComponentConstants {
	/**
	 * CIM Class Name : CIM_ConcreteComponent
	 */
	public static final String CCN_NAME = "CIM_ConcreteComponent";
}
