/*
 * Defines the association HITACHI_CacheMemoryMaintenanceCacheMemory, which links the
 * HITACHI_CacheMemoryMaintenance instance (Antecedent) to HITACHI_CacheMemory (Dependent) through
 * the shared BaseAssocInstrumentation logic. The only logic of its own maps a maintenance object
 * path to the search properties used to find the matching cache memory instance.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * instrumentation layer of CacheMemoryMaintenanceCacheMemoryClass.
 */
public final class CacheMemoryMaintenanceCacheMemoryInstrumentation
    extends BaseAssocInstrumentation
{

    /**
     * Constructor for CacheMemoryMaintenanceCacheMemoryInstrumentation.
     */
    public CacheMemoryMaintenanceCacheMemoryInstrumentation()
    {
        super(
            "HITACHI_CacheMemoryMaintenanceCacheMemory",
            "HITACHI_CacheMemoryMaintenance",
            "Antecedent",
            BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.maintenance.instrumentation.CacheMemoryMaintenanceInstrumentation"
            ),
            "HITACHI_CacheMemory",
            "Dependent",
            BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.CacheMemoryInstrumentation"
            )
        );
    }

    /* (non-Javadoc)
     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties(javax.cim.CIMObjectPath)
     */
    @Override
    public Hashtable<String,Object> getReference2SearchProperties(
        CIMObjectPath opRef1
    )
    {
        Hashtable<String,Object> ret = new Hashtable<String,Object>();
        // The result is an empty table when the path has no InstanceID key or its value is null.
        CIMProperty cpVal = opRef1.getKey("InstanceID");
        if (null != cpVal)
        {
            String instID = (String)cpVal.getValue();
            if (null != instID)
            {
                try
                {
                    // The whole InstanceID is parsed as a cache class ID, and its fifth field,
                    // vals[4], is made into the SystemName to match.
                    String[] vals =
                        MaintenanceUtils.parseCacheClassInstanceID(instID);
                    ret.put("SystemName", "HITACHI_CacheMemory." + vals[4]);
                }
                catch (WBEMException e)
                {
                    // A parse failure is only logged, and the empty table is returned, so the
                    // caller gets no search values instead of an exception.
                    mLogger.log(Level.SEVERE, "Unexpected exception: " + e, e);
                }
            }
        }
        return ret;
    }
}
