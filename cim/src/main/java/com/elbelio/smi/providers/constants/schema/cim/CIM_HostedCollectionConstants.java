package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_HostedCollection element
 * 
 */
public class CIM_HostedCollectionConstants {
	/**
	 * CIM Class Name : CIM_HostedCollection
	 */
	public static final String CCN_NAME = "CIM_HostedCollection";
}
