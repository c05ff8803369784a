package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the
 * HITACHI_LDEVExtentMaintenance class.
 */
public class HITACHI_LDEVExtentMaintenanceConstants
    extends com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants {

  /** The name of the class this class is based on */
  public static final String CCN_NAME = "HITACHI_LDEVExtentMaintenance";

  /** The name of the class attribute used to store the LDEVID property */
  public static final String CPN_LDEVID = "LDEVID";

  /** The name of the class attribute used to store the LDEVEmulationType property */
  public static final String CPN_LDEVEMULATIONTYPE = "LDEVEmulationType";

  /** The name of the class attribute used to store the LDEVType property */
  public static final String CPN_LDEVTYPE = "LDEVType";

  /** The name of the class attribute used to store the LDEVAttribute property */
  public static final String CPN_LDEVATTRIBUTE = "LDEVAttribute";
  
  /** The name of the class attribute used to store the NumberOfCylinders property */
  public static final String CPN_NUMBEROFCYLINDERS = "NumberOfCylinders";
  
  /** The name of the class attribute used to store the CVS property */
  public static final String CPN_CVS = "CVS";
  
  /** The name of the class attribute used to store the CurrentMPBlade property */
  public static final String CPN_CURRENTMPBLADE = "CurrentMPBlade";
  
  /** The name of the class attribute used to store the SettingMPBlade property */
  public static final String CPN_SETTINGMPBLADE = "SettingMPBlade";

  /** The name of the class attribute used to store the Encryption property */
  public static final String CPN_ENCRYPTION = "Encryption";

  /** The name of the class attribute used to store the EncryptionKey property */
  public static final String CPN_ENCRYPTIONKEY = "EncryptionKey";
  
  /** The name of the class attribute used to store the Allocated property */
  public static final String CPN_ALLOCATED =
	  "Allocated";

  /** The name of the class attribute used to store the OracleCheck property */
  public static final String CPN_ORACLECHECKSUM = "OracleCheck";
  
  /** The name of the class attribute used to store the ResourceGroupID property */
  public static final String CPN_RESOURCEGROUPID = "ResourceGroupID";
  
  /** The name of the class attribute used to store the ResourceGroupName property */
  public static final String CPN_RESOURCEGROUPNAME = "ResourceGroupName";
  
}
