package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.common.Robj_interface_RJiPGInfoDetail2;
import lanvivan.common.Robj_interface_RJiPGInfoDetail_IN;
import lanvivan.common.Robj_interface_RJiPGInfoDetail_OUT;
import lanvivan.serverux.data.GetRmiException;

/**
 * Snapshot of one PG detail record read from the array for one serial number. Instances are cached
 * per serial number under keys built with the PGINFO prefix; equals and hashCode cover every
 * field, including the serial number.
 */
public class PGInfo implements Serializable {
	
	/**
	 * One task per detail record, run by the TaskProcessor created in getUnCachedPGInfos. Results
	 * and errors reach the caller only through the shared callback.
	 */
	private static class WorkerThread implements Task {
		private final IteratorCallback<PGInfo> mCallback;
		private final int mPFB4;
		private final int mPPG;
		private final TaskProcessor mTheTask;
		Robj_interface_RJiPGInfoDetail2 mTheVal;
		private final String mSerialNum;
		
		public WorkerThread(String serialNum, IteratorCallback<PGInfo> callback, Robj_interface_RJiPGInfoDetail2 infoDetail, TaskProcessor pTheTask, int pFB4, int pPG) {
			this.mSerialNum = serialNum;
			this.mCallback = callback;
			this.mTheVal = infoDetail;
			this.mTheTask = pTheTask;
			this.mPFB4 = pFB4;
			this.mPPG = pPG;
			
		}
		@Override
		public void doTask() {
			try {
				// A task skipped after a stop request still reaches the finally block, so it is
				// still counted by taskDone.
				if (mTheTask.shouldStop())
					return;
				boolean ret = PGInfo.processInfoDetail(mSerialNum, mCallback, mTheVal, mPFB4, mPPG);
				// A false result from processInfoDetail halts the tasks that have not started yet.
				if (!ret)
					mTheTask.setStop(true);
		
			} catch (Throwable e) {
				WBEMException we = (WBEMException) (e instanceof WBEMException
						? e : new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null,e));
				// doTask runs on a task thread and cannot throw to the caller, so the error goes
				// to the callback and the remaining tasks are stopped.
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {
				// This runs on every path, including skip and failure. The callback gets done()
				// once the counter returned by taskDone falls below 1, so the caller is not left
				// waiting.
				int counter = mTheTask.taskDone();
				if (counter < 1)
					mCallback.done();
			}
		}
		
	}

	/**
	 * Type key for isCached, getCachedObject, addDataToCache and removeDataFromCache. All PGInfo
	 * cache entries for a serial number share it.
	 */
	private static Class<PGInfo[]> clzType = PGInfo[].class;
	
	private static final long serialVersionUID = 1L;
	
	private static final String PGINFO = "PGINFO:";
	
	/**
	 * Reads every PG from the array, bypassing the cache, and keeps only those listed in added
	 * (FB4 mapped to PG numbers). It caches them and returns them. On WBEMException the error is
	 * logged and whatever was collected is returned; it may be empty and not cached.
	 */
	public static PGInfo[] addPGInfoToCache(HashMap<Integer, List<Integer>> added, String serialNum) {
		ArrayList<PGInfo> ret = new ArrayList<PGInfo>();
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			// call getUnCachedPGInfos with a new CommonClassAsList
			// the PGInfo will end up in the CommonClassAsList which we can retrieve with getReturnValue
			CommonClassAsList<PGInfo> callback = new CommonClassAsList<PGInfo>();
			// -1, -1 selects every PG; the filter against added is applied below.
			getUnCachedPGInfos(rmiObj, callback, -1, -1);
			Queue<PGInfo> pgInfos = callback.getReturnValue();
			callback = null;
			// sort the PG lists so they can be binary searched
			ProviderLibs.sortHashMapList(added);
			PGInfo pg = null;
			while (null!= (pg = pgInfos.poll())) {
				// only keep the PGInfo that were reported as added
				List<Integer> thePGs = added.get(pg.getFB4());
				// A PG whose FB4 has no entry in added is dropped.
				if (null != thePGs && Collections.binarySearch(thePGs, pg.getPG()) >= 0) {
					ret.add(pg);
				}
			}
			// All the added PGInfo are on array.
			// Now add them to cache.
			HashMap<String, List<PGInfo>> map = addPGInfoToMap(ret);
			// The keyed map and the flat list are passed together, so both views of the cache get
			// the same PGInfo objects.
			CacheLib.addDataToCache(map, ret, clzType, serialNum);
		} catch (WBEMException e) {
			logger.log(Level.SEVERE, "Exception trying to get new PGInfo on " + serialNum, e);
		}
		return ret.toArray(new PGInfo[ret.size()]);
	}
	
	private static HashMap<String, List<PGInfo>> addPGInfoToMap(List<PGInfo> pgs) {
		HashMap<String, List<PGInfo>> map = new HashMap<String, List<PGInfo>>();
		for (PGInfo pg : pgs) {
			addPGInfoToMap(pg, map);
		}
		return map;
	}

	/**
	 * Stores pg under its FB4/PG key and its CLPR key, the keys getPGInfos looks up.
	 */
	private static void addPGInfoToMap(PGInfo pg, HashMap<String, List<PGInfo>> map) {
		String key;
		key = CacheLib.getFB4PgString(PGINFO, pg.getFB4(), pg.getPG());
		CacheLib.addToMap(map, key, pg);
		key = CacheLib.getCLPRPgString(PGINFO, pg.getSCLPR());
		CacheLib.addToMap(map, key, pg);
	}

	/**
	 * cache the pginfos for a serial number
	 * 
	 * @param map
	 * @throws WBEMException
	 */
	public static void cache(RMIObjectMapping map) throws WBEMException {
		// check if it has been cached (double checked locking)
		RMIObjectCache rmiObj = map.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (!cache.isCached(clzType)) {
			// The lock is the class itself, so cache loads for different serial numbers also wait
			// on each other.
			synchronized (PGInfo.class) {
				// Checked again under the lock: another thread may have filled the cache after the
				// unlocked check.
				if (!cache.isCached(clzType)) {
					CommonClassAsList<PGInfo> callback = new CommonClassAsList<PGInfo>();
					// Reads from the array directly, never from the cache being built.
					getUnCachedPGInfos(rmiObj, callback, -1, -1);
					List<PGInfo> pgs = callback.getReturnValue();
					callback = null;
					HashMap<String, List<PGInfo>> cacheMap = addPGInfoToMap(pgs);
					CacheLib.addDataToCache(cacheMap, pgs, clzType, map.getSerialNumber());
				} else {
					
					Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
					logger.log(Level.WARNING, "PGinfo was cached in ", map.getSerialNumber());
				}
			}
		} else {
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			logger.log(Level.WARNING, "PGInfo is already cached in ", map.getSerialNumber());
	}

	}
	
	/**
	 * finds this one pgInfo
	 * 
	 * @param rmiObj
	 * @param pFB4
	 * 
	 * @param pPG
	 * @return PGInfo
	 * @throws WBEMException
	 */
	public static PGInfo find(RMIObjectCache rmiObj, int pFB4, int pPG) throws WBEMException {
		// A null connection is reported as CIM_ERR_NOT_FOUND rather than failing later.
		if (null == rmiObj) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Find operation requires a connection object");
		}

		PGInfo ret = null;
		try {
			// need to create this callback to return the specific value
			FindMethodCallbackHandler<PGInfo> callback = new FindMethodCallbackHandler<PGInfo>();
			// pCLPR is -1, so the lookup goes by the FB4/PG key. The result is null when nothing
			// matches.
			getPGInfos(rmiObj, callback, pFB4, pPG, -1);
			ret = callback.getReturnValue();
		} catch (WBEMException we) {
			// Rethrown unchanged to keep its status code; any other failure becomes
			// CIM_ERR_FAILED.
			throw we;
		} catch (Throwable e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		return ret;
	}
	
	/**
	 * Finds a PGInfo for a serial number (uses Cache if available)
	 * 
	 * @param serialNumber
	 * @param pFB4
	 * @param pPG
	 * @return PGInfo or null if it doesn't exist
	 * @throws WBEMException
	 */
	public static PGInfo find(String serialNumber, int pFB4, int pPG) throws WBEMException {
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
		return PGInfo.find(rmiObj, pFB4, pPG);
	}
	
	/**
	 * Return all the PGInfo on an array (uses Cache if available)
	 * 
	 * @param rmiObj
	 * @param callback
	 * @throws WBEMException
	 */
	public static void getPGInfos(RMIObjectCache rmiObj, IteratorCallback<PGInfo> callback) throws WBEMException {
		// all params are -1 for get all pginfo
		PGInfo.getPGInfos(rmiObj, callback, -1, -1, -1);
	}
	
	/**
	 * return one or more pginfo from the array or from cache. we use the cache if it is
	 * available
	 * @param rmiObj
	 * @param pFB4
	 * @param pPG
	 * @param pCLPR
	 * @throws WBEMException
	 */
	public static void getPGInfos(RMIObjectCache rmiObj, IteratorCallback<PGInfo> callback, int pFB4, int pPG,
			int pCLPR) throws WBEMException {
		// Filter rules: FB4 and PG must be both -1 or both set. Any value other than -1 counts as
		// set, including other negatives. pCLPR is used only when FB4 and PG are both -1.
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		// if it is cached use the cache
		if (cache.isCached(clzType)) {
			// we can have pPG > 0 and pFB4 > 0 or pCLPR > 0
			String key = null;
			if (pFB4 != -1 && pPG != -1) {
				key = CacheLib.getFB4PgString(PGINFO, pFB4, pPG);
			} else if (pFB4 == -1 && pPG == -1) {
				if (pCLPR != -1) {
					// With all three values -1, key stays null and is passed as is to
					// getCachedObject.
					key = CacheLib.getCLPRPgString(PGINFO, pCLPR);
				}
			} else {
				// Only one of FB4 and PG was given.
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
						"Passed in FB4(" + pFB4 + ") & PG(" + pPG + ") must both have non negative values");
			}
			PGInfo[] items = cache.getCachedObject(key, clzType);
			if (null != items) {
				callback.returnItems(items);
			} else {
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.log(Level.WARNING, "Did not find any PGinfo in {0}", rmiObj.getSMISMappingContainer().getSerialNumber());
				// No items is still a normal end: done() is called and nothing is returned.
				callback.done();
			}
		} else if (pFB4 == -1 && pPG == -1 && pCLPR != -1) {
			// Without the cache every PG is read and only those in the requested CLPR are kept.
			CommonClassAsList<PGInfo> all = new CommonClassAsList<PGInfo>();
			getUnCachedPGInfos(rmiObj, all, -1, -1);
			List<PGInfo> inCLPR = new ArrayList<PGInfo>();
			for (PGInfo pg : all.getReturnValue()) {
				if (pg.getSCLPR() == pCLPR) {
					inCLPR.add(pg);
				}
			}
			if (inCLPR.isEmpty()) {
				callback.done();
			} else {
				callback.returnItems(inCLPR.toArray(new PGInfo[inCLPR.size()]));
			}
		} else {
			// Without a CLPR-only filter the uncached path filters by FB4 and PG.
			getUnCachedPGInfos(rmiObj, callback, pFB4, pPG);
		}
	}
	
	/**
	 * get all the pg info from the array.
	 * @param rmiObj
	 * @param callback
	 * @param pFB4
	 * @param pPG
	 * @throws WBEMException 
	 */
	private static void getUnCachedPGInfos(RMIObjectCache rmiObj, IteratorCallback<PGInfo> callback, int pFB4, int pPG) throws WBEMException {
		try {

			// All PG details are requested in one call. Filtering happens per record in
			// processInfoDetail.
			Robj_interface_RJiPGIndex[] pgIndexes = rmiObj.getPGIndex();
			Robj_interface_RJiPGInfoDetail_IN inObj = (Robj_interface_RJiPGInfoDetail_IN) rmiObj
					.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.PGINFODETAIL_IN);

			inObj.setRJiPGIndex(pgIndexes);
			Robj_interface_RJiPGInfoDetail_OUT outObj = (Robj_interface_RJiPGInfoDetail_OUT) rmiObj
					.getCmnData(inObj);

			Robj_interface_RJiPGInfoDetail2[] infoDetails = outObj.getDataObject();

			if (infoDetails.length > 0) {
				String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
				// The processor is sized to the number of records, one task each.
				TaskProcessor task = new TaskProcessor("PGInfo - " + serialNum, infoDetails.length);
				for (Robj_interface_RJiPGInfoDetail2 infoDetail : infoDetails) {
					// stop queueing work once a worker has asked to stop
					if (task.shouldStop()) {
						// No further tasks are queued after a stop request, and the callback is
						// ended here.
						callback.done();
						return;
					}
						
					WorkerThread worker = new WorkerThread(serialNum, callback, infoDetail, task, pFB4, pPG);
					task.addTask(worker);
				}
			} else {
				// With no records no worker would ever call done(), so it is called here.
				callback.done();
			}

		} catch (Exception e) {
			// Failures are reported through the callback, not thrown, and the callback is then
			// ended.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
			callback.done();
		}
	}
	
	/**
	 * Updates the cache of a set of PGInfo that has changed
	 * 
	 * @param modified		a set of FB4 & PGS that have been modified
	 * @param serialNum		the serial number for the set of PGInfo we are modifying
	 * @return				the collection of PGInfo before the modification
	 */
	public static PGInfo[] modifyPGInfoInCache(HashMap<Integer, List<Integer>> modified, String serialNum) {
		// Returns copies of the cached PGInfo as they were before the change. The cached objects
		// themselves are overwritten with the values read from the array.
		List<PGInfo> modifiedPGs = new LinkedList<PGInfo>();
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			// call getUnCachedPGInfos with a new CommonClassAsList
			// the PGInfo will end up in the CommonClassAsList which we can retrieve with getReturnValue
			CommonClassAsList<PGInfo> callback = new CommonClassAsList<PGInfo>();
			getUnCachedPGInfos(rmiObj, callback, -1, -1);
			LinkedList<PGInfo> actualPGs = callback.getReturnValue();
			callback = null;
			logger.log(Level.INFO, "Processing {0} PGinfos that may have been modified on {1}", new Object[]{actualPGs.size(),serialNum});
			PGInfo actualPG = null;
			while (null!= (actualPG = actualPGs.poll())) {
				// skip the PGInfo that were not reported as modified
				List<Integer> list = modified.get(actualPG.getFB4());
				// binarySearch needs each list in modified sorted ascending. This method does not
				// sort, unlike addPGInfoToCache.
				if (null == list || Collections.binarySearch(list, actualPG.getPG()) < 0 ) {
					continue;
				}
				// only get the ones we care about
				PGInfo cachedPG = PGInfo.find(serialNum, actualPG.getFB4(), actualPG.getPG());
				// Entries equal in every field are not reported as modified.
				if (cachedPG != null && ! cachedPG.isSame(actualPG)) {
					// The copy is taken before copyPGInfo overwrites cachedPG, so the returned
					// array keeps the old values.
					modifiedPGs.add(new PGInfo(cachedPG));
					// The CLPR key names the CLPR, so a changed CLPR moves the cached object from its
					// old CLPR key to its new one; its FB4/PG key and the flat list stay as they are.
					if (cachedPG.getSCLPR() != actualPG.getSCLPR()) {
						HashMap<String, List<PGInfo>> clprMap = new HashMap<String, List<PGInfo>>();
						CacheLib.addToMap(clprMap, CacheLib.getCLPRPgString(PGINFO, cachedPG.getSCLPR()), cachedPG);
						CacheLib.removeDataFromCache(clprMap, new PGInfo[0], clzType, serialNum);
						clprMap.clear();
						CacheLib.addToMap(clprMap, CacheLib.getCLPRPgString(PGINFO, actualPG.getSCLPR()), cachedPG);
						CacheLib.addDataToCache(clprMap, null, clzType, serialNum);
					}
					cachedPG.copyPGInfo(actualPG);
				} else {
					logger.log(Level.INFO, "PGInfo ({0}, {1}) was marked as being removed from {2} but it was not in the cahce", new Object[]{actualPG.getFB4(), actualPG.getPG(), serialNum});
				}
			}
			logger.log(Level.INFO, "Done processing for ", serialNum);
		} catch (WBEMException we) {
			logger.log(Level.SEVERE, "Exception trying to get new PGInfo for "+ serialNum, we);
		}
		return modifiedPGs.toArray(new PGInfo[modifiedPGs.size()]);
	}
	
	/**
	 * processes the single infoDetail
	 * 
	 * @param mCallback
	 * @param mTheVal
	 * @param mPFB4
	 * @param mPPG
	 * @return boolean indicating to continue
	 */
	public static boolean processInfoDetail(String serialNum, IteratorCallback<PGInfo> mCallback, Robj_interface_RJiPGInfoDetail2 mTheVal,
			int mPFB4, int mPPG) {
		// ret is never changed here, so this method never makes the workers stop.
		boolean ret = true;
		// return it if all PGs were requested or it is the requested one
		if ((mPFB4 == -1 && mPPG == -1)
				|| (mPFB4 == mTheVal.getIFB4() && mPPG == mTheVal.getIPG())) {
			PGInfo newVal = new PGInfo(serialNum, mTheVal);
			mCallback.returnItem(newVal);
		}
		return ret;
	}
	
	/**
	 * Remove a collection of PGInfo from the cache
	 * 
	 * @param removed		a list of FB4 and pgs that were removed
	 * @param serialNum		the serial number from which they were removed.
	 * @return				the PGInfo that were removed
	 */
	public static PGInfo[] removePGInfoFromCache(HashMap<Integer, List<Integer>> removed, String serialNum) {
		// Stays empty if an exception occurs before the result is built.
		PGInfo[] ret = new PGInfo[0];
		PGInfo cached = null;
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try {
			List<PGInfo> removedPGs = new ArrayList<PGInfo>();
			HashMap<String, List<PGInfo>> pgInfoMap = new HashMap<String, List<PGInfo>>();
			Set<Integer> keys = removed.keySet();
			for (Integer key : keys) {
				List<Integer> removedList = removed.get(key);
				if (null == removedList) {
					continue;
				}
				logger.log(Level.INFO, "Processing {0} PGInfos with FB4: {1}, to be removed from {2}", new Object[]{removedList.size(), key, serialNum});
				for (Integer pg : removedList) {
					// Only PGs still found, through the cache when present, are removed and
					// returned.
					cached = PGInfo.find(serialNum, key, pg);
					if (null != cached) {
						addPGInfoToMap(cached, pgInfoMap);
						removedPGs.add(cached);
					} else {
						logger.log(Level.INFO, "PGInfo({0}, {1}) was removed but it is not in cache {2}", new Object[]{key, pg , serialNum});
					}
				}
				logger.log(Level.INFO, "Done processing updating PGInfo for {0}", serialNum);
			}
			ret = removedPGs.toArray(new PGInfo[removedPGs.size()]);
			// pgInfoMap is built with addPGInfoToMap, so removal uses the same keys as addition.
			CacheLib.removeDataFromCache(pgInfoMap, ret, clzType, serialNum);
		} catch (WBEMException we) {
			logger.log(Level.SEVERE, "Exception trying to get remove PGInfo from "+ serialNum, we);
		}
		
		return ret;
	}
	/**
	 * Creates a copy of other PGInfo
	 * 
	 * @param other
	 */
	public PGInfo(PGInfo other) {
		// With a null argument every field keeps its default value.
		copyPGInfo(other);
	}
	
	private String serialNumber;
	private int mFB4;
	private int mPG;
	private boolean mAOUVol;
	private boolean mExternalVolume;
	private int mIBaseEmulationType;
	
	private long mLPDEVSize;
	private long mLPGLBASize;

	private boolean mNormalVolume;
	private boolean mQSVvol;
	
	private int mRaidLevel;

	private short mSCLPR;
	private short mSPDEVCount;
	private short mSSLPR;

	private String mStrHDDType;
	private boolean mVvol;
	private byte mDriveType;
	private byte mProtectionLvl;

	private int mHDDrpm;
	/**
	 * The HDD type is trimmed, so equals and hashCode compare the trimmed string.
	 */
	private PGInfo(String serialNum, Robj_interface_RJiPGInfoDetail2 mTheVal) {
		this.serialNumber = serialNum;
		this.mFB4 = mTheVal.getIFB4();
		this.mPG = mTheVal.getIPG();
		this.mSSLPR = mTheVal.getSSLPR();
		this.mSCLPR = mTheVal.getSCLPR();
		this.mRaidLevel = mTheVal.getIRaidLevel();
		this.mStrHDDType = mTheVal.getStrHDDType();
		if (this.mStrHDDType != null) {
			this.mStrHDDType = this.mStrHDDType.trim();
		}
		this.mIBaseEmulationType = mTheVal.getIBaseEmulationType();
		this.mLPGLBASize = mTheVal.getLPGLBASize();
		this.mLPDEVSize = mTheVal.getLPDEVSize();
		this.mSPDEVCount = mTheVal.getSPDEVCount();
		this.mAOUVol = mTheVal.isAOUVvol();
		this.mExternalVolume = mTheVal.isExternalVolume();
		this.mNormalVolume = mTheVal.isNormalVolume();
		this.mQSVvol = mTheVal.isQSVvol();
		this.mVvol = mTheVal.isVvol();
		this.mDriveType = mTheVal.getByDriveType();
		this.mProtectionLvl = mTheVal.getByProtectionLevel();
		this.mHDDrpm = mTheVal.getNHDDrpm();
	}

	/**
	 * A null argument leaves this object unchanged.
	 */
	private void copyPGInfo (PGInfo other) {
		if (null != other) {
			this.serialNumber = other.serialNumber;
			this.mAOUVol = other.isAOUVol();
			this.mExternalVolume = other.isExternalVolume();
			this.mFB4 = other.getFB4();
			this.mIBaseEmulationType = other.getBaseEmulationType();
			this.mLPDEVSize = other.getLPDEVSize();
			this.mLPGLBASize = other.getLPGLBASize();
			this.mNormalVolume = other.isNormalVolume();
			this.mPG = other.getPG();
			this.mQSVvol = other.isQSVvol();
			this.mRaidLevel = other.getRaidLevel();
			this.mSCLPR = other.getSCLPR();
			this.mSPDEVCount = other.getSPDEVCount();
			this.mSSLPR = other.getSSLPR();
			this.mStrHDDType = other.getStrHDDType();
			this.mVvol = other.isVvol();
			this.mDriveType = other.getDriveType();
			this.mProtectionLvl = other.getProtectionLvl();
			this.mHDDrpm = other.getHDDrpm();
		}
	}
	
	/**
	 * Every field takes part, so isSame treats any difference in any field as a modification.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PGInfo other = (PGInfo) obj;
		if (mAOUVol != other.mAOUVol)
			return false;
		if (mDriveType != other.mDriveType)
			return false;
		if (mExternalVolume != other.mExternalVolume)
			return false;
		if (mFB4 != other.mFB4)
			return false;
		if (mHDDrpm != other.mHDDrpm)
			return false;
		if (mIBaseEmulationType != other.mIBaseEmulationType)
			return false;
		if (mLPDEVSize != other.mLPDEVSize)
			return false;
		if (mLPGLBASize != other.mLPGLBASize)
			return false;
		if (mNormalVolume != other.mNormalVolume)
			return false;
		if (mPG != other.mPG)
			return false;
		if (mProtectionLvl != other.mProtectionLvl)
			return false;
		if (mQSVvol != other.mQSVvol)
			return false;
		if (mRaidLevel != other.mRaidLevel)
			return false;
		if (mSCLPR != other.mSCLPR)
			return false;
		if (mSPDEVCount != other.mSPDEVCount)
			return false;
		if (mSSLPR != other.mSSLPR)
			return false;
		if (mStrHDDType == null) {
			if (other.mStrHDDType != null)
				return false;
		} else if (!mStrHDDType.equals(other.mStrHDDType))
			return false;
		if (mVvol != other.mVvol)
			return false;
		if (serialNumber == null) {
			if (other.serialNumber != null)
				return false;
		} else if (!serialNumber.equals(other.serialNumber))
			return false;
		return true;
	}

	public int getBaseEmulationType() {
		return mIBaseEmulationType;
	}
	public final byte getDriveType() {
		return mDriveType;
	}

	public int getFB4() {
		return mFB4;
	}

	public final int getHDDrpm() {
		return mHDDrpm;
	}

	public long getLPDEVSize() {
		return mLPDEVSize;
	}

	public long getLPGLBASize() {
		return mLPGLBASize;
	}

	public int getPG() {
		return mPG;
	}

	public byte getProtectionLvl() {
		return mProtectionLvl;
	}
	public int getRaidLevel() {
		return mRaidLevel;
	}

	public short getSCLPR() {
		return mSCLPR;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
	public short getSPDEVCount() {
		return mSPDEVCount;
	}

	public short getSSLPR() {
		return mSSLPR;
	}

	public String getStrHDDType() {
		return mStrHDDType;
	}

	/**
	 * Uses the same fields as equals; keep both in step. Booleans add 1231 or 1237. Longs are
	 * folded high ^ low, e.g. 0x1_0000_0002 gives (int)(0x1_0000_0003) = 3.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (mAOUVol ? 1231 : 1237);
		result = prime * result + mDriveType;
		result = prime * result + (mExternalVolume ? 1231 : 1237);
		result = prime * result + mFB4;
		result = prime * result + mHDDrpm;
		result = prime * result + mIBaseEmulationType;
		result = prime * result + (int) (mLPDEVSize ^ (mLPDEVSize >>> 32));
		result = prime * result + (int) (mLPGLBASize ^ (mLPGLBASize >>> 32));
		result = prime * result + (mNormalVolume ? 1231 : 1237);
		result = prime * result + mPG;
		result = prime * result + mProtectionLvl;
		result = prime * result + (mQSVvol ? 1231 : 1237);
		result = prime * result + mRaidLevel;
		result = prime * result + mSCLPR;
		result = prime * result + mSPDEVCount;
		result = prime * result + mSSLPR;
		result = prime * result
				+ ((mStrHDDType == null) ? 0 : mStrHDDType.hashCode());
		result = prime * result + (mVvol ? 1231 : 1237);
		result = prime * result
				+ ((serialNumber == null) ? 0 : serialNumber.hashCode());
		return result;
	}
	
	public boolean isAOUVol() {
		return mAOUVol;
	}
	public boolean isExternalVolume() {
		return mExternalVolume;
	}
	public boolean isNormalVolume() {
		return mNormalVolume;
	}
	/**
	 * True when the emulation type name starts with "OPEN". An unknown type code throws, and
	 * remote lookup failures become CIM_ERR_FAILED.
	 */
	public boolean isOpen() throws WBEMException {
		boolean ret = false;
		try  {
			String emulationtype = ProviderLibs.lookupEmulationType(mIBaseEmulationType);
			if (emulationtype == null){
				throw new WBEMException (mIBaseEmulationType + " is not a known emulation type");
			}
			if (emulationtype.startsWith("OPEN"))
				ret = true;
		} catch (RemoteException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "RemoteException getting emulation type: "+e.getMessage(), null,e);
		} catch (GetRmiException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "GetRmiException getting emulation type: "+e.getErrMsgEn(), null,e);
		}
		return ret;
	}

	public boolean isQSVvol() {
		return mQSVvol;
	}

	/**
	 * Delegates to the full field comparison in equals.
	 */
	private boolean isSame(PGInfo newVal) {
		// TODO := is it enough to just compare serial number & mFB4 & mPG?
		return equals(newVal);
	}

	public boolean isVvol() {
		return mVvol;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PGInfo [serialNumber=");
		builder.append(serialNumber);
		builder.append(", mFB4=");
		builder.append(mFB4);
		builder.append(", mPG=");
		builder.append(mPG);
		builder.append(", mAOUVol=");
		builder.append(mAOUVol);
		builder.append(", mExternalVolume=");
		builder.append(mExternalVolume);
		builder.append(", mIBaseEmulationType=");
		builder.append(mIBaseEmulationType);
		builder.append(", mLPDEVSize=");
		builder.append(mLPDEVSize);
		builder.append(", mLPGLBASize=");
		builder.append(mLPGLBASize);
		builder.append(", mNormalVolume=");
		builder.append(mNormalVolume);
		builder.append(", mQSVvol=");
		builder.append(mQSVvol);
		builder.append(", mRaidLevel=");
		builder.append(mRaidLevel);
		builder.append(", mSCLPR=");
		builder.append(mSCLPR);
		builder.append(", mSPDEVCount=");
		builder.append(mSPDEVCount);
		builder.append(", mSSLPR=");
		builder.append(mSSLPR);
		builder.append(", mStrHDDType=");
		builder.append(mStrHDDType);
		builder.append(", mVvol=");
		builder.append(mVvol);
		builder.append(", mDriveType=");
		builder.append(mDriveType);
		builder.append(", mProtectionLvl=");
		builder.append(mProtectionLvl);
		builder.append(", mHDDrpm=");
		builder.append(mHDDrpm);
		builder.append("]");
		return builder.toString();
	}
}
