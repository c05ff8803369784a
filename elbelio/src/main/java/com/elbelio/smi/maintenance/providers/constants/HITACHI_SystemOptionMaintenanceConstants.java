package com.elbelio.smi.maintenance.providers.constants;

import com.elbelio.smi.providers.constants.schema.cim.CIM_ManagedElementConstants;

/**
 * Unlike the sibling constants classes, this class names its class name constant CCN_CLASS_NAME
 * rather than CCN_NAME. Each value is a literal property name, so editing a value changes the
 * property name at every place the constant is used.
 */
public class HITACHI_SystemOptionMaintenanceConstants extends CIM_ManagedElementConstants
{
    /**
     * Class name.
     */
    public final static String CCN_CLASS_NAME = "HITACHI_SystemOptionMaintenance";

    /**
     * InstanceID property name.
     */
    public final static String CPN_INSTANCEID = "InstanceID";

    /**
     * RecoveringMode property name.
     */
    public final static String CPN_RECOVERINGMODE = "RecoveringMode";

    /**
     * DynamicSparing property name.
     */
    public final static String CPN_DYNAMICSPARING = "DynamicSparing";

    /**
     * CorrectionCopy property name.
     */
    public final static String CPN_CORRECTIONCOPY = "CorrectionCopy";

    /**
     * DisckCopyPace property name.
     */
    public final static String CPN_DISCKCOPYPACE = "DisckCopyPace";

    /**
     * CacheSegmentSize property name.
     */
    public final static String CPN_CACHESEGMENTSIZE = "CacheSegmentSize";

    /**
     * CacheSegmentSideA property name.
     */
    public final static String CPN_CACHESEGMENTSIDEA = "CacheSegmentSideA";

    /**
     * CacheSegmentSideB property name.
     */
    public final static String CPN_CACHESEGMENTSIDEB = "CacheSegmentSideB";
}
