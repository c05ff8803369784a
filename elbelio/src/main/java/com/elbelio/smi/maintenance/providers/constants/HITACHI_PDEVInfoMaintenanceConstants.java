package com.elbelio.smi.maintenance.providers.constants;

/**
 * Defines the property and class names of the HITACHI_PDEVInfoMaintenance class.
 */
public class HITACHI_PDEVInfoMaintenanceConstants
extends com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants{
/**
 * The constant is named CCN_CLASS_NAME rather than CCN_NAME as in the other constants classes, so
 * callers must use this name.
 */
public static final String CCN_CLASS_NAME = "HITACHI_PDEVInfoMaintenance";

/**
* The name of the class attribute used to store the PDEVType property
*/
public static final String CPN_PDEVTYPE = "PDEVType";

/**
* The name of the class attribute used to store the SASSize property
*/
public static final String CPN_SAS = "SASSize";

/**
* The name of the class attribute used to store the SATASize property
*/
public static final String CPN_SATA = "SATASize";

/**
* The name of the class attribute used to store the SpareSize property
*/
public static final String CPN_SPARE = "SpareSize";

/**
* The name of the class attribute used to store the SSDSize property
*/
public static final String CPN_SSD = "SSDSize";


}
