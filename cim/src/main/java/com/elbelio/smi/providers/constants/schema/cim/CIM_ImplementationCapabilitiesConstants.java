package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_ImplementationCapabilities element
 * 
 */
public class CIM_ImplementationCapabilitiesConstants extends
		CIM_CapabilitiesConstants {
	/**
	 * CIM Class Name : CIM_ImplementationCapabilities
	 */
	public static final String CCN_NAME = "CIM_ImplementationCapabilities";

	/**
	 * Property : SupportedCapacityOptimizations
	 */
	public static final String CPN_SUPPORTEDCAPACITYOPTIMIZATIONS = "SupportedCapacityOptimizations";
	/**
	 * Property : SupportedViews
	 */
	public static final String CPN_SUPPORTEDVIEWS = "SupportedViews";
	/**
	 * Property : SupportedElementNameCodeSet
	 */
	public static final String CPN_SUPPORTEDELEMENTNAMECODESET = "SupportedElementNameCodeSet";
}
