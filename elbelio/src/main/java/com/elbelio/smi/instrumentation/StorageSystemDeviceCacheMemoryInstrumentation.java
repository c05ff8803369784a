package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * HITACHI_StorageSystemDeviceCacheMemory.
 * 
 * AssociatedSystemDevice
 */
public class StorageSystemDeviceCacheMemoryInstrumentation extends
		BaseAssocInstrumentation {

	protected StorageSystemDeviceCacheMemoryInstrumentation() {
		super("HITACHI_StorageSystemDeviceCacheMemory",
				"HITACHI_StorageSystem",
				"GroupComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_CacheMemory",
				"PartComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.CacheMemoryInstrumentation"));
	}


	@Override 
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String [] propertyList) throws WBEMException {
		try {
			String cpnStorageSystem = getReference1PropertyName();
			// A missing key yields null, so a path lacking either reference ends in
			// CIM_ERR_NOT_FOUND below rather than in a cast or null error.
			CIMObjectPath opStorageSystem = op.getKey(cpnStorageSystem) != null ? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
			String cpnCacheMemory = getReference2PropertyName();
			CIMObjectPath opCacheMemory = op.getKey(cpnCacheMemory) != null ? (CIMObjectPath)op.getKey(cpnCacheMemory).getValue() : null;

			// each of the references part of the interface must be specified
			if (null != opCacheMemory && null != opStorageSystem) {
				// storageSystem check
				String ssName = opStorageSystem.getKey("Name") != null && opStorageSystem.getKey("Name").getValue() != null ? (String)opStorageSystem.getKey("Name").getValue() : null;
				if (null != ssName) {
					// storageSystem check
					String ssNameCacheMemory = opCacheMemory.getKey("SystemName") != null && opCacheMemory.getKey("SystemName").getValue() != null ? (String)opCacheMemory.getKey("SystemName").getValue() : null;
					// equalsIgnoreCase returns false for a null SystemName, so a cache memory
					// without one, or one on a different storage system, is treated as not found.
					// Names match regardless of case.
					if (ssName.equalsIgnoreCase(ssNameCacheMemory)) {
						CIMInstance instCacheMemory = null;
						try {
							instCacheMemory = getReference2Instrumentation().getInstance(opCacheMemory, false, false, null);
						} catch (WBEMException we) {
							// if the instance specified does not exist, throw an exception
							// but convert the message to an appropriate version
							if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
								// Only not-found is absorbed here. It falls through to the
								// not-found thrown below, which reports the association path
								// instead of the cache memory path.
								throw we;
							}
						}
						if (null != instCacheMemory) {
							// create an appropriate object path for this instance
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
							// The storage system reference is regenerated from the managed device
							// rather than echoed from the request.
							opStorageSystem = getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject()); 
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, instCacheMemory.getObjectPath());
						}
					}				
				}
			}
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch (WBEMException we) {
			// Rethrown unchanged so that the not-found above is not rewrapped as CIM_ERR_FAILED by
			// the next catch.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}


	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath opRef2) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpSysName = opRef2.getKey("SystemName");
		// values are already set in the given opRef2, so there is no need to access the object
		String sysName = (String) cpSysName.getValue();
		ret.put("SystemName", sysName);
		return ret;
	}


	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath opRef1) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpName = opRef1.getKey("Name");
		// values are already set in the given opRef1, so there is no need to access the object
		String sysName = (String) cpName.getValue();
		// The storage system's Name is matched against the cache memory's SystemName key, so both
		// search directions use that key.
		ret.put("SystemName", sysName);
		return ret;
	}


}
