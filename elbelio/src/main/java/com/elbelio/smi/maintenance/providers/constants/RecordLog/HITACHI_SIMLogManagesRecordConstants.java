/*
 * Names the association between SIM log entries and the SIM log. Unlike the formatted log variant,
 * it extends no base class, so only these constants are available.
 */
package com.elbelio.smi.maintenance.providers.constants.RecordLog;

public class HITACHI_SIMLogManagesRecordConstants {
    public static final String CCN_NAME = "HITACHI_SIMLogManagesRecord";

    public static final String CCN_RECORD = "HITACHI_SIMLogEntry";

    public static final String CCN_LOG = "HITACHI_SIMLog";

    public static final String CPN_LOG = "Log";

    /**
     * Property name of related record
     */
    public final static String CPN_RECORD = "Record";

}
