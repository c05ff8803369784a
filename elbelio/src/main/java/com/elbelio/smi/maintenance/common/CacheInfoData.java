/*
 * Holds the total and in-use cache size of one CLPR, built from the back end's DCR cache-info
 * records, and manages copies of those values in the device cache. To fetch from the back end, one
 * WorkerThread per record is queued on a shared TaskProcessor. Each worker filters its record by
 * CLPR number and by whether that CLPR exists, then hands the result to an IteratorCallback. The
 * TaskProcessor's stop flag and done-counter are shared by all workers, and the worker whose
 * taskDone drops the count below one signals done. Cached copies are grouped into lists keyed by a
 * string derived from the CLPR number, and can be read by key, loaded whole, or updated by
 * comparing the back end with the cache.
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

import lanvivan.common.Robj_interface_DCRCacheInfoData;
import lanvivan.common.Robj_interface_DCRgetDCRCacheInfoPartial;

public class CacheInfoData implements Serializable {
	/**
	 * One queued unit of work per back-end record; all workers of one fetch share the same
	 * TaskProcessor, so a stop set by any of them makes the others skip their records.
	 */
	private static class WorkerThread implements Task {

		private final IteratorCallback<CacheInfoData> mCallback;
		private final TaskProcessor mTheTask;
		private final Robj_interface_DCRCacheInfoData mTheVal;
		private final int mCLPRNum;

		public WorkerThread(IteratorCallback<CacheInfoData> callback, Robj_interface_DCRCacheInfoData val, int clprNum, TaskProcessor pTheTask) {
			mCallback = callback;
			mTheTask = pTheTask;
			mTheVal = val;
			mCLPRNum = clprNum;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.elbelio.smi.paralleltasker.Task#doTask()
		 */
		@Override
		public void doTask() {
			try {
				// A worker that starts after a stop still falls through to the finally block, so
				// the shared counter keeps counting down.
				if (!mTheTask.shouldStop()) {
					boolean ret = processAllCacheInfoData(mCallback, mTheVal, mCLPRNum);
					if (!ret) {
						// A false result from the callback means it wants no more items, so the
						// remaining workers are told to stop.
						mTheTask.setStop(true);
					}
				}
			} catch (Throwable e) {
				WBEMException we;
				if (e instanceof WBEMException) {
					we = (WBEMException) e;
				} else {
					// Errors that are not already WBEMExceptions are wrapped as CIM_ERR_FAILED so
					// the callback always receives one exception type.
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				}
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {
				// This runs on success, skip or failure alike, so every queued worker decrements
				// the count and the last one to finish reports done.
				int counter = mTheTask.taskDone();
				if (counter < 1) {
					mCallback.done();
				}
			}
		}
	}

	private static final long serialVersionUID = 2437557383076461474L;
	/**
	 * The array class token is the type key under which all CacheInfoData entries are stored and
	 * looked up in the device cache.
	 */
	private static final Class<CacheInfoData[]> cacheInfoDataArrayClass = CacheInfoData[].class;

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private static void addCacheInfoDataToMap(HashMap<String, List<CacheInfoData>> map, CacheInfoData cacheInfoData) {
		// Items with the same CLPR number map to the same key, so their entries end up in one
		// list.
		String key = CacheLib.getCacheInfoDataString(cacheInfoData.mCLPRNum);
		CacheLib.addToMap(map, key, cacheInfoData);
	}

	private static HashMap<String, List<CacheInfoData>> addCacheInfoDataToMap(List<CacheInfoData> cacheInfoDatas) {
		HashMap<String, List<CacheInfoData>> map = new HashMap<String, List<CacheInfoData>>();
		for (CacheInfoData cacheInfoData : cacheInfoDatas) {
			addCacheInfoDataToMap(map, cacheInfoData);
		}
		return map;
	}

	/**
	 * get the cache info data and stick it in the cache.
	 * 
	 * @param rmiMapping
	 *            the device mapping
	 * @throws WBEMException
	 */
	public static void cache(RMIObjectMapping rmiMapping) throws WBEMException {
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (!cache.isCached(cacheInfoDataArrayClass)) {
			// Locks on the class and checks again, so two threads racing past the first check do
			// not both load the data from the back end.
			synchronized (CacheInfoData.class) {
				/** Recheck to make sure we weren't cached while we were waiting */
				if (!cache.isCached(cacheInfoDataArrayClass)) {
					CommonClassAsList<CacheInfoData> callback = new CommonClassAsList<CacheInfoData>();
					// A CLPR number of -1 disables the per-CLPR filter in processAllCacheInfoData,
					// so every record is collected.
					CacheInfoData.getUnCachedCacheInfoData(rmiObj, callback, -1);
					List<CacheInfoData> cacheInfoDatas = callback.getReturnValue();
					callback = null;
					HashMap<String, List<CacheInfoData>> map = addCacheInfoDataToMap(cacheInfoDatas);
					// The cache receives both the per-key map and the full list, tied to this
					// device's serial number.
					CacheLib.addDataToCache(map, cacheInfoDatas, cacheInfoDataArrayClass, rmiMapping.getSerialNumber());
				} else {
					Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
					logger.warning("CacheInfoData is already in the cache"); //$NON-NLS-1$
				}
			}
		} else {
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			logger.warning("CacheInfoData is already in the cache"); //$NON-NLS-1$
		}
	}

	/**
	 * Look up the CacheInfoData for the given CLPR number.
	 * 
	 * @param clprNum
	 *            The CLPR number.
	 * @return The CacheInfoData, or <code>null</code> if not found.
	 * @throws WBEMException
	 *             If an exception happens
	 */
	public final static CacheInfoData find(int clprNum) throws WBEMException {
		CacheInfoData ret = null;
		try {
			// A value of -1 means "all CLPRs" to getCacheInfoData, so find returns null for it
			// instead of doing a lookup.
			if (-1 != clprNum) {
				FindMethodCallbackHandler<CacheInfoData> callback = new FindMethodCallbackHandler<CacheInfoData>();
				getCacheInfoData(callback, clprNum);
				ret = callback.getReturnValue();
			}
		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			throw we;
		}
		return ret;
	}

	public final static void getCacheInfoData(IteratorCallback<CacheInfoData> callback, int clprNum) throws WBEMException {
		RMIObjectMapping device = RMIObjectMapping.getEmbeddedRMIObjectMapping();
		RMIObjectCache rmiObj = device.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (cache.isCached(cacheInfoDataArrayClass)) {
			CacheInfoData[] cacheInfoDataArray = null;
			String key = null;
			// With -1 the whole cached array is returned; otherwise only the entries stored under
			// this CLPR's key are returned.
			if (-1 == clprNum) {
				cacheInfoDataArray = cache.getCachedObject(cacheInfoDataArrayClass);
			} else {
				key = CacheLib.getCacheInfoDataString(clprNum);
				cacheInfoDataArray = cache.getCachedObject(key, cacheInfoDataArrayClass);
			}
			if (cacheInfoDataArray != null) {
				callback.returnItems(cacheInfoDataArray);
			} else {
				mLogger.warning("No CacheInfoData in cache!"); //$NON-NLS-1$
				// Nothing was found, but done is still called so the callback finishes with no
				// items.
				callback.done();
			}
		} else {
			mLogger.warning("CacheInfoData class is not cached"); //$NON-NLS-1$
			// Falls back to reading from the back end when the cache has not been loaded for this
			// class.
			getUnCachedCacheInfoData(rmiObj, callback, clprNum);
		}
	}

	public static void getUnCachedCacheInfoData(RMIObjectCache rmiObj, IteratorCallback<CacheInfoData> callback, int clprNum) {

		try {
			Robj_interface_DCRgetDCRCacheInfoPartial cacheInfoPartial = rmiObj.getDCRCacheInfoPartial();
			Robj_interface_DCRCacheInfoData[] cacheInfoDataArray = cacheInfoPartial.getObjPartialData();
			// With no records there are no workers, and so nothing else would call done, so done
			// is called here.
			if (cacheInfoDataArray.length > 0) {
				// The processor is sized to the record count, one slot per worker that will be
				// added below.
				TaskProcessor task = new TaskProcessor("CacheInfoData", cacheInfoDataArray.length);
				WorkerThread worker;
				for (Robj_interface_DCRCacheInfoData cacheInfoData : cacheInfoDataArray) {
					// Once a worker has asked to stop, no further workers are queued and done is
					// reported here.
					if (task.shouldStop()) {
						callback.done();
						return;
					}
					worker = new WorkerThread(callback, cacheInfoData, clprNum, task);
					task.addTask(worker);
				}
			} else {
				callback.done();
			}
		} catch (Exception e) {
			// Failures are passed to the callback rather than thrown, so callers learn of them
			// through the callback.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
		}
	}

	/**
	 * The added list receives back-end items missing from the cache, and the removed list receives
	 * cached items missing from the back end. Because equals compares all three fields, a changed
	 * size lands in both lists. For example, cached {CLPR 0, size 100, used 10} and back end {CLPR
	 * 0, size 100, used 20} put the new item in added and the old one in removed.
	 */
	public static void modifyCachedCacheInfoData(List<CacheInfoData> added, List<CacheInfoData> removed, String serialNumber) throws WBEMException {

		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try {
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
			RMIObjectCache rmiObj = device.getRMIObject();
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			// A null key asks for the whole cached array rather than one CLPR's list.
			CacheInfoData[] cacheInfoDatas = cache.getCachedObject(null, cacheInfoDataArrayClass);
			logger.info("Found " + (cacheInfoDatas != null ? cacheInfoDatas.length : "none") + " cached CacheInfoDatas");
			CommonClassAsList<CacheInfoData> callback = new CommonClassAsList<CacheInfoData>();
			CacheInfoData.getUnCachedCacheInfoData(rmiObj, callback, -1);
			List<CacheInfoData> newCacheInfoData = callback.getReturnValue();
			callback = null;
			logger.info("Found " + (newCacheInfoData != null ? newCacheInfoData.size() : "none") + " CacheInfoDatas on back end" );
			// An empty cache becomes an empty list, so every back-end item counts as added.
			List<CacheInfoData> cachedList = (cacheInfoDatas != null ? Arrays.asList(cacheInfoDatas) : new ArrayList<CacheInfoData>(0));
			List<CacheInfoData> newList = new ArrayList<CacheInfoData>(newCacheInfoData);
			added.addAll(newList);
			added.removeAll(cachedList);
			removed.clear();
			removed.addAll(cachedList);
			removed.removeAll(newList);
			logger.info("Found that " + removed.size() + " CacheInfoData have been removed");
			HashMap<String, List<CacheInfoData>> cacheInfoDataMap = new HashMap<String, List<CacheInfoData>>();
			for (CacheInfoData cacheInfoData : added) {
				CacheInfoData.addCacheInfoDataToMap(cacheInfoDataMap, cacheInfoData);
			}
			// New entries are stored first, then the map is cleared and reused to group the
			// removed entries by key.
			CacheLib.addDataToCache(cacheInfoDataMap, added, cacheInfoDataArrayClass, device.getSerialNumber());
			cacheInfoDataMap.clear();
			CacheInfoData.removeItemsFromMap(cacheInfoDataMap, removed, serialNumber);
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable t) {
			// Any other failure is wrapped so callers see only WBEMException.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to modify CacheInfoData in cache" + t, null, t);
		}
		logger.info("Done modifiying cached CacheInfoData");
	}

	public static boolean processAllCacheInfoData(IteratorCallback<CacheInfoData> mCallback, Robj_interface_DCRCacheInfoData dcrCacheInfoData,
			int clprNum) {
		boolean ret = true;
		// Returns true, which lets other workers continue, for a null record, for a record of
		// another CLPR, or when the CLPR lookup fails. Only the callback's answer can return
		// false.
		if (null != dcrCacheInfoData && (-1 == clprNum || dcrCacheInfoData.getNCLPRNo() == clprNum)) {
			try {
				// Only records whose CLPR can be found are reported; a failed lookup throws and is
				// ignored below.
				if (null != CLPRClass.find(null, null, (short) dcrCacheInfoData.getNCLPRNo())) {
					CacheInfoData cacheInfoData = new CacheInfoData(dcrCacheInfoData);
					ret = mCallback.returnItem(cacheInfoData);
				}
			} catch (WBEMException e) {
				/** If there is no CLPR, there will be an exception */
			}
		}
		return ret;

	}

	/**
	 * Groups the removed items by CLPR key and removes both the keyed entries and the items
	 * themselves from this serial number's cache.
	 */
	private static void removeItemsFromMap(HashMap<String, List<CacheInfoData>> pathMap, List<CacheInfoData> theList, String serialNumber)
			throws WBEMException {
		for (CacheInfoData path : theList) {
			CacheInfoData.addCacheInfoDataToMap(pathMap, path);
		}
		CacheLib.removeDataFromCache(pathMap, theList.toArray(new CacheInfoData[theList.size()]), cacheInfoDataArrayClass, serialNumber);
	}

	private final int mCLPRNum;

	/**
	 * Taken from the record's total cache size.
	 */
	private final long mCacheSize;

	/**
	 * Taken from the record's used cache size.
	 */
	private final long mCacheResidencySize;

	private CacheInfoData(Robj_interface_DCRCacheInfoData cacheInfoData) {
		mCLPRNum = cacheInfoData.getNCLPRNo();
		mCacheSize = cacheInfoData.getLDCRTotalCacheSize();
		mCacheResidencySize = cacheInfoData.getLDCRUseCacheSize();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CacheInfoData other = (CacheInfoData) obj;
		// Equality needs all three fields to match; the removeAll calls in
		// modifyCachedCacheInfoData depend on this.
		if (mCLPRNum != other.getCLPRNum()) {
			return false;
		}
		if (mCacheResidencySize != other.getCacheResidencySize()) {
			return false;
		}
		if (mCacheSize != other.getCacheSize()) {
			return false;
		}
		return true;
	}

	/**
	 * @return the cache Residency size
	 */
	public long getCacheResidencySize() {
		return mCacheResidencySize;
	}

	/**
	 * @return the total cache size
	 */
	public long getCacheSize() {
		return mCacheSize;
	}

	/**
	 * @return the CLPR number
	 */
	public int getCLPRNum() {
		return mCLPRNum;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mCLPRNum;
		// Casting a long to int keeps only its low 32 bits, so 4294967301 (2^32 + 5) hashes like
		// 5. This is still consistent with equals, because equal objects have equal fields.
		result = prime * result + (int) mCacheResidencySize;
		result = prime * result + (int) getCacheSize();
		return result;
	}

	@Override
	public String toString() {
		// The prefix is the array class's name, which Java writes as "[L" plus the element class
		// name plus ";", and it is followed directly by ", clprNum: ".
		StringBuilder ret = new StringBuilder(cacheInfoDataArrayClass.getName() + ": "); //$NON-NLS-1$

		ret.append(", clprNum: ");
		ret.append(mCLPRNum);
		ret.append(", CacheSize: ");
		ret.append(mCacheSize);
		ret.append(", CacheResidencySize: ");
		ret.append(mCacheResidencySize);

		return ret.toString();
	}

}
