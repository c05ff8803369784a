/*
 * Publishes a storage array's BLU path command devices as CIM logical units, both on request and
 * as indications when the LDEV cache changes. enumerate gives each managed array its own iterator,
 * fed by CallbackHandler, which skips every other device and adds a reference, object path or
 * instance; ProviderLibs then merges those iterators into the caller's. getInstance checks all
 * four keys before it looks up a single device. generateInstance builds on generateObjectPath, so
 * both use the same key set. processIndicationFilter sets the listening flags, and the cacheItem
 * callbacks only fire while this object is registered with the LDEV cache.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Generates instances and object paths of type
 * HITACHI_SCSIArbitraryLogicalUnit for BLU path command devices.
 */
public class SCSIArbitraryLogicalUnitInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {
	/**
	 * Callback that adds BLU path command devices to the iterator as
	 * references, object paths or instances.
	 */
	private class CallbackHandler<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {
		/**
		 * All state is passed to the base class, which holds it in the mIter, mRefInfo, mOP and
		 * related fields used by returnItem.
		 */
		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
										CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		@Override
		public boolean returnItem(E item) {
			boolean ret = true;

			if (!mIter.isClosed()) {
				try {
					DeviceNumber dn = item;

					if (dn.isBLUPathCmdDev()) {
						// A reference request takes priority over isObjectPath, so with refInfo
						// set only references are recorded.
						if (null != mRefInfo) { // for reference operations
							mRefInfo.addReference(mIter, generateObjectPath(mOP, dn));
						} else if (mIsObjectPath) { // for enum objectpaths
							mIter.add(generateObjectPath(mOP, dn));
						} else { // for enum instances
							mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, dn));
						}
					}
				} catch (Throwable thrown) {
					// Any failure, Errors included, is stored on the iterator as CIM_ERR_FAILED
					// and the iterator is closed. This call still returns true, but the next call
					// finds the iterator closed and returns false.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}

			} else { //if iterator is closed then dont call callback again
				ret = false;
			}

			return ret;
		}
	}
	
	/**
	 * These values are fixed for every generated instance and are not read from the device.
	 */
	private static final UnsignedInteger16 deviceType = ProviderConstants.UINT16_THREE;
	private static final UnsignedInteger16 enabledDefault = ProviderConstants.UINT16_TWO;
	private static final UnsignedInteger16 enabledState = ProviderConstants.UINT16_FIVE;
	private static final UnsignedInteger16 healthState = ProviderConstants.UINT16_FIVE;
	/**
	 * opStatus and statusDescs are paired: one OK status and its matching description.
	 */
	private static final UnsignedInteger16[] opStatus = new UnsignedInteger16[] { ProviderConstants.UINT16_TWO };
	private static final UnsignedInteger16 requestedState = ProviderConstants.UINT16_TWELVE;
	private static final String[] statusDescs = new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) };
	
	@Override
	public <T extends Serializable> void cacheItemAdded(T obj) {
		// Nothing is built unless a listening flag is set. Only BLU path command devices give a
		// creation indication, and the path is built from the server host and the implementation
		// namespace, not from a request path.
		if (isListening()) {
			try {
				DeviceNumber dn = (DeviceNumber)obj;

				if (dn.isBLUPathCmdDev()) {
					CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_SCSIArbitraryLogicalUnit", null, "http://schemas.elbelio.com/wbem/wsman/1/vsp");
					CIMInstance sourceInstance = generateInstance(op, true, true, null, dn);
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
					mHandle.deliverEvent(indication, null);
				}
			} catch (Throwable t) {
				// Errors are logged and not rethrown, so a failed indication never leaves this
				// method.
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIArbitraryLogicalUnit added indication instance", t);
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T obj) {
		// The deleted object is used as given and not looked up again, so it must still hold the
		// serial number and device number that generateObjectPath needs.
		if (isListening()) {
			try {
                                DeviceNumber dn = (DeviceNumber)obj;

                                if (dn.isBLUPathCmdDev()) {
                                        CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_SCSIArbitraryLogicalUnit", null, "http://schemas.elbelio.com/wbem/wsman/1/vsp");
                		        CIMInstance sourceInstance = generateInstance(op, true, true, null, dn);
                                        IndicationHelper helper = new IndicationHelper(mHandle);
                                        CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
                                        mHandle.deliverEvent(indication, null);
                                }
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIArbitraryLogicalUnit deleted indication instance", t);
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemModified(T obj) {
		if (isListening()) {
			try {
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_SCSIArbitraryLogicalUnit", null, "http://schemas.elbelio.com/wbem/wsman/1/vsp");
				// obj is the device's previous state; the current state is looked up below by
				// device number string, on the RMI object mapped from the same serial number.
				DeviceNumber dn = (DeviceNumber)obj;
		
				// look up the current state of the same device
				DeviceNumber newDN = DeviceNumber.find(dn.getDNAsString(), RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getRMIObject());
	
				if (newDN != null) {
					// An indication goes out if either the old or the new state is a BLU path
					// command device, so a device that gains or loses that role is reported as a
					// modification, not as a creation or deletion.
					if ( (dn.isBLUPathCmdDev()) || (newDN.isBLUPathCmdDev()) ) {
						// The previous instance is built with localOnly false and the current one
						// with localOnly true.
						CIMInstance prevInstance = generateInstance(op, false, true, null, dn);
                                		CIMInstance sourceInstance = generateInstance(op, true, true, null, newDN);
		                                IndicationHelper helper = new IndicationHelper(mHandle);
                		                CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
                                		mHandle.deliverEvent(indication, null);
                                	} 
				} else {
					// If the device can no longer be found, no indication is sent and only this
					// message is logged.
					mLogger.severe("Unable to find a volume that with Device ID: " + dn.getDNAsString());
				}
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIArbitraryLogicalUnit modified indication instance", t);
			}
		}
	}
	
	/**
	 * This method will handle both "enumInstances" and "enumInstanceNames"
	 * matching by isObjectPath.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		// The managed arrays are narrowed by any SystemName value in expectedValues.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);

		try {
			// With no expectedValues both filters stay null and every array and device number is
			// visited.
			String expSysName = null != expectedValues ? (String) expectedValues.get("SystemName") : null;
			String deviceIDKeyVal = null != expectedValues ? (String)expectedValues.get("DeviceID") : null;
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());

			for (RMIObjectMapping device : devices) { // for each managed array
				String systemName = device.getStorageSystemName();

				// An array whose name differs from the requested SystemName gets no iterator at
				// all.
				if (null != expSysName && !expSysName.equals(systemName)) {
					continue;
				}

				CustomCloseableIterator<?> deviceIter;

				// The element type comes from the same isReturnIteratorForObjectPath test that is
				// passed to processMultipleIterators below, so the two must stay in step.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}

				// Iterators are added in array order before being filled, and that is the order
				// processMultipleIterators receives.
				iterList.add(deviceIter);

				// In the getDNs call, the fourth argument is false only for an empty property
				// list: new String[0] gives false, while null or {"Name"} give true.
				// deviceIDKeyVal narrows the lookup when a DeviceID was requested.
				CallbackHandler<DeviceNumber> callback = new CallbackHandler<DeviceNumber>(
						deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);

				// add logical units to iterator via the callback
				DeviceNumber.getDNs(device.getRMIObject(), 
						    callback,
						    false,
						    ((null == propertyList) || 
						     (propertyList.length > 0)),
						    deviceIDKeyVal);
				
			}
		
			// now process iterators sequentially, waiting for generating
			// instances/objectPaths
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (WBEMException we) {
			// The caller's iterator gets the error and is closed before the exception is rethrown,
			// so both paths see the failure.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
		
			throw we;
		
		} catch (Throwable th) {
			// Any other failure is wrapped as CIM_ERR_FAILED and handled in the same way.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
		
			throw we;
		
		} finally {
			// done is signalled only if nothing has closed the iterator, so the error paths above,
			// which close it, are not also marked done.
			if ((null != iter) && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	/**
	 * @return - <i>CIMInstance</i>
	 * @param op
	 * @param localOnly
	 * @param includeClassOrigin
	 * @param propList
	 * @param args
	 *            - Object[] args[0] = <i>DeviceNumber</i>
	 * @exception Exception
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propList, Object... args) throws Exception {
		// generateObjectPath checks args first, so a missing or wrong args[0] throws there, before
		// the cast below.
		CIMObjectPath retOP = generateObjectPath(op, args);
		DeviceNumber dn = (DeviceNumber) args[0];
		String deviceID = dn.getDNAsString();

		// key properties of the generated object path
		CIMProperty<?>[] keys = retOP.getKeys();

		// The four keys come from the generated path, so indexes 0 to 3 depend on
		// generateObjectPath building exactly four keys. Name, Caption, Description and
		// ElementName all take the device number string.
		CIMProperty<?>[] props = { 
			keys[0], 
			keys[1], 
			keys[2], 
			keys[3],
			new CIMProperty<String>("Name", CIMDataType.STRING_T, deviceID, false),
			new CIMProperty<UnsignedInteger16>("DeviceType", CIMDataType.UINT16_T, deviceType, false),
			new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, enabledState, false),
			new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, requestedState, false),
			new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, enabledDefault, false),
			new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, opStatus, false),
			new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, statusDescs, false),
			new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, healthState, false),
			new CIMProperty<String>("Caption", CIMDataType.STRING_T, deviceID, false),
			new CIMProperty<String>("Description", CIMDataType.STRING_T, deviceID, false),
			new CIMProperty<String>("ElementName", CIMDataType.STRING_T, deviceID, false),
		};

		// Property filtering comes last, after the full set including keys is built.
		return new CIMInstance(retOP, props).filterProperties(propList);
	}

	/**
	 * Generates the CIMObjectPath for the given DeviceNumber.
	 * 
	 * @param op
	 * @param args
	 *            - Object[] args[0] = <i>DeviceNumber</i>
	 * @exception Exception
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		// args must match the single DeviceNumber type, or an exception is thrown before any cast.
		ProviderLibs.validateVARArgs(new Class<?>[] { DeviceNumber.class }, args, 
				"HITACHI_SCSIArbitraryLogicalUnit");

		DeviceNumber dn = (DeviceNumber) args[0];
		        String deviceID = dn.getDNAsString();

		// SystemName is looked up through the serial number's RMIObjectMapping, so the device's
		// array must already be mapped.
		CIMProperty<?>[] keys = { 
			new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, 
						"HITACHI_SCSIArbitraryLogicalUnit", true),
			new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, deviceID, 
						true),
			new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, 
						"HITACHI_StorageSystem", true),
			new CIMProperty<String>("SystemName", CIMDataType.STRING_T, 
						RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getStorageSystemName(),
						true) };

		// Scheme, host, port, namespace and XML schema come from op, but the class name is always
		// this one, whatever class op names.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op
				.getNamespace(), "HITACHI_SCSIArbitraryLogicalUnit", keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		try {
			// The managed array is chosen by the SystemName key of the requested path.
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
			String ccName = (null != op.getKey("CreationClassName")) ? (String) op.getKey("CreationClassName")
											.getValue() : null;

			String sccName = (null != op.getKey("SystemCreationClassName")) ? (String) op
											.getKey("SystemCreationClassName").getValue() : null;

			String deviceIDKeyVal = (null != op.getKey("DeviceID")) ? (String) op.getKey("DeviceID").getValue() : null;
			String sysNameKeyVal = (null != op.getKey("SystemName")) ? (String) op.getKey("SystemName").getValue() : null;

			// A missing or mismatched key gives NOT_FOUND; for example a SystemName that names
			// another array fails here even if the DeviceID exists there.
			if ( (null == deviceIDKeyVal) || (null == sysNameKeyVal) || 
			     (!sysNameKeyVal.equals(device.getStorageSystemName())) || 
			     (null == ccName) || (!ccName.equals("HITACHI_SCSIArbitraryLogicalUnit")) || 
			     (null == sccName) || (!sccName.equals("HITACHI_StorageSystem"))) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}

			DeviceNumber dn = DeviceNumber.find(deviceIDKeyVal, device.getRMIObject());

			// A device that exists but is not a BLU path command device is also reported as
			// NOT_FOUND.
			if ( (dn != null) && (dn.isBLUPathCmdDev()) ) {
				// The caller's path is passed on, and generateInstance rebuilds its keys from the
				// device found.
				return generateInstance(op, localOnly, includeClassOrigin, propertyList, dn); 
			} else {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
		} catch (WBEMException we) {
			// WBEMExceptions such as NOT_FOUND are rethrown unchanged rather than rewrapped as
			// CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * Process events
	 * 
	 * @param query
	 * @param startListening
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		// The listening state is captured before any flag changes, so the check at the end can
		// detect a transition.
		boolean oldListenState = isListening();
		
		// Each query must match one of these strings exactly, ignoring case; any other query
		// changes no flag.
		if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnit".equalsIgnoreCase(query)) { // process add queries
			if (startListening) {
				setListen4InstAdd(true);
			} else {
				setListen4InstAdd(false);
			}
		} else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnit".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstDel(true);
			} else {
				setListen4InstDel(false);
			}
		} else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnit".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstMod(true);
			} else {
				setListen4InstMod(false);
			}
		}
		
		// Registration happens only on a switch from not listening to listening. Enabling deletion
		// while creation is already on does not register again, and unregistering happens only
		// when listening as a whole turns off.
		if (!oldListenState && isListening()) {
			// register for updates on LDEV cache
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
		} else if (oldListenState && !isListening()) {
			// un-register for updates on LDEV cache
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
		}
	}
}
