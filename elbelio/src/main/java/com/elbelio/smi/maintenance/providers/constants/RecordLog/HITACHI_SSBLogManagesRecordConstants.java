/*
 * Names the association between SSB log entries and the SSB log. It extends no base class, so only
 * the constants declared here are available.
 */
package com.elbelio.smi.maintenance.providers.constants.RecordLog;

public class HITACHI_SSBLogManagesRecordConstants {
    public static final String CCN_NAME = "HITACHI_SSBLogManagesRecord";

    public static final String CCN_RECORD = "HITACHI_SSBLogEntry";

    public static final String CCN_LOG = "HITACHI_SSBLog";

    public static final String CPN_LOG = "Log";

    /**
     * Property name of related record
     */
    public final static String CPN_RECORD = "Record";

}
