package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_BlockStatisticsCapabilities element
 * 
 */
public class CIM_BlockStatisticsCapabilitiesConstants extends
		CIM_StatisticsCapabilitiesConstants {
	/**
	 * CIM Class Name : CIM_BlockStatisticsCapabilities
	 */
	public static final String CCN_NAME = "CIM_BlockStatisticsCapabilities";

	/**
	 * Property : ElementTypesSupported
	 */
	public static final String CPN_ELEMENTTYPESSUPPORTED = "ElementTypesSupported";
	/**
	 * Property : ClockTickInterval
	 */
	public static final String CPN_CLOCKTICKINTERVAL = "ClockTickInterval";
	/**
	 * Property : SynchronousMethodsSupported
	 */
	public static final String CPN_SYNCHRONOUSMETHODSSUPPORTED = "SynchronousMethodsSupported";
	/**
	 * Property : AsynchronousMethodsSupported
	 */
	public static final String CPN_ASYNCHRONOUSMETHODSSUPPORTED = "AsynchronousMethodsSupported";
	/**
	 * Property : RateElementTypesSupported
	 */
	public static final String CPN_RATEELEMENTSTYPESSUPPORTED = "RateElementTypesSupported";
	/**
	 * Property : SupportedFeatures
	 */
	public static final String CPN_SUPPORTEDFEATURES = "SupportedFeatures";
}
