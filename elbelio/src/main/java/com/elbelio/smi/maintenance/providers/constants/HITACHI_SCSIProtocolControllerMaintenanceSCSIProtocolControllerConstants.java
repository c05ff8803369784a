package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the names of the association linking HITACHI_SCSIProtocolControllerMaintenance as
 * Antecedent to HITACHI_SCSIProtocolController as Dependent.
 */
public class HITACHI_SCSIProtocolControllerMaintenanceSCSIProtocolControllerConstants extends com.elbelio.smi.providers.constants.schema.cim.CIM_DependencyConstants {
  /** The name of this class */
  public static final String CCN_NAME =
      "HITACHI_SCSIProtocolControllerMaintenanceSCSIProtocolController";

  /** Defines the first property name for the Dependency object */
  public static final String CPN_ANTECEDENT =
      "Antecedent";

  /**
   * The class name of the first Dependency property.
   */
  public static final String CCN_ANTECEDENT =
      "HITACHI_SCSIProtocolControllerMaintenance";

  /** Defines the second property name for the Dependency object */
  public static final String CPN_DEPENDENT =
      "Dependent";

  /**
   * The class name of the second Dependency property.
   */
  public static final String CCN_DEPENDENT =
      "HITACHI_SCSIProtocolController";

}
