/*
 * Reads one snapshot of LDEV capacity and count figures over RMI, together with the number of
 * PGNumber entries seen at read time, and keeps that single snapshot in the Hitachi cache reached
 * through an RMIObjectMapping. Each of the three public static methods loads data through
 * getUnCachedCapacityInfo. That method counts PGNumber entries, calls getLDEVCapacity2 on the RMI
 * object and hands one new instance to an IteratorCallback. cache() stores the instance under the
 * array class key clz, and getLDEVCapacity() reads it back or fetches a fresh one without storing
 * it. modifyCachedCapacityInfo() overwrites the cached instance with back-end values and reports
 * the old values through equals-based change detection.
 */
package com.elbelio.smi.maintenance.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.IteratorCallback;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DISKgetLDEVCapacity2;

/**
 * This class holds the capacity information for the LDEVs.
 */
public class LDEVCapacityInfo implements Serializable
{
	/**
	 * Array class token used as the cache key. isCached, getCachedObject and the CacheLib add and
	 * remove calls all take it, and cached data comes back as an LDEVCapacityInfo[] through it.
	 */
	private static final Class<LDEVCapacityInfo[]> clz = LDEVCapacityInfo[].class;

	/**
	 * Fixed explicitly, so the serialization check does not depend on a value computed from the
	 * class shape; changing the field set does not by itself make older serialized forms fail that
	 * check.
	 */
	private static final long serialVersionUID = -8551378405965267479L;
	/**
	 * Figures whose names start with L are held as long. They are assigned in the RMI-result
	 * constructor and change afterwards only through copy, since the class has no setters.
	 */
	private long LMFExternalAllocCapa;
	private long LMFExternalFreeCapa;
	private long LMFExternalPoolCapa;
	private long LMFInternalPoolCapa;
	private long LMFExternalReservedCapa;
	private long LOpenExternalUnallocCapa;

	private long LMFInternalAllocCapa;
	private long LMFInternalFreeCapa;
	private long LMFInternalReservedCapa;
	private long LOpenExternalAllocCapa;
	private long LOpenExternalFreeCapa;
	private long LOpenExternalPoolCapa;
	private long LOpenExternalReservedCapa;
	private long LOpenInternalUnallocCapa;
	private long LOpenInternalAllocCapa;
	private long LOpenInternalFreeCapa;
	private long LOpenInternalPoolCapa;
	private long LOpenInternalReservedCapa;
	/**
	 * Fields whose names start with N mix long values (names ending in Capa) with int values
	 * (names ending in Cnt); each getter below returns the same type as its field.
	 */
	private long NMFDpAllocCapa;
	private int NMFDpAllocCnt;
	private long NMFDpReservedCapa;
	private int NMFDpReservedCnt;
	private int NMFExternalAllocCnt;
	private int NMFExternalPoolCnt;
	private int NMFExternalReservedCnt;
	private int NMFInternalAllocCnt;
	private int NMFInternalPoolCnt;
	private int NMFInternalReservedCnt;
	private long NMFVOtherAllocCapa;
	private int NMFVOtherAllocCnt;
	private long NMFVOtherReservedCapa;
	private int NMFVOtherReservedCnt;
	private int NMFVvolAllocCnt;
	private int NMFVvolReservedCnt;
	private long NOpenDpAllocCapa;
	private int NOpenDpAllocCnt;
	private long NOpenDpReservedCapa;
	private int NOpenDpReservedCnt;
	private long NOpenDpUnallocCapa;
	private int NOpenDpUnallocCnt;
	private int NOpenExternalAllocCnt;
	private int NOpenExternalPoolCnt;
	private int NOpenExternalReservedCnt;
	private int NOpenExternalUnallocCnt;
	private int NOpenInternalAllocCnt;
	private int NOpenInternalPoolCnt;
	private int NOpenInternalReservedCnt;
	private int NOpenInternalUnallocCnt;
	private long NOpenVOtherAllocCapa;
	private int NOpenVOtherAllocCnt;
	private long NOpenVOtherReservedCapa;
	private int NOpenVOtherReservedCnt;
	private long NOpenVOtherUnallocCapa;
	private int NOpenVOtherUnallocCnt;
	private int NOpenVvolAllocCnt;
	private int NOpenVvolReservedCnt;
	private int NOpenVvolUnallocCnt;
	private int NVvolCnt;
	/**
	 * Size of the list PGNumber.getPGNumbers produced when this instance was read. It is assigned
	 * only in the RMI-result constructor.
	 */
	private int numPGs;

	
	private static void addCapacityInfoToMap(HashMap<String, List<LDEVCapacityInfo>> map,
			LDEVCapacityInfo capInfo)
	{
		
	}
	
	/**
	 * Creates a fresh map and passes each instance to the two-argument overload. cache() and
	 * modifyCachedCapacityInfo() hand the returned map to CacheLib together with the list or array
	 * it was built from.
	 */
	private static HashMap<String, List<LDEVCapacityInfo>> addCapacityInfoToMap(List<LDEVCapacityInfo> capInfos)
	{
		HashMap<String, List<LDEVCapacityInfo>> map = new HashMap<String, List<LDEVCapacityInfo>>();

		// An empty list yields a map nothing was passed into, and a null list makes the for-each
		// throw NullPointerException.
		for (LDEVCapacityInfo capInfo : capInfos)
			addCapacityInfoToMap(map, capInfo);
	
	return map;
	}

	/**
	 * This methods populates the cache with an instance of this class.  There can only be one such
	 * instance in the cache.
	 * @param rmiMapping
	 * @throws WBEMException
	 */
	public static void cache(RMIObjectMapping rmiMapping)
		throws WBEMException
	{
		// The mapping supplies both the RMI object, whose cache interface is checked here, and the
		// serial number under which CacheLib stores the data below.
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		
		// This first check runs without the lock, so when the data is already present the call
		// only logs a warning and never waits on the monitor.
		if (!cache.isCached(LDEVCapacityInfo.clz))
		{
			// The monitor is the class object itself, so concurrent cache() calls for any mapping
			// queue on this one lock while one of them loads.
			synchronized(LDEVCapacityInfo.class)
			{
				// Check again inside the lock because another thread may have stored the instance
				// between the first check and getting the monitor. Without this check a second
				// load would call addDataToCache again for the same key.
				if (!cache.isCached(LDEVCapacityInfo.clz))
				{
					CommonClassAsList<LDEVCapacityInfo> callback =
						new CommonClassAsList<LDEVCapacityInfo>();
					// On success the callback receives the single instance read over RMI. On
					// failure only exceptionOccurred and done are called, so no item is handed
					// over from this call.
					LDEVCapacityInfo.getUnCachedCapacityInfo(rmiObj, callback);
					List<LDEVCapacityInfo> capInfo = callback.getReturnValue();
					// Drops the local reference once the list has been taken; nothing below uses
					// the callback again.
					callback = null;
					HashMap<String, List<LDEVCapacityInfo>> map = 
						LDEVCapacityInfo.addCapacityInfoToMap(capInfo);
					// Stored under the serial number of the mapping passed in.
					// modifyCachedCapacityInfo later uses that same serial number to find the RMI
					// object and to remove or add cached data.
					CacheLib.addDataToCache(map, capInfo, clz, rmiMapping.getSerialNumber());
				}
				else
				{
					// Reached when another thread loaded the data while this one waited for the
					// lock. Only a warning is logged, and the existing cached instance is kept as
					// it is.
					Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
					logger.warning("LDEVCapacityInfo2 is already in the cache");
				}
			}
		}
		else
		{
			// Taken when the unlocked check already finds the data; nothing is loaded, replaced or
			// locked.
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			logger.warning("LDEVCapacityInfo2 is already in the cache");
		}
	}

	/**
	 * This method retrieves an instance of this class.  It first determines if an instance 
	 * exists in the cache.  If not it obtains the information remotely without caching it.
	 * @return the single instance, or null if none was found
	 * @throws WBEMException
	 */
	public static LDEVCapacityInfo getLDEVCapacity()
		throws WBEMException
	{
		// Stays null when neither the cache nor the back end yields an instance, which gives the
		// documented null return.
		LDEVCapacityInfo ret = null;
		// Always works against the embedded mapping, unlike cache() and
		// modifyCachedCapacityInfo(), which take the mapping or serial number from their caller.
		RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		
		if (cache.isCached(LDEVCapacityInfo.clz))
		{
			LDEVCapacityInfo[] objects = cache.getCachedObject(LDEVCapacityInfo.clz);
			// Zero entries leave ret null, one entry is returned, and more than one is an error.
			// For example, a length of 2 fails the first test and throws at the second, so the
			// single-instance rule is checked on every cached read.
			if (objects.length == 1)
				ret = objects[0];
			
			if (objects.length > 1)
				throw new WBEMException("There is more then one LDEVCapacityInfo class cached.");
		}
		else
		{
			// On a cache miss the instance is read over RMI and not stored. Repeated calls
			// therefore each go to the back end until cache() has run for this system.
			CommonClassAsList<LDEVCapacityInfo> callback =
				new CommonClassAsList<LDEVCapacityInfo>();
			LDEVCapacityInfo.getUnCachedCapacityInfo(rmiObj, callback);
			LinkedList<LDEVCapacityInfo> objects = callback.getReturnValue();
			// Releases the callback reference after its list has been taken, as cache() does.
			callback = null;
			// Applies the same 0/1/many rule as the cached branch, this time to the list size.
			if (objects.size() == 1)
				ret = objects.get(0);
			else if (objects.size() > 1)
					throw new WBEMException("There is more then one LDEVCapacityInfo class.");
		}
		return ret;
	}

	/**
	 * This method obtains the capacity information via RMI.
	 * @param rmiObj
	 * @param callback
	 */
	private static void getUnCachedCapacityInfo(RMIObjectCache rmiObj,
			IteratorCallback<LDEVCapacityInfo> callback)
	{
        try
        {
            // numPGs is the size of the list that PGNumber.getPGNumbers fills. This query runs
            // before the capacity call, so if it fails, control reaches the catch block and no
            // instance is handed over.
            CommonClassAsList<PGNumber> pgCallback = new CommonClassAsList<PGNumber>();
            PGNumber.getPGNumbers(pgCallback, null, -1);
            int numPGs = pgCallback.getReturnValue().size();
            pgCallback=null;
            
			// One remote call returns all capacity and count figures at once. The constructor then
			// copies them field by field into a local object.
			Robj_interface_DISKgetLDEVCapacity2 capainfo = rmiObj.getLDEVCapacity2();
			// Exactly one instance is handed to the callback per successful call, followed by
			// done(). This is why the callers can treat a size above 1 as a back-end error.
			callback.returnItem(new LDEVCapacityInfo(capainfo, numPGs));
			callback.done();
		}
		catch (Exception e)
		{
			// Any exception, checked or unchecked, is wrapped as CIM_ERR_FAILED with the original
			// as cause and passed to the callback instead of being thrown. done() is still called,
			// so the callback is closed on both paths.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
			callback.done();
		}

	}
	
	/**
	 * Compares the cached instance with the back end and updates the cache; the previous
	 * cached values are added to the modified list when they differ.
	 * @param modified
	 * @param serialNumber
	 * @throws WBEMException
	 */
	public static void modifyCachedCapacityInfo(List<LDEVCapacityInfo> modified, String serialNumber)
		throws WBEMException
	{
		// The cache logger records how many instances were found on each side, which helps trace
		// which branch below was taken.
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try
		{
			// The serial number selects which system's RMI object, and so which cache, is read and
			// updated.
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();	
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

			// Reads the instances currently cached under clz, with null as the first argument. The
			// log line that follows allows for a null result.
			LDEVCapacityInfo[] cachedData = cache.getCachedObject(null, LDEVCapacityInfo.clz);
			logger.info("Found " + ((cachedData==null)?"none":cachedData.length)+" cached LDEVCapacityInfo");
			CommonClassAsList<LDEVCapacityInfo> callback =
				new CommonClassAsList<LDEVCapacityInfo>();
			// Fetches the current back-end values through the same path as cache() and
			// getLDEVCapacity().
			LDEVCapacityInfo.getUnCachedCapacityInfo(rmiObj, callback);
			List<LDEVCapacityInfo> capInfo = callback.getReturnValue();
			callback = null;
			logger.info("Found " + ((capInfo==null)?"none":capInfo.size()) + 
					" LDevCapcityInfo2 on back end");
			
			// Normal path, with exactly one instance on each side. For example, if the cached
			// NVvolCnt is 4 and the back end reports 5, equals is false, so a snapshot holding 4
			// goes into modified and the cached object then takes 5.
			if (capInfo.size() == 1 && cachedData.length == 1)
			{
				LDEVCapacityInfo cached   = cachedData[0];
				LDEVCapacityInfo backend  = capInfo.get(0);
				
				if (!cached.equals(backend))
				{
					// The snapshot has to be taken before copy runs. Afterwards the cached object
					// already holds the back-end values, and the caller would see no old values at
					// all.
					modified.add(new LDEVCapacityInfo(cached));
					cached.copy(backend); // copy the back end information into the cached instance
				}
			}
			else
			{
				// Here the back end has one instance but the cache does not hold exactly one. The
				// cached array is removed as a whole and the back-end list is added in its place,
				// and nothing is added to modified in this branch.
				if (capInfo.size() == 1)
				{
					logger.severe("There is more then 1 LDEVCapacityInfo in the cache. Should only be 1, removing existing from cache" +
					" and adding from backend");
		
					
					// Arrays.asList wraps the cached array so that it can go through the list
					// overload of addCapacityInfoToMap.
					List<LDEVCapacityInfo> cachedItems = Arrays.asList(cachedData);
					HashMap<String, List<LDEVCapacityInfo>> map = 
						LDEVCapacityInfo.addCapacityInfoToMap(cachedItems);
					CacheLib.removeDataFromCache(map, cachedData, clz, serialNumber);
					// The old map is cleared and a new one is built from the back-end list, so the
					// remove call and the add call each get a map built from their own data.
					map.clear();
					map = LDEVCapacityInfo.addCapacityInfoToMap(capInfo);
					CacheLib.addDataToCache(map, capInfo, clz, serialNumber);
				}
				else
					throw new WBEMException("Back end has more then 1 LDEVCapacityInfo, only expected to find only 1");
			}
			
		}
		catch(WBEMException we)
		{
			// A WBEMException passes through unchanged, including the one thrown just above. Any
			// other Throwable is wrapped as CIM_ERR_FAILED with its text appended to the message
			// and the original kept as cause.
			throw we;
		}
		catch(Throwable t)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to modify " +
					"LDevCapcityInfo2 in cache" + t, null, t);
		}
		// Logged only when no exception left the try block.
		logger.info("Done modifiying cached LDevCapcityInfo2");
	}

	/**
	 * Builds a separate snapshot by running copy on a new object. modifyCachedCapacityInfo uses it
	 * to keep the old values before the cached instance is overwritten.
	 */
	public LDEVCapacityInfo(LDEVCapacityInfo other)
	{
		this.copy(other);
	}
	
	/**
	 * Reads each figure from the RMI result through its matching getter. numPGs comes from the
	 * caller because it is counted from PGNumber entries, not taken from this result.
	 */
	public LDEVCapacityInfo(Robj_interface_DISKgetLDEVCapacity2 capainfo, int numPGs)
	{
		this.numPGs = numPGs;
		this.LMFExternalAllocCapa = capainfo.getLMFExternalAllocCapa();
		this.LMFExternalFreeCapa = capainfo.getLMFExternalFreeCapa();
		this.LMFExternalPoolCapa = capainfo.getLMFExternalPoolCapa();
		this.LMFExternalReservedCapa = capainfo.getLMFExternalReservedCapa();
		this.LMFInternalAllocCapa = capainfo.getLMFInternalAllocCapa();
		this.LMFInternalFreeCapa = capainfo.getLMFInternalFreeCapa();
		this.LMFInternalPoolCapa = capainfo.getLMFInternalPoolCapa();
		this.LMFInternalReservedCapa = capainfo.getLMFInternalReservedCapa();
		this.LOpenExternalAllocCapa = capainfo.getLOpenExternalAllocCapa();
		this.LOpenExternalFreeCapa = capainfo.getLOpenExternalFreeCapa();
		this.LOpenExternalPoolCapa = capainfo.getLOpenExternalPoolCapa();
		this.LOpenExternalReservedCapa = capainfo.getLOpenExternalReservedCapa();
		this.LOpenExternalUnallocCapa = capainfo.getLOpenExternalUnallocCapa();
		this.LOpenInternalUnallocCapa = capainfo.getLOpenInternalUnallocCapa();
		this.LOpenInternalAllocCapa = capainfo.getLOpenInternalAllocCapa();
		this.LOpenInternalFreeCapa = capainfo.getLOpenInternalFreeCapa();
		this.LOpenInternalPoolCapa = capainfo.getLOpenInternalPoolCapa();
		this.LOpenInternalReservedCapa = capainfo.getLOpenInternalReservedCapa();
		this.NMFDpAllocCapa = capainfo.getNMFDpAllocCapa();
		this.NMFDpAllocCnt = capainfo.getNMFDpAllocCnt();
		this.NMFDpReservedCapa = capainfo.getNMFDpReservedCapa();
		this.NMFDpReservedCnt = capainfo.getNMFDpReservedCnt();
		this.NMFExternalAllocCnt = capainfo.getNMFExternalAllocCnt();
		this.NMFExternalPoolCnt = capainfo.getNMFExternalPoolCnt();
		this.NMFExternalReservedCnt = capainfo.getNMFExternalReservedCnt();
		this.NMFInternalAllocCnt = capainfo.getNMFInternalAllocCnt();
		this.NMFInternalPoolCnt = capainfo.getNMFInternalPoolCnt();
		this.NMFInternalReservedCnt = capainfo.getNMFInternalReservedCnt();
		this.NMFVOtherAllocCapa = capainfo.getNMFVOtherAllocCapa();
		this.NMFVOtherAllocCnt = capainfo.getNMFVOtherAllocCnt();
		this.NMFVOtherReservedCapa = capainfo.getNMFVOtherReservedCapa();
		this.NMFVOtherReservedCnt = capainfo.getNMFVOtherReservedCnt();
		this.NMFVvolAllocCnt = capainfo.getNMFVvolAllocCnt();
		this.NMFVvolReservedCnt = capainfo.getNMFVvolReservedCnt();
		this.NOpenDpAllocCapa = capainfo.getNOpenDpAllocCapa();
		this.NOpenDpAllocCnt = capainfo.getNOpenDpAllocCnt();
		this.NOpenDpReservedCapa = capainfo.getNOpenDpReservedCapa();
		this.NOpenDpReservedCnt = capainfo.getNOpenDpReservedCnt();
		this.NOpenDpUnallocCapa = capainfo.getNOpenDpUnallocCapa();
		this.NOpenDpUnallocCnt = capainfo.getNOpenDpUnallocCnt();
		this.NOpenExternalAllocCnt = capainfo.getNOpenExternalAllocCnt();
		this.NOpenExternalPoolCnt = capainfo.getNOpenExternalPoolCnt();
		this.NOpenExternalReservedCnt = capainfo.getNOpenExternalReservedCnt();
		this.NOpenExternalUnallocCnt = capainfo.getNOpenExternalUnallocCnt();
		this.NOpenInternalAllocCnt = capainfo.getNOpenInternalAllocCnt();
		this.NOpenInternalPoolCnt = capainfo.getNOpenInternalPoolCnt();
		this.NOpenInternalReservedCnt = capainfo.getNOpenInternalReservedCnt();
		this.NOpenInternalUnallocCnt = capainfo.getNOpenInternalUnallocCnt();
		this.NOpenVOtherAllocCapa = capainfo.getNOpenVOtherAllocCapa();
		this.NOpenVOtherAllocCnt = capainfo.getNOpenVOtherAllocCnt();
		this.NOpenVOtherReservedCapa = capainfo.getNOpenVOtherReservedCapa();
		this.NOpenVOtherReservedCnt = capainfo.getNOpenVOtherReservedCnt();
		this.NOpenVOtherUnallocCapa = capainfo.getNOpenVOtherUnallocCapa();
		this.NOpenVOtherUnallocCnt = capainfo.getNOpenVOtherUnallocCnt();
		this.NOpenVvolAllocCnt = capainfo.getNOpenVvolAllocCnt();
		this.NOpenVvolReservedCnt = capainfo.getNOpenVvolReservedCnt();
		this.NOpenVvolUnallocCnt = capainfo.getNOpenVvolUnallocCnt();
		this.NVvolCnt = capainfo.getNVvolCnt();	
	}
	
	/**
	 * Overwrites this object's capacity and count fields with the values from other. It is private
	 * and is called only from the copy constructor and from modifyCachedCapacityInfo on the cached
	 * instance.
	 */
	private void copy(LDEVCapacityInfo other)
	{
		this.LMFExternalAllocCapa = other.LMFExternalAllocCapa;
		this.LMFExternalFreeCapa = other.LMFExternalFreeCapa;
		this.LMFExternalPoolCapa = other.LMFExternalPoolCapa;
		this.LMFExternalReservedCapa = other.LMFExternalReservedCapa;
		this.LMFInternalAllocCapa = other.LMFInternalAllocCapa;
		this.LMFInternalFreeCapa = other.LMFInternalFreeCapa;
		this.LMFInternalPoolCapa = other.LMFInternalPoolCapa;
		this.LMFInternalReservedCapa = other.LMFInternalReservedCapa;
		this.LOpenExternalAllocCapa = other.LOpenExternalAllocCapa;
		this.LOpenExternalFreeCapa = other.LOpenExternalFreeCapa;
		this.LOpenExternalPoolCapa = other.LOpenExternalPoolCapa;
		this.LOpenExternalReservedCapa = other.LOpenExternalReservedCapa;
		this.LOpenExternalUnallocCapa = other.LOpenExternalUnallocCapa;
		this.LOpenInternalAllocCapa = other.LOpenInternalAllocCapa;
		this.LOpenInternalFreeCapa = other.LOpenInternalFreeCapa;
		this.LOpenInternalPoolCapa = other.LOpenInternalPoolCapa;
		this.LOpenInternalReservedCapa = other.LOpenInternalReservedCapa;
		this.LOpenInternalUnallocCapa = other.LOpenInternalUnallocCapa;
		this.NMFDpAllocCapa = other.NMFDpAllocCapa;
		this.NMFDpAllocCnt = other.NMFDpAllocCnt;
		this.NMFDpReservedCapa = other.NMFDpReservedCapa;
		this.NMFDpReservedCnt = other.NMFDpReservedCnt;
		this.NMFExternalAllocCnt = other.NMFExternalAllocCnt;
		this.NMFExternalPoolCnt = other.NMFExternalPoolCnt;
		this.NMFExternalReservedCnt = other.NMFExternalReservedCnt;
		this.NMFInternalAllocCnt = other.NMFInternalAllocCnt;
		this.NMFInternalPoolCnt = other.NMFInternalPoolCnt;
		this.NMFInternalReservedCnt = other.NMFInternalReservedCnt;
		this.NMFVOtherAllocCapa = other.NMFVOtherAllocCapa;
		this.NMFVOtherAllocCnt = other.NMFVOtherAllocCnt;
		this.NMFVOtherReservedCapa = other.NMFVOtherReservedCapa;
		this.NMFVOtherReservedCnt = other.NMFVOtherReservedCnt;
		this.NMFVvolAllocCnt = other.NMFVvolAllocCnt;
		this.NMFVvolReservedCnt = other.NMFVvolReservedCnt;
		this.NOpenDpAllocCapa = other.NOpenDpAllocCapa;
		this.NOpenDpAllocCnt = other.NOpenDpAllocCnt;
		this.NOpenDpReservedCapa = other.NOpenDpReservedCapa;
		this.NOpenDpReservedCnt = other.NOpenDpReservedCnt;
		this.NOpenDpUnallocCapa = other.NOpenDpUnallocCapa;
		this.NOpenDpUnallocCnt = other.NOpenDpUnallocCnt;
		this.NOpenExternalAllocCnt = other.NOpenExternalAllocCnt;
		this.NOpenExternalPoolCnt = other.NOpenExternalPoolCnt;
		this.NOpenExternalReservedCnt = other.NOpenExternalReservedCnt;
		this.NOpenExternalUnallocCnt = other.NOpenExternalUnallocCnt;
		this.NOpenInternalAllocCnt = other.NOpenInternalAllocCnt;
		this.NOpenInternalPoolCnt = other.NOpenInternalPoolCnt;
		this.NOpenInternalReservedCnt = other.NOpenInternalReservedCnt;
		this.NOpenInternalUnallocCnt = other.NOpenInternalUnallocCnt;
		this.NOpenVOtherAllocCapa = other.NOpenVOtherAllocCapa;
		this.NOpenVOtherAllocCnt = other.NOpenVOtherAllocCnt;
		this.NOpenVOtherReservedCapa = other.NOpenVOtherReservedCapa;
		this.NOpenVOtherReservedCnt = other.NOpenVOtherReservedCnt;
		this.NOpenVOtherUnallocCapa = other.NOpenVOtherUnallocCapa;
		this.NOpenVOtherUnallocCnt = other.NOpenVOtherUnallocCnt;
		this.NOpenVvolAllocCnt = other.NOpenVvolAllocCnt;
		this.NOpenVvolReservedCnt = other.NOpenVvolReservedCnt;
		this.NOpenVvolUnallocCnt = other.NOpenVvolUnallocCnt;
		this.NVvolCnt = other.NVvolCnt;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Returns true at once for the same object. Null and any other runtime class, including a
		// subclass, return false. After that the fields are compared one by one, and the first
		// difference returns false.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// This cast cannot throw, because the classes were checked to be equal just above.
		LDEVCapacityInfo other = (LDEVCapacityInfo) obj;
		if (LMFExternalAllocCapa != other.LMFExternalAllocCapa)
			return false;
		if (LMFExternalFreeCapa != other.LMFExternalFreeCapa)
			return false;
		if (LMFExternalPoolCapa != other.LMFExternalPoolCapa)
			return false;
		if (LMFExternalReservedCapa != other.LMFExternalReservedCapa)
			return false;
		if (LMFInternalAllocCapa != other.LMFInternalAllocCapa)
			return false;
		if (LMFInternalFreeCapa != other.LMFInternalFreeCapa)
			return false;
		if (LMFInternalPoolCapa != other.LMFInternalPoolCapa)
			return false;
		if (LMFInternalReservedCapa != other.LMFInternalReservedCapa)
			return false;
		if (LOpenExternalAllocCapa != other.LOpenExternalAllocCapa)
			return false;
		if (LOpenExternalFreeCapa != other.LOpenExternalFreeCapa)
			return false;
		if (LOpenExternalPoolCapa != other.LOpenExternalPoolCapa)
			return false;
		if (LOpenExternalReservedCapa != other.LOpenExternalReservedCapa)
			return false;
		if (LOpenInternalAllocCapa != other.LOpenInternalAllocCapa)
			return false;
		if (LOpenInternalFreeCapa != other.LOpenInternalFreeCapa)
			return false;
		if (LOpenInternalPoolCapa != other.LOpenInternalPoolCapa)
			return false;
		if (LOpenInternalReservedCapa != other.LOpenInternalReservedCapa)
			return false;
		if (LOpenInternalUnallocCapa != other.LOpenInternalUnallocCapa)
			return false;
		if (NMFDpAllocCapa != other.NMFDpAllocCapa)
			return false;
		if (NMFDpAllocCnt != other.NMFDpAllocCnt)
			return false;
		if (NMFDpReservedCapa != other.NMFDpReservedCapa)
			return false;
		if (NMFDpReservedCnt != other.NMFDpReservedCnt)
			return false;
		if (NMFExternalAllocCnt != other.NMFExternalAllocCnt)
			return false;
		if (NMFExternalPoolCnt != other.NMFExternalPoolCnt)
			return false;
		if (NMFExternalReservedCnt != other.NMFExternalReservedCnt)
			return false;
		if (NMFInternalAllocCnt != other.NMFInternalAllocCnt)
			return false;
		if (NMFInternalPoolCnt != other.NMFInternalPoolCnt)
			return false;
		if (NMFInternalReservedCnt != other.NMFInternalReservedCnt)
			return false;
		if (NMFVOtherAllocCapa != other.NMFVOtherAllocCapa)
			return false;
		if (NMFVOtherAllocCnt != other.NMFVOtherAllocCnt)
			return false;
		if (NMFVOtherReservedCapa != other.NMFVOtherReservedCapa)
			return false;
		if (NMFVOtherReservedCnt != other.NMFVOtherReservedCnt)
			return false;
		if (NMFVvolAllocCnt != other.NMFVvolAllocCnt)
			return false;
		if (NMFVvolReservedCnt != other.NMFVvolReservedCnt)
			return false;
		if (NOpenDpAllocCapa != other.NOpenDpAllocCapa)
			return false;
		if (NOpenDpAllocCnt != other.NOpenDpAllocCnt)
			return false;
		if (NOpenDpReservedCapa != other.NOpenDpReservedCapa)
			return false;
		if (NOpenDpReservedCnt != other.NOpenDpReservedCnt)
			return false;
		if (NOpenDpUnallocCapa != other.NOpenDpUnallocCapa)
			return false;
		if (NOpenDpUnallocCnt != other.NOpenDpUnallocCnt)
			return false;
		if (NOpenExternalAllocCnt != other.NOpenExternalAllocCnt)
			return false;
		if (NOpenExternalPoolCnt != other.NOpenExternalPoolCnt)
			return false;
		if (NOpenExternalReservedCnt != other.NOpenExternalReservedCnt)
			return false;
		if (NOpenExternalUnallocCnt != other.NOpenExternalUnallocCnt)
			return false;
		if (NOpenInternalAllocCnt != other.NOpenInternalAllocCnt)
			return false;
		if (NOpenInternalPoolCnt != other.NOpenInternalPoolCnt)
			return false;
		if (NOpenInternalReservedCnt != other.NOpenInternalReservedCnt)
			return false;
		if (NOpenInternalUnallocCnt != other.NOpenInternalUnallocCnt)
			return false;
		if (NOpenVOtherAllocCapa != other.NOpenVOtherAllocCapa)
			return false;
		if (NOpenVOtherAllocCnt != other.NOpenVOtherAllocCnt)
			return false;
		if (NOpenVOtherReservedCapa != other.NOpenVOtherReservedCapa)
			return false;
		if (NOpenVOtherReservedCnt != other.NOpenVOtherReservedCnt)
			return false;
		if (NOpenVOtherUnallocCapa != other.NOpenVOtherUnallocCapa)
			return false;
		if (NOpenVOtherUnallocCnt != other.NOpenVOtherUnallocCnt)
			return false;
		if (NOpenVvolAllocCnt != other.NOpenVvolAllocCnt)
			return false;
		if (NOpenVvolReservedCnt != other.NOpenVvolReservedCnt)
			return false;
		if (NOpenVvolUnallocCnt != other.NOpenVvolUnallocCnt)
			return false;
		if (NVvolCnt != other.NVvolCnt)
			return false;
		return true;
	}

	/**
	 * @return the lMFExternalAllocCapa
	 */
	public long getLMFExternalAllocCapa()
	{
		// From here on the accessors return the stored values unchanged. Each long getter returns
		// a Capa figure and each int getter a Cnt figure, as filled by the RMI constructor or by
		// copy.
		return LMFExternalAllocCapa;
	}

	/**
	 * @return the lMFExternalFreeCapa
	 */
	public long getLMFExternalFreeCapa()
	{
		return LMFExternalFreeCapa;
	}

	/**
	 * @return the lMFExternalPoolCapa
	 */
	public long getLMFExternalPoolCapa()
	{
		return LMFExternalPoolCapa;
	}

	/**
	 * @return the lMFExternalReservedCapa
	 */
	public long getLMFExternalReservedCapa()
	{
		return LMFExternalReservedCapa;
	}

	/**
	 * @return the lMFInternalAllocCapa
	 */
	public long getLMFInternalAllocCapa()
	{
		return LMFInternalAllocCapa;
	}

	/**
	 * @return the lMFInternalFreeCapa
	 */
	public long getLMFInternalFreeCapa()
	{
		return LMFInternalFreeCapa;
	}

	/**
	 * @return the lMFInternalPoolCapa
	 */
	public long getLMFInternalPoolCapa()
	{
		return LMFInternalPoolCapa;
	}

	/**
	 * @return the lMFInternalReservedCapa
	 */
	public long getLMFInternalReservedCapa()
	{
		return LMFInternalReservedCapa;
	}

	/**
	 * @return the lOpenExternalAllocCapa
	 */
	public long getLOpenExternalAllocCapa()
	{
		return LOpenExternalAllocCapa;
	}

	/**
	 * @return the lOpenExternalFreeCapa
	 */
	public long getLOpenExternalFreeCapa()
	{
		return LOpenExternalFreeCapa;
	}

	/**
	 * @return the lOpenExternalPoolCapa
	 */
	public long getLOpenExternalPoolCapa()
	{
		return LOpenExternalPoolCapa;
	}

	/**
	 * @return the lOpenExternalReservedCapa
	 */
	public long getLOpenExternalReservedCapa()
	{
		return LOpenExternalReservedCapa;
	}

	/**
	 * @return the lOpenExternalUnallocCapa
	 */
	public long getLOpenExternalUnallocCapa()
	{
		return this.LOpenExternalUnallocCapa;
	}

	/**
	 * @return the lOpenInternalAllocCapa
	 */
	public long getLOpenInternalAllocCapa()
	{
		return LOpenInternalAllocCapa;
	}

	/**
	 * @return the lOpenInternalFreeCapa
	 */
	public long getLOpenInternalFreeCapa()
	{
		return LOpenInternalFreeCapa;
	}

	/**
	 * @return the lOpenInternalPoolCapa
	 */
	public long getLOpenInternalPoolCapa()
	{
		return LOpenInternalPoolCapa;
	}

	/**
	 * @return the lOpenInternalReservedCapa
	 */
	public long getLOpenInternalReservedCapa()
	{
		return LOpenInternalReservedCapa;
	}

	/**
	 * @return the lOpenInternalUnallocCapa
	 */
	public long getLOpenInternalUnallocCapa()
	{
		return this.LOpenInternalUnallocCapa;
	}

	/**
	 * @return the nMFDpAllocCapa
	 */
	public long getNMFDpAllocCapa()
	{
		return NMFDpAllocCapa;
	}

	/**
	 * @return the nMFDpAllocCnt
	 */
	public int getNMFDpAllocCnt()
	{
		return NMFDpAllocCnt;
	}

	/**
	 * @return the nMFDpReservedCapa
	 */
	public long getNMFDpReservedCapa()
	{
		return NMFDpReservedCapa;
	}

	/**
	 * @return the nMFDpReservedCnt
	 */
	public int getNMFDpReservedCnt()
	{
		return NMFDpReservedCnt;
	}

	/**
	 * @return the nMFExternalAllocCnt
	 */
	public int getNMFExternalAllocCnt()
	{
		return NMFExternalAllocCnt;
	}

	/**
	 * @return the nMFExternalPoolCnt
	 */
	public int getNMFExternalPoolCnt()
	{
		return NMFExternalPoolCnt;
	}

	/**
	 * @return the nMFExternalReservedCnt
	 */
	public int getNMFExternalReservedCnt()
	{
		return NMFExternalReservedCnt;
	}

	/**
	 * @return the nMFInternalAllocCnt
	 */
	public int getNMFInternalAllocCnt()
	{
		return NMFInternalAllocCnt;
	}

	/**
	 * @return the nMFInternalPoolCnt
	 */
	public int getNMFInternalPoolCnt()
	{
		return NMFInternalPoolCnt;
	}

	/**
	 * @return the nMFInternalReservedCnt
	 */
	public int getNMFInternalReservedCnt()
	{
		return NMFInternalReservedCnt;
	}

	/**
	 * @return the nMFVOtherAllocCapa
	 */
	public long getNMFVOtherAllocCapa()
	{
		return NMFVOtherAllocCapa;
	}

	/**
	 * @return the nMFVOtherAllocCnt
	 */
	public int getNMFVOtherAllocCnt()
	{
		return NMFVOtherAllocCnt;
	}

	/**
	 * @return the nMFVOtherReservedCapa
	 */
	public long getNMFVOtherReservedCapa()
	{
		return NMFVOtherReservedCapa;
	}

	/**
	 * @return the nMFVOtherReservedCnt
	 */
	public int getNMFVOtherReservedCnt()
	{
		return NMFVOtherReservedCnt;
	}

	/**
	 * @return the nMFVvolAllocCnt
	 */
	public int getNMFVvolAllocCnt()
	{
		return NMFVvolAllocCnt;
	}

	/**
	 * @return the nMFVvolReservedCnt
	 */
	public int getNMFVvolReservedCnt()
	{
		return NMFVvolReservedCnt;
	}

	/**
	 * @return the nOpenDpAllocCapa
	 */
	public long getNOpenDpAllocCapa()
	{
		return NOpenDpAllocCapa;
	}

	/**
	 * @return the nOpenDpAllocCnt
	 */
	public int getNOpenDpAllocCnt()
	{
		return NOpenDpAllocCnt;
	}

	/**
	 * @return the nOpenDpReservedCapa
	 */
	public long getNOpenDpReservedCapa()
	{
		return NOpenDpReservedCapa;
	}

	/**
	 * @return the nOpenDpReservedCnt
	 */
	public int getNOpenDpReservedCnt()
	{
		return NOpenDpReservedCnt;
	}

	/**
	 * @return the nOpenDpUnallocCapa
	 */
	public long getNOpenDpUnallocCapa()
	{
		return NOpenDpUnallocCapa;
	}

	/**
	 * @return the nOpenDpUnallocCnt
	 */
	public int getNOpenDpUnallocCnt()
	{
		return NOpenDpUnallocCnt;
	}

	/**
	 * @return the nOpenExternalAllocCnt
	 */
	public int getNOpenExternalAllocCnt()
	{
		return NOpenExternalAllocCnt;
	}

	/**
	 * @return the nOpenExternalPoolCnt
	 */
	public int getNOpenExternalPoolCnt()
	{
		return NOpenExternalPoolCnt;
	}

	/**
	 * @return the nOpenExternalReservedCnt
	 */
	public int getNOpenExternalReservedCnt()
	{
		return NOpenExternalReservedCnt;
	}

	/**
	 * @return the nOpenExternalUnallocCnt
	 */
	public int getNOpenExternalUnallocCnt()
	{
		return NOpenExternalUnallocCnt;
	}

	/**
	 * @return the nOpenInternalAllocCnt
	 */
	public int getNOpenInternalAllocCnt()
	{
		return NOpenInternalAllocCnt;
	}

	/**
	 * @return the nOpenInternalPoolCnt
	 */
	public int getNOpenInternalPoolCnt()
	{
		return NOpenInternalPoolCnt;
	}

	/**
	 * @return the nOpenInternalReservedCnt
	 */
	public int getNOpenInternalReservedCnt()
	{
		return NOpenInternalReservedCnt;
	}

	/**
	 * @return the nOpenInternalUnallocCnt
	 */
	public int getNOpenInternalUnallocCnt()
	{
		return NOpenInternalUnallocCnt;
	}

	/**
	 * @return the nOpenVOtherAllocCapa
	 */
	public long getNOpenVOtherAllocCapa()
	{
		return NOpenVOtherAllocCapa;
	}

	/**
	 * @return the nOpenVOtherAllocCnt
	 */
	public int getNOpenVOtherAllocCnt()
	{
		return NOpenVOtherAllocCnt;
	}

	/**
	 * @return the nOpenVOtherReservedCapa
	 */
	public long getNOpenVOtherReservedCapa()
	{
		return NOpenVOtherReservedCapa;
	}

	/**
	 * @return the nOpenVOtherReservedCnt
	 */
	public int getNOpenVOtherReservedCnt()
	{
		return NOpenVOtherReservedCnt;
	}

	/**
	 * @return the nOpenVOtherUnallocCapa
	 */
	public long getNOpenVOtherUnallocCapa()
	{
		return NOpenVOtherUnallocCapa;
	}

	/**
	 * @return the nOpenVOtherUnallocCnt
	 */
	public int getNOpenVOtherUnallocCnt()
	{
		return NOpenVOtherUnallocCnt;
	}

	/**
	 * @return the nOpenVvolAllocCnt
	 */
	public int getNOpenVvolAllocCnt()
	{
		return NOpenVvolAllocCnt;
	}

	/**
	 * @return the nOpenVvolReservedCnt
	 */
	public int getNOpenVvolReservedCnt()
	{
		return NOpenVvolReservedCnt;
	}

	/**
	 * @return the nOpenVvolUnallocCnt
	 */
	public int getNOpenVvolUnallocCnt()
	{
		return NOpenVvolUnallocCnt;
	}

	/**
	 * @return the numPGs
	 */
	public final int getNumPGs()
	{
		// Declared final, so a subclass cannot change how the PG count is reported.
		return numPGs;
	}

	/**
	 * @return the nVvolCnt
	 */
	public int getNVvolCnt()
	{
		return NVvolCnt;
	}

	@Override
	public int hashCode()
	{
		// Uses the common 31-multiplier accumulation over the same fields, in the same order, that
		// equals compares, so instances that are equal give equal hashes.
		final int prime = 31;
		// result starts at 1, so the first step below gives 31 plus the folded
		// LMFExternalAllocCapa.
		int result = 1;
		// Each long is folded to an int by XOR-ing its high and low 32 bits. For example,
		// 0x100000002 gives 0x100000002 ^ 0x1 = 0x100000003, and the int cast keeps the low 32
		// bits, 3.
		result = prime
				* result
				+ (int) (LMFExternalAllocCapa ^ (LMFExternalAllocCapa >>> 32));
		result = prime
				* result
				+ (int) (LMFExternalFreeCapa ^ (LMFExternalFreeCapa >>> 32));
		result = prime
				* result
				+ (int) (LMFExternalPoolCapa ^ (LMFExternalPoolCapa >>> 32));
		result = prime
				* result
				+ (int) (LMFExternalReservedCapa ^ (LMFExternalReservedCapa >>> 32));
		result = prime
				* result
				+ (int) (LMFInternalAllocCapa ^ (LMFInternalAllocCapa >>> 32));
		result = prime
				* result
				+ (int) (LMFInternalFreeCapa ^ (LMFInternalFreeCapa >>> 32));
		result = prime
				* result
				+ (int) (LMFInternalPoolCapa ^ (LMFInternalPoolCapa >>> 32));
		result = prime
				* result
				+ (int) (LMFInternalReservedCapa ^ (LMFInternalReservedCapa >>> 32));
		result = prime
				* result
				+ (int) (LOpenExternalAllocCapa ^ (LOpenExternalAllocCapa >>> 32));
		result = prime
				* result
				+ (int) (LOpenExternalFreeCapa ^ (LOpenExternalFreeCapa >>> 32));
		result = prime
				* result
				+ (int) (LOpenExternalPoolCapa ^ (LOpenExternalPoolCapa >>> 32));
		result = prime
				* result
				+ (int) (LOpenExternalReservedCapa ^ (LOpenExternalReservedCapa >>> 32));
		result = prime
				* result
				+ (int) (LOpenInternalAllocCapa ^ (LOpenInternalAllocCapa >>> 32));
		result = prime
				* result
				+ (int) (LOpenInternalFreeCapa ^ (LOpenInternalFreeCapa >>> 32));
		result = prime
				* result
				+ (int) (LOpenInternalPoolCapa ^ (LOpenInternalPoolCapa >>> 32));
		result = prime
				* result
				+ (int) (LOpenInternalReservedCapa ^ (LOpenInternalReservedCapa >>> 32));
		result = prime
				* result
				+ (int) (LOpenInternalUnallocCapa ^ (LOpenInternalUnallocCapa >>> 32));
		result = prime * result
				+ (int) (NMFDpAllocCapa ^ (NMFDpAllocCapa >>> 32));
		// int counts are added directly. Any overflow of result wraps as Java int arithmetic does,
		// which changes only the hash value and not the outcome of equals.
		result = prime * result + NMFDpAllocCnt;
		result = prime * result
				+ (int) (NMFDpReservedCapa ^ (NMFDpReservedCapa >>> 32));
		result = prime * result + NMFDpReservedCnt;
		result = prime * result + NMFExternalAllocCnt;
		result = prime * result + NMFExternalPoolCnt;
		result = prime * result + NMFExternalReservedCnt;
		result = prime * result + NMFInternalAllocCnt;
		result = prime * result + NMFInternalPoolCnt;
		result = prime * result + NMFInternalReservedCnt;
		result = prime
				* result
				+ (int) (NMFVOtherAllocCapa ^ (NMFVOtherAllocCapa >>> 32));
		result = prime * result + NMFVOtherAllocCnt;
		result = prime
				* result
				+ (int) (NMFVOtherReservedCapa ^ (NMFVOtherReservedCapa >>> 32));
		result = prime * result + NMFVOtherReservedCnt;
		result = prime * result + NMFVvolAllocCnt;
		result = prime * result + NMFVvolReservedCnt;
		result = prime * result
				+ (int) (NOpenDpAllocCapa ^ (NOpenDpAllocCapa >>> 32));
		result = prime * result + NOpenDpAllocCnt;
		result = prime * result
				+ (int) (NOpenDpReservedCapa ^ (NOpenDpReservedCapa >>> 32));
		result = prime * result + NOpenDpReservedCnt;
		result = prime * result
				+ (int) (NOpenDpUnallocCapa ^ (NOpenDpUnallocCapa >>> 32));
		result = prime * result + NOpenDpUnallocCnt;
		result = prime * result + NOpenExternalAllocCnt;
		result = prime * result + NOpenExternalPoolCnt;
		result = prime * result + NOpenExternalReservedCnt;
		result = prime * result + NOpenExternalUnallocCnt;
		result = prime * result + NOpenInternalAllocCnt;
		result = prime * result + NOpenInternalPoolCnt;
		result = prime * result + NOpenInternalReservedCnt;
		result = prime * result + NOpenInternalUnallocCnt;
		result = prime
				* result
				+ (int) (NOpenVOtherAllocCapa ^ (NOpenVOtherAllocCapa >>> 32));
		result = prime * result + NOpenVOtherAllocCnt;
		result = prime
				* result
				+ (int) (NOpenVOtherReservedCapa ^ (NOpenVOtherReservedCapa >>> 32));
		result = prime * result + NOpenVOtherReservedCnt;
		result = prime
				* result
				+ (int) (NOpenVOtherUnallocCapa ^ (NOpenVOtherUnallocCapa >>> 32));
		result = prime * result + NOpenVOtherUnallocCnt;
		result = prime * result + NOpenVvolAllocCnt;
		result = prime * result + NOpenVvolReservedCnt;
		result = prime * result + NOpenVvolUnallocCnt;
		result = prime * result + NVvolCnt;
		// The result depends only on the field values, so it stays stable while copy is not called
		// on the instance.
		return result;
	}

	@Override
	public String toString()
	{
		// Builds a bracketed name=value list with numbers in decimal, used wherever an instance is
		// logged or concatenated. It has no effect on equals, hashing or caching.
		return "LDEVCapacityInfo [LMFExternalAllocCapa=" + LMFExternalAllocCapa
				+ ", LMFExternalFreeCapa=" + LMFExternalFreeCapa
				+ ", LMFExternalPoolCapa=" + LMFExternalPoolCapa
				+ ", LMFInternalPoolCapa=" + LMFInternalPoolCapa
				+ ", LMFExternalReservedCapa=" + LMFExternalReservedCapa
				+ ", LMFInternalAllocCapa=" + LMFInternalAllocCapa
				+ ", LMFInternalFreeCapa=" + LMFInternalFreeCapa
				+ ", LMFInternalReservedCapa=" + LMFInternalReservedCapa
				+ ", LOpenExternalAllocCapa=" + LOpenExternalAllocCapa
				+ ", LOpenExternalFreeCapa=" + LOpenExternalFreeCapa
				+ ", LOpenExternalPoolCapa=" + LOpenExternalPoolCapa
				+ ", LOpenExternalReservedCapa=" + LOpenExternalReservedCapa
				+ ", LOpenInternalUnallocCapa=" + LOpenInternalUnallocCapa
				+ ", LOpenInternalAllocCapa=" + LOpenInternalAllocCapa
				+ ", LOpenInternalFreeCapa=" + LOpenInternalFreeCapa
				+ ", LOpenInternalPoolCapa=" + LOpenInternalPoolCapa
				+ ", LOpenInternalReservedCapa=" + LOpenInternalReservedCapa
				+ ", NMFDpAllocCapa=" + NMFDpAllocCapa + ", NMFDpAllocCnt="
				+ NMFDpAllocCnt + ", NMFDpReservedCapa=" + NMFDpReservedCapa
				+ ", NMFDpReservedCnt=" + NMFDpReservedCnt
				+ ", NMFExternalAllocCnt=" + NMFExternalAllocCnt
				+ ", NMFExternalPoolCnt=" + NMFExternalPoolCnt
				+ ", NMFExternalReservedCnt=" + NMFExternalReservedCnt
				+ ", NMFInternalAllocCnt=" + NMFInternalAllocCnt
				+ ", NMFInternalPoolCnt=" + NMFInternalPoolCnt
				+ ", NMFInternalReservedCnt=" + NMFInternalReservedCnt
				+ ", NMFVOtherAllocCapa=" + NMFVOtherAllocCapa
				+ ", NMFVOtherAllocCnt=" + NMFVOtherAllocCnt
				+ ", NMFVOtherReservedCapa=" + NMFVOtherReservedCapa
				+ ", NMFVOtherReservedCnt=" + NMFVOtherReservedCnt
				+ ", NMFVvolAllocCnt=" + NMFVvolAllocCnt
				+ ", NMFVvolReservedCnt=" + NMFVvolReservedCnt
				+ ", NOpenDpAllocCapa=" + NOpenDpAllocCapa
				+ ", NOpenDpAllocCnt=" + NOpenDpAllocCnt
				+ ", NOpenDpReservedCapa=" + NOpenDpReservedCapa
				+ ", NOpenDpReservedCnt=" + NOpenDpReservedCnt
				+ ", NOpenDpUnallocCapa=" + NOpenDpUnallocCapa
				+ ", NOpenDpUnallocCnt=" + NOpenDpUnallocCnt
				+ ", NOpenExternalAllocCnt=" + NOpenExternalAllocCnt
				+ ", NOpenExternalPoolCnt=" + NOpenExternalPoolCnt
				+ ", NOpenExternalReservedCnt=" + NOpenExternalReservedCnt
				+ ", NOpenExternalUnallocCnt=" + NOpenExternalUnallocCnt
				+ ", NOpenInternalAllocCnt=" + NOpenInternalAllocCnt
				+ ", NOpenInternalPoolCnt=" + NOpenInternalPoolCnt
				+ ", NOpenInternalReservedCnt=" + NOpenInternalReservedCnt
				+ ", NOpenInternalUnallocCnt=" + NOpenInternalUnallocCnt
				+ ", NOpenVOtherAllocCapa=" + NOpenVOtherAllocCapa
				+ ", NOpenVOtherAllocCnt=" + NOpenVOtherAllocCnt
				+ ", NOpenVOtherReservedCapa=" + NOpenVOtherReservedCapa
				+ ", NOpenVOtherReservedCnt=" + NOpenVOtherReservedCnt
				+ ", NOpenVOtherUnallocCapa=" + NOpenVOtherUnallocCapa
				+ ", NOpenVOtherUnallocCnt=" + NOpenVOtherUnallocCnt
				+ ", NOpenVvolAllocCnt=" + NOpenVvolAllocCnt
				+ ", NOpenVvolReservedCnt=" + NOpenVvolReservedCnt
				+ ", NOpenVvolUnallocCnt=" + NOpenVvolUnallocCnt + ", NVvolCnt="
				+ NVvolCnt + "]";
	}
}
