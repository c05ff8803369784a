/*
 * Defines the association HITACHI_CachePackageMaintenanceCacheMemory, which links
 * HITACHI_CachePackageMaintenance instances (Antecedent) to HITACHI_CacheMemory (Dependent)
 * through the BaseAssocInstrumentation logic. Its one override turns a package maintenance object
 * path into the SystemName search property for the related cache memory.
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

/**
 * instrumentation layer of CachePackageMaintenanceCacheMemoryClass.
 */
public final class CachePackageMaintenanceCacheMemoryInstrumentation
    extends BaseAssocInstrumentation
{

    /**
     * Constructor for CachePackageMaintenanceCacheMemoryInstrumentation.
     */
    public CachePackageMaintenanceCacheMemoryInstrumentation()
    {
        super(
            "HITACHI_CachePackageMaintenanceCacheMemory",
            "HITACHI_CachePackageMaintenance",
            "Antecedent",
            BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.maintenance.instrumentation.CachePackageMaintenanceInstrumentation"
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
        // The result is an empty table when the InstanceID key or its value is missing.
        CIMProperty cpVal = opRef1.getKey("InstanceID");
        if (null != cpVal)
        {
            String instID = (String)cpVal.getValue();
            if (null != instID)
            {
                try
                {
                    // Unlike the CacheMemoryMaintenance association, the ID is first passed
                    // through getAllButEndString with the ID separator before parsing, and the
                    // parsed fifth field, vals[4], becomes the SystemName.
                    String[] vals =
                        MaintenanceUtils.parseCacheClassInstanceID(
                            ProviderLibs.getAllButEndString(
                                instID, ProviderConstants.ID_SEPERATOR_AS_CHAR
                            )
                        );
                    ret.put("SystemName", "HITACHI_CacheMemory." + vals[4]);
                }
                catch (WBEMException e)
                {
                    // A parse failure is logged and not thrown, so the caller receives an empty
                    // table.
                    mLogger.log(Level.SEVERE, "Unexpected exception: " + e, e);
                }
            }
        }
        return ret;
    }
}
