/*
 * Publishes one storage-protection setting per logical device of each managed storage system, as
 * CIM instances, object paths or association references. enumerate looks up the managed devices
 * and gives each its own iterator and CallbackHandler. DeviceNumber.getDNs feeds that handler, and
 * the per-device iterators are then merged into the caller's iterator. The handler and getInstance
 * both build their results through generateObjectPath and generateInstance. Protection flags come
 * from the DeviceNumber, while the retention term is read separately from the storage system found
 * by the device's serial number.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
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
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ODGDgetGuardRetention;

public class StorageProtectionSettingInstrumentation extends BaseInstrumentation {
    
    /**
     * Receives device numbers one at a time and turns each into the form the request asked for,
     * writing into the one per-device iterator it was built with; failures are recorded on that
     * iterator rather than thrown.
     */
    private class CallbackHandler<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {
        
        /**
         * Constructor that initializes the CallbackHandler.
         * @param iter An instance of a type of CustomCloseableIterator to hold the results of the enumeration. 
         * @param isObjectPath True if this callback should return CIMObjectPaths and not fully populated instances.  False otherwise
         * @param refInfo Reference info specifying that this call is for an associators call, or null if it is not an associators call
         * @param op The reference CIMObjectPath with the target namespace, hostname, etc.
         * @param localOnly localOnly param as passed into the original enumerate() call
         * @param includeClassOrigin includeClassOrigin param as passed into the original enumerate() call
         * @param propertyList the list of properties to return on the CIMInstance(s)
         * @param sysName the storage system name of the device being enumerated
         */
        protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String sysName) {
            super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
        }

        /* (non-Javadoc)
         * @see com.elbelio.smi.common.IteratorCallbackIMPL#returnItem(com.elbelio.smi.common.DeviceNumber)
         */
        @Override
        public boolean returnItem(E item) {
        	boolean ret = true;
            // Once the iterator is closed, by an earlier failure here or otherwise, further items
            // are dropped without any work.
            if (!mIter.isClosed()) {
	            try {
	                DeviceNumber dn = (DeviceNumber)item;
	                CIMObjectPath retOP = StorageProtectionSettingInstrumentation.this.generateObjectPath(mOP, dn);
	                // Reference info takes priority: when present, the path goes to it whatever
	                // isObjectPath says.
	                if (null != mRefInfo) {
		    	    	mRefInfo.addReference(mIter, retOP);
		    	    } else if (mIsObjectPath) {
		    	    	mIter.add(retOP);
		    	    } else {
		    	    	mIter.add(StorageProtectionSettingInstrumentation.this.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, dn));
		    	    }
	            } catch (WBEMException we) {
	            	mIter.setException(we);
	            	mIter.close();
	            } catch (Throwable th) {
	            	WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	            	mIter.setException(we);
	            	mIter.close();
	            }
            }
            // Returns true in every case, even after a failure; later items are then ignored
            // through the closed-iterator check.
            return true;
        }
        
    }
    
        
    /**
     * Fills the caller's iterator with one result per logical device across all matching managed
     * devices. Any failure is stored on that iterator, which is closed, and is also thrown to the
     * caller.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
	    try {
	    	List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {"InstanceID", "SystemName"});
	    	
	    	// Get the selection from the Path ref
	    	String deviceNumber = null;
	    	// With expected values, the request must resolve to exactly one storage system;
	    	// without them deviceNumber stays null when passed to getDNs.
	    	if (null != expectedValues) {
	    		if (1 != devices.size()) {
	    			throw new WBEMException("Could not determine managed device for assoc call: " + expectedValues);
	    		}
	    		String instID = (String)expectedValues.get("InstanceID");
	    		if (null != instID) {
	    			// The InstanceID is the system name followed by the device number, so its end
	    			// part is the device number; a DeviceID key is used as it is when no
	    			// InstanceID is given.
	    			deviceNumber = ProviderLibs.getEndString(instID);
	    		} else {
	    			deviceNumber = (String)expectedValues.get("DeviceID");
	    		}
	    	}
	    	// Each device gets its own iterator, which is merged afterwards; its element type
	    	// follows the same path-or-instance test that processMultipleIterators receives below.
	    	List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
	    	for (RMIObjectMapping device : devices) {
	    		CustomCloseableIterator<?> deviceIter;
	    		if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
		    		deviceIter = new CustomCloseableIterator<CIMObjectPath>();
		    	} else {
		    		deviceIter = new CustomCloseableIterator<CIMInstance>();
		    	}
	    		iterList.add(deviceIter);
	    		CallbackHandler<DeviceNumber> callback = new CallbackHandler<DeviceNumber>(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, device.getStorageSystemName());
	    		// The fourth argument is false only when the caller passed an empty property list.
	    		DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, null == propertyList || propertyList.length > 0, deviceNumber);
	    	}
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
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
	    } finally {
	        // Runs after success and also after the rethrows; the closed check keeps a failed
	        // iterator from also being marked done.
	        if (null != iter && !iter.isClosed()) {
	            iter.done();
	        }
	    }
    }
    
    /**
     * Builds the full instance for the DeviceNumber in args[0], reading the retention term live,
     * then trims it to propertyList. Any failure after the path is built, a WBEMException
     * included, is rethrown as CIM_ERR_FAILED.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, Object... args) throws WBEMException {
        CIMObjectPath retOP = generateObjectPath(op, args);
        DeviceNumber devNum = (DeviceNumber)args[0];
        try {
            CIMProperty<?>[] keys = retOP.getKeys();
            // The only key is InstanceID, so keys[0] holds that string, which is reused for
            // Caption, Description and ElementName.
            String instanceID = (String)keys[0].getValue();
            short ldev = devNum.getLdev();
            Robj_interface_ODGDgetGuardRetention guardRetention = ProviderLibs.getGuardRetention(RMIObjectMapping.getRMIObjectMapping(devNum.getSerialNumber()).getRMIObject(), devNum);
            int retentionTerm = guardRetention.getIRetentionTerm(ldev);
            // Any value other than -1, including 0, becomes an interval of that many days, with
            // zero hours, minutes, seconds and microseconds.
            CIMDateTimeInterval remainingProtectionTime = -1 == retentionTerm ? null : new CIMDateTimeInterval(retentionTerm, 0, 0, 0, 0);
            // Value 2 covers a finite term, 1 a term of 0, 3 a term of -1 (no interval); for example a
            // term of 30 gives 2 and an interval of 30 days.
            int protectionExpirationSpecified = 2;
            if (0 == retentionTerm) { 
            	// No retention term
            	protectionExpirationSpecified = 1;
            } else if (-1 == retentionTerm) {
            	// Unlimited retention term
            	protectionExpirationSpecified = 3;
            }
            // InquiryProtection is always the single value 1; Access and the boolean flags come
            // straight from the DeviceNumber.
            CIMProperty<?>[] retProps = {    
            		keys[0],
                    new CIMProperty<Boolean>("ProtectionControlled",CIMDataType.BOOLEAN_T,Boolean.valueOf(devNum.isProtected()), false),
                    new CIMProperty<UnsignedInteger16>("Access",CIMDataType.UINT16_T, new UnsignedInteger16(devNum.getVolAccess()), false),
                    new CIMProperty<UnsignedInteger16[]>("InquiryProtection",CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_ONE}, false),
                    new CIMProperty<Boolean>("DenyAsCopyTarget",CIMDataType.BOOLEAN_T,Boolean.valueOf(devNum.denyAsCopyTarget()), false),
                    new CIMProperty<Boolean>("LUNMappingConfigurable",CIMDataType.BOOLEAN_T,Boolean.valueOf(devNum.isLUNMaskingAllowed()), false),  
                    new CIMProperty<UnsignedInteger16>("ProtectionExpirationSpecified",CIMDataType.UINT16_T, new UnsignedInteger16(protectionExpirationSpecified), false),                    
                    new CIMProperty<CIMDateTimeInterval>("RemainingProtectionTime",CIMDataType.DATETIME_T, remainingProtectionTime, false),	
                    new CIMProperty<String>("Caption",CIMDataType.STRING_T, instanceID, false),
                    new CIMProperty<String>("Description",CIMDataType.STRING_T, instanceID, false),
                    new CIMProperty<String>("ElementName",CIMDataType.STRING_T, instanceID, false)};
            CIMInstance ret =  new CIMInstance(retOP, retProps);    
            return ret.filterProperties(propertyList);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws WBEMException {
        ProviderLibs.validateVARArgs(new Class[] {DeviceNumber.class}, args, "HITACHI_StorageProtectionSetting");
        DeviceNumber dn = (DeviceNumber)args[0];
        CIMObjectPath ret = null;
        // A null path or a null device number yields a null path rather than an exception.
        if (null != op && null != dn) {
            String systemName;
            try {
                systemName = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getStorageSystemName();
            } catch (Throwable th) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            }
            // For example, a system named S and a device string D give the InstanceID S.D, which
            // getInstance splits back into those two parts.
            String instanceID = systemName + "." + dn.getDNAsString();
            CIMProperty<?>[] keys = {new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instanceID, true)};
            ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageProtectionSetting", keys, op.getXmlSchemaName());
        }
        return ret;
    }
    
    /**
     * The InstanceID prefix must name the device's storage system, and its end must find a device
     * whose own string form matches exactly. Every other case is CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        try {
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
            String instanceIDKeyVal = (null != op.getKey("InstanceID"))?(String)op.getKey("InstanceID").getValue():null;
            if (null == instanceIDKeyVal) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }
            RMIObjectCache rmiObj = device.getRMIObject();
            String systemName = device.getStorageSystemName();
            String sysNameValue = ProviderLibs.getAllButEndString(instanceIDKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            if (null != sysNameValue && sysNameValue.equals(systemName)) {
                String deviceIDValue = ProviderLibs.getEndString(instanceIDKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                // The found device's string is compared with the request again, so a lookup that
                // returns a device with a different string form still counts as not found.
                DeviceNumber dn = DeviceNumber.find(deviceIDValue, true, rmiObj);
                if (dn != null) {
                    String deviceID = dn.getDNAsString();
                    if (null != deviceID && deviceID.equals(deviceIDValue)) {
                        return generateInstance(op, localOnly, includeClassOrigin, propertyList, dn);
                    }
                }
            }
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }    
}
