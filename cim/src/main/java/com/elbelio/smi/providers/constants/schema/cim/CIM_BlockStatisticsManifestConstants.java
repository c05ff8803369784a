package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_BlockStatisticsManifest element
 * 
 */
public class CIM_BlockStatisticsManifestConstants extends
		CIM_ManagedElementConstants {
	/**
	 * CIM Class Name : CIM_BlockStatisticsManifest
	 */
	public static final String CCN_NAME = "CIM_BlockStatisticsManifest";

	/**
	 * Property : InstanceID
	 */
	public static final String CPN_INSTANCEID = "InstanceID";
	/**
	 * Property : ElementType
	 */
	public static final String CPN_ELEMENTTYPE = "ElementType";
	/**
	 * Property : IncludeStartStatisticTime
	 */
	public static final String CPN_INCLUDESTARTSTATISTICTIME = "IncludeStartStatisticTime";
	/**
	 * Property : IncludeStatisticTime
	 */
	public static final String CPN_INCLUDESTATISTICTIME = "IncludeStatisticTime";
	/**
	 * Property : IncludeTotalIOs
	 */
	public static final String CPN_INCLUDETOTALIOS = "IncludeTotalIOs";
	/**
	 * Property : IncludeTotalHitIOs
	 */
	public static final String CPN_INCLUDETOTALHITIOS = "IncludeTotalHitIOs";
	/**
	 * Property : IncludeKBytesTransferred
	 */
	public static final String CPN_INCLUDEKBYTESTRANSFERRED = "IncludeKBytesTransferred";
	/**
	 * Property : IncludeIOTimeCounter
	 */
	public static final String CPN_INCLUDEIOTIMECOUNTER = "IncludeIOTimeCounter";
	/**
	 * Property : IncludeReadIOs
	 */
	public static final String CPN_INCLUDEREADIOS = "IncludeReadIOs";
	/**
	 * Property : IncludeReadHitIOs
	 */
	public static final String CPN_INCLUDEREADHITIOS = "IncludeReadHitIOs";
	/**
	 * Property : IncludeReadIOTimeCounter
	 */
	public static final String CPN_INCLUDEREADIOTIMECOUNTER = "IncludeReadIOTimeCounter";
	/**
	 * Property : IncludeReadHitIOTimeCounter
	 */
	public static final String CPN_INCLUDEREADHITIOTIMECOUNTER = "IncludeReadHitIOTimeCounter";
	/**
	 * Property : IncludeKBytesRead
	 */
	public static final String CPN_INCLUDEKBYTESREAD = "IncludeKBytesRead";
	/**
	 * Property : IncludeWriteIOs
	 */
	public static final String CPN_INCLUDEWRITEIOS = "IncludeWriteIOs";
	/**
	 * Property : IncludeWriteHitIOs
	 */
	public static final String CPN_INCLUDEWRITEHITIOS = "IncludeWriteHitIOs";
	/**
	 * Property : IncludeWriteIOTimeCounter
	 */
	public static final String CPN_INCLUDEWRITEIOTIMECOUNTER = "IncludeWriteIOTimeCounter";
	/**
	 * Property : IncludeWriteHitIOTimeCounter
	 */
	public static final String CPN_INCLUDEWRITEHITIOTIMECOUNTER = "IncludeWriteHitIOTimeCounter";
	/**
	 * Property : IncludeKBytesWritten
	 */
	public static final String CPN_INCLUDEKBYTESWRITTEN = "IncludeKBytesWritten";
	/**
	 * Property : IncludeIdleTimeCounter
	 */
	public static final String CPN_INCLUDEIDLETIMECOUNTER = "IncludeIdleTimeCounter";
	/**
	 * Property : IncludeMaintOp
	 */
	public static final String CPN_INCLUDEMAINTOP = "IncludeMaintOp";
	/**
	 * Property : IncludeMaintTimeCounter
	 */
	public static final String CPN_INCLUDEMAINTTIMECOUNTER = "IncludeMaintTimeCounter";
	/**
	 * Property : CSVSequence
	 */
	public static final String CPN_CSVSEQUENCE = "CSVSequence";
}
