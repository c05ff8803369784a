/*
 * Supplies the names for an association between storage hardware ID maintenance data and a storage
 * hardware ID. Unlike the storage system associations in this package, the maintenance class here
 * is the Antecedent and the hardware ID class is the Dependent.
 */
package com.elbelio.smi.maintenance.providers.constants;

import com.elbelio.smi.providers.constants.schema.cim.CIM_DependencyConstants;

public class HITACHI_StorageHardwareIDMaintenanceStorageHardwareIDConstants extends CIM_DependencyConstants
{
    public static final String CCN_NAME = "HITACHI_StorageHardwareIDMaintenanceStorageHardwareID";

    /**
     * Antecedent property name
     */
    public static final String CPN_ANTECEDENT   = "Antecedent";

    /**
     * Antecedent class name
     */
    public static final String CCN_ANTECEDENT   = "HITACHI_StorageHardwareIDMaintenance";

    /**
     * Dependent property name
     */
    public static final String CPN_DEPENDENT    = "Dependent";

    /**
     * Dependent class name
     */
    public static final String CCN_DEPENDENT    = "HITACHI_StorageHardwareID";
}
