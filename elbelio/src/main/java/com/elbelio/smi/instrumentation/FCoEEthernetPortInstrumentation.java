/*
 * Enumerates and looks up FCoE Ethernet ports of managed devices, turning each FCoE record into a
 * CIM path or instance. enumerate collects devices from the expected values and may narrow them to
 * one controller. For each port it hands the path to refInfo, or adds a path or a full instance to
 * iter. On failure it closes iter with the error; otherwise it calls done(). getInstance parses
 * the control ID from SystemName and the port from DeviceID, and answers only when the rebuilt
 * path matches the request.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCoE;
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

/**
 * Reports one FCoE Ethernet port per FCoE port of each managed device. Like the FC port it is
 * hosted by its storage processor system: SystemName is "<storage system name>.<control ID>" and
 * DeviceID the port number, the keys the associations parse. generateObjectPath and
 * generateInstance take an FCoE.
 */
public class FCoEEthernetPortInstrumentation extends BaseInstrumentation {

	protected FCoEEthernetPortInstrumentation() {
	}


	/**
	 * With expected values the device comes from SystemName; a storage processor system name
	 * ("<model>.<serial>.<control ID>") also keeps the ports of that controller only.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
			String expSysName = (null != expectedValues) ? (String) expectedValues.get("SystemName") : null;
			Short ctrlID = null;
			// Two different separator positions mean at least two separators, as in a processor
			// system name. For example, "VSP.12345.3" gives ctrlID 3, while a storage system name
			// with one separator leaves ctrlID null.
			if (null != expSysName && expSysName.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR) != expSysName.lastIndexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR)) {
				// A control ID that is not a number throws NumberFormatException, which the
				// Throwable branch below reports as CIM_ERR_FAILED.
				ctrlID = Short.valueOf(ProviderLibs.getEndString(expSysName, ProviderConstants.ID_SEPERATOR_AS_CHAR));
			}

			for (RMIObjectMapping device : devices) {
				CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
				// The ports arrive through the callback list, not a return value; ctrlID is null
				// unless a controller was named above.
				FCoE.getFCoEs(device.getRMIObject(), callback, ctrlID, null);
				for (FCoE fcoe : callback.getReturnValue()) {
					// refInfo takes precedence, so isObjectPath is ignored whenever a reference
					// collector is given.
					if (null != refInfo) {
						refInfo.addReference(iter, generateObjectPath(op, fcoe));
					} else if (isObjectPath) {
						iter.add(generateObjectPath(op, fcoe));
					} else {
						iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, fcoe));
					}
				}
			}
		} catch (WBEMException we) {
			// The WBEMException is rethrown unchanged; closing iter first makes the finally block
			// skip done().
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other throwable, including a runtime error from the device layer, is wrapped as
			// CIM_ERR_FAILED.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			// Only on success is iter still open here, so done() marks the normal end of the
			// results.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}


	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... args) throws Exception {
		CIMObjectPath opInstance = generateObjectPath(op, args);
		// The cast holds because generateObjectPath has already checked that args holds a single
		// FCoE.
		FCoE fcoe = (FCoE) args[0];
		String name = fcoe.getPortDisplayName();

		// OperationalStatus is fixed at 2 whatever the port state, and the display name fills
		// Name, Caption, Description and ElementName.
		CIMProperty<?>[] props = new CIMProperty[] {
			opInstance.getKey("SystemName"),
			opInstance.getKey("SystemCreationClassName"),
			opInstance.getKey("CreationClassName"),
			opInstance.getKey("DeviceID"),
			new CIMProperty<String>("Name", CIMDataType.STRING_T, name, false),
			new CIMProperty<String>("PermanentAddress", CIMDataType.STRING_T, fcoe.getStripedMACAddress(), false),
			new CIMProperty<String[]>("NetworkAddresses", CIMDataType.STRING_ARRAY_T, new String[] { fcoe.getMACAddress() }, false),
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
		ProviderLibs.validateVARArgs(new Class<?>[] { FCoE.class }, args, "HITACHI_FCoEEthernetPort");
		FCoE fcoe = (FCoE) args[0];
		// For a storage system name "VSP.12345" and control ID 3, this gives "VSP.12345.3", the
		// form that enumerate and getInstance split at the last separator.
		String systemName = RMIObjectMapping.getRMIObjectMapping(fcoe.getSerialNumber()).getStorageSystemName()
			+ ProviderConstants.ID_SEPERATOR_AS_CHAR + fcoe.getCtrlIDAsShort();

		CIMProperty<?>[] keys = new CIMProperty[] {
			new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, String.valueOf(fcoe.getPort()), true),
			new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_FCoEEthernetPort", true),
			new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true),
			new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageProcessorSystem", true)
		};

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_FCoEEthernetPort", keys, op.getXmlSchemaName());
	}


	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// The device is resolved outside the try, so its WBEMException reaches the caller without
		// being wrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

		try {
			String deviceID = (null != op.getKey("DeviceID")) ? (String) op.getKey("DeviceID").getValue() : null;
			String systemName = (null != op.getKey("SystemName")) ? (String) op.getKey("SystemName").getValue() : null;
			if (null != deviceID && null != systemName) {
				// The part after the last separator is the control ID; for "VSP.12345.3" it is
				// "3".
				String ctrlID = ProviderLibs.getEndString(systemName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				FCoE fcoe = FCoE.find(Short.valueOf(ctrlID), Short.valueOf(deviceID), device.getRMIObject());
				// Rebuilding the path and comparing model paths rejects requests whose other keys
				// differ.
				if (null != fcoe && op.equalsModelPath(generateObjectPath(op, fcoe))) {
					return generateInstance(op, localOnly, includeClassOrigin, propertyList, fcoe);
				}
			}
		} catch (NumberFormatException nfe) {
			// A DeviceID or control ID that is not a number names no port.
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Reached when a key is missing, a number does not parse, no port matches, or the other
		// keys differ.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

}
