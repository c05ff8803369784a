package com.elbelio.smi.maintenance.providers.constants;

/**
 *
 * Defines the property and class names of the
 * HITACHI_ImportedStorageExtentMaintenance class.
 */
public class HITACHI_ImportedStorageExtentMaintenanceConstants
    extends com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants {

  /** The name of this class */
  public static final String CCN_NAME =
      "HITACHI_ImportedStorageExtentMaintenance";

  /** The name of the class attribute used to store the CacheMode property */
  public static final String CPN_CACHEMODE = "CacheMode";

  /** The name of the class attribute used to store the InstanceID property */
  public static final String CPN_INSTANCEID = "InstanceID";
  
  /** The name of the class attribute used to store the Characteristic2 property */
  public static final String CPN_CHARACTERISTIC2 = "Characteristic2";
  
  /** The name of the class attribute used to store the PathMode property */
  public static final String CPN_PATHMODE = "PathMode";
  
  /** The name of the class attribute used to store the ExternalLUNStatus property */
  public static final String CPN_EXTERNALLUNSTATUS =
	  "ExternalLUNStatus";
  
  /** The name of the class attribute used to store the IOTOV property */
  public static final String CPN_IOTOV = "IOTOV";
  /** The name of the class attribute used to store the Qdepth property */
  public static final String CPN_QDEPTH = "Qdepth";
  
}
