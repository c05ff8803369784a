/*
 * Names the CIM class that carries service processor maintenance data, and the property names used
 * on its instances: an instance key, the processor's mode and type, and its IP address and subnet
 * mask.
 */
package com.elbelio.smi.maintenance.providers.constants;

import com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants;

public class HITACHI_ServiceProcessorMaintenanceConstants extends CIM_ManagedElementConstants
{
    public static final String CCN_NAME = "HITACHI_ServiceProcessorMaintenance";
    public static final String CPN_INSTANCEID = "InstanceID";
    public static final String CPN_SVPMODE = "SVPMode";
    public static final String CPN_SVPTYPE = "SVPType";
    public static final String CPN_IPADDRESS = "IPAddress";
    public static final String CPN_SUBNETMASK = "SubnetMask";
}
