/*
 * Adds only the class name of the formatted SIM log to the inherited record log constants.
 */
package com.elbelio.smi.maintenance.providers.constants.RecordLog;

import com.elbelio.smi.providers.constants.schema.cim.CIM_RecordLogConstants;

public class HITACHI_FormattedSIMLogConstants extends CIM_RecordLogConstants
{
    public static final String CCN_NAME = "HITACHI_FormattedSIMLog";
}
