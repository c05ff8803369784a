/*
 * Produces HITACHI_BlockStatisticalDataFCPort statistics, one instance per Fibre Channel port of
 * each managed array. enumerate gives every device its own iterator and an FCPortCallbackHandler,
 * which FCPort.getFCPorts feeds port by port; the handler is handed this class along with the
 * request flags. ProviderLibs.processMultipleIterators then merges those iterators into the
 * caller's. Each port's InstanceID joins the storage system name and the port WWN, and getInstance
 * splits it again to find the port.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.PortStats;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Create and maintain a list of HITACHI_BlockStatisticalDataFCPort instances.
 */
public class BlockStatisticalDataFCPortInstrumentation extends BaseInstrumentation {

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, 
    		boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
    	
    	try {
    		// Could be 1 or n objects
    		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
    		// One iterator per device, collected so the per-device results can be merged into iter
    		// after all devices have been walked.
    		List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size()); 

    		// Go through and get all the stats for each port on the array
    		for (RMIObjectMapping device : devices) {
    			CustomCloseableIterator<?> deviceIter;
    			if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
    				deviceIter = new CustomCloseableIterator<FCPort>();
    			} else {
    				deviceIter = new CustomCloseableIterator<FCPort>(); 
    			}
    			
    			iterList.add(deviceIter);
    			
    			// The handler writes into deviceIter and receives isObjectPath, refInfo, the
    			// request flags and this class, so it can emit references, paths or instances for
    			// ports of every type (ALL).
    			FCPortCallbackHandler<FCPort> callback = new FCPortCallbackHandler<FCPort>(
    					deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin,
    					propertyList, FCPort.PortTypeRequested.ALL, this); 
    			
    			// The fourth argument is false only when an empty property list was passed. A
    			// HostWWN in expectedValues is passed through when present; otherwise null is
    			// passed.
    			FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, 
    					null == propertyList || propertyList.length > 0,
    					(null != expectedValues) ? (String) expectedValues.get("HostWWN") : null, null);
    		}
    		
			// Merging happens once, after all devices. The last argument tells it whether
			// path-type results are expected.
			ProviderLibs.processMultipleIterators(iter, iterList, 
					ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (WBEMException we) {
			// A WBEMException keeps its code; it is recorded on iter and the iterator is closed
			// before the rethrow.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			// When iter is present, other failures are wrapped as CIM_ERR_FAILED, recorded on it
			// and rethrown.
			if (null != iter) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, 
						th.toString(), null, th);
					
				iter.setException(we);
				iter.close();
				throw we;
			}
		} finally {
			// done is called only if neither catch closed the iterator.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
    }
    
    @Override
	public CIMInstance generateInstance(CIMObjectPath pOP, boolean localOnly, 
			boolean includeClassOrigin, String[] propList, Object... args) 
			throws Exception {

		CIMObjectPath retOP = generateObjectPath(pOP, args);
		FCPort pInfo = (FCPort)args[0];
		PortStats stats = new PortStats(pInfo);
    	CIMInstance ret = null;
			
    	if (null != pInfo && null != pOP) {
    		try {
        		CIMProperty[] keys = retOP.getKeys();
        		
        		// keys[0] is the InstanceID, because generateObjectPath builds exactly one key.
        		// ElementType comes from the port, while TotalIOs, KBytesTransferred and
        		// StatisticTime come from its PortStats.
        		CIMProperty[] props = {
        				// Key properties
        				keys[0], // InstanceID
        				// customized properties
        				new CIMProperty("ElementType", CIMDataType.UINT16_T, pInfo.getElementType(), false),
        				new CIMProperty("TotalIOs", CIMDataType.UINT64_T, stats.getIOs(), false),
        				new CIMProperty("KBytesTransferred", CIMDataType.UINT64_T, stats.getTransRate(), false),
        				new CIMProperty("StatisticTime", CIMDataType.DATETIME_T,  stats.getTargetTime(), false),
        				new CIMProperty("SampleInterval", CIMDataType.DATETIME_T, new CIMDateTimeInterval("00000000000500.000000:000"), false),
        				// Properties subclassed from CIM_ManagedElement
        				new CIMProperty("Caption", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataFCPort", false),
        				new CIMProperty("ElementName", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataFCPort", false),
        				new CIMProperty("Description", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataFCPort", false) };
        		
        		ret = new CIMInstance(retOP, props).filterProperties(propList);
			} catch (Throwable th) {
				// Any failure while building the properties becomes CIM_ERR_FAILED.
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
					th.toString(), null, th);
			}
    	}
    	
    	return ret;
    }
    
    @Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		validateVARArgs(args);
		FCPort pInfo = (FCPort)args[0];
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(pInfo.getSerialNumber());
		// For example, storage system name ARRAY1 and port WWN W1 give InstanceID "ARRAY1.W1", the
		// form that getInstance takes apart.
		String instanceID = device.getStorageSystemName() + "." + pInfo.getPortWWN();
		
		CIMProperty[] keys = {
				new CIMProperty("InstanceID", CIMDataType.STRING_T, instanceID, true)};

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
			op.getNamespace(), "HITACHI_BlockStatisticalDataFCPort", keys, 
			op.getXmlSchemaName());
		
	}

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
    		boolean includeClassOrigin, String[] propertyList) throws WBEMException {
    	
    	try {
    		String instID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() : null;
    		// The end segment of InstanceID after ProviderConstants.ID_SEPERATOR_AS_CHAR is taken
    		// as the port WWN, and the serial is read from the same string to pick the device. A
    		// missing key, unknown device or unknown port all fall through to CIM_ERR_NOT_FOUND.
    		String portWWN = (null == instID) ? null : ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
    		if (null != portWWN) {
    			String serial = ProviderLibs.getSerialFromString(instID);
    			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
                if (null != device) {
				    // Searches ports of every type on that device by WWN.
				    FCPort fcPort = FCPort.find(portWWN, FCPort.PortTypeRequested.ALL, device.getRMIObject());
				    if (fcPort != null) {
				    	return generateInstance(op, localOnly, includeClassOrigin, 
				    			propertyList, fcPort);
				    }
                }
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

    /**
     * Requires at least one argument whose first element is a non-null FCPort; any further
     * arguments are ignored.
     */
    private void validateVARArgs(Object[] args) {
		if (null != args && args.length >= 1) {
			if (null == args[0]) {
				throw new IllegalArgumentException("HITACHI_StorageVolume" +
						" expected a DeviceNumber but null was passed in");
			} else if (!FCPort.class.isInstance(args[0])) {
				throw new IllegalArgumentException("HITACHI_StorageVolume" + 
						" expected a DeviceNumber but got" + args[0].getClass());
			}
		} else {
			throw new IllegalArgumentException("HITACHI_StorageVolume" +
					" expected to get 1 argument but got " + args.length);
		}
	}
}
