package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the
 * HITACHI_MicrocodeVersionMaintenance class.
 */
public class HITACHI_MicrocodeVersionMaintenanceConstants
    extends com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants {

  /** The name of the class this class is based on */
  public static final String CCN_NAME = "HITACHI_MicrocodeVersionMaintenance";

  /** The name of the class attribute used to store the InstanceID property */
  public static final String CPN_INSTANCEID = "InstanceID";
  
  /** The name of the class attribute used to store the DKCMAIN property */
  public static final String CPN_DKCMAINMICROCODEVERSION = "DKCMAIN";
  
  /** The name of the class attribute used to store the HTP property */
  public static final String CPN_HTPMICROCODEVERSION = "HTP";
  
  /** The name of the class attribute used to store the FCHF property */
  public static final String CPN_FCHFMICROCODEVERSION = "FCHF";
  
  /** The name of the class attribute used to store the DKAF property */
  public static final String CPN_DKAFMICROCODEVERSION = "DKAF";
  
  /** The name of the class attribute used to store the SVP property */
  public static final String CPN_SVP = "SVP";
  
  /** The name of the class attribute used to store the SSVP property */
  public static final String CPN_SSVP = "SSVP";
  
  /** The name of the class attribute used to store the FCDG property */
  public static final String CPN_FCDG = "FCDG";
  
  /** The name of the class attribute used to store the CUDG4 property */
  public static final String CPN_CUDG4MICROCODEVERSION = "CUDG4";

  /** The name of the class attribute used to store the ROMBOOT property */
  public static final String CPN_ROMBOOTMICROCODEVERSION = "ROMBOOT";
  
  /** The name of the class attribute used to store the RAMBOOT property */
  public static final String CPN_RAMBOOTMICROCODEVERSION = "RAMBOOT";
  
  /** The name of the class attribute used to store the BTCL property */
  public static final String CPN_BTCLMICROCODEVERSION = "BTCL";
  
  /** The name of the class attribute used to store the CMBK property */
  public static final String CPN_CMBKMICROCODEVERSION = "CMBK";

  /** The name of the class attribute used to store the FMU property */
  public static final String CPN_FMUMICROCODEVERSION = "FMU";

  /** The name of the class attribute used to store the EXP property */
  public static final String CPN_EXPMICROCODEVERSION = "EXP";
  
  /** The name of the class attribute used to store the CONFIG property */
  public static final String CPN_CONFIGVERSION = "CONFIG";
  
  /**
   * The names of the class attributes used to store the SCSI microcode version properties. Each
   * value is the constant name without the CPN_ prefix and the MICROCODEVERSION suffix. For
   * example, CPN_SCSIR10AMICROCODEVERSION is "SCSIR10A". The values must match the property names
   * exactly. The order of the list follows neither name nor number, so a new entry can go
   * anywhere.
   */
  public static final String CPN_SCSIR3DMICROCODEVERSION = "SCSIR3D";
  public static final String CPN_SCSIR3EMICROCODEVERSION = "SCSIR3E";
  public static final String CPN_SCSIS3DMICROCODEVERSION = "SCSIS3D";
  public static final String CPN_SCSIS3EMICROCODEVERSION = "SCSIS3E";
  public static final String CPN_SCSIS4BMICROCODEVERSION = "SCSIS4B";
  public static final String CPN_SCSIS5CMICROCODEVERSION = "SCSIS5C";
  public static final String CPN_SCSIR8EMICROCODEVERSION = "SCSIR8E";
  public static final String CPN_SCSIS8DMICROCODEVERSION = "SCSIS8D";
  public static final String CPN_SCSIR0BMICROCODEVERSION = "SCSIR0B";
  public static final String CPN_SCSIS8EMICROCODEVERSION = "SCSIS8E";
  public static final String CPN_SCSIR10AMICROCODEVERSION = "SCSIR10A";
  public static final String CPN_SCSIR10BMICROCODEVERSION = "SCSIR10B";
  public static final String CPN_SCSIR11AMICROCODEVERSION = "SCSIR11A";
}
