/*
 * Builds and caches records describing the CHA entries of one storage system, each made from a
 * remote info object giving chassis, ID, location text, package type and cluster.
 * getUnCachedCHAInfo fetches the remote array and queues one WorkerThread per entry on a shared
 * TaskProcessor. Each worker applies the caller's filters, builds a CHAInfo and hands it to the
 * callback, and calls done once taskDone reports a count below one. When the class is already
 * cached, getCHAInfo answers from the cache instead, using the keys that addCHAInfoToMap builds;
 * cache, addCHAInfoToCache, modifyCachedCHAInfo and removeCHAInfoFromCache load, diff and drop
 * entries under those keys.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiChaInfo;
import lanvivan.serverux.data.SANRmiException;

public class CHAInfo implements Serializable {
	/**
	 * Task that processes one remote entry: it checks the stop flag shared through mTheTask,
	 * applies the filters, and reports the result to mCallBack.
	 */
	private static class WorkerThread implements Task {
		private final TaskProcessor mTheTask;
		private final IteratorCallback<CHAInfo> mCallBack;
		private final Robj_interface_RJiChaInfo mInfo;
		private final String serialNum;
		private final short mChaNum;
		private final short mClusternum;
		private final int mCtrlID;

		public WorkerThread(String serialNum,
				IteratorCallback<CHAInfo> callback,
				Robj_interface_RJiChaInfo infoDetail, TaskProcessor theTask,
				short pChaNum, short pClusterNum, int pCtrID) {
			this.serialNum = serialNum;
			mInfo = infoDetail;
			mCallBack = callback;
			mTheTask = theTask;
			mChaNum = pChaNum;
			mClusternum = pClusterNum;
			mCtrlID = pCtrID;
		}

		@Override
		public void doTask() {
			try {
				// A worker queued after another worker set stop does no work, but its finally
				// block still runs.
				if (!mTheTask.shouldStop()) {
					// Now check if we should return
					short clusterNum = mInfo.getSChassis();
					short chaNum = mInfo.getSID();
					// With no cha or cluster filter, only the ctrl ID filter applies; e.g. for
					// ctrl ID 37, an entry with chassis 1 and SID 5 gives 1*32+5=37 and is kept,
					// while SID 6 gives 38 and is skipped. Otherwise each filter that is not -1
					// must match, and the cluster filter is compared with the chassis value.
					if (mChaNum == -1 && mClusternum == -1) {
						// Do we have ctrlID
						if (mCtrlID == -1
								|| mCtrlID == CHAInfo.calculateCtrID(clusterNum,
										chaNum)) {
							// Do nothing since we match
						} else {
							// Get out here
							return;
						}
					} else if ((mChaNum != -1 && mChaNum != chaNum)
							|| (mClusternum != -1 && mClusternum != clusterNum)) {
						// No match, skip this item
						return;
					}
					// returnItem returning false means the callback wants no more items, so stop
					// is set and the remaining workers skip their entries.
					boolean ret = processInfoDetail(serialNum, mCallBack, mInfo);
					if (!ret) {
						mTheTask.setStop(true);
					}
				}
			} catch (Throwable e) {
				// Any other throwable is wrapped as CIM_ERR_FAILED so the callback always receives
				// a WBEMException, and the remaining work is stopped.
				WBEMException we;
				if (e instanceof WBEMException) {
					we = (WBEMException) e;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Exception while processing items", null, e);
				}
				mCallBack.exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {
				// The finally block runs on every path, including the filter returns above, so
				// each queued worker counts itself down once.
				int counter = mTheTask.taskDone();
				if (counter < 1) {
					mCallBack.done();
				}
			}
		}
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Class token used as the type key in every cache call in this class.
	 */
	private static Class<CHAInfo[]> clz = CHAInfo[].class;
	/**
	 * Pairs of decimal package code and label; Byte.parseByte needs each code within -128..127 or
	 * it throws NumberFormatException.
	 */
	private static String[][] pkgTypeData = {
			{ "106", "FICON 8port - 8G" },
			{ "107", "FC 8port - 8G" },
			{ "108", "FC 4port - 8G" }, { "118", "FC 4port - 16G" } };
	/**
	 * Lookup tables in both directions, filled together by initPKGTypeHash.
	 */
	private static Hashtable<Byte, String> pkgType2String = new Hashtable<Byte, String>();
	private static Hashtable<String, Byte> String2pkgType = new Hashtable<String, Byte>();

	/**
	 * Fetches the entries matching the cha and cluster filters from the remote object and adds
	 * them to the cache, indexed under four keys each. It returns them as an array.
	 */
	public static CHAInfo[] addCHAInfoToCache(short pChaNum, short pClusterNum,
			String serialNum) throws WBEMException {
		CHAInfo[] ret = new CHAInfo[0];
		try {
			CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
			CHAInfo.getUnCachedCHAInfo(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), callback,
					pChaNum, pClusterNum, -1);
			LinkedList<CHAInfo> chaInfos = callback.getReturnValue();
			callback = null;
			HashMap<String, List<CHAInfo>> chaInfoMap = new HashMap<String, List<CHAInfo>>();
			for (CHAInfo chaInfo : chaInfos) {
				addCHAInfoToMap(chaInfoMap, chaInfo);
			}
			CacheLib.addDataToCache(chaInfoMap, chaInfos, clz, serialNum);
			ret = chaInfos.toArray(new CHAInfo[chaInfos.size()]);
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Exception occurred trying to add LUPath to cache" + t, null,
					t);
		}
		return ret;
	}

	/**
	 * Indexes an entry under four keys, e.g. chaNum 5 on chassis 1 goes under (5,-1), (-1,1),
	 * (5,1) and ctrl ID 37. These match the keys getCHAInfo and removeCHAInfoFromCache build from
	 * their arguments, so a lookup with only one filter set finds the entry.
	 */
	private static void addCHAInfoToMap(HashMap<String, List<CHAInfo>> chaInfoMap,
			CHAInfo chaInfo) {
		String key;
		key = CacheLib.getCHAInfoChaNumClusterNum(chaInfo.mChaNum,
				(short) -1);
		CacheLib.addToMap(chaInfoMap, key, chaInfo);
		key = CacheLib.getCHAInfoChaNumClusterNum((short) -1, chaInfo.mChassisID);
		CacheLib.addToMap(chaInfoMap, key, chaInfo);
		key = CacheLib.getCHAInfoChaNumClusterNum(chaInfo.mChaNum, chaInfo.mChassisID);
		CacheLib.addToMap(chaInfoMap, key, chaInfo);
		key = CacheLib.getCHAInfoCtrID(chaInfo.mCtrID);
		CacheLib.addToMap(chaInfoMap, key, chaInfo);
	}

	public static void cache(RMIObjectMapping mapObj) throws WBEMException,
			RemoteException, SANRmiException {
		RMIObjectCache rmiObj = mapObj.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		// Checked once without the lock to skip locking in the common case, and again inside it so
		// two threads don't both load; all filters are -1, so every remote entry is loaded.
		if (!cache.isCached(clz)) {
			synchronized (CHAInfo.class) {
				if (!cache.isCached(clz)) {
					CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
					CHAInfo.getUnCachedCHAInfo(rmiObj, callback,
							(short) -1, (short) -1, -1);
					LinkedList<CHAInfo> chaInfos = callback.getReturnValue();
					callback = null;
					HashMap<String, List<CHAInfo>> chaInfoMap = new HashMap<String, List<CHAInfo>>();
					for (CHAInfo chaInfo : chaInfos) {
						addCHAInfoToMap(chaInfoMap, chaInfo);
					}
					CacheLib.addDataToCache(chaInfoMap, chaInfos, clz,
							mapObj.getSerialNumber());
				} else {
					Logger logger = Logger
							.getLogger(ProviderConstants.cacheLoggerName);
					logger.warning("CHAInfo is already in the cache");
				}
			}
		} else {
			Logger logger = Logger
					.getLogger(ProviderConstants.cacheLoggerName);
			logger.warning("CHAInfo is already in the cache");
		}
	}

	/**
	 * Shorts widen to int, so the sum can't overflow; e.g. cluster 1, cha 5 gives 37. IDs stay
	 * distinct only while chaNum is in 0..31, since (0,32) and (1,0) both give 32.
	 */
	public static int calculateCtrID(short clusterNum, short chaNum) {
		return clusterNum * 32 + chaNum;
	}

	public static final CHAInfo find(int ctrID, RMIObjectCache rmiObj)
			throws WBEMException {
		// A null cache object is rejected with CIM_ERR_NOT_FOUND; any exception raised after that,
		// including a WBEMException, is rewrapped as CIM_ERR_FAILED.
		if (null == rmiObj) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
					"Cache object must be passed to 'find' functions");
		}
		CHAInfo ret = null;
		try {
			FindMethodCallbackHandler<CHAInfo> callback = new FindMethodCallbackHandler<CHAInfo>();
			getCHAInfo(rmiObj, callback, (short) -1, (short) -1, ctrID);
			ret = callback.getReturnValue();
		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.toString(), null, e);
			throw we;

		}
		return ret;
	}

	public static void getCHAInfo(RMIObjectCache rmiObj,
			IteratorCallback<CHAInfo> callback, short pChaNum,
			short pClusterNum, int pCtrID) throws WBEMException {
		// In the cached path the key is chosen from the filters: ctrl ID key when only the ctrl ID
		// is set, the whole array when all are -1, otherwise the pair key with -1 for an unset
		// part. This path calls done itself; the uncached path leaves it to the workers or to the
		// empty-array case.
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (cache.isCached(clz)) {
			CHAInfo[] chaInfos = null;
			if (pChaNum == -1 && pClusterNum == -1) {
				if (pCtrID != -1) {
					String key = CacheLib.getCHAInfoCtrID(pCtrID);
					chaInfos = cache.getCachedObject(key, clz);
				} else {
					chaInfos = cache.getCachedObject(clz);
				}
			} else {
				String key = CacheLib.getCHAInfoChaNumClusterNum(
						pChaNum, pClusterNum);
				chaInfos = cache.getCachedObject(key,
						clz);
			}
			if (chaInfos != null) {
				callback.returnItems(chaInfos);
			}
			callback.done();
		} else {
			try {
				getUnCachedCHAInfo(rmiObj, callback, pChaNum,
						pClusterNum, pCtrID);
			} catch (Throwable e) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						"Exception getting CHA Info on "
								+ rmiObj.getSMISMappingContainer(), null, e);
			}
		}
	}

	public static void getCHAInfoByChaNum(RMIObjectCache rmiObj,
			IteratorCallback<CHAInfo> callback, short chaNum)
			throws WBEMException {
		getCHAInfo(rmiObj, callback, chaNum, (short) -1, -1);
	}

	private static void getCHAInfoByCtrID(IteratorCallback<CHAInfo> callback,
			int ctrID) throws WBEMException {
		// Searches every mapping with the same callback; null mappings are logged and skipped.
		Collection<RMIObjectMapping> mappings = RMIObjectMapping
				.getAllRMIObjectMappings();
		for (RMIObjectMapping map : mappings) {
			if (null != map) {
				getCHAInfo(map.getRMIObject(), callback,
						(short) -1, (short) -1, ctrID);
			} else {
				Logger logger = Logger
						.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the mappings is null.");
			}
		}
	}

	public static void getCHAInfoByCtrID(RMIObjectCache rmiObj,
			IteratorCallback<CHAInfo> callback, int ctrID)
			throws WBEMException {
		// A null cache object means search all mappings instead of one.
		if (null == rmiObj) {
			getCHAInfoByCtrID(callback, ctrID);
			return;
		}
		getCHAInfo(rmiObj, callback, (short) -1, (short) -1, ctrID);
	}
	private static void getUnCachedCHAInfo(RMIObjectCache rmiObj,
			IteratorCallback<CHAInfo> callback, short pChaNum,
			short pClusterNum, int pCtrID) throws RemoteException,
			SANRmiException, WBEMException {
		// Fills the package tables before any worker builds a CHAInfo.
		initPKGTypeHash();
		Robj_interface_RJiChaInfo[] infoDetails = rmiObj.getCHALocation();
		if (infoDetails.length > 0) {
			// The count given here equals the number of workers queued below, which the taskDone
			// countdown in WorkerThread counts against.
			TaskProcessor task = new TaskProcessor("CHAInfo", infoDetails.length);
			for (Robj_interface_RJiChaInfo infoDetail : infoDetails) {
				StringBuilder msg = new StringBuilder(
						"SChassis: " + infoDetail.getSChassis());
				msg = msg.append(", SID: " + infoDetail.getSID());
				msg = msg.append("StrLocation: " + infoDetail.getStrLocation());
				Logger logger = Logger
						.getLogger(ProviderConstants.cacheLoggerName);
				logger.severe(msg.toString());
				WorkerThread worker = new WorkerThread(rmiObj
						.getSMISMappingContainer().getSerialNumber(),
						callback, infoDetail, task, pChaNum,
						pClusterNum, pCtrID);
				task.addTask(worker);
			}
		} else {
			// An empty array queues no worker, so done is called here directly.
			callback.done();
		}
	}

	private static void initPKGTypeHash() {
		// Checked again under the class lock so the tables are filled only once; only
		// pkgType2String's emptiness is tested.
		if (pkgType2String.isEmpty()) {
			synchronized (CHAInfo.class) {
				if (pkgType2String.isEmpty()) {
					for (String[] element : pkgTypeData) {
						byte pkgByteVal = Byte.parseByte(element[0]);
						String pkgTypeStr = element[1];
						pkgType2String.put(pkgByteVal, pkgTypeStr);
						String2pkgType.put(pkgTypeStr, pkgByteVal);
					}
				}
			}
		}
	}

	public static void modifyCachedCHAInfo(List<CHAInfo> added,
			List<CHAInfo> removed, String serialNum)
			throws WBEMException {
		// Diffs the cached set against a fresh remote fetch using equals, e.g. cached {A,B} and
		// fresh {B,C} give added {C} and removed {A}. The caller's added list is appended to,
		// while removed is cleared first. An entry whose location text changed lands in both
		// lists, since equals compares every field.
		try {
			//Find the old set and the new set of CHAInfos
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			CHAInfo[] cachedCHAInfos = cache
					.getCachedObject(null, clz);
			CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
			CHAInfo.getUnCachedCHAInfo(rmiObj, callback,
					(short) -1, (short) -1, -1);
			LinkedList<CHAInfo> newCHAInfos = callback.getReturnValue();
			callback = null;
			if (newCHAInfos != null) {
				List<CHAInfo> cachedList = (cachedCHAInfos != null ? Arrays
						.asList(cachedCHAInfos) : new ArrayList<CHAInfo>(0));
				//Added: new items that are not in the cache yet
				added.addAll(newCHAInfos);
				added.removeAll(cachedList);
				removed.clear();
				//Removed: cached items that are no longer present
				removed.addAll(cachedList);
				removed.removeAll(newCHAInfos);
				//Add the new CHAInfos to the Cache
				HashMap<String, List<CHAInfo>> chaInfoMap = new HashMap<String, List<CHAInfo>>();
				for (CHAInfo chaInfo : added) {
					addCHAInfoToMap(chaInfoMap, chaInfo);
				}
				CacheLib.addDataToCache(chaInfoMap, added, clz, serialNum);
				//Remove the stale CHAInfos from the Cache
				chaInfoMap.clear();
				removeItemsFromMap(chaInfoMap, removed, serialNum);
			} else {
				Logger logger = Logger
						.getLogger(ProviderConstants.cacheLoggerName);
				logger.info("No changes detected in CHAInfo");
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Exception occurred trying to modify LUUSEInfo in cache" + t,
					null, t);
		}
	}

	public static boolean processInfoDetail(String serialNum,
			IteratorCallback<CHAInfo> callback, Robj_interface_RJiChaInfo info) {
		// The callback's answer is returned so WorkerThread can set stop when it is false.
		CHAInfo chaInfo = new CHAInfo(serialNum, info);
		return callback.returnItem(chaInfo);
	}

	public static CHAInfo[] removeCHAInfoFromCache(short pChaNum,
			short pClusterNum, String serialNum) throws WBEMException {
		// Looks up the entries stored under the pair key and reindexes them under all four keys,
		// so every index entry for them is removed. It returns null when nothing is cached under
		// the key.
		try {
			String key = CacheLib.getCHAInfoChaNumClusterNum(pChaNum,
					pClusterNum);
			HitachiCacheInterface cache = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject().smisGetHitachiCacheIF();
			CHAInfo[] chaInfos = cache.getCachedObject(key, clz);
			if (chaInfos != null) {
				HashMap<String, List<CHAInfo>> chaInfoMap = new HashMap<String, List<CHAInfo>>();
				for (CHAInfo chaInfo : chaInfos) {
					addCHAInfoToMap(chaInfoMap, chaInfo);
				}
				CacheLib.removeDataFromCache(chaInfoMap, chaInfos, clz, serialNum);
			}
			return chaInfos;
		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Exception occurred trying to remove CHAInfo from cache "
							+ serialNum, null, t);
		}
	}

	private static void removeItemsFromMap(
			HashMap<String, List<CHAInfo>> chaInfoMap,
			List<CHAInfo> theList, String serialNum)
			throws WBEMException {

		// Rebuilds the four-key index for the given entries so removeDataFromCache can drop them
		// from each key.
		for (CHAInfo chaInfo : theList) {
			addCHAInfoToMap(chaInfoMap, chaInfo);
		}
		CacheLib.removeDataFromCache(chaInfoMap,
				theList.toArray(new CHAInfo[theList.size()]), clz, serialNum);
	}

	/**
	 * mChassisID comes from getSChassis and mClusterNum from getSCL; mCtrID is derived from
	 * chassis and cha number, not from mClusterNum.
	 */
	private short mChassisID;
	private short mChaNum;
	private int mCtrID;
	private String mDisplayName;
	private byte mCHAPackageType;
	private String mSerialNum;
	private short mClusterNum;

	CHAInfo(CHAInfo orig) {
		// Copy constructor; copy takes all seven fields.
		copy(orig);
	}

	CHAInfo(String serialNum, Robj_interface_RJiChaInfo info) {
		mSerialNum = serialNum;
		mChassisID = info.getSChassis();
		mChaNum = info.getSID();
		// Ctrl ID is computed once here from chassis and SID, e.g. chassis 2, SID 3 gives 67.
		mCtrID = calculateCtrID(mChassisID, mChaNum);
		mDisplayName = info.getStrLocation();
		mCHAPackageType = info.getByCHAPackageType();
		mClusterNum = info.getSCL();
	}

	private void copy(CHAInfo orig) {
		mSerialNum = orig.mSerialNum;
		mChassisID = orig.getChassisID();
		mChaNum = orig.getChaNum();
		mCtrID = orig.getCtrID();
		mDisplayName = orig.getDisplayName();
		mCHAPackageType = orig.getCHAPackageType();
		mClusterNum = orig.mClusterNum;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Compares all seven fields, the serial number ignoring case; mSerialNum must be non-null
		// on the receiver or equalsIgnoreCase throws. removeAll in modifyCachedCHAInfo relies on
		// this method.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CHAInfo other = (CHAInfo) obj;
		if (!mSerialNum.equalsIgnoreCase(other.mSerialNum)) {
			return false;
		}
		if (mCHAPackageType != other.mCHAPackageType) {
			return false;
		}
		if (mChaNum != other.mChaNum) {
			return false;
		}
		if (mChassisID != other.mChassisID) {
			return false;
		}
		if (mCtrID != other.mCtrID) {
			return false;
		}
		if (mDisplayName == null) {
			if (other.mDisplayName != null) {
				return false;
			}
		} else if (!mDisplayName.equals(other.mDisplayName)) {
			return false;
		}
		if (mClusterNum != other.mClusterNum) {
			return false;
		}
		return true;
	}

	/**
	 * @return the chaNum
	 */
	public short getChaNum() {
		return mChaNum;
	}

	/**
	 * @return the cHAPackageType
	 */
	public byte getCHAPackageType() {
		return mCHAPackageType;
	}

	/**
	 * @return the chassisID
	 */
	public short getChassisID() {
		return mChassisID;
	}

	public short getClusterNum() {
		return mClusterNum;
	}

	/**
	 * @return the ctrID
	 */
	public int getCtrID() {
		return mCtrID;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * @return the mPKGType in STRING format
	 */
	public String getPKGType() {
		// The tables may still be empty if no remote fetch has run, so they are filled here; e.g.
		// code 107 gives "FC 8port - 8G", and an unlisted code is logged and reported as
		// "UNKNOWN".
		initPKGTypeHash();
		String ret = pkgType2String.get(this.mCHAPackageType);
		if (ret == null) {
			Logger logger = Logger
					.getLogger("com.elbelio.smis.logger.provider");
			logger.log(Level.SEVERE, "UNKNOWN PKG Type: "
					+ this.mCHAPackageType);
			ret = "UNKNOWN";
		}
		return ret;
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return mSerialNum;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines the same seven fields that equals compares, each step multiplying the running
		// value by 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mSerialNum == null) ? 0 : mSerialNum
				.hashCode());
		result = prime * result + mCHAPackageType;
		result = prime * result + mChaNum;
		result = prime * result + mChassisID;
		result = prime * result + mCtrID;
		result = prime * result
				+ ((mDisplayName == null) ? 0 : mDisplayName.hashCode());
		result = prime * result + mClusterNum;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Shows the package type as its raw byte code rather than the label from getPKGType.
		StringBuilder builder = new StringBuilder();
		builder.append("CHAInfo [mSerialNum=");
		builder.append(mSerialNum);
		builder.append(", mChassisID=");
		builder.append(mChassisID);
		builder.append(", mChaNum=");
		builder.append(mChaNum);
		builder.append(", mCtrID=");
		builder.append(mCtrID);
		builder.append(", mClusterNum=");
		builder.append(mClusterNum);
		builder.append(", mDisplayName=");
		builder.append(mDisplayName);
		builder.append(", mCHAPackageType=");
		builder.append(mCHAPackageType);
		builder.append("]");
		return builder.toString();
	}

}
