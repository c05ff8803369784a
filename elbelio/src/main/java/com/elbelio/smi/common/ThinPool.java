/*
 * Builds, caches and queries ThinPool records describing the storage pools of a storage system
 * reached through an RMIObjectCache. On a cache miss, getUnCachedThinPools fetches every pool's
 * details and volume data from the back end and queues one WorkerThread per pool on a
 * TaskProcessor; each worker filters its pool and calls processPoolInfo, which builds a ThinPool
 * and hands it to the shared IteratorCallback. The cache, cache, addThinPoolsToCache,
 * modifyThinPoolsInCache and removeThinPoolsFromCache methods index each pool under several string
 * keys through addThinPoolToMap, and getThinPools reads those same keys back. The remaining
 * instance methods decode status words, tier flags and RAID levels from the stored back-end
 * values.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_GetTierInfo2;
import lanvivan.common.Robj_interface_POOLIndex;
import lanvivan.common.Robj_interface_POOLInfoDetailSx;
import lanvivan.common.Robj_interface_POOLVolLDEVSx;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx;
import lanvivan.serverux.data.SANRmiException;

/**
 * One pool of one storage system, identified for ordering by serial number and pool ID; a fully
 * built instance also carries the back-end detail values, its tier array and a map of the LDEVs
 * that make up the pool.
 */
@SuppressWarnings("unused")
public class ThinPool extends AbstractBaseCommonObject implements Comparable<ThinPool> {

    /** Class we're looking to cache objects of */
    private final static Class<ThinPool[]> clz = ThinPool[].class;

    private static final long serialVersionUID = 1L;

    /**
     * Codes read from the low 16 bits of the pool status word by getPoolStatusLower; each constant
     * maps to the protected int code of the same name.
     */
    public enum LowerPoolStatus {
        BLOCKED_INTERNAL,
        BLOCKED_EXTERNAL,
        UTILIZATION_100,
        UTILIZATION_0_THRESHOLD,
        UTILIZATION_100_THRESHOLD
    }

    /**
     * Page count and tier of one LDEV inside a pool, stored in the enclosing pool's LDEV map under
     * the LDEV's device-number string. It is an inner class, so each instance holds an implicit
     * reference to the ThinPool that created it, which is why processPoolInfo builds it with
     * tp.new.
     */
    public class PoolVolLDEVInfo implements Serializable {

        private static final long serialVersionUID = 8L;
        /**
         * Both fields are read only through the getters and compared by equals, so two LDEV
         * entries match when page count and tier match, whichever pool they belong to.
         */
        long volPages;
        short belongTier;

        public PoolVolLDEVInfo(long pVolPages, short pBelongTier) {
            super();
            volPages = pVolPages;
            belongTier = pBelongTier;
        }

        public short getBelongTier() {
            return belongTier;
        }

        public long getVolPages() {
            return volPages;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + belongTier;
            // Folds the 64-bit page count into an int by XORing its high and low halves, matching
            // the comparison in equals.
            result = prime * result + (int) (volPages ^ volPages >>> 32);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            PoolVolLDEVInfo other = (PoolVolLDEVInfo) obj;
            if (belongTier != other.belongTier) return false;
            if (volPages != other.volPages) return false;
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("PoolVolInfo [volPages=");
            builder.append(volPages);
            builder.append(", belongTier=");
            builder.append(belongTier);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Pool kind filter: AOU selects pools whose byPoolKind is 2, QS selects all other pools and
     * ALL applies no kind filter.
     */
    public enum ThinPoolType {
        AOU,
        QS,
        ALL
    }

    /**
     * Flags read from bits of the pool status word by getPoolStatusUpper; more than one can be set
     * at a time.
     */
    public enum UpperPoolStatus {
        EXCEEDED_VARIABLE_THRESHOLD,
        EXCEEDED_FIXED_THRESHOLD,
        EXCEEDED_VARIABLE_THRESHOLD_DEPLETION,
        SHRINKING,
        BLOCKED
    }

    /**
     * One queued unit of work per back-end pool; all workers made by one getUnCachedThinPools call
     * share the same callback, TaskProcessor and volume-info array.
     */
    private static class WorkerThread implements Task {

        private final IteratorCallback<ThinPool> mCallback;
        private final short mSearch4PoolID;
        private final Robj_interface_POOLInfoDetailSx mTheVal;
        private final TaskProcessor mTheTask;
        private final long mDevNum;
        private final Robj_interface_POOLgetPoolVolInfoSx[] mVolInfs;
        private final boolean mTierAllocationOnRequired;
        private final String mSerialNum;

        public WorkerThread(String serialNum,
                            IteratorCallback<ThinPool> callback,
                            Robj_interface_POOLInfoDetailSx objPoolInfo,
                            TaskProcessor pTheTask,
                            Robj_interface_POOLgetPoolVolInfoSx[] volInfs,
                            short pPoolID,
                            long pDevNum,
                            boolean tierAllocationOnRequired) {
            this.mSerialNum = serialNum;
            this.mCallback = callback;
            this.mTheVal = objPoolInfo;
            this.mSearch4PoolID = pPoolID;
            this.mTheTask = pTheTask;
            this.mDevNum = pDevNum;
            this.mVolInfs = volInfs;
            this.mTierAllocationOnRequired = tierAllocationOnRequired;
        }

        @Override
        public void doTask() {
            // The early return still runs the finally block, so a skipped task is counted by
            // taskDone and can still trigger done.
            try {
                // Skip the work once another task has asked to stop.
                if (mTheTask.shouldStop()) return;

                boolean ret = true;
                // The pool is processed when no pool ID was asked for (-1) or the IDs match, and,
                // if tier allocation is required, only when its tier control word has the
                // tier-allocation bit set.
                if (((mSearch4PoolID == -1) ||
                     (this.mTheVal.getSPoolId() == mSearch4PoolID)) &&
                    (!mTierAllocationOnRequired ||
                     isTierAllocationFunctionON(this.mTheVal.getSTierControlInfo()))) {
                    ret = processPoolInfo(this.mSerialNum,
                                          this.mCallback,
                                          this.mTheVal,
                                          mDevNum,
                                          mVolInfs);
                    // A search for one pool ID has found its pool, so the other workers are told
                    // to stop; for a device search processPoolInfo already returns false on a
                    // device match.
                    if (mSearch4PoolID != -1)
                        ret = false;
                }
                if (!ret)
                    this.mTheTask.setStop(true);
            } catch (Throwable e) {
                // Any failure, including runtime errors, reaches the callback as a WBEMException,
                // wrapped with CIM_ERR_FAILED when it is not already one, and stops the remaining
                // workers.
                WBEMException we;
                if (e instanceof WBEMException) {
                    we = (WBEMException) e;
                } else {
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items"
                        , null, e);
                }
                this.mCallback.exceptionOccurred(we);
                this.mTheTask.setStop(true);
            } finally {
                // Completion is signalled to the callback by whichever task gets a count below 1
                // back from taskDone, so the callback receives done once the count is used up,
                // whether the pools matched, failed or were skipped.
                int counter = this.mTheTask.taskDone();
                if (counter < 1) {
                    this.mCallback.done();
                }
            }
        }

    }

    /**
     * Single-bit masks for the upper status flags tested in getPoolStatusUpper;
     * EXCEEDED_VARIABLE_THRESHOLD is bit 31 and so is a negative int.
     */
    protected static int EXCEEDED_VARIABLE_THRESHOLD = 0x80000000;
    protected static int EXCEEDED_FIXED_THRESHOLD = 0x40000000;
    protected static int EXCEEDED_VARIABLE_THRESHOLD_DEPLETION = 0x20000000;
    protected static int SHRINKING = 0x00800000;
    protected static int BLOCKED = 0x00010000;

    /**
     * Bit masks within the tier control word; only TIERALLOCATION_ON is tested in this class,
     * through isTierAllocationFunctionON.
     */
    protected static short TIERALLOCATION_ON = 0x80;
    protected static short AUTOEXECUTE_ON = 0x40;
    protected static short TIERRANGECALC_ON = 0x20;

    /**
     * Whole 16-bit codes rather than bit masks: BLOCKED_INTERNAL and BLOCKED_EXTERNAL share bit
     * 0x1000, so getPoolStatusLower compares them by equality instead of masking.
     */
    protected static int BLOCKED_INTERNAL = 0x00001000;
    protected static int BLOCKED_EXTERNAL = 0x00001001;
    protected static int UTILIZATION_100 = 0x00001002;
    protected static int UTILIZATION_0_THRESHOLD = 0x00001005;
    protected static int UTILIZATION_100_THRESHOLD = 0x00001006;

    public static final short MAX_THINPOOL_ID = 127;

    // Drive attribute.
    protected static final int RAID1_2D_2P_BIT = 1 << 15;
    /**
     * Each tier's RAID level is compared with these single-bit values by equality in getRAIDLevel,
     * and getDriveAttribute ORs the tiers' drive attributes.
     */
    protected static final int RAID5_3D_1P_BIT = 1 << 11;
    protected static final int RAID5_7D_1P_BIT = 1 << 10;
    protected static final int RAID6_6D_2P_BIT = 1 << 7;
    protected static final int EXTERNAL_STORAGE_BIT = 1 << 3;

    /**
     * Display labels that getRAIDLevel pairs with the bit constants above.
     */
    protected static final String RAID1_2D_2P = "RAID1(2D+2P)";
    protected static final String RAID5_3D_1P = "RAID5(3D+1P)";
    protected static final String RAID5_7D_1P = "RAID5(7D+1P)";
    protected static final String RAID6_6D_2P = "RAID6(6D+2P)";
    protected static final String EXTERNAL_STORAGE = "External storage";

    /**
     * Indexes each new pool under all of its lookup keys and then hands both the key map and the
     * pool list to the cache for this serial number.
     */
    private static void addNewThinPools(List<ThinPool> tpList, String serialNum)
        throws WBEMException {
        HashMap<String, List<ThinPool>> tpMap = new HashMap<String, List<ThinPool>>();
        for (ThinPool tp : tpList) {
            addThinPoolToMap(tpMap, tp);
        }
        CacheLib.addDataToCache(tpMap, tpList, clz, serialNum);
    }

    /**
     * Add the back-end ThinPools whose pool IDs are in pList to the cache
     * 
     * @param pList
     * @return
     * @throws WBEMException
     */
    public static ThinPool[] addThinPoolsToCache(List<Short> pList, String serialNum)
        throws WBEMException {
        // Fetches every pool from the back end, keeps those whose pool ID is in pList and adds
        // only those to the cache, returning them; an empty array comes back when none match.
        LinkedList<ThinPool> newTPs = new LinkedList<ThinPool>();
        RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
        RMIObjectCache rmiObj = mapping.getRMIObject();
        try {
            CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
            // A pool ID of -1 and a device number of -1 mean no filter, so the callback collects
            // every pool the back end reports.
            getUnCachedThinPools(rmiObj, callback, (short) -1, (long) -1, false);
            Queue<ThinPool> TPs = callback.getReturnValue();
            callback = null;
            // Sorting is required for the binarySearch below, and it reorders the caller's list in
            // place.
            Collections.sort(pList);
            ThinPool tp;
            // Draining the queue with poll empties it while the matches are gathered.
            while ((tp = TPs.poll()) != null) {
                int idx = Collections.binarySearch(pList, tp.getPoolID());
                if (idx >= 0)
                    newTPs.add(tp);
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to add ThinPool to cache" + t, null, t);
        }
        // Add the pools to the cache
        ThinPool[] ret = new ThinPool[0];
        // When nothing matched, the cache is left untouched and the empty array built above is
        // returned.
        if (newTPs != null && newTPs.size() > 0) {
            addNewThinPools(newTPs, serialNum);
            ret = newTPs.toArray(new ThinPool[newTPs.size()]);
        }
        return ret;
    }

    /**
     * Adds the pool under every key getThinPools can look up: its pool ID, its AOU/QS kind, one
     * key per contained LDEV device number and, when tier allocation is on, a global
     * tier-allocation key plus a per-pool one. Removing a pool uses the same key set, so these
     * keys must stay in step with the lookup keys built in getThinPools.
     */
    private static void addThinPoolToMap(HashMap<String, List<ThinPool>> tpMap, ThinPool tp) {
        String key = CacheLib.getThinPoolIDString(tp.getPoolID());
        CacheLib.addToMap(tpMap, key, tp);
        key = CacheLib.getThinPoolKind(tp.mAOUPool);
        CacheLib.addToMap(tpMap, key, tp);

        // Keys come from the LDEV map's key set, which processPoolInfo fills with String.valueOf
        // of each LDEV device number.
        Set<String> containedDNs = tp.getContainingLDEVs();
        for (String containedDN : containedDNs) {
            key = CacheLib.getThinPoolByContainedLDEVID(containedDN);
            CacheLib.addToMap(tpMap, key, tp);
        }

        if (tp.isTierAllocationFunctionON()) {
            key = CacheLib.getThinPoolTierAllocationOn();
            CacheLib.addToMap(tpMap, key, tp);
            key = CacheLib.getThinPoolTierAllocationOn(tp.getPoolID());
            CacheLib.addToMap(tpMap, key, tp);
        }
    }

    /**
     * Loads every pool of one storage system into the cache unless the pool class is already
     * cached there, logging a warning in either already-cached case.
     */
    public static void cache(RMIObjectMapping mapping)
        throws WBEMException {
        try {
            RMIObjectCache rmiObj = mapping.getRMIObject();

            // Just peek at the cache, don't call for the value.
            HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
            // The first check avoids taking the lock on the common path; the second, inside the
            // lock, stops a thread that waited on the lock from loading the pools again after
            // another thread has done it. The lock is on ThinPool.class, so loads for different
            // serial numbers also wait for each other.
            if (!cache.isCached(clz)) {
                // Avoid cache-stampeding with a synchronized block for the class.
                synchronized (ThinPool.class) {
                    if (!cache.isCached(clz)) {
                        CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
                        getUnCachedThinPools(rmiObj, callback, (short) -1, (long) -1, false);
                        List<ThinPool> tps = callback.getReturnValue();
                        callback = null;
                        HashMap<String, List<ThinPool>> tpMap = new HashMap<String, List<ThinPool>>();
                        for (ThinPool tp : tps) {
                            addThinPoolToMap(tpMap, tp);
                        }
                        CacheLib.addDataToCache(tpMap, tps, clz,
                                                mapping.getSerialNumber());
                    } else {
                        Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
                        logger.log(Level.WARNING,
                                   "ThinPool was cached for {0}",
                                   mapping.getSerialNumber());
                    }
                }
            } else {
                Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
                logger.log(Level.WARNING,
                           "ThinPool is already in the cache for {0}",
                           mapping.getSerialNumber());
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    "Unexpected expection while caching ThinPool",
                                    null, th);
        }
    }

    /**
     * Returns the pool that contains the LDEV with device number pDevNum, or null when none
     * matches or when the match is of a different kind than type.
     */
    public static ThinPool find(RMIObjectCache rmiObj, long pDevNum,
                                ThinPoolType type)
        throws WBEMException {
        if (null == rmiObj)
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                                    "Cache object must be passed to 'find' functions");
        ThinPool ret = null;
        try {
            FindMethodCallbackHandler<ThinPool> callback = new FindMethodCallbackHandler<ThinPool>();
            getThinPools(rmiObj, callback, (short) -1, pDevNum, type);
            ret = callback.getReturnValue();
            // The device-number lookup key does not include the kind, and the uncached path
            // ignores type, so the kind is checked here; a pool with mAOUPool true counts as AOU,
            // any other as QS.
            if (type != ThinPoolType.ALL) {
                if (null == ret || (type != (ret.mAOUPool ? ThinPoolType.AOU : ThinPoolType.QS))) {
                    ret = null;
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable e) {
            // Before a failure is rethrown as a WBEMException, the current cache contents are
            // logged through CacheLib.
            CacheLib.printCacheData();
            throw new WBEMException(WBEMException.CIM_ERR_FAILED
                , e.toString(), null, e);
        }
        return ret;
    }

    /**
     * Looks up one pool by ID among AOU pools; with pTierAllocationOnRequired the per-pool
     * tier-allocation key is used, so only a pool with tier allocation on can be returned when the
     * cache is loaded.
     */
    public static ThinPool find(RMIObjectCache rmiObj, short pPoolID,
                                boolean pTierAllocationOnRequired)
        throws WBEMException {
        if (null == rmiObj)
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                                    "Cache object must be passed to 'find' functions");
        ThinPool ret = null;
        try {
            FindMethodCallbackHandler<ThinPool> callback = new FindMethodCallbackHandler<ThinPool>();
            // No kind check follows: when a pool ID is given, getThinPools builds its key from the
            // ID alone, so the AOU type here does not filter the result.
            getThinPools(rmiObj, callback, pPoolID, (long) -1,
                         ThinPoolType.AOU,
                         pTierAllocationOnRequired);
            ret = callback.getReturnValue();
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable e) {
            CacheLib.printCacheData();
            throw new WBEMException(WBEMException.CIM_ERR_FAILED
                , e.toString(), null, e);
        }
        return ret;
    }

    /**
     * Find a specific ThinPool by PoolID from a cached object, returns null
     * if not found.
     * 
     * @param rmiObj
     * @param pPoolID
     * @param type
     * @return
     * @throws WBEMException
     */
    public static ThinPool find(RMIObjectCache rmiObj, short pPoolID,
                                ThinPoolType type)
        throws WBEMException {
        if (null == rmiObj)
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                                    "Cache object must be passed to 'find' functions");
        ThinPool ret = null;
        try {
            FindMethodCallbackHandler<ThinPool> callback = new FindMethodCallbackHandler<ThinPool>();
            getThinPools(rmiObj, callback, pPoolID, (long) -1, type);
            ret = callback.getReturnValue();
            // Same kind check as in the device-number find, needed because a pool ID key matches
            // pools of either kind.
            if (type != ThinPoolType.ALL) {
                if (null == ret || (type != (ret.mAOUPool ? ThinPoolType.AOU : ThinPoolType.QS))) {
                    ret = null;
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable e) {
            CacheLib.printCacheData();
            throw new WBEMException(WBEMException.CIM_ERR_FAILED
                , e.toString(), null, e);
        }
        return ret;
    }

    /**
     * Return the cached ThinPool objects matching pPoolID (all of them for -1).
     * 
     * @param rmiObj
     * @param callback
     * @throws WBEMException
     */
    public static void getThinPools(RMIObjectCache rmiObj,
                                    IteratorCallback<ThinPool> callback, short pPoolID)
        throws WBEMException {
        // Type ALL means pools of both kinds are returned.
        getThinPools(rmiObj, callback, pPoolID, (long) -1, ThinPoolType.ALL);
    }

    public static void getThinPools(RMIObjectCache rmiObj,
                                    IteratorCallback<ThinPool> callback, short pPoolID,
                                    boolean getThinPools)
        throws WBEMException {
        // The boolean picks the kind: true gives AOU pools, false gives QS pools.
        ThinPoolType type = getThinPools ? ThinPoolType.AOU
                                        : ThinPoolType.QS;
        getThinPools(rmiObj, callback, pPoolID, (long) -1, type);
    }

    public static void getThinPools(RMIObjectCache rmiObj,
                                    IteratorCallback<ThinPool> callback, short pPoolID,
                                    long pDevNum, boolean getThinPools)
        throws WBEMException {
        ThinPoolType type = getThinPools ? ThinPoolType.AOU
                                        : ThinPoolType.QS;
        getThinPools(rmiObj, callback, pPoolID, pDevNum, type);
    }

    public static void getThinPools(RMIObjectCache rmiObj,
                                    IteratorCallback<ThinPool> callback, short pPoolID,
                                    long pDevNum, ThinPoolType type)
        throws WBEMException {
        // Delegates with tier allocation not required.
        getThinPools(rmiObj, callback, pPoolID, pDevNum, type, false);
    }

    /**
     * Return all cached ThinPool objects that match the passed in poolID.
     * 
     * @param rmiObj
     * @param callback
     * @param pPoolID
     * @throws WBEMException
     */
    public static void getThinPools(RMIObjectCache rmiObj,
                                    IteratorCallback<ThinPool> callback, short pPoolID,
                                    ThinPoolType type)
        throws WBEMException {
        // Same as the pool-ID/device overload with no device filter.
        getThinPools(rmiObj, callback, pPoolID, (long) -1, type);
    }

    public static void getThinPoolsTierAllocationOn(RMIObjectCache rmiObj,
                                                    IteratorCallback<ThinPool> callback,
                                                    short pPoolID)
        throws WBEMException {
        // Restricts the lookup to AOU pools with tier allocation on, optionally narrowed to one
        // pool ID.
        getThinPools(rmiObj, callback, pPoolID, (long) -1,
                     ThinPoolType.AOU, true);
    }

    /**
     * Reads pools straight from the back end, bypassing the cache, and delivers them through the
     * callback in parallel tasks. Errors are passed to callback.exceptionOccurred rather than
     * thrown, so callers learn of them only through the callback.
     */
    private static void getUnCachedThinPools(RMIObjectCache rmiObj,
                                             IteratorCallback<ThinPool> callback,
                                             short pPoolID, long pDevNum,
                                             boolean pTierAllocationOnRequired)
        throws WBEMException {
        try {
            // All pool details are fetched in one remote call, and the volume information for all
            // of those pools in a second call built from the same array.
            Robj_interface_POOLInfoDetailSx[] objPoolInfos = rmiObj.smisGetPoolDetails();
            if (objPoolInfos.length > 0) {
                String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
                Robj_interface_POOLgetPoolVolInfoSx[] volInfs =
                    rmiObj.smisGetPoolVolInfoSx((Robj_interface_POOLIndex[]) (Object) objPoolInfos);
                // The processor is sized to the number of pools, one task per pool, which is the
                // count the workers bring down through taskDone.
                TaskProcessor task = new TaskProcessor("ThinPools - " + serialNum, objPoolInfos.length);
                for (Robj_interface_POOLInfoDetailSx objPoolInfo : objPoolInfos) {
                    // If an already-running worker has asked to stop, the remaining pools are not
                    // queued and done is called from this loop instead.
                    if (task.shouldStop()) {
                        callback.done();
                        return;
                    }
                    Task worker = new WorkerThread(serialNum, callback, objPoolInfo, task, volInfs, pPoolID, pDevNum,
                                                   pTierAllocationOnRequired);
                    task.addTask(worker);
                }
            } else {
                // With no pools on the back end no task is queued, so done must be called here for
                // the callback to complete.
                callback.done();
            }
        } catch (WBEMException we) {
            callback.exceptionOccurred(we);
        } catch (Exception e) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED
                , e.toString(), null, e);
            callback.exceptionOccurred(we);
        }
    }

    /**
     * Tests the TIERALLOCATION_ON bit; for example 0xA0 includes 0x80 and gives true, while 0x60
     * gives false.
     */
    private static boolean isTierAllocationFunctionON(short tierControlInfo) {
        return ((tierControlInfo & TIERALLOCATION_ON) != 0);
    }

    /**
     * Reconciles the cached pools of one storage system with the back end for the pool IDs in
     * pList. addedTPs and removedTPs are caller-supplied lists that this method appends to and
     * then applies to the cache, while the returned array holds copies of the cached pools as they
     * were before a change.
     */
    public static ThinPool[] modifyThinPoolsInCache(List<Short> pList,
                                                    List<ThinPool> addedTPs,
                                                    List<ThinPool> removedTPs, String serialNum)
        throws WBEMException {
        ThinPool[] ret = new ThinPool[0];

        // get the interface
        RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
        RMIObjectCache rmiObj = mapping.getRMIObject();

        Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
        LinkedList<ThinPool> modifiedTPs = new LinkedList<ThinPool>();
        try {
            // Get the ThinPool info from the back-end
            CommonClassAsList<ThinPool> backEndCB = new CommonClassAsList<ThinPool>();
            // The back-end fetch and the cache read use separate callbacks so their two results
            // can be compared pool by pool.
            getUnCachedThinPools(rmiObj, backEndCB, (short) -1, (long) -1, false);

            CommonClassAsList<ThinPool> cachedCallback = new CommonClassAsList<ThinPool>();
            getThinPools(rmiObj, cachedCallback, (short) -1, (long) -1, ThinPoolType.ALL);

            List<ThinPool> cachedTPs = cachedCallback.getReturnValue();
            cachedCallback = null;
            // Both lists are sorted by compareTo (serial number ignoring case, then pool ID) so
            // binarySearch can find a pool from a key object that carries only serial number and
            // pool ID.
            Collections.sort(cachedTPs);

            List<ThinPool> realTPs = backEndCB.getReturnValue();
            backEndCB = null;
            Collections.sort(realTPs);

            for (Short poolID : pList) {
                // The key object is built only for searching; compareTo reads nothing but serial
                // number and pool ID, so its empty details do not matter.
                ThinPool tp = new ThinPool(serialNum, poolID);
                ThinPool cachedTP = null;
                ThinPool realTP = null;
                int cachedIndex = Collections.binarySearch(cachedTPs, tp);
                if (cachedIndex >= 0) {
                    // Still in the list, so was modified.
                    cachedTP = cachedTPs.remove(cachedIndex);

                    int realIndex = Collections.binarySearch(realTPs, tp);
                    tp = null;
                    if (realIndex >= 0) {
                        // Still in the list, modified or not?
                        realTP = realTPs.remove(realIndex);
                        // Change is detected with equals, which compares every detail field, LDEV
                        // map and tier array, unlike the ID-only compareTo used for matching.
                        if (!cachedTP.equals(realTP)) {
                            // Not the same but is it a whole different (ie the same pool has just changed types?)
                            modifiedTPs.add(new ThinPool(cachedTP));
                            // A pool whose AOU/QS kind changed is handled as a remove plus an add,
                            // because its kind key differs between the old and new data.
                            if (cachedTP.isAOUPool() != realTP.isAOUPool()) {
                                // The type was changed on the backend, so this should be processed as a pair.
                                removedTPs.add(cachedTP);
                                addedTPs.add(realTP);
                            } else {
                                // Same type, different data: the pool moves from the keys of its
                                // old data to the keys of its new data.
                                HashMap<String, List<ThinPool>> tpMap = new HashMap<String, List<ThinPool>>();
                                // The old keys must be computed from the old data before
                                // copyThinPool overwrites it, otherwise the removal would target
                                // the new keys.
                                addThinPoolToMap(tpMap, cachedTP);
                                CacheLib.removeDataFromCache(tpMap, new ThinPool[0], clz, serialNum);
                                // Updating the cached object in place keeps its identity, so any
                                // holder of that reference sees the new values.
                                cachedTP.copyThinPool(realTP);
                                tpMap.clear();
                                addThinPoolToMap(tpMap, cachedTP);
                                // Only keys are added back; the null list means no new object is
                                // added to the cache's object list, since the same object is
                                // already there.
                                CacheLib.addDataToCache(tpMap, null, clz, serialNum);
                            }
                        }
                    } else {
                        // The pool is cached but gone from the back end, so it is queued for
                        // removal.
                        removedTPs.add(cachedTP);
                        logger.log(Level.SEVERE,
                                   "ThinPool({0}) was modified however it doesn't exist on {1} - removing from cache.",
                                   new Object[] { poolID, serialNum });
                    }
                } else {
                    // The pool is not cached; it is queued for adding only if the back end has it,
                    // and the message below is logged in both cases.
                    int realIndex = Collections.binarySearch(realTPs, tp);
                    if (realIndex >= 0) {
                        realTP = realTPs.remove(realIndex);
                        addedTPs.add(realTP);
                    }
                    logger.log(Level.SEVERE,
                               "ThinPool({0}) was modified however it doesn't exist in the cache for {1} - adding to cache.",
                               new Object[] { poolID, serialNum });
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    "Exception occurred trying to add ThinPool to cache " + serialNum, null, t);
        }

        // Removals are applied before additions, so a pool whose kind changed is first dropped
        // under its old keys and then added under its new ones.
        removeCachedThinPools(removedTPs, serialNum);
        addNewThinPools(addedTPs, serialNum);

        if (modifiedTPs != null && modifiedTPs.size() > 0) {
            ret = modifiedTPs.toArray(new ThinPool[modifiedTPs.size()]);
        }
        return ret;
    }

    /**
     * Look up the ThinPools on every known RMI object mapping.
     * 
     * @throws WBEMException
     */
    private static void getThinPools(IteratorCallback<ThinPool> callback,
                                     short pPoolID, long pDevNum,
                                     ThinPoolType type,
                                     boolean tierAllocationOnRequired)
        throws WBEMException {
        // Runs the lookup against each known storage system with the same callback, so results
        // from all systems arrive through one callback; a null mapping is logged and skipped.
        Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
        for (RMIObjectMapping mapObj : mappings) {
            if (null != mapObj) {
                getThinPools(mapObj.getRMIObject(), callback, pPoolID,
                             pDevNum, type, tierAllocationOnRequired);
            } else {
                Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                logger.severe("One of the objects returned from getAllMappings is null");
            }
        }
    }

    /**
     * Main lookup. A null rmiObj searches all storage systems; when the pool class is cached, one
     * key is built and its array returned; otherwise the back end is queried directly. Results,
     * done and errors all go to the callback, never to the caller.
     */
    public static void getThinPools(RMIObjectCache rmiObj,
                                    IteratorCallback<ThinPool> callback, short pPoolID,
                                    long pDevNum, ThinPoolType type,
                                    boolean tierAllocationOnRequired)
        throws WBEMException {
        if (null == rmiObj) {
            getThinPools(callback, pPoolID, pDevNum, type, tierAllocationOnRequired);
            return;
        }
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        try {
            HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
            if (cache.isCached(clz)) {
                ThinPool[] tps = null;
                String key = null;
                // Key precedence: a pool ID wins over a device number, which wins over the global
                // tier-allocation key, which wins over the kind key. With pool ID -1, device -1,
                // no tier requirement and type ALL, key stays null and is passed as is to
                // getCachedObject.
                if (-1 != pPoolID) {
                    if (tierAllocationOnRequired)
                        key = CacheLib.getThinPoolTierAllocationOn(pPoolID);
                    else
                        key = CacheLib.getThinPoolIDString(pPoolID);
                } else if (-1 != pDevNum) {
                    // Long.toString gives the same text as the String.valueOf used when the LDEV
                    // keys were stored, so a device number such as 4660 is looked up under the key
                    // built from "4660".
                    key = CacheLib.getThinPoolByContainedLDEVID(Long.toString(pDevNum));
                } else if (tierAllocationOnRequired) {
                    key = CacheLib.getThinPoolTierAllocationOn();
                } else if (type != ThinPoolType.ALL) {
                    boolean getThinPools = (type == ThinPoolType.AOU);
                    key = CacheLib.getThinPoolKind(getThinPools);
                }
                tps = cache.getCachedObject(key, clz);
                if (null != tps) {
                    // A matching array goes to the callback in one returnItems call; a missing
                    // entry is logged and ends the callback with done.
                    callback.returnItems(tps);
                } else {
                    logger.log(Level.WARNING, "No ThinPools on {0} match key: {1}",
                               new Object[] { rmiObj.getSMISMappingContainer().getSerialNumber(), key });
                    callback.done();
                }
            } else {
                logger.log(Level.WARNING, "{0} is not cached, this is a performance issue",
                           new Object[] { rmiObj.getSMISMappingContainer().getSerialNumber() });
                // The uncached path receives no type argument, so it returns pools of both kinds;
                // the find methods filter the kind afterwards.
                getUnCachedThinPools(rmiObj, callback, pPoolID, pDevNum, tierAllocationOnRequired);
            }
        } catch (WBEMException we) {
            logger.log(Level.SEVERE, "WBEMException caught looking for ThinPool with poolID:" + pPoolID +
                                     ", Device #:" + pDevNum + ", getThinPools: " + type, we);
            // Failures are logged with the search arguments and passed on as WBEMException through
            // the callback, not thrown.
            callback.exceptionOccurred(we);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Exception caught looking for ThinPool with poolID:" + pPoolID +
                                     ", Device #:" + pDevNum + ", getThinPools: " + type, e);
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED
                , e.toString(), null, e);
            callback.exceptionOccurred(we);
        }
    }

    /**
     * @param serialNum
     * @param callback
     * @param mTheVal
     * @param pDevNum
     * @param mVolInfs
     * @throws SANRmiException
     * @throws RemoteException
     * @throws WBEMException
     */
    private static boolean processPoolInfo(String serialNum,
                                           IteratorCallback<ThinPool> callback,
                                           Robj_interface_POOLInfoDetailSx mTheVal,
                                           long pDevNum,
                                           Robj_interface_POOLgetPoolVolInfoSx[] mVolInfs)
        throws SANRmiException, RemoteException, WBEMException {
        // Builds one ThinPool from a pool's detail record and the volume data of all pools, and
        // passes it to the callback when no device filter is set or the pool contains the device.
        // Returns false only when the pool contains device pDevNum, which makes the calling worker
        // stop the other tasks.
        boolean ret = true;
        boolean devMatched = false;
        // The pool ID and kind are set first because the loop below compares volume records with
        // this pool's ID.
        ThinPool tp = new ThinPool(serialNum, mTheVal.getSPoolId());
        tp.byPoolKind = mTheVal.getByPoolKind();
        // tp.byPoolKind 2 == AOU
        tp.mAOUPool = (tp.byPoolKind == 2);
        Hashtable<Short, ArrayList<Long>> tierLdevHash = new Hashtable<Short, ArrayList<Long>>();

        // The volume-info array covers every pool, so only records with this pool's ID are used.
        for (Robj_interface_POOLgetPoolVolInfoSx volInf : mVolInfs) {
            if (volInf.getSPoolId() == tp.getPoolID()) {
                Robj_interface_POOLVolLDEVSx[] ldevs = volInf.getObjPoolVolLDEVSx();
                for (Robj_interface_POOLVolLDEVSx ldev : ldevs) {
                    // Each LDEV is keyed by a device number made from its controller, CU and LDEV
                    // values; that number keys the LDEV map, the tier grouping and the
                    // device-filter match.
                    long bdn = BaseDeviceNumber.makeUniqueDN(ldev.getSLDKC(),
                                                             ldev.getSCU(),
                                                             ldev.getSLDEV());
                    String bdnStr = String.valueOf(bdn);
                    short tier = ldev.getSBelongTier();
                    // LDEV device numbers are grouped by the tier each LDEV belongs to, for the
                    // TierInfo objects built below.
                    ArrayList<Long> tierLdevList = tierLdevHash.get(tier);
                    if (null == tierLdevList) {
                        tierLdevList = new ArrayList<Long>();
                        tierLdevHash.put(Short.valueOf(tier), tierLdevList);
                    }
                    tierLdevList.add(bdn);
                    PoolVolLDEVInfo ldevInf = tp.new PoolVolLDEVInfo(ldev.getLPoolVolPages(),
                                                                     ldev.getSBelongTier());
                    tp.mPoolVolLDEVInfo.put(bdnStr, ldevInf);
                    // A match is recorded but the loop continues, so the LDEV map is still filled
                    // with every LDEV of the pool.
                    if ((-1 != pDevNum) && (pDevNum == bdn)) {
                        devMatched = true;
                        ret = false;
                    }
                }
            }
        }
        // When a device filter is set and the pool does not contain that device, the details are
        // not copied and nothing is returned for this pool.
        if ((-1 == pDevNum) || devMatched) {
            tp.mMonitorEndPeriodHour = mTheVal.getByMonitorEndPeriodHour();
            tp.mMonitorEndPeriodMinute = mTheVal.getByMonitorEndPeriodMinute();
            tp.mMonitorStartPeriodHour = mTheVal.getByMonitorStartPeriodHour();
            tp.mMonitorStartPeriodMinute = mTheVal.getByMonitorStartPeriodMinute();
            tp.mRelocateEndPeriodHour = mTheVal.getByRelocateEndPeriodHour();
            tp.mRelocateEndPeriodMinute = mTheVal.getByRelocateEndPeriodMinute();
            tp.mRelocateStartPeriodHour = mTheVal.getByRelocateStartPeriodHour();
            tp.mRelocateStartPeriodMinute = mTheVal.getByRelocateStartPeriodMinute();
            tp.mEmulationType = mTheVal.getIEmulationType();
            tp.mMaxSubscription = mTheVal.getIMaxSubscription();
            tp.mPoolVolNum = mTheVal.getIPoolVolNum();
            tp.mTierRelocatePolicy = mTheVal.getITierRelocatePolicy();
            tp.mAOUUsed = mTheVal.getLAOUUsed();
            tp.mPageSize = mTheVal.getLPageSize();
            tp.mPoolCapa = mTheVal.getLPoolCapa();
            tp.mPoolPages = mTheVal.getLPoolPages();
            tp.mPoolStatus = mTheVal.getLPoolStatus();
            tp.mPoolUsed = mTheVal.getLPoolUsed();
            tp.mPoolUsedPages = mTheVal.getLPoolUsedPages();
            tp.mExecutionCycle = mTheVal.getSExecutionCycle();
            tp.mPoolFixThreshold = mTheVal.getSPoolFixThreshold();
            tp.mPoolGrainSize = mTheVal.getSPoolGrainSize();
            tp.mPoolThreshold = mTheVal.getSPoolThreshold();
            tp.mTierControlInfo = mTheVal.getSTierControlInfo();
            tp.mExternalMixCompatible = mTheVal.getSExternalMixCompatible();
            tp.mPoolDepletionThreshold = mTheVal.getSPoolDepletionThreshold();
            tp.mPoolThresholdMode = mTheVal.getSPoolThresholdMode();
            if (tp.isTierAllocationFunctionON()) {
                Robj_interface_GetTierInfo2[] getTierInfo = mTheVal.getObjGetTierInfo();
                short poolID = mTheVal.getSPoolId();
                if (null != getTierInfo && getTierInfo.length > 0) {
                    TierInfo[] tierInfo = new TierInfo[getTierInfo.length];
                    // Tier array position i is paired with the LDEVs whose belong-tier value is i
                    // + 1; for example the first entry (i = 0) gets the list stored under tier 1,
                    // or null if no LDEV has that tier.
                    for (short i = 0; i < tierInfo.length; i++) {
                        short ldevIndex = (short) (i + 1);
                        tierInfo[i] = new TierInfo(tp.getSerialNumber(), poolID, i, getTierInfo[i],
                                                   tierLdevHash.get(ldevIndex));
                    }
                    tp.mTierInfo = tierInfo;
                }
            }
            // Every pool delivered by this method has a non-null tier array, empty when tier
            // allocation is off or no tier data came back, which getRAIDLevel, getDriveAttribute
            // and copyThinPool rely on.
            if (null == tp.mTierInfo) {
                tp.mTierInfo = new TierInfo[0];
            }
            callback.returnItem(tp);
        }
        return ret;
    }

    /**
     * Removes the given pools from the cache under every key addThinPoolToMap gives them, using
     * each pool's current data, and returns them as an array.
     */
    private static ThinPool[] removeCachedThinPools(List<ThinPool> theList,
                                                    String serialNum)
        throws WBEMException {
        ThinPool[] ret = null;
        HashMap<String, List<ThinPool>> tpMap = new HashMap<String, List<ThinPool>>();
        for (ThinPool tp : theList)
            addThinPoolToMap(tpMap, tp);
        ret = theList.toArray(new ThinPool[theList.size()]);
        CacheLib.removeDataFromCache(tpMap, ret, clz, serialNum);
        return ret;
    }

    /**
     * Remove a collection of cached ThinPool objects if matching pList PoolIDs
     * 
     * @param pList
     * @return
     * @throws WBEMException
     */
    public static ThinPool[] removeThinPoolsFromCache(List<Short> pList, String serialNum)
        throws WBEMException {

        // get the interface
        RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
        RMIObjectCache rmiObj = mapping.getRMIObject();

        // Each ID is resolved through the cache-aware find with type ALL, so a pool of either kind
        // is removed; IDs with no matching pool are logged and skipped.
        LinkedList<ThinPool> removedTPs = new LinkedList<ThinPool>();
        try {

            short removedID;
            for (int index = 0; index < pList.size(); index++) {
                removedID = pList.get(index);
                ThinPool tp = find(rmiObj, removedID, ThinPoolType.ALL);
                if (tp != null) {
                    // remove it from the cache
                    removedTPs.add(tp);
                } else {
                    Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
                    logger.log(Level.SEVERE,
                               "Backend versioning indicated that ThinPool({0}) was removed, however; {1} has no such pool",
                               new Object[] { removedID, serialNum });
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    "Exception occurred trying to add ThinPool to cache " + serialNum, null, t);
        }
        // Remove the pools from the cache
        return removeCachedThinPools(removedTPs, serialNum);
    }

    /**
     * True when the back end reports pool kind 2; decides the AOU/QS kind key and the type checks
     * in find.
     */
    private boolean mAOUPool;

    private short mPoolID;
    /**
     * Maps each LDEV's device-number string to its page count and tier. It is final, so
     * copyThinPool clears and refills it rather than replacing it.
     */
    private final HashMap<String, PoolVolLDEVInfo> mPoolVolLDEVInfo;

    private byte mMonitorEndPeriodHour;
    private byte mMonitorEndPeriodMinute;
    private byte mMonitorStartPeriodHour;
    private byte mMonitorStartPeriodMinute;
    private byte mRelocateEndPeriodHour;
    private byte mRelocateEndPeriodMinute;
    private byte mRelocateStartPeriodHour;
    private byte mRelocateStartPeriodMinute;

    private int mEmulationType;
    private int mMaxSubscription;
    private int mPoolVolNum;
    private int mTierRelocatePolicy;

    private long mAOUUsed;
    private long mPageSize;
    private long mPoolCapa;

    private short mExternalMixCompatible;
    private short mPoolDepletionThreshold;
    private short mPoolThresholdMode;
    private long mPoolPages;
    private long mPoolStatus;
    private long mPoolUsed;
    private long mPoolUsedPages;

    private short mExecutionCycle;
    private short mPoolFixThreshold;
    private short mPoolGrainSize;
    private short mPoolThreshold;
    private short mTierControlInfo;
    /**
     * Null after the private constructor; processPoolInfo and copyThinPool always leave it
     * non-null.
     */
    private TierInfo[] mTierInfo;

    /**
     * Raw pool kind from the back end; mAOUPool is derived from it.
     */
    private byte byPoolKind;

    /**
     * Sets only serial number, pool ID and an empty LDEV map; every other field keeps its Java
     * default until processPoolInfo or copyThinPool fills it.
     */
    private ThinPool(String serialNum, short pPoolId) {
        super(serialNum);
        this.mPoolID = pPoolId;
        mPoolVolLDEVInfo = new HashMap<String, PoolVolLDEVInfo>();
    }

    /**
     * Copy constructor
     * 
     * @param other
     */
    public ThinPool(ThinPool other) {
        // Runs the private constructor for the empty LDEV map, then copies every field from other,
        // including new TierInfo and LDEV entries.
        this(other.getSerialNumber(), other.getPoolID());
        // This is a pretty deep copy...
        copyThinPool(other);
    }

    /**
     * A null device number gives false; otherwise the check is done on its string form.
     */
    public boolean checkIfDNContainsPool(DeviceNumber dn) {
        boolean ret = false;
        if (null != dn)
            ret = checkIfDNContainsPool(dn.getDNAsString());
        return ret;
    }

    /**
     * True when the string is a key of this pool's LDEV map, that is, an LDEV of this pool.
     */
    public boolean checkIfDNContainsPool(String dnString) {
        boolean ret = false;
        if (this.mPoolVolLDEVInfo.containsKey(dnString))
            ret = true;
        return ret;
    }

    /**
     * Orders by serial number ignoring case, then by pool ID, so pools of one storage system sort
     * by ID. It reads only those two values, so it can return 0 for objects that equals treats as
     * different.
     */
    @Override
    public int compareTo(ThinPool other) {
        int ret = getSerialNumber().compareToIgnoreCase(other.getSerialNumber());
        if (0 == ret) {
            // Should be in pool ID order.
            short thisVal = getPoolID();
            short otherVal = other.getPoolID();
            ret = (thisVal < otherVal ? -1 :
                   thisVal == otherVal ? 0 : 1);
        }
        return ret;
    }

    /**
     * Overwrites this object's fields with those of orig. The tier array and the LDEV map are
     * rebuilt from new objects, so later changes to orig's array or map do not show here, and the
     * new LDEV entries are bound to this pool.
     */
    private void copyThinPool(ThinPool orig) {
        this.setSerialNumber(orig.getSerialNumber());
        this.mPoolID = orig.getPoolID();
        this.mAOUPool = orig.isAOUPool();
        this.byPoolKind = orig.getByPoolKind();
        this.mMonitorEndPeriodHour = orig.getMonitorEndPeriodHour();
        this.mMonitorEndPeriodMinute = orig.getMonitorEndPeriodMinute();
        this.mMonitorStartPeriodHour = orig.getMonitorStartPeriodHour();
        this.mMonitorStartPeriodMinute = orig.getMonitorStartPeriodMinute();
        this.mRelocateEndPeriodHour = orig.getRelocateEndPeriodHour();
        this.mRelocateEndPeriodMinute = orig.getRelocateEndPeriodMinute();
        this.mRelocateStartPeriodHour = orig.getRelocateStartPeriodHour();
        this.mRelocateStartPeriodMinute = orig.getRelocateStartPeriodMinute();
        this.mEmulationType = orig.getEmulationType();
        this.mMaxSubscription = orig.getMaxSubscription();
        this.mPoolVolNum = orig.getPoolVolNum();
        this.mTierRelocatePolicy = orig.getTierRelocatePolicy();
        this.mAOUUsed = orig.getAOUUsed();
        this.mPageSize = orig.getPageSize();
        this.mPoolCapa = orig.getPoolCapa();
        this.mPoolPages = orig.getPoolPages();
        this.mPoolStatus = orig.getPoolStatus();
        this.mPoolUsed = orig.getPoolUsed();
        this.mPoolUsedPages = orig.getPoolUsedPages();
        this.mExecutionCycle = orig.getExecutionCycle();
        this.mPoolFixThreshold = orig.getPoolFixThreshold();
        this.mPoolGrainSize = orig.getPoolGrainSize();
        this.mPoolThreshold = orig.getPoolThreshold();
        this.mTierControlInfo = orig.getTierControlInfo();
        this.mPoolThresholdMode = orig.getPoolThresholdMode();
        this.mExternalMixCompatible = orig.getExternalMixCompatible();
        this.mPoolDepletionThreshold = orig.getPoolDepletionThreshold();

        // Copy the TierInfo data rather than the reference of the TierInfo[].
        TierInfo[] origTIs = orig.getTierInfo();
        this.mTierInfo = new TierInfo[origTIs.length];
        for (int x = 0; x < origTIs.length; x++) {
            this.mTierInfo[x] = new TierInfo(origTIs[x]);
        }
        // The map is cleared first so LDEVs that orig no longer has do not stay behind.
        this.mPoolVolLDEVInfo.clear();
        for (String ldev : orig.getContainingLDEVs()) {
            PoolVolLDEVInfo temp = orig.getContainedLDEVInfo(ldev);
            this.mPoolVolLDEVInfo.put(new String(ldev),
                                      new PoolVolLDEVInfo(temp.getVolPages(),
                                                          temp.
                                                          getBelongTier()));
        }

    }

    /**
     * Compares the base fields and every detail field, the LDEV map and the tier array.
     * modifyThinPoolsInCache uses it to decide whether a cached pool has changed.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ThinPool other = (ThinPool) obj;
        if (!super.equals(obj)) return false;
        if (mAOUPool != other.mAOUPool) return false;
        if (mAOUUsed != other.mAOUUsed) return false;
        if (mEmulationType != other.mEmulationType) return false;
        if (mExecutionCycle != other.mExecutionCycle) return false;
        if (mMaxSubscription != other.mMaxSubscription) return false;
        if (mMonitorEndPeriodHour != other.mMonitorEndPeriodHour)
            return false;
        if (mMonitorEndPeriodMinute != other.mMonitorEndPeriodMinute)
            return false;
        if (mMonitorStartPeriodHour != other.mMonitorStartPeriodHour)
            return false;
        if (mMonitorStartPeriodMinute != other.mMonitorStartPeriodMinute)
            return false;
        if (mPageSize != other.mPageSize) return false;
        if (mPoolCapa != other.mPoolCapa) return false;
        if (mPoolFixThreshold != other.mPoolFixThreshold) return false;
        if (mPoolGrainSize != other.mPoolGrainSize) return false;
        if (mPoolID != other.mPoolID) return false;
        if (mPoolPages != other.mPoolPages) return false;
        if (mPoolStatus != other.mPoolStatus) return false;
        if (mPoolThreshold != other.mPoolThreshold) return false;
        if (mPoolUsed != other.mPoolUsed) return false;
        if (mPoolUsedPages != other.mPoolUsedPages) return false;
        // The LDEV map is compared by content, so two pools with the same LDEV keys, page counts
        // and tiers are equal here.
        if (mPoolVolLDEVInfo == null) {
            if (other.mPoolVolLDEVInfo != null) return false;
        } else if (!mPoolVolLDEVInfo.equals(other.mPoolVolLDEVInfo))
            return false;

        if (mPoolVolNum != other.mPoolVolNum) return false;
        if (mExternalMixCompatible != other.mExternalMixCompatible) return false;
        if (mPoolDepletionThreshold != other.mPoolDepletionThreshold) return false;
        if (mPoolThresholdMode != other.mPoolThresholdMode) return false;
        if (mRelocateEndPeriodHour != other.mRelocateEndPeriodHour)
            return false;
        if (mRelocateEndPeriodMinute != other.mRelocateEndPeriodMinute)
            return false;
        if (mRelocateStartPeriodHour != other.mRelocateStartPeriodHour)
            return false;
        if (mRelocateStartPeriodMinute != other.mRelocateStartPeriodMinute)
            return false;
        if (mTierControlInfo != other.mTierControlInfo) return false;
        if (mTierRelocatePolicy != other.mTierRelocatePolicy)
            return false;
        // Tier arrays are compared element by element through TierInfo.equals.
        if (null != this.mTierInfo) {
            if (!Arrays.equals(mTierInfo, other.mTierInfo))
                return false;
        } else {
            // this.mTierInfo == null and other.mTierInfo != null are not equal.
            if (null != other.mTierInfo)
                return false;
        }
        return true;
    }

    /** @return the aOUUsed */
    public long getAOUUsed() {
        return mAOUUsed;
    }

    public byte getByPoolKind() {
        return byPoolKind;
    }

    public PoolVolLDEVInfo getContainedLDEVInfo(String dnString) {
        return mPoolVolLDEVInfo.get(dnString);
    }

    /**
     * The returned set is the map's live key view, so it reflects later changes to this pool's
     * LDEVs.
     */
    public Set<String> getContainingLDEVs() {
        return mPoolVolLDEVInfo.keySet();
    }

    /** @return the Drive Attribute. */
    public int getDriveAttribute() {
        // ORs the drive attribute of every tier; for example tiers with 1 << 11 and 1 << 3 give
        // 2056. An empty tier array gives 0.
        int ret = 0;
        for (TierInfo ti : mTierInfo) {
            ret |= ti.mDriveAttribute;
        }
        return ret;
    }

    public int getEmulationType() {
        return mEmulationType;
    }

    /** @return the exectionCycle */
    public short getExecutionCycle() {
        return mExecutionCycle;
    }

    /**
     * @return the mExternalMixCompatible
     */
    public short getExternalMixCompatible() {
        return mExternalMixCompatible;
    }

    /** @return the maxSubscription */
    public int getMaxSubscription() {
        return mMaxSubscription;
    }

    public byte getMonitorEndPeriodHour() {
        return mMonitorEndPeriodHour;
    }

    public byte getMonitorEndPeriodMinute() {
        return mMonitorEndPeriodMinute;
    }

    public byte getMonitorStartPeriodHour() {
        return mMonitorStartPeriodHour;
    }

    public byte getMonitorStartPeriodMinute() {
        return mMonitorStartPeriodMinute;
    }

    /** @return the pageSize */
    public long getPageSize() {
        return mPageSize;
    }

    /** @return the pool capacity in Megabytes */
    public long getPoolCapa() {
        return mPoolCapa;
    }

    /** @return the mPoolCapa in Bytes */
    public long getPoolCapaAsBytes() {
        // Converts the megabyte figure to bytes in long arithmetic; for example 2 becomes 2097152.
        return getPoolCapa() * 1024 * 1024;
    }

    /**
     * @return the mPoolDepletionThreshold
     */
    public short getPoolDepletionThreshold() {
        return mPoolDepletionThreshold;
    }

    /** @return the poolFixThreshold */
    public short getPoolFixThreshold() {
        return mPoolFixThreshold;
    }

    /** @return the poolGrainSize */
    public short getPoolGrainSize() {
        return mPoolGrainSize;
    }

    /** @return the poolID */
    public short getPoolID() {
        return mPoolID;
    }

    /**
     * @return the mPoolPages
     */
    public long getPoolPages() {
        return mPoolPages;
    }

    /**
     * @return the mPoolStatus
     */
    public long getPoolStatus() {
        return mPoolStatus;
    }

    public ArrayList<LowerPoolStatus> getPoolStatusLower() {
        // The lower 16 bits hold one status code, so at most one entry is added.
        ArrayList<LowerPoolStatus> ret = new ArrayList<LowerPoolStatus>();
        // For example a status of 0x80001002 leaves 0x1002, which equals UTILIZATION_100.
        long lowerCode = mPoolStatus & 0xFFFF;
        if (lowerCode == BLOCKED_INTERNAL)
            ret.add(LowerPoolStatus.BLOCKED_INTERNAL);
        if (lowerCode == BLOCKED_EXTERNAL)
            ret.add(LowerPoolStatus.BLOCKED_EXTERNAL);
        if (lowerCode == UTILIZATION_100)
            ret.add(LowerPoolStatus.UTILIZATION_100);
        if (lowerCode == UTILIZATION_0_THRESHOLD)
            ret.add(LowerPoolStatus.UTILIZATION_0_THRESHOLD);
        if (lowerCode == UTILIZATION_100_THRESHOLD)
            ret.add(LowerPoolStatus.UTILIZATION_100_THRESHOLD);
        return ret;
    }

    /**
     * Each flag is tested on its own bit; for example a status of 0xC0010000 gives
     * EXCEEDED_VARIABLE_THRESHOLD, EXCEEDED_FIXED_THRESHOLD and BLOCKED.
     */
    public ArrayList<UpperPoolStatus> getPoolStatusUpper() {
        ArrayList<UpperPoolStatus> ret = new ArrayList<UpperPoolStatus>();
        // The int mask is negative and sign-extends to 0xFFFFFFFF80000000 when widened to long;
        // ANDing with 0xFFFFFFFFL brings it back to just bit 31 of the status.
        if ((mPoolStatus & EXCEEDED_VARIABLE_THRESHOLD & 0xFFFFFFFFL) != 0) {
            ret.add(UpperPoolStatus.EXCEEDED_VARIABLE_THRESHOLD);
        }
        if ((mPoolStatus & EXCEEDED_FIXED_THRESHOLD) ==
            EXCEEDED_FIXED_THRESHOLD) {
            ret.add(UpperPoolStatus.EXCEEDED_FIXED_THRESHOLD);
        }
        if ((mPoolStatus & EXCEEDED_VARIABLE_THRESHOLD_DEPLETION) ==
            EXCEEDED_VARIABLE_THRESHOLD_DEPLETION) {
            ret.add(UpperPoolStatus.EXCEEDED_VARIABLE_THRESHOLD_DEPLETION);
        }
        if ((mPoolStatus & SHRINKING) == SHRINKING)
            ret.add(UpperPoolStatus.SHRINKING);
        if ((mPoolStatus & BLOCKED) == BLOCKED)
            ret.add(UpperPoolStatus.BLOCKED);
        return ret;
    }

    /**
     * @return the mPoolThreshold
     */
    public short getPoolThreshold() {
        return mPoolThreshold;
    }

    /**
     * @return the mPoolThresholdMode
     */
    public short getPoolThresholdMode() {
        return mPoolThresholdMode;
    }

    /**
     * @return the mPoolUsed
     */
    public long getPoolUsed() {
        return mPoolUsed;
    }

    /**
     * @return the mPoolUsedPages
     */
    public long getPoolUsedPages() {
        return mPoolUsedPages;
    }

    /** @return the mPoolVolNum */
    public int getPoolVolNum() {
        return mPoolVolNum;
    }

    /**
     * Returning a string of RAIDLevels->
     * "RAID1(2D+2P), RAID5(7D+1P)"
     * for pools with multiple Tiers consisting of different RAID Levels.
     * 
     * @return
     */
    public String getRAIDLevel() {
        // Builds a comma-separated list of the tiers' RAID labels in tier order, skipping
        // unrecognized levels.
        StringBuilder retBuild = new StringBuilder();
        for (TierInfo tInfo : mTierInfo) {
            if (0 != retBuild.length()) {
                retBuild = retBuild.append(", ");
            }
            if (tInfo.getRaidLevel() == RAID1_2D_2P_BIT) {
                retBuild = retBuild.append(RAID1_2D_2P);
            } else if (tInfo.getRaidLevel() == RAID5_3D_1P_BIT) {
                retBuild = retBuild.append(RAID5_3D_1P);
            } else if (tInfo.getRaidLevel() == RAID5_7D_1P_BIT) {
                retBuild = retBuild.append(RAID5_7D_1P);
            } else if (tInfo.getRaidLevel() == RAID6_6D_2P_BIT) {
                retBuild = retBuild.append(RAID6_6D_2P);
            } else if (tInfo.getRaidLevel() == EXTERNAL_STORAGE_BIT) {
                retBuild = retBuild.append(EXTERNAL_STORAGE);
            } else if (0 != retBuild.length()) {
                retBuild.setLength(retBuild.length() - 2);
            }
        }
        // An empty tier array, or one whose levels are all unrecognized, yields "UNKNOWN".
        return (0 != retBuild.length()) ? retBuild.toString() : "UNKNOWN";
    }

    public byte getRelocateEndPeriodHour() {
        return mRelocateEndPeriodHour;
    }

    public byte getRelocateEndPeriodMinute() {
        return mRelocateEndPeriodMinute;
    }

    public byte getRelocateStartPeriodHour() {
        return mRelocateStartPeriodHour;
    }

    public byte getRelocateStartPeriodMinute() {
        return mRelocateStartPeriodMinute;
    }

    /** @return tierControlInfo */
    public short getTierControlInfo() {
        return mTierControlInfo;
    }

    public TierInfo[] getTierInfo() {
        return mTierInfo;
    }

    public int getTierRelocatePolicy() {
        return mTierRelocatePolicy;
    }

    /**
     * Hashes the same fields equals compares, so equal pools get equal hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (mAOUPool ? 1231 : 1237);
        result = prime * result + (int) (mAOUUsed ^ (mAOUUsed >>> 32));
        result = prime * result + mEmulationType;
        result = prime * result + (int) mExecutionCycle;
        result = prime * result + mMaxSubscription;
        result = prime * result + mMonitorEndPeriodHour;
        result = prime * result + mMonitorEndPeriodMinute;
        result = prime * result + mMonitorStartPeriodHour;
        result = prime * result + mMonitorStartPeriodMinute;
        result = prime * result + (int) (mPageSize ^ (mPageSize >>> 32));
        result = prime * result + (int) (mPoolCapa ^ (mPoolCapa >>> 32));
        result = prime * result + (int) mPoolFixThreshold;
        result = prime * result + (int) mPoolGrainSize;
        result = prime * result + (int) mPoolID;
        result = prime * result + (int) (mPoolPages ^ (mPoolPages >>> 32));
        result = prime * result + (int) (mPoolStatus ^ (mPoolStatus >>> 32));
        result = prime * result + (int) mPoolThreshold;
        result = prime * result + (int) (mPoolUsed ^ (mPoolUsed >>> 32));
        result = prime * result
            + (int) (mPoolUsedPages ^ (mPoolUsedPages >>> 32));
        result =
            prime * result + ((mPoolVolLDEVInfo == null) ? 0 : mPoolVolLDEVInfo.hashCode());
        result = prime * result + mPoolVolNum;
        result = prime * result + (int) mExternalMixCompatible;
        result = prime * result + (int) mPoolDepletionThreshold;
        result = prime * result + (int) mPoolThresholdMode;
        result = prime * result + mRelocateEndPeriodHour;
        result = prime * result + mRelocateEndPeriodMinute;
        result = prime * result + mRelocateStartPeriodHour;
        result = prime * result + mRelocateStartPeriodMinute;
        result = prime * result + (int) mTierControlInfo;
        result = prime * result + mTierRelocatePolicy;
        // A null tier array adds nothing, while an empty one still contributes its
        // Arrays.hashCode.
        if (null != this.mTierInfo) {
            result = prime * result + Arrays.hashCode(this.mTierInfo);
        }
        return result;
    }

    public boolean isAOUPool() {
        return mAOUPool;
    }

    /**
     * Emulation type 0 is OPEN and 1 is not; any other value is logged as an error and treated as
     * OPEN.
     */
    public boolean isOPENPool() {
        boolean ret;
        switch (mEmulationType) {
            case 0: /* OPEN emulation */
                ret = true;
                break;
            case 1: /* MF emulation */
                ret = false;
                break;
            default:
                ret = true;
                Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
                logger.severe("Emulation type is unrecognized, defaulting to OPEN: " +
                              mEmulationType);
                break;
        }
        return ret;
    }

    /**
     * Every pool that is not AOU counts as a snapshot pool.
     */
    public boolean isSnapShotPool() {
        return !mAOUPool;
    }

    /**
     * Applies the static bit test to this pool's stored tier control word.
     */
    public boolean isTierAllocationFunctionON() {
        return isTierAllocationFunctionON(mTierControlInfo);
    }

    /**
     * Lists the serial number, all detail fields, the LDEV map and the tier array, for logging.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ThinPool [serialNumber=");
        builder.append(getSerialNumber());
        builder.append(", mPoolID=");
        builder.append(mPoolID);
        builder.append(", byPoolKind=");
        builder.append(byPoolKind);
        builder.append(", mAOUPool=");
        builder.append(mAOUPool);
        builder.append(", mPoolVolLDEVInfo=");
        builder.append(mPoolVolLDEVInfo);
        builder.append(", mMonitorEndPeriodHour=");
        builder.append(mMonitorEndPeriodHour);
        builder.append(", mMonitorEndPeriodMinute=");
        builder.append(mMonitorEndPeriodMinute);
        builder.append(", mMonitorStartPeriodHour=");
        builder.append(mMonitorStartPeriodHour);
        builder.append(", mMonitorStartPeriodMinute=");
        builder.append(mMonitorStartPeriodMinute);
        builder.append(", mRelocateEndPeriodHour=");
        builder.append(mRelocateEndPeriodHour);
        builder.append(", mRelocateEndPeriodMinute=");
        builder.append(mRelocateEndPeriodMinute);
        builder.append(", mRelocateStartPeriodHour=");
        builder.append(mRelocateStartPeriodHour);
        builder.append(", mRelocateStartPeriodMinute=");
        builder.append(mRelocateStartPeriodMinute);
        builder.append(", mEmulationType=");
        builder.append(mEmulationType);
        builder.append(", mMaxSubscription=");
        builder.append(mMaxSubscription);
        builder.append(", mPoolVolNum=");
        builder.append(mPoolVolNum);
        builder.append(", mTierRelocatePolicy=");
        builder.append(mTierRelocatePolicy);
        builder.append(", mAOUUsed=");
        builder.append(mAOUUsed);
        builder.append(", mPageSize=");
        builder.append(mPageSize);
        builder.append(", mPoolCapa=");
        builder.append(mPoolCapa);
        builder.append(", mExternalMixCompatible=");
        builder.append(mExternalMixCompatible);
        builder.append(", mPoolDepletionThreshold=");
        builder.append(mPoolDepletionThreshold);
        builder.append(", mPoolThresholdMode=");
        builder.append(mPoolThresholdMode);
        builder.append(", mPoolPages=");
        builder.append(mPoolPages);
        builder.append(", mPoolStatus=");
        builder.append(mPoolStatus);
        builder.append(", mPoolUsed=");
        builder.append(mPoolUsed);
        builder.append(", mPoolUsedPages=");
        builder.append(mPoolUsedPages);
        builder.append(", mExecutionCycle=");
        builder.append(mExecutionCycle);
        builder.append(", mPoolFixThreshold=");
        builder.append(mPoolFixThreshold);
        builder.append(", mPoolGrainSize=");
        builder.append(mPoolGrainSize);
        builder.append(", mPoolThreshold=");
        builder.append(mPoolThreshold);
        builder.append(", mTierControlInfo=");
        builder.append(mTierControlInfo);
        builder.append(", mTierInfo=");
        builder.append(Arrays.toString(mTierInfo));
        builder.append("]");
        return builder.toString();
    }

}
