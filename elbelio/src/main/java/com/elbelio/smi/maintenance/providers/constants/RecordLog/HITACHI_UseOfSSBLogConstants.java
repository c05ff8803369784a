/*
 * Supplies the names for an association that connects a storage system to its SSB log. The log is
 * the Antecedent and the storage system is the Dependent.
 */
package com.elbelio.smi.maintenance.providers.constants.RecordLog;

import com.elbelio.smi.providers.constants.schema.cim.CIM_UseOfLogConstants;

public class HITACHI_UseOfSSBLogConstants extends CIM_UseOfLogConstants {
    public static final String CCN_NAME = "HITACHI_UseOfSSBLog";
    public static final String CCN_DEPENDENT = "HITACHI_StorageSystem";
    public static final String CCN_ANTECEDENT = "HITACHI_SSBLog";

    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";

}
