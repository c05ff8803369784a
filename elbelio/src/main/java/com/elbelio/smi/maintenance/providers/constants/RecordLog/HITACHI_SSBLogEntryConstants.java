/*
 * Names the CIM class for an SSB log entry, and its single added property, which holds the entry
 * data.
 */
package com.elbelio.smi.maintenance.providers.constants.RecordLog;

import com.elbelio.smi.providers.constants.schema.cim.CIM_LogEntryConstants;

public class HITACHI_SSBLogEntryConstants extends CIM_LogEntryConstants {
	/**
	 * Class name.
	 */
	public static final String CCN_NAME = "HITACHI_SSBLogEntry";

	/**
	 * Property name for log Entry
	 */
	public final static String CPN_ENTRYDATA = "EntryData";

}
