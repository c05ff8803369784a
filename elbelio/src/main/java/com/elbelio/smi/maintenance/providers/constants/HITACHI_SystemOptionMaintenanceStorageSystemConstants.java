/*
 * Gives the names for an association that ties system option maintenance, as Dependent, to a
 * storage system, as Antecedent. This class calls its name CCN_NAME, while the system option
 * maintenance constants class calls its name CCN_CLASS_NAME.
 */
package com.elbelio.smi.maintenance.providers.constants;

import com.elbelio.smi.providers.constants.schema.cim.CIM_DependencyConstants;

public class HITACHI_SystemOptionMaintenanceStorageSystemConstants extends CIM_DependencyConstants
{
    /**
     * Class name.
     */
    public final static String CCN_NAME = "HITACHI_SystemOptionMaintenanceStorageSystem";

    /**
     * Antecedent property name
     */
    public static final String CPN_ANTECEDENT   = "Antecedent";

    /**
     * Dependent property name
     */
    public static final String CPN_DEPENDENT    = "Dependent";

    /**
     * Antecedent class name
     */
    public static final String CCN_ANTECEDENT   = "HITACHI_StorageSystem";

    /**
     * Dependent class name
     */
    public static final String CCN_DEPENDENT    = "HITACHI_SystemOptionMaintenance";
}
