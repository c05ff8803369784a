package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;
import com.elbelio.smi.common.ThinPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Implements the HITACHI_AllocatedFromSnapshotPool association, with HITACHI_SnapshotPool as
 * Antecedent and HITACHI_StorageVolume as Dependent. Only QS pools and the volumes of their pairs
 * take part.
 */
public final class AllocatedFromSnapshotPoolInstrumentation extends BaseAssocInstrumentation {

	private final static String CCN_HITACHI_ALLOCATEDFROMSNAPSHOTPOOL = "HITACHI_AllocatedFromSnapshotPool";

	private final static String CCN_ANTECEDENT = "HITACHI_SnapshotPool";
	private final static String CCN_DEPENDENT = "HITACHI_StorageVolume";

	/**
	 * IteratorCallbackIMPL instance to handle enumerating a snapshotpools and
	 * get its associated storage volumes
	 * 
	 * @param <E>
	 *            The parameterized ThinPool type
	 */
	private class CallbackHandler<E extends ThinPool> extends IteratorCallbackIMPL<E> {
		private CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
				CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		/**
		 * Returning false stops the pool enumeration once this device's iterator has been closed.
		 */
		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			if (!mIter.isClosed()) {
				try {
					ThinPool tp = item;

					// Passing false builds association instances linking the pool to each volume,
					// as a plain enumerate expects.
					getStorageVolumesFromSnapshotPool(mIter, mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList,
							mIsObjectPath, tp.getPoolID(), false, tp.getSerialNumber());
				} catch (Throwable t) {
					// An error is not thrown out of the callback. It is stored on the per-device
					// iterator and the iterator is closed, so later pools return false and the
					// consumer sees the failure.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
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
	 * Constructor for AllocatedFromSnapshotPoolInstrumentation class.  Sets up
	 * the assoc and ref instrumentation for the this association
	 */
	protected AllocatedFromSnapshotPoolInstrumentation() {
		super(CCN_HITACHI_ALLOCATEDFROMSNAPSHOTPOOL, CCN_ANTECEDENT, "Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"),
				CCN_DEPENDENT, "Dependent", BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			boolean shouldTestInst) throws WBEMException {
		/*
		 * Antecedent- SnapshotPool, Dependent- StorageVolume (DEVN of QSVOLs).
		 */
		try {
			boolean needToCloseIter = true;
			if (null != assocName
					&& CCN_HITACHI_ALLOCATEDFROMSNAPSHOTPOOL.equalsIgnoreCase(assocName.getObjectName())) {
				/* Returning info about the Antecedent, which is SnapshotPool */
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {

					// When shouldTestInst is false the caller has already vouched for the object,
					// and the existence check is skipped.
					if (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName)) {
						/*
						 * Get the pool ID of the SnapshotPool from the
						 * InstanceID property
						 */
						CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
						// The InstanceID holds a device serial, then the separator, then the pool
						// ID. Only the last segment is the pool, so an end of "5" gives pool 5. An
						// end such as "40000" is outside the short range and throws
						// NumberFormatException, which the catch below turns into CIM_ERR_FAILED.
						String strPoolID = (String) cpPoolID.getValue();

						String deviceSerial = ProviderLibs.getAllButEndString(strPoolID,
								ProviderConstants.ID_SEPERATOR_AS_CHAR);

						short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID,
								ProviderConstants.ID_SEPERATOR_AS_CHAR));

						// Passing true makes the helper return the StorageVolumes themselves, as
						// an Associators call expects, not the association instances.
						getStorageVolumesFromSnapshotPool(iter, objectName, false, includeClassOrigin, propertyList,
								isObjectPath, poolID, true, ProviderLibs.getSerialFromString(deviceSerial));
					}
				}
				/* Returning info about the Dependent, which is StorageVolume */
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {

					/* Are we working with an instance of the passed in StorageVolume (DEVN) reference. */
					if (!shouldTestInst || getReference2Instrumentation().instanceExists(objectName)) {

						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
								"SystemName");

						CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
						String strDevID = (String) cpDevID.getValue();

						/* First get the DeviceNumber object for the StorageVolume */
						DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
						if (null != dn) {

							// Only QS V-VOLs are allocated from a snapshot pool
							if (dn.isQSVvol()) {
								// Now get information about the snapshot pool
								// of the StorageVolume
								CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
								SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, dn, true);

								List<SnapshotInfo> pairDataList = callback.getReturnValue();

								/* There should only be one PairData */
								if (!pairDataList.isEmpty()) {
									// Only the first pair is used to find the pool.
									SnapshotInfo pairData = pairDataList.get(0);

									ThinPool tp = ThinPool.find(device.getRMIObject(), pairData.getPoolID(),
											ThinPool.ThinPoolType.QS);

									if (null != tp) {
										if (isObjectPath) {
											CIMObjectPath retOP = getReference1Instrumentation().generateObjectPath(
													objectName, tp);
											if (null != retOP) {
												iter.add(retOP);
											}
										} else {
											CIMInstance ret = getReference1Instrumentation().generateInstance(
													objectName, false, includeClassOrigin, propertyList, tp);
											if (null != ret) {
												iter.add(ret);
											}
										}
									} else {
										mLogger.info("Could not find a snapshot pool with ID: " + pairData.getPoolID());
									}
								}
							} else {
								mLogger.info("Specified StorageVolume is not a QSVVol: " + objectName);
							}
						} else {
							mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);
						}
					}
				}
			}

			// done() is also reached when nothing matched, so the caller gets an empty result
			// rather than an error.
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// The exception is both stored on the iterator for its consumer and rethrown to the
			// caller.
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
		}
	}

	/**
	 * Calculates the SpaceConsumed property for the instance passed into this
	 * method.
	 * 
	 * @param objectName
	 *            CIMObjectPath that may have a InstanceID property that needs
	 *            to beused to calculate the space consumed of the Snapshot pool
	 *            CIMObjectPath
	 * @return UnsignedInteger64 containing the new value of SpaceConsumed
	 * @throws WBEMException
	 *             If there is an error calculating the space consumed or can't
	 *             find the needed SnapshotPool ThinPool object
	 */
	private UnsignedInteger64 calcCTPSpaceConsumed(CIMObjectPath objectName) throws WBEMException {

		/*
		 * Get the pool ID of the SnapshotPool from the InstanceID property
		 */
		CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
		String strPoolID = (String) cpPoolID.getValue();

		short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

		// Now look up the QS pool with that ID
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
		// The device is resolved from the InstanceID key. A missing pool throws, which makes
		// generateInstance fail for that pair.
		ThinPool tp = ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.QS);

		if (null == tp) {
			throw new WBEMException("No QS pool with ID: " + poolID);
		}

		return ProviderLibs.calcCTPRMS4Snapshot(tp, false);
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

		CustomCloseableIterator<?> deviceIter;
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {
			// One iterator per managed device is filled by the callback. processMultipleIterators
			// merges them all into iter.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices) {
				// The element type of each iterator follows isObjectPath and refInfo, matching
				// what processMultipleIterators is told.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);

				// Create the callback object for returning iterator result
				CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(deviceIter, isObjectPath, refInfo,
						op, localOnly, includeClassOrigin, propertyList);

				// Enumerate the device's thin pools through the callback
				ThinPool.getThinPools(device.getRMIObject(), callback, (short) -1, false);
			}

			ProviderLibs.processMultipleIterators(iter, iterList,
					ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			if (null != iter) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				iter.setException(we);
				iter.close();

				throw we;
			}
		} finally {
			// After an error iter is already closed, so done() is called only on success.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath opObjectName, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, Object... o) throws Exception {
		CIMInstance ret = null;
		CIMObjectPath opAssoc = generateObjectPath(opObjectName, o);
		CIMProperty<?>[] keys = opAssoc.getKeys();
		// o[0] must be the SnapshotPool object path, since SpaceConsumed is computed from the
		// pool. Every association instance of one pool therefore carries the same value.
		UnsignedInteger64 spaceConsumed = calcCTPSpaceConsumed((CIMObjectPath) o[0]);
		// keys[0] and keys[1] are the two references that generateObjectPath put on the path.
		// SpaceConsumed is added after them, and filterProperties then trims the result to
		// propertyList.
		CIMProperty<?>[] props = { keys[0], keys[1],
				new CIMProperty<UnsignedInteger64>("SpaceConsumed", CIMDataType.UINT64_T, spaceConsumed, false), };

		ret = new CIMInstance(opAssoc, props).filterProperties(propertyList);
		return ret;
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {

		try {
			String pnStorageVolume = getReference2PropertyName();
			// A missing reference key leaves the path null, and the lookup below then treats that
			// end as not found.
			CIMObjectPath opStorageVolume = opObjectName.getKey(pnStorageVolume) != null ? (CIMObjectPath) opObjectName
					.getKey(pnStorageVolume).getValue() : null;

			CIMInstance instStorageVolume = null;
			// A failed lookup of either end counts as absence and leads to the CIM_ERR_NOT_FOUND
			// at the end of the method.
			try {
				instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, false, true, null);
			} catch (WBEMException we) {
			}
			if (null != instStorageVolume) {
				String pnSnapshotPool = getReference1PropertyName();
				CIMObjectPath opSnapshotPool = opObjectName.getKey(pnSnapshotPool) != null ? (CIMObjectPath) opObjectName
						.getKey(pnSnapshotPool).getValue() : null;

				CIMInstance instSnapshotPool = null;
				try {
					instSnapshotPool = getReference1Instrumentation().getInstance(opSnapshotPool, false, true, null);
				} catch (WBEMException we) {
				}
				if (null != instSnapshotPool) {
					/*
					 * Get the device number for when we try to get its pair
					 * data.
					 */
					opStorageVolume = instStorageVolume.getObjectPath();
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume,
							"SystemName");

					String cpvDeviceID = (String) instStorageVolume.getPropertyValue("DeviceID");
					CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
					SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, cpvDeviceID, true);

					Queue<SnapshotInfo> pairDataList = callback.getReturnValue();

					// An instance is built only when the volume has exactly one pair. An empty or
					// larger list falls through to CIM_ERR_NOT_FOUND.
					if (pairDataList.size() != 1) {
						mLogger.log(Level.SEVERE, "There is more then 1  PairData for sync'd DN: ", cpvDeviceID);
					} else {
						SnapshotInfo pd = pairDataList.poll();

						String pairDataPoolID = String.valueOf(pd.getPoolID());

						String cpvInstanceID = (String) instSnapshotPool.getPropertyValue("InstanceID");

						// The pool IDs are compared as strings. Pool 5 becomes "5", so an
						// InstanceID ending in "05" would not match.
						String poolID = null != cpvInstanceID ? ProviderLibs.getEndString(cpvInstanceID) : null;

						if (pairDataPoolID.equals(poolID)) {
							return this.generateInstance(opObjectName, localOnly, includeClassOrigin, propertyList,
									instSnapshotPool.getObjectPath(), instStorageVolume.getObjectPath());
						}
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached whenever any lookup or check above fails to produce an instance.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}

	/**
	 * Helper method to get the StorageVolumes associated with a specified Snapshot pool.
	 * It gets the list of QS pairs whose pool matches the <code>tPoolID</code> and
	 * creates the CIMObjectPath or CIMInstance for the S-VOL of each pair.  This method
	 * does the main part of the enumerations and of the association or reference calls.
	 * 
	 * @param iter CustomCloseableIterator<?> to return result through
	 * @param op CIMObjectPath to create returned OP from or used in the getInstance() call to create return instance from
	 * @param localOnly boolean indicating if the only properties that the caller wants properties that they want returned.
	 * @param includeClassOrigin boolean for determining if the caller wants the class origin info included in the returned instance
	 * @param propertyList String[] of the property names that the caller wants returned
	 * @param isObjectPath boolean for indicating if objectpaths or instance should be returned through the iter passed in
	 * @param tPoolID short that specifies the pool ID of the Snapshot pool
	 * @param isAssocCall boolean indicating if the passed in objectname is used in an association or reference call
	 * @param deviceSerial String containing the serial number of the device containing the SnapshotPool to be enumerated
	 * @throws Exception If problems happen during the processing
	 */
	private void getStorageVolumesFromSnapshotPool(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList, boolean isObjectPath, short tPoolID,
			boolean isAssocCall, String deviceSerial) throws Exception {
		// An unknown serial throws, while a missing pool only logs and returns nothing.
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(deviceSerial);
		if (null != device) {
			ThinPool tp = ThinPool.find(device.getRMIObject(), tPoolID, ThinPool.ThinPoolType.QS);

			if (null != tp) {
				// The pool path is built once and reused for every pair in the loop.
				CIMObjectPath opSnapshotPool = getReference1Instrumentation().generateObjectPath(op, tp);

				// Get QS pairs identified by the pool id
				CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
				SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, tp.getPoolID(), true);
		
				Queue<SnapshotInfo> pairDataList = callback.getReturnValue();					
				SnapshotInfo pairData = null;
				// poll empties the queue, so each pair is handled exactly once.
				while ((pairData = pairDataList.poll()) != null) {

					DeviceNumber sVolDN = pairData.getSVol();

					// Pairs without an S-VOL give no result.
					if (null != sVolDN) {
						CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(op, sVolDN);

						/*
						 * Create the OP that represents the SnapshotPool,
						 * StorageVolume association instance
						 */
						if (isObjectPath) {
							CIMObjectPath retOP = isAssocCall ? opStorageVolume : generateObjectPath(op,
									opSnapshotPool, opStorageVolume);
							if (null != retOP) {
								iter.add(retOP);
							}
						} else {
							// In association mode the volume is looked up again by its DN string
							// on the same device, so the instance is built from a DeviceNumber and
							// not from the pair's S-VOL entry.
							CIMInstance ret = isAssocCall ? getReference2Instrumentation().generateInstance(op,
									localOnly, includeClassOrigin, propertyList,
									DeviceNumber.find(sVolDN.getDNAsString(), device.getRMIObject())) : generateInstance(op,
									localOnly, includeClassOrigin, propertyList, opSnapshotPool, opStorageVolume);
							if (null != ret) {
								iter.add(ret);
							}
						}
					}
				}
			} else {
				mLogger.info("Could not find a Snapshot pool with ID: " + tPoolID);
			}
		} else {
			throw new WBEMException("Could not get managed device with serial: " + deviceSerial);
		}
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			if (null != assocName
					&& CCN_HITACHI_ALLOCATEDFROMSNAPSHOTPOOL.equalsIgnoreCase(assocName.getObjectName())) {
				/* Returning info about the Antecedent, which is SnapshotPool */
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {

					// Unlike assocEnumerate, the existence of the object is always checked here.
					if (getReference1Instrumentation().instanceExists(objectName)) {
						/*
						 * Get the pool ID of the SnapshotPool from the
						 * InstanceID property
						 */
						CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
						String strPoolID = (String) cpPoolID.getValue();

						String deviceSerial = ProviderLibs.getSerialFromString(strPoolID);

						short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID,
								ProviderConstants.ID_SEPERATOR_AS_CHAR));

						getStorageVolumesFromSnapshotPool(iter, objectName, false, includeClassOrigin, propertyList,
								isObjectPath, poolID, false, deviceSerial);
					}
				}
				/* Returning info about StorageVolume */
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {

					if (getReference2Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
								"SystemName");

						CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
						String strDevID = (String) cpDevID.getValue();

						// First get the DeviceNumber object for the
						// StorageVolume
						DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
						if (null != dn) {

							// Only QS V-VOLs are allocated from a snapshot pool
							if (dn.isQSVvol()) {
								// Now get information about the snapshot pool
								// of the StorageVolume
								CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
								SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, dn, true);

								List<SnapshotInfo> pairDataList = callback.getReturnValue();

								/* There should only be one PairData */
								if (!pairDataList.isEmpty()) {
									SnapshotInfo pairData = pairDataList.get(0);

									ThinPool tp = ThinPool.find(device.getRMIObject(), pairData.getPoolID(),
											ThinPool.ThinPoolType.QS);

									if (null != tp) {
										// The Dependent reference is a copy of the caller's path,
										// so the returned reference keeps the caller's keys and
										// namespace.
										CIMObjectPath depOp = new CIMObjectPath(objectName.getScheme(),
												objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
												objectName.getObjectName(), objectName.getKeys(),
												objectName.getXmlSchemaName());
										CIMObjectPath antOp = getReference1Instrumentation().generateObjectPath(
												objectName, tp);

										if (isObjectPath) {

											CIMObjectPath retOP = generateObjectPath(objectName, antOp, depOp);
											if (null != retOP) {
												iter.add(retOP);
											}
										} else {
											CIMInstance ret = generateInstance(objectName, false, includeClassOrigin,
													propertyList, antOp, depOp);
											if (null != ret) {
												iter.add(ret);
											}
										}
									} else {
										mLogger.info("Could not find a snapshot pool with ID: " + pairData.getPoolID());
									}
								}
							} else {
								mLogger.info("Specified StorageVolume is not a QSVVol: " + objectName);
							}
						} else {
							mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);
						}
					}
				}
			}
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			// Only unexpected Throwables are logged here; WBEMExceptions pass through without
			// logging.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

}
