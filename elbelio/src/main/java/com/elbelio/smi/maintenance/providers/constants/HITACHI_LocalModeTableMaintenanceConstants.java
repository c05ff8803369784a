package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the
 * HITACHI_LocalModeTableMaintenance class.
 */
public class HITACHI_LocalModeTableMaintenanceConstants
    extends com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants {

  /** The name of the class this class is based on */
  public static final String CCN_NAME = "HITACHI_LocalModeTableMaintenance";

  /** The name of the class attribute used to store the InstanceID property */
  public static final String CPN_INSTANCEID = "InstanceID";
  
  /** The name of the class attribute used to store the LocalMode property */
  public static final String CPN_LOCALMODE = "LocalMode";
  
 }
