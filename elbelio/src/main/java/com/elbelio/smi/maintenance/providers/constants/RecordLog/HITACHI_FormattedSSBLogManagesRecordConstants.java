/*
 * Names the association that binds each formatted SSB log entry to the formatted SSB log holding
 * it, with endpoint class names and reference property names.
 */
package com.elbelio.smi.maintenance.providers.constants.RecordLog;

import com.elbelio.smi.providers.constants.schema.cim.CIM_LogManagesRecordConstants;

public class HITACHI_FormattedSSBLogManagesRecordConstants extends CIM_LogManagesRecordConstants
{
    public static final String CCN_NAME = "HITACHI_FormattedSSBLogManagesRecord";
    /**
     * The record endpoint class whose instances the Record reference points to.
     */
    public static final String CCN_RECORD = "HITACHI_FormattedSSBLogEntry";
    public static final String CCN_LOG = "HITACHI_FormattedSSBLog";
    public static final String CPN_LOG = "Log";

    /**
     * Property name of related record
     */
    public final static String CPN_RECORD = "Record";
}
