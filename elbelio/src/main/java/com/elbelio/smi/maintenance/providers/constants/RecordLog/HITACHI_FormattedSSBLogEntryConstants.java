/*
 * Holds the class name and the property names for formatted SSB log entries as plain string
 * constants, on top of the log entry constants the class extends.
 */
package com.elbelio.smi.maintenance.providers.constants.RecordLog;

import com.elbelio.smi.providers.constants.schema.cim.CIM_LogEntryConstants;

/**
 * Same property list as the formatted SIM entry constants, including the SIMData and
 * PossibleFailureParts names. Only CCN_NAME differs between the two classes.
 */
public class HITACHI_FormattedSSBLogEntryConstants extends CIM_LogEntryConstants
{
        /**
         * Repeated as CCN_RECORD in the formatted SSB ManagesRecord constants, so a rename must
         * change both.
         */
        public static final String CCN_NAME = "HITACHI_FormattedSSBLogEntry";
    /**
     * Each value is the property name spelled and cased as it is used, so editing one renames that
     * property wherever the constant is read.
     */
    public static final String CPN_INSTANCEID  = "InstanceID";
    public static final String CPN_LOGNUMBER = "LogNumber";
    public static final String CPN_DATE  = "Date";
    public static final String CPN_ERRORCODE = "ErrorCode";
    public static final String CPN_MICROPROCESSOR    = "MicroProcessor";
    public static final String CPN_LDKCCULDEV    = "LDKCCULDEV";
    public static final String CPN_PDEV  = "PDEV";
    public static final String CPN_PORT  = "Port";
    public static final String CPN_FM    = "FM";
    public static final String CPN_CTRLDATA  = "CTRLData";
    public static final String CPN_SIMDATA   = "SIMData";
    public static final String CPN_INTERNALDATA  = "InternalData";
    public static final String CPN_ACTIONCODE    = "ActionCode";
    public static final String CPN_POSSIBLEFAILUREPARTS  = "PossibleFailureParts";
    public static final String CPN_LOCATION  = "Location";
}
