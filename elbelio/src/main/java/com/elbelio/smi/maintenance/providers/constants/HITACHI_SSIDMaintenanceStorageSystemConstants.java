/*
 * Holds the CIM class name and reference property names for an association that links an SSID
 * maintenance instance to a storage system. It adds only these strings to the inherited dependency
 * constants.
 */
package com.elbelio.smi.maintenance.providers.constants;

import com.elbelio.smi.providers.constants.schema.cim.CIM_DependencyConstants;

public class HITACHI_SSIDMaintenanceStorageSystemConstants extends CIM_DependencyConstants
{
    /**
     * Name of the association class itself, separate from the two endpoint class names declared
     * below.
     */
    public static final String CCN_NAME = "HITACHI_SSIDMaintenanceStorageSystem";

    /**
     * Dependent class name
     */
    public static final String CCN_DEPENDENT    = "HITACHI_SSIDMaintenance";

    /**
     * Antecedent class name
     */
    public static final String CCN_ANTECEDENT   = "HITACHI_StorageSystem";

    /**
     * Antecedent property name
     */
    public static final String CPN_ANTECEDENT   = "Antecedent";

    /**
     * Dependent property name
     */
    public static final String CPN_DEPENDENT    = "Dependent";
}
