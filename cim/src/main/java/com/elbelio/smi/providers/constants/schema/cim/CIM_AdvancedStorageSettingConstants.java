package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_AdvancedStorageSetting element
 * 
 */
public class CIM_AdvancedStorageSettingConstants extends
		CIM_StorageSettingConstants {
	/**
	 * CIM Class Name : CIM_AdvancedStorageSetting
	 */
	public static final String CCN_NAME = "CIM_AdvancedStorageSetting";

	/**
	 * Property : InitialStorageTierMethodology
	 */
	public static final String CPN_INITIALSTORAGETIERMETHODOLOGY = "InitialStorageTierMethodology";
	/**
	 * Property : InitialStorageTieringSelection
	 */
	public static final String CPN_INITIALSTORAGETIERINGSELECTION = "InitialStorageTieringSelection";
	/**
	 * Property : StorageTieringFrozen
	 */
	public static final String CPN_STORAGETIERINGFROZEN = "StorageTieringFrozen";
	/**
	 * Property : RelativePerformanceOrderLimit
	 */
	public static final String CPN_RELATIVEPERFORMANCEORDERLIMIT = "RelativePerformanceOrderLimit";
	/**
	 * Property : InitialRelativePerformanceOrderSet
	 */
	public static final String CPN_INITIALRELATIVEPERFORMANCEORDERSET = "InitialRelativePerformanceOrderSet";
}
