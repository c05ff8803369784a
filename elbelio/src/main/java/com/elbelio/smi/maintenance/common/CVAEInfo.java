/*
 * Turns back-end CVAEInfo records into immutable, serializable value objects and serves them
 * either from a per-storage-system cache or straight from the back end. An uncached read fetches
 * the raw array from the RMI object and queues one WorkerThread per record on a TaskProcessor.
 * Each worker converts its record through processCVAEInfo and hands it to the caller's
 * IteratorCallback, and the worker that sees the done count fall below one closes the callback.
 * cache fills the cache under double-checked locking. modifyCachedCVAEInfo diffs a fresh back-end
 * read against the cached array, relying on field-by-field equals, and adds or removes the
 * difference under ID-derived keys.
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

import lanvivan.common.Robj_interface_CVAEInfo;

/**
 * <p>
 * CVAEInfo instances exist as long as there are no changes in the data in the CVAE info for the Storage system.  
 */

 public class CVAEInfo implements Serializable {

	private static final long serialVersionUID = 1860842277377012293L;

    /**
     * One unit of work per raw record; every worker queued for one fetch shares the same callback
     * and TaskProcessor, so a stop flag set by one worker makes the rest skip their conversion.
     */
    private static class WorkerThread implements Task {

        private final IteratorCallback<CVAEInfo> mCallback;
        private final TaskProcessor mTheTask;
        private final Robj_interface_CVAEInfo mTheVal;
        private final String mID;

        public WorkerThread(IteratorCallback<CVAEInfo> callback, Robj_interface_CVAEInfo val, String pID, TaskProcessor pTheTask) {
            this.mCallback = callback;
            this.mTheVal = val;
            this.mID = pID;
            this.mTheTask = pTheTask;
        }

        public void doTask() {
            try {
                // A stopped run skips conversion but still falls through to finally, so the done
                // count keeps moving for every queued worker.
                if (!this.mTheTask.shouldStop()) {
                    boolean ret = CVAEInfo.processCVAEInfo(this.mCallback, this.mTheVal, this.mID);
                    // processCVAEInfo returns false only when the callback's returnItem returned
                    // false, which halts the remaining workers.
                    if (!ret) {
                        this.mTheTask.setStop(true);
                    }
                }
            } catch (Throwable e) {
                // Any Throwable, errors included, is reported to the callback as a WBEMException,
                // wrapped as CIM_ERR_FAILED unless it already is one, and the run is stopped so
                // sibling workers do no more work.
                WBEMException we;
                if (e instanceof WBEMException) {
                    we = (WBEMException) e;
                } else {
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
                }
                this.mCallback.exceptionOccurred(we);
                this.mTheTask.setStop(true);
            } finally {
                // taskDone runs whether this worker converted, skipped or failed; whichever worker
                // gets a count below 1 back calls done on the shared callback.
                int counter = this.mTheTask.taskDone();
                if (counter < 1) {
                    this.mCallback.done();
                }
            }
        }
    }

    /**
     * Array class used as the type key in every cache call in this class.
     */
    private static final Class<CVAEInfo[]> clz = CVAEInfo[].class;

    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

    /**
     * All fields are final and set once from the raw record in the constructor; equals and
     * hashCode compare every one of them.
     */
    private final String mID;
    private final String mProductName, mVersion, mIPAddress;
    private final String[] mLicenseType;
    private final String mRegistryTimeStamp, mRegistryDate;
    private final String mLastAccessTimeStamp, mLastAccessDate;
    private final String mMemoRandom;

    /**
     * Files the item under the key CacheLib derives from its ID, so items sharing an ID land under
     * the same key.
     */
    private static void addCVAEInfoToMap(HashMap<String, List<CVAEInfo>> map, CVAEInfo cvaeInfo) {
        String key = CacheLib.getCVAEInfoString(cvaeInfo.mID);
        CacheLib.addToMap(map, key, cvaeInfo);
    }

    /**
     * Builds a fresh key map from a list; an empty list yields an empty map.
     */
    private static HashMap<String, List<CVAEInfo>> addCVAEInfoToMap(List<CVAEInfo> cvaeInfos) {
        HashMap<String, List<CVAEInfo>> map = new HashMap<String, List<CVAEInfo>>();
        for (CVAEInfo cvaeInfo : cvaeInfos) {
            addCVAEInfoToMap(map, cvaeInfo);
        }
        return map;
    }

    /**
     * Loads every record from the back end into the cache for this mapping's serial number, unless
     * the class is already cached there, in which case it only logs a warning.
     */
    public static void cache(RMIObjectMapping rmiMapping) throws WBEMException {
        RMIObjectCache rmiObj = rmiMapping.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (!cache.isCached(CVAEInfo.clz)) {
            // The outer check avoids the lock once cached; this inner check stops two threads that
            // both passed the outer check from loading twice. The lock is the class object, so it
            // is shared by all storage systems.
            synchronized (CVAEInfo.class) {
                if (!cache.isCached(CVAEInfo.clz)) {
                    CommonClassAsList<CVAEInfo> callback = new CommonClassAsList<CVAEInfo>();
                    // A null ID means no filter, so every back-end record is collected.
                    CVAEInfo.getUnCachedCVAEInfos(rmiObj, callback, null);
                    List<CVAEInfo> cvaeInfos = callback.getReturnValue();
                    callback = null;
                    HashMap<String, List<CVAEInfo>> map = CVAEInfo.addCVAEInfoToMap(cvaeInfos);
                    // The key map and the full list are both handed to CacheLib, tagged with this
                    // mapping's serial number.
                    CacheLib.addDataToCache(map, cvaeInfos, CVAEInfo.clz, rmiMapping.getSerialNumber());
                } else {
                    Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
                    logger.warning("CVAEInfo is already in the cache");
                }
            }
        } else {
            Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
            logger.warning("CVAEInfo is already in the cache");
        }
    }

       
    /**
     * Returns the record whose ID matches, or null straight away when pID is null. Any exception,
     * including a WBEMException from getCVAEInfos, is rethrown as a new CIM_ERR_FAILED
     * WBEMException carrying the original as its cause.
     */
    public static final CVAEInfo find(String pID) throws WBEMException {
        CVAEInfo ret = null;
        try {              
            if (null != pID) {
                FindMethodCallbackHandler<CVAEInfo> callback = new FindMethodCallbackHandler<CVAEInfo>();
                getCVAEInfos(callback,pID);
                ret = callback.getReturnValue();             
            }           
        } catch (Exception e) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            throw we;
        }
        return ret;
    }
   
    /**
     * Always uses the embedded mapping's cache. With a null pID every cached record is returned;
     * otherwise only those under the ID's key. If the class is cached but nothing is found, the
     * callback gets done with no items. If the class is not cached, the same ID filter is applied
     * to a direct back-end read, and the cache is not filled.
     */
    public static final void getCVAEInfos(IteratorCallback<CVAEInfo> callback, String pID) throws WBEMException {
        // Get cache
        RMIObjectMapping mapping = RMIObjectMapping.getEmbeddedRMIObjectMapping();
        RMIObjectCache rmiObj = mapping.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (cache.isCached(CVAEInfo.clz)) {
            CVAEInfo[] cvaeInfos = null;
            String key = null;
            if (null == pID) {
                cvaeInfos = cache.getCachedObject(CVAEInfo.clz);
            } else {
                // The lookup key is built the same way as in addCVAEInfoToMap, so a record cached
                // under an ID is found by that ID.
                key = CacheLib.getCVAEInfoString(pID);
                cvaeInfos = cache.getCachedObject(key, CVAEInfo.clz);
            }
            if (cvaeInfos != null) {
                callback.returnItems(cvaeInfos);
            } else {
                CVAEInfo.mLogger.warning("No CVAEInfos in cache!");
                callback.done();
            }
        } else {
            CVAEInfo.mLogger.warning("CVAEInfo class is not cached");
            getUnCachedCVAEInfos(rmiObj, callback, pID);
        }
    }

    /**
     * Gets the CVAEInfos from the back end and populates the callback
     * 
     * @param callback
     */
    private static void getUnCachedCVAEInfos(RMIObjectCache rmiObj, IteratorCallback<CVAEInfo> callback, String pID) {
        // Back-end or queuing failures are reported through exceptionOccurred instead of being
        // thrown, so callers learn of them only via the callback.
        try {
            Robj_interface_CVAEInfo[] allCvaeInfos = rmiObj.getCVAEInfo();
            // A null or empty back-end array calls done at once and creates no TaskProcessor.
            boolean returned = (null != allCvaeInfos) && (allCvaeInfos.length > 0);
            if (returned) {
                // The TaskProcessor is sized with the record count, matching one worker queued per
                // record.
                TaskProcessor task = new TaskProcessor("CVAEInfo", allCvaeInfos.length);
                for (Robj_interface_CVAEInfo cvaeInfo : allCvaeInfos) {
                    // Once a worker has set the stop flag, no further workers are queued and the
                    // callback is closed here.
                    if (task.shouldStop()) {
                        callback.done(); // Make sure our callback closes the registered mCallback
                        break;
                    }
                    WorkerThread worker = new WorkerThread(callback, cvaeInfo, pID, task);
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
     * Fills the caller's lists: added gains back-end items not equal to any cached item, and
     * removed is cleared and set to cached items absent from the back end. Example: cached {A, B},
     * back end {B, C} gives added {C} and removed {A}. Since equals spans every field, a record
     * with any changed field shows up in both lists, old copy removed and new copy added. Entries
     * already in added are kept unless they equal a cached item.
     */
    public static void modifyCachedCVAEInfo(ArrayList<CVAEInfo> added, ArrayList<CVAEInfo> removed, String serialNumber)
            throws WBEMException {
        Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
        try {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
            HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
            CVAEInfo[] cvaeInfos = cache.getCachedObject(null, CVAEInfo.clz);
            logger.info("Found " + (cvaeInfos != null ? cvaeInfos.length : "none") + " cached CVAEInfos");
            CommonClassAsList<CVAEInfo> callback = new CommonClassAsList<CVAEInfo>();
            CVAEInfo.getUnCachedCVAEInfos(rmiObj, callback, null);
            List<CVAEInfo> newCVAEInfo = callback.getReturnValue();
            callback = null;
            logger.info("Found " + (newCVAEInfo != null ? newCVAEInfo.size() : "none") + " CVAEInfos on back end");
            // A missing cached array is treated as an empty list, so every back-end record counts
            // as added.
            List<CVAEInfo> cachedList = (cvaeInfos != null ? Arrays.asList(cvaeInfos) : new ArrayList<CVAEInfo>(0));
            // A null back-end list makes this copy throw, and the Throwable handler turns that
            // into a WBEMException.
            List<CVAEInfo> newList = new ArrayList<CVAEInfo>(newCVAEInfo);
            added.addAll(newList);
            added.removeAll(cachedList);
            removed.clear();
            removed.addAll(cachedList);
            removed.removeAll(newList);
            logger.info("Found that " + removed.size() + " CVAEInfos have been removed");
            HashMap<String, List<CVAEInfo>> cvaeInfoMap = new HashMap<String, List<CVAEInfo>>();
            for (CVAEInfo cvaeInfo : added) {
                CVAEInfo.addCVAEInfoToMap(cvaeInfoMap, cvaeInfo);
            }
            // New items are cached first; the map is then cleared and reused for the removals so
            // the two key sets never mix.
            CacheLib.addDataToCache(cvaeInfoMap, added, CVAEInfo.clz, serialNumber);
            cvaeInfoMap.clear();
            CVAEInfo.removeItemsFromMap(cvaeInfoMap, removed, serialNumber);
            
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to modify CVAEInfo in cache"
                    + t, null, t);
        }
        // Reached only when the whole update completed without throwing.
        logger.info("Done modifiying cached CVAEInfo");
    }

    /**
     * Converts the raw data into a CVAEInfo and calls returnItem on the callback
     * 
     * @param mCallback
     * @param pCVAEInfo
     * @return false if intrrupted
     */
    public static boolean processCVAEInfo(IteratorCallback<CVAEInfo> mCallback, Robj_interface_CVAEInfo pCVAEInfo, String pID) {
        boolean ret = true;

        if (null != pCVAEInfo) {
            if ((null == pID) || (pID.equals(pCVAEInfo.getID()))) {
                CVAEInfo cvaeInfo = new CVAEInfo(pCVAEInfo);
                ret = mCallback.returnItem(cvaeInfo);
            }
        }
        return ret;
    }

    /**
     * Adds into the map it is given, so the caller clears it first; the same list is passed to
     * CacheLib as an array alongside the keys.
     */
    private static void removeItemsFromMap(HashMap<String, List<CVAEInfo>> pathMap, List<CVAEInfo> theList, String serialNumber)
            throws WBEMException {
        for (CVAEInfo path : theList) {
            CVAEInfo.addCVAEInfoToMap(pathMap, path);
        }
        CacheLib.removeDataFromCache(pathMap, theList.toArray(new CVAEInfo[theList.size()]), CVAEInfo.clz, serialNumber);
    }

    /**
     * The two timestamps are stored as their String.valueOf text, so those fields are never null;
     * the other fields keep whatever the raw record returns.
     */
    private CVAEInfo(Robj_interface_CVAEInfo cvaeInfo) {
       
        this.mID = cvaeInfo.getID();
        this.mProductName = cvaeInfo.getProductName();
        this.mVersion = cvaeInfo.getVersionInfo();
        this.mIPAddress = cvaeInfo.getIPAddress();
        this.mLicenseType = cvaeInfo.getLicenseInfo();
        this.mRegistryTimeStamp = String.valueOf(cvaeInfo.getRegistryTimeStamp());
        this.mRegistryDate = cvaeInfo.getRegistryDate();
        this.mLastAccessTimeStamp = String.valueOf(cvaeInfo.getLastAccessTimeStamp());        
        this.mLastAccessDate = cvaeInfo.getLastAccessDate();
        this.mMemoRandom = cvaeInfo.getMemoRandom();        
    }

    /**
     * Nulls compare equal only to nulls, and the license array is compared element by element with
     * Arrays.equals; the cache diff in modifyCachedCVAEInfo depends on this.
     */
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
        CVAEInfo other = (CVAEInfo) obj;
        if (this.mID == null) {
            if (other.mID != null) {
                return false;
            }
        } else if (!this.mID.equals(other.mID)) {
            return false;
        }
        if (this.mProductName == null) {
            if (other.mProductName != null) {
                return false;
            }
        } else if (!this.mProductName.equals(other.mProductName)) {
            return false;
        }
        if (this.mVersion == null) {
            if (other.mVersion != null) {
                return false;
            }
        } else if (!this.mVersion.equals(other.mVersion)) {
            return false;
        }
        if (this.mIPAddress == null) {
            if (other.mIPAddress != null) {
                return false;
            }
        } else if (!this.mIPAddress.equals(other.mIPAddress)) {
            return false;
        }
        if (this.mRegistryTimeStamp == null) {
            if (other.mRegistryTimeStamp != null) {
                return false;
            }
        } else if (!this.mRegistryTimeStamp.equals(other.mRegistryTimeStamp)) {
            return false;
        }
        if (this.mRegistryDate == null) {
            if (other.mRegistryDate != null) {
                return false;
            }
        } else if (!this.mRegistryDate.equals(other.mRegistryDate)) {
            return false;
        }
        if (this.mLastAccessTimeStamp == null) {
            if (other.mLastAccessTimeStamp != null) {
                return false;
            }
        } else if (!this.mLastAccessTimeStamp.equals(other.mLastAccessTimeStamp)) {
            return false;
        }
        if (this.mLastAccessDate == null) {
            if (other.mLastAccessDate != null) {
                return false;
            }
        } else if (!this.mLastAccessDate.equals(other.mLastAccessDate)) {
            return false;
        }  
        if (this.mMemoRandom == null) {
            if (other.mMemoRandom != null) {
                return false;
            }
        } else if (!this.mMemoRandom.equals(other.mMemoRandom)) {
            return false;
        }
        if (!Arrays.equals(this.mLicenseType, other.mLicenseType)) {
            return false;
        }  
        return true;
    }

    public String getID() {
        return this.mID;
    }
    public String getIPAddress() {
        return this.mIPAddress;
    }
    public String getLastAccessDate() {
        return this.mLastAccessDate;
    }
    public String getLastAccessTimeStamp() {
        return this.mLastAccessTimeStamp;
    }
    public String[] getLicenseType() {
        return this.mLicenseType;
    }
    public String getMemoRandom() {
        return this.mMemoRandom;
    }
    public String getProductName() {
        return this.mProductName;
    }
    public String getRegistryDate() {
        return this.mRegistryDate;
    }
    public String getRegistryTimeStamp() {
        return this.mRegistryTimeStamp;
    }  
    public String getVersion() {
        return this.mVersion;
    }  
    /**
     * Uses the same ten fields as equals, and Arrays.hashCode for the license array to match
     * Arrays.equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.mID == null) ? 0 : this.mID.hashCode());
        result = prime * result + ((this.mProductName == null) ? 0 : this.mProductName.hashCode()); 
        result = prime * result + ((this.mVersion == null) ? 0 : this.mVersion.hashCode());
        result = prime * result + ((this.mIPAddress == null) ? 0 : this.mIPAddress.hashCode());  
        result = prime * result + ((this.mLicenseType == null) ? 0 : Arrays.hashCode(this.mLicenseType)); 
        result = prime * result + ((this.mRegistryTimeStamp == null) ? 0 : this.mRegistryTimeStamp.hashCode());
        result = prime * result + ((this.mRegistryDate == null) ? 0 : this.mRegistryDate.hashCode());
        result = prime * result + ((this.mLastAccessTimeStamp == null) ? 0 : this.mLastAccessTimeStamp.hashCode());    
        result = prime * result + ((this.mLastAccessDate == null) ? 0 : this.mLastAccessDate.hashCode());  
        result = prime * result + ((this.mMemoRandom == null) ? 0 : this.mMemoRandom.hashCode());  
        return result;
    }

    /**
     * Starts with the JVM name of the array class held in clz, in the form [L...;, followed by ":
     * " and then ", ID: ", so the first separator sits straight after the colon.
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder(CVAEInfo.clz.getName() + ": ");
        ret.append(", ID: ");
        ret.append(this.mID);
        ret.append(", ProductName: ");
        ret.append(this.mProductName);
        ret.append(", Version: ");
        ret.append(this.mVersion);
        ret.append(", IPAddress: ");
        ret.append(this.mIPAddress);
        ret.append(", LicenseType: ");
        ret.append(Arrays.toString(this.mLicenseType));
        ret.append(", RegistryTimeStamp: ");
        ret.append(this.mRegistryTimeStamp);
        ret.append(", mRegistryDate: ");
        ret.append(this.mRegistryDate);
        ret.append(", mLastAccessTimeStamp: ");
        ret.append(this.mLastAccessTimeStamp);
        ret.append(", mLastAccessDate: ");
        ret.append(this.mLastAccessDate);
        ret.append(", mMemoRandom: ");
        ret.append(this.mMemoRandom);
        
        return ret.toString();
    }
}
