/*
 * Supplies the names for an association between storage processor system maintenance data and a
 * storage processor system. The maintenance class is the Antecedent and the processor system is
 * the Dependent, the reverse of the storage system associations.
 */
package com.elbelio.smi.maintenance.providers.constants;

import com.elbelio.smi.providers.constants.schema.cim.CIM_DependencyConstants;

public class HITACHI_StorageProcessorSystemMaintenanceStorageProcessorSystemConstants extends CIM_DependencyConstants
{
    public static final String CCN_NAME = "HITACHI_StorageProcessorSystemMaintenanceStorageProcessorSystem";

    /**
     * Antecedent property name
     */
    public static final String CPN_ANTECEDENT   = "Antecedent";

    /**
     * Antecedent class name
     */
    public static final String CCN_ANTECEDENT   = "HITACHI_StorageProcessorSystemMaintenance";

    /**
     * Dependent property name
     */
    public static final String CPN_DEPENDENT    = "Dependent";

    /**
     * Dependent class name
     */
    public static final String CCN_DEPENDENT    = "HITACHI_StorageProcessorSystem";
}
