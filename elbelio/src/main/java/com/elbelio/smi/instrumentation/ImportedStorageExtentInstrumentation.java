/*
 * Builds CIM object paths and instances for imported storage extents, one for each external array
 * group found on each managed storage system. enumerate picks the devices named by SystemName. It
 * can narrow them to one chassis and array group parsed from an expected InstanceID. It then asks
 * ExternalChassisArrayGroup for the groups and turns each into a reference, a path or a full
 * instance. getInstance works in the other direction: it parses the DeviceID key, finds that one
 * group, rebuilds the path and answers only if the rebuilt path matches the request.
 * generateInstance always starts from generateObjectPath, so an instance's keys match its path.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ExternalChassisArrayGroup;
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
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Reports one imported storage extent per external array group. The DeviceID key is
 * "<chassis>.<array group>" (ChassisArrayGroup.getChassisArrayID), the same form as the array
 * group's DeviceID and the pool's InstanceID tail, which the associations pass in as the expected
 * InstanceID. generateObjectPath and generateInstance take an ExternalChassisArrayGroup.
 */
public class ImportedStorageExtentInstrumentation extends BaseInstrumentation {

	protected ImportedStorageExtentInstrumentation() {
	}


	/**
	 * With expected values the device comes from SystemName, and an expected InstanceID (an array
	 * group DeviceID or a pool InstanceID) keeps that chassis and array group only.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// The device lookup is inside the try, so a failure to resolve SystemName is also
			// recorded on iter before it is thrown.
			Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
			String expInstID = (null != expectedValues) ? (String) expectedValues.get("InstanceID") : null;
			// Both stay -1 when no InstanceID is expected; the array-group check below treats -1
			// as no filter, and the chassis -1 is passed to the lookup as it is.
			int chassis = -1;
			int ag = -1;
			if (null != expInstID) {
				// The expected InstanceID is parsed into a pair whose first element is used as the
				// chassis and whose second is used as the array group.
				Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
				chassis = rets[0];
				ag = rets[1];
			}

			for (RMIObjectMapping device : devices) {
				// A new callback is made for each device, so each device's groups are read
				// separately; getReturnValue gives what the lookup put into it.
				CommonClassAsList<ExternalChassisArrayGroup> callback = new CommonClassAsList<ExternalChassisArrayGroup>();
				ExternalChassisArrayGroup.getExternalChassisArrayGroup(device.getRMIObject(), callback, isObjectPath, chassis, -1, ag);
				for (ExternalChassisArrayGroup ecag : callback.getReturnValue()) {
					// The lookup narrows by array group only together with the chassis, so the
					// array group is checked again here.
					if (-1 != ag && ecag.getArrayGroup() != ag) {
						continue;
					}
					// When refInfo is set, the caller always gets paths added as references, even
					// if isObjectPath is false.
					if (null != refInfo) {
						refInfo.addReference(iter, generateObjectPath(op, ecag));
					} else if (isObjectPath) {
						iter.add(generateObjectPath(op, ecag));
					} else {
						iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, ecag));
					}
				}
			}
		} catch (WBEMException we) {
			// A WBEMException is passed on unchanged after it is recorded on iter and iter is
			// closed; any other throwable is first wrapped as CIM_ERR_FAILED, with its cause kept.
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
			// done runs only on success, because both failure paths have already closed the
			// iterator.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}


	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... args) throws Exception {
		// The path is built first; building it also checks args, so the cast below does not meet a
		// wrong type.
		CIMObjectPath opInstance = generateObjectPath(op, args);
		ExternalChassisArrayGroup ecag = (ExternalChassisArrayGroup) args[0];
		String deviceID = ecag.getChassisArrayID();
		// Caption, Description and ElementName get the DeviceID with an "ImportedStorageExtent:"
		// prefix, while Name gets the bare DeviceID.
		String name = "ImportedStorageExtent:" + deviceID;

		// The four keys are copied from the built path rather than computed again, so the instance
		// and its path carry the same key values.
		CIMProperty<?>[] props = new CIMProperty[] {
			opInstance.getKey("SystemName"),
			opInstance.getKey("SystemCreationClassName"),
			opInstance.getKey("CreationClassName"),
			opInstance.getKey("DeviceID"),
			new CIMProperty<String>("Name", CIMDataType.STRING_T, deviceID, false),
			new CIMProperty<UnsignedInteger64>("BlockSize", CIMDataType.UINT64_T, ecag.getBlockSize(), false),
			new CIMProperty<UnsignedInteger64>("NumberOfBlocks", CIMDataType.UINT64_T, ecag.getNumberOfBlocks(), false),
			new CIMProperty<UnsignedInteger64>("ConsumableBlocks", CIMDataType.UINT64_T, ecag.getConsumableblocks(), false),
			new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),
			new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
			new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false),
			new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false),
			new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false)
		};

		// Properties not named in propList are dropped from the returned instance.
		return new CIMInstance(opInstance, (CIMProperty[]) props).filterProperties(propList);
	}


	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		// Checks args against the one expected type, ExternalChassisArrayGroup, before the cast
		// below.
		ProviderLibs.validateVARArgs(new Class<?>[] { ExternalChassisArrayGroup.class }, args, "HITACHI_ImportedStorageExtent");
		ExternalChassisArrayGroup ecag = (ExternalChassisArrayGroup) args[0];

		// SystemName is looked up through the group's serial number, not taken from op, so the
		// path names the system the group belongs to.
		CIMProperty<?>[] keys = new CIMProperty[] {
			new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, ecag.getChassisArrayID(), true),
			new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_ImportedStorageExtent", true),
			new CIMProperty<String>("SystemName", CIMDataType.STRING_T, RMIObjectMapping.getRMIObjectMapping(ecag.getSerialNumber()).getStorageSystemName(), true),
			new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true)
		};

		// Scheme, host, port, namespace and XML schema name are copied from op, so op must not be
		// null.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_ImportedStorageExtent", keys, op.getXmlSchemaName());
	}


	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// This lookup is outside the try, so a WBEMException from it reaches the caller without
		// being wrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

		try {
			String deviceID = (null != op.getKey("DeviceID")) ? (String) op.getKey("DeviceID").getValue() : null;
			// A path with no DeviceID key falls through to CIM_ERR_NOT_FOUND.
			if (null != deviceID) {
				Integer[] idx = ProviderLibs.getStoragePoolChassisAndArrayGroup(deviceID);
				ExternalChassisArrayGroup ecag = ExternalChassisArrayGroup.find(idx[0], idx[1], device.getRMIObject(), false);
				// Rebuilding the path and comparing model paths rejects requests whose other keys
				// differ.
				if (null != ecag && op.equalsModelPath(generateObjectPath(op, ecag))) {
					return generateInstance(op, localOnly, includeClassOrigin, propertyList, ecag);
				}
			}
		} catch (Throwable th) {
			// Any throwable from parsing the DeviceID, finding the group or building the instance
			// becomes CIM_ERR_FAILED, not not-found.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Reached when the DeviceID is missing, no group is found, or the rebuilt path differs
		// from op.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

}
