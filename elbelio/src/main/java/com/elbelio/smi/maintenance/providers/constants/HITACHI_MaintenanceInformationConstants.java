package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the HITACHI_MaintenanceInformation class. Unlike most
 * classes here, it extends no CIM constants class.
 */
public class HITACHI_MaintenanceInformationConstants {

  /** The name of the class this class is based on */
  public static final String CCN_NAME = "HITACHI_MaintenanceInformation";
  
  /** The name of the class attribute used to store the InstanceID property */
  public static final String CPN_INSTANCEID = "InstanceID";

  /** The name of the class attribute used to store the IndexNameList property */
  public static final String CPN_INDEXNAMELIST = "IndexNameList";



}
