package com.elbelio.smi.providers.constants.schema.cim;

/**
 * Constants for CIM_BlockStorageStatisticalData element
 * 
 */
public class CIM_BlockStorageStatisticalDataConstants extends
		CIM_StatisticalDataConstants {
	/**
	 * CIM Class Name : CIM_BlockStorageStatisticalData
	 */
	public static final String CCN_NAME = "CIM_BlockStorageStatisticalData";

	/**
	 * Property : ElementType
	 */
	public static final String CPN_ELEMENTTYPE = "ElementType";
	/**
	 * Property : TotalIOs
	 */
	public static final String CPN_TOTALIOS = "TotalIOs";
	/**
	 * Property : KBytesTransferred
	 */
	public static final String CPN_KBYTESTRANSFERRED = "KBytesTransferred";
	/**
	 * Property : KBytesWritten
	 */
	public static final String CPN_KBYTESWRITTEN = "KBytesWritten";
	/**
	 * Property : IOTimeCounter
	 */
	public static final String CPN_IOTIMECOUNTER = "IOTimeCounter";
	/**
	 * Property : ReadIOs
	 */
	public static final String CPN_READIOS = "ReadIOs";
	/**
	 * Property : ReadHitIOs
	 */
	public static final String CPN_READHITIOS = "ReadHitIOs";
	/**
	 * Property : ReadIOTimeCounter
	 */
	public static final String CPN_READIOTIMECOUNTER = "ReadIOTimeCounter";
	/**
	 * Property : ReadHitIOTimeCounter
	 */
	public static final String CPN_READHITIOTIMECOUNTER = "ReadHitIOTimeCounter";
	/**
	 * Property : KBytesRead
	 */
	public static final String CPN_KBYTESREAD = "KBytesRead";
	/**
	 * Property : WriteIOs
	 */
	public static final String CPN_WRITEIOS = "WriteIOs";
	/**
	 * Property : WriteHitIOs
	 */
	public static final String CPN_WRITEHITIOS = "WriteHitIOs";
	/**
	 * Property : TotalHitIOs
	 */
	public static final String CPN_TOTALHITIOS = "TotalHitIOs";
	/**
	 * Property : WriteIOTimeCounter
	 */
	public static final String CPN_WRITEIOTIMECOUNTER = "WriteIOTimeCounter";
	/**
	 * Property : WriteHitIOTimeCounter
	 */
	public static final String CPN_WRITEHITIOTIMECOUNTER = "WriteHitIOTimeCounter";
	/**
	 * Property : IdleTimeCounter
	 */
	public static final String CPN_IDLETIMECOUNTER = "IdleTimeCounter";
	/**
	 * Property : MaintOp
	 */
	public static final String CPN_MAINTOP = "MaintOp";
	/**
	 * Property : MaintTimeCounter
	 */
	public static final String CPN_MAINTTIMECOUNTER = "MaintTimeCounter";
}
