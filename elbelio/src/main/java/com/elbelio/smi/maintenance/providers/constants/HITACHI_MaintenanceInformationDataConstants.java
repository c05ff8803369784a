package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the HITACHI_MaintenanceInformationData class. Like
 * HITACHI_MaintenanceInformation, it has no CIM constants base class.
 */
public class HITACHI_MaintenanceInformationDataConstants {
  /**
   * The name of this class
   */
  public static final String CCN_NAME = "HITACHI_MaintenanceInformationData";

  /** The name of the class attribute used to store the InstanceID property */
  public static final String CPN_INSTANCEID = "InstanceID";

  /** The name of the class attribute used to store the IndexName property */
  public static final String CPN_INDEXNAME = "IndexName";

  /** The name of the class attribute used to store the Data property */
  public static final String CPN_DATA = "Data";
  
}
