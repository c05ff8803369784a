package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDateTimeAbsolute;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_MRCFgetQSPairInfo_IN;
import lanvivan.common.Robj_interface_MRCFgetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFgetQSPairLdev2;
import lanvivan.common.Robj_interface_MRCFgetQSPairParam;
import lanvivan.common.Robj_interface_MRCFgetQSPairStatus2;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * Class that will contain interesting information about Snapshot Information.
 * It can be sorted by serial number, then pool ID, then S_VOL, then P_VOL.
 * <p>Note: When adding any getter, it must be added to
 * {@link SnapshotInfo#copySnapshotInfo(SnapshotInfo)} and
 * {@link SnapshotInfo#hashCode()}
 */
public class SnapshotInfo implements Serializable, Comparable<SnapshotInfo>
{

	/**
	 * <p>Represents a simple worker thread that will process
	 * an individual ldev and return the resulting SnapshotInfo
	 * through the callback.
	 */
	private static class WorkerThread implements Task
	{

		private final IteratorCallback<SnapshotInfo> callback;
		private final TaskProcessor theTask;
		private final Robj_interface_MRCFgetQSPairLdev2 qsPair;
		private final short poolID;
		private final String serialNum;
		private final String pVolDN;

		protected WorkerThread(String serial,
				IteratorCallback<SnapshotInfo> callback,
				TaskProcessor theTask,
				Robj_interface_MRCFgetQSPairLdev2 qsPair,
				short poolID, String pVolDN)
		{
			this.serialNum = serial;
			this.callback = callback;
			this.theTask = theTask;
			this.qsPair = qsPair;
			this.poolID = poolID;
			this.pVolDN = pVolDN;
		}

		@Override
		public void doTask()
		{
			try
			{
				// Once a worker has failed, the workers still queued do nothing. They still reach
				// the finally block, so the count still reaches zero.
				if(!theTask.shouldStop())
				{
					if(0 == this.qsPair.getSVolAtrb())
					{
						// no S_VOL attribute -- skip it
						return;
					}
					// A poolID of -1 means no pool filter; otherwise pairs in other pools are
					// dropped here.
					if(-1!=poolID && poolID!=qsPair.getSPoolId())
					{
						return;
					}

					SnapshotInfo si = new SnapshotInfo(this.serialNum,
						this.qsPair);
					// When a P_VOL is asked for, only its pairs are kept.
					if(null!=pVolDN && !pVolDN.equals(si.getPVolDNString()))
					{
						return;
					}
					this.callback.returnItem(si);
				}
			}
			catch(Exception e)
			{
				WBEMException we;

				if(e instanceof WBEMException)
				{
					we = (WBEMException)e;
				}
				else
				{
					we = new WBEMException(
						WBEMException.CIM_ERR_FAILED,
						"Exception while processing PairData",
						null,
						e);
				}

				// The error goes to the callback before the stop flag is set, so workers already
				// past the check above may still return items.
				this.callback.exceptionOccurred(we);

				// We are going to stop everything
				// at first sight of trouble.
				this.theTask.setStop(true);
			}
			finally
			{
				// Every worker counts down here, including ones that skipped their pair, were
				// stopped or failed. Only the worker that brings the count below one tells the
				// callback that all results are in.
				int counter = this.theTask.taskDone();
				if (counter < 1)
				{
					// We are done here
					this.callback.done();
				}
			}
		}

	}

	/**
	 * Key under which all SnapshotInfo objects are put
	 * into the cache map
	 */
	private static final String clzName =
		SnapshotInfo[].class.getName();
	
	/*
	 * Class used as the cache key for this data
	 */
	private static final Class<SnapshotInfo[]> clz = SnapshotInfo[].class;

	/**
	 * Class serial version number (saved to disk
	 * and loaded from disk)
	 */
	private static final long serialVersionUID = 48999381550898438L;
	

	/**
	 * The external side of the snap shot target
	 */
	private DeviceNumber mPVol;

	/**
	 * The internal side of the snap shot pair
	 */
	private DeviceNumber mSVol;

	/**
	 * The pair status of the snapshot pairing
	 * I_Pair_Status
	 */
	private int mPairStatus;

	/**
	 * The pool id (S_POOL_ID)
	 */
	private short mPoolID;

	/**
	 * S_MU_NO
	 */
	private short muNum;

	/**
	 * S_SVOL_ATRB
	 */
	private short mSVolAtrb;

	/**
	 * L_SVOL_USED_POOL
	 */
	private long mSVolUsedPool;

	/**
	 * L_PVOL_USED_POOL
	 */
	private long mPVolUsedPool;

	/**
	 * S_CTG_ID
	 */
	private short mCtgID;

	/**
	 * S_PAIR_KIND
	 */
	private short mPairKind;

	/**
	 * S_PAIR_RATE
	 */
	private short mPairRate;

	/**
	 * S_POOL_STATUS
	 */
	private short mPoolStatus;

	/**
	 * S_SVOL_HIDE
	 */
	private short mSVolHide;

	/**
	 * S_WRITE_HIST
	 */
	private short mWriteHist;

	/**
	 * Date
	 */
	private CIMDateTimeAbsolute mSnapshotDate;

	/**
	 * Serial Number of the device that we belong to.
	 */
	private String serialNumber;

	/**
	 * <p>
	 * Adds the specified SnapshotInfo to the Map that can be put
	 * into cache, indexed by class name, P_VOL, S_VOL and pool ID.
	 * 
	 * @param si the SnapshotInfo to add to the map
	 * @param siMap the Map to add it to
	 */
	private static void addSnapshotInfo2Map(final SnapshotInfo si,
			AbstractMap<String, List<SnapshotInfo>> siMap)
	{
		// Each entry is stored under four keys: the class name key that holds every entry, its
		// P_VOL string, its S_VOL string and its pool ID. The lookups in getSnapshotInfo build
		// their keys with the same CacheLib methods, so both places must change together.
		CacheLib.addToMap(siMap, clzName, si);

		String key = CacheLib.getPairDataByPVol(si.getPVolDNString());
		CacheLib.addToMap(siMap, key, si);

		key = CacheLib.getPairDataBySVol(si.getSVolDNString());
		CacheLib.addToMap(siMap, key, si);

		key = CacheLib.getPairDataByPoolID(si.getPoolID());
		CacheLib.addToMap(siMap, key, si);
				
	}
	
	/**
	 *<p>Loads all SnapshotInfo into cache indexed by their properties
	 *<p>PVolDNString
	 *<p>SVolDNString
	 *<p>S_POOL_ID
	 *  
	 * @param mapping RMIObjectMapping for the device we are looking for
	 * 
	 * @throws WBEMException 
	 */
	public static void cache(final RMIObjectMapping mapping)
			throws WBEMException, RemoteException,
				GetRmiException, SANRmiException
	{
		RMIObjectCache rmiObj = mapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

		// The unsynchronized check skips the lock once the data is cached. The second check inside
		// the lock stops two threads from loading the same data twice. The lock is on the class,
		// so loads for different arrays also run one at a time.
		if (!cache.isCached(clz))
		{
			synchronized(SnapshotInfo.class)
			{
				if(!cache.isCached(clz))
				{
					// With poolID -1 and neither a device list nor an LDEV array, every LDEV of
					// the array is read.
					CommonClassAsList<SnapshotInfo> callback =
						new CommonClassAsList<SnapshotInfo>();	

					/*
					 * Avoid recursively calling one of these methods
					 * use getUncachedSnapshotInfo as it does not check
					 * the cache
					 */
					getUncachedSnapshotInfo(rmiObj, callback,
							(short) -1,
							null, null, false);

					List<SnapshotInfo> sis = callback.getReturnValue();
					
					callback = null;
					
					ConcurrentHashMap<String, List<SnapshotInfo>> siMap =
						new ConcurrentHashMap<String, List<SnapshotInfo>>();
					
					for(SnapshotInfo si: sis)
					{
						addSnapshotInfo2Map(si, siMap);
					}
	
					CacheLib.addDataToCache(siMap, sis, clz,
							mapping.getSerialNumber());
				}
				else
				{
					// Reached when another thread filled the cache while this one waited for the
					// lock.
					Logger logger = Logger.getLogger(
						ProviderConstants.cacheLoggerName);
					logger.log(Level.WARNING,
						"PairData was cached in {0}",
						mapping.getSerialNumber());
				}
			}
					
		}
		else
		{
			Logger logger = Logger.getLogger(
					ProviderConstants.cacheLoggerName);
			logger.log(Level.WARNING,
				"PairData is already in cache {0}",
				mapping.getSerialNumber());
		}
	}

	/**
	 * <p>Attempt to find the SnapshotInfo for the specified
	 * S_VOL device number.
	 * 
	 * @param sVol the S_VOL device number of interest
	 * 
	 * @return the SnapshotInfo that belongs to the
	 * specified device number, or null
	 * @throws WBEMException 
	 */
	public static SnapshotInfo find(final DeviceNumber sVol) throws WBEMException
	{
		SnapshotInfo ret = null;
		if(null!=sVol)
		{
			// WBEMExceptions pass through unchanged; anything else, including Errors, is wrapped
			// as CIM_ERR_FAILED.
			try
			{
				RMIObjectMapping rmiMap = RMIObjectMapping.getRMIObjectMapping(sVol.getSerialNumber());
				RMIObjectCache rmiObj = rmiMap.getRMIObject();
		
				FindMethodCallbackHandler<SnapshotInfo> callback = 
					new FindMethodCallbackHandler<SnapshotInfo>();
				// sVol is looked up as an S_VOL on the array named by its own serial number.
				getSnapshotInfo(rmiObj, callback, (short) -1, sVol, true);
		
				ret = callback.getReturnValue();
			}
			catch(WBEMException we)
			{
				throw we;
			}
			catch(Throwable e)
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			}
		}
		return ret;
	}

	/**
	 * Gets all Pair information
	 * 
	 * @param rmiObj RMI Object to use for the RMI call.
	 * Can be null if the RMIObjectCache for the
	 * providers is to be used
	 * @param callback used to send information back to which ever
	 * thread made the call
	 * @throws WBEMException 
	 */
	public static void getAllSnapshotInfo(RMIObjectCache rmiObj,
		IteratorCallback<SnapshotInfo> callback)
			throws WBEMException
	{
		getSnapshotInfo(rmiObj, callback,
				(short) -1, null, true);
	}

	/**
	 * <p>Gets Snapshot information from every known device.
	 * 
	 * @param poolID if this is not -1
	 * then only SnapshotInfo with this pool ID is returned
	 * @param dn if this is not NULL then the SnapshotInfo
	 * with this device number is returned
	 * 
	 * @throws WBEMException 
	 */
	private static void getSnapshotInfo(
	        IteratorCallback<SnapshotInfo> callback,
			short poolID,
			DeviceNumber dn,
			boolean isSVols)
				throws WBEMException
	{
		Collection<RMIObjectMapping> mappings =
			RMIObjectMapping.getAllRMIObjectMappings();
		RMIObjectCache rmiObj;

		for (RMIObjectMapping mapObj: mappings)
		{
			if(null!=mapObj)
			{
				rmiObj = mapObj.getRMIObject();
		
				getSnapshotInfo(rmiObj, callback, poolID, dn, isSVols);
				
			}
			else
			{
				Logger logger =
					Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the objects returned from getAllMappings is null");
			}
		}
	}

	/**
	 * <p>Gets all Snapshot information specified by the list
	 * of Device numbers that are either p-vols or s-vols for Snapshot information
	 * 
	 * @param vVolDNList device numbers of the virtual volumes to find snapshot information for
	 * @param isSVols indicator to what type of volume the given device numbers are, TRUE -
	 * they are s-vols, FALSE - they are p-vols
	 * @return SnapshotInfo information for the given virtual volumes
	 * 
	 * @throws WBEMException 
	 */
	public static SnapshotInfo[] getSnapshotInfo(List<DeviceNumber> vVolDNList, boolean isSVols) throws WBEMException
	{
		List<SnapshotInfo> retSnapshotList = new ArrayList<SnapshotInfo>();

		// Null or empty input yields an empty array without contacting any array.
		if ((null != vVolDNList) && !vVolDNList.isEmpty()) {

			/*
			 * Initialize the RMIObjectCache and collection
			 * that holds the DeviceNumbers of the
			 * P-VOLS and S_VOLS (based on isSVols)
			 */
			RMIObjectCache rmiObj = null;
			Set<String> vVolMap = new HashSet<String>();
			// The array to query is taken from the first entry's serial number only. The other
			// entries just add their DN strings to the match set.
			for (DeviceNumber dnVVol : vVolDNList) {
				if (null == rmiObj) {
					RMIObjectMapping rmiMap = RMIObjectMapping.getRMIObjectMapping(dnVVol.getSerialNumber());
					rmiObj = rmiMap.getRMIObject();
				}
				vVolMap.add(dnVVol.getDNAsString());
			}

			// Reached when the mapping for the first entry has no RMI object.
			if (null == rmiObj) {
				throw new WBEMException("Unable to ascertain the device ID");
			}

			CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
			// All pairs of that array are fetched and then filtered here by DN string, against
			// either the S_VOL or the P_VOL.
			getSnapshotInfo(rmiObj, callback, (short) -1, null, isSVols);
			List<SnapshotInfo> snapshotList = callback.getReturnValue();
			for (SnapshotInfo snapshotInfo : snapshotList) {
				// match against the S-VOL or the P-VOL depending on isSVols
				String snapshotVVol = (isSVols) ? snapshotInfo.getSVolDNString() : snapshotInfo.getPVolDNString();
				if (vVolMap.contains(snapshotVVol)) {
					retSnapshotList.add(snapshotInfo);
				}
			}
		}
		return retSnapshotList.toArray(new SnapshotInfo[retSnapshotList.size()]);
	}

	/**
	 * <p>Gets all Snapshot information that belongs to
	 * the provided virtual volume (either P-VOL or S-VOL)
	 * 
	 * @param vVol device number of the virtual volume to find snapshot information for
	 * @param isSVols indicator to what type of volume the given vVol is, TRUE -
	 * the provided vVol is an s-vol, FALSE - the provided vVol is a p-vol
	 * 
	 * @throws WBEMException 
	 */
	public static void getSnapshotInfo(RMIObjectCache rmiObj,
			IteratorCallback<SnapshotInfo> callback,
			DeviceNumber vVol, boolean isSVols) throws WBEMException
	{
		getSnapshotInfo(rmiObj, callback, (short) -1, vVol, isSVols);
	}


	/**
	 * Get Snapshot info with only pool id. 
	 * @param poolID
	 * @throws WBEMException 
	 * 
	 */
	public static void getSnapshotInfo(RMIObjectCache rmiObj,
			IteratorCallback<SnapshotInfo> callback, short poolID, boolean isSVol)
			throws WBEMException
	{
		getSnapshotInfo(rmiObj, callback, poolID, null, isSVol);
	}

	/**
	 * Method will get Snapshot info for the device number
	 * with the specified ID.
	 * 
	 * @throws WBEMException 
	 */
	public static void getSnapshotInfo(RMIObjectCache rmiObj,
	        IteratorCallback<SnapshotInfo> callback,
			String dnIDStr, boolean isSVols)
			throws WBEMException
	{
		// Both the RMI object and the ID are required. An ID with no matching DeviceNumber on that
		// array fails as CIM_ERR_NOT_FOUND.
		if((null!=rmiObj) && (null!=dnIDStr))
		{
			DeviceNumber vVol = DeviceNumber.find(dnIDStr, rmiObj);
			if(null==vVol)
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
						"No DeviceNumber with ID: "
						+ dnIDStr
						+ " on "
						+ rmiObj.getSMISMappingContainer().getSerialNumber());
			}
			
			getSnapshotInfo(rmiObj, callback,
					(short) -1, vVol, isSVols);
		}
		else
		{
			throw new WBEMException("Must pass in both RMIObjectCache and Device Number ID");
		}
	}

	/**
	 * Method will get Snapshot info for a specified pool id
	 * and/or for a specified device number
	 * 
	 * @param poolID if this is not -1
	 * then only SnapshotInfo with this pool ID is returned
	 * @param dn if this is not NULL then the SnapshotInfo
	 * with this device number is returned
	 * @throws WBEMException 
	 */
	public static void getSnapshotInfo(RMIObjectCache rmiObj,
			IteratorCallback<SnapshotInfo> callback,
			short poolID,
			DeviceNumber dn, boolean isSVols)
			throws WBEMException
	{
		// Errors never leave this method as exceptions. They reach the caller only through
		// exceptionOccurred. Every path ends the callback: the cached items, done when none are
		// cached, or the workers of the uncached read once all have returned their pairs.
		try
		{
			// A null rmiObj fans out to every known array through the overload that walks all
			// mappings.
			if(null==rmiObj)
			{
				getSnapshotInfo(callback, poolID, dn, isSVols);
				callback.done();
				return;
			}

			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			
			if(cache.isCached(clz))
			{
				// Key to use when putting in or removing from cache
				String key = null;

				// A pool ID takes precedence over dn when both are given, and isSVols decides
				// whether dn is looked up under its S_VOL or its P_VOL key.
				if(-1!=poolID)
				{
					key = CacheLib.getPairDataByPoolID(poolID);
				}
				else if(null!=dn)
				{
					if(isSVols)
					{
						key = CacheLib.getPairDataBySVol(dn.getDNAsString());	
					}
					else
					{
						key = CacheLib.getPairDataByPVol(dn.getDNAsString());
					}
				}
				
				SnapshotInfo[] sis =
					cache.getCachedObject(key, clz);

				if(null!=sis)
				{
					callback.returnItems(sis);
					sis=null;
				}
				else
				{
					logger.log(Level.INFO,
						"No PairData in {0} that have key {1} ",
						new Object[]{
							rmiObj.getSMISMappingContainer().getSerialNumber(),
							key});
					callback.done();
				}
			}
			else
			{
				logger.log(Level.WARNING, 
					"getPairData: PairData is not cached for {0}" +
					", this is a serious performance issue",
					rmiObj.getSMISMappingContainer().getSerialNumber());


				// Without cached data the backend is queried directly, and dn is passed on as a
				// one-element list.
				List<DeviceNumber> dnList = null;
				if(null!=dn)
				{
					dnList = new ArrayList<DeviceNumber>(1);
					dnList.add(dn);
				}

				getUncachedSnapshotInfo(rmiObj, callback, poolID,
						dnList, null, isSVols);
			}
		}
		catch(WBEMException we)
		{
			// Report the trouble through the callback
			callback.exceptionOccurred(we);
		}
		catch(Throwable e)
		{
			/* 
			 * Report the root cause of the exception
			 */
			Throwable t= e;
			// Non-WBEM failures are reported with their innermost cause, so the message names the
			// original error rather than a wrapper.
			while(null!=t.getCause())
			{
				t=t.getCause();
			}
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					t.toString(),
					null,
					t);

			callback.exceptionOccurred(we);
		}
	}

	/**
	 * <p>Helper function to look for pairs of
	 * interest that are S-VOLs that are not
	 * associated with a P-vol.
	 * <p>If the specified DeviceNumber is null
	 * then false is returned.
	 * 
	 * @param svolDN the DeviceNumber to see if it is an unpaired pair
	 * 
	 * @throws WBEMException
	 */
	public static boolean isUnpairedSVol(final DeviceNumber svolDN)
			throws WBEMException
	{
		boolean ret = false;

		if(null!=svolDN)
		{
			CommonClassAsList<SnapshotInfo> callback =
				new CommonClassAsList<SnapshotInfo>();
			// Without an RMI object this searches every known array.
			getSnapshotInfo(callback,
				(short) -1,
				svolDN,
				true);

			List<SnapshotInfo> listSnapshotInfo =
				callback.getReturnValue();

			callback=null;			
			// An S_VOL counts as unpaired when no pair record exists for it or when the first
			// record has pair status 0. A null device number gives false without any lookup.
			if(listSnapshotInfo.isEmpty() || 
					listSnapshotInfo.get(0).mPairStatus == 0)
			{
				ret = true;
			}
		}
		
		return ret;
	}

	/**
	 * <p>attempts to modify information in cache.
	 *
	 * @param ldevIndexArray - LDEV's to check for changes
	 * @param changedCUs the cu numbers of changes that have been applied to the array
	 * @param added receives the objects that were added to cache
	 * @param modified receives the original values of objects that were updated in cache
	 * @param removed receives the objects that were removed from cache
	 * @param serialNum The serial number of the device whose cache is modified
	 * @throws WBEMException 
	 * 
	 */
	public static void modifyCache(Robj_interface_RJiLDEVIndex[] ldevIndexArray,
			Set<Short> changedCUs,
			List<SnapshotInfo> added, List<SnapshotInfo> modified,
			List<SnapshotInfo> removed,
			String serialNum)
			throws WBEMException
	{
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		// Every list and the serial number must be supplied and at least one CU must have changed.
		// Otherwise the call fails before anything is read.
		if(null==ldevIndexArray || null==changedCUs || changedCUs.size() < 1 ||
				null==added || null==modified || null==removed ||
				null==serialNum)
		{
			String msg = String.format(
				"A passed in paremeter is null or the changedCU size is less then 1\n" +
				"ldevIndexArray  is %s null, changedCUs %s, added is %s null, modified is %s null, removed is %s null, serialNum %s null",
				(null==ldevIndexArray)?"":"not",
				(null==changedCUs)?"is null":"has " + changedCUs.size() + " elements",
				(null==added)?"":"not",
				(null==modified)?"":"not",
				(null==removed)?"":"not",
				(null==serialNum)?"":"not");
			throw new WBEMException(msg);
		}

		logger.log(Level.INFO,
			"SnapshotInfo processing {0} potentially modified LDEVs on {1}",
			new Object[]{ldevIndexArray.length, serialNum});

		RMIObjectMapping rmiMap = RMIObjectMapping.getRMIObjectMapping(serialNum);
		RMIObjectCache rmiObj = rmiMap.getRMIObject();
				
		CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
		getAllSnapshotInfo(rmiObj, callback);
		// Every entry currently known for this array, taken from the cache when it is loaded and
		// otherwise read from the backend.
		LinkedList<SnapshotInfo> cached = callback.getReturnValue();

		callback = null;
		
		// Sort them
		Collections.sort(cached);
				
		logger.log(Level.FINE, "Found {0} cached SnapshotInfo(s)", cached.size());
					
		callback = new CommonClassAsList<SnapshotInfo>();
		try
		{
			getUncachedSnapshotInfo(rmiObj, callback, (short)-1, null, ldevIndexArray, true);
		}
		catch(RemoteException e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "RemoteException getting LDEV info: " + e, null, e);
		}
		catch(SANRmiException e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "SANRmiException getting LDEV info: " + e.getErrMsgEn(), null, e);
		}

		List<SnapshotInfo> uncached = callback.getReturnValue();
		
		callback = null;
		
		// Order them for the binary search below
		Collections.sort(uncached);

		logger.log(Level.FINE, "Found {0} SnapshotInfo(s) on backend", uncached.size());

		SnapshotInfo cachedSI;
		// Each cached entry is matched to a backend entry by compareTo, that is by serial number,
		// pool ID, S_VOL and P_VOL. A match takes the backend entry out of uncached, so whatever
		// is left in uncached after the loop is treated as new and added. A pair whose pool ID
		// changed no longer matches, so it shows up as added, and also as removed when its S_VOL
		// CU is in changedCUs, rather than as modified.
		while(null!=(cachedSI = cached.poll()))
		{
			int idx = Collections.binarySearch(uncached, cachedSI);
			if(idx >= 0)
			{
				SnapshotInfo unCachedSI = uncached.remove(idx);
				// compareTo only looks at the key fields while equals compares every field, so a
				// difference here means some other value changed on the backend.
				if(!unCachedSI.equals(cachedSI))
				{
					// SnapshotInfo has been modified

					// Create a copy
					SnapshotInfo origSI = new SnapshotInfo(cachedSI);
					// The copy keeps the old values for the caller, because cachedSI itself is
					// overwritten with the backend values just below.
					modified.add(origSI);
					
					// change the fields
					cachedSI.copySnapshotInfo(unCachedSI);
				}
				
			}
			else
			{
				// A cached entry missing from the backend is removed only when its S_VOL lies in
				// one of the changed CUs. Entries in other CUs are kept even though the backend
				// did not return them.
				if(changedCUs.contains(cachedSI.getSVol().getCu()))
				{
					removed.add(cachedSI);
				}
			}
		}

		logger.log(Level.INFO, "Modified {0} SnapshotInfos in cache", modified.size());
		logger.log(Level.INFO, "Removing {0} SnapshotInfos from cache", removed.size());

		HashMap<String,List<SnapshotInfo>> siMap =
			new HashMap<String, List<SnapshotInfo>>();

		if(removed.size() > 0)
		{
			for(SnapshotInfo remSI: removed)
			{
				addSnapshotInfo2Map(remSI, siMap);
			}
			CacheLib.removeDataFromCache(siMap, 
						removed.toArray(new SnapshotInfo[removed.size()]), clz,
						serialNum);
		}

		logger.log(Level.INFO, "Adding {0} SnapshotInfos in to cache", uncached.size());

		if (uncached.size() > 0)
		{
			added.addAll(uncached);
			// The same map is reused for the additions, so the removal keys are cleared first.
			siMap.clear();
			for(SnapshotInfo si: uncached)
			{
				addSnapshotInfo2Map(si, siMap);
			}
			CacheLib.addDataToCache(siMap, uncached, clz, serialNum);
		}
		logger.log(Level.INFO, "Done processing SnapshotInfos for {0}", serialNum);
	}


	/**
	 * <p>Reads the Snapshot information from the device without
	 * using the cache.  If poolID is not -1,
	 * then only that pool ID information is returned.
	 * 
	 * @param poolID the poolID to check
	 * @param ldevIndexArray the list of LDEVs to check or null
	 * if every device is to be checked
	 * 
	 * @throws WBEMException
	 * @throws SANRmiException 
	 * @throws RemoteException 
	 */
	private static void getUncachedSnapshotInfo(RMIObjectCache rmiObj,
			IteratorCallback<SnapshotInfo> callback,
			short poolID,
			List<DeviceNumber> dnList,
			Robj_interface_RJiLDEVIndex[] ldevIndexArray,
			boolean isSVols)
			throws WBEMException, RemoteException, SANRmiException
	{
		
		Robj_interface_MRCFgetQSPairParam getQSPairParam = 
			(Robj_interface_MRCFgetQSPairParam)rmiObj.smisCreateHitachiRMIObj(
					RMIObjectCache.creationObjects.MRCFGETQSPAIRPARAM);

		List<? extends BaseDeviceNumber> dns = null;

		// The backend is asked by S_VOL, so a P_VOL's pairs are found among every LDEV's.
		if((null!=dnList && isSVols) || null!=ldevIndexArray)
		{
			if(null!=dnList)
			{
				dns = dnList;
			}
		}
		else
		{
			ldevIndexArray = rmiObj.getLDEVIndex();
		}

		// A device list, when set, replaces the LDEV index array in the query.
		if(null!=dns)
		{
			getQSPairParam.setRobjLDEVIndex(ProviderLibs.deviceNumbersToLDEVIndexArray(rmiObj, dns));
		}
		else
		{
			getQSPairParam.setRobjLDEVIndex(ldevIndexArray);
		}

		getQSPairParam.setSVolEnable();


		Robj_interface_MRCFgetQSPairInfo_IN qsPairInfoIn =
			(Robj_interface_MRCFgetQSPairInfo_IN)rmiObj.smisCreateHitachiRMIObj(
					RMIObjectCache.creationObjects.MRCFGETQSPAIRINFO_IN);

		qsPairInfoIn.setQSPairParam(getQSPairParam);

		Robj_interface_MRCFgetQSPairInfo_OUT qsPairInfoOut =
			(Robj_interface_MRCFgetQSPairInfo_OUT)rmiObj.getCmnData(qsPairInfoIn);


		Robj_interface_MRCFgetQSPairStatus2 qsPairStatus =
			(Robj_interface_MRCFgetQSPairStatus2)qsPairInfoOut.getQSPairStatus();
		
		Robj_interface_MRCFgetQSPairLdev2 qsPairLdevs[] = 
			qsPairStatus.getQSPairLdev2();

		
		// Each returned pair gets its own worker. With no pairs no worker would ever call done, so
		// it is called directly below.
		if (qsPairLdevs.length > 0 )
		{
			String serial = rmiObj.getSMISMappingContainer().getSerialNumber();
			TaskProcessor task = new TaskProcessor(
					"PairData - " + serial,
					qsPairLdevs.length);
			
			for (Robj_interface_MRCFgetQSPairLdev2 qsPairLdev : qsPairLdevs)
			{
				// Stops queuing more workers once one has failed.
				if(task.shouldStop())
				{
					callback.done();
					return;
				}
								
				WorkerThread worker = new WorkerThread(serial,
					callback,
					task,
					qsPairLdev,
					poolID, (null==dnList || isSVols) ? null : dnList.get(0).getDNAsString());
				
				task.addTask(worker);
			}
		}
		else
		{
			// No data was found, we are done here
			callback.done();
		}
	}

	private SnapshotInfo(SnapshotInfo other)
	{
		copySnapshotInfo(other);
	}

	private SnapshotInfo(String serialNum,
			Robj_interface_MRCFgetQSPairLdev2 qsPair)
			throws WBEMException
	{
		if(null==qsPair)
		{
			throw new WBEMException("qsPair must have a value.");
		}

		RMIObjectCache rmiObject = 
			RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();

		// The record describes the S_VOL side: its own LDEV index gives the S_VOL and the pair
		// LDEV index gives the P_VOL.
		mPVol = DeviceNumber.find(qsPair.getRobjPairLdevIndex(), rmiObject);
	
		mSVol = DeviceNumber.find(qsPair.getRobjLDEVIndex(), rmiObject);
		// Record the serial number
		this.serialNumber = serialNum;
		
		mPairStatus = qsPair.getIPairStatus();
		mPoolID = qsPair.getSPoolId();
		muNum = qsPair.getSMuNum();
		mSVolAtrb = qsPair.getSVolAtrb();
		mSVolUsedPool = qsPair.getLSVolUsedPool();
		mPVolUsedPool = qsPair.getLPVolUsedPool();
		mCtgID = qsPair.getSCtgId();
		mPairKind = qsPair.getSPairKind();
		mPairRate = qsPair.getSPairRate();
		mPoolStatus = qsPair.getSPoolStatus();
		mSVolHide = qsPair.getSSvolHide();
		mWriteHist = qsPair.getSWriteHist();

		Date qsDate = qsPair.getSnapshotDate();
		if(null!=qsDate)
		{
			// Calendar.getInstance uses the default time zone, so the date is converted in the
			// server's local zone. A missing date stays null, which equals and hashCode both
			// handle.
			Calendar temp = Calendar.getInstance();
			temp.setTime(qsDate);
			
			this.mSnapshotDate =
				new CIMDateTimeAbsolute(temp);
		}
		else
		{
			this.mSnapshotDate = null;
		}
	}

	/**
	 * <p>Compares two SnapshotInfo objects.  Order of sorting
	 * is:
	 * <p>Serial Number
	 * <p>Pool ID
	 * <p>S_VOL
	 * <p>P_VOL
	 * 
	 * @param other the object to compare to this
	 * 
	 * @return 0 if the two are equal, negative if this comes before
	 * other in the sort and positive if it comes after
	 */
	@Override
	public int compareTo(SnapshotInfo other)
	{
		int ret = 0;

		// Serial numbers compare ignoring case. The reference check only skips equalsIgnoreCase
		// when both refer to the same string. Entries with the same serial and pool fall through
		// to S_VOL, then P_VOL.
		if (this.getSerialNumber()!=other.getSerialNumber()
				&& !this.getSerialNumber().equalsIgnoreCase(other.getSerialNumber()))
		{
			ret = this.getSerialNumber().compareToIgnoreCase(other.getSerialNumber());
		}
		else if(this.getPoolID() !=other.getPoolID())
		{
			short thisVal = this.getPoolID(); 
			short otherVal = other.getPoolID();

			// Always -1 or 1 here, since the branch is only taken when the values differ.
			ret = ((thisVal < otherVal)? -1 : ((thisVal == otherVal)? 0 : 1));
		}
		else
		{
			ret = this.mSVol.compareTo(other.getSVol());
			if(0==ret)
			{
				ret = this.mPVol.compareTo(other.getPVol());
			}
		}
		return ret;
	}


	/**
	 * <p>Method will copy all fields from the other SnapshotInfo
	 * to this.
	 * 
	 * @param other the other SnapshotInfo to copy information from
	 */
	private void copySnapshotInfo(final SnapshotInfo other)
	{
		// Object fields are copied by reference, so the copy shares its DeviceNumber and date
		// instances with other. A new field must be added here, in equals and in hashCode, or
		// modifyCache will miss or lose changes to it.
		this.serialNumber = other.serialNumber;
		this.mPairStatus = other.getPairStatus();
		this.mPoolID = other.getPoolID();
		this.mSVol = other.getSVol();
		this.mPVol = other.getPVol();
		this.muNum = other.getMuNum();
		this.mSVolAtrb = other.getSVolAtrb();
		this.mSVolUsedPool = other.getSVolUsedPool();
		this.mPVolUsedPool = other.getPVolUsedPool();
		this.mCtgID = other.getCtgID();
		this.mPairKind = other.getPairKind();
		this.mPairRate = other.getPairRate();
		this.mPoolStatus = other.getPoolStatus();
		this.mSVolHide = other.getSVolHide();
		this.mWriteHist = other.getWriteHist();
		this.mSnapshotDate = other.getSnapshotDate();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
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
		SnapshotInfo other = (SnapshotInfo) obj;
		if (mCtgID != other.mCtgID)
			return false;
		if (mPVol == null)
		{
			if (other.mPVol != null)
				return false;
		}
		else if (!mPVol.equals(other.mPVol))
			return false;
		if (mPVolUsedPool != other.mPVolUsedPool)
			return false;
		if (mPairKind != other.mPairKind)
			return false;
		if (mPairRate != other.mPairRate)
			return false;
		if (mPairStatus != other.mPairStatus)
			return false;
		if (mPoolID != other.mPoolID)
			return false;
		if (mPoolStatus != other.mPoolStatus)
			return false;
		if (mSVol == null)
		{
			if (other.mSVol != null)
				return false;
		}
		else if (!mSVol.equals(other.mSVol))
			return false;
		if (mSVolAtrb != other.mSVolAtrb)
			return false;
		if (mSVolHide != other.mSVolHide)
			return false;
		if (mSVolUsedPool != other.mSVolUsedPool)
			return false;
		if (mSnapshotDate == null)
		{
			if (other.mSnapshotDate != null)
				return false;
		}
		else if (!mSnapshotDate.equals(other.mSnapshotDate))
			return false;
		if (mWriteHist != other.mWriteHist)
			return false;
		if (muNum != other.muNum)
			return false;
		if (serialNumber == null)
		{
			if (other.serialNumber != null)
				return false;
		}
		else if (!serialNumber.equals(other.serialNumber))
			return false;
		return true;
	}

	/**
	 * @return the mCtgID
	 */
	public short getCtgID()
	{
		return mCtgID;
	}

	/**
	 * @return the muNum
	 */
	public short getMuNum()
	{
		return muNum;
	}

	/**
	 * @return the mPairKind
	 */
	public short getPairKind()
	{
		return mPairKind;
	}

	/**
	 * @return the mPairRate
	 */
	public short getPairRate()
	{
		return mPairRate;
	}

	/**
	 * @return the mPairStatus
	 */
	public int getPairStatus()
	{
		return mPairStatus;
	}

	/**
	 * @return the mPoolID
	 */
	public short getPoolID()
	{
		return mPoolID;
	}

	/**
	 * @return the mPoolStatus
	 */
	public short getPoolStatus()
	{
		return mPoolStatus;
	}

	/**
	 * @return the mPVol
	 */
	public DeviceNumber getPVol()
	{
		return mPVol;
	}

	/**
	 * 
	 * @return device number string of the P_VOL
	 */
	public String getPVolDNString() 
	{
		// Null when there is no P_VOL device number.
		String ret = null;
		if(null!=this.mPVol)
		{
			return this.mPVol.getDNAsString();
		}
		return ret;
	}

	/**
	 * @return the mPVolUsedPool
	 */
	public long getPVolUsedPool()
	{
		return mPVolUsedPool;
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber()
	{
		return serialNumber;
	}

	/**
	 * @return the mSnapshotDate
	 */
	public CIMDateTimeAbsolute getSnapshotDate()
	{
		return mSnapshotDate;
	}

	/**
	 * @return the mSVol
	 */
	public DeviceNumber getSVol()
	{
		return mSVol;
	}

	/**
	 * @return the mSVolAtrb
	 */
	public short getSVolAtrb()
	{
		return mSVolAtrb;
	}

	/**
	 * 
	 * @return device number string of the S_VOL
	 */
	public String getSVolDNString() 
	{
		// Null when there is no S_VOL device number.
		String ret = null;
		if(null!=this.mSVol)
		{
			return this.mSVol.getDNAsString();
		}
		return ret;
	}

	/**
	 * @return the mSVolHide
	 */
	public short getSVolHide()
	{
		return mSVolHide;
	}

	/**
	 * @return the mSVolUsedPool
	 */
	public long getSVolUsedPool()
	{
		return mSVolUsedPool;
	}

	/**
	 * @return the mWriteHist
	 */
	public short getWriteHist()
	{
		return mWriteHist;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + mCtgID;
		result = prime * result + ((mPVol == null) ? 0 : mPVol.hashCode());
		// Folds the long into an int the way Long.hashCode does, high half XOR low half; for
		// example 0x100000002 gives 1 XOR 2 = 3.
		result = prime * result
				+ (int) (mPVolUsedPool ^ (mPVolUsedPool >>> 32));
		result = prime * result + mPairKind;
		result = prime * result + mPairRate;
		result = prime * result + mPairStatus;
		result = prime * result + mPoolID;
		result = prime * result + mPoolStatus;
		result = prime * result + ((mSVol == null) ? 0 : mSVol.hashCode());
		result = prime * result + mSVolAtrb;
		result = prime * result + mSVolHide;
		result = prime * result
				+ (int) (mSVolUsedPool ^ (mSVolUsedPool >>> 32));
		result = prime * result
				+ ((mSnapshotDate == null) ? 0 : mSnapshotDate.hashCode());
		result = prime * result + mWriteHist;
		result = prime * result + muNum;
		result = prime * result
				+ ((serialNumber == null) ? 0 : serialNumber.hashCode());
		return result;
	}

	/**
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SnapshotInfo [serialNumber=");
		builder.append(serialNumber);
		builder.append(", mPVol=");
		builder.append(mPVol);
		builder.append(", mSVol=");
		builder.append(mSVol);
		builder.append(", mPairStatus=");
		builder.append(mPairStatus);
		builder.append(", mPoolID=");
		builder.append(mPoolID);
		builder.append(", muNum=");
		builder.append(muNum);
		builder.append(", mSVolAtrb=");
		builder.append(mSVolAtrb);
		builder.append(", mSVolUsedPool=");
		builder.append(mSVolUsedPool);
		builder.append(", mPVolUsedPool=");
		builder.append(mPVolUsedPool);
		builder.append(", mCtgID=");
		builder.append(mCtgID);
		builder.append(", mPairKind=");
		builder.append(mPairKind);
		builder.append(", mPairRate=");
		builder.append(mPairRate);
		builder.append(", mPoolStatus=");
		builder.append(mPoolStatus);
		builder.append(", mSVolHide=");
		builder.append(mSVolHide);
		builder.append(", mWriteHist=");
		builder.append(mWriteHist);
		builder.append(", mSnapshotDate=");
		builder.append(mSnapshotDate);
		builder.append("]");
		return builder.toString();
	}



}
