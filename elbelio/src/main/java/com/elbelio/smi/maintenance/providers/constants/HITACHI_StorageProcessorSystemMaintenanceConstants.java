/*
 * Names the CIM class for storage processor system maintenance, and the property names used on its
 * instances, covering an instance key, the CHA location, the package type and the SFP kind and
 * status.
 */
package com.elbelio.smi.maintenance.providers.constants;

import com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants;

public class HITACHI_StorageProcessorSystemMaintenanceConstants extends CIM_ManagedElementConstants
{
    public static final String CCN_NAME = "HITACHI_StorageProcessorSystemMaintenance";

    /**
     * Property name for identification of an object
     */
    public static final String CPN_INSTANCEID   = "InstanceID";

    /**
     * Property name for CHA location
     */
    public static final String CPN_CHALOCATION  = "CHALocation";
    public static final String CPN_PACKAGETYPE  = "PackageType";
    /**
     * The property name held here is SFPKind, even though the constant is called SFPTYPE.
     */
    public static final String CPN_SFPTYPE      = "SFPKind";
    public static final String CPN_SFPSTATUS    = "SFPStatus";
}
