/*
 * Gives the names for an association that ties a spare drive maintenance instance, as Dependent,
 * to a storage system, as Antecedent, reusing the general dependency constants it extends.
 */
package com.elbelio.smi.maintenance.providers.constants;

import com.elbelio.smi.providers.constants.schema.cim.CIM_DependencyConstants;

public class HITACHI_SpareDriveMaintenanceStorageSystemConstants extends CIM_DependencyConstants
{
        /**
         * Name of the association class itself; the endpoint class names follow the property
         * names.
         */
        public static final String CCN_NAME = "HITACHI_SpareDriveMaintenanceStorageSystem";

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
    public static final String CCN_DEPENDENT    = "HITACHI_SpareDriveMaintenance";
}
