package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the names of the association linking HITACHI_ProgramProductMaintenance as Antecedent to
 * HITACHI_StorageProduct as Dependent. This is the reverse order from the StorageSystem
 * associations.
 */
public class HITACHI_ProgramProductMaintenanceStorageProductConstants extends com.elbelio.smi.providers.constants.schema.cim.CIM_DependencyConstants{

  /** The name of this class */
  public static final String CCN_NAME =
    "HITACHI_ProgramProductMaintenanceStorageProduct";

  /** Defines the first property name for the Dependency object */
  public static final String CPN_ANTECEDENT =
    "Antecedent";

  /** The class name of the first Dependency property. */
   public static final String CCN_ANTECEDENT =
    "HITACHI_ProgramProductMaintenance";

  /** Defines the second property name for the Dependency object */
  public static final String CPN_DEPENDENT =
   "Dependent";

  /** The class name of the second Dependency property. */
  public static final String CCN_DEPENDENT =
    "HITACHI_StorageProduct";

}
