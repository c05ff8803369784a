/*
 * Links a thin provisioning pool (Antecedent) to its tier domain (Dependent), treating the pool's
 * InstanceID and the tier domain's Name as one shared identifier. getInstance requires that
 * identifier to match on both sides, parses the pool number from its last segment and finds the
 * pool on the managed device. It then rebuilds both reference paths from the found pool. The two
 * search-property helpers turn either side's identifier into PoolID and SystemName filters for
 * locating the other side.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Association between TierDomain and StoragePool class.
 */
public final class TierDomainAssociatedStoragePoolInstrumentation extends
		BaseAssocInstrumentation {

	protected TierDomainAssociatedStoragePoolInstrumentation() {
		super(
				"HITACHI_TierDomainAssociatedStoragePool", 
				"HITACHI_ThinProvisioningPool", 
				"Antecedent", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"), 
				"HITACHI_TierDomain", 
				"Dependent", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.TierDomainInstrumentation")
				);		
	}

	@Override
	public CIMInstance getInstance(
			CIMObjectPath opObjectName, 
			boolean localOnly,
			boolean includeClassOrigin, 
			String[] propertyList) 
	throws WBEMException {
		
		try {
			CIMObjectPath opThinProvisioningPool = (opObjectName.getKey("Antecedent") != null) ? (CIMObjectPath)opObjectName.getKey("Antecedent").getValue() : null;
			CIMObjectPath opTierDomain = (opObjectName.getKey("Dependent") != null) ? (CIMObjectPath)opObjectName.getKey("Dependent").getValue() : null;
			if (null != opThinProvisioningPool && null != opTierDomain) {
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
						opTierDomain, "Name");
				String tpInstanceID = (null != opThinProvisioningPool.getKey("InstanceID")) ? (String)opThinProvisioningPool.getKey("InstanceID").getValue() : null;
				String tdName = (null != opTierDomain.getKey("Name")) ? (String)opTierDomain.getKey("Name").getValue() : null;
				// check that both refer to the same pool.
				if (null != tpInstanceID && null != tdName && tpInstanceID.equals(tdName)) {
					// The pool number is the last segment of the shared identifier. A non-numeric
					// segment, or one outside the short range such as 40000, raises
					// NumberFormatException, which is swallowed so the request ends as
					// CIM_ERR_NOT_FOUND.
					String sPoolID = ProviderLibs.getEndString(tdName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					short poolID;
					try {
						poolID = Short.parseShort(sPoolID);
						ThinPool thinPool = ThinPool.find(
								device.getRMIObject(), 
								poolID, 
								true
								);
						// Both references are regenerated from the found pool, so the returned
						// instance carries the provider's own paths rather than the caller's.
						if(null != thinPool) {
							// ok, we have the TP
							opThinProvisioningPool = getReference1Instrumentation().generateObjectPath(opObjectName, thinPool);
							opTierDomain = getReference2Instrumentation().generateObjectPath(opObjectName, thinPool);
							
							return generateInstance(opObjectName, localOnly, includeClassOrigin,
									propertyList, opThinProvisioningPool, opTierDomain);
						}
					} catch (NumberFormatException nfe) {
						// do nothing.
					}
				}
			}
		}
		catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Outside the try, so a missing key, a mismatch, a bad pool number or an absent pool is
		// reported as CIM_ERR_NOT_FOUND rather than wrapped as a failure.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());

	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath opTierDomain) 
	{
		Hashtable<String, Object> hTable = null;
		String name = (null != opTierDomain && null != opTierDomain.getKey("Name")) ?  (String)opTierDomain.getKey("Name").getValue() : null;
		if(null != name) {
			// The whole Name goes into SystemName and its last segment into PoolID. A tier domain
			// without Name yields null instead of an empty table.
			String poolID = ProviderLibs.getEndString(name);
			hTable = new Hashtable<String, Object>();
			hTable.put("PoolID", poolID);
			hTable.put("SystemName", name);
		}
		return hTable;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath opThinProvisioningPool) 
	{
		Hashtable<String, Object> hTable = null;
		String instanceID = (null != opThinProvisioningPool && null != opThinProvisioningPool.getKey("InstanceID")) ? 
																(String)opThinProvisioningPool.getKey("InstanceID").getValue() 
															: 
																null;
		// Mirrors the other helper: the pool's full InstanceID serves as SystemName and its last
		// segment as PoolID. This matches because getInstance treats InstanceID and the tier
		// domain Name as equal.
		if(null != instanceID) {
			// we are expecting the instance ID to be in a specific format - so we take the pool ID from the last part
			String poolID = ProviderLibs.getEndString(instanceID);
			hTable = new Hashtable<String, Object>();
			hTable.put("PoolID", poolID);
			hTable.put("SystemName", instanceID);
		}
		return hTable; 
	}

}
