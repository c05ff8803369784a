/*
 * Serves the snapshot association between two storage volumes, with the PVol in the SystemElement
 * role and the SVol in the SyncedElement role, for CIM enumerate, get-instance, associator and
 * reference requests, and turns snapshot cache changes into CIM indications. Each request reads
 * SnapshotInfo records from the managed device through a CommonClassAsList callback that collects
 * them into a queue. Results are built with the two volume instrumentations given to the base
 * class. generateInstance maps a pair's integer status through five static lookups into the
 * SyncMaintained, CopyState, RequestedCopyState, SyncState and ProgressStatus properties.
 * processIndicationFilter sets listen flags by query text and registers this object with
 * CacheUpdater when listening starts; the cache callbacks then deliver creation, deletion or
 * modification indications through mHandle.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * An association instrumentation that is also a cache listener: once processIndicationFilter
 * registers it, CacheUpdater calls the three cacheItem methods below with SnapshotInfo objects.
 */
public final class SnapshotSynchronizedInstrumentation extends
		BaseAssocInstrumentation implements CacheUpdateNotifier {
	/**
	 * This method return the CopyState value for the cimInstance.
	 * <p>
	 * 
	 * @param pairStatus
	 *            - the pairStatus for snapshot
	 */
	private static UnsignedInteger16 getCopyState(int pairStatus) {
		// Starts as null, so both warning branches return null, and generateInstance then stores a
		// null CopyState value. Example: status 0x230 maps to UINT16_FOUR and 0x250 to
		// UINT16_FIVE, while 0x210, 0x220, 0x240, 0x248 and 0x251 all map to UINT16_THREE.
		UnsignedInteger16 ret = null;
		// Logger.getLogger returns the same named logger on every call, so this is a lookup and
		// not a new logger each time; the other lookups do the same.
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

		switch (pairStatus) {
		case 0x210:
		case 0x220:
			ret = ProviderConstants.UINT16_THREE;
			break;

		case 0x230:
			ret = ProviderConstants.UINT16_FOUR;
			break;

		case 0x240:
		case 0x248:
			ret = ProviderConstants.UINT16_THREE;
			break;

		case 0x250:
			ret = ProviderConstants.UINT16_FIVE;
			break;

		case 0x251:
			ret = ProviderConstants.UINT16_THREE;
			break;

		// Status zero differs from other unmapped codes only in its warning text; both leave the
		// result null.
		case 0x0000:
			logger.log(Level.WARNING, "Status ({0}) has no CopyState mapping",
					new Object[] { pairStatus });
			break;

		default:
			logger.log(Level.WARNING, "Status ({0}) is an unknown CopyState",
					new Object[] { pairStatus });
			break;
		}

		return ret;
	}

	/**
	 * This method return the ProgressStatus value for the cimInstance.
	 * <p>
	 * 
	 * @param pairStatus
	 *            - the pairStatus for snapshot
	 */
	private static UnsignedInteger16 getProgressStatus(int pairStatus) {
		// Any status not listed is logged and returns null. Example: 0x240 gives UINT16_SEVEN and
		// 0x248 gives UINT16_EIGHT, while 0x250 and 0x251 share a newly built 0xF value instead of
		// a shared constant.
		UnsignedInteger16 ret = null;
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

		switch (pairStatus) {
		case 0x210:
		case 0x220:
			ret = ProviderConstants.UINT16_SIX;
			break;

		case 0x230:
			ret = ProviderConstants.UINT16_TWO;
			break;

		case 0x240:
			ret = ProviderConstants.UINT16_SEVEN;
			break;

		case 0x248:
			ret = ProviderConstants.UINT16_EIGHT;
			break;

		case 0x250:
		case 0x251:
			ret = new UnsignedInteger16(0xF);
			break;

		case 0x0000:
			logger.log(Level.WARNING,
					"Status ({0}) has no ProgressStatus mapping",
					new Object[] { pairStatus });
			break;

		default:
			logger.log(Level.WARNING,
					"Status ({0}) is an unknown ProgressStatus",
					new Object[] { pairStatus });
			break;
		}

		return ret;
	}

	/**
	 * This method return the RequestedCopyState value for the cimInstance.
	 * <p>
	 * 
	 * @param pairStatus
	 *            - the pairStatus for snapshot
	 */
	private static UnsignedInteger16 getRequestedCopyState(int pairStatus) {
		// Only two outcomes exist for known codes: UINT16_FOUR for 0x210, 0x220, 0x240 and 0x248,
		// and a new 0xF value for 0x230, 0x250 and 0x251. Anything else is logged and returns
		// null.
		UnsignedInteger16 ret = null;
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

		switch (pairStatus) {
		case 0x210:
		case 0x220:
			ret = ProviderConstants.UINT16_FOUR;
			break;

		case 0x230:
			ret = new UnsignedInteger16(0xF);
			break;

		case 0x240:
		case 0x248:
			ret = ProviderConstants.UINT16_FOUR;
			break;

		case 0x250:
		case 0x251:
			ret = new UnsignedInteger16(0xF);
			break;

		case 0x0000:
			logger.log(Level.WARNING, "Status ({0}) fhas no CopyState mapping",
					new Object[] { pairStatus });
			break;

		default:
			logger.log(Level.WARNING, "Status ({0}) is an unknown CopyState",
					new Object[] { pairStatus });
			break;
		}

		return ret;
	}

	/**
	 * This method return the SyncState value for the cimInstance.
	 * <p>
	 * 
	 * @param pairStatus
	 *            - the pairStatus for snapshot
	 */
	private static UnsignedInteger16 getSyncState(int pairStatus) {
		// The six listed cases give six different results, with 0x210 and 0x220 sharing
		// UINT16_THREE. Example: 0x248 gives UINT16_TEN, and 0x251 builds 0x10 directly because no
		// named constant is used for it.
		UnsignedInteger16 ret = null;
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

		switch (pairStatus) {
		case 0x210:
		case 0x220:
			ret = ProviderConstants.UINT16_THREE;
			break;

		case 0x230:
			ret = ProviderConstants.UINT16_SIX;
			break;

		case 0x240:
			ret = ProviderConstants.UINT16_FIVE;
			break;

		case 0x248:
			ret = ProviderConstants.UINT16_TEN;
			break;

		case 0x250:
			ret = ProviderConstants.UINT16_TWELVE;
			break;

		case 0x251:
			ret = new UnsignedInteger16(0x10);
			break;

		case 0x0000:
			logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping",
					new Object[] { pairStatus });
			break;

		default:
			logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState",
					new Object[] { pairStatus });
			break;
		}

		return ret;
	}

	/**
	 * This method return the SyncMaintained value for the cimInstance.
	 * <p>
	 * 
	 * @param pairStatus
	 *            - the pairStatus for snapshot
	 */
	private static Boolean isSyncMaintained(int pairStatus) {
		// Unlike the other four lookups, an unmapped status yields false rather than null, because
		// the local is a primitive boolean that is boxed on return. This is also the only lookup
		// that lists 0x201; the other four send 0x201 to their unknown-status warning.
		boolean ret = false;
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

		switch (pairStatus) {
		case 0x210:
		case 0x220:
			ret = true;
			break;

		case 0x230:
			ret = true;
			break;

		case 0x240:
			ret = true;
			break;

		case 0x248:
			ret = true;
			break;

		case 0x250:
			ret = false;
			break;

		case 0x251:
			ret = false;
			break;

		case 0x201:
			ret = false;
			break;

		case 0x0000:
			logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping",
					new Object[] { pairStatus });
			break;

		default:
			logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState",
					new Object[] { pairStatus });
			break;
		}

		return ret;
	}

	/**
	 * Gives the association class name and then, for each reference, the volume class, the role
	 * name and an instrumentation. Both instrumentations are looked up by the same class name, so
	 * both ends of every pair are generated as storage volume paths and instances.
	 */
	protected SnapshotSynchronizedInstrumentation() {

		super("HITACHI_SnapshotSynchronized",
				"HITACHI_StorageVolume",
				"SystemElement",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"),
				"HITACHI_StorageVolume",
				"SyncedElement",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));

	}

	/**
	 * Returns the volumes at the far end of the association from objectName. Two independent
	 * blocks run. If objectName may play SystemElement, the records from the lookup with false
	 * supply their SVol. If it may play SyncedElement, the records from the lookup with true
	 * supply their PVol. When role and resultRole are both null, both blocks run, so one volume
	 * can yield both lists.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {

			// Any other association name skips both blocks, so the iterator is marked done with
			// nothing added.
			if ((null != assocName)
					&& ("HITACHI_SnapshotSynchronized"
							.equalsIgnoreCase(assocName.getObjectName()))) {

				if ((objectName.getObjectName()
						.equalsIgnoreCase("HITACHI_StorageVolume"))
						&& ((null == role) || role
								.equalsIgnoreCase("SystemElement"))
						&& ((null == resultRole) || resultRole
								.equalsIgnoreCase("SyncedElement"))) {
					if (getReference1Instrumentation().instanceExists(
							objectName)) {
						// The device is chosen from the path's SystemName key; DeviceID then
						// selects the volume on that device.
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"SystemName");

						CIMProperty<?> cpDeviceID = objectName
								.getKey("DeviceID");
						// A path without a DeviceID key adds nothing here instead of raising an
						// error.
						if (null != cpDeviceID) {
							String deviceNum = (String) cpDeviceID.getValue();

							CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
							SnapshotInfo.getSnapshotInfo(device.getRMIObject(),
									callback, deviceNum, false);

							Queue<SnapshotInfo> pairDataList = callback
									.getReturnValue();
							SnapshotInfo pairData = null;
							// poll removes each record as it is read, so every record is used once
							// and the loop ends when the queue is empty.
							while (null != (pairData = pairDataList.poll())) {
								DeviceNumber sVolIndex = pairData.getSVol();

								// isObjectPath chooses between adding only the far volume's path
								// or a full volume instance filtered by propertyList; localOnly is
								// passed as false.
								if (isObjectPath)
									iter.add(getReference2Instrumentation()
											.generateObjectPath(objectName,
													sVolIndex));
								else
									iter.add(getReference2Instrumentation()
											.generateInstance(objectName, false,
													includeClassOrigin,
													propertyList, sVolIndex));
							}
						}
					}
				}

				if ((objectName.getObjectName()
						.equalsIgnoreCase("HITACHI_StorageVolume"))
						&& ((null == role) || role
								.equalsIgnoreCase("SyncedElement"))
						&& ((null == resultRole) || resultRole
								.equalsIgnoreCase("SystemElement"))) {
					if (getReference2Instrumentation().instanceExists(
							objectName)) {
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"SystemName");

						CIMProperty<?> cpDeviceID = objectName
								.getKey("DeviceID");
						if (null != cpDeviceID) {
							String deviceNum = (String) cpDeviceID.getValue();

							CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
							SnapshotInfo.getSnapshotInfo(device.getRMIObject(),
									callback, deviceNum, true);

							Queue<SnapshotInfo> pairDataList = callback
									.getReturnValue();
							SnapshotInfo pairData = null;
							while ((pairData = pairDataList.poll()) != null) {
								DeviceNumber dn = pairData.getPVol();

								if (isObjectPath)
									iter.add(getReference1Instrumentation()
											.generateObjectPath(objectName, dn));
								else
									iter.add(getReference1Instrumentation()
											.generateInstance(objectName, false,
													includeClassOrigin,
													propertyList, dn));
							}
						}
					}
				}
			}

			// done is reached only if nothing was thrown; the catch blocks close the iterator
			// instead.
			if (null != iter)
				iter.done();

		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;

		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Added and deleted events share handleCacheUpdate and differ only in the indication type. The
	 * isListening check drops events that arrive while no indication filter is active.
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		if (isListening())
			handleCacheUpdate(pObj, true);
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if (isListening())
			handleCacheUpdate(pObj, false);
	}

	/**
	 * Builds the instance before and after the change. The before instance comes from the
	 * SnapshotInfo passed in. The after instance comes from a fresh device lookup of the pair by
	 * its SVol. A modification indication with both is delivered only when that lookup returns
	 * exactly one record.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if (isListening()) {
			try {
				// A keyless path on the local server host and the implementation namespace, used
				// as the base for the reference and association paths built below.
				CIMObjectPath op = new CIMObjectPath(null,
						JServerProperties.getServerHost(), null,
						ProviderLibs.getImplementationNamespace(),
						"HITACHI_StorageVolume", null,
						"http://schemas.vendor.example/wbem/wsman/1/vsp");

				SnapshotInfo si = (SnapshotInfo) pObj;
				// The device is found by the serial number stored in the cached record, not by an
				// object path.
				RMIObjectMapping device = RMIObjectMapping
						.getRMIObjectMapping(si.getSerialNumber());

				// get the previous instance
				CIMObjectPath opPVol = getReference1Instrumentation()
						.generateObjectPath(op, si.getPVol());
				CIMObjectPath opSVol = getReference2Instrumentation()
						.generateObjectPath(op, si.getSVol());
				// Reference paths built from the old PVol and SVol and the old pair status give
				// the previous state of the association; propertyList is null here.
				CIMInstance prevInstance = generateInstance(op, true, true,
						null, opPVol, opSVol, si.getPairStatus());
				opSVol = null;
				opPVol = null;

				CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
				SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback,
						si.getSVol(), true);
				List<SnapshotInfo> sis = callback.getReturnValue();
				callback = null;

				// Zero or several records only log SEVERE, and no indication is sent.
				if (sis.size() == 1) {
					// get the new instance from updated cache
					SnapshotInfo newSI = sis.remove(0);
					opPVol = getReference1Instrumentation().generateObjectPath(
							op, newSI.getPVol());
					opSVol = getReference2Instrumentation().generateObjectPath(
							op, newSI.getSVol());
					CIMInstance newInst = generateInstance(op, true, true, null,
							opPVol, opSVol, newSI.getPairStatus());
					opSVol = null;
					opPVol = null;

					CIMInstance sourceInstance = newInst;

					// The helper is built on the same mHandle that later delivers the event,
					// pairing the new instance as source with the old one as previous instance.
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper
							.createInstModificationInstance(sourceInstance,
									prevInstance);

					mHandle.deliverEvent(indication, null);

				} else
					mLogger.log(
							Level.SEVERE,
							"SnapshotSynchronized.cacheItemModified retrived {0} SnapshotInfo, it should have only returned 1 for SVol {1}",
							new Object[] { sis.size(), si.getSVolDNString() });
			} catch (Throwable t) {
				// Any failure, including the cast of pObj to SnapshotInfo, is logged and
				// swallowed, so no exception from the indication work reaches the cache updater.
				mLogger.log(Level.SEVERE, "Caught exception trying to "
						+ "generate a HITACHI_StorageVolume modified "
						+ "indication instance", t);
			}
		}

	}

	/**
	 * Lists every pair on every managed device as association paths or instances.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

		Collection<RMIObjectMapping> devices = RMIObjectMapping
				.getAllRMIObjectMappings();

		try {
			for (RMIObjectMapping device : devices) {
				CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
				SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(), callback);

				Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
				SnapshotInfo pairData = null;

				while ((pairData = pairDataList.poll()) != null) {

					// Each volume is looked up again by its string form on this device. A pair
					// whose PVol or SVol is not found there is skipped and does not fail the
					// request.
					DeviceNumber pVolDN = DeviceNumber.find(pairData.getPVol()
							.getDNAsString(), device.getRMIObject());
					if (null != pVolDN) {
						DeviceNumber sVolDN = DeviceNumber.find(pairData
								.getSVol().getDNAsString(),
								device.getRMIObject());
						if (null != sVolDN) {
							CIMObjectPath opPVol = getReference1Instrumentation()
									.generateObjectPath(op, pVolDN);
							CIMObjectPath opSVol = getReference2Instrumentation()
									.generateObjectPath(op, sVolDN);

							// generateObjectPath builds the association path from the two
							// reference paths; instances also need the pair status for their state
							// properties.
							if (isObjectPath)
								iter.add(generateObjectPath(op, opPVol,
										opSVol));
							else
								iter.add(generateInstance(op, localOnly,
										includeClassOrigin, propertyList,
										opPVol, opSVol,
										pairData.getPairStatus()));
						}
					}
				}
			}

		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;

		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}

		// done sits after the try, so it is skipped whenever a catch block rethrows.
		if (null != iter)
			iter.done();
	}

	/**
	 * Expects exactly three varargs: the SystemElement path, the SyncedElement path and the
	 * Integer pair status, checked by validateVARArgs before any cast. The two reference
	 * properties are copied from the keys of the association path that generateObjectPath builds.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath objectName,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { CIMObjectPath.class,
				CIMObjectPath.class, Integer.class }, o,
				"HITACHI_SnapshotSynchronized");

		CIMObjectPath opAssoc = generateObjectPath(objectName, o[0], o[1]);
		Integer pairStatus = (Integer) o[2];

		// Mode and SyncType are fixed at UINT16_TWO and UINT16_SEVEN for every pair; the other
		// five properties follow the status. Example: status 0x248 gives SyncMaintained true,
		// CopyState UINT16_THREE, RequestedCopyState UINT16_FOUR, SyncState UINT16_TEN and
		// ProgressStatus UINT16_EIGHT.
		CIMProperty<?>[] props = {
				opAssoc.getKey("SystemElement"),
				opAssoc.getKey("SyncedElement"),

				new CIMProperty<Boolean>("SyncMaintained",
						CIMDataType.BOOLEAN_T,

						isSyncMaintained(pairStatus), false),

				new CIMProperty<UnsignedInteger16>("CopyState",
						CIMDataType.UINT16_T,

						getCopyState(pairStatus), false),

				new CIMProperty<UnsignedInteger16>("Mode",
						CIMDataType.UINT16_T,

						ProviderConstants.UINT16_TWO,

						false),

				new CIMProperty<UnsignedInteger16>("SyncType",
						CIMDataType.UINT16_T,

						ProviderConstants.UINT16_SEVEN,

						false),

				new CIMProperty<UnsignedInteger16>("RequestedCopyState",
						CIMDataType.UINT16_T,

						getRequestedCopyState(pairStatus), false),

				new CIMProperty<UnsignedInteger16>("SyncState",
						CIMDataType.UINT16_T,

						getSyncState(pairStatus), false),

				new CIMProperty<UnsignedInteger16>("ProgressStatus",
						CIMDataType.UINT16_T,

						getProgressStatus(pairStatus),

						false) };

		// The full property set is built first and then narrowed to propertyList.
		return new CIMInstance(opAssoc, props).filterProperties(propertyList);
	}

	/**
	 * First resolves both references to real volume instances. It then requires that the only pair
	 * found by the SyncedElement's DeviceID has a PVol equal to the SystemElement's DeviceID.
	 * Every failed check falls through to CIM_ERR_NOT_FOUND at the end; other errors become
	 * CIM_ERR_FAILED.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {

		try {
			CIMObjectPath opSystemElement = null, opSyncedElement = null;
			CIMInstance instSystemElement = null, instSyncedElement = null;

			String pnSystemElement = getReference1PropertyName();
			// A missing reference key leaves the path null, and the volume lookup below then
			// decides whether it can be resolved.
			opSystemElement = (opObjectName.getKey(pnSystemElement) != null) ? (CIMObjectPath) opObjectName
					.getKey(pnSystemElement).getValue() : null;

			// A WBEMException from the volume lookup is swallowed, so a missing volume ends as
			// NOT_FOUND instead of surfacing its own error.
			try {
				instSystemElement = getReference1Instrumentation()
						.getInstance(opSystemElement, false, true,
								new String[] {});
			} catch (WBEMException we) {
			}

			RMIObjectMapping device = ProviderLibs
					.getManagedDeviceFromObjectPath(opSystemElement,
							"SystemName");

			if (null != instSystemElement) {
				String pnSyncedElement = getReference2PropertyName();
				opSyncedElement = (opObjectName.getKey(pnSyncedElement) != null) ? (CIMObjectPath) opObjectName
						.getKey(pnSyncedElement).getValue() : null;

				try {
					instSyncedElement = getReference2Instrumentation()
							.getInstance(opSyncedElement, false, true,
									new String[] {});
				} catch (WBEMException we) {
				}

				if (null != instSyncedElement) {
					// Switches to the paths of the fetched instances, so DeviceID is read from the
					// stored volume rather than from the caller's key values.
					opSystemElement = instSystemElement.getObjectPath();
					opSyncedElement = instSyncedElement.getObjectPath();

					String dnStringSystemElement = null != opSystemElement
							.getKey("DeviceID") ? (String) opSystemElement
							.getKey("DeviceID").getValue() : null;

					String dnStringSyncedElement = null != opSyncedElement
							.getKey("DeviceID") ? (String) opSyncedElement
							.getKey("DeviceID").getValue() : null;

					if ((null != dnStringSystemElement)
							&& (null != dnStringSyncedElement)) {
						CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
						SnapshotInfo.getSnapshotInfo(device.getRMIObject(),
								callback, dnStringSyncedElement, true);

						Queue<SnapshotInfo> pairDataList = callback
								.getReturnValue();
						// Both zero and several records take this branch and end as NOT_FOUND.
						if (pairDataList.size() != 1) {
							mLogger.log(Level.SEVERE,
									"There is more then 1  PairData for sync'd DN: ",
									dnStringSyncedElement);
						} else {
							SnapshotInfo pd = pairDataList.poll();

							DeviceNumber pVolDN = pd.getPVol();
							// Compares the SystemElement DeviceID string with getDNAsString of the
							// pair's PVol; a pair whose PVol is another volume is treated as not
							// found.
							if ((null != pVolDN)
									&& dnStringSystemElement
											.equals(pVolDN.getDNAsString())) {
								CIMObjectPath opPVol = getReference1Instrumentation()
										.generateObjectPath(opObjectName,
												pVolDN);
								CIMObjectPath opSVol = getReference2Instrumentation()
										.generateObjectPath(opObjectName,
												pd.getSVol());

								return generateInstance(opObjectName,
										localOnly, includeClassOrigin,
										propertyList, opPVol, opSVol,
										pd.getPairStatus());
							}
						}
					}
				}
			}
		} catch (WBEMException we) {
			throw we;

		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Reached when any lookup or match above fails without an exception.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}

	/**
	 * Builds the association instance directly from the cached SnapshotInfo, without reading the
	 * device again, and wraps it in a creation indication when createEvent is true or a deletion
	 * indication when it is false.
	 */
	private <T extends Serializable> void handleCacheUpdate(T pObj,
			boolean createEvent) {
		try {
			CIMObjectPath op = new CIMObjectPath(null,
					JServerProperties.getServerHost(), null,
					ProviderLibs.getImplementationNamespace(),
					"HITACHI_SnapshotSynchronized", null,
					"http://schemas.vendor.example/wbem/wsman/1/vsp");

			SnapshotInfo si = (SnapshotInfo) pObj;
			CIMObjectPath opPVol = getReference1Instrumentation()
					.generateObjectPath(op, si.getPVol());

			CIMObjectPath opSVol = getReference2Instrumentation()
					.generateObjectPath(op, si.getSVol());

			CIMInstance sourceInstance = generateInstance(op, true, true, null,
					opPVol, opSVol, si.getPairStatus());

			IndicationHelper helper = new IndicationHelper(mHandle);
			CIMInstance indication;

			if (createEvent)
				indication = helper.createInstCreationInstance(sourceInstance);
			else
				indication = helper.createInstDeletionInstance(sourceInstance);

			mHandle.deliverEvent(indication, null);
		} catch (Throwable t) {
			// The message names added or deleted from createEvent; the error is logged and not
			// rethrown.
			mLogger.log(Level.SEVERE, "Caught exception trying to "
					+ "generate a HITACHI_SnapshotSynchronized"
					+ (createEvent ? " added" : " deleted")
					+ " indication instance", t);
		}
	}

	/**
	 * The query must equal one of three fixed texts, ignoring case only; any other text changes no
	 * flag. Registration follows a change in isListening across the call, not which flag changed.
	 * If listening was already on, enabling another query does not register again, and
	 * unregistering happens only when the call turns listening from on to off.
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		final String InstAdd = "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageSynchronized";
		final String InstDel = "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageSynchronized";
		// Matches only with the SyncState comparison clause, so a modification filter without it
		// does not switch on listening here.
		final String InstMod = "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageSynchronized AND SourceInstance.SyncState <> PreviousInstance.SyncState";
		boolean oldListenState = isListening();

		if (InstAdd.equalsIgnoreCase(query)) {
			setListen4InstAdd(startListening);
		} else if (InstDel.equalsIgnoreCase(query)) {
			setListen4InstDel(startListening);
		} else if (InstMod.equalsIgnoreCase(query)) {
			setListen4InstMod(startListening);
		}

		if (!oldListenState && isListening()) {
			// it was false before and now is true
			CacheUpdater.registerUpdateCallback(
					CacheUpdater.CallBackType.SNAPSHOT, this, null);
		} else if (oldListenState && !isListening()) {
			CacheUpdater.unregisterUpdateCallback(
					CacheUpdater.CallBackType.SNAPSHOT, this, null);
		}
	}

	/**
	 * Returns the association objects themselves rather than the far volumes. As SystemElement, a
	 * volume may head many pairs and all of them are added. As SyncedElement, results are added
	 * only when exactly one record comes back.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try {
			if ((null != assocName)
					&& ("HITACHI_SnapshotSynchronized"
							.equalsIgnoreCase(assocName.getObjectName()))) {

				// for SystemElement, there can be many associations
				if ((objectName.getObjectName()
						.equalsIgnoreCase("HITACHI_StorageVolume"))
						&& ((null == role) || (role
								.equalsIgnoreCase("SystemElement")))) {
					if (getReference1Instrumentation().instanceExists(
							objectName)) {
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"SystemName");

						CIMProperty<?> cpDeviceID = objectName
								.getKey("DeviceID");
						if (null != cpDeviceID) {
							String deviceNum = (String) cpDeviceID.getValue();

							CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
							SnapshotInfo.getSnapshotInfo(device.getRMIObject(),
									callback, deviceNum, false);

							Queue<SnapshotInfo> pairDataList = callback
									.getReturnValue();
							SnapshotInfo pairData = null;
							while ((pairData = pairDataList.poll()) != null) {
								DeviceNumber pVolDN = pairData.getPVol();
								// Records missing either volume are skipped instead of producing a
								// partial reference.
								if (null != pVolDN) {
									DeviceNumber sVolDN = pairData.getSVol();
									if (null != sVolDN) {
										CIMObjectPath opPVol = getReference1Instrumentation()
												.generateObjectPath(objectName,
														pVolDN);
										CIMObjectPath opSVol = getReference2Instrumentation()
												.generateObjectPath(objectName,
														sVolDN);

										// The same reference paths feed either the association
										// path alone or a full instance that also needs the pair
										// status.
										if (isObjectPath)
											iter.add(generateObjectPath(
													objectName, opPVol, opSVol));
										else
											iter.add(generateInstance(
													objectName,
													false,
													includeClassOrigin,
													propertyList,
													opPVol,
													opSVol,
													pairData.getPairStatus()));
									}
								}
							}
						}
					}
				}
				if ((objectName.getObjectName()
						.equalsIgnoreCase("HITACHI_StorageVolume"))
						&& ((null == role) || (role
								.equalsIgnoreCase("SyncedElement")))) {
					if (getReference2Instrumentation().instanceExists(
							objectName)) {
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"SystemName");

						CIMProperty<?> cpDeviceID = objectName
								.getKey("DeviceID");
						if (null != cpDeviceID) {
							String deviceNum = (String) cpDeviceID.getValue();

							CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
							SnapshotInfo.getSnapshotInfo(device.getRMIObject(),
									callback, deviceNum, true);

							Queue<SnapshotInfo> pairDataList = callback
									.getReturnValue();

							// for SyncElement, there can only be one association
							if (pairDataList.size() == 1) {
								SnapshotInfo pd = pairDataList.poll();

								DeviceNumber pVolDN = pd.getPVol();
								if (null != pVolDN) {
									DeviceNumber sVolDN = pd.getSVol();
									if (null != sVolDN) {
										CIMObjectPath opPVol = getReference1Instrumentation()
												.generateObjectPath(objectName,
														pVolDN);
										CIMObjectPath opSVol = getReference2Instrumentation()
												.generateObjectPath(objectName,
														sVolDN);

										if (isObjectPath)
											iter.add(generateObjectPath(
													objectName, opPVol, opSVol));
										else
											iter.add(generateInstance(
													objectName,
													false,
													includeClassOrigin,
													propertyList,
													opPVol,
													opSVol,
													pd.getPairStatus()));
									}
								}
							}
						}
					}
				}
			}

			// As in assocEnumerate, done runs only on success, and an unknown association name
			// still returns an empty, completed iterator.
			if (null != iter)
				iter.done();

		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;

		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}
}
