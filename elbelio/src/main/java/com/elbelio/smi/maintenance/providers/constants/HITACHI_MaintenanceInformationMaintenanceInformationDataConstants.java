package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the names of the association linking HITACHI_MaintenanceInformation to
 * HITACHI_MaintenanceInformationData. Its two reference properties are named
 * MaintenanceInformation and Data, not Antecedent and Dependent, so lookups must use these names.
 */
public class HITACHI_MaintenanceInformationMaintenanceInformationDataConstants extends com.elbelio.smi.providers.constants.schema.cim.CIM_DependencyConstants{
  /** The name of the class this class is based on */
  public static final String CCN_NAME = "HITACHI_MaintenanceInformationMaintenanceInformationData";
  /** The class name of the Data property */
  public static final String CCN_DATA = "HITACHI_MaintenanceInformationData";
  /** The class name of the MaintenanceInformation property */
  public static final String CCN_MAINTENANCEINFORMATION = "HITACHI_MaintenanceInformation";

  /** The name of the class attribute used to store the MaintenanceInformation property */
  public static final String CPN_MAINTENANCEINFORMATION = "MaintenanceInformation";

  /** The name of the class attribute used to store the Data property */
  public static final String CPN_DATA = "Data";
}
