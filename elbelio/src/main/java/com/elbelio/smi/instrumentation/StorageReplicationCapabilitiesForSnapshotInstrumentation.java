/*
 * Reports one fixed snapshot replication capabilities instance per managed storage system. Every
 * property value is constant; only the InstanceID differs between systems. enumerate, getInstance
 * and generateInstance all derive that key through generateObjectPath and createInstanceID. A path
 * is therefore found again only while the system name it was built from is unchanged.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

/**
 * Storage Replication Capability for Snapshot
 */
public class StorageReplicationCapabilitiesForSnapshotInstrumentation extends BaseInstrumentation {
    
	/**
	 * Reported as MaximumReplicasPerSource for every system.
	 */
	private static UnsignedInteger16 maxSnapshot = new UnsignedInteger16(1024);
	
	/**
	 * Used only as the asynchronous action list; the synchronous list is empty.
	 */
	private static final UnsignedInteger16[] SYNC_ASYNC_ACTIONS = new UnsignedInteger16[] {ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_FOUR};
    
    /**
     * Returns the Instance ID for the snapshot replication capabilities
     * @param rmiObj
     * @return String containing the Instance ID.
     */
    private String createInstanceID(RMIObjectCache rmiObj) throws Exception {
        // The ID depends only on the storage system name, so each system has exactly one
        // capabilities instance; a system named S gives S, the separator, then Snapshot.
        StringBuilder ret = new StringBuilder(rmiObj.getSMISMappingContainer().getStorageSystemName());
        ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
        ret.append("Snapshot");
        return ret.toString();
    }
    
    /**
     * Adds one entry per managed device to iter. An error inside the loop is stored on iter, which
     * is closed, and is then rethrown; an error from getManagedDevices is thrown before iter is
     * touched.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        // get the mapping object from the Obj path
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);
        try {
        	for (RMIObjectMapping device : devices) {
        		// Reference info takes priority over isObjectPath.
        		if (null != refInfo) {
	    	    	refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
	    	    } else if (isObjectPath) {
		    	    iter.add(generateObjectPath(op, device.getRMIObject()));
		    	} else {
		    	    iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject()));
		    	}
        	}
	    } catch (WBEMException we) {
	    	if (null != iter) {
	    		iter.setException(we);
	    		iter.close();
	    	}
	        throw we;
	    } catch (Throwable th) {
	    	WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	    	if (null != iter) {
	    		iter.setException(we);
	    		iter.close();
	    	}
	        throw we;
	    }
        // Reached only when the loop finished without error, since both catch blocks rethrow.
        if (null != iter && !iter.isClosed()) {
            iter.done();
        }
    }
    
    /**
     * Builds the capabilities instance for the RMIObjectCache in args[0] and trims it to propList;
     * errors propagate unwrapped.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... args) throws Exception {
        CIMObjectPath retOP = generateObjectPath(op, args);
        CIMProperty<?>[] keys = retOP.getKeys();
        // Class name without the vendor prefix
        String nameVal = "HITACHI_StorageReplicationCapabilitiesForSnapshot".substring("HITACHI_".length());
        // keys[0] is the InstanceID key from generateObjectPath; every other value is the same for
        // all systems.
        CIMProperty<?>[] props = {
        		keys[0],
        		new CIMProperty<UnsignedInteger16>("SupportedSynchronizationType", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
              	new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
    	        new CIMProperty<UnsignedInteger16[]>("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, SYNC_ASYNC_ACTIONS, false),
                new CIMProperty<UnsignedInteger16>("InitialReplicationState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                new CIMProperty<UnsignedInteger16[]>("SupportedModifyOperations", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
                new CIMProperty<UnsignedInteger16>("ReplicaHostAccessibility", CIMDataType.UINT16_T, ProviderConstants.UINT16_THREE, false),
                new CIMProperty<UnsignedInteger16[]>("HostAccessibleState", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_SIX}, false),
                new CIMProperty<UnsignedInteger16>("MaximumReplicasPerSource", CIMDataType.UINT16_T, maxSnapshot, false),
                new CIMProperty<UnsignedInteger8>("LowSpaceWarningThresholdDefault", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
                new CIMProperty<UnsignedInteger16>("DeltaReplicaPoolAccess", CIMDataType.UINT16_T, ProviderConstants.UINT16_FOUR, false),
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, nameVal, false),
                new CIMProperty<String>("Caption", CIMDataType.STRING_T, nameVal, false),
                new CIMProperty<String>("Description", CIMDataType.STRING_T, nameVal, false)
        };
        return  new CIMInstance(retOP, props).filterProperties(propList);
    }
    
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception  {
        // args must hold an RMIObjectCache, which createInstanceID needs for the system name.
        ProviderLibs.validateVARArgs(new Class[] {RMIObjectCache.class}, args, "HITACHI_StorageReplicationCapabilitiesForSnapshot");
        
        String instID = createInstanceID((RMIObjectCache)args[0]);
        CIMProperty<?>[] keys = {new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true)};
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageReplicationCapabilitiesForSnapshot", keys, op.getXmlSchemaName());
    }
    
    /**
     * Rebuilds the expected InstanceID for the device named in the path and returns the instance
     * only on an exact match. A missing key or a mismatch gives CIM_ERR_NOT_FOUND, and other
     * non-WBEM errors give CIM_ERR_FAILED.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // This lookup sits outside the try, so its errors are not wrapped here.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
        try {
            String instID = (null != op.getKey("InstanceID"))?(String)op.getKey("InstanceID").getValue():null;
            if (null == instID) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }
            String idVal = createInstanceID(device.getRMIObject());
            // When the IDs differ, control leaves the try and reaches the not-found throw at the
            // end.
            if (instID.equals(idVal)) {
                return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }    
}
