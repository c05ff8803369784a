/*
 * Reports array-wide block I/O statistics as one HITACHI_BlockStatisticalDataStorageSystem
 * instance per managed storage system. Its InstanceID is simply the storage system name, built by
 * generateObjectPath from the device's RMIObjectCache. generateInstance fills the counters from
 * PortStats.getAllPortStats for the array's serial number, and both enumerate and getInstance go
 * through it. Failures other than WBEMException are reported as CIM_ERR_FAILED.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PortStats;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class BlockStatisticalDataStorageSystemInstrumentation extends BaseInstrumentation {

    @Override
    public void enumerate(CustomCloseableIterator <?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
    	
    	try {
    		// Devices are chosen by the InstanceID key, narrowed by expectedValues when it is
    		// present.
    		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);

            for (RMIObjectMapping device : devices) {
                // A full instance is built even when only a path or reference is wanted, and the
                // path is taken from it, so statistics are fetched in every mode.
                CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
                if(null != refInfo) {
    				refInfo.addReference(iter, ci.getObjectPath());
                } else if (isObjectPath) {
                	iter.add(ci.getObjectPath());
                } else {
                	iter.add(ci);
                }
            }
    	} catch (WBEMException we) {
			// A WBEMException keeps its code; it is stored on iter and the iterator is closed
			// before the rethrow.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			// Any other failure is wrapped as CIM_ERR_FAILED and reported the same way.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, 
					th.toString(), null, th);
			
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			
			throw we;
		}
		
		// Reached only when every device succeeded. The failure paths close the iterator instead
		// of marking it done.
		if (null != iter) {
			iter.done();
		}
    }
    
    @Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, 
			boolean includeClassOrigin, String[] propertyList, Object... args) 
			throws WBEMException {

    	try {
        	CIMObjectPath retOP = generateObjectPath(op, args);
    		RMIObjectCache rmiObj = (RMIObjectCache)args[0];
    		CIMProperty[] keys = retOP.getKeys();
    		// Statistics cover the whole array and are looked up by its serial number rather than
    		// per port.
    		PortStats stats = PortStats.getAllPortStats(rmiObj.getSMISMappingContainer().getSerialNumber());

    		// keys[0] is the InstanceID, the only key. ElementType is fixed at UINT16_TWO, and
    		// SampleInterval is a fixed interval string.
    		CIMProperty[] props = {
    				// Key properties
    				keys[0], // InstanceID
    				// customized properties
    				new CIMProperty("SampleInterval", CIMDataType.DATETIME_T, new CIMDateTimeInterval("00000000000500.000000:000"), false),
    				new CIMProperty("StatisticTime", CIMDataType.DATETIME_T,  stats.getTargetTime(), false),
    				new CIMProperty("ElementType", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
    				new CIMProperty("TotalIOs", CIMDataType.UINT64_T, stats.getIOs(), false),
    				new CIMProperty("KBytesTransferred", CIMDataType.UINT64_T, stats.getTransRate(), false),
    				// Properties subclassed from CIM_ManagedElement
    				new CIMProperty("Caption", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataStorageSystem", false),
    				new CIMProperty("Description", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataStorageSystem", false),
    				new CIMProperty("ElementName", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataStorageSystem", false) };
    				
    		return new CIMInstance(retOP, props).filterProperties(propertyList);
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
    }
    
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object...args) 
    throws WBEMException {
    	ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class }, args, "CIM_BlockStorageStatisticalData");
		
		RMIObjectCache rmiObj = (RMIObjectCache)args[0];
		String name = null;
		try {
			// A failed name lookup is converted to CIM_ERR_FAILED, since this method declares only
			// WBEMException.
			name = rmiObj.getSMISMappingContainer().getStorageSystemName();
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,"Unable to get storage system name!",null,e);
		}
		// The storage system name alone is the key; for example, a system named ARRAY1 gives
		// InstanceID "ARRAY1".
		CIMProperty[] keys = {
				new CIMProperty("InstanceID", CIMDataType.STRING_T, name, true)};
		
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(), "HITACHI_BlockStatisticalDataStorageSystem", 
				keys, op.getXmlSchemaName());
    }
    
    /**
	 * 
	 * This method can be used to get one specific instance of this class.
	 *  
	 */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, 
    		boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try {
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
			String name = device.getStorageSystemName();
			
			CIMProperty<?> cpInstID = op.getKey("InstanceID");
			String instIDVal = (null != cpInstID) ? (String)cpInstID.getValue() : null;
			
			// Only an InstanceID exactly equal to the resolved device's storage system name
			// matches. A missing key or a different value falls through to CIM_ERR_NOT_FOUND.
			if (null != instIDVal && instIDVal.equals(name)) {
				return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
	        }
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// The NOT_FOUND error carries the requested path when one was given.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op != null ? op.toString() : null);
	}
}
