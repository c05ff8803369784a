/*
 * Serves CIM instances of the HITACHI_DiskFirmware class, one for each physical device entry
 * reported by a managed storage system. enumerate first gets the managed devices that match the
 * expected values. It then asks PDEVInfoEntry for entries, narrowed by CDevNum and RDevNum, and
 * turns each entry into a reference, an object path or a full instance. generateObjectPath builds
 * the single InstanceID key from the storage-system name, a dot and the device ID.
 * generateInstance reuses that path and adds fixed firmware properties, while getInstance parses
 * an InstanceID back into a system name and device numbers to find the entry again.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 *	Disk Firmware Instrumentation.
 */
	
public class DiskFirmwareInstrumentation extends BaseInstrumentation {

	/**
	 * Reported as the VersionString property of every generated instance.
	 */
	static final String VER_STRING = "0";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op
			, boolean localOnly, boolean includeClassOrigin
			, String[] propertyList, String filterQueryLanguage
			, String filterQuery, boolean continueOnError
			, boolean isObjectPath, Hashtable<String, Object> expectedValues
			, ReferenceInfo refInfo) throws WBEMException {
		
		try {
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(
					op, "InstanceID", expectedValues);
			
			// Each number stays -1 unless expectedValues holds an Integer under its key. The two
			// are read separately, so either may be given alone. A value of another type fails the
			// cast and ends in the Throwable handler.
			int expCDevNum = -1;
			int expRDevNum = -1;
			
			Integer iCDevNum = (null != expectedValues) ?
					(Integer) expectedValues.get("CDevNum") : null;
			if(null != iCDevNum)
				expCDevNum = iCDevNum.intValue();
				
			Integer iRDevNum = (null != expectedValues) ?
					(Integer) expectedValues.get("RDevNum") : null;
			if(null != iRDevNum)
				expRDevNum = iRDevNum.intValue();
				
			for(RMIObjectMapping device : devices){
				// A fresh collector is made per device. Draining it with poll hands each entry on
				// exactly once and empties the list.
				CommonClassAsList<PDEVInfoEntry> callback = 
					new CommonClassAsList<PDEVInfoEntry>();
				PDEVInfoEntry.getPDEVInfoEntry(
						device.getRMIObject(), callback, expCDevNum, expRDevNum);
					
				LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
				callback = null;
				PDEVInfoEntry pdev;
				while(null != (pdev = pdevs.poll())){
					// refInfo takes precedence over isObjectPath. While an association is being
					// built, the path goes to refInfo instead of straight into iter.
					if(null != refInfo){
						// when generating the function enumerate a cim reference
						CIMObjectPath retOP = generateObjectPath(op, pdev);
						refInfo.addReference(iter, retOP);
					}else if(isObjectPath){
						// when enumerate function is called
						CIMObjectPath retOP = generateObjectPath(op, pdev);
						iter.add(retOP);
					}else{
						iter.add(generateInstance(op, localOnly, includeClassOrigin
								, propertyList, pdev));
					}
				}
			}
		}catch(WBEMException we){
			iter.setException(we);
			iter.close();
		}catch(Throwable th){
			// Any non-WBEM failure is wrapped as CIM_ERR_FAILED, so the consumer of iter always
			// sees a WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED
					, "Exception during enum operation: " + th, null, th);
			iter.setException(we);
			iter.close();
		}finally{
			// An error path has already closed iter, so done is only signalled after a normal run.
			if(null != iter && !iter.isDone() && !iter.isClosed())
				iter.done();
		}
	}
	
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly
			, boolean includeClassOrigin, String[] propList, Object... args)
				throws Exception {
			
		CIMObjectPath retOP = generateObjectPath(op, args);
		PDEVInfoEntry infoEntry = (PDEVInfoEntry) args[0];
		// Built the same way as in generateObjectPath. For example, system name "SYS1" and device
		// ID "3" give "SYS1.3", which also fills Name, Caption, Description and ElementName.
		String instanceID = RMIObjectMapping.getRMIObjectMapping(
			infoEntry.getSerialNumber()).getStorageSystemName() + "." + infoEntry.getDeviceID();
		
		// keys[0] is the InstanceID key made by generateObjectPath, so the instance and its path
		// carry the same key.
		CIMProperty<?> keys[] = retOP.getKeys();
		CIMProperty<?> retProps[] = {
				keys[0]
		  , new CIMProperty<String>("VersionString"
				,CIMDataType.STRING_T, VER_STRING, false)
		  , new CIMProperty<String>("Manufacturer"
				,CIMDataType.STRING_T, "HITACHI", false)
		  , new CIMProperty<String>("Name"
				,CIMDataType.STRING_T, instanceID, false)
		  , new CIMProperty<UnsignedInteger16[]>("OperationalStatus"
				,CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{
						ProviderConstants.UINT16_TWO}, false)
		  , new CIMProperty<String[]>("StatusDescriptions"
				,CIMDataType.STRING_ARRAY_T, new String[]{
						ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false)	
		  , new CIMProperty<UnsignedInteger16>("HealthState"
				,CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false)
		  , new CIMProperty<String>("Caption"
				,CIMDataType.STRING_T, instanceID, false)
		  , new CIMProperty<String>("Description"
				,CIMDataType.STRING_T, instanceID, false)
		  , new CIMProperty<String>("ElementName"
				,CIMDataType.STRING_T, instanceID, false)
		};
		// filterProperties trims the result to propList.
		return (new CIMInstance(retOP, retProps)).filterProperties(propList);
	}
	
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
			throws Exception {
		
		// Checks that args holds the expected single PDEVInfoEntry before it is cast.
		ProviderLibs.validateVARArgs(new Class<?>[]{ PDEVInfoEntry.class }, args
				, "HITACHI_DiskFirmware");
		
		PDEVInfoEntry infoEntry = (PDEVInfoEntry) args[0];
		String instanceID = RMIObjectMapping.getRMIObjectMapping(
			infoEntry.getSerialNumber()).getStorageSystemName() + "." + infoEntry.getDeviceID();
		
		CIMProperty<?> keys[] = new CIMProperty<?>[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T
						, instanceID, true)
		};
		// Scheme, host, port, namespace and schema come from op; only the class name and the key
		// are replaced.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort()
				, op.getNamespace(), "HITACHI_DiskFirmware"
				, keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly
		, boolean includeClassOrigin, String[] propertyList)
				throws WBEMException {
		
		try{
			// A missing InstanceID key leaves instID null, which falls through to
			// CIM_ERR_NOT_FOUND.
			String instID = (String) ((null != op.getKey("InstanceID")) ?
					op.getKey("InstanceID").getValue() : null);
				
			if(null != instID){
				String serial = ProviderLibs.getSerialFromString(instID);
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
				
				if(null != device){
					String retSysName[]= new String[1];
					// parseTag returns the device numbers and writes the system name into
					// retSysName[0]. The entry is looked up only if that name equals the mapped
					// device's own name.
					int deviceIDVals[] = PDEVInfoEntry.parseTag(instID, retSysName);
					String ssName = device.getStorageSystemName();

					if((null != ssName) && ssName.equals(retSysName[0])
					&& (null != deviceIDVals)){
						// when request getInstance function is called
						PDEVInfoEntry infoEntry = PDEVInfoEntry.find(
								device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);
						return generateInstance(op, localOnly, includeClassOrigin
								, propertyList, infoEntry);
					}
				}
			}
			
			// Every unmatched case ends here: no key, an unknown serial, a name mismatch or an
			// unparsable tag.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND
					, (op != null) ? op.toString() : null); 
		}catch(WBEMException we){
			// Rethrown as is, so CIM_ERR_NOT_FOUND is not rewrapped as CIM_ERR_FAILED below.
			throw we;
		}catch(Throwable th){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED
					, th.toString(), null, th);
		}
	}
}
