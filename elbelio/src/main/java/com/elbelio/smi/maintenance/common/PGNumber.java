/*
 * Builds and caches PGNumber values. Each holds the FB4, PG and CLPR numbers of one back-end
 * record, up to three concatenated chassis array IDs, and a list of chassis array IDs.
 * getUnCachedPGNumbers fetches every record, queues one WorkerThread per record on a
 * TaskProcessor, and each worker filters its record through processAllPGNumber and passes any
 * match to an IteratorCallback. cache and modifyCachedPGNumber collect the full unfiltered list
 * and store it per serial number, keyed both by an FB4/PG string and by a CLPR string.
 * getPGNumbers reads that cache when it is present and otherwise falls back to the back-end path;
 * building each PGNumber makes further chassis array group lookups.
 */
package com.elbelio.smi.maintenance.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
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
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DKCgetAllPGNumber;
import lanvivan.common.Robj_interface_RJiPGIndex;

public class PGNumber implements Serializable {
	
	/**
	 * Processes one back-end record. All workers share one TaskProcessor, whose stop flag lets a
	 * failure or a refusing callback halt the workers that have not started yet.
	 */
	private static class WorkerThread implements Task {

		private final IteratorCallback<PGNumber> mCallback;
		private final TaskProcessor mTheTask;
		private final Robj_interface_DKCgetAllPGNumber mTheVal;
		private final int mFB4;
		private final int mPG;
		private final int mCLPRNum;

		public WorkerThread(IteratorCallback<PGNumber> callback, Robj_interface_DKCgetAllPGNumber val,
				int pFB4, int pPG, int clprNum, TaskProcessor pTheTask) {
			mCallback = callback;
			mTheVal = val;
			mFB4 = pFB4;
			mPG = pPG;
			mCLPRNum = clprNum;
			mTheTask = pTheTask;
		}

		@Override
		public void doTask() {
			try {
				// Work is skipped once a stop has been requested, but the finally block still
				// counts this task as done.
				if (!mTheTask.shouldStop()) {
					boolean ret = processAllPGNumber(mCallback, mTheVal, mFB4, mPG, mCLPRNum);
					// A false return from returnItem means the callback wants no more items, so
					// the remaining workers are told to stop.
					if (!ret) {
						mTheTask.setStop(true);
					}
				}
			} catch (Throwable e) {
				// Any Throwable, errors included, reaches the callback as a WBEMException.
				// Non-WBEM failures are wrapped as CIM_ERR_FAILED with the cause kept, and the
				// rest of the workers are stopped.
				WBEMException we = null;
				if (e instanceof WBEMException) {
					we = (WBEMException) e;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", //$NON-NLS-1$
							null, e);
				}
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
				return;
			} finally {
				// The finally block runs even after the return in catch, so every task decrements
				// the shared counter. The worker that brings the count below 1 calls done on the
				// callback.
				int counter = mTheTask.taskDone();
				if (counter < 1) {
					mCallback.done();
				}
			}
		}

	}
	/**
	 * Array class used as the type key for every cache call in this class.
	 */
	private static final Class<PGNumber[]> clz = PGNumber[].class;
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider"); //$NON-NLS-1$
	
	private static final long serialVersionUID = -8551378405965267479L;
	
	/**
	 * Indexes a PGNumber under two keys, so either filter in getPGNumbers can find it. For
	 * example, FB4 3, PG 7, CLPR 0 goes into both the FB4/PG list and the CLPR list.
	 */
	private static void addPGNumberToMap(HashMap<String, List<PGNumber>> map, PGNumber pgNumber) {
		
		String key = CacheLib.getPGNumberString(pgNumber.getFB4(), pgNumber.mPG);
		CacheLib.addToMap(map, key, pgNumber);
		
		key = CacheLib.getPGNumberString(pgNumber.getCLPRNum());
		CacheLib.addToMap(map, key, pgNumber);
		
	}
	
	private static HashMap<String, List<PGNumber>> addPGNumberToMap(List<PGNumber> pgNumbers) {
		HashMap<String, List<PGNumber>> map = new HashMap<String, List<PGNumber>>();
		
		for (PGNumber pgNumber : pgNumbers) {
			addPGNumberToMap(map, pgNumber);
		}
		return map;
	}
	
	/**
	 * Uses double-checked locking on PGNumber.class so that only one thread loads the cache. The
	 * second check stops a thread that waited on the lock from reloading data another thread has
	 * just stored. A null group and -1 remove all filters, so every back-end record is collected.
	 */
	public static void cache(RMIObjectMapping rmiMapping) throws WBEMException {
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

		if (!cache.isCached(clz)) {
			synchronized (PGNumber.class) {
				if (!cache.isCached(clz)) {
					CommonClassAsList<PGNumber> callback = new CommonClassAsList<PGNumber>();
					PGNumber.getUnCachedPGNumbers(rmiObj, callback, null, -1);
					List<PGNumber> pgNumbers = callback.getReturnValue();
					callback = null;
					HashMap<String, List<PGNumber>> map = addPGNumberToMap(pgNumbers);
					CacheLib.addDataToCache(map, pgNumbers, clz, rmiMapping.getSerialNumber());
				} else {
					Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
					logger.warning("PGNumber is already in the cache"); //$NON-NLS-1$
				}
			}
		} else {
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			logger.warning("PGNumber is already in the cache"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Finds the PGNumber that matches the ChassisArrayGroup
	 * @param rmiobj
	 *            - RMIObjectCache instance
	 * @param cag
	 *            - The ChassisArrayGroup whose PGNumber we are to find
	 * @return The PGNumber that matches the ChassisArrayGroup
	 * @throws WBEMException
	 */
	public static final PGNumber find(RMIObjectCache rmiobj, ChassisArrayGroup cag) throws WBEMException {
		// A null cag returns null without any lookup. Any exception, including a WBEMException
		// from getPGNumbers, is rethrown as a new CIM_ERR_FAILED WBEMException. A CLPR number of
		// -1 means no CLPR filter is applied.
		PGNumber ret = null;
		try {
			if (null != cag) {
				FindMethodCallbackHandler<PGNumber> callback = new FindMethodCallbackHandler<PGNumber>();
				PGNumber.getPGNumbers(callback, cag, -1);
				ret = callback.getReturnValue();
			}
		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			throw we;
		}
		return ret;
	}
	
	/**
	 * Chooses the cache key from the filters. A null cag with clprNum -1 gives a null key, meaning
	 * the whole cached set. A non-null cag wins, and clprNum is then ignored. Otherwise the CLPR
	 * key is used; for example, cag null and clprNum 2 looks up the CLPR string for 2.
	 */
	public static final void getPGNumbers(IteratorCallback<PGNumber> callback, ChassisArrayGroup cag, int clprNum)
	throws WBEMException {

		RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

		if (cache.isCached(clz)) {
			PGNumber[] pgNumbers = null;
			String key = null;
			if (null == cag && -1 == clprNum) {
				key = null;
			} else if (null != cag) {
				key = CacheLib.getPGNumberString(cag.getFb4(), cag.getPg());
			} else { // Must have clprNum
				key = CacheLib.getPGNumberString(clprNum);
			}

			pgNumbers = cache.getCachedObject(key, clz);
			// If no entry matches the key, the callback gets done with no items.
			if (pgNumbers != null) {
				callback.returnItems(pgNumbers);
			} else {
				mLogger.warning("No PGNumbers in cache that match filter: " + key); //$NON-NLS-1$
				callback.done();
			}
		} else {
			// Without a cache, each back-end record is filtered by cag and clprNum as it is
			// processed.
			mLogger.warning("PGNumber class is not cached"); //$NON-NLS-1$
			PGNumber.getUnCachedPGNumbers(rmiObj, callback, cag, clprNum);
		}
	}
	
	/**
	 * FB4 and PG of -1 match any record. A null or empty record array ends at once with done.
	 * Failures are not thrown; they reach the callback through exceptionOccurred.
	 */
	private static void getUnCachedPGNumbers(RMIObjectCache rmiObj, IteratorCallback<PGNumber> callback, ChassisArrayGroup cag, int clprNum) {
		try {
			int fb4 = -1;
			int pg = -1;
			if(null != cag) {
				fb4 = cag.getFb4();
				pg = cag.getPg();
			}
			
			Robj_interface_DKCgetAllPGNumber[] pgAllNums = rmiObj.getAllPGNumber();
			if (null != pgAllNums && pgAllNums.length > 0) {
				// The task count is set to the record count, and each worker counts it down
				// through taskDone.
				TaskProcessor task = new TaskProcessor("PGNumber", pgAllNums.length); //$NON-NLS-1$
				for (Robj_interface_DKCgetAllPGNumber pgAllNum : pgAllNums) {
					// Once a stop is requested, no further records are queued.
					if (task.shouldStop()) {
						callback.done();
						return;
					}
					WorkerThread worker = new WorkerThread(callback, pgAllNum, fb4, pg, clprNum, task);
					task.addTask(worker);
				}
			} else {
				callback.done();
			}
		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
		}
	}

	/**
	 * Compares the cached snapshot with a fresh back-end listing using equals. added is appended
	 * to, not cleared, and then loses anything already cached. removed is cleared and refilled
	 * with cached items that are no longer on the back end. For example, cached {A,B} and back end
	 * {B,C} give added {C} and removed {A}.
	 */
	public static void modifyCachedPGNumber(List<PGNumber> added, List<PGNumber> removed, String serialNumber) throws WBEMException {
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			PGNumber[] pgNumbers = cache.getCachedObject(null, clz);
			logger.info("Found " + (pgNumbers != null ? pgNumbers.length : "none") + " cached PGNumbers"); //$NON-NLS-1$ //$NON-NLS-2$
			CommonClassAsList<PGNumber> callback = new CommonClassAsList<PGNumber>();
			PGNumber.getUnCachedPGNumbers(rmiObj, callback, null, -1);
			List<PGNumber> newPGNumber = callback.getReturnValue();
			callback = null;
			logger.info("Found " + (newPGNumber != null ? newPGNumber.size() : "none") + " PGNumbers on back end"); //$NON-NLS-1$ //$NON-NLS-2$

			// A missing cache entry becomes an empty list, so every back-end item counts as added.
			List<PGNumber> cachedList = pgNumbers != null ? Arrays.asList(pgNumbers) : new ArrayList<PGNumber>(0);
			List<PGNumber> newList = new ArrayList<PGNumber>(newPGNumber);

			added.addAll(newList);
			added.removeAll(cachedList);

			removed.clear();
			removed.addAll(cachedList);
			removed.removeAll(newList);
			logger.info("Found that " + removed.size() + " PGNumbers have been removed"); //$NON-NLS-1$ //$NON-NLS-2$

			HashMap<String, List<PGNumber>> pgNumberMap = new HashMap<String, List<PGNumber>>();
			for (PGNumber pgNumber : added) {
				addPGNumberToMap(pgNumberMap, pgNumber);
			}
			CacheLib.addDataToCache(pgNumberMap, added, clz, serialNumber);

			// The map is reused, emptied, to build the keys for the removed items.
			pgNumberMap.clear();
			removeItemsFromMap(pgNumberMap, removed, serialNumber);

		} catch (WBEMException we) {
			throw we;
		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to modify PGNumber in cache" + t, //$NON-NLS-1$
					null, t);
		}
		logger.info("Done modifiying cached PGNumber"); //$NON-NLS-1$
	}
	
	/**
	 * Each of fb4, pg and clprNum is a filter where -1 matches any value. For example, fb4 3 with
	 * pg and clprNum -1 accepts any record whose IFB4 is 3. A null or non-matching record returns
	 * true, so only the callback can end processing.
	 */
	public static boolean processAllPGNumber(IteratorCallback<PGNumber> mCallback, Robj_interface_DKCgetAllPGNumber allPGNum, int fb4,
			int pg, int clprNum) {
		boolean ret = true;
		if (null != allPGNum) {
			if ((-1 == fb4 || allPGNum.getIFB4() == fb4) && (-1 == pg || allPGNum.getIPG() == pg)
					&& (-1 == clprNum || allPGNum.getICLPRNo() == clprNum)) {
				Robj_interface_RJiPGIndex[] pgIndexes = allPGNum.getObjPGIndex();
				PGNumber pgNumber = new PGNumber(pgIndexes, allPGNum.getIFB4(), allPGNum.getIPG(), allPGNum.getICLPRNo());
				ret = mCallback.returnItem(pgNumber);
			}
		}
		return ret;
	}
		
	/**
	 * Rebuilds the same two keys for each item so the cache can drop it from both key lists.
	 */
	private static void removeItemsFromMap(HashMap<String, List<PGNumber>> pathMap, List<PGNumber> theList, String serialNumber)
	throws WBEMException {
		for (PGNumber path : theList) {
			addPGNumberToMap(pathMap, path);
		}
		CacheLib.removeDataFromCache(pathMap, theList.toArray(new PGNumber[theList.size()]), clz, serialNumber);
	}

	/**
	 * Chassis array IDs taken from the first three PG indexes; a slot whose lookup finds nothing
	 * stays null.
	 */
	private final String[] mRAIDConcatenation = new String[3];
	private final int mFB4;
	private final int mPG;
	private final int mCLPRNum;
	/**
	 * Set from the FB4 range in the constructor; both flags stay false outside the two ranges.
	 */
	protected boolean mIsExternal;
	protected boolean mIsInternal;
	/**
	 * IDs of the groups matching this FB4/PG, followed by the IDs appended from the concatenation
	 * lookups; the same ID can appear twice.
	 */
	private ArrayList<String> mECCGrpIDs = null;
	/**
	 * setECCGrpIDs runs first, so the group IDs come before the concatenation IDs in the list. FB4
	 * 1 to 44 sets mIsInternal, 101 to 16484 sets mIsExternal, and anything else sets neither.
	 * pgIndexes must not be null, because its length is read.
	 */
	private PGNumber(Robj_interface_RJiPGIndex[] pgIndexes, int pFB4, int pPG, int clprNum) {
		mFB4 = pFB4;
		mPG = pPG;
		mCLPRNum = clprNum;
		setECCGrpIDs();
		setRaidConcatenationInfo(pgIndexes);
		mIsExternal = false;
		mIsInternal = false;
		if (1 <= pFB4 && pFB4 <= 44) {
			// This is an internal CAG
			mIsInternal = true;
		} else if (101 <= pFB4 && pFB4 <= 16484) {
			// This is an external CAG
			mIsExternal = true;
		}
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
		PGNumber other = (PGNumber) obj;
		if (mCLPRNum != other.mCLPRNum) {
			return false;
		}
		if (mECCGrpIDs == null) {
			if (other.mECCGrpIDs != null) {
				return false;
			}
		} else if (!mECCGrpIDs.equals(other.mECCGrpIDs)) {
			return false;
		}
		if (mFB4 != other.mFB4) {
			return false;
		}
		if (mIsExternal != other.mIsExternal) {
			return false;
		}
		if (mIsInternal != other.mIsInternal) {
			return false;
		}
		if (mPG != other.mPG) {
			return false;
		}
		if (!Arrays.equals(mRAIDConcatenation, other.mRAIDConcatenation)) {
			return false;
		}
		return true;
	}



	public int getCLPRNum() {
		return mCLPRNum;
	}

	/**
	 * Returns a new array copied from the list.
	 */
	public String[] getECCGroupIDs() {
		return mECCGrpIDs.toArray(new String[mECCGrpIDs.size()]);
	}

	public int getFB4() {
		return mFB4;
	}

	public int getPG() {
		return mPG;
	}

	public String[] getRAIDConcatenation() {
		return mRAIDConcatenation;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mCLPRNum;
		result = prime * result + (mECCGrpIDs == null ? 0 : mECCGrpIDs.hashCode());
		result = prime * result + mFB4;
		result = prime * result + (mIsExternal ? 1231 : 1237);
		result = prime * result + (mIsInternal ? 1231 : 1237);
		result = prime * result + mPG;
		result = prime * result + Arrays.hashCode(mRAIDConcatenation);
		return result;
	}

	public boolean isExternal() {
		return mIsExternal;
	}

	public boolean isInternal() {
		return mIsInternal;
	}

	/**
	 * Looks up chassis array groups for this FB4/PG through the embedded mapping and drains the
	 * result with poll. On a WBEMException the error is logged and the list is left empty.
	 */
	private void setECCGrpIDs() {
		CommonClassAsList<ChassisArrayGroup> callback = new CommonClassAsList<ChassisArrayGroup>();
		try {
			ChassisArrayGroup.getChassisArrayGroup(RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject(), callback, false, mFB4, mPG);
			LinkedList<ChassisArrayGroup> cags = callback.getReturnValue();
			callback = null;
			if (mECCGrpIDs == null) {
				mECCGrpIDs = new ArrayList<String>(cags.size());
			}
			ChassisArrayGroup cag;
			while((cag = cags.poll()) != null) {
				mECCGrpIDs.add(cag.getChassisArrayID());
			}
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Error getting ChassisArrayGroup with fb4: " + mFB4 + ", PG: " + mPG , e); //$NON-NLS-1$ //$NON-NLS-2$
			if (mECCGrpIDs == null) {
				mECCGrpIDs = new ArrayList<String>(0);
			}
		}
	}

	/**
	 * Reads at most three PG indexes. Each group found stores its ID in the same slot and also
	 * appends it to mECCGrpIDs. For example, with five indexes and the second lookup failing, the
	 * result is [id0, null, id2], and indexes four and five are ignored.
	 */
	private void setRaidConcatenationInfo(Robj_interface_RJiPGIndex[] pgIndexes) {
		for (int j = 0; j < pgIndexes.length && j < 3; j++) {
			ChassisArrayGroup cag = null;
			try {
				cag = ChassisArrayGroup.find(RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject(), pgIndexes[j].getIFB4(),
						pgIndexes[j].getIPG(), false);
			} catch (WBEMException we) {
				mLogger.log(Level.SEVERE,
						"Exception occurred finding CAG with FB4.PG" + pgIndexes[j].getIFB4() + "." + pgIndexes[j].getIPG(), we); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (cag != null) {
				mRAIDConcatenation[j] = cag.getChassisArrayID();
				if (mECCGrpIDs == null) {
					mECCGrpIDs = new ArrayList<String>(3);
				}
				mECCGrpIDs.add(cag.getChassisArrayID());
			}
		}
	}



	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PGNumber [mRAIDConcatenation="); //$NON-NLS-1$
		builder.append(Arrays.toString(mRAIDConcatenation));
		builder.append(", mFB4="); //$NON-NLS-1$
		builder.append(mFB4);
		builder.append(", mPG="); //$NON-NLS-1$
		builder.append(mPG);
		builder.append(", mCLPRNum="); //$NON-NLS-1$
		builder.append(mCLPRNum);
		builder.append(", mIsExternal="); //$NON-NLS-1$
		builder.append(mIsExternal);
		builder.append(", mIsInternal="); //$NON-NLS-1$
		builder.append(mIsInternal);
		builder.append(", mECCGrpIDs="); //$NON-NLS-1$
		builder.append(mECCGrpIDs);
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}

	
}
