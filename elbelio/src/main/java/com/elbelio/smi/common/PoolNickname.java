package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;

/**
 * Nickname of one pool. The pool ID is kept as the device number string, and instances order by
 * that ID.
 */
public class PoolNickname extends AbstractNickName implements Comparable<PoolNickname> {
    /**
     * Array class used as the cache type key in every cache call of this class.
     */
    private static final Class<PoolNickname[]> clz = PoolNickname[].class;
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
    private static final long serialVersionUID = -8551378405965267479L;

    /**
     * Nicknames whose pool IDs give the same key share one list in the map.
     */
    private static void addPoolNicknameToMap(HashMap<String, List<PoolNickname>> map, PoolNickname nickname) {
        String key = CacheLib.getPoolNicknameByPoolID(nickname.getPoolID());
        CacheLib.addToMap(map, key, nickname);
    }

    private static HashMap<String, List<PoolNickname>> addPoolNicknameToMap(List<PoolNickname> nicknames) {
        HashMap<String, List<PoolNickname>> map = new HashMap<String, List<PoolNickname>>();
        for (PoolNickname nickname : nicknames) {
            PoolNickname.addPoolNicknameToMap(map, nickname);
        }
        return map;
    }

    /**
     * Reads all PoolNicknames from the device and adds them to the cache, unless they are already cached.
     * 
     * @param mapping
     * @throws WBEMException
     *             Thrown if any exceptions occur and the results can not be determined, or if any other unrecoverable problems occur
     */
    public static void cache(RMIObjectMapping mapping) throws WBEMException {
        RMIObjectCache rmiObj = mapping.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

        // The outer check avoids taking the lock when the cache is already loaded. The inner check
        // repeats it under the class lock, so two threads cannot both read the device and add the
        // data twice.
        if (!cache.isCached(clz)) {
            synchronized (PoolNickname.class) {
                if (!cache.isCached(clz)) {
                    CommonClassAsList<PoolNickname> callback = new CommonClassAsList<PoolNickname>();

                    // Now go get the list of PoolNicknames from the device.

                    getUnCachedPoolNicknames(rmiObj, callback, (short) -1);
                    List<PoolNickname> nicknames = callback.getReturnValue();

                    callback = null;

                    // The per-pool key map and the full list both go to the cache. This lets find
                    // look up one pool while getNicknames can return them all.
                    HashMap<String, List<PoolNickname>> map = addPoolNicknameToMap(nicknames);

                    CacheLib.addDataToCache(map, nicknames, clz, mapping.getSerialNumber());
                } else {
                    final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
                    logger.warning("PoolNickname is already in the cache");
                }
            }
        } else {
            final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
            logger.warning("PoolNickname is already in the cache");
        }
    }

    /**
     * Gets a single {@code PoolNickname} using an {@code RMIObjectCache}
     * 
     * @param rmiObj
     *            The object to be called to perform the actual work
     * @param poolID
     *            The pool id to find the {@code PoolNickname} for
     * @return The requested {@code PoolNickname}, or null if it is not found
     * @throws WBEMException
     *             Thrown if the cache holds more than one nickname for the pool or if any other unrecoverable errors occur
     */
    public static final PoolNickname find(RMIObjectCache rmiObj, short poolID) throws WBEMException {
        PoolNickname ret = null;
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

        // When the cache is loaded, lookup is by the pool-ID key only. Otherwise the device is
        // read on every call and nothing is cached.
        if (cache.isCached(clz)) {
            String key = CacheLib.getPoolNicknameByPoolID(poolID);
            PoolNickname[] poolNicks = cache.getCachedObject(key, clz);
            if (poolNicks != null) {
                // Each pool key must hold exactly one nickname. An empty array also fails here,
                // since 0 != 1.
                if (poolNicks.length != 1) {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                            "Cache " + rmiObj.getSMISMappingContainer().getSerialNumber() + "has " + poolNicks.length
                                    + " PoolNicknames " + " for Pool: " + poolID + " but there should only be one.");
                }
                ret = poolNicks[0];
            }
        } else {
            try {
                FindMethodCallbackHandler<PoolNickname> callback = new FindMethodCallbackHandler<PoolNickname>();

                getUnCachedPoolNicknames(rmiObj, callback, poolID);

                ret = callback.getReturnValue();

            } catch (WBEMException we) {
                // WBEMException is rethrown as is so it is not wrapped twice. Anything else,
                // Errors included, becomes CIM_ERR_FAILED.
                throw we;
            } catch (Throwable e) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            }
        }
        return ret;
    }

    /**
     * Sends the nicknames of every registered device through the same callback, one device after
     * another. Null mappings are logged and skipped.
     */
    private static final void getNicknames(IteratorCallback<PoolNickname> callback, short poolID) throws WBEMException {

        Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();

        for (RMIObjectMapping mapObj : mappings) {
            if (null == mapObj) {
                mLogger.severe("One of the objects returned from getAllMappings is null");
            } else {
                CommonClassAsList<PoolNickname> deviceItems = new CommonClassAsList<PoolNickname>();
                getNicknames(mapObj.getRMIObject(), deviceItems, poolID);
                List<PoolNickname> items = deviceItems.getReturnValue();
                if (items != null) {
                    for (PoolNickname item : items) {
                        if (!callback.returnItem(item)) {
                            callback.done();
                            return;
                        }
                    }
                }
            }
        }
        callback.done();
    }

    /**
     * This method gets the pool nicknames off the device.
     * 
     * @param rmiObj - The object used to actually perform the work
     * @param callback - The Iterator Callback to return items through
     * @param poolID - The pool id to get the PoolNicknames for, or -1 to get all.
     * @throws WBEMException
     */
    public static final void getNicknames(RMIObjectCache rmiObj, IteratorCallback<PoolNickname> callback, short poolID)
            throws WBEMException {

        // A null rmiObj means every mapped device is queried.
        if (null == rmiObj) {
            // Fall back to querying every mapped device; this does a lot of
            // expensive work along the way.
            getNicknames(callback, poolID);
            return;
        }

        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

        if (cache.isCached(clz)) {
            PoolNickname[] nicknames = null;
            String key = null;
            // -1 returns every cached nickname. Any other ID returns only that pool's entry.
            if (-1 == poolID) {
                nicknames = cache.getCachedObject(clz);
            } else {
                key = CacheLib.getPoolNicknameByPoolID(poolID);
                nicknames = cache.getCachedObject(key, clz);

            }
            if (nicknames != null) {
                callback.returnItems(nicknames);
            } else {
                mLogger.log(Level.WARNING, "No PoolNicknames in {0}", rmiObj.getSMISMappingContainer().getSerialNumber());
                // Even with nothing found, done is still signalled so the consumer of the callback
                // can finish.
                callback.done();
            }
        } else {
            mLogger.log(Level.WARNING, "PoolNickname is not cached on {0}", rmiObj.getSMISMappingContainer().getSerialNumber());
            // This device read does not fill the cache.
            getUnCachedPoolNicknames(rmiObj, callback, poolID);
        }
    }

    /**
     * Never throws. Every path signals done on iter, either here or from the last worker. Failures
     * are passed to exceptionOccurred first.
     */
    private static void getUnCachedPoolNicknames(RMIObjectCache rmiObj, IteratorCallback<PoolNickname> iter, short poolID) {

        try {
            CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();

            // Now go get the list of pools
            ThinPool.getThinPools(rmiObj, callback, poolID);

            LinkedList<ThinPool> tps = callback.getReturnValue();

            callback = null;

            int numPools = tps.size();

            // No pools means no workers will run, so done has to be signalled here.
            if (numPools > 0) {
                int[] poolIDs = new int[numPools];

                int count = 0;
                ThinPool tp;

                // We need to put the pool IDs in an int array to be passed
                // to the name service.
                while ((tp = tps.poll()) != null) {
                    // poll empties tps while the array is filled, so count ends equal to numPools.
                    poolIDs[count++] = tp.getPoolID();
                }

                // Now get the "names" which is actually the nicknames from
                // the array for these pools.
                Robj_interface_RJiResourceName[] resourceNames = rmiObj.getResourceName(2, poolIDs);

                if (null != resourceNames && resourceNames.length > 0) {

                    String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();

                    // Sized to one task per resource name. Each worker counts itself off, and the
                    // last one signals done.
                    TaskProcessor task = new TaskProcessor("PoolNickname - " + serialNum, resourceNames.length);

                    for (Robj_interface_RJiResourceName resourceName : resourceNames) {
                        // Once a stop has been requested, no more workers are queued.
                        if (task.shouldStop()) {
                            iter.done();
                            return;
                        }
                        WorkerThread worker = new WorkerThread(serialNum, iter, resourceName, task);
                        task.addTask(worker);
                    }
                } else {
                    // TODO, should an exception be thrown here? Some sort
                    // of messaging shouldn't continue.
                    iter.done();
                }
            } else {
                iter.done();
            }
        } catch (Exception e) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            iter.exceptionOccurred(we);
            iter.done();
        }
    }

    /**
     * Compares the nicknames that were just read from the device with the cached copy of nicknames. The newNicknames List which was read from the device is manipulated as items from the
     * cached copy are found within it. Any nicknames that are still in the list are considered to be added nicknames, and are returned in that list. Any items which are found in the cached
     * copy that aren't in the list are considered removed nicknames and are returned in the removedNicknames list. and any nicknames that are left after the comparisons is done are also
     * considered added nicknames and are also returned in that list. Any items that are found but with a different nickname, are considered to be modified. A copy of the original cached
     * item is added to the modifiedNicknames list, and the cached copy is modified to have the nickname that was retrieved from the device.
     * 
     * @param addedNicknames
     *            The list of nicknames that have been added to the devices. This list should be empty at first.
     * @param removedNicknames
     *            The list of nicknames that have been removed from the device. This list should be empty at first.
     * @param modifiedNicknames
     *            The list of nicknames that have been modified. This list should be empty at first.
     * @param serialNum
     *            The serial number of the device to operate against.
     * @throws WBEMException
     *             Thrown if any unrecoverable errors occur
     */
    public static void modifyCachedNickename(List<PoolNickname> addedNicknames, List<PoolNickname> removedNicknames, List<PoolNickname> modifiedNicknames, String serialNum)
            throws WBEMException {
        // The cached list comes from the cache when it is loaded. Otherwise getNicknames falls
        // back to reading the device.
        final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);

        RMIObjectCache rmiObj;

        try {
            rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();

            CommonClassAsList<PoolNickname> callback = new CommonClassAsList<PoolNickname>();

            // Now go get the list of actual cached PoolNicknames.

            getNicknames(rmiObj, callback, (short) -1);
            LinkedList<PoolNickname> cachedList = callback.getReturnValue();

            callback = null;

            // The ternary yields either the Integer size or the text "none".
            logger.log(Level.INFO, "Found {0} cached PoolNicknames on {1}", new Object[] { ((null != cachedList) ? cachedList.size() : "none"), serialNum });

            // Now go get the list of PoolNicknames from the device.
            callback = new CommonClassAsList<PoolNickname>();
            getUnCachedPoolNicknames(rmiObj, callback, (short) -1);
            List<PoolNickname> newList = callback.getReturnValue();
            callback = null;

            logger.log(Level.INFO, "Found {0} PoolNicknames on {1}", new Object[] { ((null != newList) ? newList.size() : "none"), serialNum });

            // sort both lists so that binary search can be used to match
            // cached items against the ones read from the device.
            Collections.sort(newList);
            Collections.sort(cachedList);

            PoolNickname cached;
            while ((cached = cachedList.poll()) != null) {
                // compareTo looks only at pool IDs, so a hit means the same pool. Removing the hit
                // keeps newList sorted and lets each device entry match once. Example: cached
                // pools [1,3] and device pools [1,2] give 1 checked for a changed name, 3 removed
                // and 2 added.
                int index = Collections.binarySearch(newList, cached);
                if (index >= 0) {
                    PoolNickname newNick = newList.remove(index);
                    if (cached.equals(newNick) == false) {
                        // The copy is taken before setNickname. The modified list then holds the
                        // old name, while the cached object itself is updated in place.
                        modifiedNicknames.add(new PoolNickname(cached));
                        cached.setNickname(newNick.getNickname());
                    }
                } else {
                    removedNicknames.add(cached);
                }
            }

            // Entries still in newList had no cached pool with the same ID.
            addedNicknames.addAll(newList);

            logger.log(Level.INFO, "Found that {0} PoolNicknames have been modified, {1}  removed and {2} added on {3}", new Object[] { modifiedNicknames.size(), removedNicknames.size(), addedNicknames.size(),
                            serialNum });

            HashMap<String, List<PoolNickname>> nicknameMap = new HashMap<String, List<PoolNickname>>();

            if (!removedNicknames.isEmpty()) {
                removeItemsFromMap(nicknameMap, removedNicknames, serialNum);

                // Cleared so the removed entries are not put back into the cache together with the
                // added ones.
                nicknameMap.clear();
            }

            if (!addedNicknames.isEmpty()) {
                for (PoolNickname nickname : addedNicknames) {
                    addPoolNicknameToMap(nicknameMap, nickname);
                }
                CacheLib.addDataToCache(nicknameMap, addedNicknames, clz, serialNum);
            }

        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to modify PoolNickname in cache" + t, null, t);
        }
        logger.info("Done modifiying cached PoolNickname");
    }

    public static boolean processResourceName(IteratorCallback<PoolNickname> mCallback, Robj_interface_RJiResourceName resourceName, String serialNum) {
        boolean ret = true;

        // The cast keeps only the low 16 bits of the resource number as the pool ID.
        PoolNickname nickname = new PoolNickname((short) resourceName.getNumber(), resourceName.getName(), serialNum);

        // A false result from the callback asks the caller to stop. WorkerThread turns it into
        // setStop(true).
        ret = mCallback.returnItem(nickname);

        return ret;
    }

    /**
     * Removal uses the same pool-ID keys as addition.
     */
    private static void removeItemsFromMap(HashMap<String, List<PoolNickname>> nickNameMap, List<PoolNickname> theList, String serialNum) throws WBEMException {
        for (PoolNickname nickName : theList) {
            addPoolNicknameToMap(nickNameMap, nickName);
        }

        CacheLib.removeDataFromCache(nickNameMap, theList.toArray(new PoolNickname[theList.size()]), clz, serialNum);
    }

    /**
     * Copy constructor
     * 
     * @param cached
     */
    public PoolNickname(PoolNickname cached) {
        // Builds a separate object, so a later setNickname on the source leaves this copy
        // unchanged. modifyCachedNickename relies on this.
        super(cached.getDeviceNumber(), cached.getSerialNumber(), cached.getNickname());
    }

    private PoolNickname(short poolID, String name, String serialNum) {

        // The pool ID is stored as its decimal string. getPoolID parses it back.
        super(Short.toString(poolID), serialNum, name);
    }

    @Override
    public int compareTo(PoolNickname other) {

        short otherPoolID = other.getPoolID();
        short thisPoolID = this.getPoolID();

        // Compares numerically, not as device number strings. For example, pool 9 sorts before
        // pool 10, although "10" < "9" as text.
        return (thisPoolID < otherPoolID) ? -1 : ((thisPoolID == otherPoolID) ? 0 : 1);
    }

    public short getPoolID() {
        // Parses the decimal device number. A value that is not a valid short throws
        // NumberFormatException.
        return Short.valueOf(this.getDeviceNumber());
    }

    /**
     * One task per resource name, run by a TaskProcessor.
     */
    private static class WorkerThread implements Task {
        private final IteratorCallback<PoolNickname> mCallback;
        private final TaskProcessor mTheTask;
        private final Robj_interface_RJiResourceName mTheVal;
        private final String mSerialNum;

        public WorkerThread(String serialNum, IteratorCallback<PoolNickname> callback, Robj_interface_RJiResourceName val, TaskProcessor pTheTask) {
            mSerialNum = serialNum;
            mCallback = callback;
            mTheVal = val;
            mTheTask = pTheTask;
        }

        /**
         * Turns the resource name into a PoolNickname and returns it through the callback
         */
        @Override
        public void doTask() {

            try {
                // After a stop, the work is skipped but the task is still counted as done in
                // finally.
                if (!mTheTask.shouldStop()) {
                    boolean ret = PoolNickname.processResourceName(mCallback, mTheVal, mSerialNum);

                    if (ret == false) {
                        mTheTask.setStop(true);
                    }
                }
            } catch (Throwable e) {
                WBEMException we;
                if (e instanceof WBEMException) {
                    we = (WBEMException) e;
                } else {
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
                }

                mCallback.exceptionOccurred(we);
                mTheTask.setStop(true);
            } finally {
                // Runs on success, skip or failure alike. The worker whose taskDone result drops
                // below 1 signals done.
                int counter = mTheTask.taskDone();

                if (counter < 1) {
                    mCallback.done();
                }
            }
        }
    }
}
