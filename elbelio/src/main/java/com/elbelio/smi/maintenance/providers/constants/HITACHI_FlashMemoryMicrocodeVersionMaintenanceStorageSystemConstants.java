package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the
 * HITACHI_FlashMemoryMicrocodeVersionMaintenanceStorageSystem class.
 */
public class HITACHI_FlashMemoryMicrocodeVersionMaintenanceStorageSystemConstants
    extends com.elbelio.smi.providers.constants.schema.cim.CIM_DependencyConstants {
  
  /** The name of the class this class is based on */
  public static final String CCN_NAME = "HITACHI_FlashMemoryMicrocodeVersionMaintenanceStorageSystem";

  /** The name of the class attribute used to store the Antecedent property */
  public static final String CPN_ANTECEDENT = "Antecedent";

  /**
   * The name of the class attribute used to store the Dependent
   * property
   */
  public static final String CPN_DEPENDENT = "Dependent";

  /** The class name of the Antecedent property */
  public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";

  /** The class name of the Dependent property */
  public static final String CCN_DEPENDENT = "HITACHI_FlashMemoryMicrocodeVersionMaintenance";

}
