/*
 * Holds an immutable snapshot of one program product's key license status, built from the raw
 * records that RMIObjectCache.getKeyLicenseStatus returns. cache() fetches every record once and
 * stores them grouped by a per-ID key, getProgramProductStatus serves lookups from that store or
 * falls back to a direct fetch, and modifyCachedProgramProductStatus diffs the store against a
 * fresh fetch. A direct fetch queues one WorkerThread per raw record on a shared TaskProcessor,
 * and each worker converts its record and hands it to one shared IteratorCallback. A false answer
 * from the callback, or any exception, sets the processor's stop flag so later workers skip their
 * records.
 */
package com.elbelio.smi.maintenance.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.FindMethodCallbackHandler;
import com.elbelio.smi.common.IteratorCallback;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_PPKgetKeyLicenseStatus;

public class ProgramProductStatus implements Serializable {
	/**
	 * Task that converts one raw record and passes it to the callback, sharing the stop flag and
	 * the completion count with every other worker queued on the same processor.
	 */
	private static class WorkerThread implements Task {

		private final IteratorCallback<ProgramProductStatus> mCallback;
		/**
		 * One processor is shared by all workers of a fetch, so a stop set by one worker is seen
		 * by the rest.
		 */
		private final TaskProcessor mTheTask;
		private final Robj_interface_PPKgetKeyLicenseStatus mTheVal;
		private final String mPPID;

		public WorkerThread(IteratorCallback<ProgramProductStatus> callback,
				Robj_interface_PPKgetKeyLicenseStatus val, String pID,
				TaskProcessor pTheTask) {
			mCallback = callback;
			mTheVal = val;
			mPPID = pID;
			mTheTask = pTheTask;
		}

		/**
		 * A record is skipped if the stop flag is already set. A false return means the callback
		 * wants no more items, so stop is set. Any Throwable is wrapped in a CIM_ERR_FAILED
		 * WBEMException unless it already is one, reported to the callback, and also sets stop.
		 */
		public void doTask() {
			try {
				if (!mTheTask.shouldStop()) {
					boolean ret = processKeyLicenseStatus(mCallback, mTheVal,
							mPPID);
					if (!ret) {
						mTheTask.setStop(true);
					}
				}
			} catch (Throwable e) {
				WBEMException we;
				if (e instanceof WBEMException) {
					we = (WBEMException) e;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Exception while processing items", null, e);
				}
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {
				// Runs for skipped, failed and successful work alike, so the count still drops for
				// every worker; when taskDone() returns below one, the callback's done() is called
				// to end delivery.
				int counter = mTheTask.taskDone();
				if (counter < 1) {
					mCallback.done();
				}
			}
		}
	}

	private static final long serialVersionUID = 1860842277377012293L;

	/**
	 * Array class used as the type key for the cache store and as the type of every array it
	 * returns.
	 */
	private static final Class<ProgramProductStatus[]> clz = ProgramProductStatus[].class;
	private static final Logger mLogger = Logger
			.getLogger("com.elbelio.smis.logger.provider");
	private final String mPPID;
	private final String mPPName;
	private final int mAccountType;
	private final boolean mInstall;
	private final int mKeyType;
	private final int mPermittedSize;
	private final long mUserSize;
	private final long mMeterCap;
	private final int mDetailStatus;
	private final int mOverTerm;
	private final int mRemainingTerm;
	private final int mScreenStatus;

	/**
	 * The key comes only from the product ID, so records sharing an ID are filed under the same
	 * key.
	 */
	private static void addProgramProductStatusToMap(
			HashMap<String, List<ProgramProductStatus>> map,
			ProgramProductStatus keyLicenseStatus) {
		String key = CacheLib
				.getProgramProductStatusString(keyLicenseStatus.mPPID);
		CacheLib.addToMap(map, key, keyLicenseStatus);
	}

	private static HashMap<String, List<ProgramProductStatus>> addProgramProductStatusToMap(
			List<ProgramProductStatus> keyLicenseStatusList) {
		HashMap<String, List<ProgramProductStatus>> map = new HashMap<String, List<ProgramProductStatus>>();

		for (ProgramProductStatus keyLicenseStatus : keyLicenseStatusList) {
			addProgramProductStatusToMap(map, keyLicenseStatus);
		}

		return map;
	}

	/**
	 * Double-checked locking on the class monitor: the outer check skips the lock in the common
	 * case, and the inner check stops a second thread from fetching and storing again after
	 * another thread filled the cache while it waited. A null ID makes the fetch return every
	 * record.
	 */
	public static void cache(RMIObjectMapping rmiMapping) throws WBEMException {
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (!cache.isCached(clz)) {
			synchronized (ProgramProductStatus.class) {
				if (!cache.isCached(clz)) {
					CommonClassAsList<ProgramProductStatus> callback = new CommonClassAsList<ProgramProductStatus>();
					getUnCachedProgramProductStatus(rmiObj, callback, null);
					List<ProgramProductStatus> keyLicenseStatusList = callback
							.getReturnValue();
					callback = null;
					HashMap<String, List<ProgramProductStatus>> map = addProgramProductStatusToMap(keyLicenseStatusList);
					CacheLib.addDataToCache(map, keyLicenseStatusList, clz,
							rmiMapping.getSerialNumber());
				} else {
					Logger logger = Logger
							.getLogger(ProviderConstants.cacheLoggerName);
					logger.warning("ProgramProductStatus is already in the cache");
				}
			}
		} else {
			Logger logger = Logger
					.getLogger(ProviderConstants.cacheLoggerName);
			logger.warning("ProgramProductStatus is already in the cache");
		}
	}

	/**
	 * A null ID returns null without any lookup. Every exception, including a WBEMException from
	 * the lookup, is rewrapped as CIM_ERR_FAILED with the original as cause.
	 */
	public static final ProgramProductStatus find(String pID)
			throws WBEMException {
		ProgramProductStatus ret = null;

		try {
			if (null != pID) {
				FindMethodCallbackHandler<ProgramProductStatus> callback = new FindMethodCallbackHandler<ProgramProductStatus>();
				getProgramProductStatus(callback, pID);
				ret = callback.getReturnValue();
			}
		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.toString(), null, e);
			throw we;
		}

		return ret;
	}

	/**
	 * Always uses the embedded mapping's object. When the class is cached, a null ID returns the
	 * whole cached array and any other ID returns only the array stored under that ID's key; a
	 * missing array logs a warning and just calls done(). When not cached, the records are fetched
	 * directly and filtered by the ID.
	 */
	public static final void getProgramProductStatus(
			IteratorCallback<ProgramProductStatus> callback, String pID)
			throws WBEMException {
		RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping()
				.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

		if (cache.isCached(clz)) {
			ProgramProductStatus[] keyLicenseStatusArray = null;
			String key = null;
			if (null == pID) {
				keyLicenseStatusArray = cache.getCachedObject(clz);
			} else {
				key = CacheLib.getProgramProductStatusString(pID);
				keyLicenseStatusArray = cache.getCachedObject(key, clz);
			}

			if (keyLicenseStatusArray != null) {
				callback.returnItems(keyLicenseStatusArray);
			} else {
				mLogger.warning("No ProgramProductStatus in cache!");
				callback.done();
			}
		} else {
			mLogger.warning("ProgramProductStatus class is not cached");
			getUnCachedProgramProductStatus(rmiObj, callback, pID);
		}
	}

	/**
	 * A null or empty raw array calls done() at once. Otherwise the processor is sized to the
	 * record count and one worker is queued per record; queuing ends early, with done(), once a
	 * worker has set stop. Failures are reported through the callback instead of being thrown.
	 */
	private static void getUnCachedProgramProductStatus(RMIObjectCache rmiObj,
			IteratorCallback<ProgramProductStatus> callback, String pID) {
		try {
			Robj_interface_PPKgetKeyLicenseStatus[] keyLicenseStatusArray = rmiObj
					.getKeyLicenseStatus();

			if (null != keyLicenseStatusArray && keyLicenseStatusArray.length > 0) {
				TaskProcessor task = new TaskProcessor("ProgramProductStatus",
						keyLicenseStatusArray.length);
				for (Robj_interface_PPKgetKeyLicenseStatus keyLicenseStatus : keyLicenseStatusArray) {
					if (task.shouldStop()) {
						callback.done();
						return;
					}

					WorkerThread worker = new WorkerThread(callback, keyLicenseStatus,
							pID, task);
					task.addTask(worker);
				}
			} else {
				callback.done();
			}
		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.toString(), null, e);
			callback.exceptionOccurred(we);
		}
	}

	/**
	 * The caller passes the two lists to receive the result: removed is cleared first, but added
	 * is not, so anything already in it is kept.
	 */
	public static void modifyCachedProgramProductStatus(
			List<ProgramProductStatus> added,
			List<ProgramProductStatus> removed, String serialNumber)
			throws WBEMException {
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);

		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(
					serialNumber).getRMIObject();
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

			ProgramProductStatus[] keyLicenseStatusArray = cache
					.getCachedObject(null, clz);

			logger.info("Found "
					+ ((keyLicenseStatusArray != null) ? keyLicenseStatusArray.length
							: "none") + " cached ProgramProductStatus");

			CommonClassAsList<ProgramProductStatus> callback = new CommonClassAsList<ProgramProductStatus>();
			getUnCachedProgramProductStatus(rmiObj, callback, null);
			List<ProgramProductStatus> newProgramProductStatus = callback
					.getReturnValue();
			callback = null;

			logger.info("Found "
					+ ((newProgramProductStatus != null) ? newProgramProductStatus.size()
							: "none") + " ProgramProductStatus on back end");

			List<ProgramProductStatus> cachedList = (keyLicenseStatusArray != null) ? Arrays
					.asList(keyLicenseStatusArray)
					: new ArrayList<ProgramProductStatus>(0);
			List<ProgramProductStatus> newList = new ArrayList<ProgramProductStatus>(
					newProgramProductStatus);

			// Set difference by equals, which compares every field: added is back end minus cache,
			// removed is cache minus back end. For example, if the cache holds A and B and the
			// back end returns B and A2, where A2 is A with a different remaining term, then added
			// is A2 and removed is A, so a changed record is replaced rather than edited.
			added.addAll(newList);
			added.removeAll(cachedList);
			removed.clear();
			removed.addAll(cachedList);
			removed.removeAll(newList);

			logger.info("Found that " + removed.size()
					+ " ProgramProductStatus have been removed");

			HashMap<String, List<ProgramProductStatus>> keyLicenseStatusMap = new HashMap<String, List<ProgramProductStatus>>();

			for (ProgramProductStatus keyLicenseStatus : added) {
				addProgramProductStatusToMap(keyLicenseStatusMap,
						keyLicenseStatus);
			}

			// New entries are stored before old ones are removed; the map is then cleared so it
			// can be reused for the removal keys.
			CacheLib.addDataToCache(keyLicenseStatusMap, added, clz,
					serialNumber);
			keyLicenseStatusMap.clear();
			removeItemsFromMap(keyLicenseStatusMap, removed, serialNumber);
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Exception occurred trying to modify ProgramProductStatus in cache"
							+ t, null, t);
		}

		logger.info("Done modifiying cached ProgramProductStatus");
	}

	/**
	 * Returns the callback's answer, and true when nothing was sent, so only the callback can ask
	 * the workers to stop. A null record is skipped; a null ID accepts every record, and any other
	 * ID only records with an equal product ID.
	 */
	public static boolean processKeyLicenseStatus(
			IteratorCallback<ProgramProductStatus> mCallback,
			Robj_interface_PPKgetKeyLicenseStatus pKeyLicenseStatus, String pID) {
		boolean ret = true;

		if (null != pKeyLicenseStatus) {
			if (null == pID || pID.equals(pKeyLicenseStatus.getStrPPID())) {
				ProgramProductStatus keyLicenseStatus = new ProgramProductStatus(
						pKeyLicenseStatus);
				ret = mCallback.returnItem(keyLicenseStatus);
			}
		}

		return ret;
	}

	/**
	 * Builds the per-ID key map for the entries to remove, then removes them by both keys and
	 * values for the given serial number.
	 */
	private static void removeItemsFromMap(
			HashMap<String, List<ProgramProductStatus>> pathMap,
			List<ProgramProductStatus> theList, String serialNumber)
			throws WBEMException {
		for (ProgramProductStatus path : theList) {
			addProgramProductStatusToMap(pathMap, path);
		}

		CacheLib.removeDataFromCache(pathMap,
				theList.toArray(new ProgramProductStatus[theList.size()]), clz,
				serialNumber);
	}

	/**
	 * The install flag is true only when the raw install status is exactly 1; every other field is
	 * copied unchanged.
	 */
	private ProgramProductStatus(
			Robj_interface_PPKgetKeyLicenseStatus keyLicenseStatus) {
		mPPID = keyLicenseStatus.getStrPPID();
		mPPName = keyLicenseStatus.getStrPPName();
		mAccountType = keyLicenseStatus.getNAccountType();
		mInstall = (1 == keyLicenseStatus.getNInstallStatus());
		mKeyType = keyLicenseStatus.getNKeyKind();
		mPermittedSize = keyLicenseStatus.getNPermitVolume();
		mUserSize = keyLicenseStatus.getLUserSize();
		mMeterCap = keyLicenseStatus.getLMeterCapacity();
		mDetailStatus = keyLicenseStatus.getNDetailStatus();
		mOverTerm = keyLicenseStatus.getNOverTerm();
		mRemainingTerm = keyLicenseStatus.getNRemainingTerm();
		mScreenStatus = keyLicenseStatus.getNScreenStatus();
	}

	/**
	 * Compares all twelve fields, so any field change makes two snapshots of the same product
	 * unequal, which is what lets the diff in modifyCachedProgramProductStatus detect changes.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProgramProductStatus other = (ProgramProductStatus) obj;
		if (mAccountType != other.mAccountType)
			return false;
		if (mDetailStatus != other.mDetailStatus)
			return false;
		if (mInstall != other.mInstall)
			return false;
		if (mKeyType != other.mKeyType)
			return false;
		if (mMeterCap != other.mMeterCap)
			return false;
		if (mOverTerm != other.mOverTerm)
			return false;
		if (mPPID == null) {
			if (other.mPPID != null)
				return false;
		} else if (!mPPID.equals(other.mPPID))
			return false;
		if (mPPName == null) {
			if (other.mPPName != null)
				return false;
		} else if (!mPPName.equals(other.mPPName))
			return false;
		if (mPermittedSize != other.mPermittedSize)
			return false;
		if (mRemainingTerm != other.mRemainingTerm)
			return false;
		if (mScreenStatus != other.mScreenStatus)
			return false;
		if (mUserSize != other.mUserSize)
			return false;
		return true;
	}

	public int getAccountType() {
		return mAccountType;
	}

	public int getDetailStatus() {
		return mDetailStatus;
	}

	public int getKeyType() {
		return mKeyType;
	}

	public long getMeterCap() {
		return mMeterCap;
	}

	public int getOverTerm() {
		return mOverTerm;
	}

	public int getPermittedSize() {
		return mPermittedSize;
	}

	public String getProgramProductID() {
		return mPPID;
	}

	public String getProgramProductName() {
		return mPPName;
	}

	public int getRemainingTerm() {
		return mRemainingTerm;
	}

	public int getScreenStatus() {
		return mScreenStatus;
	}

	public long getUserSize() {
		return mUserSize;
	}

	/**
	 * Uses the same fields as equals, so equal snapshots hash alike. Booleans map to 1231 or 1237,
	 * and longs fold the high half into the low half: a meter capacity of 2^32 + 5 gives (2^32 +
	 * 5) XOR 1 = 2^32 + 4, which becomes 4 when cast to int.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mAccountType;
		result = prime * result + mDetailStatus;
		result = prime * result + (mInstall ? 1231 : 1237);
		result = prime * result + mKeyType;
		result = prime * result + (int) (mMeterCap ^ (mMeterCap >>> 32));
		result = prime * result + mOverTerm;
		result = prime * result + ((mPPID == null) ? 0 : mPPID.hashCode());
		result = prime * result + ((mPPName == null) ? 0 : mPPName.hashCode());
		result = prime * result + mPermittedSize;
		result = prime * result + mRemainingTerm;
		result = prime * result + mScreenStatus;
		result = prime * result + (int) (mUserSize ^ (mUserSize >>> 32));
		return result;
	}

	public boolean isInstalled() {
		return mInstall;
	}

	/**
	 * Prints every field under its member name, in declaration order, for the log messages.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProgramProductStatus [mPPID=");
		builder.append(mPPID);
		builder.append(", mPPName=");
		builder.append(mPPName);
		builder.append(", mAccountType=");
		builder.append(mAccountType);
		builder.append(", mInstall=");
		builder.append(mInstall);
		builder.append(", mKeyType=");
		builder.append(mKeyType);
		builder.append(", mPermittedSize=");
		builder.append(mPermittedSize);
		builder.append(", mUserSize=");
		builder.append(mUserSize);
		builder.append(", mMeterCap=");
		builder.append(mMeterCap);
		builder.append(", mDetailStatus=");
		builder.append(mDetailStatus);
		builder.append(", mOverTerm=");
		builder.append(mOverTerm);
		builder.append(", mRemainingTerm=");
		builder.append(mRemainingTerm);
		builder.append(", mScreenStatus=");
		builder.append(mScreenStatus);
		builder.append("]");
		return builder.toString();
	}
}
