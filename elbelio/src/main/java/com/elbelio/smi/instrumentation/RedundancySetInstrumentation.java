/*
 * Serves HITACHI_RedundancySet data, with one instance for each managed device, keyed by an
 * InstanceID set to the device's storage system name. enumerate and getInstance find device
 * mappings through ProviderLibs and pass each mapping's RMI object to generateInstance.
 * generateInstance builds the path through generateObjectPath and adds fixed status values.
 * enumerate writes its results into a shared CustomCloseableIterator as references, object paths
 * or full instances. It ends with done on success, or with setException followed by close on
 * failure.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * This instrumentation class is associated with the HITACHI_RedundancySet class
 * 
 */
public class RedundancySetInstrumentation extends BaseInstrumentation {
	/**
	 * Expected values narrow the search to a single device. If that device's name differs from the
	 * expected InstanceID, nothing is added, but the iterator is still marked done. For example,
	 * an expected InstanceID "A" with one device named "B" gives an empty, completed result.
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
		    // Stays null when there are no expected values, which turns off the InstanceID filter
		    // in the loop below.
		    String expID = null;
            // Retrieve managed devices as per associator constraints given in the objectPath
		    List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
		            new String[] {"InstanceID", "SystemName"});
		    // Add to iter only if the managed device has an InstanceID that matches the expected value.
		    // With expected values, exactly one managed device is required.
		    if(null != expectedValues) {
		        // With expected values, zero or several matches count as a failure rather than an
		        // empty or multiple result. The exception goes to the WBEMException handler, which
		        // closes the iterator.
		        if (1 != devices.size()) {
	                throw new WBEMException("Found " + devices.size() + " managed devices, expected 1: " + op);
	            } else {
	                expID = (String) expectedValues.get("InstanceID");
	            }
		    }
		    for (RMIObjectMapping device : devices) {
		        String instID = device.getStorageSystemName();
                // Compares the expected InstanceID with the mapping's storage system name.
                // Mappings that differ are skipped before any path or instance is built.
                if (null != expID && !expID.equals(instID)) {
                    continue;
                }
		        // A reference request takes priority over isObjectPath. Only the object path is
		        // passed to refInfo, so no instance properties are built.
		        if (null != refInfo) { 
		            refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
		        } else {
		            if (isObjectPath) {
		                iter.add(generateObjectPath(op, device.getRMIObject()));
		            } else {
		                iter.add(generateInstance(op, localOnly,
		                        includeClassOrigin, propertyList, device.getRMIObject()));
		            }
		        }
		    }
		} catch (WBEMException we) {
            // Records the failure on the iterator and closes it before rethrowing, so whoever
            // consumes the iterator also receives the error.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch(Throwable th) {
			// Any other failure is wrapped as CIM_ERR_FAILED with the original as its cause. This
			// includes a ClassCastException from reading the expected InstanceID.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);;
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only when no exception was thrown, so done is never called on an iterator
		// already closed with an error.
		if(null != iter) {
			iter.done();
		}
	}
	
	/**
	 * Apart from the key, every property is a constant or a copy of InstanceID. RedundancyStatus
	 * and LoadBalanceAlgorithm use UINT16_TWO and TypeOfSet uses UINT16_ONE. Caption, Description
	 * and ElementName all repeat the InstanceID.
	 */
	@Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propList, Object... args)
            throws Exception {
		try {
		    CIMObjectPath retOP = generateObjectPath(op, args);
		    String instID = (String) retOP.getKey("InstanceID").getValue();
		    List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>(8);
		    // Copies the path's key properties, here just InstanceID, into the list so the
		    // instance also carries its key as an ordinary property.
		    ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
	        // Add 'RedundancyStatus' property
		    props.add(new CIMProperty<UnsignedInteger16>("RedundancyStatus", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
	        // Add 'TypeOfSet' property
	        props.add(new CIMProperty<UnsignedInteger16[]>("TypeOfSet", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_ONE}, false));
	        // Add 'OtherTypeOfSet' property
	        props.add(new CIMProperty<String[]>("OtherTypeOfSet", CIMDataType.STRING_ARRAY_T, new String[] {"Multiple Storage Processor System"}, false));
	        // Add 'LoadBalanceAlgorithm' property
	        props.add(new CIMProperty<UnsignedInteger16>("LoadBalanceAlgorithm", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
	        // Add 'Caption' property
	        props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, instID, false));
	        // Add 'Description' property
	        props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, instID, false));
	        // Add 'ElementName' property
	        props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, instID, false));
		    CIMInstance ci = new CIMInstance(retOP, props.toArray(new CIMProperty[props.size()])).filterProperties(propList);
		    return ci.filterProperties(propList);
		} catch(Throwable th) {
			// Wraps every failure, including a WBEMException raised by generateObjectPath, in a
			// new CIM_ERR_FAILED exception.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
	
	@Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
            throws Exception {
		// Runs before the cast below so that args is checked against the single RMIObjectCache
		// argument this class expects.
		ProviderLibs.validateVARArgs(new Class[] {RMIObjectCache.class}, args, "HITACHI_RedundancySet");
		RMIObjectCache rmiObj = (RMIObjectCache) args[0];
		try {
			String instID = rmiObj.getSMISMappingContainer().getStorageSystemName();
	        CIMProperty<?>[] keys = new CIMProperty<?>[1];
	        // Add Key InstanceID
	        keys[0] = new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true);
	        // The new path keeps the scheme, host, port, namespace and XML schema name of the
	        // request path. Only the class name and keys are replaced.
	        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), 
	                op.getNamespace(), "HITACHI_RedundancySet", keys, op.getXmlSchemaName());
		} catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
	
	@Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
		// Looked up outside the try block, so exceptions from the lookup reach the caller without
		// being wrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		// A path with no InstanceID key, or a null value for it, ends in CIM_ERR_NOT_FOUND without
		// building anything. So does an InstanceID that differs from the device's storage system
		// name.
		try {
		    // Retrieve InstanceID value from objectPath
            String instIDKeyValue = (null != op.getKey("InstanceID")) && (null != op.getKey("InstanceID").getValue()) ?
                    (String) op.getKey("InstanceID").getValue() : null;
	        // If matching InstanceID Key Value found in the objectPath, generate instance
	        if ((null != instIDKeyValue) && instIDKeyValue.equals(device.getStorageSystemName())) {
	            return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
	        }
		} catch (WBEMException we) {
		    // Rethrown unchanged so that errors from generateInstance keep their own status code
		    // instead of being wrapped again below.
		    throw we;
		} catch(Throwable th) { 
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
