/*
 * Builds serializable snapshots of external volume records read from a storage array through an
 * RMI object, and keeps them in the array's cache, grouped under a key made from the PG number. A
 * direct read sends one request per PG index, then gives every returned record to a parallel task.
 * That task filters the record by PG, wraps it and passes it to an IteratorCallback. A shared
 * Wait4ProcessTasks lets a callback that wants no more items, or a failing task, stop the
 * remaining work. Cached reads fetch arrays from HitachiCacheInterface by PG key and fall back to
 * the direct read when the class is not cached. The add, modify and remove methods take changed PG
 * indexes, work out the affected items, update the cache and return those items.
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
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_EXDExternalLogicalPath;
import lanvivan.common.Robj_interface_EXDExternalVolumeEx;
import lanvivan.common.Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_IN;
import lanvivan.common.Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_OUT;
import lanvivan.common.Robj_interface_RJiPGIndex;

/**
 * Equality and hashing cover all eleven data fields, so two snapshots of an unchanged volume
 * compare equal. The add and modify paths rely on this to skip items that did not change.
 */
public class ExternalVolumeInfo implements Serializable {
    private static final long serialVersionUID = 1860842277377012295L;

    /**
     * Worker Thread class
     *
     */
    private static class WorkerThread implements Task
    {
        /**
         * Receives each wrapped item, any failure, and the final done signal.
         */
        private final IteratorCallback<ExternalVolumeInfo> mCallback;
        /**
         * One instance is shared by every worker of a single read; it counts finished tasks and
         * carries the stop flag they all check.
         */
        private final Wait4ProcessTasks mTheTask;
        private final Robj_interface_EXDExternalVolumeEx mTheVal;
        /**
         * PG filter handed to processInfo; -1 accepts every record.
         */
        private final int mPG;
        
        /**
         *  constructor
         * @param callback callback to provider who wants the processed item back
         * @param info info object that needs to be processed
         * @param pg pg that is needing to be matched against
         * @param pTheTask task class that is doing handing out workerthreads
         */
        public WorkerThread(IteratorCallback<ExternalVolumeInfo> callback, Robj_interface_EXDExternalVolumeEx info, int pg, Wait4ProcessTasks pTheTask)
        {
            super();
            mCallback = callback;
            mTheVal = info;
            mTheTask = pTheTask;
            mPG = pg;
        }
        
        /*
         * (non-Javadoc)
         * @see com.elbelio.smi.paralleltasker.Task#doTask()
         */
        @Override
        public void doTask()
        {
            try
            {
                // A task queued before another task set stop still runs. This check skips its
                // work, but the finally block still counts it.
                if (!mTheTask.shouldStop()   )
                {
                    boolean ret = processInfo(mCallback, mTheVal, mPG );
                    // processInfo returns false only when callback.returnItem returned false,
                    // meaning the callback wants no more items.
                    if ( !ret )
                    {
                        // Callback has stopped the processing so stop our processing
                        mTheTask.setStop(true);
                    }
                }
            }
            catch (Throwable e)
            {
                // need to make sure call back knows there was a problem
                WBEMException we;
                // Any Throwable, errors included, is reported. A WBEMException is passed on as it
                // is; anything else is wrapped with CIM_ERR_FAILED and keeps the original as its
                // cause.
                if ( e instanceof WBEMException)
                    we = (WBEMException) e;
                else
                    we = new WBEMException (WBEMException.CIM_ERR_FAILED, "Exception while processing items",null,e);

                mCallback.exceptionOccurred(we);
                
                // tell main class to stop processing
                mTheTask.setStop(true);
            }  
            finally
            {
                // The task is counted before the stop check, so the count covers it whichever path
                // it took. done is sent only if shouldStop is true at this point.
                mTheTask.taskProcessed();
                // check to see if we should call callback Done
                if ( mTheTask.shouldStop() )
                    mCallback.done();
            }
            
        }
    }
     
        
    /**
     * Rather then have to import this every time its used we will go ahead and create it once here.
     */
    private static final Class<ExternalVolumeInfo[]> clz = com.elbelio.smi.maintenance.common.ExternalVolumeInfo[].class;
    
    /**
     * @param added The added PG indexes for ExternalVolumes
     * @param serialNumber 
     * @return The ExternalVolumeInfos added to the cache
     */
    public static ExternalVolumeInfo[] addExternalVolumeInfoToCache(ArrayList<Robj_interface_RJiPGIndex> added, String serialNumber) {
        // Stays empty if the RMI object for serialNumber cannot be obtained, so callers get an
        // empty array rather than an exception.
        ExternalVolumeInfo[] ret = new ExternalVolumeInfo[0];
        Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
        try {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
            
            // Keyed by the PG string from CacheLib; each key holds every volume of that PG. This
            // is the shape CacheLib.addDataToCache expects.
            HashMap<String, List<ExternalVolumeInfo>> map = new HashMap<String, List<ExternalVolumeInfo>>();
            
            // iterate through the added RMI Objects and add them to the map
            for (Robj_interface_RJiPGIndex index : added) {
                try {
                    CommonClassAsList<ExternalVolumeInfo> results = new CommonClassAsList<ExternalVolumeInfo>();
                    // The PG filter keeps only this index's volumes, though the read itself still
                    // sends a request for every PG index on the array.
                    getUnCachedExternalVolumeInfos(rmiObj, results, index.getIPG());
                    List<ExternalVolumeInfo> list = results.getReturnValue();
                    results = null;
                    for (ExternalVolumeInfo evi : list) {
                        List<ExternalVolumeInfo> existing = map.get(CacheLib.getExternalVolumeInfoPG(evi.getPg()));
                        // Example: if PG 3 appears twice in added, the second pass finds equal
                        // items already under PG 3's key and skips them, so the cache gets no
                        // duplicates.
                        if (existing == null || !existing.contains(evi)) {
                            addExternalVolumeInfoToMap(map, evi);
                        }
                    }
                } catch (WBEMException e) {
                    // A failure for one index is logged and that index is skipped; items from the
                    // other indexes still reach the cache.
                    logger.log(Level.SEVERE, "Exception trying to get ExternalVolumeInfo", e);
                }
            }
            
            List<ExternalVolumeInfo> list = new ArrayList<ExternalVolumeInfo>();
            // Flattens the groups for the flat list the cache also takes. The order follows
            // HashMap iteration, not the order of added.
            for (List<ExternalVolumeInfo> items : map.values()) {
                list.addAll(items);
            }
            ret = list.toArray(new ExternalVolumeInfo[list.size()]);

            CacheLib.addDataToCache(map, list, clz, serialNumber);
        } catch (WBEMException e) {
            logger.log(Level.SEVERE, "Exception trying to get RMIObject", e);
        }
        return ret;
    }

    /**
     * Puts the ExternalVolumeInfo information into the cache, unless it is already cached.
     * @param rmiMapping mapping of the array whose ExternalVolumeInfos are cached
     * @throws WBEMException Throws an exception if the RMI object can not be obtained
     */
    public static void cache(RMIObjectMapping rmiMapping) throws WBEMException {
        // The cache belongs to the RMI object, so each array mapping has its own cache.
        RMIObjectCache rmiObj = rmiMapping.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        // Checked once without the lock to skip locking in the common already-cached case, and
        // again inside the lock.
        if (cache.isCached(clz) == false) {
            // Locks on the class object, so loads for all mappings are serialized, not only loads
            // for this array.
            synchronized (ExternalVolumeInfo.class) {
                if (cache.isCached(clz) == false) {
                    CommonClassAsList<ExternalVolumeInfo> callback = new CommonClassAsList<ExternalVolumeInfo>();
                    // -1 reads the volumes of every PG.
                    getUnCachedExternalVolumeInfos(rmiObj, callback, -1);
                    
                    List<ExternalVolumeInfo> evis = callback.getReturnValue();
                    // results and callback nulled here and elsewhere only drop the reference to
                    // the handler once its list has been taken.
                    callback =null;
                    
                    // Groups the full list by PG key before both forms are stored.
                    HashMap<String, List<ExternalVolumeInfo>> map = addExternalVolumeInfoToMap(evis);

                    CacheLib.addDataToCache(map, evis, clz, rmiMapping.getSerialNumber());
                } else {
                    // Reached when another thread finished loading while this one waited for the
                    // lock.
                    java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ProviderConstants.cacheLoggerName);
                    logger.warning("ExternalVolumeInfo is already in the cache");
                }               
            }
        } else {
            java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ProviderConstants.cacheLoggerName);
            logger.warning("ExternalVolumeInfo is already in the cache");
        }
    }

    /**
     * @param pPG Gets a specific ExternalVolumeInfo based off the PG set
     * @return Returns an item for ExternalVolumeInfo
     * @throws WBEMException Throws an exception
     */
    public static final ExternalVolumeInfo find(int pPG) throws WBEMException
    {
        ExternalVolumeInfo ret = null;
        try
        {
            // -1 means every PG elsewhere in this class, but find returns one item, so -1 returns
            // null with no lookup.
            if (-1 != pPG)
            {
                FindMethodCallbackHandler<ExternalVolumeInfo> callback = new FindMethodCallbackHandler<ExternalVolumeInfo>();

                
                // Looks in the embedded array's cache first and reads the array directly if the
                // class is not cached.
                getExternalVolumeInfo(callback, pPG);
                
                // The handler yields a single item; which one is returned when several volumes
                // share the PG is decided by FindMethodCallbackHandler.
                ret = callback.getReturnValue();
            }
        }
        catch (Exception e)
        {
            // Every exception, a WBEMException from the lookup included, is wrapped once more with
            // CIM_ERR_FAILED and its toString as the message.
            WBEMException we = new WBEMException (WBEMException.CIM_ERR_FAILED, e.toString(),null,e);
            throw we;
        }
        return ret;
    }
    
    /**
     * @param callback Used in the if check for provider
     * @param pg Gets a specific pg in callback.
     * @throws WBEMException Throws exeception
     */
    public static final void getExternalVolumeInfo(IteratorCallback<ExternalVolumeInfo> callback, int pg) throws WBEMException 
    {
        // Always uses the embedded array's mapping. getExternalVolumeInfos instead takes the RMI
        // object from its caller.
        RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (cache.isCached(clz) == true) {
            ExternalVolumeInfo[] infos = null;
            String key = null;
            // For -1 a null key goes to getCachedObject; what the cache returns for a null key is
            // decided there.
            if (-1 == pg) {
                key = null;
            } else {
                key = CacheLib.getExternalVolumeInfoPG(pg);
            }
            infos = cache.getCachedObject(key, clz);
            if (infos != null) {
                callback.returnItems(infos);
            } else {
                // Nothing cached under the key: the callback gets done without any returnItems
                // call.
                mLogger.info("No ExternalVolumeInfos in cache.");
                callback.done();
            }
        } else {
            mLogger.warning("ExternalVolumeInfos class is not cached");
            // Falls back to a direct read with the same PG filter. Items then arrive
            // asynchronously from worker tasks.
            getUnCachedExternalVolumeInfos(rmiObj, callback, pg);
        }
    }

    /**
     * @param rmiObj Gets the rmiobject from the current serial number.
     * @param callback Callback gets used in the rmiobject to run functions
     * @param pPG Sets up a key value to be able to find a specific location stored in rmiobject
     * @throws WBEMException Throws exception
     */
    public static void getExternalVolumeInfos(RMIObjectCache rmiObj, IteratorCallback<ExternalVolumeInfo> callback, int pPG) throws WBEMException {
        // if this is called without a RMIObjectCache we need to go ahead and create one
        // based off the embedded serial number
        if (rmiObj == null) {
            // A null rmiObj makes the method use the embedded array.
            rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject();
        }

        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (cache.isCached(clz) == true) {
            String key = null;
            if (pPG != -1 ) {
                key = CacheLib.getExternalVolumeInfoPG(pPG);
            }
            // check to see if it is cached
            ExternalVolumeInfo[] items = cache.getCachedObject(key, clz);

            // found items in cache so send them back
            if (items != null) {
                callback.returnItems(items);
            } else {
                // Same logger name as mLogger, fetched locally here.
                Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                logger.warning("Did not find any PGinfo in cache");

                callback.done();
            }
        } else {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            logger.warning("ExternalVolumeInfo is not cached.");
            
            // not cached, so read them directly
            getUnCachedExternalVolumeInfos(rmiObj, callback, pPG);
        }
    }

    /**
     * Reads external volumes straight from the array, skipping the cache, and delivers them to
     * callback through tasks queued on ProcessTask. Nothing is thrown: any exception while
     * building requests or queuing is wrapped in a WBEMException and given to
     * callback.exceptionOccurred, so callers learn of failure only through the callback.
     */
    public static void getUnCachedExternalVolumeInfos(RMIObjectCache rmiObj, IteratorCallback<ExternalVolumeInfo> callback, int pg) {
        try {
            // A single request object is reused for every PG; only its index is replaced before
            // each call.
            Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_IN inVar = (Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_IN) rmiObj
                    .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.EXDGETEXTERNALMAPPEDVOLUME_IN);
            
            // Example: indexes for PGs 1 and 2 returning 3 and 0 volumes give two requests, a
            // combined list of 3 records, and 3 queued tasks.
            final Robj_interface_RJiPGIndex[] indexes = rmiObj.getPGIndex();
            List<Robj_interface_EXDExternalVolumeEx> all = new ArrayList<Robj_interface_EXDExternalVolumeEx>();
            
            // The request names one PG, so it is sent once per PG and every PG's volumes are kept.
            for (Robj_interface_RJiPGIndex Index : indexes) {
                inVar.setRJiPGIndex(Index);
                Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_OUT data = (Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_OUT)
                    rmiObj.getCmnData(inVar);
                // Records from all PGs are merged; the pg argument filters them later, inside the
                // workers.
                all.addAll(Arrays.asList(data.getAllEXDExternalVolume()));
            }
            
            final Robj_interface_EXDExternalVolumeEx[] valInfos = all.toArray(new Robj_interface_EXDExternalVolumeEx[all.size()]);
            
            // process data
            if (valInfos.length > 0) {
                // Sized with the record count, matching the one worker queued per record.
                Wait4ProcessTasks task = new Wait4ProcessTasks(valInfos.length);
    
                for (Robj_interface_EXDExternalVolumeEx valInfo : valInfos) {
                    // check to see if task has found what it wants
                    if (task.shouldStop()) {
                        callback.done();
                        return;
                    }
    
                    // process data
                    WorkerThread worker = new WorkerThread(callback, valInfo, pg, task);
    
                    // Queuing returns at once, so items can reach the callback from worker threads
                    // after this method returns.
                    ProcessTask.addTask(worker);
                }
            } else {
                // No records at all: done is sent at once and no tasks are created.
                callback.done();
            }
        } catch (Exception e) {
            WBEMException we = new WBEMException (WBEMException.CIM_ERR_FAILED, e.toString(),null,e);
            callback.exceptionOccurred(we);
        }
    }

    /**
     * @param modified The modified 
     * @param serialNumber 
     * @return Notes that the cache has been modified for ExternalVolumes
     */
    public static ExternalVolumeInfo[] modifyCachedExternalVolumeInfo(List<Robj_interface_RJiPGIndex> modified, String serialNumber) {
        Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
        
        // The size of modified is only an initial capacity; the result can hold more or fewer
        // items.
        ArrayList<ExternalVolumeInfo> retList = new ArrayList<ExternalVolumeInfo>(modified.size());
        try {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
            
            CommonClassAsList<ExternalVolumeInfo> callback = new CommonClassAsList<ExternalVolumeInfo>();
            // One fresh read of all PGs, compared below against each modified index.
            getUnCachedExternalVolumeInfos(rmiObj, callback, -1);
            LinkedList<ExternalVolumeInfo> newItems = callback.getReturnValue();
            callback = null;
            for (Robj_interface_RJiPGIndex index : modified) {
                ExternalVolumeInfo cachedItem = null;
                try {
                    // find looks up the embedded array's cache, not the mapping for serialNumber.
                    cachedItem = find(index.getIPG());
                } catch (WBEMException we) {
                    logger.log(Level.SEVERE, "Caught exception trying to find :ExternalVolumeInfo, ignoring item", we);
                    continue;
                }
                if (cachedItem != null) {
                    for (ExternalVolumeInfo newItem : newItems) {
                        // Example: cached PG 5 has vendor A and the fresh PG 5 item has vendor B.
                        // The result gets a copy with vendor A, then the cached object takes
                        // vendor B.
                        if (cachedItem.getPg() == newItem.getPg()) {
                            // only copy into the cache if equals does not say they are the exact same
                            if (!cachedItem.equals(newItem)) {
                                // Saves a copy of the old state before the cached object is
                                // overwritten; the returned array holds these pre-change copies.
                                retList.add(new ExternalVolumeInfo(cachedItem));

                                // Overwrites the cached object in place, so the cache sees the new
                                // values without re-inserting it. Its extPaths then is the very
                                // list held by newItem.
                                cachedItem.copy(newItem);
                                // Stops at the first differing item of the PG; items equal to the
                                // cached one are passed over and the scan goes on.
                                break;
                            }
                        }
                    }
                } else {
                    // something modified that was not in the cache ?
                    logger.log(Level.SEVERE, "Modify unable to find pg " + index.getIPG() + " ignoring, cache contents maybe invalid");
                }
            }

        } catch (WBEMException we) {
            logger.log(Level.SEVERE, "Caught exception trying to determine which ExternalVolumeInfo where modified", we);
        }
        // Logged on the failure path too.
        logger.info("Done modifiying cached ExternalVolumeInfo");
        return retList.toArray(new ExternalVolumeInfo[retList.size()]);
    }

    /**
     * @param cb 
     * @param pInfo 
     * @param pPG 
     * @return false if the callback wants the processing to stop
     */
    public static boolean processInfo(IteratorCallback<ExternalVolumeInfo> cb, Robj_interface_EXDExternalVolumeEx pInfo, int pPG) {
        // Starts true, so a null record or a record of another PG counts as "keep going".
        boolean ret = true;
        ExternalVolumeInfo Info = null;
        if (null != pInfo) {
            // -1 matches every record; otherwise only records whose PG equals pPG are wrapped.
            if (-1 == pPG || pInfo.getPG() == pPG ) {
                Info = new ExternalVolumeInfo(pInfo);
                // The callback's answer decides whether processing continues.
                ret = cb.returnItem(Info);
            }
        }
        return ret;
    }

    /**
     * @param removed The removed for ExternalVolumes
     * @param serialNumber 
     * @return Notes that the cache has been modified for ExternalVolumes
     */
    public static ExternalVolumeInfo[] removeExternalVolumeInfoFromCache(ArrayList<Robj_interface_RJiPGIndex> removed, String serialNumber) {
        ExternalVolumeInfo[] ret = new ExternalVolumeInfo[0];
        Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
        try {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
            
            HashMap<String, List<ExternalVolumeInfo>> map = new HashMap<String, List<ExternalVolumeInfo>>();
            
            // iterate through the removed RMI Objects and add them to the map
            for (Robj_interface_RJiPGIndex index : removed) {
                try {
                    FindMethodCallbackHandler<ExternalVolumeInfo> results = new FindMethodCallbackHandler<ExternalVolumeInfo>();
                    // Reads cache-first, so the item is taken from the cache before CacheLib
                    // removes it; at most one item per index comes back.
                    getExternalVolumeInfos(rmiObj, results, index.getIPG());
                    ExternalVolumeInfo removedItem = results.getReturnValue();
                    // An index with no matching item adds nothing to remove.
                    if (removedItem != null) {
                        addExternalVolumeInfoToMap(map, removedItem);
                    }
                } catch (WBEMException e) {
                    logger.log(Level.SEVERE, "Exception trying to get ExternalVolumeInfo", e);
                }
            }
            
            List<ExternalVolumeInfo> list = new ArrayList<ExternalVolumeInfo>();
            for (List<ExternalVolumeInfo> items : map.values()) {
                list.addAll(items);
            }
            // The same array is both removed from the cache and returned.
            ret = list.toArray(new ExternalVolumeInfo[list.size()]);

            CacheLib.removeDataFromCache(map, ret, clz, serialNumber);
        } catch (WBEMException e) {
            logger.log(Level.SEVERE, "Exception trying to get RMIObject", e);
        }
        return ret;
    }

    /**
     * @param pInfo 
     */
    private ExternalVolumeInfo(Robj_interface_EXDExternalVolumeEx pInfo) {
        // Takes each scalar field straight from the RMI record.
        altBMP = pInfo.getAltpathbmp();
        deviceID = pInfo.getDeviceId();
        exg = pInfo.getExG();
        productID = pInfo.getExtProductId();
        optionFlag = pInfo.getOptionFlag();
        pathGroupNumber = pInfo.getPathGroupNo();
        pg = pInfo.getPG();
        product = pInfo.getProduct();
        serialNumber = pInfo.getSerialNumber();
        vendor = pInfo.getVendor();

        // The path list must be non-null; an empty one gives an empty extPaths.
        Robj_interface_EXDExternalLogicalPath[] paths = pInfo.getExtPathList();
        extPaths = new ArrayList<PathLists>(paths.length);
        for (Robj_interface_EXDExternalLogicalPath path : paths) {
            // PathLists is an inner class, so each path keeps a reference to this snapshot, and
            // serializing a path also serializes it.
            extPaths.add(new PathLists(path.getExtLUN(), path.getExtPortID(), path.getExtWWN()));
        }
    }

    /**
     * @param evis 
     * @return map
     */
    private static HashMap<String, List<ExternalVolumeInfo>> addExternalVolumeInfoToMap(List<ExternalVolumeInfo> evis) {
        // Builds a new map from the whole list, grouping by PG key.
        HashMap<String, List<ExternalVolumeInfo>> map = new HashMap<String, List<ExternalVolumeInfo>>();
        
        for (ExternalVolumeInfo evi : evis) {
            addExternalVolumeInfoToMap(map, evi);
        }
        
        return map;
    }
    
    /**
     * @param map 
     * @param evi 
     */
    private static void addExternalVolumeInfoToMap(HashMap<String, List<ExternalVolumeInfo>> map, ExternalVolumeInfo evi) {
        // The same key function is used by the lookups, so items stored here are found by
        // getCachedObject for the same PG.
        String key = CacheLib.getExternalVolumeInfoPG(evi.getPg());
        
        CacheLib.addToMap(map, key, evi);
    }

    /**
     * @param evi 
     */
    public ExternalVolumeInfo(ExternalVolumeInfo evi) {
        // The new object shares the source's extPaths list; the other fields are values or
        // strings.
        copy(evi);
    }


    /**
     * @param evi 
     */
    private void copy(ExternalVolumeInfo evi) {
        // Reads the field directly, since no getter call is used for altBMP here.
        altBMP = evi.altBMP;
        deviceID = evi.getDeviceID();
        exg = evi.getExg();
        // Assigns the same list object, not a new one.
        extPaths = evi.getExtPaths();
        optionFlag = evi.getOptionFlag();
        pathGroupNumber = evi.getPathGroupNumber();
        pg = evi.getPg();
        product = evi.getProduct();
        productID = evi.getProductID();
        serialNumber = evi.getSerialNumber();
        vendor = evi.getVendor();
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
        ExternalVolumeInfo other = (ExternalVolumeInfo) obj;
        // Cheap primitive and null-safe field checks return false at the first mismatch.
        if (altBMP != other.altBMP) {
            return false;
        }
        if (deviceID == null) {
            if (other.deviceID != null) {
                return false;
            }
        } else if (!deviceID.equals(other.deviceID)) {
            return false;
        }
        if (exg != other.exg) {
            return false;
        }
        if (extPaths == null) {
            if (other.extPaths != null) {
                return false;
            }
        } else if (!extPaths.equals(other.extPaths)) {
            return false;
        }
        if (optionFlag != other.optionFlag) {
            return false;
        }
        if (pathGroupNumber != other.pathGroupNumber) {
            return false;
        }
        // pg is one field among eleven; two volumes of the same PG with any other difference are
        // unequal.
        if (pg != other.pg) {
            return false;
        }
        if (product == null) {
            if (other.product != null) {
                return false;
            }
        } else if (!product.equals(other.product)) {
            return false;
        }
        if (productID == null) {
            if (other.productID != null) {
                return false;
            }
        } else if (!productID.equals(other.productID)) {
            return false;
        }
        if (serialNumber == null) {
            if (other.serialNumber != null) {
                return false;
            }
        } else if (!serialNumber.equals(other.serialNumber)) {
            return false;
        }
        if (vendor == null) {
            if (other.vendor != null) {
                return false;
            }
        } else if (!vendor.equals(other.vendor)) {
            return false;
        }
        return true;
    }

    /**
     * @return altBMP
     */
    public byte getAltBMP() {
        return altBMP;
    }

    /**
     * @return deviceID
     */
    public String getDeviceID() {
        return deviceID;
    }

    /**
     * @return exg
     */
    public int getExg() {
        return exg;
    }
    
    /**
     * @return extPaths
     */
    public ArrayList<PathLists> getExtPaths() {
        // Returns the live list, so changes made through it alter this object's equality and hash.
        return extPaths;
    }

    /**
     * @return optionFlag
     */
    public int getOptionFlag() {
        return optionFlag;
    }

    /**
     * @return pathGroupNumber
     */
    public int getPathGroupNumber() {
        return pathGroupNumber;
    }

    /**
     * @return pg
     */
    public int getPg() {
        return pg;
    }

    /**
     * @return product
     */
    public String getProduct() {
        return product;
    }

    /**
     * @return productID
     */
    public String getProductID() {
        return productID;
    }

    /**
     * @return serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @return vendor
     */
    public String getVendor() {
        return vendor;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, keeping equal objects at equal hashes. altBMP
        // is sign-extended from byte to int when added.
        final int prime = 31;
        int result = 1;
        result = prime * result + altBMP;
        result = prime * result + ((deviceID == null) ? 0 : deviceID.hashCode());
        result = prime * result + exg;
        result = prime * result + ((extPaths == null) ? 0 : extPaths.hashCode());
        result = prime * result + optionFlag;
        result = prime * result + pathGroupNumber;
        result = prime * result + pg;
        result = prime * result + ((product == null) ? 0 : product.hashCode());
        result = prime * result + ((productID == null) ? 0 : productID.hashCode());
        result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
        result = prime * result + ((vendor == null) ? 0 : vendor.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // extPaths prints through PathLists.toString, which shows WWN bytes as numbers.
        StringBuilder builder = new StringBuilder();
        builder.append("ExternalVolumeInfo [altBMP=");
        builder.append(altBMP);
        builder.append(", deviceID=");
        builder.append(deviceID);
        builder.append(", exg=");
        builder.append(exg);
        builder.append(", extPaths=");
        builder.append(extPaths);
        builder.append(", productID=");
        builder.append(productID);
        builder.append(", optionFlag=");
        builder.append(optionFlag);
        builder.append(", pathGroupNumber=");
        builder.append(pathGroupNumber);
        builder.append(", pg=");
        builder.append(pg);
        builder.append(", product=");
        builder.append(product);
        builder.append(", serialNumber=");
        builder.append(serialNumber);
        builder.append(", vendor=");
        builder.append(vendor);
        builder.append("]");
        return builder.toString();
    }

    /**
     * 
     * External path (LUN, port and WWN) of the volume.
     *
     */
    class PathLists 
    implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * LUN and port ID, compared by value in equals.
         */
        int extLUN;
        int extPortID;
        /**
         * Holds the array given to the constructor, not a copy of it.
         */
        byte[] extWWN;

        /**
         * @param pLUN
         * @param pID
         * @param pWWN 
         */
        PathLists(int pLUN, int pID, byte[] pWWN) {
            extLUN = pLUN;
            extPortID = pID;
            extWWN = pWWN;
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
            PathLists other = (PathLists) obj;
            if (extLUN != other.extLUN) {
                return false;
            }
            if (extPortID != other.extPortID) {
                return false;
            }
            // Compares WWN bytes by content, so two separate arrays with the same bytes are equal.
            if (!Arrays.equals(extWWN, other.extWWN)) {
                return false;
            }
            return true;
        }

        /**
         * @return extended ID
         */
        public int getExtLUN() {
            return extLUN;
        }

        /**
         * @return ExtendPortID
         */
        public int getExtPortID() {
            return extPortID;
        }

        /**
         * @return extendWWn
         */
        public byte[] getExtWWN() {
            // Returns the stored array itself, so writes through it change this path's equality
            // and hash.
            return extWWN;
        }

        private ExternalVolumeInfo getOuterType() {
            return ExternalVolumeInfo.this;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + extLUN;
            result = prime * result + extPortID;
            // Hashes WWN by content to match equals.
            result = prime * result + Arrays.hashCode(extWWN);
            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("PathLists [extLUN=");
            builder.append(extLUN);
            builder.append(", extPortID=");
            builder.append(extPortID);
            builder.append(", extWWN=");
            builder.append(Arrays.toString(extWWN));
            builder.append("]");
            return builder.toString();
        }

    }

    private byte altBMP;
    private String deviceID;
    private int exg;
    /**
     * Built from the record's path list in the constructor, or shared with another snapshot by
     * copy.
     */
    private ArrayList<PathLists> extPaths;
    private String productID;
    private int optionFlag;
    private int pathGroupNumber;
    private int pg;
    private String product;
    private String serialNumber;
    private String vendor;

    // logger
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
}
