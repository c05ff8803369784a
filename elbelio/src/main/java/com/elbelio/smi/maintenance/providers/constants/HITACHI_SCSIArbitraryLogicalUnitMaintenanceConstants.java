package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the HITACHI_SCSIArbitraryLogicalUnitMaintenance class.
 * This class is the Antecedent of
 * HITACHI_SCSIArbitraryLogicalUnitMaintenanceSCSIArbitraryLogicalUnit. Each value is the property
 * name itself, for example "CommandDeviceSecurity".
 */
public class HITACHI_SCSIArbitraryLogicalUnitMaintenanceConstants extends com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants {


  /** The name of this class */
  public static final String CCN_NAME = "HITACHI_SCSIArbitraryLogicalUnitMaintenance";
  
  /** The name of the class attribute used to store the InstanceID property */
  public static final String CPN_INSTANCEID = "InstanceID";

  /** The name of the class attribute used to store the RemoteCommandDevice property */
  public static final String CPN_REMOTECOMMANDDEVICE =
      "RemoteCommandDevice";

  /** The name of the class attribute used to store the CommandDeviceSecurity property */
  public static final String CPN_COMMANDDEVICESECURITY =
      "CommandDeviceSecurity";
  
  /** The name of the class attribute used to store the CommandDeviceUserAuthentication property */
  public static final String CPN_COMMANDDEVICEUSERAUTHENTICATION =
      "CommandDeviceUserAuthentication";
  
  /** The name of the class attribute used to store the CommandDeviceDeviceGroup property */
  public static final String CPN_COMMANDDEVICEDEVICEGROUP =
      "CommandDeviceDeviceGroup";
  
}
