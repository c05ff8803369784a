/*
 * Links each cache residency maintenance instance, in the Antecedent role, to a cache memory
 * instance, in the Dependent role, by giving both class providers to BaseAssocInstrumentation. Its
 * one override turns the Antecedent's InstanceID into the SystemName value used to search for the
 * matching cache memory.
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
 * Association from HITACHI_CacheResidencyMaintenance with HITACHI_CacheMemory
 * 
 */
public final class CacheResidencyMaintenanceCacheMemoryInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Constructor
	 */
	public CacheResidencyMaintenanceCacheMemoryInstrumentation() {
		// Each role name is paired with its class name and with the provider instance that
		// getInstrumentationInstance returns for that provider's class name.
		super("HITACHI_CacheResideyMaintenanceCacheMemory",
				"HITACHI_CacheResidencyMaintenance",
				"Antecedent", BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.CacheResidencyMaintenanceInstrumentation"),
				"HITACHI_CacheMemory", "Dependent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.CacheMemoryInstrumentation"));
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();

		CIMProperty<?> cpVal = opRef1.getKey("InstanceID");
		if (null != cpVal) {
			String instID = (String) cpVal.getValue();

			if (null != instID) {
				try {
					// Drops the trailing residency index from the InstanceID and parses the
					// remaining cache class ID. The fifth field of that ID, prefixed with the
					// cache memory class name and a dot, becomes the SystemName to match.
					String[] vals = MaintenanceUtils.parseCacheClassInstanceID(ProviderLibs.getAllButEndString(
							instID, ProviderConstants.ID_SEPERATOR_AS_CHAR));
					ret.put("SystemName", "HITACHI_CacheMemory"
							+ "." + vals[4]);
				} catch (WBEMException e) {
					// A malformed ID is logged and yields an empty table, as does a missing key or
					// a null key value.
					mLogger.log(Level.SEVERE, "Unexpected exception: " + e, e);
				}
			}
		}
		return ret;
	}
}
