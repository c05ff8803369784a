package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the
 * HITACHI_LDEVInfoMaintenance class.
 */
public class HITACHI_LDEVInfoMaintenanceConstants
    extends com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants {

  /** The name of the class this class is based on */
  public static final String CCN_NAME = "HITACHI_LDEVInfoMaintenance";

  /** The name of the class attribute used to store the LDEVType property */
  public static final String CPN_LDEVTYPE = "LDEVType";

  /** The name of the class attribute used to store the AllocatedLDEVSize property */
  public static final String CPN_ALLOCATEDLDEVSIZE = "AllocatedLDEVSize";
  
  /** The name of the class attribute used to store the UnallocatedLDEVSize property */
  public static final String CPN_UNALLOCATEDLDEVSIZE = "UnallocatedLDEVSize";
  
  /** The name of the class attribute used to store the ReservedLDEVSize property */
  public static final String CPN_RESERVEDLDEVSIZE = "ReservedLDEVSize";
  
  /** The name of the class attribute used to store the FreeSpaceSize property */
  public static final String CPN_FREESPACE = "FreeSpaceSize";
  
  /** The name of the class attribute used to store the NumberOfAllocatedLDEVs property */
  public static final String CPN_NUMBEROFALLOCATEDLDEVS = "NumberOfAllocatedLDEVs";
  
  /** The name of the class attribute used to store the NumberOfUnallocatedLDEVs property */
  public static final String CPN_NUMBEROFUNALLOCATEDLDEVS = "NumberOfUnallocatedLDEVs";
  
  /** The name of the class attribute used to store the NumberOfReservedLDEVs property */
  public static final String CPN_NUMBEROFRESERVEDLDEVS = "NumberOfReservedLDEVs";
  
  /** The name of the class attribute used to store the NumberOfECCGroups property */
  public static final String CPN_NUMBEROFECCGROUPS = "NumberOfECCGroups";
  
}
