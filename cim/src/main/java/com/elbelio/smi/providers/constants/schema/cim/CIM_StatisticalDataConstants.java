package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_StatisticalData element
 * 
 */
public class CIM_StatisticalDataConstants {
	/**
	 * CIM Class Name : CIM_StatisticalData
	 */
	public static final String CCN_NAME = "CIM_StatisticalData";
}
