/*
 * Associates cache logical partition maintenance objects (Antecedent) with cache memory objects
 * (Dependent) through the shared association base class, which is given both class names, their
 * roles and the instrumentations looked up by class name. Only the search from a maintenance path
 * to the matching cache memory is customized: the maintenance InstanceID is cut down, parsed, and
 * turned into a SystemName value to match on.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class CacheLogicalPartitionMaintenanceCacheMemoryInstrumentation extends
    BaseAssocInstrumentation
{
    public CacheLogicalPartitionMaintenanceCacheMemoryInstrumentation()
    {
        // The argument order is: association class, then class, role and instrumentation for the
        // first reference, then the same three for the second.
        super("HITACHI_CacheLogicalPartitionMaintenanceCacheMemory",
                "HITACHI_CacheLogicalPartitionMaintenance",
                "Antecedent",
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.maintenance.instrumentation.CacheLogicalPartitionMaintenanceInstrumentation"),
                "HITACHI_CacheMemory",
                "Dependent",
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.CacheMemoryInstrumentation"));
    }

    /**
     * Extracts from the reference1 OP all the properties that should be matched for
     * Reference2.
     * @param opRef1 - the 1st (maintenance class) object path from which to extract properties
     * @return the Hashtable<String, Object> of properties to match on.
     */

    @Override
    public Hashtable<String, Object> getReference2SearchProperties(
        CIMObjectPath opRef1)
    {
        // An empty table is returned when the key is missing, its value is null or parsing fails.
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        CIMProperty<?> cpVal = opRef1.getKey("InstanceID");
        if (null != cpVal)
        {
            String instID = (String)cpVal.getValue();
            if (null != instID)
            {
                try
                {
                    // The last separator-delimited segment of the InstanceID is dropped before
                    // parsing, and element 4 of the parsed parts is the one used below.
                    String[] vals = MaintenanceUtils.parseCacheClassInstanceID(ProviderLibs.getAllButEndString(
                            instID, ProviderConstants.ID_SEPERATOR_AS_CHAR));
                    // The SystemName to match is the cache memory class name, a dot and that
                    // parsed part, for example "<class>.X" when element 4 is X.
                    ret.put("SystemName",
                        "HITACHI_CacheMemory" + "." + vals[4]);
                }
                catch (WBEMException e)
                {
                    // A parse failure is only logged, so the association lookup goes on with no
                    // search properties.
                    mLogger.log(Level.SEVERE,
                            "Unexpected exception: " + e, e); //$NON-NLS-1$
                }
            }
        }
        return ret;
    }
}
