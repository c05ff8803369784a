/*
 * Reads MP blade location records from the embedded RMI object and turns each into an immutable
 * MPBladeLocation value. The values reach an IteratorCallback either from the shared cache or
 * straight from the back end. When the cache reports the array class as cached,
 * getMPBladeLocations answers from it, using a per-blade key or, for blade ID -1, a null key.
 * Otherwise getUnCachedBladeLocs queues one WorkerThread per record on a TaskProcessor, and each
 * worker filters and converts its record through processBladeInfo. cache() fills the cache once.
 * modifyCachedCacheInfoData reconciles the cache with a fresh back-end read by set difference,
 * which relies on equals comparing every field.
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

import lanvivan.common.Robj_interface_RJiMpbladeInfo;

/**
 * Serializable value for one blade location whose five fields are final and set only by the
 * private constructor, so instances come only from processBladeInfo.
 */
public class MPBladeLocation implements Serializable {
    /**
     * Task that wraps one back-end record. It shares its TaskProcessor and callback with every
     * other worker from the same getUnCachedBladeLocs call, so stopping and completion are
     * coordinated through those two objects.
     */
    private static class WorkerThread implements Task {
        
        private final short mBladeID;
        private final IteratorCallback<MPBladeLocation> mCallback;
        private final TaskProcessor mTheTask;
        private final Robj_interface_RJiMpbladeInfo mTheVal;

        public WorkerThread(final IteratorCallback<MPBladeLocation> callback, final Robj_interface_RJiMpbladeInfo val, final TaskProcessor pTheTask, final short bladeID) {
            this.mCallback = callback;
            this.mTheVal = val;
            this.mTheTask = pTheTask;
            this.mBladeID = bladeID;
        }

        @Override
        public void doTask() {
            try {
                // Skips the work once a stop has been requested, but the finally block still
                // counts this task as done.
                if (!this.mTheTask.shouldStop()) {
                    final boolean ret = MPBladeLocation.processBladeInfo(this.mCallback, this.mTheVal, this.mBladeID);
                    // A false result asks the processor to stop, so workers that have not started
                    // yet skip their records.
                    if (!ret) {
                        this.mTheTask.setStop(true);
                    }
                }
            } catch (Throwable e) {
                // Every throwable, Errors included, reaches the callback as a WBEMException. Other
                // throwables are wrapped as CIM_ERR_FAILED with the cause kept, and further work
                // is then stopped.
                WBEMException we;
                if (e instanceof WBEMException) {
                    we = (WBEMException)e;
                } else {
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
                }
                
                this.mCallback.exceptionOccurred(we);
                this.mTheTask.setStop(true);
            } finally {
                // taskDone() runs on every path, including after a stop or a failure. The worker
                // whose call returns a value below 1 is the one that calls done(), which is how
                // the callback learns the batch has finished.
                final int counter = this.mTheTask.taskDone();
                if (counter < 1) {
                    this.mCallback.done();
                }
            }
        }
    }

    /**
     * Array class that serves as the cache's type key in every isCached, get, add and remove call
     * in this class.
     */
    private static Class<MPBladeLocation[]> clz = MPBladeLocation[].class;
    /**
     * Files one location under the key CacheLib derives from its blade ID, which is the same key
     * getMPBladeLocations builds for a single-blade lookup. Map values are lists, so several
     * locations can share one key.
     */
    private static void addBladeLocToMap(HashMap<String, List<MPBladeLocation>> map,
    		MPBladeLocation bladeLoc) {
    	String key = CacheLib.getMPBladeLocByBladeID(bladeLoc.mBladeID);
        CacheLib.addToMap(map, key, bladeLoc);
    }

    /**
     * Builds a fresh key map for a whole list. An empty list gives an empty map.
     */
    private static HashMap<String, List<MPBladeLocation>> addBladeLocToMap(
    		List<MPBladeLocation> bladeLocs) {

    	final HashMap<String, List<MPBladeLocation>> map = new HashMap<String, List<MPBladeLocation>>();

        for (final MPBladeLocation bladeLoc : bladeLocs) {
            addBladeLocToMap(map, bladeLoc);
        }

        return map;
    }
    
    /**
     * Double-checked fill. The unlocked isCached test avoids taking the lock once the data is
     * present. The second test, under the class lock, keeps two concurrent callers from both
     * reading the back end and adding the data twice.
     */
    public static void cache(final RMIObjectMapping rmiMapping)
				    		throws WBEMException {
        final RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
    	if (!cache.isCached(clz)) {
    		synchronized (MPBladeLocation.class) {
        		if (!cache.isCached(clz)) {
        			CommonClassAsList<MPBladeLocation> callback = 
        				new CommonClassAsList<MPBladeLocation>();
        	    	// Reads every blade (-1 turns off the ID filter) into a list straight from the
        	    	// back end, since the cache is not filled yet.
        	    	MPBladeLocation.getUnCachedBladeLocs(callback, (short) -1);
        	    	List<MPBladeLocation> bladeLocs = callback.getReturnValue();

        	    	callback = null;
            	    HashMap<String, List<MPBladeLocation>> map = 
            	    	MPBladeLocation.addBladeLocToMap(bladeLocs);
            	    // Passes the keyed map, the full list and the array class to the cache under
            	    // this mapping's serial number.
            	    CacheLib.addDataToCache(map, bladeLocs, clz, 
    								    rmiMapping.getSerialNumber());
    			} else {
    	    		final Logger logger = 
                        Logger.getLogger(ProviderConstants.cacheLoggerName);
    	    		logger.warning("MPBladeLocation is already in the cache");
    			}
    		}
    	} else {
    		// Reaching this branch means the data was already present; it is only logged as a
    		// warning and nothing is thrown.
    		final Logger logger = 
                Logger.getLogger(ProviderConstants.cacheLoggerName);
    		logger.warning("MPBladeLocation is already in the cache");
    	}
    }
    
    /**
     * Runs the callback-based lookup and returns whatever the find handler captured.
     * WBEMExceptions pass through unchanged, and any other throwable becomes CIM_ERR_FAILED with
     * the cause attached.
     */
    public static MPBladeLocation find(final short bladeID) throws WBEMException {
        MPBladeLocation ret = null;
        
        try {
            final FindMethodCallbackHandler<MPBladeLocation> callback = new FindMethodCallbackHandler<MPBladeLocation>();
            MPBladeLocation.getMPBladeLocations(callback, bladeID);
            ret = callback.getReturnValue();
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
        }
        
        return ret;
    }
    
    /**
     * Shorthand for every blade: -1 disables the filter.
     */
    public static void getMPBladeLocations(final IteratorCallback<MPBladeLocation> callback) throws WBEMException {
        MPBladeLocation.getMPBladeLocations(callback, (short)-1);
    }

    /**
     * On the cached path the blade is selected by cache key; on the uncached path it is selected
     * by filtering each record in processBladeInfo. The callback is always reached, with items,
     * with done(), or with an exception.
     */
    public static void getMPBladeLocations(final IteratorCallback<MPBladeLocation> callback, final short bladeID) throws WBEMException {
        final RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject();
		final HitachiCacheInterface cache = 
    		rmiObj.smisGetHitachiCacheIF();

        if (cache.isCached(clz)) {
        	String key = null;
        	// For -1 the key stays null, which is the same null key modifyCachedCacheInfoData uses
        	// to read every cached location.
        	if (-1 != bladeID) {
            	key = CacheLib.getMPBladeLocByBladeID(bladeID);
        	}
        	
        	final MPBladeLocation[] items = cache.getCachedObject(key, clz);
        	
        	if (items != null) {
        		callback.returnItems(items);
        	} else {
        		final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        		logger.warning("Did not find any MPBladeLocation in cache");
        		callback.done();
        	}
        } else {
        	MPBladeLocation.getUnCachedBladeLocs(callback, bladeID);
        }
    }
    
	/**
	 * Always reads from the embedded mapping and queues one worker per record. The callback gets
	 * done() at once when there are no records. Exceptions are reported through
	 * callback.exceptionOccurred rather than thrown.
	 */
	private static void getUnCachedBladeLocs(
			final IteratorCallback<MPBladeLocation> callback,
			final short bladeID) throws WBEMException {
		try {
	        final RMIObjectMapping rmiMap = RMIObjectMapping.getEmbeddedRMIObjectMapping();
	        final RMIObjectCache rmiObj = rmiMap.getRMIObject();
	        final Robj_interface_RJiMpbladeInfo[] bladeInfos = rmiObj.getMPBladeLocation();
	        if (bladeInfos.length > 0) {
	        	final TaskProcessor task = new TaskProcessor("MPBladeLocation", bladeInfos.length);

	            for (final Robj_interface_RJiMpbladeInfo baldeInfo : bladeInfos) {
	            	// Stops queuing as soon as an earlier worker has requested a stop, and ends
	            	// the iteration here.
	            	if (task.shouldStop()) {
	            		callback.done();
	            		return;
	            	}

	            	final WorkerThread worker = new WorkerThread(callback, baldeInfo, task, bladeID);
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
     * Compares what is cached for serialNumber with a fresh back-end read and applies the
     * difference. added receives new minus cached, and removed receives cached minus new, both by
     * equals. So a blade whose location string changed lands in both lists: its new value is added
     * and its old value removed. removed is cleared first, while added keeps whatever the caller
     * passed in.
     */
    public static void modifyCachedCacheInfoData(final List<MPBladeLocation> added,
    										     final List<MPBladeLocation> removed,
    										     final String serialNumber)
    										     throws WBEMException {
    	final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);

    	try {
    		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
    		HitachiCacheInterface cache = 
    			rmiObj.smisGetHitachiCacheIF();
    		MPBladeLocation[] cachedBlades = cache.getCachedObject(null, clz);
    		logger.info("Found " + 
    						((cachedBlades!=null)?cachedBlades.length:"none") +
    						" cached MPBladeLocations");

			CommonClassAsList<MPBladeLocation> callback = 
				new CommonClassAsList<MPBladeLocation>();
	    	// The back-end read goes through getUnCachedBladeLocs, which uses the embedded
	    	// mapping, not the one for serialNumber.
	    	getUnCachedBladeLocs(callback, (short) -1);
	    	List<MPBladeLocation> newBlades = callback.getReturnValue();
	    	callback = null;
    		
	    	logger.info("Found " + 
						((newBlades!=null)?newBlades.size():"none") +
						" MPBladeLocations on back end");
    		final List<MPBladeLocation> cachedList = 
    			(cachedBlades!=null)?Arrays.asList(cachedBlades):new ArrayList<MPBladeLocation>(0);
    		// A null list from the callback makes this constructor throw, and that failure
    		// surfaces below as CIM_ERR_FAILED.
    		final List<MPBladeLocation> newList = new ArrayList<MPBladeLocation>(newBlades);
    		added.addAll(newList);
    		added.removeAll(cachedList);

    		removed.clear();
    		removed.addAll(cachedList);
    		removed.removeAll(newList);

    		logger.info("Found that " + removed.size()  + " MPBladeLocation have been removed");
    		
    		HashMap<String, List<MPBladeLocation>> dataMap = 
    			new HashMap<String, List<MPBladeLocation>>();
    		
    		// Additions are keyed the same way as in cache().
    		for (final MPBladeLocation cacheData : added) {
                addBladeLocToMap(dataMap, cacheData);
			}
    		
    		
    		CacheLib.addDataToCache(dataMap, added, clz, serialNumber);
    		// The map is cleared between the two cache calls so the removal keys do not include
    		// the added ones.
    		dataMap.clear();
    		
    		removeItemsFromCache(dataMap, removed, serialNumber);
    		dataMap.clear();
    		dataMap = null;
    	} catch (WBEMException we) {
    		throw we;
    	} catch (Throwable t) {
    		throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to modify CacheInfoData in cache" + t,
    								null, t);
    	}
    	logger.info("Done modifiying cached CacheInfoData");
    }

    /**
     * With bladeID -1 every record is converted; otherwise only a record whose SID equals bladeID
     * is. For example, a request for blade 3 skips a record with SID 5 silently. SID maps to blade
     * ID, StrLocation to location, SChassis to chassis ID and SCL to cluster number. The method
     * returns true whether or not the record matched.
     */
    private static boolean processBladeInfo(final IteratorCallback<MPBladeLocation> mCallback, 
                                            final Robj_interface_RJiMpbladeInfo bladeInfo, 
                                            final int bladeID) {
        final boolean ret = true;

        if (-1 == bladeID || 
            bladeID == bladeInfo.getSID()) {
            
            final MPBladeLocation newVal = new MPBladeLocation(
                bladeInfo.getSID(),
                bladeInfo.getStrLocation(),
                bladeInfo.getSChassis(),
                bladeInfo.getSCL(),
                bladeInfo.isAutoMpStatus());
            
            mCallback.returnItem(newVal);
        }
        
        return ret;
    }
    
    private static void removeItemsFromCache(HashMap<String, List<MPBladeLocation>> pathMap,
    				 List<MPBladeLocation> theList, String serialNumber)
    				 throws WBEMException {
		for (final MPBladeLocation bladeLoc : theList) {
		    addBladeLocToMap(pathMap, bladeLoc);
		}
		
		CacheLib.removeDataFromCache(pathMap, 
									theList.toArray(new MPBladeLocation[theList.size()]), 
									clz, serialNumber);
    }
    
    private static final long serialVersionUID = -4074181161711215599L;

    /**
     * Every field takes part in equals and hashCode, so any change on the back end makes a
     * location count as a different item in the reconciliation.
     */
    private final short mBladeID;
    private final String mBladeLoc;
    private final short mChassisID;
    private final short mClusterNum;
    private final boolean mIsAutoMpStatus;

    private MPBladeLocation(final short bladeID,
                           final String bladeLoc,
                           final short chassisID,
                           final short clusterNum,
                           final boolean isAutoMpStatus) {
        this.mBladeID = bladeID;
        this.mBladeLoc = bladeLoc;
        this.mChassisID = chassisID;
        this.mClusterNum = clusterNum;
        this.mIsAutoMpStatus = isAutoMpStatus;
    }
    
    /**
     * Requires the exact same class, so a subclass instance is never equal. The other side is read
     * through its getters, and the location string is compared null-safely.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj == null) {
            return false;
        }
        
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        
        final MPBladeLocation other = (MPBladeLocation) obj;
        if (this.mBladeID != other.getBladeID()) {
            return false;
        }
        
        if (this.mChassisID != other.getChassisID()) {
            return false;
        }
        
        if (this.mIsAutoMpStatus != other.isAutoMpStatus()) {
            return false;
        }
        
        if (this.mClusterNum != other.getClusterNumber()) {
            return false;
        }
        
        if (this.mBladeLoc == null) {
            if (other.getBladeLocation() != null) {
                return false;
            }
        } else if (!this.mBladeLoc.equals(other.getBladeLocation())) {
            return false;
        }
        
        return true;
    }

    public short getBladeID() {
        return this.mBladeID;
    }

    public String getBladeLocation() {
        return this.mBladeLoc;
    }

    public short getChassisID() {
        return this.mChassisID;
    }

    public short getClusterNumber() {
        return this.mClusterNum;
    }
    
    /**
     * Mixes the same five fields as equals, keeping hash-based collections consistent with it.
     * 1231 and 1237 are the values Boolean.hashCode gives for true and false, and short fields are
     * widened to int before being added.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.mBladeID;
        result = prime * result + this.mChassisID;
        result = prime * result + this.mClusterNum;
        result = prime * result + (this.mIsAutoMpStatus ? 1231 : 1237);
        result = prime * result + ((this.mBladeLoc == null) ? 0 : this.mBladeLoc.hashCode());
        return result;
    }

    public boolean isAutoMpStatus() {
        return this.mIsAutoMpStatus;
    }
    
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("MPBladeLocation [BladeID=");
        builder.append(this.mBladeID);
        builder.append(", BladeLocation=");
        builder.append(this.mBladeLoc);
        builder.append(", ChassisID=");
        builder.append(this.mChassisID);
        builder.append(", ClusterNumber=");
        builder.append(this.mClusterNum);
        builder.append(", IsAutoMpStatus=");
        builder.append(this.mIsAutoMpStatus);
        builder.append("]");
        return builder.toString();
    }
}
