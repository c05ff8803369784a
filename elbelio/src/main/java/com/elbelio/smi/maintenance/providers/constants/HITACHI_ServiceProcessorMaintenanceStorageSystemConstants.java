/*
 * Supplies the names for an association between a service processor maintenance instance, which is
 * the Dependent, and a storage system, which is the Antecedent. CCN_ constants hold class names
 * and CPN_ constants hold reference property names.
 */
package com.elbelio.smi.maintenance.providers.constants;

import com.elbelio.smi.providers.constants.schema.cim.CIM_DependencyConstants;

public class HITACHI_ServiceProcessorMaintenanceStorageSystemConstants extends CIM_DependencyConstants
{
        /**
         * Name of the association class, distinct from the endpoint class names further down.
         */
        public static final String CCN_NAME = "HITACHI_ServiceProcessorMaintenanceStorageSystem";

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
    public static final String CCN_DEPENDENT    = "HITACHI_ServiceProcessorMaintenance";
}
