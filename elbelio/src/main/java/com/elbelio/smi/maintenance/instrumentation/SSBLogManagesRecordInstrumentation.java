/*
 * Declares the HITACHI_SSBLogManagesRecord association, binding an HITACHI_SSBLog in the Log role
 * to an HITACHI_SSBLogEntry in the Record role.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

/**
 *  An class that represents the "HITACHI_SSBLogManagesRecord" 
 *  association class.
 */
public class SSBLogManagesRecordInstrumentation extends BaseAssocInstrumentation {

  public SSBLogManagesRecordInstrumentation() {
    
    // Each role is passed with its CIM class, its role name and the instrumentation instance
    // looked up by fully qualified class name.
    super(
        "HITACHI_SSBLogManagesRecord", 
        "HITACHI_SSBLog", 
        "Log", 
        BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.maintenance.instrumentation.SSBLogInstrumentation"),
        "HITACHI_SSBLogEntry", 
        "Record", 
        BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.maintenance.instrumentation.SSBLogEntryInstrumentation"));
  }

}
