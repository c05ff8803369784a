/*
 * Holds an immutable, serializable snapshot of one back-end DCR record per CU/LDEV pair, tagged
 * with the record's position in the back-end list, and serves lookups either from the provider
 * cache or straight from the back end. cache() and modifyCachedDCRInfo() fill the cache by walking
 * every back-end record through getUnCachedDCRInfos. That method queues one WorkerThread per
 * record on a TaskProcessor, and each worker filters its record in processAllDCRInfo and passes
 * matches to an IteratorCallback. Each cached record is filed under two keys, its CU/LDEV string
 * and its index string, so getDCRInfos can look it up either way.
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

import lanvivan.common.Robj_interface_DCRgetAllDCRInfo;

public class DCRInfo implements Serializable {

	private static final long     serialVersionUID    = 1860842277377012293L;

	/**
	 * Array class used as the type key for every cache call, so cached data always comes back as a
	 * DCRInfo array.
	 */
	private final static Class<DCRInfo[]> clz                 = DCRInfo[].class;

	private final static Logger   mLogger             = Logger.getLogger("com.elbelio.smis.logger.provider");

	private final short           mCU;

	private final short           mLDEV;

	private final short			  mLDKC;
	/**
	 * Position of the source record in the array returned by getAllDCRInfo; it takes part in
	 * equality and is the second cache key.
	 */
	private final short			  mDCRIndex;

	private final int             mCacheStartHead;

	private final int             mCacheEndHead;

	private final long            mCacheStartLBACylinder;

	private final long            mCacheEndLBACylinder;

	private final long            mCacheSize;

	private final byte            mCacheMode;

	/**
	 * True only when the back-end prestaging byte is exactly 1.
	 */
	private final boolean         mPrestaging;

	/**
	 * Puts the same object in two map lists, one under its CU/LDEV key and one under its index
	 * key; removeItemsFromMap rebuilds both keys to undo this.
	 */
	private static void addDCRInfoToMap(HashMap<String, List<DCRInfo>> map,
			DCRInfo dcrInfo) {
		String dcrInfoKey = CacheLib.getDCRInfoString(dcrInfo.mCU, dcrInfo
				.getLDEV());

		CacheLib.addToMap(map, dcrInfoKey, dcrInfo);
		CacheLib.addToMap(map, CacheLib.getDCRInfoIndexString(dcrInfo.mDCRIndex), dcrInfo);

	}

	private static HashMap<String, List<DCRInfo>> addDCRInfoToMap(
			List<DCRInfo> dcrInfos) {
		HashMap<String, List<DCRInfo>> map = new HashMap<String, List<DCRInfo>>();

		for (DCRInfo dcrInfo : dcrInfos) {
			addDCRInfoToMap(map, dcrInfo);
		}
		return map;
	}

	/**
	 * Loads every back-end record into this mapping's cache at most once per check: it checks,
	 * locks the class monitor and checks again, so concurrent callers do not both fetch. A caller
	 * that finds the data already cached only logs a warning.
	 */
	public static void cache(RMIObjectMapping rmiMapping) throws WBEMException {
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

		if (!cache.isCached(clz)) {
			synchronized (DCRInfo.class) {
				if (!cache.isCached(clz)) {

					CommonClassAsList<DCRInfo> callback = new CommonClassAsList<DCRInfo>();
					getUnCachedDCRInfos(rmiObj, callback, (short) -1, (short) -1);

					List<DCRInfo> dcrInfos = callback.getReturnValue();
					callback = null;
					HashMap<String, List<DCRInfo>> map = addDCRInfoToMap(dcrInfos);

					CacheLib.addDataToCache(map, dcrInfos, clz, rmiMapping
							.getSerialNumber());
				} else {
					Logger logger = Logger
							.getLogger(ProviderConstants.cacheLoggerName);
					logger.warning("DCRInfo is already in the cache"); // This could happen if another thread looking
									   // for something else caused the caching
				}
			}
		} else {
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			logger.warning("DCRInfo is already in the cache"); // This could happen if another thread looking
								   // for something else caused the caching
		}
	}

	/**
	 * Returns the record at a back-end position, or null for -1 or when nothing matches; any
	 * failure is rethrown as a CIM_ERR_FAILED WBEMException.
	 */
	public final static DCRInfo find(short index) throws WBEMException {

		DCRInfo ret = null;

		try {
			if (-1 != index) {
				FindMethodCallbackHandler<DCRInfo> callback = new FindMethodCallbackHandler<DCRInfo>();
				getDCRInfos(callback, (short)-1, (short) -1, index);
				ret = callback.getReturnValue();
			}
			return ret;

		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.toString(), null, e);

			throw we;
		}
	}

	/**
	 * Works like the index lookup but is keyed by CU and LDEV; if either is -1 it returns null
	 * without a lookup.
	 */
	public final static DCRInfo find(short cu, short ldev) throws WBEMException {

		DCRInfo ret = null;

		try {
			if (-1 != cu && -1 != ldev) {
				FindMethodCallbackHandler<DCRInfo> callback = new FindMethodCallbackHandler<DCRInfo>();
				getDCRInfos(callback, cu, ldev, (short)-1);
				ret = callback.getReturnValue();
			}
			return ret;

		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.toString(), null, e);

			throw we;
		}
	}

	/**
	 * Always uses the embedded mapping, and -1 means any value. When the cache is filled, the key
	 * is picked in this order: all three -1 gives the whole array, a set index wins over CU/LDEV,
	 * and otherwise the CU/LDEV key is used even if only one of them is -1. When the cache is
	 * empty, an index is served from one direct back-end fetch and every other request walks all
	 * records.
	 */
	public final static void getDCRInfos(IteratorCallback<DCRInfo> callback,
			short cu, short ldev, short dcrIndex) throws WBEMException {
		RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping()
				.getRMIObject();

		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (cache.isCached(clz)) {
			DCRInfo[] dcrInfos = null;
			String key = null;

			if (-1 == cu && -1 == ldev && -1 == dcrIndex) {
				dcrInfos = cache.getCachedObject(clz);
			} else if (-1 != dcrIndex) {
				key = CacheLib.getDCRInfoIndexString(dcrIndex);
				dcrInfos = cache.getCachedObject(key, clz);
			} else {
				key = CacheLib.getDCRInfoString(cu, ldev);
				dcrInfos = cache.getCachedObject(key, clz);
			}

			// A missing key is not an error: the callback just gets done() with no items.
			if (null != dcrInfos) {
				callback.returnItems(dcrInfos);
			} else {
				mLogger.warning("No DCRInfos in cache!");
				callback.done();
			}

		} else {
			mLogger.warning("DCRInfo class is not cached");
			if (-1 != dcrIndex) {
				try {
					Robj_interface_DCRgetAllDCRInfo[] allDrcInfos = rmiObj.getAllDCRInfo();
					// The index is used as an array position, so a negative or too-large index
					// gives no item but still ends with done(). The -1 CU and LDEV below return
					// that record whatever its CU/LDEV.
					if (dcrIndex >= 0 && dcrIndex < allDrcInfos.length) {
						processAllDCRInfo(callback, allDrcInfos[dcrIndex], (short) -1, (short) -1, dcrIndex);
					}
					callback.done();
				} catch (Exception e) {
					callback.exceptionOccurred(new WBEMException(WBEMException.CIM_ERR_FAILED,
							e.toString(), null, e));
				}
			} else {
				getUnCachedDCRInfos(rmiObj, callback, cu, ldev);
			}
		}

	}

	/**
	 * Results reach the callback from worker threads; the worker whose taskDone result falls below
	 * 1 calls done().
	 */
	public static void getUnCachedDCRInfos(RMIObjectCache rmiObj,
			final IteratorCallback<DCRInfo> callback, final short cu, final short ldev) {

		//Getting a dcr_info for all cu/ldev from the back end

		try {
			Robj_interface_DCRgetAllDCRInfo[] allDrcInfos = rmiObj
					.getAllDCRInfo();

			// An empty back-end list queues no workers, so done() is called here; otherwise the
			// callback would never be finished.
			if(allDrcInfos.length > 0){
				// Incremented once per record, so each record's DCR index is its array position:
				// the third record gets index 2.
				short index = 0;
				TaskProcessor task = new TaskProcessor("DCRInfo", allDrcInfos.length);

				for (Robj_interface_DCRgetAllDCRInfo AllDcrInfo : allDrcInfos) {
					// Stops queuing once a worker has stopped the task, either because the
					// callback refused an item or because a worker failed.
					if (task.shouldStop()) {
						callback.done();
						return;
					}
					WorkerThread worker = new WorkerThread(callback,
						AllDcrInfo, cu, ldev, index++, task);
					task.addTask(worker);
				}
			}else{
				callback.done();
			}
		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.toString(), null, e);

			callback.exceptionOccurred(we);
		}
	}

	/**
	 * Diffs this serial number's cache against a fresh back-end read using equals(), which
	 * compares every field, the index included. For example, cached {A, B, C} and back end {A, C',
	 * D} give added {C', D} and removed {B, C}. removed is cleared first, while added is only
	 * appended to. Added records are cached under both keys before the removed ones are taken out.
	 */
	public static void modifyCachedDCRInfo(List<DCRInfo> added,
			List<DCRInfo> removed, String serialNumber) throws WBEMException {
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(
					serialNumber).getRMIObject();

			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			DCRInfo[] dcrInfos = cache.getCachedObject(null,
					clz);

			logger
					.info("Found " + (dcrInfos != null ? dcrInfos.length : "none")
							+ " cached DCRInfos");

			CommonClassAsList<DCRInfo> callback = new CommonClassAsList<DCRInfo>();
			getUnCachedDCRInfos(rmiObj, callback, (short) -1, (short) -1);

			List<DCRInfo> newDCRInfo = callback.getReturnValue();
			callback = null;

			logger.info("Found "
					+ (newDCRInfo != null ? newDCRInfo.size() : "none")
					+ " DCRInfos on back end");

			List<DCRInfo> cachedList = dcrInfos != null ? Arrays.asList(dcrInfos)
					: new ArrayList<DCRInfo>(0);
			List<DCRInfo> newList = new ArrayList<DCRInfo>(newDCRInfo);

			added.addAll(newList);
			added.removeAll(cachedList);

			removed.clear();
			removed.addAll(cachedList);
			removed.removeAll(newList);

			logger.info("Found that " + removed.size() + " DCRInfos have been removed");

			HashMap<String, List<DCRInfo>> dcrInfoMap = new HashMap<String, List<DCRInfo>>();

			for (DCRInfo dcrInfo : added) {
				addDCRInfoToMap(dcrInfoMap, dcrInfo);
			}

			CacheLib.addDataToCache(dcrInfoMap, added, clz,
					serialNumber);

			// Emptied so that removeItemsFromMap fills it with the keys of the removed records
			// only.
			dcrInfoMap.clear();

			removeItemsFromMap(dcrInfoMap, removed, serialNumber);
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Exception occurred trying to modify DCRInfo in cache" + t,
					null, t);
		}
		logger.info("Done modifiying cached DCRInfo");
	}

	/**
	 * Returns true without calling the callback when the record is null or does not match, so a
	 * non-matching record never stops the walk. Otherwise it returns the callback's answer, and
	 * false makes the calling worker stop the task.
	 */
	public static boolean processAllDCRInfo(
			IteratorCallback<DCRInfo> mCallback,
			Robj_interface_DCRgetAllDCRInfo allDcrInfo, short cu, short ldev, short pDCRIndex) {
		boolean ret = true;

		if (null != allDcrInfo
				&& (-1 == cu || allDcrInfo.getSCU() == cu)
				&& (-1 == ldev || allDcrInfo.getSLDEV() == ldev)) {

			DCRInfo dcrInfo = new DCRInfo(allDcrInfo, pDCRIndex);
			ret = mCallback.returnItem(dcrInfo);
		}
		return ret;
	}

	private static void removeItemsFromMap(
			HashMap<String, List<DCRInfo>> pathMap, List<DCRInfo> theList,
			String serialNumber) throws WBEMException {

		for (DCRInfo path : theList) {
			addDCRInfoToMap(pathMap, path);
		}
		CacheLib.removeDataFromCache(pathMap, theList
				.toArray(new DCRInfo[theList.size()]), clz, serialNumber);
	}

	/**
	 * The index comes from the caller, which takes it from the record's position in the back-end
	 * array.
	 */
	private DCRInfo(Robj_interface_DCRgetAllDCRInfo allDrcInfo, short pDCRIndex) {
		mCU = allDrcInfo.getSCU();
		mLDEV = allDrcInfo.getSLDEV();
		mLDKC = allDrcInfo.getSLDKC();
		mDCRIndex = pDCRIndex;
		mCacheStartHead = allDrcInfo.getNCacheStartHead();
		mCacheEndHead = allDrcInfo.getNCacheEndHead();
		mCacheStartLBACylinder = (long) allDrcInfo.getNLCacheStartLBACylinder();
		mCacheEndLBACylinder = allDrcInfo.getLCacheEndLBACylinder();
		mCacheSize = allDrcInfo.getLCacheSize();
		mCacheMode = allDrcInfo.getByCacheDCRMode();
		mPrestaging = (1 == allDrcInfo.getByCachePrestaging());

	}

	/**
	 * Compares all eleven fields, and hashCode uses the same eleven, so the list diff in
	 * modifyCachedDCRInfo and the cache lists treat records consistently.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DCRInfo other = (DCRInfo) obj;

		if (this.mCU != other.getCU())
			return false;

		if (this.mLDEV != other.getLDEV())
			return false;

		if (this.mLDKC != other.getLDKC())
			return false;

		if (this.mCacheEndHead != other.getCacheEndHead())
			return false;

		if (this.mCacheStartHead != other.getCacheStartHead())
			return false;

		if (this.mCacheStartLBACylinder != other.getCacheStartLBACylinder())
			return false;

		if (this.mCacheEndLBACylinder != other
				.getCacheEndLBACylinder())
			return false;

		if (this.mPrestaging != other.getPrestaging())
			return false;

		if (this.mCacheSize != other.getCacheSize())
			return false;

		if (this.mDCRIndex != other.getDCRIndex()) {
			return false;
		}
		if (this.mCacheMode != other.getCacheMode()) {
			return false;
		}
		return true;
	}

	public int getCacheEndHead() {
		return mCacheEndHead;
	}

	public long getCacheEndLBACylinder() {
		return mCacheEndLBACylinder;
	}

	public byte getCacheMode() {
		return mCacheMode;
	}

	/**
	 * Mode 1 gives PRIO mode; any other value, 0 included, gives BIND mode.
	 */
	public String getCacheModeString() {
		String ret = "BIND mode";

		if (mCacheMode == 1) {
			ret = "PRIO mode";
		}
		return ret;
	}

	public long getCacheSize() {
		return mCacheSize;
	}

	public int getCacheStartHead() {
		return mCacheStartHead;
	}

	public long getCacheStartLBACylinder() {
		return mCacheStartLBACylinder;
	}

	public short getCU() {
		return mCU;
	}

	public short getDCRIndex() {
		return mDCRIndex;
	}

	public short getLDEV() {
		return mLDEV;
	}

	public short getLDKC() {
		return mLDKC;
	}

	public boolean getPrestaging() {
		return mPrestaging;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mCU;
		result = prime * result + mLDEV;
		result = prime * result + mLDKC;
		result = prime * result + mDCRIndex;
		result = prime * result + mCacheEndHead;
		result = prime * result + mCacheStartHead;
		// Casting a long to int keeps only its low 32 bits, so a value of 0x100000005 adds the
		// same as 5.
		result = prime * result + (int) mCacheEndLBACylinder;
		result = prime * result + (int) mCacheStartLBACylinder;
		result = prime * result + (int) mCacheSize;
		result = prime * result + mCacheMode;
		result = prime * result + (mPrestaging ? 1 : 0);

		return result;
	}

	@Override
	public String toString() {

		// Covers only CU, LDEV, heads and cylinders; LDKC, index, size, mode and prestaging are
		// left out.
		StringBuilder ret = new StringBuilder(clz.getName() + ": ");

		ret.append(", CU: ");
		ret.append(mCU);
		ret.append(", LDEV: ");
		ret.append(mLDEV);
		ret.append(", CacheStartHead: ");
		ret.append(mCacheStartHead);
		ret.append(", CacheEndHead: ");
		ret.append(mCacheEndHead);
		ret.append(", CacheStartLBACylinder: ");
		ret.append(mCacheStartLBACylinder);
		ret.append(", CacheEndLBACylinder: ");
		ret.append(mCacheEndLBACylinder);

		return ret.toString();
	}

	/**
	 * One queued unit of work that filters and delivers a single back-end record, then counts
	 * itself off the shared TaskProcessor.
	 */
	private static class WorkerThread implements Task {
		private final IteratorCallback<DCRInfo> mCallback;
		private final TaskProcessor mTheTask;
		private final Robj_interface_DCRgetAllDCRInfo mTheVal;
		private final short mCU;
		private final short mLDEV;
		private final short mDCRIndex;

		public WorkerThread(IteratorCallback<DCRInfo> callback,
						Robj_interface_DCRgetAllDCRInfo val,
						short pCU,
						short pLDEV,
						short pDCRIndex,
						TaskProcessor pTheTask) {
			mCallback = callback;
			mTheVal = val;
			mCU = pCU;
			mLDEV = pLDEV;
			mDCRIndex = pDCRIndex;
			mTheTask = pTheTask;
		}

		@Override
		public void doTask() {
			try {
				// Skips the record if another worker has already stopped the task, but still
				// counts down in finally.
				if (!mTheTask.shouldStop()) {

					// REMEMBER TO MAKE THIS METHOD THREAD-SAFE!!
					boolean ret = DCRInfo.processAllDCRInfo(mCallback,
							mTheVal, mCU,
							mLDEV,
							mDCRIndex);
					if (!ret) {
						mTheTask.setStop(true);
					}
				}
			} catch (Throwable e) {
				WBEMException we;
				if (e instanceof WBEMException) {
					we = (WBEMException) e;
				} else {
					we = new WBEMException(
						WBEMException.CIM_ERR_FAILED,
						"Exception while processing items", null,
						e);
				}
				// The error is sent to the callback and the task is stopped, so remaining workers
				// skip their records.
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {

				// REMEMBER TO DECREMENT COUNTER!!!!!!
				int counter = mTheTask.taskDone();
				// Runs whether the record was delivered, skipped or failed, so the last worker
				// always reaches the done() check.
				if (counter < 1) {
					mCallback.done();
				}
			}
		}
	}

}
