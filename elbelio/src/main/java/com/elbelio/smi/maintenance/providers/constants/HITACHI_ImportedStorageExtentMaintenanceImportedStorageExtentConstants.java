package com.elbelio.smi.maintenance.providers.constants;

/**
 *
 * Defines the property and class names of the
 * HITACHI_ImportedStorageExtentMaintenanceImportedStorageExtent class.
 */
public class HITACHI_ImportedStorageExtentMaintenanceImportedStorageExtentConstants
    extends com.elbelio.smi.providers.constants.schema.cim.CIM_DependencyConstants {

  /** The name of this class */
  public static final String CCN_NAME =
      "HITACHI_ImportedStorageExtentMaintenanceImportedStorageExtent";
  /** Defines the first property name for the Dependency object */
  public static final String CPN_ANTECEDENT =
      "Antecedent";

  /**
   * The class name of the first Dependency property.
   */
  public static final String CCN_ANTECEDENT =
      "HITACHI_ImportedStorageExtentMaintenance";

  /** Defines the second property name for the Dependency object */
  public static final String CPN_DEPENDENT =
      "Dependent";

  /**
   * The class name of the second Dependency property.
   */
  public static final String CCN_DEPENDENT =
      "HITACHI_ImportedStorageExtent";

}
