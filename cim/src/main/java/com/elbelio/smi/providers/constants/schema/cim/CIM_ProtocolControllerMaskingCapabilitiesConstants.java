package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_ProtocolControllerMaskingCapabilities element
 * 
 */
public class CIM_ProtocolControllerMaskingCapabilitiesConstants extends
		CIM_CapabilitiesConstants {
	/**
	 * CIM Class Name : CIM_ProtocolControllerMaskingCapabilities
	 */
	public static final String CCN_NAME = "CIM_ProtocolControllerMaskingCapabilities";

	/**
	 * Property : ValidHardwareIdTypes
	 */
	public static final String CPN_VALIDHARDWAREIDTYPES = "ValidHardwareIdTypes";
	/**
	 * Property : OtherValidHardwareIDTypes
	 */
	public static final String CPN_OTHERVALIDHARDWAREIDTYPES = "OtherValidHardwareIDTypes";
	/**
	 * Property : PortsPerView
	 */
	public static final String CPN_PORTSPERVIEW = "PortsPerView";
	/**
	 * Property : ClientSelectableDeviceNumbers
	 */
	public static final String CPN_CLIENTSELECTABLEDEVICENUMBERS = "ClientSelectableDeviceNumbers";
	/**
	 * Property : AttachDeviceSupported
	 */
	public static final String CPN_ATTACHDEVICESUPPORTED = "AttachDeviceSupported";
	/**
	 * Property : OneHardwareIDPerView
	 */
	public static final String CPN_ONEHARDWAREIDPERVIEW = "OneHardwareIDPerView";
	/**
	 * Property : UniqueUnitNumbersPerPort
	 */
	public static final String CPN_UNIQUEUNITNUMBERSPERPORT = "UniqueUnitNumbersPerPort";
	/**
	 * Property : PrivilegeDeniedSupported
	 */
	public static final String CPN_PRIVILEGEDENIEDSUPPORTED = "PrivilegeDeniedSupported";
	/**
	 * Property : ProtocolControllerRequiresAuthorizedIdentity
	 */
	public static final String CPN_PROTOCOLCONTROLLERREQUIRESAUTHORIZEDIDENTITY = "ProtocolControllerRequiresAuthorizedIdentity";
	/**
	 * Property : ProtocolControllerSupportsCollections
	 */
	public static final String CPN_PROTOCOLCONTROLLERSUPPORTSCOLLECTIONS = "ProtocolControllerSupportsCollections";
	/**
	 * Property : ExposePathsSupported
	 */
	public static final String CPN_EXPOSEPATHSSUPPORTED = "ExposePathsSupported";
	/**
	 * Property : ExposePathsWithNameAndHostTypeSupported
	 */
	public static final String CPN_EXPOSEPATHSWITHNAMEANDHOSTTYPESUPPORTED = "ExposePathsWithNameAndHostTypeSupported";
	/**
	 * Property : CreateProtocolControllerSupported
	 */
	public static final String CPN_CREATEPROTOCOLCONTROLLERSUPPORTED = "CreateProtocolControllerSupported";
	/**
	 * Property : MaximumMapCount
	 */
	public static final String CPN_MAXIMUMMAPCOUNT = "MaximumMapCount";
	/**
	 * Property : SPCAllowsNoTargets
	 */
	public static final String CPN_SPCALLOWSNOTARGETS = "SPCAllowsNoTargets";
	/**
	 * Property : SPCAllowsNoInitiators
	 */
	public static final String CPN_SPCALLOWSNOINITIATORS = "SPCAllowsNoInitiators";
	/**
	 * Property : SPCAllowsNoLUs
	 */
	public static final String CPN_SPCALLOWSNOLUS = "SPCAllowsNoLUs";
	/**
	 * Property : SPCSupportsDefaultViews
	 */
	public static final String CPN_SPCSUPPORTSDEFAULTVIEWS = "SPCSupportsDefaultViews";
}
