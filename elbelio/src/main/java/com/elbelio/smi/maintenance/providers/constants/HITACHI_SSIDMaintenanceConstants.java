package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the
 * HITACHI_SSIDMaintenance class.
 */
public class HITACHI_SSIDMaintenanceConstants
    extends com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants {

  /** The name of the class this class is based on */
  public static final String CCN_NAME = "HITACHI_SSIDMaintenance";
  
  /** The name of the class attribute used to store the InstanceID property */
  public static final String CPN_INSTANCEID = "InstanceID";
  
  /** The name of the class attribute used to store the SSID property */
  public static final String CPN_SSID = "SSID";
  
  /** The name of the class attribute used to store the Boundary property */
  public static final String CPN_BOUNDARY = "Boundary";
  
  /** The name of the class attribute used to store the LDKC property */
  public static final String CPN_LDKC = "LDKC";
  
  /** The name of the class attribute used to store the CU property */
  public static final String CPN_CU = "CU";

  /** The name of the class attribute used to store the StartLDEV property */
  public static final String CPN_STARTLDEV = "StartLDEV";

  /** The name of the class attribute used to store the EndLDEV property */
  public static final String CPN_ENDLDEV = "EndLDEV";
  
}
