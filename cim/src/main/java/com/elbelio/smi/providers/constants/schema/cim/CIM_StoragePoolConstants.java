package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_StoragePool element
 * 
 */
public class CIM_StoragePoolConstants extends CIM_ResourcePoolConstants {
	/**
	 * CIM Class Name : CIM_StoragePool
	 */
	public static final String CCN_NAME = "CIM_StoragePool";

	/**
	 * Property : InstanceID
	 */
	public static final String CPN_INSTANCEID = "InstanceID";
	/**
	 * Property : PoolID
	 */
	public static final String CPN_POOLID = "PoolID";
	/**
	 * Property : Primordial
	 */
	public static final String CPN_PRIMORDIAL = "Primordial";
	/**
	 * Property : TotalManagedSpace
	 */
	public static final String CPN_TOTALMANAGEDSPACE = "TotalManagedSpace";
	/**
	 * Property : RemainingManagedSpace
	 */
	public static final String CPN_REMAININGMANAGEDSPACE = "RemainingManagedSpace";
	/**
	 * Property : LowSpaceWarningThreshold
	 */
	public static final String CPN_LOWSPACEWARNINGTHRESHOLD = "LowSpaceWarningThreshold";
	/**
	 * Property : Usage
	 */
	public static final String CPN_USAGE = "Usage";
	/**
	 * Property : OtherUsageDescription
	 */
	public static final String CPN_OTHERUSAGEDESCRIPTION = "OtherUsageDescription";
	/**
	 * Property : ClientSettableUsage
	 */
	public static final String CPN_CLIENTSETTABLEUSAGE = "ClientSettableUsage";
	/**
	 * Property : CapacityInMigratingSource
	 */
	public static final String CPN_CAPACITYINMIGRATINGSOURCE = "CapacityInMigratingSource";
	/**
	 * Property : CapacityInMigratingTarget
	 */
	public static final String CPN_CAPACITYINMIGRATINGTARGET = "CapacityInMigratingTarget";
	/**
	 * Property : SpaceLimit
	 */
	public static final String CPN_SPACELIMIT = "SpaceLimit";
	/**
	 * Property : SpaceLimitDetermination
	 */
	public static final String CPN_SPACELIMITDETERMINATION = "SpaceLimitDetermination";
	/**
	 * Property : ThinProvisionMetaDataSpace
	 */
	public static final String CPN_THINPROVISIONMETADATASPACE = "ThinProvisionMetaDataSpace";
	/**
	 * Property : ElementsShareSpace
	 */
	public static final String CPN_ELEMENTSSHARESPACE = "ElementsShareSpace";
	/**
	 * Property : ReservedSpace
	 */
	public static final String CPN_RESERVEDSPACE = "ReservedSpace";
	/*********************************************************
	 * START METHOD and RELATED CONSTANTS
	 * 
	 * Method : GetSupportedSizes
	 */
	public static final String CMN_GETSUPPORTEDSIZES = "GetSupportedSizes";

	/**
	 * Method Argument : ElementType
	 */
	public static final String CAN_GETSUPPORTEDSIZES_ELEMENTTYPE = "ElementType";

	/**
	 * Method Argument : Goal
	 */
	public static final String CAN_GETSUPPORTEDSIZES_GOAL = "Goal";

	/**
	 * Method Argument : Sizes
	 */
	public static final String CAN_GETSUPPORTEDSIZES_SIZES = "Sizes";

	// END METHOD GetSupportedSizes
	/*********************************************************/

	/*********************************************************
	 * START METHOD and RELATED CONSTANTS
	 * 
	 * Method : GetSupportedSizeRange
	 */
	public static final String CMN_GETSUPPORTEDSIZERANGE = "GetSupportedSizeRange";

	/**
	 * Method Argument : ElementType
	 */
	public static final String CAN_GETSUPPORTEDSIZERANGE_ELEMENTTYPE = "ElementType";

	/**
	 * Method Argument : Goal
	 */
	public static final String CAN_GETSUPPORTEDSIZERANGE_GOAL = "Goal";

	/**
	 * Method Argument : MinimumVolumeSize
	 */
	public static final String CAN_GETSUPPORTEDSIZERANGE_MINIMUMVOLUMESIZE = "MinimumVolumeSize";

	/**
	 * Method Argument : MaximumVolumeSize
	 */
	public static final String CAN_GETSUPPORTEDSIZERANGE_MAXIMUMVOLUMESIZE = "MaximumVolumeSize";

	/**
	 * Method Argument : VolumeSizeDivisor
	 */
	public static final String CAN_GETSUPPORTEDSIZERANGE_VOLUMESIZEDIVISOR = "VolumeSizeDivisor";

	// END METHOD GetSupportedSizeRange
	/*********************************************************/

	/*********************************************************
	 * START METHOD and RELATED CONSTANTS
	 * 
	 * Method : GetAvailableExtents
	 */
	public static final String CMN_GETAVAILABLEEXTENTS = "GetAvailableExtents";

	/**
	 * Method Argument : Goal
	 */
	public static final String CAN_GETAVAILABLEEXTENTS_GOAL = "Goal";

	/**
	 * Method Argument : AvailableExtents
	 */
	public static final String CAN_GETAVAILABLEEXTENTS_AVAILABLEEXTENTS = "AvailableExtents";

	// END METHOD GetAvailableExtents
	/*********************************************************/
	/*********************************************************
	 * END METHOD and RELATED CONSTANTS
	 */
}
