package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the HITACHI_SCSIProtocolControllerMaintenance class.
 * This class is the Antecedent of HITACHI_SCSIProtocolControllerMaintenanceSCSIProtocolController.
 * ResourceGroupID and ResourceGroupName have the same property names as in
 * HITACHI_LDEVExtentMaintenanceConstants. Each value is the property name itself, for example
 * "FCSPProtocol".
 */
public class HITACHI_SCSIProtocolControllerMaintenanceConstants
    extends com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants {



  /** The name of the class this class is based on */
  public static final String CCN_NAME = "HITACHI_SCSIProtocolControllerMaintenance";

  /** The name of the class attribute used to store the InstanceID property */
  public static final String CPN_INSTANCEID = "InstanceID";
  
  /** The name of the class attribute used to store the HostGroupName property */
  public static final String CPN_HOSTGROUPNAME = "HostGroupName";

  /** The name of the class attribute used to store the HostModeOption property */
  public static final String CPN_HOSTMODEOPTION =
      "HostModeOption";

  /** The name of the class attribute used to store the ResourceGroupID property */
  public static final String CPN_RESOURCEGROUPID =
      "ResourceGroupID";
  
  /** The name of the class attribute used to store the ResourceGroupName property */
  public static final String CPN_RESOURCEGROUPNAME =
      "ResourceGroupName";
  
  /** The name of the class attribute used to store the FCSPTargetUserName property */
  public static final String CPN_FCSPTARGETUSERNAME =
      "FCSPTargetUserName";
  
  /** The name of the class attribute used to store the FCSPAuthenticationOfGroup property */
  public static final String CPN_FCSPAUTHENTICATIONOFGROUP =
      "FCSPAuthenticationOfGroup";
  
  /** The name of the class attribute used to store the FCSPInitiatorUserName property */
  public static final String CPN_FCSPINITIATORUSERNAME =
      "FCSPInitiatorUserName";
  
  /** The name of the class attribute used to store the FCSPProtocol property */
  public static final String CPN_FCSPPROTOCOL =
      "FCSPProtocol";
  
}
