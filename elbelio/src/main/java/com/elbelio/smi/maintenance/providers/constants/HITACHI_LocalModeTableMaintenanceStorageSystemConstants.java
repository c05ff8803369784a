package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the
 * HITACHI_LocalModeTableMaintenanceStorageSystem class.
 */
public class HITACHI_LocalModeTableMaintenanceStorageSystemConstants extends
	com.elbelio.smi.providers.constants.schema.cim.CIM_DependencyConstants {

  /**
   * The name of the class attribute used to store the Antecedent property.
   */
  public static final String CPN_ANTECEDENT = "Antecedent";
  
  /**
   * The name of the class attribute used to store the Dependent property.
   */
  public static final String CPN_DEPENDENT = "Dependent";
  

  /** The name of this class */
  public static final String CCN_NAME =
      "HITACHI_LocalModeTableMaintenanceStorageSystem";

  /** The class name of the Antecedent property */
  public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";

  /** The class name of the Dependent property */
  public static final String CCN_DEPENDENT = "HITACHI_LocalModeTableMaintenance";

}
