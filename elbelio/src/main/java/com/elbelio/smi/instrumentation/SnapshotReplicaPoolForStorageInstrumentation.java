/*
 * Serves a CIM association that links storage volumes (Antecedent) to QS-type thin pools used as
 * snapshot pools (Dependent). It answers associator, reference, enumerate and getInstance requests
 * by reading snapshot pair records from each managed device. From a volume, it finds the volume's
 * DeviceNumber, takes the first pair record and finds the pool named there. From a pool, it reads
 * every pair record of that pool and emits each pair's S-VOL. Full enumeration walks every
 * device's pools, and a device with more than one pool is split across WorkerThread tasks that
 * share one Wait4ProcessTasks counter and one per-device iterator. Results go into a
 * CustomCloseableIterator, which is ended with done(), or with setException and close on failure.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class SnapshotReplicaPoolForStorageInstrumentation extends
		BaseAssocInstrumentation {

	/**
	 * Task that handles one pool during enumerate and writes association results into the iterator
	 * shared by all workers of the same device. Any failure is wrapped as CIM_ERR_FAILED, stored
	 * on that iterator, and raises the stop flag so workers that start later skip their work.
	 */
	private class WorkerThread implements Task {
		private final ThinPool tp;
		private final Wait4ProcessTasks theTask;
		private final CustomCloseableIterator<?> callBack;
		private final CIMObjectPath op;
		private final boolean localOnly;
		private final boolean includeClassOrigin;
		private final String[] propertyList;
		private final boolean isObjectPath;

		public WorkerThread(final CustomCloseableIterator<?> callback,
				final ThinPool tp, final Wait4ProcessTasks task,
				final CIMObjectPath op, final boolean localOnly,
				final boolean includeClassOrigin, final String[] propertyList,
				final boolean isObjectPath) {
			this.tp = tp;
			this.callBack = callback;
			this.theTask = task;
			this.op = op;
			this.localOnly = localOnly;
			this.includeClassOrigin = includeClassOrigin;
			this.propertyList = propertyList;
			this.isObjectPath = isObjectPath;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void doTask() {
			WBEMException we;
			try {
				// A worker that finds the stop flag already raised does nothing, but the finally
				// block still counts it as processed.
				if (!theTask.shouldStop()) {
					// The worker holds only the ThinPool, so the device mapping is found by the
					// pool's serial number. The -1 pool ID is not used because tp is non-null, and
					// isAssocCall false makes the worker produce association objects rather than
					// bare volumes.
					final RMIObjectMapping device = RMIObjectMapping
							.getRMIObjectMapping(this.tp.getSerialNumber());
					getStorageVolumesFromSnapshotPool(device.getRMIObject(),
							this.callBack, this.op, this.localOnly,
							this.includeClassOrigin, this.propertyList,
							this.isObjectPath, this.tp, (short) -1, false);
				}
			} catch (final Exception e) {
				if (e instanceof WBEMException)
					we = (WBEMException) e;
				else
					we = new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Exception while processing items", null, e);
				this.callBack.setException(we);
				this.theTask.setStop(true);
			} finally {
				// taskProcessed runs for every worker, whether it failed or skipped, so the count
				// set to the number of pools can be reached. done() is called only when
				// shouldStop() reports true after this worker has counted itself.
				this.theTask.taskProcessed();
				if (this.theTask.shouldStop())
					this.callBack.done();
			}
		}
	}

	/**
	 * Sets StorageVolume as reference 1 (Antecedent) and SnapshotPool as reference 2 (Dependent),
	 * and fetches the shared instrumentation instance for each side by its class name.
	 */
	protected SnapshotReplicaPoolForStorageInstrumentation() {
		super("HITACHI_SnapshotReplicaPoolForStorage", // associationClassName
				"HITACHI_StorageVolume", // reference1ClassName
				"Antecedent", // reference1PropertyName
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"),
				"HITACHI_SnapshotPool", // reference2ClassName
				"Dependent", // reference2PropertyName
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation") // reference2Instrumentation
		);
	}

	/**
	 * Returns the objects on the far side of the association from objectName. If assocName names
	 * another class, or no branch matches, nothing is added and iter is just marked done. A null
	 * role or resultRole matches either side.
	 */
	@Override
	public void assocEnumerate(final CustomCloseableIterator<?> iter,
			final CIMObjectPath assocName, final CIMObjectPath objectName,
			final String resultClass, final String role,
			final String resultRole, final boolean includeClassOrigin,
			final String[] propertyList, final String filterQueryLanguage,
			final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath, final boolean shouldTestInst)
			throws WBEMException {
		try {
			if (null != assocName
					&& "HITACHI_SnapshotReplicaPoolForStorage"
							.equalsIgnoreCase(assocName.getObjectName())) {
				// Volume side: role must be Antecedent and resultRole Dependent, when they are
				// given.
				if (objectName.getObjectName().equalsIgnoreCase(
						this.getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference2PropertyName()))) {
					// A volume that does not exist gives an empty result, not an error.
					if (this.getReference1Instrumentation().instanceExists(
							objectName)) {
						/*
						 * This can be pretty slow. Find the device and then use
						 * the DeviceNumber.
						 */
						final RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"SystemName");
						// If the DeviceID key is absent, getKey returns null and the dereference
						// below throws, which is reported as CIM_ERR_FAILED.
						final CIMProperty<?> cpDevID = objectName
								.getKey("DeviceID");
						final String strDevID = (String) cpDevID.getValue();
						final DeviceNumber dn = DeviceNumber.find(strDevID,
								device.getRMIObject());
						if (dn != null) {
							CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
							SnapshotInfo.getSnapshotInfo(device.getRMIObject(),
									callback, dn, true);
							List<SnapshotInfo> pairDataList = callback
									.getReturnValue();
							// Only the first pair record is used, so a volume maps to at most one
							// pool here.
							if (!pairDataList.isEmpty()) {
								final SnapshotInfo pairData = pairDataList
										.get(0);
								pairDataList = null;
								final ThinPool tp = ThinPool.find(
										device.getRMIObject(),
										pairData.getPoolID(),
										ThinPool.ThinPoolType.QS);
								if (tp != null) {
									// isObjectPath chooses between the pool's path and the full
									// pool instance. The instance is always built with localOnly
									// false.
									if (isObjectPath) {
										final CIMObjectPath retOP = getReference2Instrumentation()
												.generateObjectPath(objectName,
														tp);
										if (null != retOP) {
											iter.add(retOP);
										}
									} else {
										final CIMInstance ret = this
												.getReference2Instrumentation()
												.generateInstance(objectName,
														false, includeClassOrigin,
														propertyList, tp);
										if (null != ret) {
											iter.add(ret);
										}
									}
								} else {
									mLogger.info("Could not find a snapshot pool with ID: "
											+ pairData.getPoolID());
								}
							} else {
								mLogger.info("Could not find SnapshotInfo for "
										+ dn.getDNAsString());
							}
						} else {
							mLogger.info("Could not find a DeviceNumber with ID: "
									+ strDevID);
						}

					}
				} else if (objectName
						.getObjectName()
						.equalsIgnoreCase(this.getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference1PropertyName()))
						&& this.getReference2Instrumentation().instanceExists(
								objectName)) {
					// Pool side: role must be Dependent and resultRole Antecedent, and the pool
					// must exist. The device is resolved from the pool's InstanceID key.
					final RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									"InstanceID");
					final CIMProperty<?> cpPoolID = objectName
							.getKey("InstanceID");
					final String strPoolID = (String) cpPoolID.getValue();
					// The pool number is the end part of InstanceID, as returned by getEndString
					// for ID_SEPERATOR_AS_CHAR, parsed as a short. Text that is not numeric or is
					// out of range throws NumberFormatException, which becomes CIM_ERR_FAILED.
					final short poolID = Short.parseShort(ProviderLibs
							.getEndString(strPoolID,
									ProviderConstants.ID_SEPERATOR_AS_CHAR));
					// isAssocCall true makes the helper emit the S-VOL volumes themselves instead
					// of association objects.
					getStorageVolumesFromSnapshotPool(device.getRMIObject(),
							iter, objectName, false, includeClassOrigin,
							propertyList, isObjectPath, null, poolID, true);
				}
			}
			// Marks the result complete on every normal exit, including when no branch matched.
			if (null != iter) {
				iter.done();
			}
		} catch (final WBEMException we) {
			// The error is stored on the iterator and the iterator closed before rethrowing, so a
			// consumer reading it also sees the failure.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final Throwable th) {
			// Any other Throwable, runtime errors included, is wrapped as CIM_ERR_FAILED with the
			// original as cause.
			final WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Lists every association instance across all managed devices, whatever the filter query says.
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter,
			final CIMObjectPath op, final boolean localOnly,
			final boolean includeClassOrigin, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath,
			final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo)
			throws WBEMException {
		// Since there really isn't any specific query syntax that would
		// allow the user to specify the Snapshot Pools and Storage Volumes,
		// just enumerate all of them.
		final Collection<RMIObjectMapping> devices = RMIObjectMapping
				.getAllRMIObjectMappings();
		final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(
				devices.size());
		try {
			for (final RMIObjectMapping device : devices) {
				/*
				 * Might as well do a full enumeration for Thin Pools, since we
				 * need to go through each Pool anyway.
				 */
				CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
				// Pools are gathered into a queue first, so their count decides how the device is
				// handled.
				ThinPool.getThinPools(device.getRMIObject(), callback, (short) -1, ThinPool.ThinPoolType.QS);
				Queue<ThinPool> tps = callback.getReturnValue();
				callback = null;
				final int numTPs = tps.size();
				// Example: three pools give one device iterator, Wait4ProcessTasks(3) and three
				// queued workers. One pool is handled inline, writing straight into iter. Zero
				// pools add nothing for that device.
				if (numTPs > 1) {
					final CustomCloseableIterator<?> deviceIter;
					// The element type of the per-device iterator follows isObjectPath and
					// refInfo, as decided by isReturnIteratorForObjectPath. The same decision is
					// passed to processMultipleIterators below.
					if (ProviderLibs
							.isReturnIteratorForObjectPath(isObjectPath, refInfo))
						deviceIter = new CustomCloseableIterator<CIMObjectPath>();
					else
						deviceIter = new CustomCloseableIterator<CIMInstance>();
					iterList.add(deviceIter);
					final Wait4ProcessTasks task = new Wait4ProcessTasks(numTPs);
					ThinPool tp;
					// poll empties the queue, so each pool goes to exactly one worker.
					while (null != (tp = tps.poll())) {
						final WorkerThread worker = new WorkerThread(deviceIter,
								tp, task, op, localOnly, includeClassOrigin,
								propertyList, isObjectPath);
						ProcessTask.addTask(worker);
					}
				} else if (numTPs == 1) {
					getStorageVolumesFromSnapshotPool(device.getRMIObject(),
							iter, op, localOnly, includeClassOrigin,
							propertyList, isObjectPath, tps.poll(), (short) -1, false);
				}
			}
			/*
			 * Process the list once all iterators are filled.
			 */
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs
					.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (final WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final Throwable th) {
			// When iter is null, a non-WBEM Throwable is not rethrown, and the method returns
			// normally.
			if (null != iter) {
				final WBEMException we = new WBEMException(
						WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				iter.setException(we);
				iter.close();
				throw we;
			}
		} finally {
			// Marks iter done unless a catch block already closed it. This also runs after the
			// success path.
			if (null != iter && !iter.isClosed())
				iter.done();
		}
	}

	/**
	 * Confirms that one association instance exists, given its two reference keys, and builds it.
	 * Each side is looked up on its own, and then the volume's pair record must point at the given
	 * pool.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public CIMInstance getInstance(final CIMObjectPath opObjectName,
			final boolean localOnly, final boolean includeClassOrigin,
			final String[] propertyList) throws WBEMException {
		try {
			/*
			 * Split the op into Ant and Dep and look each of them up
			 * independently of the other.
			 */
			// Ant
			final String pnStorageVolume = getReference1PropertyName();
			// A missing Antecedent key leaves a null path, which is passed on to the volume
			// instrumentation's getInstance.
			CIMObjectPath opStorageVolume = (opObjectName
					.getKey(pnStorageVolume) != null) ? (CIMObjectPath) opObjectName
					.getKey(pnStorageVolume).getValue()
					: null;
			CIMInstance instStorageVolume = null;
			try {
				instStorageVolume = this.getReference1Instrumentation()
						.getInstance(opStorageVolume, false, true, null);
			} catch (final WBEMException we) {
				// Only CIM_ERR_NOT_FOUND is tolerated here, which leads to the NOT_FOUND thrown at
				// the end. Any other error propagates.
				if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND)
					throw we;
			}
			if (null != instStorageVolume) {
				// Found the StorageVolume. Now Lookup the Snapshot Pool.
				final RMIObjectMapping device = ProviderLibs
						.getManagedDeviceFromObjectPath(opStorageVolume,
								"SystemName");
				// Dep
				final String pnSnapshotPool = this.getReference2PropertyName();
				final CIMObjectPath opSnapshotPool = (opObjectName
						.getKey(pnSnapshotPool) != null) ? (CIMObjectPath) opObjectName
						.getKey(pnSnapshotPool).getValue()
						: null;
				CIMInstance instSnapshotPool = null;
				// Any error while looking up the pool is ignored and treated like a missing pool.
				try {
					instSnapshotPool = this.getReference2Instrumentation()
							.getInstance(opSnapshotPool, false, true, null);
				} catch (final WBEMException we) {
				}
				if (null != instSnapshotPool) {
					/*
					 * Both the StorageVolume and the SnapshotPool were found;
					 * look up the PairData of the StorageVolume.
					 */
					opStorageVolume = instStorageVolume.getObjectPath();
					final String cpvDeviceID = (String) instStorageVolume
							.getPropertyValue("DeviceID");
					CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
					SnapshotInfo.getSnapshotInfo(device.getRMIObject(),
							callback, cpvDeviceID, false);
					Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
					/*
					 * This should return only 1 pair, but sometimes it is
					 * possible it could return more than one.
					 */
					if (pairDataList.size() == 1) {
						// With exactly one pair, its pool ID as decimal text must equal
						// getEndString of the pool's InstanceID, or NOT_FOUND is thrown. For
						// example, pool ID 5 matches only if that end string is "5".
						final SnapshotInfo pd = pairDataList.poll();
						final String pairDataPoolID = String.valueOf(pd
								.getPoolID());
						final String cpvInstanceID = (String) instSnapshotPool
								.getPropertyValue("InstanceID");
						final String poolID = (null != cpvInstanceID) ? ProviderLibs
								.getEndString(cpvInstanceID) : null;

						if (!pairDataPoolID.equals(poolID)) {
							throw new WBEMException(
									WBEMException.CIM_ERR_NOT_FOUND,
									opObjectName.toString());
						}
					} else {
						// Reached with zero or several pair records. No pool check is made, and
						// the instance is still returned below.
						mLogger.log(Level.SEVERE,
								"There is more then 1  PairData for PVol: ",
								cpvDeviceID);
					}
					// The result uses the object paths of the found instances, not the reference
					// values passed in, and filterProperties trims it to propertyList.
					final CIMInstance instReturn = this.generateInstance(
							opObjectName, localOnly, includeClassOrigin,
							propertyList, instStorageVolume.getObjectPath(),
							instSnapshotPool.getObjectPath());
					return instReturn.filterProperties(propertyList);
				}
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}
		// Reached when either the volume or the pool was not found.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
				opObjectName.toString());
	}

	/**
	 * Emits one result for each pair record of a pool whose S-VOL is set. The pool is either
	 * passed in as tPool or looked up by tPoolID. With isAssocCall true it emits the volumes
	 * themselves; otherwise it emits association paths or instances. Exceptions go to the caller.
	 */
	private void getStorageVolumesFromSnapshotPool(RMIObjectCache objCache,
			CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList,
			boolean isObjectPath, ThinPool tPool, short tPoolID, boolean isAssocCall) throws Exception {
		ThinPool tp;
		if (null == tPool) { // no pool passed in, look it up by its ID
			// The lookup may fail; that case is logged below and nothing is emitted.
			tp = ThinPool.find(objCache, tPoolID, ThinPool.ThinPoolType.QS);
		} else {
			tp = tPool;
		}
		if (tp != null) {
			// The pool's path is built once and reused for every pair.
			final CIMObjectPath opSnapshotPool = this
					.getReference2Instrumentation().generateObjectPath(op, tp);
			CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
			// Pair records are fetched by pool ID, so each record here belongs to this pool.
			SnapshotInfo.getSnapshotInfo(objCache, callback, tp.getPoolID(), true);
			Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
			SnapshotInfo pairData;
			while (((pairData = pairDataList.poll()) != null)) {
				DeviceNumber sVolDN = pairData.getSVol();
				// Pairs with no S-VOL are skipped.
				if (null != sVolDN) {
					/*
					 * Generate the StorageVolume for the S-VOL of the pair.
					 */
					final CIMObjectPath opStorageVolume = this
							.getReference1Instrumentation()
							.generateObjectPath(op, sVolDN);
					if (isObjectPath) {
						final CIMObjectPath retOP;
						if (!isAssocCall) {
							retOP = this.generateObjectPath(op, opStorageVolume,
									opSnapshotPool);
						} else {
							retOP = opStorageVolume;
						}
						if (null != retOP) {
							iter.add(retOP);
						}
					} else {
						final CIMInstance ret;
						if (!isAssocCall) {
							ret = this.generateInstance(op, localOnly,
									includeClassOrigin, propertyList,
									opStorageVolume, opSnapshotPool);
						} else {
							ret = this.getReference1Instrumentation()
									.generateInstance(op, localOnly,
											includeClassOrigin, propertyList,
											sVolDN);
						}
						if (null != ret) {
							iter.add(ret);
						}
					}
				}
			} // while PairDataList
		} else {
			// Reached only after a failed lookup by ID, so tPoolID is the ID that was searched.
			mLogger.info("Could not find a Snapshot pool with ID: "
					+ tPoolID);
		}
	}

	/**
	 * Returns the association objects that reference objectName. It follows the same two sides as
	 * assocEnumerate, but ignores result roles and always emits association paths or instances.
	 */
	@Override
	public void refEnumerate(final CustomCloseableIterator<?> iter,
			final CIMObjectPath assocName, final CIMObjectPath objectName,
			final String role, final boolean includeClassOrigin,
			final String[] propertyList, final String filterQueryLanguage,
			final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath) throws WBEMException {
		try {
			if (null != assocName
					&& "HITACHI_SnapshotReplicaPoolForStorage"
							.equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(
						this.getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))) {
					if (this.getReference1Instrumentation().instanceExists(
							objectName)) {
						/*
						 * This can be pretty slow. Find the device and then use
						 * the DeviceNumber.
						 */
						final RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"SystemName");
						final CIMProperty<?> cpDevID = objectName
								.getKey("DeviceID");
						final String strDevID = (String) cpDevID.getValue();
						final DeviceNumber dn = DeviceNumber.find(strDevID,
								device.getRMIObject());
						if (dn != null) {
							CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
							SnapshotInfo.getSnapshotInfo(device.getRMIObject(),
									callback, dn, true);
							List<SnapshotInfo> pairDataList = callback
									.getReturnValue();
							if (!pairDataList.isEmpty()) {
								final SnapshotInfo pairData = pairDataList.get(0);
								final ThinPool tp = ThinPool.find(
										device.getRMIObject(),
										pairData.getPoolID(),
										ThinPool.ThinPoolType.QS);
								if (tp != null) {
									// Copies every part of the given path, so the Antecedent
									// reference matches the caller's path rather than a
									// regenerated one.
									final CIMObjectPath opStorageVolume = new CIMObjectPath(
											objectName.getScheme(),
											objectName.getHost(),
											objectName.getPort(),
											objectName.getNamespace(),
											objectName.getObjectName(),
											objectName.getKeys(),
											objectName.getXmlSchemaName());
									final CIMObjectPath opSnapshotPool = this
											.getReference2Instrumentation()
											.generateObjectPath(objectName, tp);
									if (isObjectPath) {
										final CIMObjectPath retOP = this
												.generateObjectPath(objectName,
														opStorageVolume,
														opSnapshotPool);
										if (null != retOP) {
											iter.add(retOP);
										}
									} else {
										final CIMInstance ret = this
												.generateInstance(objectName,
														false, includeClassOrigin,
														propertyList,
														opStorageVolume,
														opSnapshotPool);
										if (null != ret) {
											iter.add(ret);
										}
									}
								} else {
									mLogger.info("Could not find a snapshot pool with ID: "
											+ pairData.getPoolID());
								}
							} else {
								// Logged when the volume has no pair record. A missing
								// DeviceNumber logs nothing on this path.
								mLogger.info("Could not find a DeviceNumber with ID: "
										+ strDevID);
							}
						}
					}
				} else if (objectName
						.getObjectName()
						.equalsIgnoreCase(this.getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& this.getReference2Instrumentation().instanceExists(
								objectName)) {
					final RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									"InstanceID");
					final CIMProperty<?> cpPoolID = objectName
							.getKey("InstanceID");
					final String strPoolID = (String) cpPoolID.getValue();
					final short poolID = Short.parseShort(ProviderLibs
							.getEndString(strPoolID,
									ProviderConstants.ID_SEPERATOR_AS_CHAR));
					// isAssocCall false makes the helper emit one association object per S-VOL.
					getStorageVolumesFromSnapshotPool(device.getRMIObject(),
							iter, objectName, false, includeClassOrigin,
							propertyList, isObjectPath, null, poolID, false);
				}
			}
			if (null != iter) {
				iter.done();
			}
		} catch (final WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final Throwable th) {
			final WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			// Unlike the other methods, unexpected Throwables are also logged at SEVERE here
			// before being reported.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
