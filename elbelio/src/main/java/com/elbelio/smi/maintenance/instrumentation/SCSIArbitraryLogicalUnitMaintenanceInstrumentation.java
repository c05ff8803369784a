package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * HITACHI_SCSIArbitraryLogicalUnitMaintenance instrumentation. This class
 * reports the settings of SCSI arbitrary logical units that are command
 * devices.
 * 
 * 
 */
public class SCSIArbitraryLogicalUnitMaintenanceInstrumentation extends
		BaseInstrumentation implements CacheUpdateNotifier {

	/**
	 * Callback class.
	 * 
	 * @param <E>
	 *            Handle callbacks matching this type (extends DeviceNumber)
	 * 
	 */
	private class CallbackHandler<E extends DeviceNumber> extends
			IteratorCallbackIMPL<E> {

		protected CallbackHandler(CustomCloseableIterator<?> iter,
				boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
				boolean localOnly, boolean includeClassOrigin,
				String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, localOnly,
					includeClassOrigin, propertyList);
		}

		/**
		 * Returning false tells the iterator to stop feeding items, which happens once the
		 * iterator has been closed by the client or by an earlier failure.
		 */
		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			if (!mIter.isClosed()) {
				try {
					// Only command devices are reported. Other device numbers are skipped but
					// still return true, so the iteration continues.
					final DeviceNumber dn = (DeviceNumber) item;
					if (dn.isBLUPathCmdDev()) {
						// A reference request takes precedence over isObjectPath, so a references
						// call always receives paths through refInfo.
						if (null != mRefInfo) {
							mRefInfo.addReference(mIter, SCSIArbitraryLogicalUnitMaintenanceInstrumentation.this
									.generateObjectPath(mOP, dn));
						} else if (mIsObjectPath) {
							mIter.add(SCSIArbitraryLogicalUnitMaintenanceInstrumentation.this
									.generateObjectPath(mOP, dn));
						} else {
							mIter.add(SCSIArbitraryLogicalUnitMaintenanceInstrumentation.this
									.generateInstance(mOP, mLocalOnly,
									mIncludeClassOrigin, mPropertyList, dn));
						}
					}
				} catch (final Throwable thrown) {
					final WBEMException we = new WBEMException(
							WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			} else {
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * Creates a new instance ID for this instrumentation object.
	 * 
	 * @param rmiobj
	 *            RMIObjectMapping corresponding to the SVP for requests.
	 * @param dn
	 *            DeviceNumber object
	 * @return The client instance ID.
	 */
	public static String createInstanceID(final RMIObjectMapping rmiobj,
			final DeviceNumber dn) throws Exception {
		// The result has the form
		// "HITACHI_SCSIArbitraryLogicalUnitMaintenance.<DN>.HITACHI_StorageSystem.<name>".
		// parseInstanceID only accepts it back when the DN has no dot and the name has exactly
		// one.
		final StringBuilder sb = new StringBuilder(
				"HITACHI_SCSIArbitraryLogicalUnitMaintenance");
		sb.append(".").append(dn.getDNAsString()).append(".").append(
				"HITACHI_StorageSystem").append(".").append(
				rmiobj.getStorageSystemName());
		return sb.toString();
	}

	/**
	 * Returns a string array representing the various internal values of an
	 * InstanceID. The array will have a size 3. The value at each index is
	 * defined as follows:
	 * 
	 * index: 0 = DeviceID (string) 1 = first part of the storage system name
	 * 2 = second part of the storage system name
	 * 
	 * @param instanceID
	 *            The InstanceID to parse
	 * @return The string array containing the brief form of the InstanceID
	 *         values (length 3)
	 * @throws WBEMException
	 *             if instanceID is malformed or invalid.
	 */
	public static String[] parseInstanceID(String instanceID)
			throws WBEMException {
		String[] ret = null;
		if (null != instanceID) {
			// StringTokenizer skips empty tokens, so consecutive dots count as a single separator.
			// For "HITACHI_SCSIArbitraryLogicalUnitMaintenance.X.HITACHI_StorageSystem.A.B" there
			// are 5 tokens, and the result is {"X", "A", "B"}.
			StringTokenizer tokenizer = new StringTokenizer(instanceID, ".");
			int tokCount = tokenizer.countTokens();
			// Any other token count, or a null ID, leaves ret null and ends in
			// CIM_ERR_INVALID_PARAMETER.
			if (tokCount == 5) {
				ret = new String[3];
				tokenizer.nextToken(); // model name placeholder
				ret[0] = tokenizer.nextToken(); // device id
				tokenizer.nextToken(); // stor system placeholder
				ret[1] = tokenizer.nextToken(); // stor system name, first part
				ret[2] = tokenizer.nextToken(); // stor system name, second part
			}
		}
		if (null == ret) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
					"Invalid instanceID value for HITACHI_SCSIArbitraryLogicalUnitMaintenance: " + instanceID);
		}
		return ret;
	}

	/**
	 * Called by the CacheUpdater thread to notify a property
	 * instrumentation object that a LDEV has been added.
	 * 
	 * @param <T>
	 *            Passes the new instance of the object when it is added.
	 * @param pObj
	 *            The object that was just added.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// isListening is true while any of the three indication kinds is enabled. Throwables are
		// logged rather than propagated, so the cache updater thread is never interrupted by
		// indication failures.
		if (isListening()) {
			try {
				DeviceNumber dn = (DeviceNumber) pObj;
				if (dn.isBLUPathCmdDev()) {
					// The indication path is built here because there is no request path to reuse.
					// Host and namespace come from the server configuration.
					CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, 
								ProviderLibs.getImplementationNamespace(),
								"HITACHI_SCSIArbitraryLogicalUnitMaintenance", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
					CIMInstance sourceInstance = generateInstance(op, true,
							true, null, dn);
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper
							.createInstCreationInstance(sourceInstance);
					mHandle.deliverEvent(indication, null);
				}
			} catch (Throwable t) {
				mLogger
						.log(
								Level.SEVERE,
								"Caught exception trying to generate a "
										+ "HITACHI_SCSIArbitraryLogicalUnitMaintenance" + " added indication instance",
								t);
			}
		}
	}

	/**
	 * Called by the CacheUpdater thread to notify a property
	 * instrumentation object that a LDEV has been deleted.
	 * 
	 * @param <T>
	 *            Passes the instance that is about to be deleted.
	 * @param pObj
	 *            The object that is about to be deleted.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		// Mirrors cacheItemAdded, with a deletion indication. pObj is the item about to be
		// removed, so its own data describes the instance.
		if (isListening()) {
			try {
				DeviceNumber dn = (DeviceNumber) pObj;
				if (dn.isBLUPathCmdDev()) {
					CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, 
								ProviderLibs.getImplementationNamespace(),
								"HITACHI_SCSIArbitraryLogicalUnitMaintenance", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
					CIMInstance sourceInstance = generateInstance(op, true,
							true, null, dn);
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper
							.createInstDeletionInstance(sourceInstance);
					mHandle.deliverEvent(indication, null);
				}
			} catch (Throwable t) {
				mLogger
						.log(
								Level.SEVERE,
								"Caught exception trying to generate a "
										+ "HITACHI_SCSIArbitraryLogicalUnitMaintenance" + " deleted indication instance",
								t);
			}
		}
	}

	/**
	 * Called by the CacheUpdater thread to notify a property
	 * instrumentation object that a LDEV has been modified.
	 * 
	 * @param <T>
	 *            Passes a new instance of the class to represent the new field
	 *            value.
	 * @param pObj
	 *            The object that was modified.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if (isListening()) {
			try {
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, 
						ProviderLibs.getImplementationNamespace(),
						"HITACHI_SCSIArbitraryLogicalUnitMaintenance", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
				DeviceNumber dn = (DeviceNumber) pObj;
				// pObj holds the previous state. The current state is fetched from the cache by
				// the same DN string so both sides can be compared.
				DeviceNumber newDN = DeviceNumber.find(dn.getDNAsString(),
						RMIObjectMapping.getEmbeddedRMIObjectMapping()
								.getRMIObject());
				if (newDN != null) {
					// An indication is raised when either the old or the new state is a command
					// device. This reports a device becoming a command device and a device ceasing
					// to be one.
					if (dn.isBLUPathCmdDev() || newDN.isBLUPathCmdDev()) {
						// The previous instance is generated with localOnly false, while the
						// source instance uses true.
						CIMInstance prevInstance = generateInstance(op, false,
								true, null, dn);
						CIMInstance sourceInstance = generateInstance(op, true,
								true, null, newDN);
						IndicationHelper helper = new IndicationHelper(mHandle);
						CIMInstance indication = helper
								.createInstModificationInstance(sourceInstance,
										prevInstance);
						mHandle.deliverEvent(indication, null);
					}
				} else {
					mLogger
							.severe("Unable to find a volume that with Device ID: "
									+ dn.getDNAsString());
				}
			} catch (Throwable t) {
				mLogger
						.log(
								Level.SEVERE,
								"Caught exception trying to generate a "
										+ "HITACHI_SCSIArbitraryLogicalUnitMaintenance" + " modified indication instance",
								t);
			}
		}
	}

	/**
	 * Enumerate all HITACHI_SCSIArbitraryLogicalUnitMaintenance.
	 * 
	 * @param iter
	 *            The CustomCloseableIterator used to send back the results
	 *            through callbacks.
	 * @param op
	 *            The CIMObjectPath passed down from JServer.
	 * @param localOnly
	 *            JServer passes down whatever is passed up from user.
	 * @param includeClassOrigin
	 *            JServer passes down whatever is passed up from user.
	 * @param propertyList
	 *            JServer passes down whatever is passed up from user.
	 * @param filterQueryLanguage
	 *            JServer passes down whatever is passed up from user.
	 * @param filterQuery
	 *            JServer passes down whatever is passed up from user.
	 * @param continueOnError
	 *            JServer passes down whatever is passed up from user.
	 * @param isObjectPath
	 *            true if CIMObjectPath objects are to be sent back, false if
	 *            CIMInstance objects are to be sent back.
	 * @param expectedValues
	 *            An optional set of expected key values that can be consumed by
	 *            the instrumentation code.
	 * @param refInfo
	 *            if not null, enumerate is being called from
	 *            referenceNames/references, so call refInfo.addReference.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo)
			throws WBEMException {
		try {
			final RMIObjectCache rmiObj = RMIObjectMapping
					.getEmbeddedRMIObjectMapping().getRMIObject();
			final String systemName = RMIObjectMapping
					.getEmbeddedRMIObjectMapping().getStorageSystemName();
			// SystemName and DeviceID are optional key filters, and either may be absent. A
			// SystemName naming a different storage system yields an empty result, not an error.
			final String expSysName = (null != expectedValues ? (String) expectedValues
					.get("SystemName")
					: null);
			final String deviceIDKeyVal = (null != expectedValues ? (String) expectedValues
					.get("DeviceID")
					: null);
			if (null == expSysName || expSysName.equals(systemName)) {
				final CallbackHandler<DeviceNumber> callback = new CallbackHandler<DeviceNumber>(
						iter, isObjectPath, refInfo, op, localOnly,
						includeClassOrigin, propertyList);
				// The fourth argument is false only when an empty, non-null property list was
				// passed. A non-null deviceIDKeyVal narrows the lookup to that device.
				DeviceNumber.getDNs(rmiObj, callback, false, ((null == propertyList || propertyList.length > 0)), deviceIDKeyVal);
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Generates a CIMInstance for HITACHI_SCSIArbitraryLogicalUnitMaintenance.
	 * 
	 * @param p
	 *            A CIMObjectPath whose scheme, host, port, namespace and
	 *            schema name are reused for the new instance.
	 * @param localOnly
	 *            true if prop instrumentation is to generate minimal stuff, or
	 *            local only
	 * @param includeClassOrigin
	 *            true if prop instrumentation is to specify where the property
	 *            originates from
	 * @param propList
	 *            An optional list of properties.
	 * @param o
	 *            Exactly one DeviceNumber object.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o)
			throws Exception {
		// Exactly one DeviceNumber is accepted here. generateObjectPath tolerates extra arguments
		// and uses only the first.
		if (o.length != 1) {
			throw new IllegalArgumentException(
					ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT
							+ " " + "HITACHI_SCSIArbitraryLogicalUnitMaintenance");
		}
		DeviceNumber deviceNumber = (DeviceNumber) o[0];
		CIMInstance ret = null;
		try {
			CIMObjectPath op = generateObjectPath(p, o);
			// generateObjectPath sets a single key, so keys[0] is the InstanceID property.
			CIMProperty<?>[] keys = op.getKeys();
			CIMProperty<?>[] props = {
					keys[0],
					new CIMProperty<Boolean>(
							"RemoteCommandDevice",
							CIMDataType.BOOLEAN_T, new Boolean(deviceNumber
									.isBRmtCmdDev()), false),
					new CIMProperty<Boolean>(
							"CommandDeviceSecurity",
							CIMDataType.BOOLEAN_T, new Boolean(deviceNumber
									.isBLUPathCmdDevSec()), false),
					new CIMProperty<Boolean>(
							"CommandDeviceUserAuthentication",
							CIMDataType.BOOLEAN_T, new Boolean(deviceNumber
									.isBCmdDevAuth()), false),
					new CIMProperty<Boolean>(
							"CommandDeviceDeviceGroup",
							CIMDataType.BOOLEAN_T, new Boolean(deviceNumber
									.isBDevGrpDefine()), false) };
			ret = new CIMInstance(op, props);
		} catch (Throwable th) {
			// Every failure, including the cast of o[0], surfaces as CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}
		return ret;
	}

	/**
	 * Generates a CIMObjectPath for HITACHI_SCSIArbitraryLogicalUnitMaintenance.
	 * 
	 * @param op
	 *            A CIMObjectPath whose scheme, host, port, namespace and
	 *            schema name are reused for the new path.
	 * @param o
	 *            A DeviceNumber object.
	 */
	@Override
	public CIMObjectPath generateObjectPath(final CIMObjectPath op,
			final Object... o) throws Exception {
		if (null == o || o.length < 1) {
			throw new IllegalArgumentException(
					ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT
							+ " " + "HITACHI_SCSIArbitraryLogicalUnitMaintenance");
		}
		final DeviceNumber deviceNumber = (DeviceNumber) o[0];
		CIMObjectPath ret = null;
		try {
			final String instanceID = SCSIArbitraryLogicalUnitMaintenanceInstrumentation
					.createInstanceID(RMIObjectMapping
							.getEmbeddedRMIObjectMapping(), deviceNumber);
			// InstanceID is the only key of this class.
			final CIMProperty<?>[] keys = { new CIMProperty<String>(
					"InstanceID",
					CIMDataType.STRING_T, instanceID, true), };
			ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
					op.getNamespace(), "HITACHI_SCSIArbitraryLogicalUnitMaintenance", keys, op
							.getXmlSchemaName());
		} catch (final Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}
		return ret;
	}

	/**
	 * Gets the instance for HITACHI_SCSIArbitraryLogicalUnitMaintenance.
	 * 
	 * @param op
	 *            The path of the instance to get.
	 * @param localOnly
	 *            JServer passes down whatever is passed up from user.
	 * @param includeClassOrigin
	 *            JServer passes down whatever is passed up from user.
	 * @param propertyList
	 *            JServer passes down whatever is passed up from user.
	 * @return A CIMInstance created by generateInstance.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		try {
			final String cvInstanceID = ((null != op.getKey("InstanceID")) ? (String) op
					.getKey("InstanceID").getValue()
					: null);
			if (null != cvInstanceID) {
				final String[] instanceIDVals = SCSIArbitraryLogicalUnitMaintenanceInstrumentation
						.parseInstanceID(cvInstanceID);
				// parseInstanceID throws INVALID_PARAMETER for malformed IDs, and the catch below
				// passes that code through unchanged.
				final DeviceNumber deviceNumber = DeviceNumber.find(
						instanceIDVals[0], RMIObjectMapping
								.getEmbeddedRMIObjectMapping().getRMIObject());
				if (null != deviceNumber && deviceNumber.isBLUPathCmdDev()) {
					// Rebuilding the full ID and comparing it rejects paths whose DN matches but
					// whose class prefix or storage system name differs from this system.
					if (cvInstanceID
							.equals(createInstanceID(RMIObjectMapping
									.getEmbeddedRMIObjectMapping(),
									deviceNumber))) {
						return generateInstance(op, localOnly,
								includeClassOrigin, propertyList, deviceNumber);
					}
				}
			}
			// This is reached when the key is missing, the device is unknown, the device is not a
			// command device, or the ID does not match.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op
					.toString());
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}
	}

	/**
	 * Each query is matched case-insensitively against its exact text. Other queries change no
	 * flags but still pass through the transition check below.
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		boolean oldListenState = isListening();
		if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnitMaintenance"
				.equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstAdd(true);
			} else {
				setListen4InstAdd(false);
			}
		} else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnitMaintenance"
				.equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstDel(true);
			} else {
				setListen4InstDel(false);
			}
		} else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnitMaintenance"
				.equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstMod(true);
			} else {
				setListen4InstMod(false);
			}
		}
		// The cache callback is registered only when the first indication kind is enabled and
		// removed when the last is disabled. This keeps a single registration for all three kinds.
		if (!oldListenState && isListening()) {
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
		} else if (oldListenState && !isListening()) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
		}
	}
}
