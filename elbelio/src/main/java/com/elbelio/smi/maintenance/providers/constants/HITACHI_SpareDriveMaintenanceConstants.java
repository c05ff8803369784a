/*
 * Names the CIM class for spare drive maintenance, and the property names used on its instances:
 * an instance key, the CDEVNumber and RDEVNumber values, and a status.
 */
package com.elbelio.smi.maintenance.providers.constants;

import com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants;

public class HITACHI_SpareDriveMaintenanceConstants extends CIM_ManagedElementConstants
{
    public static final String CCN_NAME = "HITACHI_SpareDriveMaintenance";
    public static final String CPN_INSTANCEID = "InstanceID";
    public static final String CPN_CDEVNUMBER = "CDEVNumber";
    public static final String CPN_RDEVNUMBER = "RDEVNumber";
    public static final String CPN_STATUS = "Status";
}
