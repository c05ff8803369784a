/*
 * Holds a snapshot of seven limit values read from a remote interface object, and serves it either
 * from a per-array cache or straight from the back end through iterator callbacks. getPRMClass
 * checks the cache first and falls back to getUnCachedPRMClass, which builds one instance and
 * hands it, or a wrapped failure, to the callback before calling done. cache loads the cache once
 * under a class-wide lock, while modifyCachedPRMClass fetches again, compares the result with the
 * cached array by value and applies the additions and removals. Building an instance also
 * processes or updates the related CLPR data, so every back-end fetch has that side effect.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiPRMClass;

@SuppressWarnings("serial")
public class PRMClass implements Serializable
{
	private final short mCLPRMax;
	private final int mCacheAllocationUnit;
	private final int mCacheUpperLimit;
	private final int mCacheLowerLimit;
	private final int mDCRAllocationUnit;
	private final int mDCRExtentMax;
	private final int mDCRUpperLimit;
	
	private static final long serialVersionUID = 1;
    /**
     * Array class used as the key for every cache call here, so the cache stores and returns
     * PRMClass values as arrays.
     */
    private static final Class<PRMClass[]> clz = PRMClass[].class;
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");	

	
	public static final void getPRMClass(IteratorCallback<PRMClass> callback) throws WBEMException
	{
		
		// first try to get the class from the cache
		RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		// A cache hit hands the whole cached array to the callback in one returnItems call; a miss
		// logs a warning and reads from the back end.
		if (cache.isCached(clz))
		{
			PRMClass[] prmClass = cache.getCachedObject(clz);
			callback.returnItems(prmClass);
		}
		else
		{
			mLogger.warning("PRMClass class is not cached");
			getUnCachedPRMClass(callback);
		}
	}
	
	private static void getUnCachedPRMClass(IteratorCallback<PRMClass> callback)
	{
		getUnCachedPRMClass(callback, false);
	}
	
	/**
	 * modifyCache only selects which CLPRClass path the constructor takes. Any exception,
	 * including one thrown by the constructor, is wrapped as CIM_ERR_FAILED, and done is called on
	 * both the success and the failure path.
	 */
	private static void getUnCachedPRMClass(IteratorCallback<PRMClass> callback, boolean modifyCache)
	{
		try
		{
			Robj_interface_RJiPRMClass prmClass = RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject().getPRMClass();
			PRMClass ret = new PRMClass(prmClass,  modifyCache);
			callback.returnItem(ret);
			callback.done();
		}
		catch (Exception e)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
			callback.done();
		}
	}
	
	/**
	 * Runs getPRMClass with a FindMethodCallbackHandler and returns the value it collected. Any
	 * exception, including a WBEMException, is rethrown wrapped as a new CIM_ERR_FAILED.
	 */
	public static final PRMClass find() throws WBEMException
	{
		PRMClass ret = null;
		
		try
		{
			FindMethodCallbackHandler<PRMClass> callback = new FindMethodCallbackHandler<PRMClass>();
			getPRMClass(callback);
			ret = callback.getReturnValue();
		}
		catch (Exception e)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			throw we;
		}
		
		return ret;

	}
	
	public static void cache(RMIObjectMapping rmiMapping) throws WBEMException
	{
		HitachiCacheInterface cache =
			rmiMapping.getRMIObject().smisGetHitachiCacheIF();	
		// Double-checked load: the outer check avoids taking the lock once data is cached, and the
		// check inside the lock stops two threads that both saw a miss from loading twice.
		if (cache.isCached(clz) == false)
		{
			synchronized (PRMClass.class)
			{
				if (cache.isCached(clz) == false)
				{
					CommonClassAsList<PRMClass> callback = new CommonClassAsList<PRMClass>();
					getUnCachedPRMClass(callback);
					List<PRMClass> prmClasses = callback.getReturnValue();
					callback = null;
					HashMap<String, List<PRMClass>> map = new HashMap<String, List<PRMClass>>(); 
					CacheLib.addDataToCache(map, prmClasses, clz, rmiMapping.getSerialNumber());
				}
				else
				{
					Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
					logger.fine("PRMClass is already in the cache");					
				}
			}
		}
		else
		{
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			logger.warning("PRMClass is already in the cache");
		}	    
	}
	
	public static void modifyCachedPRMClass(List<PRMClass> added, List<PRMClass> removed, String serialNumber) throws WBEMException
	{
        Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		
		try
		{
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
			HitachiCacheInterface cache =
				rmiObj.smisGetHitachiCacheIF();
        	PRMClass[] prmClasses = cache.getCachedObject(null, clz);
        	logger.info("Found " + ((prmClasses != null) ? prmClasses.length : "none") + " cached PRMClass");	        	
			
			CommonClassAsList<PRMClass> callback = new CommonClassAsList<PRMClass>();
			getUnCachedPRMClass(callback, true);
			List<PRMClass> newPRMClass = callback.getReturnValue();
			callback = null;
			logger.info("Found " + ((newPRMClass != null) ? newPRMClass.size() : "none") + " PRMClass on back end");	        				

			// With nothing cached this list is empty, so every item fetched from the back end
			// counts as added and nothing counts as removed.
			List<PRMClass> cachedList = (prmClasses != null) ? Arrays.asList(prmClasses) : new ArrayList<PRMClass>(0);
			List<PRMClass> newList = new ArrayList<PRMClass>(newPRMClass);
			// added becomes new minus cached and removed becomes cached minus new, compared with
			// equals over all seven fields. Example: cached {A}, fetched {B} where only the DCR
			// extent maximum differs gives added {B} and removed {A}. removed is cleared first,
			// but added keeps whatever the caller already put in it.
			added.addAll(newList);
			added.removeAll(cachedList);
			removed.clear();
			removed.addAll(cachedList);
			removed.removeAll(newList);
            logger.info("Found that " + removed.size() + " PRMClass have been removed");	 	
            
            // now update the cache
            HashMap<String, List<PRMClass>> prmClassMap = new HashMap<String, List<PRMClass>>(); 
			// Additions are applied before removals, and the same map is cleared so it can be
			// reused for the removal call.
			CacheLib.addDataToCache(prmClassMap, added, clz, serialNumber);
        	prmClassMap.clear();
        	removeItemsFromMap(prmClassMap, removed, serialNumber);
		}
		catch (WBEMException we)
		{
			// A WBEMException is rethrown unchanged; only other throwables are wrapped with a
			// failure message.
			throw we;
		}
		catch (Throwable t)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to modify PRMClass in cache" + t, null, t);
		}
		
		logger.info("Done modifiying cached PRMClass");
	}
	
	private static void removeItemsFromMap(HashMap<String, List<PRMClass>> pathMap, List<PRMClass> theList, String serialNumber) throws WBEMException
	{
		CacheLib.removeDataFromCache(pathMap, theList.toArray(new PRMClass[theList.size()]), clz, serialNumber);
	}

	/**
	 * Copies the seven values from the remote object, then passes its CLPR object at index 0 on.
	 * With modifyCache true, the serial number comes from the embedded mapping, not from the
	 * serial number given to modifyCachedPRMClass.
	 */
	private PRMClass(Robj_interface_RJiPRMClass data, boolean modifyCache) throws WBEMException {
        this.mCLPRMax = data.getSCLPRMax();
        this.mCacheAllocationUnit = data.getICacheAllocationUnit();
        this.mCacheUpperLimit = data.getICacheUpperLimit();
        this.mCacheLowerLimit = data.getICacheLowerLimit();
        this.mDCRAllocationUnit = data.getIDCRAllocationUnit();
        this.mDCRExtentMax = data.getIDCRExtentMax();
        this.mDCRUpperLimit = data.getIDCRUpperLimit();
        if (modifyCache == false)
        {
        	CLPRClass.processCLPRs(data.getObjCLPRClass(0));
        }
        else
        {
        	CLPRClass.modifyCacheCLPRClass(data.getObjCLPRClass(0), RMIObjectMapping.getEmbeddedRMIObjectMapping().getSerialNumber());
        }
    }

    /**
     * Value equality over all seven limit fields; modifyCachedPRMClass relies on it in removeAll
     * to tell added items from removed ones.
     */
    @Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PRMClass other = (PRMClass)obj;
		if (mCLPRMax != other.mCLPRMax)
			return false;
		if (mCacheAllocationUnit != other.mCacheAllocationUnit)
			return false;
		if (mCacheLowerLimit != other.mCacheLowerLimit)
			return false;
		if (mCacheUpperLimit != other.mCacheUpperLimit)
			return false;
		if (mDCRAllocationUnit != other.mDCRAllocationUnit)
			return false;
		if (mDCRExtentMax != other.mDCRExtentMax)
			return false;
		if (mDCRUpperLimit != other.mDCRUpperLimit)
			return false;
		return true;
	}

	public int getCacheAllocationUnit()
	{
		return mCacheAllocationUnit;
	}

	public int getCacheLowerLimit()
	{
		return mCacheLowerLimit;
	}

	public int getCacheUpperLimit()
	{
		return mCacheUpperLimit;
	}

	public short getCLPRMax()
	{
		return mCLPRMax;
	}

	public int getDCRAllocationUnit()
	{
		return mDCRAllocationUnit;
	}

	public int getDCRExtentMax()
	{
		return mDCRExtentMax;
	}

	public int getDCRUpperLimit()
	{
		return mDCRUpperLimit;
	}

	@Override
	public int hashCode()
	{
		// Uses the same seven fields as equals, so equal instances hash alike; the short field is
		// widened to int before it is mixed in.
		final int prime = 31;
		int result = 1;
		result = prime * result + mCLPRMax;
		result = prime * result + mCacheAllocationUnit;
		result = prime * result + mCacheLowerLimit;
		result = prime * result + mCacheUpperLimit;
		result = prime * result + mDCRAllocationUnit;
		result = prime * result + mDCRExtentMax;
		result = prime * result + mDCRUpperLimit;
		return result;
	}

	@Override
	public String toString()
	{
		return "PRMClass [mCLPRMax=" + mCLPRMax + ", mCacheAllocationUnit="
				+ mCacheAllocationUnit + ", mCacheUpperLimit="
				+ mCacheUpperLimit + ", mCacheLowerLimit=" + mCacheLowerLimit
				+ ", mDCRAllocationUnit=" + mDCRAllocationUnit
				+ ", mDCRExtentMax=" + mDCRExtentMax + ", mDCRUpperLimit="
				+ mDCRUpperLimit + "]";
	}	

}
