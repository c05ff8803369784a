/*
 * Serves HITACHI_RemoteServiceAccessPoint data, with one instance for each managed device,
 * describing a web login address on the host of the request path. generateObjectPath builds four
 * keys from the device's mapping container: Name comes from the management console name and
 * SystemName from the storage system name. generateInstance adds to those keys the access URL and
 * fixed state values. enumerate and getInstance both build full instances first and only then
 * filter or compare them. enumerate writes results into a shared CustomCloseableIterator and ends
 * with done on success, or with setException and close on failure.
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
import javax.wbem.WBEMException;

/**
 * This instrumentation class is associated with the HITACHI_RemoteServiceAccessPoint class
 * 
 */
public class RemoteServiceAccessPointInstrumentation extends BaseInstrumentation {
	/**
	 * Each device's full instance is built before any filtering, because the expected Name is
	 * checked against the generated Name property.
	 */
	@Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
		// Try to get information for the each managed devices
		try {
            String expValue = null;
		    // Devices are looked up by the SystemName key. The expected Name is applied separately
		    // in the loop below.
		    List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName",
		            expectedValues);
		    // Add to iter only if the managed device has Name that matches with expected values value.
		    // With expected values, exactly one managed device is required.
		    if(null != expectedValues) {
		        // With expected values, zero or several devices count as a failure. The exception
		        // goes to the WBEMException handler, which closes the iterator.
		        if (1 != devices.size()) {
	                throw new WBEMException("Found " + devices.size() + " managed devices, expected 1: " + op);
	            } else {
	                expValue = (String) expectedValues.get("Name");
	            }
		    }
            for (RMIObjectMapping device : devices) {
                CIMInstance ci = generateInstance(op, localOnly,
                        includeClassOrigin, propertyList, device.getRMIObject());
                // For example, an expected Name "C1" and a device whose management console name is
                // "C2" means the device is skipped, giving an empty result and a completed
                // iterator.
                if ((null != expValue) && !expValue.equals(ci.getPropertyValue("Name"))) {
                    continue;
                }
                // References and object paths come from the generated instance's path, so the full
                // instance is built even when only its path is returned.
                if (null != refInfo) { 
                    refInfo.addReference(iter, ci.getObjectPath());
                } else {
                    if (isObjectPath) {
                        iter.add(ci.getObjectPath());
                    } else {
                        iter.add(ci);
                    }
                }
            }
		} catch (WBEMException we) {
            // Stores the error on the iterator and closes it before rethrowing, so the iterator's
            // consumer also sees the failure.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch(Throwable th) {
			// Other failures are wrapped as CIM_ERR_FAILED, including non-WBEM exceptions from
			// generateInstance, which has no handler of its own.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);;
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only on success, so an iterator closed with an error is never also marked done.
		if(null != iter) {
			iter.done();
		}
	}
	
	@Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, Object... args)
            throws Exception {
        CIMObjectPath retOP = generateObjectPath(op, args);
        RMIObjectCache rmiObj = (RMIObjectCache) args[0];
        // Construct the AccessInfo URL based on the host name
        String URL = "http://" + op.getHost() + "/cgi-bin/utility/loginEX.cgi";
        // Relies on generateObjectPath producing exactly four keys in the order Name,
        // CreationClassName, SystemCreationClassName, SystemName. Changing that count or order
        // there shifts or breaks the array below.
        CIMProperty<?>[] keys = retOP.getKeys(); 
        // Caption, Description and ElementName use the storage system name, not the Name key,
        // which holds the management console name.
        String sysName = rmiObj.getSMISMappingContainer().getStorageSystemName();
        CIMProperty<?>[] props = new CIMProperty<?>[] {
            keys[0], keys[1], keys[2], keys[3],
            new CIMProperty<String>("AccessInfo", CIMDataType.STRING_T, URL, false),
            // Add InfoFormat property
            new CIMProperty<UnsignedInteger16>("InfoFormat", CIMDataType.UINT16_T, new UnsignedInteger16(200), false),
            // Add EnabledState property
            new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
            // Add RequestedState property
            new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
            // Add EnabledDefault property
            new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
            // Add OperationalStatus property
            new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_TWO}, false),
            // Add StatusDescriptions property
            new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] {"OK"}, false),
            // Add HealthState property
            new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
            // Add Caption property
            new CIMProperty<String>("Caption", CIMDataType.STRING_T, sysName, false),
            // Add Description property
            new CIMProperty<String>("Description", CIMDataType.STRING_T, sysName, false),
            // Add ElementName property
            new CIMProperty<String>("ElementName", CIMDataType.STRING_T, sysName, false)
        };
        // Filtering runs only after every property is set, so propertyList alone decides which of
        // the fixed values reach the caller.
        CIMInstance ci = new CIMInstance(retOP, props);
        return ci.filterProperties(propertyList);
    }
	
	@Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
            throws Exception {
		// Checks the argument list against the single RMIObjectCache type before args[0] is cast.
		ProviderLibs.validateVARArgs(new Class[] {RMIObjectCache.class}, args, "HITACHI_RemoteServiceAccessPoint");
		RMIObjectCache rmiObj = (RMIObjectCache) args[0];
		String key = rmiObj.getSMISMappingContainer().getMgtConsoleName();
        // Add key properties
        CIMProperty<?>[] keys = new CIMProperty<?>[] {
    		new CIMProperty<String>("Name", CIMDataType.STRING_T, key, true),
        	new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_RemoteServiceAccessPoint", true),
        	new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
        	new CIMProperty<String>("SystemName", CIMDataType.STRING_T, rmiObj.getSMISMappingContainer().getStorageSystemName(), true)
        };
		// The new path takes scheme, host, port and namespace from op, but its class name and keys
		// come only from here.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_RemoteServiceAccessPoint", keys);
	}
	
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
		// Resolved outside the try block, so errors from the lookup reach the caller without being
		// wrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		try {
		    // Generate instance from the device mapping
	        CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
	        // The request path must match the generated path's model path, meaning class name and
	        // keys. For example, a Name key that differs from the console name falls through to
	        // CIM_ERR_NOT_FOUND.
	        if (op.equalsModelPath(ci.getObjectPath())) {
	            return ci;
	        }
		} catch (WBEMException we) {
            // Keeps the status code of any WBEMException raised while building the instance.
            throw we;
        } catch(Throwable th) { 
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
