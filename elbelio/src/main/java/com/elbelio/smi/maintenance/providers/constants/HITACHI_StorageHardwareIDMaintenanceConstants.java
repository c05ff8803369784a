/*
 * Names the CIM class for storage hardware ID maintenance, and the property names used on its
 * instances: an instance key, a nickname, and the ID and name of a resource group.
 */
package com.elbelio.smi.maintenance.providers.constants;

import com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants;

public class HITACHI_StorageHardwareIDMaintenanceConstants  extends CIM_ManagedElementConstants
{
    public static final String CCN_NAME = "HITACHI_StorageHardwareIDMaintenance";
    public static final String CPN_INSTANCEID = "InstanceID";
    public static final String CPN_NICKNAME = "NickName";
    public static final String CPN_RESOURCEGROUPID = "ResourceGroupID";
    public static final String CPN_RESOURCEGROUPNAME = "ResourceGroupName";
}
