package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the
 * HITACHI_FlashMemoryMicrocodeVersionMaintenance class.
 */
public class HITACHI_FlashMemoryMicrocodeVersionMaintenanceConstants
    extends com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants {

  /** The name of the class attribute used to store the InstanceID property */
  public static final String CPN_INSTANCEID = "InstanceID";

  /** The name of the class attribute used to store the MPNumber property */
  public static final String CPN_MPNUMBER = "MPNumber";
  
  /** The name of the class attribute used to store the DKCVersion property */
  public static final String CPN_DKCVERSION = "DKCVersion";
  
  /** The name of the class this class is based on */
  public static final String CCN_NAME = "HITACHI_FlashMemoryMicrocodeVersionMaintenance";
  
  /** The name of the class attribute used to store the FCDGVersion property */
  public static final String CPN_FCDGVERSION = "FCDGVersion";

  /** The name of the class attribute used to store the FCHFVersion property */
  public static final String CPN_FCHFVERSION = "FCHFVersion";

  /** The name of the class attribute used to store the DKAFVersion  property */
  public static final String CPN_DKAFVERSION = "DKAFVersion";

  /** The name of the class attribute used to store the ROMBootVersion property */
  public static final String CPN_ROMBOOTVERSION = "ROMBootVersion";
  
  /** The name of the class attribute used to store the RAMBOOTVersion property */
  public static final String CPN_RAMBOOTVERSION = "RAMBOOTVersion";
  
  /** The name of the class attribute used to store the HTPVersion property */
  public static final String CPN_HTPVERSION = "HTPVersion";
}
