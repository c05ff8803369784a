/*
 * Publishes HITACHI_StorageTier, one instance per tier of each AOU thin pool on each managed
 * device. enumerate selects devices by SystemName or InstanceID, optionally keeps only one pool
 * through PoolID, and collects tiers with getTierInfos. It then emits a reference, a path or an
 * instance for each tier through generateObjectPath and generateInstance. getInstance parses the
 * InstanceID into system name, pool ID and tier order, checks that the system name belongs to the
 * device, and searches that pool's tiers for the matching order.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.TierInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Reports one storage tier per tier of each thin provisioning (AOU) pool. The InstanceID key is
 * "<storage system name>.<pool ID>.<tier order>" (TierInfo.getStorageTierInstanceID).
 */
public class StorageTierInstrumentation extends BaseInstrumentation {

	protected StorageTierInstrumentation() {
	}


	/**
	 * With expected values, the device is found from SystemName or InstanceID (a tier domain Name
	 * also carries the system name), and PoolID, if given, keeps the tiers of that pool only.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] { "SystemName", "InstanceID" });
			String expPoolID = (null != expectedValues) ? (String) expectedValues.get("PoolID") : null;
			// -1 means every pool. Example: PoolID "3" gives 3. A non-numeric value throws
			// NumberFormatException, which the catch turns into CIM_ERR_FAILED.
			short poolID = (null != expPoolID) ? Short.parseShort(expPoolID) : -1;

			for (RMIObjectMapping device : devices) {
				for (TierInfo tierInfo : getTierInfos(device, poolID)) {
					if (null != refInfo) {
						refInfo.addReference(iter, this.generateObjectPath(op, tierInfo));
					} else if (isObjectPath) {
						iter.add(this.generateObjectPath(op, tierInfo));
					} else {
						iter.add(this.generateInstance(op, localOnly, includeClassOrigin, propertyList, tierInfo));
					}
				}
			}
		} catch (Throwable th) {
			// A WBEMException keeps its status code; any other failure is wrapped as
			// CIM_ERR_FAILED.
			WBEMException we = (th instanceof WBEMException) ? (WBEMException) th : new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} finally {
			// The error path has already closed iter, so done runs only when enumeration
			// succeeded.
			if (null != iter && ! iter.isClosed()) {
				iter.done();
			}
		}
	}


	/**
	 * The tiers of the device's AOU pools; poolID -1 takes every pool.
	 */
	private static LinkedList<TierInfo> getTierInfos(RMIObjectMapping device, short poolID) throws WBEMException {
		LinkedList<TierInfo> ret = new LinkedList<TierInfo>();
		CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
		// The callback collects the device's AOU pools, limited to poolID unless it is -1.
		ThinPool.getThinPools(device.getRMIObject(), callback, poolID, ThinPool.ThinPoolType.AOU);
		for (ThinPool tp : callback.getReturnValue()) {
			// Null pools and pools without tier information add nothing.
			TierInfo[] tierInfos = (null != tp) ? tp.getTierInfo() : null;
			if (null != tierInfos) {
				for (TierInfo tierInfo : tierInfos) {
					ret.add(tierInfo);
				}
			}
		}
		return ret;
	}


	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... args) throws Exception {
		CIMObjectPath opInstance = this.generateObjectPath(op, args);
		TierInfo tierInfo = (TierInfo) args[0];
		// Example: pool 3, tier order 1 gives "Storage Tier 3.1".
		String name = "Storage Tier " + tierInfo.getPoolID() + "." + tierInfo.getTierOrder();

		CIMProperty<?>[] props = new CIMProperty[] {
			opInstance.getKey("InstanceID"),
			new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false),
			new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false),
			new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false)
		};

		// Properties not named in propList are dropped from the returned instance.
		return new CIMInstance(opInstance, (CIMProperty[]) props).filterProperties(propList);
	}


	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { TierInfo.class }, args, "HITACHI_StorageTier");

		TierInfo tierInfo = (TierInfo) args[0];

		CIMProperty<?>[] keys = new CIMProperty[] {
			new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, tierInfo.getStorageTierInstanceID(), true)
		};

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageTier", keys, op.getXmlSchemaName());
	}


	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");

		try {
			// A missing key passes null to the parser, which is expected to return null values.
			String instanceID = (null != op.getKey("InstanceID")) ? (String) op.getKey("InstanceID").getValue() : null;
			String[] sysName = new String[1];
			// Element 0 is the pool ID and element 1 the tier order.
			short[] values = TierInfo.getStorageTierInstanceIDValues(instanceID, sysName);

			// An unparsable InstanceID, or one naming another storage system, skips the search and
			// ends in CIM_ERR_NOT_FOUND.
			if (null != values && device.getStorageSystemName().equals(sysName[0])) {
				// Only the pool named in the InstanceID is searched; its tiers are then matched by
				// tier order.
				for (TierInfo tierInfo : getTierInfos(device, values[0])) {
					if (values[1] == tierInfo.getTierOrder()) {
						return this.generateInstance(op, localOnly, includeClassOrigin, propertyList, tierInfo);
					}
				}
			}
		} catch (Throwable th) {
			// Every failure here, including a WBEMException from getTierInfos, is reported as
			// CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

}
