/*
 * Models one logical device of a storage system and keeps a per-system cache of these objects,
 * each listed under many string keys. Back-end detail records fetched through an RMIObjectCache
 * pass through WorkerThread tasks into processInfoDetail and createDeviceNumberFromInfoDetail,
 * which derive sizes, guard mode and attributes. addDN2Map then lists each object under every
 * lookup key before CacheLib stores the batch. The find and getDNs lookups read those keys when
 * the type is cached, and otherwise query the back-end and filter its records. add2CachedDNs,
 * modifyCachedDN, modifyCachedDNs and removeDNsFromCache keep the cache in step with changed
 * CU/LDEV pairs, while mAOUVol2Info, filled by populateAOUVolInfo, must be current before
 * thin-provisioned volumes are built.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLgetAOUVolRelation2;
import lanvivan.common.Robj_interface_RJSetGettingParamDevice;
import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail2;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail3;
import lanvivan.common.Robj_interface_RJiLDKCIndex;
import lanvivan.common.Robj_interface_RJiVDEVIndex;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * Instances are ordered by their numeric DN (getDn), so sorted lists of them can be searched with
 * Collections.binarySearch, as newStyleModify does. Most values come from one back-end detail
 * record in createDeviceNumberFromInfoDetail; after construction, the only in-place changes shown
 * are lazy filling of consistsOf and copyDN during cache updates.
 */
public class DeviceNumber extends BaseDeviceNumber implements Comparable<DeviceNumber>
{
	/**
	 * Display names for the volume type byte, chosen in getVolTypeAsString: 0 Basic, 1 External, 2
	 * COW Snapshot, 3 Dynamic Provisioning. The numeric checks volType == 2 and volType == 3
	 * elsewhere in this class refer to the same codes.
	 */
	private static final String VOL_TYPE_DYNAMIC = "Dynamic Provisioning";

	private static final String VOL_TYPE_COW_SNAPSHOT = "COW Snapshot";

	private static final String VOL_TYPE_EXTERNAL = "External";

	private static final String VOL_TYPE_BASIC = "Basic";

	/**
	 * Task that turns one AOU volume relation record into an entry of the shared mAOUVol2Info map,
	 * keyed by the decimal DN string. populateAOUVolInfo queues one of these per record and waits
	 * on the shared Wait4ProcessTasks.
	 */
	private static class AOUVolInfoThread implements Task
	{
		Robj_interface_POOLgetAOUVolRelation2	mAOUInfo;

		private final Wait4ProcessTasks	mTask;

		public AOUVolInfoThread(Wait4ProcessTasks task, Robj_interface_POOLgetAOUVolRelation2 pInfo)
		{
			mTask = task;
			mAOUInfo = pInfo;
		}

		@Override
		public void doTask()
		{
			try
			{
				// When the shared task has been told to stop, the record is skipped, but the
				// finally block still reports it as processed, so the pending count kept by the
				// Wait4ProcessTasks still drops by one for every queued task.
				if (!mTask.shouldStop())
				{
					// The key is built the same way as a DeviceNumber's own DN string, so
					// createDeviceNumberFromInfoDetail can later find the entry with
					// getDNAsString().
					long dnNum = BaseDeviceNumber.makeUniqueDN(mAOUInfo.getSLDKC(),
							mAOUInfo.getSCU(), mAOUInfo.getSLDEV());
					String dn = Long.toString(dnNum);
// convert the used size to bytes
					long aouVolUsed = mAOUInfo.getLAouVolUsed() * 1024L;
					// Index 0 holds the used bytes and index 1 the thin pool ID widened to long;
					// createDeviceNumberFromInfoDetail reads them back in that order and narrows
					// the pool ID with shortValue().
					Long[] vals = { aouVolUsed, (long)mAOUInfo.getSPoolId() };
					// ConcurrentHashMap lets many tasks write at once; a repeated DN overwrites
					// the earlier entry.
					mAOUVol2Info.put(dn, vals);
				}
			}
			finally
			{
				// Reported in finally so a getter that throws still counts the task as done.
				mTask.taskProcessed();
			}
		}
	}

	/**
	 * Task that compares one DN freshly read from the back-end with its cached counterpart and
	 * updates the cache object in place when they differ. The constructor used picks the mode: the
	 * four-argument form leaves added null and runs doOldStyleModify, while the seven-argument
	 * form runs newStyleModify, which also collects additions and consumes matches from a sorted
	 * list of cached DNs.
	 */
	private static class ModifyCacheThread implements Task
	{

		/**
		 * The DN as just read from the back-end; it is the value the cached object is brought up
		 * to.
		 */
		DeviceNumber actualDN;

		Wait4ProcessTasks theTask;

		/**
		 * In old style this is an output list of pre-change copies; in new style it is the sorted
		 * list of cached DNs, from which matches are removed. Either way it is shared by all tasks
		 * and locked on itself.
		 */
		List<DeviceNumber> cachedDNs;

		private List<DeviceNumber>	modified;

		private List<DeviceNumber>	added;

		private final Logger logger;

		/**
		 * Key-to-DN lists for the added DNs, filled with addDN2Map under the lock on added so it
		 * can be passed straight to CacheLib.addDataToCache.
		 */
		private HashMap<String, List<DeviceNumber>>	addedMap;

		/**
		 * New-style constructor used by modifyCachedDNs; the non-null added list is what routes
		 * doTask to newStyleModify.
		 */
		public ModifyCacheThread(DeviceNumber dnFrmBackEnd, List<DeviceNumber> cached, List<DeviceNumber> modified, List<DeviceNumber> added, HashMap<String, List<DeviceNumber>> addedMap, Wait4ProcessTasks task, Logger logger)
		{
			this(dnFrmBackEnd, cached, task, logger);
			this.modified = modified;
			this.added = added;
			this.addedMap = addedMap;
		}

		/**
		 * Old-style constructor used by modifyCachedDN; it nulls added, modified and addedMap,
		 * which makes doTask choose doOldStyleModify.
		 */
		public ModifyCacheThread(DeviceNumber actualDN, List<DeviceNumber> previousDNs, Wait4ProcessTasks task, Logger logger)
		{
			this.actualDN = actualDN;
			this.theTask = task;
			cachedDNs = previousDNs;
			this.logger = logger;
			added = null;
			modified = null;
			addedMap = null;
		}

		/**
		 * Looks the DN up with find, which reads the cache when the type is cached. When found and
		 * different by equals, a snapshot of the old state is appended to cachedDNs and the cached
		 * object is overwritten with copyDN, so every holder of that cached reference sees the new
		 * values. A DN missing from the cache is only logged; nothing is added here.
		 */
		private void doOldStyleModify() throws WBEMException, RemoteException, GetRmiException
		{
			DeviceNumber cachedDN = DeviceNumber.find(actualDN.getDNAsString(), false,
					RMIObjectMapping.getRMIObjectMapping(actualDN.getSerialNumber()).getRMIObject());
			if (null != cachedDN)
			{
				if (!cachedDN.isSame(actualDN))
				{
					logger.log(Level.INFO, "DN ({0}) has been modified, updating cache {1}",
							new Object[] { actualDN.getDNAsString(), actualDN.getSerialNumber() });
					synchronized (cachedDNs)
					{
						// The copy must be taken before copyDN below, otherwise the snapshot would
						// already hold the new values.
						cachedDNs.add(new DeviceNumber(cachedDN));
					}
					cachedDN.copyDN(actualDN);
				}
			}
			else
			{
				logger.log(Level.SEVERE, "DN({0}) was marked modified but is not cached {1}",
							new Object[] { actualDN.getDNAsString(), actualDN.getSerialNumber() });
			}
		}

		@Override
		public void doTask()
		{
			// Both modes run inside this try so that any Throwable from one DN is logged rather
			// than escaping the worker, and the finally reports this task to the shared
			// Wait4ProcessTasks.
			if(null != actualDN && !theTask.shouldStop())
			{
				try
				{
					if(null == added)
					{
						doOldStyleModify();
					}
					else
					{
						newStyleModify();
					}
				}
				catch(Throwable t)
				{
					logger.log(Level.SEVERE, "Can not modify DN("+ actualDN.getDNAsString() +	") - error copying: " + actualDN.getSerialNumber(), t);
				}
				finally
				{
					theTask.taskProcessed();
				}
			}
		}

		/**
		 * Requires cachedDNs sorted by compareTo; modifyCachedDNs sorts it before queuing tasks. A
		 * match is removed under the lock, and removal keeps the list sorted, so after all tasks
		 * finish only cached DNs the back-end no longer reported remain. For example, cached [100,
		 * 200, 300] and back-end DN 200 gives index 1, leaving [100, 300]. An unmatched back-end
		 * DN counts as newly added.
		 */
		private void newStyleModify() throws RemoteException, GetRmiException, WBEMException
		{
			DeviceNumber cachedDN = null;
			synchronized(cachedDNs)
			{
				int indexInCache = Collections.binarySearch(cachedDNs, actualDN);
				if(indexInCache >= 0)
				{
					cachedDN = cachedDNs.remove(indexInCache);
				}
			}
			if (null != cachedDN)
			{
				// A match that is equal by equals is removed from the list but recorded nowhere,
				// so it counts as neither modified nor removed.
				if (!cachedDN.isSame(actualDN))
				{
					logger.log(Level.INFO, "DN ({0}) has been modified, updating cache {1}",
							new Object[] { actualDN.getDNAsString(), actualDN.getSerialNumber() });
					synchronized(modified)
					{
						// The snapshot is taken before copyDN so modified holds the values the
						// cache had before the update.
						modified.add(new DeviceNumber(cachedDN));
					}
					cachedDN.copyDN(actualDN);
				}
			}
			else
			{
				logger.log(Level.INFO, "DN ({0}) has been added from {1}",
							new Object[] { actualDN.getDNAsString(), actualDN.getSerialNumber() });
				// The list and the key map are changed under one lock on added because HashMap is
				// not thread-safe and both must describe the same set of DNs.
				synchronized(added)
				{
					added.add(actualDN);
					addDN2Map(actualDN, addedMap);
				}
			}
		}

	}

	/**
	 * Task that builds one DN from a detail record through processInfoDetail and hands it to the
	 * caller's callback. All workers of one query share a TaskProcessor: a false result or an
	 * exception sets its stop flag so workers not yet run skip their record, and the worker whose
	 * taskDone count falls below 1 calls callback.done().
	 */
	private static class WorkerThread implements Task
	{

		private final IteratorCallback<DeviceNumber> callback;

		private final boolean compositeOnly;

		private final String deviceIDKeyVal;

		private final boolean hasProperties;

		private final boolean isObjectPath;

		private final Hashtable<Integer, String> raidLevels;

		private final TaskProcessor theTask;

		/**
		 * The single back-end record this worker converts; other fields are the query's filters
		 * passed through unchanged to processInfoDetail.
		 */
		private Robj_interface_RJiLDEVInfoDetail3 theVal = null;
		private final short clprNum;

		private final String serialNum;

		public WorkerThread(IteratorCallback<DeviceNumber> callback, String serialNum, Robj_interface_RJiLDEVInfoDetail3 val, Hashtable<Integer, String> raidLevels, boolean isObjectPath, String deviceIDKeyVal, short pCLPRNum, boolean hasProperties, boolean compositeOnly, TaskProcessor pTheTask)
		{
			this.callback = callback;
			this.serialNum = serialNum;
			theVal = val;
			this.raidLevels = raidLevels;
			this.isObjectPath = isObjectPath;
			this.deviceIDKeyVal = deviceIDKeyVal;
			this.hasProperties = hasProperties;
			this.compositeOnly = compositeOnly;
			theTask = pTheTask;
			clprNum = pCLPRNum;
		}

		@Override
		public void doTask()
		{
			try
			{
				if(!theTask.shouldStop())
				{
					boolean ret = DeviceNumber.processInfoDetail(callback, serialNum, theVal,
									raidLevels, isObjectPath, deviceIDKeyVal, clprNum, hasProperties, compositeOnly);
					// processInfoDetail returns false when the callback refused an item or when
					// the requested device ID was found, so either ends the whole query.
					if (ret == false)
					{
						theTask.setStop(true);
					}
				}
			}
			catch (Exception e)
			{
				// Non-WBEM exceptions are wrapped as CIM_ERR_FAILED with the original as cause, so
				// the callback only ever receives WBEMException, and the query is stopped.
				WBEMException we = null;
				if(e instanceof WBEMException)
				{
					we = (WBEMException)e;
				}
				else
				{
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				}
				callback.exceptionOccurred(we);
				theTask.setStop(true);
			}
			finally
			{
				// taskDone runs in finally so a skipped or failed record still counts toward the
				// total the TaskProcessor was created with.
				int counter = theTask.taskDone();
				if(counter < 1)
				{
					callback.done();
				}
			}
		}

	}

	// DN string -> { used bytes, thin pool ID } of the AOU volumes
	private static ConcurrentHashMap<String, Long[]> mAOUVol2Info = new ConcurrentHashMap<String, Long[]>();

	/**
	 * Raised by cache() for the whole of a full load and lowered in its finally block; read by
	 * createDeviceNumberFromInfoDetail through isProcessingForCache.
	 */
	private static Boolean		processingForCache = new Boolean(false);

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the DeviceNumber array class; it is the key of the list holding every cached DN (see
	 * getCacheKeyName) and the base of the composite-only full list key in addDN2Map.
	 */
	private static final String clzName = DeviceNumber[].class.getName();

	/**
	 * Type token passed to the cache interface so lookups return DeviceNumber[] and isCached can
	 * tell whether this type has been loaded.
	 */
	private static final Class<DeviceNumber[]> clz = DeviceNumber[].class;

	/**
	 * Static table handed out by getVolAtrbHash; this class does not assign it.
	 */
	private static Hashtable<String, Short> volAtrbHash = null;

	/**
	 * Loads the given CU/LDEV pairs from the back-end and adds them to the
	 * cache.
	 */
	public static DeviceNumber[] add2CachedDNs(LinkedList<Short[]> pList, String serialNum) throws RemoteException, SANRmiException, WBEMException, GetRmiException
	{
		// Logs to the cache logger, the same one used by the other cache-maintenance methods in
		// this class.
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		DeviceNumber[] ret = null;
		logger.log(Level.INFO, "Processing {0} added DNs on {1}",
				new Object[]{pList.size(), serialNum });
		// get the DNs from the back-end
		LinkedList<DeviceNumber>callback = getDNsBasedOnCUnLDEV(serialNum,pList);
		HashMap<String, List<DeviceNumber>> dnMap = new HashMap<String, List<DeviceNumber>>();
		logger.log(Level.INFO, "Adding {0} DNs to cache from {1}",
				new Object[]{callback.size(), serialNum});
		// Every new DN is listed under all its lookup keys before the batch is stored, so it is
		// found by any query shape right after this call returns.
		for (DeviceNumber dn : callback)
		{
			addDN2Map(dn, dnMap);
		}
		CacheLib.addDataToCache(dnMap, callback, clz, serialNum);
		// The returned array holds the same objects that were put in the cache, not copies.
		ret = callback.toArray(new DeviceNumber[callback.size()]);
		logger.log(Level.INFO, "Done adding DNs to cache from {0}", serialNum);
		return ret;
	}

	/**
	 * Adds the supplied DN to the map under every key it is looked up by.
	 *
	 * @param dn
	 * @param dnMap
	 */
	public static void addDN2Map(DeviceNumber dn, AbstractMap<String, List<DeviceNumber>> dnMap)
	{
		// Any non-zero LUSE element count marks the DN as composite, and each key family gets a
		// twin with the suffix "composite" so compositeOnly queries read a ready-made list instead
		// of filtering. For example, a composite DN with FB4 1, PG 2 and VDEV 3 lands under the
		// FB4, FB4+PG and FB4+PG+VDEV keys and under each of those plus "composite". The key
		// spellings must match those built by find, smisFindCachedDeviceNumber, removeDNsFromCache
		// and the getDNs variants.
		boolean isComposite = dn.getSLUSEElmCount() != 0;
		String dnKeyStr = clzName;
		// The full list under the array class name; getDNs reads it when no filter is given.
		CacheLib.addToMap(dnMap, dnKeyStr, dn);
		if(isComposite)
		{
			CacheLib.addToMap(dnMap, dnKeyStr+"composite", dn);
		}
		// Only AOU or QS volumes get the thin-volume keys: a combined AOU-or-QS list, a list for
		// their own kind chosen by the isAOUVol flag, the same two narrowed to the thin pool ID,
		// and composite twins of all four. These mirror the key choice in getDNs(rmiObj, callback,
		// pPoolID, compositeOnly, volType).
		if(dn.isAOUVol() || dn.isQSVvol())
		{
			String combinedKey = CacheLib.getDevNumAOUQSString();
			CacheLib.addToMap(dnMap, combinedKey, dn);
			String key = CacheLib.getDevNumAOUString(dn.isAOUVol());
			CacheLib.addToMap(dnMap, key, dn);
			String key2 = CacheLib.getDevNumThinPoolIDString(dn.getThinPoolID(), dn.isAOUVol());
			CacheLib.addToMap(dnMap, key2, dn);
			String combinedKey2 = CacheLib.getDevNumAOUQSThinPoolIDString(dn.getThinPoolID());
			CacheLib.addToMap(dnMap, combinedKey2, dn);
			if(isComposite)
			{
				CacheLib.addToMap(dnMap, combinedKey + "composite", dn);

				CacheLib.addToMap(dnMap, combinedKey2 + "composite", dn);

				CacheLib.addToMap(dnMap, key + "composite", dn);

				// The composite per-pool, per-kind key comes from its own CacheLib builder rather
				// than a "composite" suffix, matching the key getDNs builds for a pool ID with
				// compositeOnly.
				key2 = CacheLib.getDevNumThinPoolIDCompositeString(dn.getThinPoolID(), dn.isAOUVol());
				CacheLib.addToMap(dnMap, key2, dn);
			}
		}
		// FB4 w/wo composite
		String fb4Str = CacheLib.getDevNumFB4String(dn.getFb4());
		CacheLib.addToMap(dnMap, fb4Str, dn);
		if(isComposite)
		{
			CacheLib.addToMap(dnMap, fb4Str + "composite", dn);
		}
		// FB4/PG w/wo composite
		String dnPGStr = CacheLib.getDevNumPGString(dn.getPg());
		String dnFB4PgStr = fb4Str + dnPGStr;
		CacheLib.addToMap(dnMap, dnFB4PgStr, dn);
		if(isComposite)
		{
			CacheLib.addToMap(dnMap, dnFB4PgStr + "composite", dn);
		}
		// FB4/PG/VDEV w/wo composite
		String dnVDEVStr = CacheLib.getDevNumVDEVString(dn.getVdev());
		String dnFB4PgVdevStr = fb4Str + dnPGStr + dnVDEVStr;
		CacheLib.addToMap(dnMap, dnFB4PgVdevStr, dn);
		if(isComposite)
		{
			CacheLib.addToMap(dnMap, dnFB4PgVdevStr + "composite", dn);
		}
		// DKC/CU/LDEV w/wo composite
		String dkcCULDevStr;
		// The DN string is split into DKC, CU and LDEV at indexes 0, 1 and 2; find reads the same
		// entry with a key built by CacheLib.getDkcCuLdevString, so both spellings must produce
		// the same text.
		short[] vals = BaseDeviceNumber.getDevIdStringValues(dn.getDNAsString());
		String dkcStr = CacheLib.getDKCString(vals[0]);
		String cuStr = CacheLib.getCUString(vals[1]);
		String ldevStr = CacheLib.getLDEVIndexLDEVString(vals[2]);
		dkcCULDevStr = "DN:" + dkcStr + cuStr + ldevStr;
		// Each DN has its own DKC/CU/LDEV key, so find expects exactly one object here and treats
		// more than one as an error.
		CacheLib.addToMap(dnMap, dkcCULDevStr, dn);
		if(isComposite)
		{
			CacheLib.addToMap(dnMap, dkcCULDevStr + "composite", dn);
		}
// CU LDEV
		String tCUStr = "DN:" + cuStr;
		// The CU-only key lists every LDEV of a CU; removeDNsFromCache reads it when a whole CU is
		// reported deleted.
		CacheLib.addToMap(dnMap, tCUStr, dn);
		String cuLDevStr = tCUStr + ldevStr;
		CacheLib.addToMap(dnMap, cuLDevStr, dn);
		// Only volume types 2 and 3 (COW Snapshot and Dynamic Provisioning in getVolTypeAsString)
		// are listed under a CLPR key, which getDNs with a CLPR number reads when the type is
		// cached.
		if((dn.volType == 2) || (dn.volType == 3))
		{
			String clprKey = CacheLib.getDevNumAOUCLPR(dn.getSCLPR());
			CacheLib.addToMap(dnMap, clprKey, dn);
		}
	}

	/**
	 * Loads all DNs of the mapped system into the cache if they are not
	 * cached yet.
	 *
	 * @param rmiMapping
	 * @throws WBEMException
	 * @throws RemoteException
	 * @throws GetRmiException
	 * @throws SANRmiException
	 */
	public static void cache(RMIObjectMapping rmiMapping) throws WBEMException, RemoteException, GetRmiException, SANRmiException
	{
		// Checked once without the lock so loaded systems skip synchronization, and again inside
		// it so two threads that both saw an empty cache do not load it twice.
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (!cache.isCached(clz))
		{
			synchronized (DeviceNumber.class)
			{
				if (!cache.isCached(clz))
				{
					// The flag is lowered in the finally below, so a failed load does not leave it
					// raised.
					setProcessingForCache(true);
					// Both tables are filled before any DN is built;
					// createDeviceNumberFromInfoDetail reads mAOUVol2Info to set usage and pool ID
					// of thin-provisioned volumes.
					RmcpPairInifo.populateTypeHash(rmiMapping.getSerialNumber());
					populateAOUVolInfo(rmiMapping.getSerialNumber());
					try
					{
						ConcurrentHashMap<String, List<DeviceNumber>> dnMap = new ConcurrentHashMap<String, List<DeviceNumber>>();
						CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
						// No device ID, FB4 -1, PG -1, VDEV -1, compositeOnly false and CLPR -1
						// disable every filter, so every LDEV of the system is fetched.
						getUncachedDNs(rmiObj, callback, false, true, null, -1, -1, -1, false, (short)-1);
						List<DeviceNumber> dns = callback.getReturnValue();
						// Dropping the callback reference leaves the returned list as the only
						// reference to the loaded DNs.
						callback = null;
						for(DeviceNumber dn : dns)
						{
							addDN2Map(dn, dnMap);
						}
						// The key map and the DN list are stored together under this system's
						// serial number.
						CacheLib.addDataToCache(dnMap, dns, clz, rmiMapping.getSerialNumber());
					}
					finally
					{
						setProcessingForCache(false);
					}
				}
				else
				{
					Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
					logger.log(Level.WARNING, "DeviceNumber is already in the cache {0}", rmiMapping);
				}
			}
		}
	}

	/**
	 * Builds a DN from one back-end record and derives the values the record does not give
	 * directly: raid level name, block size, first LUN port, thin usage, size, LUSE components,
	 * consistsOf, guard mode, data organization, reserved flag and display attribute. Several
	 * steps call back into the back-end or other lookups (LU paths, thin pools, LUSE info,
	 * consistsOf), so building one DN can mean several remote calls.
	 */
	public static DeviceNumber createDeviceNumberFromInfoDetail(String serialNum, Robj_interface_RJiLDEVInfoDetail3 infoDetail, Hashtable<Integer, String> raidLevels) throws RemoteException, GetRmiException, SANRmiException, WBEMException
	{
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		DeviceNumber dn = null;

		dn = new DeviceNumber(serialNum, infoDetail.getSLDKC(), infoDetail.getSCU(),
				infoDetail.getSLDEV(), infoDetail.getLLDEVLBASize(), infoDetail.getIEmulationType());
		dn.fb4 = infoDetail.getIFB4();
		dn.pg = infoDetail.getIPG();
		dn.vdev = infoDetail.getIVDEV();
		// A RAID level code missing from the supported table becomes the text "UNKNOWN" rather
		// than null.
		String rl = raidLevels.get(infoDetail.getIRaidLevel());
		dn.raidLevel = (rl == null ? "UNKNOWN" : rl);
		dn.BLUPathCmdDev = infoDetail.isBLUPathCmdDev();
		dn.BSystemLU = infoDetail.isBSystemLU();
		dn.volumeFlag = infoDetail.getByVolumeFlag();
		// Volume flag 0x03 gives a block size of 512, every other flag gives 1. For example, a
		// 1024 KB volume with flag 0x03 has 1024 × 1024 / 512 = 2048 blocks in
		// getNumOfBlocksAsLong, while with another flag the block count equals the byte count.
		BigInteger bs = BigInteger.valueOf(dn.volumeFlag == (byte) 0x03 ? 512L	: 1L);
		dn.blockSize = new UnsignedInteger64(bs);
		dn.volType = infoDetail.getByVolumeType();
		dn.ILUPathNumber = infoDetail.getILUPathNumber();
		// Paths are only looked up when the record reports some; getLUPaths itself also yields -1
		// when none are found or the lookup fails.
		if (dn.ILUPathNumber > 0)
		{
			dn.mFirstLUNPortID = DeviceNumber.getLUPaths(dn);
		}
		else
		{
			dn.mFirstLUNPortID = -1;
		}
		dn.AOUVol = infoDetail.isAOUVvol();
		dn.BJNLVolume = infoDetail.isBJNLVolume();
		dn.externalMFVolume = infoDetail.isExternalMFVolume();
		dn.blockVolume = infoDetail.isBLockVolume();

		dn.SSLPR = infoDetail.getSSLPR();
		dn.SCLPR = infoDetail.getSCLPR();
		dn.MFVolume = infoDetail.isMFVolume();
		dn.middleVolume = infoDetail.isMiddleVolume();
		dn.internalVolume = infoDetail.isInternalVolume();

		dn.QSVvol = infoDetail.isQSVvol();
		dn.byDriveType = infoDetail.getByDriveType();
		dn.normalDrive = infoDetail.isNormalDrive();
		dn.SATADrive = infoDetail.isSATADrive();
		dn.SSDDrive = infoDetail.isSSDDrive();
		dn.BCacheMode = infoDetail.isBCacheMode();
		dn.BRmtCmdDev = infoDetail.isBRmtCmdDev();
		dn.BCvsVolume = infoDetail.isBCvsVolume();
		dn.BEncrypt = infoDetail.isBEncrypt();
		dn.ByEncryptKey = infoDetail.getByEncryptKey();
		dn.ByProtectionLevel = infoDetail.getByProtectionLevel();
		dn.ByCurrentMPBladeID = infoDetail.getByCurrentMPBladeID();
		dn.ByUserMPBladeID = infoDetail.getByUserMPBladeID();
		dn.BLUPathCmdDevSec = infoDetail.isBLUPathCmdDevSec();
		dn.BCmdDevAuth = infoDetail.isBCmdDevAuth();
		dn.BDevGrpDefine = infoDetail.isBDevGrpDefine();
		dn.SPoolID = infoDetail.getSPoolID();
		dn.ByExtDriveType = infoDetail.getByExtDriveType();
		dn.extWWN = infoDetail.getByExtWWN();
		dn.ExtNormalDrive = infoDetail.isExtNormalDrive();
		dn.ExtSATADrive = infoDetail.isExtSATADrive();
		dn.ExtSSDDrive = infoDetail.isExtSSDDrive();
		dn.systemDisk = infoDetail.isBSystemDisk();
		dn.migrationServices = infoDetail.isBHIHSMReserve();
		dn.volumeIsPool = infoDetail.isBPoolVol();
		dn.mVVol = infoDetail.isVvol();
		dn.external = infoDetail.isExternalVolume();
		// Volume type 3 takes used bytes and thin pool ID from mAOUVol2Info, which
		// populateAOUVolInfo must have filled. With no entry the usage is 0 and mThinPoolID keeps
		// the -1 set by the constructor.
		if (3 == dn.volType)
		{

			if (isProcessingForCache())
			{
				Long[] ret = mAOUVol2Info.get(dn.getDNAsString());
				if (null != ret)
				{
					dn.mAouVolUsed = ret[0];
					dn.mThinPoolID = ret[1].shortValue();
				}
				else
				{
					dn.mAouVolUsed = 0;
				}
			}
			else
			{
				Long[] ret = mAOUVol2Info.get(dn.getDNAsString());
				if (null != ret)
				{
					dn.mAouVolUsed = ret[0];
					dn.mThinPoolID = ret[1].shortValue();
				}
				else
				{
					dn.mAouVolUsed = 0;
				}

			}
		}
// volumes outside of the thin pools take their size from the LDEV info
		if (!dn.isAOUPoolVol() && !dn.isQSPoolVol())
		{
			// Open volumes take the kilobyte size straight from the LDEV size; other volumes
			// convert the LBA size with ProviderLibs.toKBytes and keep the LDEV size as the
			// cylinder count.
			if(dn.isOpenVolume())
			{
				dn.numOfKBytes = infoDetail.getLLDEVSize();
			}
			else
			{
				// lagacy values
				long ldevSize = infoDetail.getLLDEVLBASize();
				dn.numOfKBytes = ProviderLibs.toKBytes(ldevSize);
				dn.numOfCylinders = infoDetail.getLLDEVSize();
			}
		}
// pool volumes report the space they reserve in their thin pool
		else if(dn.isOpenVolume())
		{
			RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
			RMIObjectCache rmiObj = mapping.getRMIObject();
			ThinPool tp = ThinPool.find(rmiObj, dn.getSPoolID(), ThinPool.ThinPoolType.ALL);
			if(null != tp)
			{
				ThinPool.PoolVolLDEVInfo ldevInfo = tp.getContainedLDEVInfo(dn.getDNAsString());
				if(null != ldevInfo)
				{
					// Size comes from the pages this volume holds in its pool times
					// THINPOOL_METADATASPACE_CONSTANT, divided by 1024 with integer division; for
					// example, a product of 3000 gives 2 KB.
					dn.numOfKBytes = (	ldevInfo.getVolPages() * ProviderConstants.THINPOOL_METADATASPACE_CONSTANT) / 1024L;
				}
				else
				{
					// When the pool or its LDEV entry is missing, the size stays at the
					// constructor's 0 and only a log line records it.
					logger.log(Level.SEVERE, "DN({0}) is not contained by ThinPool {1} on {2}", new Object[]{ dn.getDNAsString(), dn.getSPoolID(), dn.getSerialNumber() });
				}
			}
			else
			{
				logger.log(Level.SEVERE, "DN({0}) says it is contained by ThinPool {1} but no such ThinPool exists on {2}", new Object[]{ dn.getDNAsString(), dn.getSPoolID(), dn.getSerialNumber() });
			}
		}
		else
		{
			// Non-open pool volumes also keep a size of 0.
			logger.log(Level.SEVERE, "DN({0}) is not OPEN from {1}", new Object[]{dn.getDNAsString(), dn.getSerialNumber() });
		}
		dn.SLUSEElmCount = infoDetail.getSLUSEElmCount();
// if we are in a LUSE device, we need to get the composite list
		if (dn.SLUSEElmCount > 1)
		{
			try
			{
// get LUSE info
				RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
				RMIObjectCache rmiObj = mapping
						.getRMIObject();
				CommonClassAsList<LUSEInfo> callback = new CommonClassAsList<LUSEInfo>();
				LUSEInfo.getLUSEInfo(rmiObj, callback, infoDetail.getSLDKC(),
						infoDetail.getSCU(), infoDetail.getSLDEV());
				LinkedList<LUSEInfo> elements = callback.getReturnValue();
				callback = null;
				LUSEInfo index = elements.poll();
// update the DN
				while (index != null)
				{
					List<Long> theComponents = Arrays.asList(index.getComponents());
					// Components of every returned LUSE entry are appended in the order received;
					// getNumOfBlocksAsLong later sums their sizes.
					dn.compositeComponents.addAll(theComponents);
					index = elements.poll();
				}
			}
			catch (WBEMException we)
			{
				logger.log(Level.SEVERE, "Error creating DeviceNumber for " + serialNum, we);
			}
		}
// consistsOf
		dn.consistsOf = ProviderLibs.consistsOf(serialNum, dn.fb4, dn.pg);
// Set guard mode
		setGuardMode(dn, infoDetail.getByLDEVGuardStatus());
		setDataOrganization(dn, infoDetail.getByVolumeFlag());
		// Block, migration-reserved, journal and system-disk volumes all count as reserved.
		dn.mReserved = (dn.isBlockVolume() ||
							dn.isMigrationServices() ||
							dn.isBJNLVolume() ||
							dn.isSystemDisk());
		// The checks run in priority order, so a volume that is both a command device and a system
		// disk shows "CMDDEV"; here both the LU path and the remote command device flags count.
		if(dn.isBLUPathCmdDev() || dn.isBRmtCmdDev())
		{
			dn.mAttribute = "CMDDEV";
		}
		else if(dn.isSystemDisk())
		{
			dn.mAttribute = "System Disk";
		}
		else if(dn.isMigrationServices())
		{
			dn.mAttribute = "Reserve";
		}
		else if(dn.isBJNLVolume())
		{
			dn.mAttribute = "Journal";
		}
		else if(dn.isBlockVolume())
		{
			dn.mAttribute = "Quorum Disk";
		}
		else if(dn.isVolumeIsPool())
		{
			dn.mAttribute = "Pool Volume";
		}
		else
		{
			dn.mAttribute = "Regular";
		}
		return dn;
	}

	/**
	 * Parses the device ID as a long, so a non-numeric ID throws NumberFormatException, and
	 * compares it with the DN number built from the record's DKC, CU and LDEV.
	 */
	private static boolean deviceIDMatchesInfo(Robj_interface_RJiLDEVInfoDetail2 infoDetail, String deviceIDKeyVal)
	{
		boolean ret = false;
		long devNum = BaseDeviceNumber.makeUniqueDN(infoDetail.getSLDKC(), infoDetail.getSCU(), infoDetail.getSLDEV());
		if (Long.parseLong(deviceIDKeyVal) == devNum)
		{
			ret = true;
		}
		return ret;
	}

	/**
	 * Finds the DN matching the given LDEV index.
	 *
	 * @param lDevIndex The LDEV index of the DN
	 * @param rmiObject Remote object cache
	 * @return The found DN or null
	 * @throws WBEMException
	 */
	public static final DeviceNumber find(Robj_interface_RJiLDEVIndex lDevIndex, RMIObjectCache rmiObject) throws WBEMException
	{
		// A null index or cache object returns null instead of throwing.
		DeviceNumber ret = null;
		if((null != lDevIndex) && (null != rmiObject))
		{
			long dn = makeUniqueDN(lDevIndex.getSLDKC(), lDevIndex.getSCU(), lDevIndex.getSLDEV());
			ret = find(String.valueOf(dn), false, rmiObject);
		}
		return ret;
	}

	/**
	 * Finds a single device number given the device ID value
	 *
	 * @param deviceIDKeyVal The value used to locate the device number.
	 * @param compositeOnly If true, the DN is only returned when it has
	 * components. If false, the found DN is returned whether or not it has
	 * components.
	 * @param rmiObject a vailid RMI Object cache which represents the SMI-S
	 * data we are looking for. This value can not be null.
	 * @return The found DN object or null if none was discovered
	 * @throws WBEMException Thrown if one of the back-end commands fail to
	 * return a valid object. This includes errors with the cache as well as any
	 * unforseen errors from SNM2CTL.
	 */
	public static final DeviceNumber find(String deviceIDKeyVal, boolean compositeOnly, RMIObjectCache rmiObject) throws WBEMException
	{
		// A null cache object is rejected with CIM_ERR_NOT_FOUND, while a null or empty device ID
		// simply returns null.
		if(null == rmiObject)
		{
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Cache object must be passed to 'find' functions");
		}
		DeviceNumber ret = null;

		if ((deviceIDKeyVal != null) && (deviceIDKeyVal.length() > 0))
		{
			// first do a lookup in the cache
			HitachiCacheInterface cache = rmiObject.smisGetHitachiCacheIF();
			// With the type cached, the DKC/CU/LDEV key must hold exactly one object: none gives
			// null, more than one is logged and thrown as CIM_ERR_FAILED. The compositeOnly filter
			// can still turn a single hit into null.
			if (cache.isCached(clz))
			{
				short[] vals = BaseDeviceNumber.getDevIdStringValues(deviceIDKeyVal);
				String key = "DN:" + CacheLib.getDkcCuLdevString(vals[0], vals[1], vals[2]);
				DeviceNumber[] lDevInfo = cache.getCachedObject(key, clz);
				if ((lDevInfo != null) && (lDevInfo.length == 1))
				{
					if (false == compositeOnly || (lDevInfo[0].SLUSEElmCount != 0))
					{
						ret = lDevInfo[0];
					}
				}
				else if ((lDevInfo != null) && (lDevInfo.length > 1))
				{
					Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
					logger.log(Level.SEVERE, "{0} appears to point to more then one object on {1}", new Object[]{deviceIDKeyVal, rmiObject.getSMISMappingContainer() });
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "DN # " + deviceIDKeyVal + " points to " + lDevInfo.length + " DNs on " + rmiObject.getSMISMappingContainer());
				}
			}
			else
			{
				// the DN is not in the cache
				try
				{
					FindMethodCallbackHandler<DeviceNumber> callback = new FindMethodCallbackHandler<DeviceNumber>();
					// Without the cache only the device's CU is fetched from the back-end, and
					// processInfoDetail picks out the record whose DN equals the ID.
					getUncachedDNs(rmiObject, callback, false, true, deviceIDKeyVal, -1, -1, -1, compositeOnly, (short)-1);
					ret = callback.getReturnValue();
				}
				catch(WBEMException we)
				{
					throw we;
				}
				catch (Throwable e)
				{
					// Exceptions other than WBEMException are wrapped with the original as cause,
					// so callers only handle WBEMException.
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
				}
			}
		}
		return ret;
	}

	/**
	 * Calls find assuming that composite devices are false.
	 *
	 * @param deviceIDKeyVal The DN value of the device we are looking for
	 * @param rmiObject a vailid RMI Object cache which represents the SMI-S
	 * data we are looking for. This value can not be null.
	 * @return A DeviceNumber object or null if not found
	 * @throws WBEMException
	 */
	public static final DeviceNumber find(String deviceIDKeyVal, RMIObjectCache rmiObject) throws WBEMException
	{
		// Same as find with compositeOnly false, so a DN is returned whether or not it has
		// components.
		return find(deviceIDKeyVal, false, rmiObject);
	}

	/**
	 * Finds the Head device number for the given LUSE
	 *
	 * @param deviceIDKeyVal String key of the device we are looking for
	 * @param rmiObj Remote object cache used to interact with SNM2 Agent
	 * @return The DeviceNumber's Head DN
	 * @throws WBEMException
	 */
	public static DeviceNumber findHeadLUSE(String deviceIDKeyVal,
																					RMIObjectCache rmiObj) throws WBEMException
	{
		// A DN with a non-zero element count is its own head. Otherwise every LUSE entry of the
		// system is scanned until one reports a head for this ID; findHeadLuse answers -1 for
		// non-members. Null input, an unknown DN or a DN in no LUSE gives null, and any exception
		// is rethrown as CIM_ERR_FAILED.
		try
		{
			if ((null != deviceIDKeyVal) && (null != rmiObj))
			{
				DeviceNumber dn = find(deviceIDKeyVal, rmiObj);
				if (null != dn)
				{
					if(dn.getSLUSEElmCount() != 0)
					{
						return dn; // the dn is a head dn, we already know this
					}
					else
					{
						// use the volume to lookup its header DN in the LUSE table
						CommonClassAsList<LUSEInfo> callback = new CommonClassAsList<LUSEInfo>();
						LUSEInfo.getLUSEInfo(rmiObj, callback);
						LinkedList<LUSEInfo> luseInfos = callback.getReturnValue();
						callback = null;
						LUSEInfo luseInfo = luseInfos.poll();
						while (luseInfo != null)
						{
							// if the DN is found to be within the LUSE, we found our head device and are done
							Long headDN = luseInfo.findHeadLuse(deviceIDKeyVal);
							if (-1 != headDN)
							{
								// Clearing the list releases the remaining entries before the head
								// is looked up by its DN number.
								luseInfos.clear();
								return find(headDN.toString(), rmiObj);
							}
							luseInfo = luseInfos.poll();
						}
					}
				}
			}
			return null;
		}
		catch (Exception e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
	}

	/**
	 * @return Key used to cache this data type
	 */
	public static String getCacheKeyName()
	{
		// The same key addDN2Map uses for the list of every DN.
		return clzName;
	}

	private static final void getDNs(IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean hasProperties, String deviceIDKeyVal, int pFB4, int pPG, int pVdev, boolean pCompositeOnly) throws WBEMException
	{
		// Used when no cache object was given: runs the same query against every known mapping in
		// turn with the same callback; null mappings are logged and skipped.
		Collection<RMIObjectMapping> maps = RMIObjectMapping.getAllRMIObjectMappings();
		for(RMIObjectMapping map : maps)
		{
			if(null != map)
			{
				getDNs(map.getRMIObject(), callback, isObjectPath, hasProperties, deviceIDKeyVal, pFB4, pPG, pVdev, pCompositeOnly);
			}
			else
			{
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the mappings is null.");
			}
		}
	}

	/**
	 * CLPR variant of the all-mappings fan-out; each mapping is queried with the same callback.
	 */
	private static void getDNs(IteratorCallback<DeviceNumber> callback, short pCLPRNum) throws WBEMException
	{
		Collection<RMIObjectMapping> maps = RMIObjectMapping.getAllRMIObjectMappings();
		for(RMIObjectMapping map : maps)
		{
			if(null != map)
			{
				getDNs(map.getRMIObject(), callback, pCLPRNum);
			}
			else
			{
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the mappings is null.");
			}
		}
	}

	/**
	 * Thin-volume variant of the all-mappings fan-out; the pool ID, composite flag and volume type
	 * are passed on unchanged.
	 */
	private static final void getDNs(IteratorCallback<DeviceNumber> callback, short pPoolID, boolean compositeOnly, VolumeTypeEnum volType) throws WBEMException
	{
		Collection<RMIObjectMapping> maps = RMIObjectMapping.getAllRMIObjectMappings();
		for(RMIObjectMapping map : maps)
		{
			if(null != map)
			{
				getDNs(map.getRMIObject(), callback, pPoolID, compositeOnly, volType);
			}
			else
			{
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the mappings is null.");
			}
		}
	}

	/**
	 * This method will return the device numbers currently defined on the given
	 * storage system. It can be filtered on several values. The values -1 (or
	 * null) and then not applied to the results, that is, -1 does not filter.
	 *
	 * @param rmiObj Remote object cache used to interact with the SNM2 Agent
	 * @param callback The result set callback from this method call
	 * @param isObjectPath Boolean value, are we generating object paths, or CIM
	 * Objects.
	 * @param hasProperties Are we returning just object paths or full objects
	 * @param deviceIDKeyVal The device Number we are looking for
	 * @throws WBEMException
	 */
	public static final void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean hasProperties, String deviceIDKeyVal) throws WBEMException
	{
		// Forwards with no FB4, PG or VDEV filter and compositeOnly false.
		getDNs(rmiObj, callback, isObjectPath, hasProperties, deviceIDKeyVal, -1, -1, -1, false);
	}

	/**
	 * This method will return the device numbers currently defined on the given
	 * storage system. It can be filtered on several values. The values -1 (or
	 * null) and then not applied to the results, that is, -1 does not filter.
	 *
	 * @param rmiObj Remote object cache used to interact with the SNM2 Agent
	 * @param callback The result set callback from this method call
	 * @param isObjectPath Boolean value, are we generating object paths, or CIM
	 * Objects.
	 * @param hasProperties Are we returning just object paths or full objects
	 * @param deviceIDKeyVal The device Number we are looking for
	 * @param compositeOnly True if we are interested only in device that are
	 * composite devices.
	 * @throws WBEMException
	 */
	public static final void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean hasProperties, String deviceIDKeyVal, boolean compositeOnly) throws WBEMException
	{
		// Forwards with no FB4, PG or VDEV filter and the given composite flag.
		getDNs(rmiObj, callback, isObjectPath, hasProperties, deviceIDKeyVal, -1, -1, -1, compositeOnly);
	}

	/**
	 * This method will return the device numbers currently defined on the given
	 * storage system. It can be filtered on several values. The values -1 (or
	 * null) and then not applied to the results, that is, -1 does not filter.
	 *
	 * @param rmiObj Remote object cache used to interact with the SNM2 Agent
	 * @param callback The result set callback from this method call
	 * @param isObjectPath Boolean value, are we generating object paths, or CIM
	 * Objects.
	 * @param hasProperties Are we returning just object paths or full objects
	 * @param deviceIDKeyVal The device Number we are looking for
	 * @param pFB4 The FB4 value we are interested in
	 * @param pPG The PG number we are interested in
	 * @param pVdev The VDEV value we are interested in
	 * @throws WBEMException
	 */
	public static final void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean hasProperties, String deviceIDKeyVal, int pFB4, int pPG, int pVdev) throws WBEMException
	{
		// Forwards with the given FB4, PG and VDEV filters and compositeOnly false.
		getDNs(rmiObj, callback, isObjectPath, hasProperties, deviceIDKeyVal, pFB4, pPG, pVdev, false);
	}

	/**
	 * This method will return the device numbers currently defined on the given
	 * storage system. It can be filtered on several values. The values -1 (or
	 * null) and then not applied to the results, that is, -1 does not filter.
	 *
	 * @param rmiObj Remote object cache used to interact with the SNM2 Agent
	 * @param callback The result set callback from this method call
	 * @param isObjectPath Boolean value, are we generating object paths, or CIM
	 * Objects.
	 * @param hasProperties Are we returning just object paths or full objects
	 * @param deviceIDKeyVal The device Number we are looking for
	 * @param pFB4 The FB4 value we are interested in
	 * @param pPG The PG number we are interested in
	 * @param pVdev The VDEV value we are interested in
	 * @param pCompositeOnly Do we want to return the device numbers whose
	 * component values match this value
	 * @throws WBEMException
	 */
	public static final void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean hasProperties, String deviceIDKeyVal, int pFB4, int pPG, int pVdev, boolean pCompositeOnly) throws WBEMException
	{
		// A null cache object means every mapped system is queried.
		if(null == rmiObj)
		{
			getDNs(callback, isObjectPath, hasProperties, deviceIDKeyVal, pFB4, pPG, pVdev, pCompositeOnly);
			return;
		}
		try
		{
// if we get a deviceIDKeyVal, we know we are looking for 1 item
			if (null == deviceIDKeyVal)
			{
				HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
				if(cache.isCached(clz))
				{
					// With the type cached the result is one key list chosen by
					// smisFindCachedDeviceNumber; a null list just ends the callback.
					DeviceNumber[] devNums = smisFindCachedDeviceNumber(rmiObj, pFB4, pPG, pVdev, pCompositeOnly);
					if (devNums != null)
					{
						callback.returnItems(devNums);
					}
					else
					{
						callback.done();
					}
				}
				else
				{
					// Without the cache the records are fetched and converted by background
					// workers, and the last worker ends the callback.
					getUncachedDNs(rmiObj, callback, isObjectPath, hasProperties, deviceIDKeyVal, pFB4, pPG, pVdev, pCompositeOnly, (short)-1);
				}
			}
			else
			{
				// A single DN goes through find, which reads the cache or the back-end itself, and
				// the callback is ended here in both cases.
				DeviceNumber devnum = find(deviceIDKeyVal, pCompositeOnly, rmiObj);
				if(null != devnum)
				{
					callback.returnItem(devnum);
				}
				callback.done();
			}
		}
		catch (Throwable e)
		{
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			logger.log(Level.SEVERE, "WBEMException caught from " + rmiObj.getSMISMappingContainer()	+
					" looking for ThinPool with DeviceID:" + deviceIDKeyVal +
					", FB4 #:" + pFB4 +
					", PG #: " + pPG +
					", VDEV #: " + pVdev +
					", Composite: " + pCompositeOnly, e);
			// Any failure is logged, wrapped as CIM_ERR_FAILED and handed to the callback, which
			// is then ended.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
			callback.done();
		}
	}

	/**
	 * Returns DNs of one CLPR, or every DN when the number is -1, reading the cache when the type
	 * is loaded. The finally block ends the callback on every path.
	 */
	public static final void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, short pCLPRNum) throws WBEMException
	{

		if(null == rmiObj)
		{
			getDNs(callback, pCLPRNum);
			return;
		}
		try
		{
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			if(cache.isCached(clz))
			{

				String key = null;
				// With the type cached, a CLPR key only lists volumes of type 2 or 3, because
				// addDN2Map indexes no other types under it.
				if (-1 != pCLPRNum)
				{
					key = CacheLib.getDevNumAOUCLPR(pCLPRNum);
				}
				else
				{
					key = getCacheKeyName();
				}
				DeviceNumber[] dns = cache.getCachedObject(key, clz);
				if (null != dns)
				{
					callback.returnItems(dns);
					dns = null;
				}
				else
				{
					logger.log(Level.INFO, "No DeviceNumbers in {0} have key: {1}", new Object[]{rmiObj.getSMISMappingContainer(), key});
				}
			}
			else
			{
				logger.log(Level.WARNING, "getDNs: DeviceNumber is not cached for {0}, this is a serious performance issue", rmiObj.getSMISMappingContainer());
				// Without the cache every LDEV is fetched, and processInfoDetail drops records
				// whose CLPR differs.
				getUncachedDNs(rmiObj, callback, false, true, null, -1, -1, -1, false, pCLPRNum);
			}
		}
		catch (Throwable e)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
		}
		finally
		{
			callback.done();
		}
	}

	/**
	 * This method will return the AOU/QS volume DeviceNumbers found on the
	 * storage system
	 *
	 * @param rmiObj Remote object cache used to interact with the SNM2 Agent
	 * @param callback The Result Iterator Callback
	 * @param pPoolID If a pool ID has been specified, the pool ID, otherwise
	 * <code>-1</code>
	 * @param compositeOnly Are we interested in composite volumes only
	 * @param volType are we interested in AOU or QS Volumes. This value is
	 * required to be decided
	 * @throws WBEMException
	 */
	public static final void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, short pPoolID, boolean compositeOnly, VolumeTypeEnum volType) throws WBEMException
	{

		// Returns thin volumes of one system, optionally narrowed to a pool ID and to composite
		// volumes. The finally block ends the callback on every path, including the early return
		// for an unsupported volume type.
		if(null == rmiObj)
		{
			getDNs(callback, pPoolID, compositeOnly, volType);
			return;
		}
		try
		{
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			Boolean thinVols = null;
			// AOUVOL and NON_QSVVOL select AOU volumes only, QSVVOL and NON_AOUVOL select QS
			// volumes only, and AOUVOL_OR_QSVVOL keeps both by leaving the flag null.
			if(volType == VolumeTypeEnum.AOUVOL || volType == VolumeTypeEnum.NON_QSVVOL)
			{
				thinVols = true;
			}
			else if(volType == VolumeTypeEnum.QSVVOL || volType == VolumeTypeEnum.NON_AOUVOL)
			{
				thinVols = false;
			}
			else if(volType == VolumeTypeEnum.AOUVOL_OR_QSVVOL)
			{
				thinVols = null;
			}
			else
			{
				logger.log(Level.INFO, "Type of AOU/QS volume must be specified, {0} is an invalid option. Device: {1}", new Object[]{volType, rmiObj.getSMISMappingContainer()});
				return;
			}
			if(cache.isCached(clz))
			{
				String key = null;
				// The four branches cover every combination of pool ID given or -1 and composite
				// or not, each picking the key addDN2Map filled for that shape. For example, pool
				// 5, compositeOnly and AOUVOL use getDevNumThinPoolIDCompositeString(5, true).
				if (-1 == pPoolID && !compositeOnly)
				{
					if(null != thinVols)
					{
						key = CacheLib.getDevNumAOUString(thinVols);
					}
					else
					{
						key = CacheLib.getDevNumAOUQSString();
					}
				}
				else if (-1 == pPoolID && compositeOnly)
				{
					if(null != thinVols)
					{
						key = CacheLib.getDevNumAOUString(thinVols);
					}
					else
					{
						key = CacheLib.getDevNumAOUQSString();
					}
					key = key + "composite";
				}
				else if (-1 != pPoolID && !compositeOnly)
				{
					if(null != thinVols)
					{
						key = CacheLib.getDevNumThinPoolIDString(pPoolID, thinVols);
					}
					else
					{
						key = CacheLib.getDevNumAOUQSThinPoolIDString(pPoolID);
					}
				}
				else if (-1 != pPoolID && compositeOnly)
				{
					if(null != thinVols)
					{
						key = CacheLib.getDevNumThinPoolIDCompositeString(pPoolID, thinVols);
					}
					else
					{
						key = CacheLib.getDevNumAOUQSThinPoolIDString(pPoolID) + "composite";
					}
				}
				else
				{
					logger.log(Level.SEVERE, "Unknown key combination for AOU/QS volumes"
							+ "on {0}, poolID: {1}, composite: {2}, VolumeType: {3}",
							new Object[]{rmiObj.getSMISMappingContainer(), pPoolID, compositeOnly, volType});
				}
				if(null != key)
				{
					DeviceNumber[] dns = null;
					dns = cache.getCachedObject(key, clz);
					if (null != dns)
					{
						callback.returnItems(dns);
						dns = null;
					}
					else
					{
						// An empty result is only logged at FINE level; the callback is still
						// ended in finally.
						logger.log(Level.FINE, "No DeviceNumbers (LDEVs) found for {0} that meet criteria: ", new Object[]{rmiObj.getSMISMappingContainer(), key});
					}
				}
			}
			else
			{
				logger.log(Level.WARNING, "getDNs: DeviceNumber is not cached for {0}, this is a serious performance issue", rmiObj.getSMISMappingContainer());
				CommonClassAsList<DeviceNumber> allDNs = new CommonClassAsList<DeviceNumber>();
				// Without the cache every DN of the system is fetched and filtered here by kind,
				// pool and composite flag.
				getUncachedDNs(rmiObj, allDNs, false, true, null, -1, -1, -1, false, (short)-1);
				LinkedList<DeviceNumber> dns = allDNs.getReturnValue();
				allDNs = null;
				DeviceNumber dn = dns.poll();
				while(dn != null)
				{
					// A null flag accepts both AOU and QS volumes; otherwise the volume's AOU flag
					// must equal the requested one.
					if(	(dn.isAOUVol() || dn.isQSVvol()) && (null == thinVols || dn.isAOUVol() == thinVols.booleanValue()) )
					{
						boolean isComposite = (dn.getSLUSEElmCount() != 0);
						if(-1 == pPoolID && false == compositeOnly)
						{
							callback.returnItem(dn);
						}
						else if(-1 == pPoolID && true == compositeOnly && isComposite)
						{
							callback.returnItem(dn);
						}
						else if(-1 != pPoolID && pPoolID == dn.getThinPoolID() &&
								false == compositeOnly)
						{
							callback.returnItem(dn);
							// When a pool ID is given the loop stops at the first matching DN, so
							// this path returns at most one volume for a pool.
							break;
						}
						else if(-1 != pPoolID && pPoolID == dn.getThinPoolID() &&
								true == compositeOnly && isComposite)
						{
							callback.returnItem(dn);
							break;
						}
// else, we loop around and try again
					}
					dn = dns.poll();
				}
				dns = null;
			}
		}
		catch (Throwable e)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
		}
		finally
		{
			callback.done();
		}
	}

	/**
	 * Turns CU/LDEV pairs into LDEV detail records and feeds DNs to the callback. pList is drained
	 * by poll; an LDEV of -1 stands for the whole CU, which is expanded to its LDEVs through the
	 * back-end, and the DKC is set to 0 for every pair. More than three records are converted by
	 * parallel WorkerThreads that end the callback themselves; otherwise they are converted inline
	 * and the finally block ends it.
	 */
	private static void getDNsBasedOnCUnLDEV(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, LinkedList<Short[]> pList) throws WBEMException, RemoteException, SANRmiException, GetRmiException
	{
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		// Cleared once a worker is queued, because from then on the last worker calls
		// callback.done() and the finally must not.
		boolean needToCloseCallback = true;
		try
		{
			LinkedList<Robj_interface_RJiCUIndex> addedCU = null;
			LinkedList<Robj_interface_RJiLDEVIndex> addedLDEV = new LinkedList<Robj_interface_RJiLDEVIndex>();
			logger.log(Level.INFO, "Getting DNs based on CU and LDEV for {0}", rmiObj.getSMISMappingContainer());
			// build object to get the device numbers
			Short[] cuLdevVals = pList.poll();
// build the required objects for lookup
			while(cuLdevVals != null)
			{
				short cuIndex = cuLdevVals[0];
				short ldevIndex = cuLdevVals[1];
				if(-1 == ldevIndex)
				{
// no LDEV given, look up the whole CU
					if (null == addedCU)
					{
						addedCU = new LinkedList<Robj_interface_RJiCUIndex>();
					}
					logger.log(Level.FINE, "Creating RJiCUIndex: {0} on {1} ",
							new Object[]{rmiObj.getSMISMappingContainer(), cuIndex});
					Robj_interface_RJiCUIndex index = (Robj_interface_RJiCUIndex)rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJICUINDEX);
					index.setSLDKC((short)0);
					index.setSCU(cuIndex);
					addedCU.offer(index);
				}
				else
				{
// the ldev index is valid, make the object
					logger.log(Level.FINE, "Creating RJiLDEVindex({0}, {1}) on {2}",
							new Object[]{cuIndex, ldevIndex, rmiObj.getSMISMappingContainer()});
					Robj_interface_RJiLDEVIndex index = (Robj_interface_RJiLDEVIndex)rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
					index.setSLDKC((short)0);
					index.setSLDEV(ldevIndex);
					index.setSCU(cuIndex);
					addedLDEV.offer(index);
				}
				cuLdevVals = pList.poll();
			}

			// All whole-CU requests are resolved in one back-end call, and the resulting LDEV
			// indexes join the single-LDEV requests.
			if(null != addedCU && !addedCU.isEmpty())
			{
				logger.log(Level.INFO, "Looking up {0} RJiCUIndexes on {1}",
						new Object[]{addedCU.size(), rmiObj.getSMISMappingContainer()});
				Robj_interface_RJiLDEVIndex[] indexes = rmiObj.getLDEVIndex(addedCU.toArray(new Robj_interface_RJiCUIndex[addedCU.size()]));
				addedLDEV.addAll(Arrays.asList(indexes));
			}

			// now get the back-end data
			if(!addedLDEV.isEmpty())
			{
				Robj_interface_RJiLDEVInfoDetail3[] infoDetails = rmiObj.smisGetLDEVInfoDetail3(addedLDEV);
				TaskProcessor task = null;
				// For example, 3 records are converted inline in this thread, while 4 are spread
				// over workers sharing one TaskProcessor created for 4 tasks.
				if(infoDetails.length > 3)
				{
					task = new TaskProcessor("DevNum-update - " + rmiObj.getSMISMappingContainer(), infoDetails.length);
				}
				for (Robj_interface_RJiLDEVInfoDetail3 infoDetail : infoDetails)
				{
					if(null != task)
					{
						if (task.shouldStop())
						{
							callback.done();
							return;
						}
						WorkerThread worker = new WorkerThread(callback,
								rmiObj.getSMISMappingContainer().getSerialNumber(),
								infoDetail, ProviderLibs.getSupportedRaidLevels(), false, null, (short)-1, true, false, task);
						ProcessTask.addTask(worker);
						needToCloseCallback = false;
					}
					else
					{
						// The inline path skips processInfoDetail and returns every record's DN,
						// ignoring whether the callback accepted it.
						callback.returnItem(createDeviceNumberFromInfoDetail(rmiObj.getSMISMappingContainer().getSerialNumber(), infoDetail, ProviderLibs.getSupportedRaidLevels()));
					}
				}
			}
			else
			{
				logger.log(Level.INFO, "Did not find any changed CU and LDEVs on {0}", rmiObj.getSMISMappingContainer());
			}
		}
		finally
		{
			logger.log(Level.INFO, "Done getting DNs based on CU and LDEV on {0}", rmiObj.getSMISMappingContainer());
			if (needToCloseCallback) {
				callback.done();
			}
		}
	}

	/**
	 * Collects the DNs for the pairs into a list on the system mapped to the serial number; pList
	 * is drained.
	 */
	private static LinkedList<DeviceNumber> getDNsBasedOnCUnLDEV(String serialNum, LinkedList<Short[]> pList) throws WBEMException, RemoteException, SANRmiException, GetRmiException
	{
		CommonClassAsList<DeviceNumber>callback = new CommonClassAsList<DeviceNumber>();
		getDNsBasedOnCUnLDEV(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), callback, pList);
		return callback.getReturnValue();
	}

	/**
	 * Gets the LDEV indexes of the DKC/CU the given device ID belongs to.
	 *
	 * @param deviceIDKeyVal
	 * @param rmiObj
	 * @return The LDEV indexes of the matching CU
	 */
	private static Robj_interface_RJiLDEVIndex[] getLDEVIndexesByCU(	String deviceIDKeyVal, RMIObjectCache rmiObj) throws RemoteException, SANRmiException
	{
		// Relies on the CU list coming back sorted by DKC and then CU, so the scan can stop at the
		// first entry past the target. For example, for DKC 0 and CU 5 with entries (0,3), (0,5),
		// (0,7), only (0,5) is kept and the loop ends at (0,7). The result holds every LDEV of
		// that CU; the exact device is picked later by processInfoDetail.
		short[] vals = BaseDeviceNumber.getDevIdStringValues(deviceIDKeyVal);
		ArrayList<Robj_interface_RJiCUIndex> cuIndexes = new ArrayList<Robj_interface_RJiCUIndex>();
		Robj_interface_RJiLDKCIndex[] dkcs = rmiObj.getLDKCIndex();
		Robj_interface_RJiCUIndex[] cus = rmiObj.getCUIndex(dkcs);
		for(Robj_interface_RJiCUIndex cu : cus)
		{
			if(cu.getSLDKC() == vals[0] && cu.getSCU() == vals[1])
			{
				cuIndexes.add(cu);
			}
			// otherwise, check if we have gone too far into the list
			else if(cu.getSLDKC() > vals[0] || (cu.getSLDKC() == vals[0] && cu.getSCU() > vals[1]))
			{
				// if we have, bail quick, no point in continueing
				break;
			}
		}
		// ok, we got a list of cu objects
		return rmiObj.getLDEVIndex(cuIndexes.toArray(new Robj_interface_RJiCUIndex[cuIndexes.size()]));
	}

	/**
	 *
	 * @param pFB4 The FB4 value
	 * @param pPG The PG value
	 * @param pVdev The VDEV value
	 * @param rmiObj The remote object cache
	 * @return An array of LDEV Objects
	 */
	private static Robj_interface_RJiLDEVIndex[] getLDEVIndexesByVDEV(int pFB4, int pPG, int pVdev, RMIObjectCache rmiObj) throws RemoteException, SANRmiException
	{

		// Every VDEV of the system is fetched, then those matching FB4 exactly and PG and VDEV
		// unless they are -1 are kept. The loop ends early only when a PG is given and an entry
		// has both a larger FB4 and a larger PG. For example, FB4 1, PG 2, VDEV -1 keeps (1,2,0)
		// and (1,2,4) and stops at (2,3,0).
		Robj_interface_RJSetGettingParamDevice param = (Robj_interface_RJSetGettingParamDevice)rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SetGettingParam);
		param.setBAllDevice(true);
		// first get all the VDEV
		Robj_interface_RJiVDEVIndex[] vdevs = rmiObj.getVDEVIndex(param);
		ArrayList<Robj_interface_RJiVDEVIndex> vDevIndexes = new ArrayList<Robj_interface_RJiVDEVIndex>();
		// loop through each VDEV
		for (Robj_interface_RJiVDEVIndex vdev : vdevs)
		{
			if (vdev.getIFB4() == pFB4
					&& (pPG == -1 || vdev.getIPG() == pPG)
					&& (pVdev == -1 || vdev.getIVDEV() == pVdev))
			{
				vDevIndexes.add(vdev);
			}
			else if (vdev.getIFB4() > pFB4
					&& pPG != -1
					&& vdev.getIPG() > pPG)
			{
				// we have found all our values for this DN
				break;
			}
		}
		return rmiObj.getLDEVIndex(
				vDevIndexes.toArray(new Robj_interface_RJiVDEVIndex[vDevIndexes.size()]));
	}

	/**
	 * Returns the port of the first LU path the back-end reports for this DN, or -1 when there are
	 * none or the lookup throws WBEMException.
	 */
	protected static short getLUPaths(DeviceNumber dn) throws WBEMException
	{
		short ret = -1;
		RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
		RMIObjectCache rmiObj = mapping.getRMIObject();
		CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
		try
		{
			LUPathObject.getLUPaths(rmiObj, callback, dn.getDn());
			List<LUPathObject> paths = callback.getReturnValue();
			callback = null;
			if (paths.size() > 0)
			{
				ret = paths.get(0).getSPort();
			}
			else
			{
				ret = -1;
			}
			paths.clear();
		}
		catch (WBEMException e)
		{
			ret = -1;
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			logger.log(Level.SEVERE, "Error occured trying to determine if DN(" + dn + ") has LU Paths", e);
		}
		return ret;
	}

	/**
	 * Picks which LDEVs to read, fetches their detail records and queues one WorkerThread per
	 * record on a TaskProcessor sized to the record count; the last worker ends the callback. The
	 * SSID refresh thread runs alongside and is not waited for; its failures are only logged.
	 */
	private static void getUncachedDNs(final RMIObjectCache rmiObj,
			IteratorCallback<DeviceNumber> callback,
			boolean isObjectPath,
			boolean hasProperties,
			String deviceIDKeyVal,
			int pFB4,
			int pPG,
			int pVdev,
			boolean pCompositeOnly,
			short pCLPRNum) throws
			RemoteException, GetRmiException, SANRmiException, WBEMException
	{
		final String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
		final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		logger.log(Level.INFO, "entered getUncachedDNs for {0}", serialNum);
		Thread t = new Thread(){
			@Override
			public void run()
			{
				try
				{
					ProviderLibs.getSSIDInfo(rmiObj);
				}
				catch (RemoteException re)
				{
					logger.log(Level.SEVERE, "Remote exception updating SSIDs on " + serialNum, re);
				}
				catch (SANRmiException sre)
				{
					logger.log(Level.SEVERE, "SANRMI exception updating SSIDs on " + serialNum, sre);
				}
				catch (WBEMException we)
				{
					logger.log(Level.SEVERE, "WBEM exception updating SSIDs on" + serialNum, we);
				}
			}
		};
		t.start();
		Hashtable<Integer, String> raidLevels = ProviderLibs.getSupportedRaidLevels();

		Robj_interface_RJiLDEVIndex[] indexes = null;
		// A device ID narrows the read to its CU, else a non -1 FB4 narrows it to matching VDEVs,
		// else every LDEV is read.
		if (null != deviceIDKeyVal)
		{
			indexes = getLDEVIndexesByCU(deviceIDKeyVal, rmiObj);
		}
		else if (pFB4 != -1)
		{
			indexes = getLDEVIndexesByVDEV(pFB4, pPG, pVdev, rmiObj);
		}
		else
		{
			indexes = rmiObj.getLDEVIndex();
		}
		Robj_interface_RJiLDEVInfoDetail3[] infoDetails = rmiObj.smisGetLDEVInfoDetail3(indexes);
		if (infoDetails.length > 0)
		{
			TaskProcessor task = new TaskProcessor("DevNum:"+ serialNum, infoDetails.length);

			for (Robj_interface_RJiLDEVInfoDetail3 infoDetail : infoDetails)
			{
				// Once a worker has asked to stop, the callback is ended here and no further
				// records are queued.
				if(task.shouldStop())
				{
					callback.done();
					break;
				}
				WorkerThread worker = new WorkerThread(callback,
					rmiObj.getSMISMappingContainer().getSerialNumber(),
					infoDetail, raidLevels, isObjectPath,
					deviceIDKeyVal, pCLPRNum,
					hasProperties, pCompositeOnly, task);
				task.addTask(worker);
			}
		}
		else
		{
			// An empty record array gets no workers, so the callback is ended directly.
			callback.done(); // no entries in the array
		}
		logger.log(Level.INFO, "leaving getUncachedDNs for {0}", serialNum);
	}

	/**
	 * Codes 0 to 3 map to the type names above; any other code gives an empty string, never null.
	 */
	public static String getVolTypeAsString(byte volType)
	{
		String ret = null;
		switch (volType)
		{
			case 0:
				ret = VOL_TYPE_BASIC;
				break;
			case 1:
				ret = VOL_TYPE_EXTERNAL;
				break;
			case 2:
				ret = VOL_TYPE_COW_SNAPSHOT;
				break;
			case 3:
				ret = VOL_TYPE_DYNAMIC;
				break;
			default:
				ret = "";
				break;
		}
		return ret;
	}

	private static boolean isProcessingForCache()
	{
		// The lock and the read share one static, so this reads the flag set by
		// setProcessingForCache.
		synchronized(processingForCache)
		{
			return processingForCache;
		}
	}

	/**
	 * Reloads the given CU/LDEV pairs from the back-end and updates the cached
	 * DNs that changed.
	 *
	 * @param pList CU/LDEV pairs to reload
	 * @param serialNum serial number of the storage system
	 * @return Copies of the cached DNs as they were before the update
	 */
	public static DeviceNumber[] modifyCachedDN(LinkedList<Short[]> pList, String serialNum) throws WBEMException
	{
		// Old-style refresh: the AOU table is reloaded first so thin usage is current, the pairs'
		// DNs are read from the back-end, and each is compared with its cached copy by a
		// ModifyCacheThread. The result holds snapshots of the cached DNs as they were before
		// being changed; DNs missing from the cache are only logged, not added.
		List<DeviceNumber> ret = new ArrayList<DeviceNumber>(pList.size());
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		logger.log(Level.INFO, "Processing {0} Modified DNs on {1}",
				new Object[]{pList.size(), serialNum });
		LinkedList<DeviceNumber> newDNs;
		try
		{
			populateAOUVolInfo(serialNum);
			newDNs = DeviceNumber.getDNsBasedOnCUnLDEV(serialNum, pList);
		}
		catch (RemoteException e)
		{
			// Checked back-end exceptions are rethrown as CIM_ERR_FAILED with the original as
			// cause, so callers handle only WBEMException.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "RemoteException getting LDEV info from " + serialNum, null, e);
		}
		catch (SANRmiException e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "SANRmiException getting LDEV info from " + serialNum, null, e);
		}
		catch (GetRmiException e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "GetRmiException getting LDEV info from " + serialNum, null, e);
		}
		Wait4ProcessTasks task = new Wait4ProcessTasks(newDNs.size());
		DeviceNumber newDN = newDNs.poll();
		while(newDN != null)
		{
			ModifyCacheThread worker = new ModifyCacheThread(newDN, ret, task, logger);
			ProcessTask.addTask(worker);
			newDN = newDNs.poll();
		}
		// Called after every task is queued and before ret is read; the tasks append to ret under
		// its lock.
		task.processingDone();
		logger.log(Level.INFO, "Done processing modified DNs on {0}", serialNum);
		return ret.toArray(new DeviceNumber[ret.size()]);
	}

	/**
	 * Full comparison of changed CUs against the cache: back-end DNs and all cached DNs are sorted
	 * by DN number and matched in parallel. Changed matches are updated in place with snapshots in
	 * modified, unmatched back-end DNs go to added, and leftover cached DNs in a changed CU go to
	 * removed; the cache then gains added and loses removed. Exceptions are logged with their root
	 * cause and not thrown, so the lists may be partly filled.
	 */
	public static void modifyCachedDNs(	HashSet<Short[]> changeIndicated,
	 	List<DeviceNumber> added,
		List<DeviceNumber> modified,
		List<DeviceNumber> removed,
		String serialNum)
	{
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);

		try
		{
			populateAOUVolInfo(serialNum);
			CommonClassAsList<DeviceNumber>callbackBE = new CommonClassAsList<DeviceNumber>();
			CommonClassAsList<DeviceNumber> cacheCB = new CommonClassAsList<DeviceNumber>();
			logger.log(Level.INFO, "Processing {0} Modified CUs for {1}",
						new Object[]{changeIndicated.size(), serialNum });
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			// The set is copied into a new list because the back-end call drains it, and the set
			// is read again below.
			getDNsBasedOnCUnLDEV(rmiObj, callbackBE, new LinkedList<Short[]>(changeIndicated));
			logger.log(Level.INFO, "Get all DeviceNumbers from cache {0}", serialNum);
			// CLPR -1 reads the full DN list, or fetches every LDEV when the type is not cached.
			DeviceNumber.getDNs(rmiObj, cacheCB, (short)-1);
			List<DeviceNumber> cached = cacheCB.getReturnValue();
			cacheCB = null;
			logger.log(Level.INFO, "Got {0} DNs from cache {1}", new Object[]{cached.size(), serialNum});
			// Both lists are sorted by compareTo; the cached list must be for the binary search in
			// newStyleModify.
			Collections.sort(cached);
			LinkedList<DeviceNumber> actual = callbackBE.getReturnValue();
			logger.log(Level.INFO, "Got {0} DNs from the backend {1}",
				new Object[]{actual.size(), serialNum});
			Collections.sort(actual);
			HashMap<String, List<DeviceNumber>> map = new HashMap<String, List<DeviceNumber>>();
			Wait4ProcessTasks task = new Wait4ProcessTasks(actual.size());
			DeviceNumber dnFrmBackEnd = actual.poll();
			while(dnFrmBackEnd != null)
			{
				ModifyCacheThread worker = new ModifyCacheThread(dnFrmBackEnd, cached, modified, added, map, task, logger);
				ProcessTask.addTask(worker);
				dnFrmBackEnd = actual.poll();
			}
			logger.log(Level.FINE, "waiting for comparison of  backend, {0} to cached DNs", serialNum);
			task.processingDone();
			logger.log(Level.FINE, "threads completed comparison of DNs for {0}", serialNum);
			// Only the CU column of each pair is used, so a pair naming a single LDEV marks its
			// whole CU. For example, with the pair (5, 7) a leftover cached DN in CU 5 with LDEV 9
			// is also treated as removed.
			List<Short> changedCUs = new ArrayList<Short>(changeIndicated.size());
			Iterator<Short[]> cuIter = changeIndicated.iterator();
			while(cuIter.hasNext())
			{
				Short[] cuLDEV = cuIter.next();
				changedCUs.add(cuLDEV[0]);
			}
			Collections.sort(changedCUs);
			// Only DNs left in cached reach this point, because newStyleModify removed every one
			// the back-end still reported.
			for(DeviceNumber dn : cached)
			{
				if(Collections.binarySearch(changedCUs, dn.getCu()) >= 0)
				{
					removed.add(dn);
				}
			}
			if(!added.isEmpty())
			{
				logger.log(Level.INFO, "Adding {0} DNs to {1} cache",
						new Object[]{added.size(), serialNum});
				CacheLib.addDataToCache(map, added, clz, serialNum);
			}
			if(!removed.isEmpty())
			{
				int numRemoved = removed.size();
				// Keeps the map only if it is empty, so the removal map never carries the keys of
				// added DNs. For example, after adding 3 DNs the map is replaced by a fresh one
				// sized for the removals.
				map = (map.isEmpty() ? map : new HashMap<String, List<DeviceNumber>>(numRemoved));
				logger.log(Level.INFO, "Removing {0} DNs from {1} cache",
						new Object[]{removed.size(), serialNum});
				for(DeviceNumber dn : removed)
				{
					DeviceNumber.addDN2Map(dn, map);
				}
				CacheLib.removeDataFromCache(map, removed.toArray(new DeviceNumber[numRemoved]), clz, serialNum);
			}
		}
		catch(Throwable e)
		{
			Throwable t = e;
			while(null != t.getCause())
			{
				t = t.getCause();
			}
			logger.log(Level.SEVERE, "Exception trying to update DeviceNumber on " + serialNum, t);
		}
		logger.log(Level.INFO, "Done updating DNs in cache for {0}", serialNum);
	}

	/**
	 * Reads the AOU relation records of every LDEV and fills mAOUVol2Info with one
	 * AOUVolInfoThread per record. Existing entries are overwritten by DN key, and none are
	 * removed here.
	 */
	private static void populateAOUVolInfo(String serialNum)
			throws SANRmiException, RemoteException, WBEMException
	{
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
		RMIObjectCache rmiObj = mapping.getRMIObject();
		Robj_interface_RJiLDEVIndex[] indexes = rmiObj.getLDEVIndex();
		Robj_interface_POOLgetAOUVolRelation2[] volRelations = rmiObj.getAOUVolRelation2(indexes);
		logger.log(Level.INFO, "Processing {0} AOUVolInfo elements on {1}",
					new Object[]{volRelations.length, serialNum});
		Wait4ProcessTasks task = new Wait4ProcessTasks(volRelations.length);
		for (Robj_interface_POOLgetAOUVolRelation2 volRelation : volRelations)
		{
			AOUVolInfoThread worker = new AOUVolInfoThread(task, volRelation);
			ProcessTask.addTask(worker);
		}
		logger.log(Level.INFO, "Waiting for AOUVolInfo to be processed for {0}", serialNum);
		// Called after all tasks are queued, so the table is read only once every record has been
		// handed out.
		task.processingDone();
		logger.log(Level.INFO, "Processing of AOUVolInfo done for {0}",serialNum);
	}

	/**
	 * Returns true when the worker should keep going and false to stop the whole query. A
	 * requested ID that matches still yields false after its DN is returned, so the search ends at
	 * the first hit; for example, when looking for DN 42 every other record gives true and record
	 * 42 gives false.
	 */
	private static boolean processInfoDetail(IteratorCallback<DeviceNumber> callback,
			String serialNum,
			Robj_interface_RJiLDEVInfoDetail3 infoDetail,
			Hashtable<Integer, String> raidLevels,
			boolean isObjectPath,
			String deviceIDKeyVal,
			short clprNum,
			boolean hasProperties,
			boolean compositeOnly) throws
			RemoteException, GetRmiException, SANRmiException, WBEMException
	{
// 0 = go on, 1 = matching device ID, 2 = skip, -1 = callback refused the item
		short ret = 0;

		// With a device ID, any other record is marked to skip.
		if (null != deviceIDKeyVal)
		{
			if (deviceIDMatchesInfo(infoDetail, deviceIDKeyVal))
			{
				ret = 1;
			}
			else
			{
				ret = 2;
			}
		}
		// A CLPR filter other than -1 skips records of another CLPR, even one matching the device
		// ID.
		if(-1 != clprNum)
		{
			if(infoDetail.getSCLPR() != clprNum)
			{
				ret = 2;
			}
		}
		if(ret != 2)
		{
			DeviceNumber dn = createDeviceNumberFromInfoDetail(serialNum, infoDetail, raidLevels);
			// A composite-only query drops DNs whose element count is 0, but the match result is
			// kept, so a matching ID still ends the query.
			if(null != dn && (false == compositeOnly || (dn.SLUSEElmCount != 0)))
			{
				if(!callback.returnItem(dn))
				{
					ret = -1;
				}
			}
		}
		else
		{
			// A skipped record is not an error, so the worker continues.
			ret = 0;
		}
		return (ret == 0);
	}

	/**
	 * Finds the cached DNs named by CU/LDEV pairs and removes them with all their keys. An LDEV of
	 * -1 takes every DN under the CU key; a single LDEV is looked up with find under DKC 0. pList
	 * is drained, and the removed DNs are returned, or an empty array when none were found.
	 */
	public static DeviceNumber[] removeDNsFromCache(LinkedList<Short[]> pList, String serialNum)
			throws WBEMException
	{
		ArrayList<DeviceNumber> dns = new ArrayList<DeviceNumber>(pList.size());
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		logger.log(Level.INFO, "Processing {0} removed DNs for {1}",
				new Object[]{pList.size(), serialNum });
		Short[] cuLdevVals = pList.poll();
		while(cuLdevVals != null)
		{
			short cuIndex = cuLdevVals[0];
			short ldevIndex = cuLdevVals[1];
			if(-1 == ldevIndex)
			{
// the CU was deleted
				String key = "DN:" + CacheLib.getCUString(cuIndex);
				HitachiCacheInterface cache = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject().smisGetHitachiCacheIF();
				logger.log(Level.INFO, "Looking up {0} in cache {1}", new Object[]{key, serialNum});
				DeviceNumber[] temp = cache.getCachedObject(key, clz);
				logger.log(Level.INFO, "Cache {0} returned {1} items ", new Object[]{serialNum, temp == null ? "null" : temp.length});
				if(null != temp)
				{
					dns.addAll(Arrays.asList(temp));
				}
			}
			else
			{
				long dnNum = makeUniqueDN((short)0, cuIndex, ldevIndex);
				final String key = String.valueOf(dnNum);
				logger.log(Level.INFO, "Looking up {0} in cache {1}", new Object[]{key, serialNum});
				DeviceNumber dn = DeviceNumber.find(key, RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject());
				if(null != dn)
				{
					logger.log(Level.INFO, "Found {0} in cache {1}", new Object[]{key, serialNum});
					dns.add(dn);
				}
			}
			cuLdevVals = pList.poll();
		}
		DeviceNumber[] ret = new DeviceNumber[0];
		logger.log(Level.INFO, "Removing {0} DNs from cache {1}", new Object[]{dns.size(), serialNum});
		if(null != dns && dns.size() > 0)
		{
			HashMap<String, List<DeviceNumber>> dnMap = new HashMap<String, List<DeviceNumber>>();
			for(DeviceNumber dn : dns)
			{
				// The removal map must hold every key the DNs were added under, so it is rebuilt
				// with the same addDN2Map.
				addDN2Map(dn, dnMap);
			}
			ret = dns.toArray(new DeviceNumber[dns.size()]);
			CacheLib.removeDataFromCache(dnMap, ret, clz, serialNum);
			logger.log(Level.INFO, "Done removing DNs from cache {0}", serialNum);
		}
		logger.log(Level.INFO, "Done processing removed DNs for cache {0}", serialNum);
		return ret;
	}

	/**
	 * Volume flags 0x01 and 0x02 give UINT16_FOUR, 0x03 gives UINT16_TWO, and any other flag is
	 * logged and gives UINT16_ONE.
	 */
	private static final void setDataOrganization(DeviceNumber dn, byte byVolumeFlag)
	{

		switch (byVolumeFlag)
		{
			case (byte) 0x02:
			case (byte) 0x01:
				dn.dataOrganization = ProviderConstants.UINT16_FOUR;
				break;
			case (byte) 0x03:
				dn.dataOrganization = ProviderConstants.UINT16_TWO;
				break;
			default:
				Logger.getLogger("com.elbelio.smis.logger.provider").severe(
						"setDataOrganization - unknown volumeFlag: " + byVolumeFlag);
				dn.dataOrganization = ProviderConstants.UINT16_ONE;
		}
	}

	/**
	 * Translates the guard status byte into the guard mode array, volume access value, protected
	 * flag and LUN masking flag. A case that does not set a field leaves the constructor's
	 * default: for example, -120 only allows LUN masking, so volume access stays 0 and guard mode
	 * stays null. Unknown values are logged in hex and give a null guard mode.
	 */
	private static final void setGuardMode(DeviceNumber dn, byte gs)
	{

		switch (gs)
		{
			case -118:
				dn.guardMode = new UnsignedInteger16[1];
				dn.guardMode[0] = ProviderConstants.UINT16_ONE;
				dn.mVolumeAccess = 2;
				dn.mLUNMaskingAllowed = true;
				break;
			case -120:
				dn.mLUNMaskingAllowed = true;
				break;
			case -119:
				dn.mProtected = true;
				dn.guardMode = new UnsignedInteger16[1];
				dn.guardMode[0] = ProviderConstants.UINT16_ZED;
				dn.mVolumeAccess = 4;
				dn.mLUNMaskingAllowed = true;
				break;
			case 0:
			case -128:
				dn.mVolumeAccess = 1;
				dn.guardMode = null;
				break;
			case -127:
				dn.guardMode = new UnsignedInteger16[1];
				dn.guardMode[0] = ProviderConstants.UINT16_ZED;
				dn.mVolumeAccess = 4;
				break;
			case -126:
				dn.guardMode = new UnsignedInteger16[1];
				dn.guardMode[0] = ProviderConstants.UINT16_ONE;
				dn.mVolumeAccess = 2;
				break;
			case -64:
				dn.guardMode = new UnsignedInteger16[1];
				dn.guardMode[0] = ProviderConstants.UINT16_EIGHT;
				dn.mVolumeAccess = 1;
				break;
			case -62:
				dn.guardMode = new UnsignedInteger16[2];
				dn.guardMode[0] = ProviderConstants.UINT16_ONE;
				dn.guardMode[1] = ProviderConstants.UINT16_EIGHT;
				dn.mVolumeAccess = 2;
				break;
			case -63:
				dn.mProtected = true;
				dn.guardMode = new UnsignedInteger16[2];
				dn.guardMode[0] = ProviderConstants.UINT16_ZED;
				dn.guardMode[1] = ProviderConstants.UINT16_EIGHT;
				dn.mVolumeAccess = 4;
				break;
			default:
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.log(Level.WARNING, "guardMode is null for DN({0}) on {2} value is {1} radix 10", new Object[]{dn.getDNAsString(), ProviderLibs.getHexString(new byte[]{gs}), dn.getSerialNumber() });
				dn.guardMode = null;
		}
	}

	private static void setProcessingForCache(boolean pProcessingForCache)
	{
		// Guards the write with the same static that isProcessingForCache locks on.
		synchronized(processingForCache)
		{
			processingForCache = pProcessingForCache;
		}
	}

	/**
	 * NOTE: VDEV is required for a VDEV search, -1 is not a valid value.
	 *
	 * @param fb4 The FB4 value of interest
	 * @param pg The PG value of interest
	 * @param vdev The vdev value of interest
	 * @param pCompositeOnly boolean true if we only want composite FBPGVDEVs
	 * @return DeviceNumber[] object or null
	 * @throws WBEMException If there are problems parsing the data.
	 */
	private static DeviceNumber[] smisFindCachedDeviceNumber(RMIObjectCache rmiObj, int fb4, int pg, int vdev, boolean pCompositeOnly) throws WBEMException
	{
		// Picks the cached key list for an FB4/PG/VDEV query: all -1 reads every DN, all three set
		// reads FB4+PG+VDEV, FB4 and PG set reads FB4+PG, and FB4 alone reads FB4. For example,
		// FB4 1, PG -1, VDEV 3 ends on the FB4-only key, so the VDEV is ignored. Any query with
		// FB4 -1 and another value set is logged and thrown. The cache may return null, which
		// getDNs treats as no items.
		DeviceNumber[] ret = new DeviceNumber[0];
		String fb4Str = CacheLib.getDevNumFB4String(fb4);
		String dnPGStr = CacheLib.getDevNumPGString(pg);
		String dnVDEVStr = CacheLib.getDevNumVDEVString(vdev);
		String key = null;
// all is trivial
		if (fb4 == -1 && pg == -1 && vdev == -1)
		{
			key = getCacheKeyName();
		}// vdev query
		else if (fb4 != -1 && pg != -1 && vdev != -1)
		{
			key = fb4Str + dnPGStr + dnVDEVStr;
		}// pg Query
		else if (fb4 != -1 && pg != -1)
		{
			key = fb4Str + dnPGStr;
		} else if(fb4 == -1)
		{
			Logger mCacheLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			String msg = "smisFindDeviceNumber was not expecting the keys requested, "
					+ "fb4: " + fb4
					+ ", pg: " + pg
					+ ", vdev: " + vdev + "on " + rmiObj.getSMISMappingContainer();
			mCacheLogger.log(Level.SEVERE, msg);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg);
		}
		else
		{
			key = fb4Str;
		}
		if(null != key)
		{
			if (pCompositeOnly)
			{
				// Composite queries read the twin key addDN2Map filled with the same suffix.
				key = key + "composite";
			}
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			ret = cache.getCachedObject(key, clz);
		}
		return ret;
	}

	/**
	 * Snapshot constructor: builds the base from the source's identity and deep-copies the rest
	 * with copyDN, so ModifyCacheThread can keep the pre-change state after the cached object is
	 * overwritten.
	 */
	private DeviceNumber(DeviceNumber dn) throws RemoteException, GetRmiException, WBEMException
	{
		super(dn.getSerialNumber(), dn.getLdkc(), dn.getLdev(), dn.getCu(), dn.getEmulationTypeVal());
		copyDN(dn);
	}

	/**
	 * @param serialNum serial number
	 * @param ldkc the ldkc part of the device id
	 * @param cu the CU part of the device id
	 * @param ldev the ldev part of the device id
	 */
	private DeviceNumber(String serialNum, short ldkc, short cu, short ldev, long spaceConsumed,
		int iEmulationType) throws RemoteException, GetRmiException, WBEMException
	{
		// Sets defaults that createDeviceNumberFromInfoDetail then overwrites; thin pool ID and
		// cylinder count start at -1, size at 0, guard mode at null and components as an empty
		// list. The base class receives the LDEV before the CU.
		super(serialNum, ldkc, ldev, cu, iEmulationType);
		fb4 = 0;
		pg = 0;
		vdev = 0;
		compositeComponents = new ArrayList<Long>(0);
		BLUPathCmdDev = false;
		BSystemLU = false;
		consistsOf = null;
		external = false;
		guardMode = null;
		mProtected = false;
		mVolumeAccess = 0;
		mLUNMaskingAllowed = false;
		migrationServices = false;
		numOfKBytes = 0;
		SLUSEElmCount = 0;
		systemDisk = false;
		volType = 0;
		volumeFlag = 0;
		volumeIsPool = false;
		mAouVolUsed = 0;
		mThinPoolID = -1;
		mReserved = false;
		mVVol = false;

		numOfCylinders = -1;
	}

// shared logic of isAOUPoolVol and isQSPoolVol
	private boolean checkAOUorQSPoolVol(boolean checkAOU)
	{
		// Only pool volumes can qualify: the pool named by SPoolID is looked up with the requested
		// type and must report that type. Any Throwable from the lookup is logged and gives false.
		// Every call performs this lookup, so isAOUPoolVol and isQSPoolVol are not plain getters.
		boolean ret = false;
		try
		{
			if (this.isVolumeIsPool())
			{
				RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(this.getSerialNumber());
				RMIObjectCache rmiObj = mapping.getRMIObject();
// get the ID of our thin pool
				short tpID = this.getSPoolID();
// get the right pool type
				ThinPool.ThinPoolType tpType = (checkAOU ? ThinPool.ThinPoolType.AOU : ThinPool.ThinPoolType.QS);
				ThinPool tp = ThinPool.find(rmiObj, tpID, tpType);

// did we find the pool and is it of the requested type
				if (null != tp)
				{
					if(checkAOU)
					{
						if(tp.isAOUPool())
						{
							ret = true;
						}
					}
					else if(tp.isSnapShotPool())
					{
						ret = true;
					}
				}
			}
		}
		catch (Throwable t)
		{
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			logger.log(Level.SEVERE, "ThinPool on " + this.getSerialNumber() + " failed find op with exception: " + t.toString(), t);
		}
		return ret;
	}

	@Override
	public int compareTo(DeviceNumber other)
	{
		// An explicit three-way comparison avoids the int overflow that subtracting longs and
		// casting would cause; for example, DN 100 against DN 300 gives -1.
		long thisVal = this.getDn();
		long otherVal = other.getDn();
		return (thisVal < otherVal ? -1 : (thisVal == otherVal ? 0 : 1));
	}

	/**
	 * Copies every value compared by equals from newDN, starting with the base class fields.
	 * blockSize, extWWN, guardMode and compositeComponents are rebuilt rather than shared, so
	 * later changes to newDN's arrays or list do not reach this object.
	 */
	private void copyDN(DeviceNumber newDN)
	{
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		logger.info("Copying DN");
		super.copyBDN(newDN);
		fb4 = newDN.fb4;
		pg = newDN.pg;
		vdev = newDN.vdev;
		BLUPathCmdDev = newDN.BLUPathCmdDev;
		BSystemLU = newDN.BSystemLU;
		consistsOf = newDN.consistsOf;
		external = newDN.external;
		mProtected = newDN.mProtected;
		mVolumeAccess = newDN.mVolumeAccess;
		mLUNMaskingAllowed = newDN.mLUNMaskingAllowed;
		migrationServices = newDN.migrationServices;
		numOfKBytes = newDN.numOfKBytes;
		SLUSEElmCount = newDN.SLUSEElmCount;
		systemDisk = newDN.systemDisk;
		volType = newDN.volType;
		volumeFlag = newDN.volumeFlag;
		volumeIsPool = newDN.volumeIsPool;
		this.AOUVol = newDN.isAOUVol();
		this.BJNLVolume = newDN.isBJNLVolume();
		this.blockVolume = newDN.isBlockVolume();
		this.externalMFVolume = newDN.isExternalMFVolume();
		raidLevel = newDN.getRaidLevel();
		dataOrganization = newDN.getDataOrganization();
		guardMode = newDN.getGuardMode();
		blockSize = new UnsignedInteger64(newDN.getBlockSize().bigIntegerValue());
		mAouVolUsed = newDN.mAouVolUsed;
		mThinPoolID = newDN.mThinPoolID;
		mFirstLUNPortID = newDN.mFirstLUNPortID;

		SSLPR = newDN.getSSLPR();
		SCLPR = newDN.getSCLPR();
		MFVolume = newDN.isMFVolume();
		middleVolume = newDN.isMiddleVolume();
		internalVolume = newDN.isInternalVolume();

		QSVvol = newDN.isQSVvol();
		byDriveType = newDN.getByDriveType();
		normalDrive = newDN.isNormalDrive();
		SATADrive = newDN.isSATADrive();
		SSDDrive = newDN.isSSDDrive();
		BCacheMode = newDN.isBCacheMode();
		BRmtCmdDev = newDN.isBRmtCmdDev();
		BCvsVolume = newDN.isBCvsVolume();
		BEncrypt = newDN.isBEncrypt();
		ByEncryptKey = newDN.getByEncryptKey();
		ByProtectionLevel = newDN.getByProtectionLevel();
		ByCurrentMPBladeID = newDN.getByCurrentMPBladeID();
		ByUserMPBladeID = newDN.getByUserMPBladeID();
		ILUPathNumber = newDN.getILUPathNumber();
		BLUPathCmdDevSec = newDN.isBLUPathCmdDevSec();
		BCmdDevAuth = newDN.isBCmdDevAuth();
		BDevGrpDefine = newDN.isBDevGrpDefine();
		SPoolID = newDN.getSPoolID();
		ByExtDriveType = newDN.getByExtDriveType();

		byte[] wwns = newDN.getExtWWN();
		if (null != wwns)
		{
			extWWN = new byte[wwns.length];
			for (int x = 0; x < wwns.length; x++)
			{
				extWWN[x] = wwns[x];
			}
		}
		else
		{
			extWWN = null;
		}
		ExtNormalDrive = newDN.isExtNormalDrive();
		ExtSATADrive = newDN.isExtSATADrive();
		ExtSSDDrive = newDN.isExtSSDDrive();

		// Replaces the guardMode reference taken above with an element-by-element copy; a null
		// source stays null.
		guardMode = (null == newDN.guardMode ? null	: new UnsignedInteger16[newDN.guardMode.length]);
		for (int index = 0; (null != guardMode) && (index < newDN.guardMode.length); index++)
		{
			guardMode[index] = new UnsignedInteger16(newDN.guardMode[index].intValue());
		}

		int size = newDN.compositeComponents.size();
		compositeComponents = new ArrayList<Long>(size);
		for (Long val : newDN.compositeComponents)
		{
// make a copy
			compositeComponents.add(new Long(val.longValue()));
		}
		logger.info("Done copying DN");
	}

	public boolean denyAsCopyTarget()
	{
		// True when any guard mode entry has the value 8; null entries and a null array count as
		// no match.
		boolean ret = false;
		if (null != guardMode)
		{
			for (UnsignedInteger16 gm : guardMode)
			{
				if ((null != gm) && (gm.intValue() == 0x08))
				{
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Compares the base class first, then the exact class, then every field one by one;
		// ModifyCacheThread uses the result through isSame to decide whether a cached DN changed.
		// Arrays are compared by content and nullable objects with null checks.
		if (this == obj)
		{
			return true;
		}

		if (!super.equals(obj))
		{
			return false;
		}

		if (getClass() != obj.getClass())
		{
			return false;
		}

		DeviceNumber other = (DeviceNumber)obj;
		if (AOUVol != other.AOUVol)
		{
			return false;
		}

		if (BCacheMode != other.BCacheMode)
		{
			return false;
		}

		if (BCmdDevAuth != other.BCmdDevAuth)
		{
			return false;
		}

		if (BCvsVolume != other.BCvsVolume)
		{
			return false;
		}

		if (BDevGrpDefine != other.BDevGrpDefine)
		{
			return false;
		}

		if (BEncrypt != other.BEncrypt)
		{
			return false;
		}

		if (BJNLVolume != other.BJNLVolume)
		{
			return false;
		}

		if (BLUPathCmdDev != other.BLUPathCmdDev)
		{
			return false;
		}

		if (BLUPathCmdDevSec != other.BLUPathCmdDevSec)
		{
			return false;
		}

		if (BRmtCmdDev != other.BRmtCmdDev)
		{
			return false;
		}

		if (BSystemLU != other.BSystemLU)
		{
			return false;
		}

		if (ByCurrentMPBladeID != other.ByCurrentMPBladeID)
		{
			return false;
		}

		if (ByEncryptKey != other.ByEncryptKey)
		{
			return false;
		}

		if (ByExtDriveType != other.ByExtDriveType)
		{
			return false;
		}

		if (ByProtectionLevel != other.ByProtectionLevel)
		{
			return false;
		}

		if (ByUserMPBladeID != other.ByUserMPBladeID)
		{
			return false;
		}

		if (ExtNormalDrive != other.ExtNormalDrive)
		{
			return false;
		}

		if (ExtSATADrive != other.ExtSATADrive)
		{
			return false;
		}

		if (ExtSSDDrive != other.ExtSSDDrive)
		{
			return false;
		}

		if (ILUPathNumber != other.ILUPathNumber)
		{
			return false;
		}

		if (MFVolume != other.MFVolume)
		{
			return false;
		}

		if (QSVvol != other.QSVvol)
		{
			return false;
		}

		if (SATADrive != other.SATADrive)
		{
			return false;
		}

		if (SCLPR != other.SCLPR)
		{
			return false;
		}

		if (SLUSEElmCount != other.SLUSEElmCount)
		{
			return false;
		}

		if (SPoolID != other.SPoolID)
		{
			return false;
		}

		if (SSDDrive != other.SSDDrive)
		{
			return false;
		}

		if (SSLPR != other.SSLPR)
		{
			return false;
		}

		if (blockSize == null)
		{
			if (other.blockSize != null)
			{
				return false;
			}

		}
		else
		{
			if (!blockSize.equals(other.blockSize))
			{
				return false;
			}

		}

		if (blockVolume != other.blockVolume)
		{
			return false;
		}

		if (byDriveType != other.byDriveType)
		{
			return false;
		}

		if (compositeComponents == null)
		{
			if (other.compositeComponents != null)
			{
				return false;
			}

		}
		else
		{
			if (!compositeComponents.equals(other.compositeComponents))
			{
				return false;
			}

		}

		if (consistsOf == null)
		{
			if (other.consistsOf != null)
			{
				return false;
			}

		}
		else
		{
			if (!consistsOf.equals(other.consistsOf))
			{
				return false;
			}

		}

		if (dataOrganization == null)
		{
			if (other.dataOrganization != null)
			{
				return false;
			}

		}
		else
		{
			if (!dataOrganization.equals(other.dataOrganization))
			{
				return false;
			}

		}

		if (!Arrays.equals(extWWN, other.extWWN))
		{
			return false;
		}

		if (external != other.external)
		{
			return false;
		}

		if (externalMFVolume != other.externalMFVolume)
		{
			return false;
		}

		if (fb4 != other.fb4)
		{
			return false;
		}

		if (!Arrays.equals(guardMode, other.guardMode))
		{
			return false;
		}

		if (internalVolume != other.internalVolume)
		{
			return false;
		}

		if (mAouVolUsed != other.mAouVolUsed)
		{
			return false;
		}

		if (mFirstLUNPortID != other.mFirstLUNPortID)
		{
			return false;
		}

		if (mLUNMaskingAllowed != other.mLUNMaskingAllowed)
		{
			return false;
		}

		if (mProtected != other.mProtected)
		{
			return false;
		}

		if (mThinPoolID != other.mThinPoolID)
		{
			return false;
		}

		if (mVolumeAccess != other.mVolumeAccess)
		{
			return false;
		}

		if (middleVolume != other.middleVolume)
		{
			return false;
		}

		if (migrationServices != other.migrationServices)
		{
			return false;
		}

		if (normalDrive != other.normalDrive)
		{
			return false;
		}

		if (numOfKBytes != other.numOfKBytes)
		{
			return false;
		}

		if (pg != other.pg)
		{
			return false;
		}

		if (raidLevel == null)
		{
			if (other.raidLevel != null)
			{
				return false;
			}

		}
		else
		{
			if (!raidLevel.equals(other.raidLevel))
			{
				return false;
			}

		}

		if (systemDisk != other.systemDisk)
		{
			return false;
		}

		if (vdev != other.vdev)
		{
			return false;
		}

		if (volType != other.volType)
		{
			return false;
		}

		if (volumeFlag != other.volumeFlag)
		{
			return false;
		}

		if (volumeIsPool != other.volumeIsPool)
		{
			return false;
		}

		return true;
	}

	/**
	 * @return the attribute we want to show to the user
	 */
	public String getAttribute()
	{
		return mAttribute;
	}

	/**
	 * @return the blockSize
	 */
	public UnsignedInteger64 getBlockSize()
	{
		return blockSize;
	}

	/**
	 * @return the byCurrentMPBladeID
	 */
	public byte getByCurrentMPBladeID()
	{
		return ByCurrentMPBladeID;
	}

	/**
	 * @return the byDriveType
	 */
	public byte getByDriveType()
	{
		return byDriveType;
	}

	/**
	 * @return the byEncryptKey
	 */
	public byte getByEncryptKey()
	{
		return ByEncryptKey;
	}

	/**
	 * @return the byExtDriveType
	 */
	public byte getByExtDriveType()
	{
		return ByExtDriveType;
	}

	/**
	 * @return the byProtectionLevel
	 */
	public byte getByProtectionLevel()
	{
		return ByProtectionLevel;
	}

	/**
	 * @return the byUserMPBladeID
	 */
	public byte getByUserMPBladeID()
	{
		return ByUserMPBladeID;
	}

	public Long[] getCompositeComponents()
	{
		// Returns a new array each call, so callers cannot change the stored component list
		// through it.
		return compositeComponents.toArray(new Long[compositeComponents.size()]);
	}

	/**
	 * @return The # of LDEVs in the raid group that make up this device (aka
	 * number of LDEVs in the VDEV).
	 */
	public UnsignedInteger16 getConsistsOf(RMIObjectCache rmiobj) throws RemoteException, SANRmiException
	{
		// Lazy value: with a cache object the result is computed once and stored; without one
		// UINT16_ZED is returned and nothing is stored, so a later call can still compute it.
		UnsignedInteger16 ret = consistsOf;
		if (null == ret)
		{
			if (null != rmiobj)
			{
				consistsOf = ProviderLibs.consistsOf(rmiobj, getFb4(), getPg());
				ret = consistsOf;
			}
			else
			{
				ret = ProviderConstants.UINT16_ZED;
			}
		}
		return ret;
	}

	/**
	 * @return the dataOrganization
	 */
	public UnsignedInteger16 getDataOrganization()
	{
		return dataOrganization;
	}

	public byte[] getExtWWN()
	{
		return extWWN;
	}

	/**
	 * @return the fb4
	 */
	public int getFb4()
	{
		return fb4;
	}

	public short getFirstLUNPort()
	{
		return this.mFirstLUNPortID;
	}

	/**
	 * @return the guardMode
	 */
	public UnsignedInteger16[] getGuardMode()
	{
		return guardMode;
	}

	/**
	 * @return the ILUPathNumber
	 */
	public int getILUPathNumber()
	{
		return ILUPathNumber;
	}

	/**
	 * @return the number of blocks
	 */
	public UnsignedInteger64 getNumOfBlocks()
	{
		return new UnsignedInteger64(BigInteger.valueOf(getNumOfBlocksAsLong()));
	}

	public long getNumOfBlocksAsLong()
	{
		// A plain volume divides its bytes by the block size; for example, 1024 KB with 512-byte
		// blocks gives 1024 × 1024 / 512 = 2048. A composite instead sums each component's bytes
		// divided by this volume's block size, looking each component up with find. A component
		// that cannot be found is logged and adds nothing, so the total can be short.
		Long[] compLDevNums = getCompositeComponents();
		long numOfBlocks = 0;
// composit vs. not
		if (compLDevNums.length == 0)
		{
			numOfBlocks = ((numOfKBytes * 1024) / blockSize.longValue());
		}
		else
		{
			WBEMException we = null;
			DeviceNumber compLDev = null;
			for (Long compLDevNum : compLDevNums)
			{
				try
				{
					compLDev = DeviceNumber.find(compLDevNum.toString(),
							RMIObjectMapping.getRMIObjectMapping(this.getSerialNumber()).getRMIObject());
				}
				catch (WBEMException e)
				{
					compLDev = null;
					we = e;
				}
				if (null != compLDev)
				{
					numOfBlocks += (compLDev.getNumOfBytes() / blockSize.longValue());
				}
				else
				{
					Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
					logger.log(Level.SEVERE, "Unable to get # of blocks for component DN: " + compLDevNum + "on " + getSerialNumber(), we);
				}
			}
		}
		return numOfBlocks;
	}

	/**
	 * @return the numOfBytes
	 */
	public long getNumOfBytes()
	{
		// For example, 2 KB gives 2048 bytes.
		return Long.valueOf(numOfKBytes * 1024);
	}

	public long getNumOfCylinders()
	{
		return numOfCylinders;
	}

	/**
	 * @return the numOfKBytes
	 */
	public long getNumOfKBytes()
	{
		return numOfKBytes;
	}

	/**
	 * @return the pg
	 */
	public int getPg()
	{
		return pg;
	}

	/**
	 * @return the raidLevel
	 */
	public String getRaidLevel()
	{
		return raidLevel;
	}

	/**
	 * @return the sCLPR
	 */
	public short getSCLPR()
	{
		return SCLPR;
	}

	/**
	 * @return the sLUSEElmCount
	 */
	public short getSLUSEElmCount()
	{
		return SLUSEElmCount;
	}

	/**
	 * @return An long value representing this volumes space in bytes consumed
	 */
	public long getSpaceConsumed()
	{
		// Thin-provisioned volumes (type 3) report the used bytes from mAOUVol2Info, other
		// non-pool volumes report blocks × block size, and pool volumes report 0. For example,
		// 2048 blocks of 512 bytes give 1048576.
		long ret = 0;
		if (3 == volType)
		{
			ret = mAouVolUsed;
		}
		else if (!isAOUPoolVol() && !isQSPoolVol())
		{
			ret = (getNumOfBlocksAsLong() * blockSize.longValue());
		}
		else
		{
			ret = 0; // we are a thin pool, us 0 as the number to keep the
			// client from getting misleading data
		}
		return ret;
	}
	/**
	 * @return the sPoolID
	 */
	public short getSPoolID()
	{
		return SPoolID;
	}

	/**
	 * @return the sSLPR
	 */
	public short getSSLPR()
	{
		return SSLPR;
	}

	/**
	 * @return the mThinPoolID
	 */
	public short getThinPoolID()
	{
		return mThinPoolID;
	}

	/**
	 * Attempts to calculate the value of the Usage property based on the
	 * Volume
	 *
	 * @return UnsignedInteger 16 representing the usage value.
	 */
	public UnsignedInteger16 getUsageValue()
	{
		// Usage starts at UINT16_ONE and only volume flag 0x02 keeps it. Otherwise each later
		// check can overwrite an earlier one, so the last matching rule wins: command device or
		// system disk gives THREE, migration FIVE, type 2 TWELVE, then AOU pool 32769 and QS pool
		// ONE. After that, type 3 always ends in the 32768 range, and other types can be
		// overwritten again by the replica rules below.
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		UnsignedInteger16 ret = ProviderConstants.UINT16_ONE;
		boolean sourceCandidate = isSourceCandidate();
		boolean targetCandidate = isTargetCandidate();
		byte volFlag = getVolumeFlag();
		logger.fine("DN(" + getDNAsString() + ") volFlag: " + volFlag);
		if (0x02 != volFlag)
		{
			ret = ProviderConstants.UINT16_TWO;
			// Remote replication is known from the pair table keyed by the DN string.
			boolean remoteReplica = RmcpPairInifo.containsKey(getDNAsString());
			boolean deltaReplica = (volType == 2);
			boolean localReplica = this.isLocalReplica();
			if (isCommandDevice() || isSystemDisk())
			{
				logger.fine("DN(" + getDNAsString() + ") is commandDevice(" + isCommandDevice() + ") or" + "systemDisk(" + isSystemDisk() + ")");
				ret = ProviderConstants.UINT16_THREE;
			}
			else if (isMigrationServices())
			{
				logger.fine("DN(" + getDNAsString() + ") Migration srvc");
				ret = ProviderConstants.UINT16_FIVE;
			}
			else if (deltaReplica)
			{
				logger.fine("DN(" + getDNAsString() + ") is Delta replica");
				ret = ProviderConstants.UINT16_TWELVE;
			}
			if(isAOUPoolVol())
			{
				logger.fine("DN(" + getDNAsString() + ") is AOUPoolVol");
				ret = ProviderConstants.UINT16_32769;
			}
			if(this.isQSPoolVol())
			{
				logger.fine("DN(" + getDNAsString() + ") is QSPoolVol");
				ret = ProviderConstants.UINT16_ONE;
			}
// thin-provisioned volumes use the 32768 based values

			if (volType == 3)
			{
				logger.fine("DN(" + getDNAsString() + ") is thin provisioned");
				// For example, a thin volume that is a local replica and only a source candidate
				// gets 32768 + 2 = 32770; without local replication it gets plain 32768.
				if (localReplica && sourceCandidate && targetCandidate)
				{
					ret = new UnsignedInteger16(32768 + 4);
				}
				else if (localReplica && sourceCandidate)
				{
					ret = new UnsignedInteger16(32768 + 2);
				}
				else if (localReplica && targetCandidate)
				{
					ret = new UnsignedInteger16(32768 + 3);
				}
				else
				{
					ret = ProviderConstants.UINT16_32768;
				}
			}
			else // only if we are not a thin object will we return one of any
			// combination source or target candidates
			{
				// Local replication outranks remote here, and either one overrides the earlier
				// command device, migration, delta and pool values; for example, a system disk
				// that is a local replica and only a source candidate ends as SIX, not THREE.
				if (localReplica)
				{
					if (sourceCandidate && targetCandidate)
					{ // 10
						ret = ProviderConstants.UINT16_TEN;
					}
					else if (sourceCandidate)
					{ // 6
						ret = ProviderConstants.UINT16_SIX;
					}
					else if (targetCandidate)
					{ // 8
						ret = ProviderConstants.UINT16_EIGHT;
					}
					else
					{ // 4
						ret = ProviderConstants.UINT16_FOUR;
					}
				}
				else if (remoteReplica)
				{
					if (sourceCandidate)
					{ // 7
						ret = ProviderConstants.UINT16_SEVEN;
					}
					else if (targetCandidate)
					{ // 9
						ret = ProviderConstants.UINT16_NINE;
					}
					else
					{ // 4
						ret = ProviderConstants.UINT16_FOUR;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * @return the vdev
	 */
	public int getVdev()
	{
		return vdev;
	}

	/**
	 * @return the mVolumeAccess
	 */
	public int getVolAccess()
	{
		return mVolumeAccess;
	}

	public Hashtable<String, Short> getVolAtrbHash()
	{
		// Hands out the shared static table itself, not a copy.
		return volAtrbHash;
	}

	/**
	 * @return the volType
	 */
	public byte getVolType()
	{
		return volType;
	}

	public String getVolTypeAsString()
	{
		return getVolTypeAsString(volType);
	}

	/**
	 * @return the volumeFlag
	 */
	public byte getVolumeFlag()
	{
		return volumeFlag;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields equals compares, so equal objects hash alike; booleans use 1231
		// and 1237 as Boolean.hashCode does, and longs fold their high and low halves.
		final int prime = 31;
		int result = super.hashCode();
		result = (prime * result) + (AOUVol ? 1231 : 1237);
		result = (prime * result) + (BCacheMode ? 1231 : 1237);
		result = (prime * result) + (BCmdDevAuth ? 1231 : 1237);
		result = (prime * result) + (BCvsVolume ? 1231 : 1237);
		result = (prime * result) + (BDevGrpDefine ? 1231 : 1237);
		result = (prime * result) + (BEncrypt ? 1231 : 1237);
		result = (prime * result) + (BJNLVolume ? 1231 : 1237);
		result = (prime * result) + (BLUPathCmdDev ? 1231 : 1237);
		result = (prime * result) + (BLUPathCmdDevSec ? 1231 : 1237);
		result = (prime * result) + (BRmtCmdDev ? 1231 : 1237);
		result = (prime * result) + (BSystemLU ? 1231 : 1237);
		result = (prime * result) + ByCurrentMPBladeID;
		result = (prime * result) + ByEncryptKey;
		result = (prime * result) + ByExtDriveType;
		result = (prime * result) + ByProtectionLevel;
		result = (prime * result) + ByUserMPBladeID;
		result = (prime * result) + (ExtNormalDrive ? 1231 : 1237);
		result = (prime * result) + (ExtSATADrive ? 1231 : 1237);
		result = (prime * result) + (ExtSSDDrive ? 1231 : 1237);
		result = (prime * result) + ILUPathNumber;
		result = (prime * result) + (MFVolume ? 1231 : 1237);
		result = (prime * result) + (QSVvol ? 1231 : 1237);
		result = (prime * result) + (SATADrive ? 1231 : 1237);
		result = (prime * result) + SCLPR;
		result = (prime * result) + SLUSEElmCount;
		result = (prime * result) + SPoolID;
		result = (prime * result) + (SSDDrive ? 1231 : 1237);
		result = (prime * result) + SSLPR;
		result = (prime * result) + ((blockSize == null) ? 0 : blockSize.hashCode());
		result = (prime * result) + (blockVolume ? 1231 : 1237);
		result = (prime * result) + byDriveType;
		result = (prime * result) + ((compositeComponents == null) ? 0 : compositeComponents.hashCode());
		result = (prime * result) + ((consistsOf == null) ? 0 : consistsOf.hashCode());
		result = (prime * result) + ((dataOrganization == null) ? 0 : dataOrganization.hashCode());
		result = (prime * result) + Arrays.hashCode(extWWN);
		result = (prime * result) + (external ? 1231 : 1237);
		result = (prime * result) + (externalMFVolume ? 1231 : 1237);
		result = (prime * result) + fb4;
		result = (prime * result) + Arrays.hashCode(guardMode);
		result = (prime * result) + (internalVolume ? 1231 : 1237);
		result = (prime * result) + (int)(mAouVolUsed ^ (mAouVolUsed >>> 32));
		result = (prime * result) + mFirstLUNPortID;
		result = (prime * result) + (mLUNMaskingAllowed ? 1231 : 1237);
		result = (prime * result) + (mProtected ? 1231 : 1237);
		result = (prime * result) + mThinPoolID;
		result = (prime * result) + mVolumeAccess;
		result = (prime * result) + (middleVolume ? 1231 : 1237);
		result = (prime * result) + (migrationServices ? 1231 : 1237);
		result = (prime * result) + (normalDrive ? 1231 : 1237);
		result = (prime * result) + (int)(numOfKBytes ^ (numOfKBytes >>> 32));
		result = (prime * result) + pg;
		result = (prime * result) + ((raidLevel == null) ? 0 : raidLevel.hashCode());
		result = (prime * result) + (systemDisk ? 1231 : 1237);
		result = (prime * result) + vdev;
		result = (prime * result) + volType;
		result = (prime * result) + volumeFlag;
		result = (prime * result) + (volumeIsPool ? 1231 : 1237);
		return result;
	}

	public boolean hasPaths() throws WBEMException
	{
		// Asks the back-end on each call; true only when at least one LU path is returned.
		boolean ret = false;
		CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
		RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(this.getSerialNumber());
		RMIObjectCache rmiObj = mapping.getRMIObject();
		LUPathObject.getLUPaths(rmiObj, callback, this.getDn());
		LinkedList<LUPathObject> pathInfo = callback.getReturnValue();
		callback = null;
		if (null != pathInfo && pathInfo.size() > 0)
		{
			ret = true;
		}
		return ret;
	}

	/**
	 * @return True if it is a pool volume
	 */
	public boolean isAOUPoolVol()
	{
		// Performs a thin pool lookup on every call through checkAOUorQSPoolVol.
		return this.checkAOUorQSPoolVol(true);
	}

	/**
	 * @return the aOUVol
	 */
	public boolean isAOUVol()
	{
		return AOUVol;
	}

	/**
	 * @return the bCacheMode
	 */
	public boolean isBCacheMode()
	{
		return BCacheMode;
	}

	/**
	 * @return the bCmdDevAuth
	 */
	public boolean isBCmdDevAuth()
	{
		return BCmdDevAuth;
	}

	/**
	 * @return the bCvsVolume
	 */
	public boolean isBCvsVolume()
	{
		return BCvsVolume;
	}

	/**
	 * @return the bDevGrpDefine
	 */
	public boolean isBDevGrpDefine()
	{
		return BDevGrpDefine;
	}

	/**
	 * @return the bEncrypt
	 */
	public boolean isBEncrypt()
	{
		return BEncrypt;
	}

	/**
	 * @return the bJNLVolume
	 */
	public boolean isBJNLVolume()
	{
		return BJNLVolume;
	}

	/**
	 * @return the blockVolume
	 */
	public boolean isBlockVolume()
	{
		return blockVolume;
	}

	/**
	 * @return the bLUPathCmdDev
	 */
	public boolean isBLUPathCmdDev()
	{
		return BLUPathCmdDev;
	}

	/**
	 * @return the bLUPathCmdDevSec
	 */
	public boolean isBLUPathCmdDevSec()
	{
		return BLUPathCmdDevSec;
	}

	/**
	 * @return the bRmtCmdDev
	 */
	public boolean isBRmtCmdDev()
	{
		return BRmtCmdDev;
	}

	/**
	 * @return the bSystemLU
	 */
	public boolean isBSystemLU()
	{
		return BSystemLU;
	}

	/**
	 * @return true if this DN is marked as COMMAND_DEVICE
	 */
	public boolean isCommandDevice()
	{
		// Only the LU path command device flag counts here, while the display attribute also
		// treats a remote command device as a command device.
		return BLUPathCmdDev;
	}

	/**
	 * @return true if the associated DN/LDEV is an external DN
	 */
	public boolean isExternal()
	{
		return external;
	}

	/**
	 * @return the externalMFVolume
	 */
	public boolean isExternalMFVolume()
	{
		return externalMFVolume;
	}

	public boolean isExtNormalDrive()
	{
		return ExtNormalDrive;
	}

	public boolean isExtSATADrive()
	{
		return ExtSATADrive;
	}

	public boolean isExtSSDDrive()
	{
		return ExtSSDDrive;
	}

	/**
	 * @return the internalVolume
	 */
	public boolean isInternalVolume()
	{
		return internalVolume;
	}

	/**
	 * @return true if this volume is a local replication pair
	 */
	public boolean isLocalReplica()
	{
		// Decided by the shared pair data on every call, not stored in this object.
		return PairInfo.isLocalReplica(this);
	}

	public boolean isLUNMaskingAllowed()
	{
		return this.mLUNMaskingAllowed;
	}

	/**
	 * @return the mFVolume
	 */
	public boolean isMFVolume()
	{
		return MFVolume;
	}

	/**
	 * @return the middleVolume
	 */
	public boolean isMiddleVolume()
	{
		return middleVolume;
	}

	/**
	 * @return true if the associated DN/LDEV is reserved for migration
	 * services
	 */
	public boolean isMigrationServices()
	{
		return migrationServices;
	}

	/**
	 * @return the normalDrive
	 */
	public boolean isNormalDrive()
	{
		return normalDrive;
	}

	/**
	 * @return the mProtected
	 */
	public boolean isProtected()
	{
		return mProtected;
	}

	/**
	 * @return True if it is a pool volume
	 */
	public boolean isQSPoolVol()
	{
		// Performs a thin pool lookup on every call through checkAOUorQSPoolVol.
		return this.checkAOUorQSPoolVol(false);
	}

	/**
	 * @return the qSVvol
	 */
	public boolean isQSVvol()
	{
		return QSVvol;
	}

	/**
	 * @return the mReserved
	 */
	public boolean isReserved()
	{
		return mReserved;
	}

	private boolean isSame(DeviceNumber newDN)
	{
		// Equality by equals, which covers every stored field that copyDN transfers.
		boolean ret = true;
		ret = this.equals(newDN);
		return ret;
	}

	/**
	 * @return the SATADrive
	 */
	public boolean isSATADrive()
	{
		return SATADrive;
	}

	/**
	 * @return true if this DN is can be a source in replication
	 */
	public boolean isSourceCandidate()
	{
		// A null answer from the pair data counts as not a candidate.
		Boolean isSource = PairInfo.isSourceCandidate(this);
		return ((null != isSource) && isSource);
	}

	/**
	 * @return the SSDDrive
	 */
	public boolean isSSDDrive()
	{
		return SSDDrive;
	}

	/**
	 * @return the systemDisk
	 */
	public boolean isSystemDisk()
	{
		return systemDisk;
	}

	/**
	 * @return true if this DN is can be a target in replication
	 */
	public boolean isTargetCandidate()
	{
		// A null answer from the pair data counts as not a candidate.
		Boolean isTarget = PairInfo.isTargetCandidate(this);
		return ((null != isTarget) && isTarget);
	}

	/**
	 * @return the mVVol
	 */
	public boolean isVirtualVolume()
	{
		return mVVol;
	}

	/**
	 * @return the volumeIsPool
	 */
	public boolean isVolumeIsPool()
	{
		return volumeIsPool;
	}

	@Override
	public String toString()
	{
		// Reuses the base class text without its first 4 characters and its closing bracket, then
		// appends this class's fields and closes the bracket again.
		StringBuilder builder = new StringBuilder(super.toString());
		builder.delete(0, 4); // strip the leading part of the base class string
		builder.deleteCharAt(builder.length() - 1); // remove the trailing ]
		// from the super call
		builder.append(", blockSize=");
		builder.append(blockSize);
		builder.append(", BLUPathCmdDev=");
		builder.append(BLUPathCmdDev);
		builder.append(", mAouVolUsed=");
		builder.append(mAouVolUsed);
		builder.append(", BSystemLU=");
		builder.append(BSystemLU);
		builder.append(", compositeComponents=");
		builder.append(compositeComponents);
		builder.append(", consistsOf=");
		builder.append(consistsOf);
		builder.append(", dataOrganization=");
		builder.append(dataOrganization);
		builder.append(", external=");
		builder.append(external);
		builder.append(", fb4=");
		builder.append(fb4);
		builder.append(", guardMode=");
		builder.append(Arrays.toString(guardMode));
		builder.append(", migrationServices=");
		builder.append(migrationServices);
		builder.append(", numOfBytes=");
		builder.append(numOfKBytes);
		builder.append(", pg=");
		builder.append(pg);
		builder.append(", raidLevel=");
		builder.append(raidLevel);
		builder.append(", SLUSEElmCount=");
		builder.append(SLUSEElmCount);
		builder.append(", systemDisk=");
		builder.append(systemDisk);
		builder.append(", vdev=");
		builder.append(vdev);
		builder.append(", volType=");
		builder.append(volType);
		builder.append(", volumeFlag=");
		builder.append(volumeFlag);
		builder.append(", volumeIsPool=");
		builder.append(volumeIsPool);
		builder.append(", mProtected=");
		builder.append(mProtected);
		builder.append(", mVolumeAccess=");
		builder.append(mVolumeAccess);
		builder.append(", mLUNMaskingAllowed=");
		builder.append(mLUNMaskingAllowed);
		builder.append(", AOUVol=");
		builder.append(AOUVol);
		builder.append(", BJNLVolume=");
		builder.append(BJNLVolume);
		builder.append(", externalMFVolume=");
		builder.append(externalMFVolume);
		builder.append(", blockVolume=");
		builder.append(blockVolume);
		builder.append(", mThinPoolID=");
		builder.append(mThinPoolID);
		builder.append(", mFirstLUNPortID=");
		builder.append(mFirstLUNPortID);
		builder.append(", SSLPR=");
		builder.append(SSLPR);
		builder.append(", SCPLR=");
		builder.append(SCLPR);
		builder.append(", MFVolume=");
		builder.append(MFVolume);
		builder.append(", middleVolume=");
		builder.append(middleVolume);
		builder.append(", internalVolume=");
		builder.append(internalVolume);
		builder.append(", QSVvol=");
		builder.append(QSVvol);
		builder.append(", byDriveType=");
		builder.append(byDriveType);
		builder.append(", normalDrive=");
		builder.append(normalDrive);
		builder.append(", SATADrive=");
		builder.append(SATADrive);
		builder.append(", SSDDrive=");
		builder.append(SSDDrive);
		builder.append(", BCacheMode=");
		builder.append(BCacheMode);
		builder.append(", BRmtCmdDev=");
		builder.append(BRmtCmdDev);
		builder.append(", BCvsVolume=");
		builder.append(BCvsVolume);
		builder.append(", BEncrypt=");
		builder.append(BEncrypt);
		builder.append(", ByEncryptKey=");
		builder.append(ByEncryptKey);
		builder.append(", ByProtectionLevel=");
		builder.append(ByProtectionLevel);
		builder.append(", ByCurrentMPBladeID=");
		builder.append(ByCurrentMPBladeID);
		builder.append(", ByUserMPBladeID=");
		builder.append(ByUserMPBladeID);
		builder.append(", ILUPathNumber=");
		builder.append(ILUPathNumber);
		builder.append(", BLUPathCmdDevSec=");
		builder.append(BLUPathCmdDevSec);
		builder.append(", BCmdDevAuth=");
		builder.append(BCmdDevAuth);
		builder.append(", BDevGrpDefine=");
		builder.append(BDevGrpDefine);
		builder.append(", SPoolID=");
		builder.append(SPoolID);
		builder.append(", ByExtDriveType=");
		builder.append(ByExtDriveType);
		builder.append(", extWWN=");
		builder.append(Arrays.toString(extWWN));
		builder.append(", ExtNormalDrive=");
		builder.append(ExtNormalDrive);
		builder.append(", ExtSATADrive=");
		builder.append(ExtSATADrive);
		builder.append(", ExtSSDDrive=");
		builder.append(ExtSSDDrive);
		builder.append("]");
		return builder.toString();
	}
	/**
	 * 512 when the volume flag is 0x03 and 1 otherwise; used as the divisor for block counts.
	 */
	private UnsignedInteger64		blockSize;
	private boolean					BLUPathCmdDev;
	/**
	 * Used bytes of a thin-provisioned volume, copied from mAOUVol2Info, or 0 when no entry
	 * exists.
	 */
	private long				mAouVolUsed;
	private boolean					BSystemLU;
	/**
	 * DN numbers of the LUSE members, filled only when the element count exceeds 1.
	 */
	private ArrayList<Long>			compositeComponents;
	/**
	 * May be null until getConsistsOf computes it with a cache object.
	 */
	private UnsignedInteger16		consistsOf;
	private UnsignedInteger16		dataOrganization;
	private boolean					external;
	private int						fb4;
	private UnsignedInteger16[]		guardMode;
	private boolean					migrationServices;
	/**
	 * Size in kilobytes; stays 0 for pool volumes whose pool or pool entry could not be found.
	 */
	private long					numOfKBytes;
	/**
	 * -1 unless the volume is neither open nor a pool volume, in which case it holds the LDEV
	 * size.
	 */
	private long					numOfCylinders;
	private int						pg;
	private String					raidLevel;
	/**
	 * Non-zero marks the DN as composite for indexing and for compositeOnly filters.
	 */
	private short					SLUSEElmCount;
	private boolean					systemDisk;
	private int						vdev;
	/**
	 * Type code 0 to 3 as named by getVolTypeAsString; 2 and 3 add the CLPR index key, and 3
	 * drives thin usage.
	 */
	private byte					volType;
	private byte					volumeFlag;
	private boolean					volumeIsPool;
	private boolean					mProtected;
	private int						mVolumeAccess;
	private boolean					mLUNMaskingAllowed;
	private boolean					AOUVol;
	private boolean					BJNLVolume;
	private boolean					externalMFVolume;
	private boolean					blockVolume;
	/**
	 * -1 until a matching mAOUVol2Info entry supplies the pool ID.
	 */
	private short					mThinPoolID;
	/**
	 * Port of the first LU path, or -1 when there is none or the lookup failed.
	 */
	private short					mFirstLUNPortID;
	private short					SSLPR;
	private short					SCLPR;
	private boolean					MFVolume;
	private boolean					middleVolume;
	private boolean					internalVolume;
	private boolean					QSVvol;
	private byte byDriveType;
	private boolean					normalDrive;
	private boolean					SATADrive;
	private boolean					SSDDrive;
	private boolean					BCacheMode;
	private boolean					BRmtCmdDev;
	private boolean					BCvsVolume;
	private boolean					BEncrypt;
	private byte					ByEncryptKey;
	private byte					ByProtectionLevel;
	private byte					ByCurrentMPBladeID;
	private byte					ByUserMPBladeID;
	private int					ILUPathNumber;
	private boolean					BLUPathCmdDevSec;
	private boolean					BCmdDevAuth;
	private boolean					BDevGrpDefine;
	private short					SPoolID;
	private byte ByExtDriveType;
	private byte[]					extWWN;
	private boolean					ExtNormalDrive;
	private boolean					ExtSATADrive;
	private boolean					ExtSSDDrive;
	/**
	 * True for block, migration-reserved, journal and system-disk volumes.
	 */
	private boolean mReserved;
	private boolean mVVol;
	/**
	 * Display label chosen by the priority chain at the end of createDeviceNumberFromInfoDetail.
	 */
	private String mAttribute;

}
