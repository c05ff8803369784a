/*
 * Builds status snapshots of external devices from remote-object records and serves them either
 * from a shared cache or straight through the RMI object. A fetch sends one status request, then
 * wraps each returned record in a WorkerThread queued with ProcessTask. The worker keeps the
 * record when its ID matches the requested one, or when the requested ID is -1, and hands it to an
 * IteratorCallback. All workers of one fetch share a Wait4ProcessTasks whose stop flag ends the
 * run early. cache() fills the cache, getEXDStatus and find read from it, and the add, modify and
 * remove methods update entries for changed array groups.
 */
package com.elbelio.smi.maintenance.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.ExternalChassisArrayGroup;
import com.elbelio.smi.common.FindMethodCallbackHandler;
import com.elbelio.smi.common.IteratorCallback;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_EXDLogicalPathStatus;
import lanvivan.common.Robj_interface_EXDStatus;
import lanvivan.common.Robj_interface_EXDgetStatus_IN;
import lanvivan.common.Robj_interface_EXDgetStatus_OUT;
import lanvivan.common.Robj_interface_RJiPGIndex;

/**
 * Each instance holds one record's ID, status, destage progress byte, normal flag and per-path
 * results, filled by the private constructor from a remote-object record.
 */
public class EXDStatus implements Serializable {
	
	/**
	 * Processes one record. All workers from one fetch share mTheTask, so a stop set by one worker
	 * makes the others skip their records.
	 */
	private static class WorkerThread implements Task
    {
        private final IteratorCallback<EXDStatus> mCallback;
        private final Wait4ProcessTasks mTheTask;
        private final Robj_interface_EXDStatus mTheVal;
        private final int mID;
    
        public WorkerThread(final IteratorCallback<EXDStatus> callback, final Robj_interface_EXDStatus val,
                final int id, final Wait4ProcessTasks pTheTask)
        {
            mCallback = callback;
            mTheVal = val;
            mTheTask = pTheTask;
            mID = id;
        }
    
        public void doTask()
        {
            try
            {
                // A worker whose run has already been stopped does no work but still passes
                // through the finally block.
                if (!mTheTask.shouldStop())
                {
                    boolean ret = processInfo(mCallback, mTheVal, mID);
                    // processInfo returns false when the callback declines an item; setting stop
                    // then ends the whole run.
                    if (!ret)
                    {
                        mTheTask.setStop(true);
                    }
                }
            }
            catch (Throwable e)
            {
                // Any Throwable, Errors included, is reported through the callback as a
                // WBEMException. Anything not already one is wrapped with CIM_ERR_FAILED and keeps
                // the original as its cause.
                WBEMException we;
                if (e instanceof WBEMException)
                {
                    we = (WBEMException)e;
                }
                else
                {
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items",
                            null, e);
                }
                mCallback.exceptionOccurred(we);
                mTheTask.setStop(true);
            }
            finally
            {
                // This runs for every worker, even after an exception, so each one is marked
                // processed. done() is called whenever the shared task reports stop at this point.
                mTheTask.taskProcessed();
                if (mTheTask.shouldStop())
                {
                    mCallback.done();
                }
            }
        }
    }
	
	
    /**
     * The array class is the cache key for this type and is passed to isCached, getCachedObject
     * and CacheLib.
     */
    private static final Class<EXDStatus[]> clz = EXDStatus[].class; 
    
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
    
    private static final long serialVersionUID = 1860842277377012295L;
    private int id;
    private int status;
    /**
     * Filled from the record's getDestageProgress.
     */
    private byte destageProcess;
    private boolean normal;
    /**
     * extPathStatus and extPathNormal get one entry per logical path in the same order, so index i
     * of both describes the same path.
     */
    private ArrayList<Integer> extPathStatus; 
    private ArrayList<String> extPathNormal;
    
    public static EXDStatus[] addEXDStatusToCache(
            ArrayList<Robj_interface_RJiPGIndex> added,
            String serialNumber)
	{
		// Starts as an empty array, so every path returns a non-null array, including the one
		// where the RMI object cannot be obtained.
		EXDStatus[] ret = new EXDStatus[0];
		final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try
		{
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber)
					.getRMIObject();
			final HashMap<String, List<EXDStatus>> map = new HashMap<String, List<EXDStatus>>();
			for (final Robj_interface_RJiPGIndex index : added)
			{
				try
				{
					// The array group number is built from getIFB4 and getIPG with -1 as the third
					// argument, then used together with getIFB4 to look up the external chassis
					// array group.
					final int arrayGroup = ChassisArrayGroup.makeArrayGroup(index.getIFB4(),
							index.getIPG(), -1);
					final ExternalChassisArrayGroup ecag = ExternalChassisArrayGroup.find(Integer
							.valueOf(index.getIFB4()), Integer.valueOf(arrayGroup), rmiObj, false);
					if (ecag != null)
					{
						CommonClassAsList<EXDStatus> results = new CommonClassAsList<EXDStatus>();
						// Fetches only the records whose ID equals the ECAG's external ID.
						getUnCachedExternalVolumeInfos(rmiObj, results, ecag.getExtID());
						List<EXDStatus> list = results.getReturnValue();
						results = null;
						for (EXDStatus exdStatus : list) {
							if (map.containsKey(exdStatus.getId())) {
								addEXDStatusToMap(map, exdStatus);
							}
						}
					} else
					{
						// An index with no matching ECAG is only logged, and the loop moves to the
						// next index.
						logger.warning("Unable to find ECAG with FB4: "
								+ index.getIFB4() + " and ArrayGroup: " + arrayGroup);
					}
				} catch (WBEMException e)
				{
					// A failure for one index is logged and the remaining indexes are still
					// processed.
					logger.log(Level.SEVERE, "Exception trying to get EXDStatus", e);
				}
			}

			final List<EXDStatus> list = map.get(clz);
			if (list != null && list.size() > 0)
			{
				ret = list.toArray(new EXDStatus[list.size()]);
				CacheLib.addDataToCache(map, list, clz, serialNumber);
			}
		} catch (WBEMException e)
		{
			logger.log(Level.SEVERE, "Exception trying to get RMIObject", e);
		}
		return ret;
	}

	private static void addEXDStatusToMap(final HashMap<String, List<EXDStatus>> map,
			final EXDStatus info)
	{
		// A null item is ignored. Otherwise the item goes under the per-ID key from
		// CacheLib.getEXDStatus, the same key getEXDStatus builds for a lookup by ID.
		if (info != null)
		{
			final String key = CacheLib.getEXDStatus(info.getId());
			CacheLib.addToMap(map, key, info);
		}
	}

	/**
	 * Builds a fresh per-ID map for a whole list; cache() uses it to index every fetched record.
	 */
	private static HashMap<String, List<EXDStatus>> addEXDStatusToMap(
			final List<EXDStatus> exdStatuses)
	{
		final HashMap<String, List<EXDStatus>> map = new HashMap<String, List<EXDStatus>>();
		for (final EXDStatus exdStatus : exdStatuses)
		{
			addEXDStatusToMap(map, exdStatus);
		}
		return map;
	}
    
	public static void cache(final RMIObjectMapping rmiMapping)
            throws WBEMException {
        final RMIObjectCache rmiObj = rmiMapping.getRMIObject();
        final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        // Double-checked: the first isCached test skips the lock when the data is already loaded.
        // The second test, inside the EXDStatus.class lock, stops two threads from both loading
        // the records. Either way, an already-cached class produces only a warning.
        if(!cache.isCached(clz)) {
            synchronized(EXDStatus.class) {
                if(!cache.isCached(clz)) {
                    CommonClassAsList<EXDStatus> callback = 
                                  new CommonClassAsList<EXDStatus>();
                    // An ID of -1 fetches every record.
                    getUnCachedExternalVolumeInfos(rmiObj, callback, -1);
					final List<EXDStatus> exdStatuses = callback
							.getReturnValue();
                    callback = null;
                    final HashMap<String, List<EXDStatus>> map = addEXDStatusToMap(exdStatuses);
                    // The full list and the per-ID map are stored together under the mapping's
                    // serial number.
                    CacheLib.addDataToCache(
                            map,
                            exdStatuses,
                            clz,
                            rmiMapping.getSerialNumber());
                } else {
                    final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
                    logger.warning("ExternalVolumeInfo is already in the cache");
                }
            }
        } else {
            final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
            logger.warning("ExternalVolumeInfo is already in the cache");
        }
    }
    
	public static final EXDStatus find(final int id)
			throws WBEMException
	{
		EXDStatus ret = null;
		try
		{
			// An ID of -1 returns null without any lookup.
			if (-1 != id)
			{
				final FindMethodCallbackHandler<EXDStatus> callback = new FindMethodCallbackHandler<EXDStatus>();
				EXDStatus.getEXDStatus(callback, id);
				ret = callback.getReturnValue();
			} 
		} catch (Exception e)
		{
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			throw we;
		}
		return ret;
	}
    
    /**
     * Gets EXD information for the given ID
     * 
     * @param callback
     *            {@link IteratorCallback} object to use for returning values
     * @param id
     *            ID of unit whose information to retrieve
     * @throws WBEMException
     */
	public static final void getEXDStatus(
			final IteratorCallback<EXDStatus> callback, final int id)
			throws WBEMException
	{
		// Always uses the embedded mapping rather than a serial-number mapping, unlike the cache
		// update methods.
		final RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping()
				.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (cache.isCached(clz))
		{
			EXDStatus[] infos = null;
			String key = null;
			// An ID of -1 is looked up with a null key; any other ID uses its per-ID key.
			if (-1 == id)
			{
				key = null;
			} else
			{
				key = CacheLib.getEXDStatus(id);
			}
			infos = cache.getCachedObject(key, clz);
			if (infos != null)
			{
				callback.returnItems(infos);
			} else
			{
				// A cache miss for the key ends the iteration with done() and no items.
				mLogger.info("No EXDStatus objects in cache.");
				callback.done();
			}
		} else
		{
			// When the class is not cached, records are read through the RMI object on each call,
			// with the same ID filter.
			mLogger.warning("EXDStatus class is not cached");
			getUnCachedExternalVolumeInfos(rmiObj, callback, id);
		}

	}

	/**
	 * Errors are not thrown but passed to callback.exceptionOccurred. One request returns every
	 * record, and the ID filter is applied later inside each worker.
	 */
	public static void getUnCachedExternalVolumeInfos(final RMIObjectCache rmiObj,
			final IteratorCallback<EXDStatus> callback, final int id)
	{
		try
		{
			final Robj_interface_EXDgetStatus_IN inVar = (Robj_interface_EXDgetStatus_IN) rmiObj
					.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.EXDGETSTATUS_IN);
			final Robj_interface_EXDgetStatus_OUT data = (Robj_interface_EXDgetStatus_OUT) rmiObj
					.getCmnData(inVar);
			final Robj_interface_EXDStatus[] valInfos = data.getRobjStatus();
			if (valInfos.length > 0)
			{
				// Created with the number of records, one task per record.
				final Wait4ProcessTasks task = new Wait4ProcessTasks(valInfos.length);
				for (final Robj_interface_EXDStatus valInfo : valInfos)
				{
					// check to see if we should stop
					if (task.shouldStop())
					{
						callback.done();
						return;
					}
					final WorkerThread worker = new WorkerThread(callback, valInfo, id, task);
					ProcessTask.addTask(worker);
				}
			} else
			{
				// An empty result calls done() directly, because no worker runs that could call
				// it.
				callback.done();
			}
		} catch (Exception e)
		{
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
		}

	}

	/**
	 * Fetches every record once up front, then, for each modified index, finds the cached item by
	 * the ECAG's external ID. An index with no ECAG, or whose lookup throws, is logged and
	 * skipped. The method returns an array, never null, even after an RMI failure.
	 */
	public static EXDStatus[] modifyCachedEXDStatus(
			final List<Robj_interface_RJiPGIndex> modified,
			final String serialNumber)
	{
		final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		final ArrayList<EXDStatus> retList = new ArrayList<EXDStatus>(modified.size());
		try
		{
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber)
					.getRMIObject();
			CommonClassAsList<EXDStatus> callback = new CommonClassAsList<EXDStatus>();
			getUnCachedExternalVolumeInfos(rmiObj, callback, -1);
			final LinkedList<EXDStatus> newItems = callback.getReturnValue();
			callback = null;
			EXDStatus cachedItem = null;
			for (final Robj_interface_RJiPGIndex index : modified)
			{
				cachedItem = null;
				try
				{
					int arrayGroup = ChassisArrayGroup.makeArrayGroup(index.getIFB4(),
							index.getIPG(), -1);
					ExternalChassisArrayGroup ecag = ExternalChassisArrayGroup.find(Integer
							.valueOf(index.getIFB4()), Integer.valueOf(arrayGroup), rmiObj, false);
					if (ecag != null)
					{
						cachedItem = EXDStatus.find(ecag.getExtID());
					} else
					{
						logger.warning("Unable to find ECAG with FB4: "
								+ index.getIFB4() + " and ArrayGroup: " + arrayGroup
								+ " unable to Modify EXDStatus");
						continue;
					}
				} catch (WBEMException we)
				{
					logger.log(Level.SEVERE, "Caught exception trying to find :EXDStatus, ignoring item", we);
					continue;
				}
				if (cachedItem != null)
				{
					for (EXDStatus newItem : newItems)
					{
						if (cachedItem.getId() == newItem.getId())
						{
							if (!cachedItem.equals(newItem))
							{
								retList.add(new EXDStatus(cachedItem));
								cachedItem.copy(newItem);
								break;
							}
						}
					}
				} else
				{
					logger.log(Level.SEVERE,
							"Modify unable to find " + cachedItem
									+ " ignoring, cache contents maybe invalid");
				}
			}
		} catch (WBEMException we)
		{
			logger.log(Level.SEVERE, "Caught exception trying to determine which EXDStatus where modified", we);
		}
		logger.info("Done modifiying cached EXDStatus");
		return retList.toArray(new EXDStatus[retList.size()]);
	}

	/**
	 * Returns false only when callback.returnItem declines the item; otherwise it returns true. A
	 * null record, or one whose ID differs from id, is skipped and still gives true. Example: id 5
	 * with a record of ID 7 gives true and returns nothing, while id -1 passes every record.
	 */
	public static boolean processInfo(IteratorCallback<EXDStatus> mCallback,
			Robj_interface_EXDStatus info, int id)
	{
		boolean ret = true;
		if (null != info)
		{
			if ((-1 == id) || (info.getId() == id))
			{
				EXDStatus Info = new EXDStatus(info);
				ret = mCallback.returnItem(Info);
			}
		}
		return ret;
	}

	public static EXDStatus[] removeEXDStatusFromCache(
			ArrayList<Robj_interface_RJiPGIndex> removed,
			String serialNumber)
	{
		// Same as addEXDStatusToCache, but each ECAG's external ID is looked up through
		// getEXDStatus. A lookup that finds nothing adds nothing to the map, because
		// addEXDStatusToMap ignores null.
		EXDStatus[] ret = new EXDStatus[0];
		final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try
		{
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber)
					.getRMIObject();
			final HashMap<String, List<EXDStatus>> map = new HashMap<String, List<EXDStatus>>();
			for (final Robj_interface_RJiPGIndex index : removed)
			{
				try
				{
					int arrayGroup = ChassisArrayGroup.makeArrayGroup(index.getIFB4(),
							index.getIPG(), -1);
					ExternalChassisArrayGroup ecag = ExternalChassisArrayGroup.find(Integer
							.valueOf(index.getIFB4()), Integer.valueOf(arrayGroup), rmiObj, false);
					if (ecag != null)
					{
						FindMethodCallbackHandler<EXDStatus> results = new FindMethodCallbackHandler<EXDStatus>();
						EXDStatus.getEXDStatus(results, ecag.getExtID());
						EXDStatus removedItem = results.getReturnValue();
						addEXDStatusToMap(map, removedItem);
					} else
					{
						logger.warning("Unable to find ECAG with FB4: "
								+ index.getIFB4() + " and ArrayGroup: " + arrayGroup
								+ " unable to remove EXDStatus");
					}
				} catch (WBEMException e)
				{
					logger.log(Level.SEVERE, "Exception trying to get ExternalVolumeInfo", e);
				}
			}

			final List<EXDStatus> list = map.get(clz);
			if (list != null && list.size() > 0)
			{
				ret = list.toArray(new EXDStatus[list.size()]);
				CacheLib.removeDataFromCache(map, ret, clz, serialNumber);
			}
		} catch (WBEMException e)
		{
			logger.log(Level.SEVERE, "Exception trying to get RMIObject", e);
		}
		return ret;
	}


    


    public EXDStatus(EXDStatus other) {
        this.copy(other);
    }
    
    private void copy(EXDStatus other) {
        // TODO insert all code that copies another objects values
    }
    
    /**
     * Copies the scalar fields, then walks the record's path list in order. Each path adds its
     * status to extPathStatus and "Normal" or "Other" to extPathNormal, so a record with no paths
     * gives two empty lists.
     */
    private EXDStatus(Robj_interface_EXDStatus info) {
    	this.id = info.getId();
    	this.status = info.getStatus();
    	this.destageProcess = info.getDestageProgress();
    	this.normal = info.isNormal();
    	this.extPathStatus = new ArrayList<Integer>();
    	this.extPathNormal = new ArrayList<String>();
    	Robj_interface_EXDLogicalPathStatus[] pathList =
    		info.getRobjPathStatusList();
    	for(Robj_interface_EXDLogicalPathStatus path: pathList) {
    		this.extPathStatus.add(path.getStatus());
    		if(path.isNormal()) {
    			this.extPathNormal.add("Normal");
    		} else {
    			this.extPathNormal.add("Other");
    		}
    	}
    }
	public byte getDestageProcess() {
		return destageProcess;
	}


	/**
	 * Returns the internal list itself, so changes made by the caller affect this object; the same
	 * holds for getExtPathStatus.
	 */
	public ArrayList<String> getExtPathNormal() {
		return extPathNormal;
	}


	public ArrayList<Integer> getExtPathStatus() {
		return extPathStatus;
	}


	public int getId()
	{
		return id;
	}


	public int getStatus() {
		return status;
	}


	public boolean isNormal() {
		return normal;
	}
    
    

}
