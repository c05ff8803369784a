package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the HITACHI_ProgramProductMaintenance class. Each value
 * is the property name itself. For example, CPN_PERMITTEDSIZE is "PermittedSize". This class is
 * the Antecedent of HITACHI_ProgramProductMaintenanceStorageProduct. It is tied to
 * HITACHI_StorageProduct rather than HITACHI_StorageSystem, and it sits on the Antecedent side,
 * unlike the StorageSystem associations.
 */
public class HITACHI_ProgramProductMaintenanceConstants
    extends com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants {

  /** The name of the class this class is based on */
  public static final String CCN_NAME = "HITACHI_ProgramProductMaintenance";

  /** The name of the class attribute used to store the InstanceID property */
  public static final String CPN_INSTANCEID = "InstanceID";
  
  /** The name of the class attribute used to store the ProgramProductID property */
  public static final String CPN_PROGRAMPRODUCTID =
      "ProgramProductID";
  
  /** The name of the class attribute used to store the ProgramProductName property */
  public static final String CPN_PROGRAMPRODUCTNAME =
      "ProgramProductName";
  
  /** The name of the class attribute used to store the AccountType property */
  public static final String CPN_ACCOUNTTYPE =
      "AccountType";
  
  /** The name of the class attribute used to store the Install property */
  public static final String CPN_INSTALL =
      "Install";
  
  /** The name of the class attribute used to store the KeyType property */
  public static final String CPN_KEYTYPE =
      "KeyType";
  
  /** The name of the class attribute used to store the PermittedSize property */
  public static final String CPN_PERMITTEDSIZE =
      "PermittedSize";
  
  /** The name of the class attribute used to store the UsedSize property */
  public static final String CPN_USEDSIZE =
      "UsedSize";
  
  /** The name of the class attribute used to store the DetailStatus property */
  public static final String CPN_DETAILSTATUS =
      "DetailStatus";
  
  /** The name of the class attribute used to store the MeterCapacity property */
  public static final String CPN_METERCAPACITY =
      "MeterCapacity";
  
  /** The name of the class attribute used to store the RemainingTerm property */
  public static final String CPN_REMAININGTERM =
      "RemainingTerm";
  
  /** The name of the class attribute used to store the OverTerm property */
  public static final String CPN_OVERTERM =
     "OverTerm";
  
  /** The name of the class attribute used to store the ScreenStatus property */
  public static final String CPN_SCREENSTATUS =
	     "ScreenStatus";

}
