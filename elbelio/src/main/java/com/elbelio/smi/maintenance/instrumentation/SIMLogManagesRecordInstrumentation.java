/*
 * Declares the HITACHI_SIMLogManagesRecord association, which links HITACHI_SIMLog in the Log role
 * to HITACHI_SIMLogEntry in the Record role. It hands the base association class the
 * instrumentation object for each end, looked up by its fully qualified class name.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SIMLogManagesRecordInstrumentation extends BaseAssocInstrumentation
{

    public SIMLogManagesRecordInstrumentation()
    {
        super("HITACHI_SIMLogManagesRecord",
                "HITACHI_SIMLog", "Log",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SIMLogInstrumentation"),
                "HITACHI_SIMLogEntry", "Record",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SIMLogEntryInstrumentation"));
    }

}
