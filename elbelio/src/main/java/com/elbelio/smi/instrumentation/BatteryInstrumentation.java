/*
 * Serves the single HITACHI_Battery instance of each managed storage system over CIM. enumerate
 * and getInstance find the managed device. generateObjectPath builds its key path from the
 * device's RMIObjectCache. generateInstance reads the controller battery status through
 * DKStatusInfo and turns it into OperationalStatus and StatusDescriptions. Every path shares the
 * same fixed DeviceID, so one system yields exactly one battery object.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DKStatusInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DISKgetDKCStatusInfo;

/**
 * Instrumentation for the HITACHI_Battery class.
 */
public class BatteryInstrumentation extends BaseInstrumentation {
        
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
    		boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, 
    		String filterQuery, boolean continueOnError, boolean isObjectPath, 
    		Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
    		throws WBEMException {
    	
    	// Starts from every device that the object path's SystemName selects; expectedValues may
    	// narrow this list below.
    	Collection<RMIObjectMapping> devices = 
    		ProviderLibs.getManagedDevicesFromObjectPath(op, "SystemName");
    	
    	// When called for an association, a SystemName in expectedValues replaces the path-derived
    	// list with the single device named by its serial.
    	if(null != expectedValues) {
    		String instID = (String)expectedValues.get("SystemName");
			if (null != instID) {
				String serial = ProviderLibs.getSerialFromString(instID);
				devices.clear();
				devices.add(RMIObjectMapping.getRMIObjectMapping(serial));
			}
			
			// Association calls must resolve to exactly one device, and both zero and several are
			// rejected, even when expectedValues had no SystemName. This throw happens before the
			// try, so iter is neither closed nor marked done here.
			if(1 != devices.size()) {
				throw new WBEMException("HITACHI_SCSIProtocolController.enumerate called for " +
						"association but found insf. managed devices. Found devices: " +
						devices.size() + ", expectedValues: " + expectedValues);
			}
    	}
    	
    	try {
    		// Each device produces one result, sent one of three ways: as a reference into refInfo
    		// for association traversal, as a bare object path, or as a full instance.
    		for (RMIObjectMapping device : devices) {
    			if (null != refInfo) {
    				CIMObjectPath retOP = generateObjectPath(op, device.getRMIObject());
    				refInfo.addReference(iter, retOP);
				} else if (isObjectPath) {
    				CIMObjectPath retOP = generateObjectPath(op, device.getRMIObject());
    				iter.add(retOP);
    			} else {
    				iter.add(generateInstance(op, localOnly, includeClassOrigin, 
    						propertyList, device.getRMIObject()));
    			}
            }
        } catch (Throwable th) {
			// Any failure, including a WBEMException from generateInstance, is rewrapped as
			// CIM_ERR_FAILED. It is recorded on iter and the iterator is closed, so the consumer
			// sees the error before it is rethrown.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, 
					th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			
            throw we;
        } finally {
        	// Marks normal completion only when the catch did not already close the iterator, so a
        	// failed enumeration is not also reported as done.
        	if (null != iter && !iter.isClosed()) {
        		iter.done();
        	}
        }
    }
    
    
    @Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... args) 
    throws Exception {
    	// Building the path first also runs the argument check, so args[0] is known to be an
    	// RMIObjectCache before the cast.
    	CIMObjectPath opInstance = generateObjectPath(op, args);
		RMIObjectCache rmiObj = (RMIObjectCache)args[0];

		String cvBatteryName = "DKC Battery";
		UnsignedInteger16 cvStatus = null; // UINT16
		String[] cvDescription = new String[1]; // String array

		DKStatusInfo dkStatusInfo = DKStatusInfo.getDKStatusInfo(rmiObj);
		Robj_interface_DISKgetDKCStatusInfo info = dkStatusInfo.getDKCStatusInfo();
		// Raw battery code from the controller status. The switch maps codes 1, 2, 3, 4 and 5 to
		// operational status values 2, 6, 5, 4 and 11, each with the matching description.
		int status = info.getNDKCHWBattery();
		
		// Map the DKC battery status to an operational status and its description
		switch(status) {
			case 1:
				cvStatus = ProviderConstants.UINT16_TWO;
				cvDescription[0] = ProviderConstants.getOpStatusDescription(2);
				break;
			case 2:
				cvStatus = ProviderConstants.UINT16_SIX;
				cvDescription[0] = ProviderConstants.getOpStatusDescription(6);
				break;
			case 3:
				cvStatus = ProviderConstants.UINT16_FIVE;
				cvDescription[0] = ProviderConstants.getOpStatusDescription(5);
				break;
			case 4:
				cvStatus = ProviderConstants.UINT16_FOUR;
				cvDescription[0] = ProviderConstants.getOpStatusDescription(4);
				break;
			case 5:
				cvStatus = ProviderConstants.UINT16_ELEVEN;
				cvDescription[0] = ProviderConstants.getOpStatusDescription(11);
				break;
			// An unmapped code is only logged. cvStatus stays null and cvDescription holds one
			// null element, so the instance still builds, with a single null OperationalStatus
			// entry.
			default:
				mLogger.severe("Unexpected value battery status: " + status);		
		}
		
		// Key properties are copied from the generated path, so the instance keys always equal
		// those of generateObjectPath. EnabledState, RequestedState, EnabledDefault and
		// HealthState are fixed constants, not read from the device.
		CIMProperty[] props = {
				// key properties
				(CIMProperty)opInstance.getKey("SystemName"),
				(CIMProperty)opInstance.getKey("SystemCreationClassName"),
				(CIMProperty)opInstance.getKey("CreationClassName"),
				(CIMProperty)opInstance.getKey("DeviceID"),
				// customized properties
				new CIMProperty("Name", CIMDataType.STRING_T, cvBatteryName, false),
				new CIMProperty("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
				new CIMProperty("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { cvStatus }, false),
				new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, cvDescription, false),
				new CIMProperty("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				// Properties subclassed from CIM_ManagedElement
				new CIMProperty("Caption", CIMDataType.STRING_T, cvBatteryName, false),
				new CIMProperty("Description", CIMDataType.STRING_T, cvBatteryName, false),
				new CIMProperty("ElementName", CIMDataType.STRING_T, cvBatteryName, false)};

		// filterProperties trims the result to propList only after every property has been built.
		return new CIMInstance(opInstance, props).filterProperties(propList);
    }
    
    
    @Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) 
	throws Exception {
    	// Rejects args unless they match a single RMIObjectCache, so callers must pass the
    	// device's cache object, as enumerate and getInstance do.
    	ProviderLibs.validateVARArgs(new Class[] {
				RMIObjectCache.class }, args, "HITACHI_Battery");
		RMIObjectCache rmiObj = (RMIObjectCache)args[0];
		
		// DeviceID and both class names are constants, so SystemName is the only key that varies.
		// For example, a system named S1 always yields a path with SystemName S1 and DeviceID "DKC
		// Battery".
		CIMProperty[] keys = {
				new CIMProperty("DeviceID", CIMDataType.STRING_T, "DKC Battery", true),
				new CIMProperty("CreationClassName", CIMDataType.STRING_T, "HITACHI_Battery", true),
				new CIMProperty("SystemName", CIMDataType.STRING_T, rmiObj.getSMISMappingContainer().getStorageSystemName(), true),
				new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true)};

		// Scheme, host, port, namespace and schema are copied from the request path, so returned
		// paths stay in the caller's namespace.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), 
				op.getNamespace(), "HITACHI_Battery", keys,
				op.getXmlSchemaName());
    }
    
    
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
    		boolean includeClassOrigin, String[] propertyList) throws WBEMException {
    	
    	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
    		op, "SystemName", ".", 1);
    	
    	// No managed device behind the path's SystemName means the instance cannot exist.
    	if (null == device) {
    		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, 
    				"Could not find managed device information: " + op);
    	}
    	
    	try {
    		// The request is accepted only if its keys model-match the path this provider would
    		// build. A different DeviceID or class name falls through to CIM_ERR_NOT_FOUND.
    		if (op.equalsModelPath(generateObjectPath(op, device.getRMIObject()))) {
    			return generateInstance(op, localOnly, includeClassOrigin, 
    					propertyList, device.getRMIObject());
    		}
    	} catch (WBEMException we) {
    		// A WBEMException keeps its own error code; anything else becomes CIM_ERR_FAILED.
    		throw we;
    	} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
				th.toString(), null, th);
    	}

    	throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
}
