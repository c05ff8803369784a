package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_ReplicationSettingData element
 * 
 */
public class CIM_ReplicationSettingDataConstants extends
		CIM_SettingDataConstants {
	/**
	 * CIM Class Name : CIM_ReplicationSettingData
	 */
	public static final String CCN_NAME = "CIM_ReplicationSettingData";

	/**
	 * Property : Pairing
	 */
	public static final String CPN_PAIRING = "Pairing";
	/**
	 * Property : UnequalGroupsAction
	 */
	public static final String CPN_UNEQUALGROUPSACTION = "UnequalGroupsAction";
	/**
	 * Property : DesiredCopyMethodology
	 */
	public static final String CPN_DESIREDCOPYMETHODOLOGY = "DesiredCopyMethodology";
	/**
	 * Property : TargetElementSupplier
	 */
	public static final String CPN_TARGETELEMENTSUPPLIER = "TargetElementSupplier";
	/**
	 * Property : ThinProvisioningPolicy
	 */
	public static final String CPN_THINPROVISIONINGPOLICY = "ThinProvisioningPolicy";
	/**
	 * Property : ConsistentPointInTime
	 */
	public static final String CPN_CONSISTENTPOINTINTIME = "ConsistentPointInTime";
	/**
	 * Property : DeltaUpdateInterval
	 */
	public static final String CPN_DELTAUPDATEINTERVAL = "DeltaUpdateInterval";
	/**
	 * Property : Multihop
	 */
	public static final String CPN_MULTIHOP = "Multihop";
	/**
	 * Property : OnGroupOrListError
	 */
	public static final String CPN_ONGROUPORLISTERROR = "OnGroupOrListError";
	/**
	 * Property : CopyPriority
	 */
	public static final String CPN_COPYPRIORITY = "CopyPriority";
	/**
	 * Property : CopyRecoveryMode
	 */
	public static final String CPN_COPYRECOVERYMODE = "CopyRecoveryMode";
	/**
	 * Property : DeltaUpdateBlocks
	 */
	public static final String CPN_DELTAUPDATEBLOCKS = "DeltaUpdateBlocks";
	/**
	 * Property : FailedCopyStopsHostIO
	 */
	public static final String CPN_FAILEDCOPYSTOPSHOSTIO = "FailedCopyStopsHostIO";
	/**
	 * Property : UnequalListsAction
	 */
	public static final String CPN_UNEQUALLISTSACTION = "UnequalListsAction";
	/**
	 * Property : StorageCompressionPolicy
	 */
	public static final String CPN_STORAGECOMPRESSIONPOLICY = "StorageCompressionPolicy";
	/**
	 * Property : ReadOnly
	 */
	public static final String CPN_READONLY = "ReadOnly";
}
