/*
 * Builds ChassisArrayGroup objects from the per-VDEV detail records that an RMIObjectCache
 * returns, and keeps them in that object's Hitachi cache under several lookup keys. A query first
 * checks whether this class is cached. If it is, the answer comes from one cache key, chosen by
 * which of fb4, pg, vdev and array group were given, where -1 means not given. Otherwise every
 * VDEV detail is read and handed to a WorkerThread on a TaskProcessor, which filters it in
 * processInfoDetail and passes matches to the caller's IteratorCallback. The add, modify and
 * remove methods bring the cache in line with fresh reads for given fb4-to-array-group maps, while
 * a static Properties object stored as cagProperties.xml records which groups are hidden.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJSetGettingParamDevice;
import lanvivan.common.Robj_interface_RJiVDEVIndex;
import lanvivan.common.Robj_interface_RJiVDEVInfoDetail;
import lanvivan.common.Robj_interface_RJiVDEVLDEVInfoDetail;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

public class ChassisArrayGroup implements Serializable{
	
	/**
	 * Carries the results of getFSIndexANDFreeSpace into the private constructor, which reads the
	 * final fields directly. A null instance is used for the fb4 range that skips the scan; the
	 * constructor then falls back to zero blocks, a 512 block size and empty lists.
	 */
	protected static class fsIndexAndNumBlocks {
		fsIndexAndNumBlocks (long consumableBlocks,
				UnsignedInteger64 blockSize,
				ArrayList<UnsignedInteger64> freeSpaces,
				boolean openVolume,
				ArrayList<BaseDeviceNumber> containedDNs){
			mContainDNs = containedDNs;
			mNumConsumableBlocks = consumableBlocks;
			mContainedFS = freeSpaces;
			mIsOpenVolume = openVolume;
			mBlockSize = blockSize;
		}
		private final boolean mIsOpenVolume;
		private final ArrayList<BaseDeviceNumber> mContainDNs;
		private final ArrayList<UnsignedInteger64> mContainedFS;
		private final long mNumConsumableBlocks;
		private final UnsignedInteger64 mBlockSize;
	}
	public static final String CHASSIS_ARRAY_ID = "ChassisArrayID";
	private  static final long serialVersionUID = 1L;

	/**
	 * Prefix of every cache key built by addCAGToMap and getChassisArrayGroup; it is also part of
	 * the TaskProcessor name.
	 */
	private static final String CAG="CAG:";
	/**
	 * One unit of TaskProcessor work, which filters and builds the group for a single VDEV detail
	 * record. The four p fields hold the caller's filters, where -1 means no filter.
	 */
	private static class WorkerThread implements Task{
		private RMIObjectCache mRMIobj = null;
		private final IteratorCallback<ChassisArrayGroup> mCallback;
		private Robj_interface_RJiVDEVInfoDetail mTheVal = null;
		private boolean mHasProperties;
		private String mDeviceIDKeyVal;
		private final boolean mIsObjectPath;
		private final TaskProcessor mTheTask;
		private int mPAG=-1;
		private int mPFB4=-1;
		private int mPPG=-1;
		private int mPVdev=-1;
		public WorkerThread(IteratorCallback<ChassisArrayGroup> callback, RMIObjectCache rmiobj, Robj_interface_RJiVDEVInfoDetail val, boolean isObjectPath, TaskProcessor pTheTask, int pFB4, int pPG, int pVdev, int pAG){
			mRMIobj = rmiobj;
			mCallback = callback;
			mTheVal = val;
			mIsObjectPath = isObjectPath;
			mTheTask = pTheTask;
			mPFB4=pFB4;
			mPPG=pPG;
			mPVdev=pVdev;
			mPAG=pAG;
		}
		/**
		 * Skips the work once another task has asked to stop. A false result from
		 * processInfoDetail comes either from the callback refusing more items or from a reported
		 * error, and it stops the remaining tasks.
		 */
		@Override
		public void doTask() {

			try{
				if(!mTheTask.shouldStop()){
					boolean ret = processInfoDetail(mCallback, mRMIobj, mTheVal, mIsObjectPath, mDeviceIDKeyVal, mHasProperties, mPFB4, mPPG, mPVdev, mPAG);
					if(!ret){
						mTheTask.setStop(true);
					}
				}
			}catch(Throwable e){
				// Any failure, checked or not, reaches the callback as a WBEMException, so callers
				// see one exception type; further tasks are then stopped.
				WBEMException we;
				if(e instanceof WBEMException){
					we= (WBEMException)e;
				}else{
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				}

				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
			}finally{
				// This runs after a stop or an error as well, so taskDone is called for every
				// task. The callback's done is signalled here once the count returned by taskDone
				// is below 1.
				int counter = mTheTask.taskDone();
				if(counter <1){
					mCallback.done();
				}
			}

		}

	}
	
	/**
	 * Reads every group fresh from the array with the given serial number. It caches and returns
	 * those whose fb4 is a key of added and whose array group is in that key's list. For example,
	 * added {5: [3, 18]} caches the groups with fb4 5 and array group 3 or 18 and skips all
	 * others. Failures that are not WBEMExceptions are wrapped as CIM_ERR_FAILED.
	 */
	public static ChassisArrayGroup[] addCAGToCache(AbstractMap<Integer, List<Integer> > added, String serialNum) throws WBEMException{
		ArrayList<ChassisArrayGroup> ret = new ArrayList<ChassisArrayGroup>();
		
		try{
			CommonClassAsList<ChassisArrayGroup> callback = new CommonClassAsList<ChassisArrayGroup>();
			getUnCachedChassisArrayGroup(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), callback, false, -1, -1, -1, -1);
			Queue<ChassisArrayGroup> actualCAGs = callback.getReturnValue();
			//Clear all resources to be reclaimed
			callback = null;
			HashMap<String, List<ChassisArrayGroup> > cagMap = new HashMap<String, List<ChassisArrayGroup>>();
			// Collections.binarySearch below gives defined results only on lists in ascending
			// order.
			ProviderLibs.sortHashMapList(added);
			ChassisArrayGroup actualCAG;
			// poll empties the queue as it goes, so each fresh group is looked at once.
			while( (actualCAG=actualCAGs.poll())!=null){
				List<Integer> newCags = added.get(actualCAG.getFb4());
				if(null != newCags){
					if(Collections.binarySearch(newCags, actualCAG.getArrayGroup()) >=0 ){
						ret.add(actualCAG);
						//Now add info to cagMap
						addCAGToMap(cagMap, actualCAG);
						
					}
				} 
			}
			// The map files each group under five keys, while the array holds each group once.
			CacheLib.addDataToCache(cagMap, ret, clz, serialNum);
		}catch(WBEMException we){
			throw we;
		}catch(Throwable t){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to add CAG to cache"+t, null, t);
		}
		return ret.toArray(new ChassisArrayGroup[ret.size()]);
	}
	
	/**
	 * Files the group under five keys, one for each filter combination that getChassisArrayGroup
	 * can look up. Any change to key building must be made in both methods, or lookups will miss.
	 * removeCAGFromCache reuses this method so that removal hits the same keys.
	 */
	private static void addCAGToMap(HashMap<String, List<ChassisArrayGroup> > cagMap, ChassisArrayGroup cag) {
		String key = CacheLib.getCAGFB4String(CAG, cag.getFb4());//CAG:(fb4)
		CacheLib.addToMap(cagMap, key, cag);
		
		key=null;
		key = CacheLib.getCAGString(CAG, cag.getFb4(), cag.getArrayGroup());//CAG:fb4.arraygroup
		CacheLib.addToMap(cagMap, key, cag);
		
		key=null;
		key = CacheLib.getFB4PgString(CAG,cag.getFb4(), cag.getPg());//CAG:(fb4,pg)
		CacheLib.addToMap(cagMap, key, cag);
		
		key=null;
		key = CacheLib.getCAGFB4PgVdevString(CAG, cag.getFb4(), cag.getPg(), cag.getVdev());//CAG:(fb4,pg,vDev)
		CacheLib.addToMap(cagMap, key, cag);
		
		key=null;
		key = CacheLib.getCAGAllString(CAG, cag.getFb4(), cag.getPg(), cag.getVdev(), cag.getArrayGroup()); //CAG:(fb4,pg,vdev,arraygroup)
		CacheLib.addToMap(cagMap, key, cag);
	}
	
	/**
	 * Loads every group of the mapped array into its cache once. The second isCached check inside
	 * the lock stops two threads that both passed the first check from loading twice. The lock is
	 * the class object, so loading is serialised across all arrays.
	 */
	public static void cache(RMIObjectMapping rmiMapping) throws WBEMException{
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if(!cache.isCached(clz)){
			synchronized (ChassisArrayGroup.class) {
				if(!cache.isCached(clz)){
					CommonClassAsList<ChassisArrayGroup> callback = new CommonClassAsList<ChassisArrayGroup>();
					getUnCachedChassisArrayGroup(rmiObj, callback, false, -1, -1, -1, -1);
					List<ChassisArrayGroup> cags = callback.getReturnValue();
					//Clear all resources to be reclaimed
					callback = null;
					
					HashMap<String, List<ChassisArrayGroup> > cagMap = new HashMap<String, List<ChassisArrayGroup>>();
					for(ChassisArrayGroup cag:cags){
						
						addCAGToMap(cagMap, cag);
					}
					CacheLib.addDataToCache(cagMap, cags, clz, rmiMapping.getSerialNumber());
				}else{
					Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
					logger.warning("ChassisArrayGroup is already in the cache");
				}
			}
		}else{
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			logger.warning("ChassisArrayGroup is already in the cache");
		}
	}
	/**
	 * Class key for this type's cached arrays. It is also the lock object for reads and writes of
	 * cagProperties.xml.
	 */
	private static final Class<ChassisArrayGroup[]> clz= ChassisArrayGroup[].class;
	/**
	 * Turns a byte count into a block count in two steps: it goes through ProviderLibs.toKBytes,
	 * then multiplies back by 1024 and divides by the block size. The division is integer
	 * division, so any remainder is dropped. For example, if toKBytes gives 3 and the block size
	 * is 512, the result is 3*1024/512 = 6.
	 */
	public static UnsignedInteger64 doNumberOfBlocks(long numOfBytes, UnsignedInteger64 blockSize){
		long numKBytes = ProviderLibs.toKBytes(numOfBytes);
		long value = (numKBytes*1024)/blockSize.longValue(); //Remember 1024 bytes in a kb...we need to get the bytes back
		BigInteger temp = BigInteger.valueOf(value);
		return new UnsignedInteger64(temp);
	}
	
	/**
	 * Delegates with the id string; the other overload parses it, so the -1 placeholders passed
	 * here are replaced.
	 */
	public static ChassisArrayGroup find(RMIObjectCache rmiobj, boolean isObjectPath, String chassisArrayID) throws WBEMException{
		return find(rmiobj, chassisArrayID, -1, -1, isObjectPath);
	}
	
	/**
	 * Looks a group up by fb4 and pg, leaving vdev and array group unfiltered, and returns what
	 * the FindMethodCallbackHandler holds after the search.
	 */
	public static ChassisArrayGroup find(RMIObjectCache rmiobj, Integer chassis, Integer pg, boolean isObjectPath) throws WBEMException{
		if (null == rmiobj) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Cache object must be passed to 'find' functions");
		}
		ChassisArrayGroup ret = null;

		try {
			FindMethodCallbackHandler<ChassisArrayGroup> callback = new FindMethodCallbackHandler<ChassisArrayGroup>();
			ChassisArrayGroup.getChassisArrayGroup(rmiobj, callback, isObjectPath, chassis, pg, -1, -1);
			ret = callback.getReturnValue();
		}catch(WBEMException we){
			throw we;
		} catch (Throwable e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,e.toString(),null,e);
		}
		return ret;

	}
	
	/**
	 * When chassisArrayID is given, it overrides chassis and arrayGroup: the first two integers
	 * from ProviderLibs.getInstanceIDInts become chassis and arrayGroup, in that order.
	 */
	public static ChassisArrayGroup find(RMIObjectCache rmiobj, String chassisArrayID, Integer chassis, Integer arrayGroup, boolean isObjectPath)throws WBEMException{
		if (null == rmiobj) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Cache object must be passed to 'find' functions");
		}
		ChassisArrayGroup ret = null;
		try{
			if(chassisArrayID!=null){
				Integer[]idx = ProviderLibs.getInstanceIDInts(chassisArrayID);
				chassis=idx[0];
				arrayGroup=idx[1];
			}
			FindMethodCallbackHandler<ChassisArrayGroup> callback = new FindMethodCallbackHandler<ChassisArrayGroup>();
			ChassisArrayGroup.getChassisArrayGroup(rmiobj, callback, isObjectPath, chassis, -1, -1, arrayGroup);
			ret = callback.getReturnValue();
		}catch(WBEMException we){
			throw we;
		}catch (Throwable e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,e.toString(),null,e);
		}
		return ret;
	}

	/**
	 * Used when no RMIObjectCache is given. It runs the same search against every mapping in turn,
	 * with all of them feeding one callback; null mappings are logged and skipped.
	 */
	private static void getChassisArrayGroup(IteratorCallback<ChassisArrayGroup> callback ,boolean isObjectPath, int pFB4, int pPG, int pVdev, int pAG) throws WBEMException{
		//iterate all of the devices
		Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
		for(RMIObjectMapping mapObj:mappings){
			if(null != mapObj){
				getChassisArrayGroup(mapObj.getRMIObject(), callback, isObjectPath,pFB4, pPG, pVdev, pAG);
			}else{
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the objects returned from getAllMappings is null");
			}
		}
	}

	/**
	 * Each convenience overload passes its missing filters as -1, which matches anything.
	 */
	public static void getChassisArrayGroup(RMIObjectCache rmiobj, IteratorCallback<ChassisArrayGroup> callback, boolean isObjectPath) throws WBEMException{
		ChassisArrayGroup.getChassisArrayGroup(rmiobj, callback, isObjectPath, -1, -1, -1, -1);
	}

	public static void getChassisArrayGroup(RMIObjectCache rmiobj, IteratorCallback<ChassisArrayGroup> callback, boolean isObjectPath, int pFB4) throws WBEMException{
		ChassisArrayGroup.getChassisArrayGroup(rmiobj, callback, isObjectPath, pFB4, -1, -1, -1);
	}

	public static void getChassisArrayGroup(RMIObjectCache rmiobj, IteratorCallback<ChassisArrayGroup> callback, boolean isObjectPath, int pFB4, int pPG) throws WBEMException{
		ChassisArrayGroup.getChassisArrayGroup(rmiobj, callback, isObjectPath, pFB4, pPG, -1, -1);
	}
	
	/**
	 * Answers from the cache when this class has been cached; otherwise it reads the array
	 * directly through worker tasks. A null rmiObj switches to searching every mapped array.
	 */
	public static void getChassisArrayGroup(RMIObjectCache rmiObj, IteratorCallback<ChassisArrayGroup> callback, boolean isObjectPath, int pFB4, int pPG, int pVdev, int pAG) throws WBEMException{
		if(null == rmiObj){//We need to go find the cache
			ChassisArrayGroup.getChassisArrayGroup(callback, isObjectPath, pFB4, pPG, pVdev, pAG);
			return;
		}
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if(cache.isCached(clz)){
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			ChassisArrayGroup [] cags = null;
			String key=null;
			// The key is one of the five built by addCAGToMap, picked by which filters are set.
			// For example, fb4 5 with pg 2 and nothing else uses the fb4,pg key. fb4 5 with only
			// array group 18 uses the fb4.arraygroup key, and that key is also used when pg is set
			// but vdev is not.
			if(pFB4 != -1){
				if(pPG != -1 && pVdev != -1 && pAG != -1){
					key = CacheLib.getCAGAllString(CAG, pFB4, pPG, pVdev, pAG);
				}else if (pPG != -1 && pVdev == -1 && pAG == -1){
					key = CacheLib.getFB4PgString(CAG, pFB4, pPG);
				}else if(pPG != -1 && pVdev != -1 && pAG == -1){
					key = CacheLib.getCAGFB4PgVdevString(CAG, pFB4, pPG, pVdev);
				}else if(pAG != -1){
					key = CacheLib.getCAGString(CAG,pFB4, pAG);
				}else if(pFB4 != -1){
					key = CacheLib.getCAGFB4String(CAG, pFB4);
				}else{
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected key combination for ChassisArrayGroup("+pFB4+", "+pPG+", "+pVdev+", "+pAG);
				}
			}
			cags = cache.getCachedObject(key, clz);
			// A miss is not an error: it is logged, and the callback is simply told the search is
			// done.
			if(cags!=null){
				callback.returnItems(cags);
			}else{		
				logger.warning("No ChassisArrayGroups (VDEVs) in cache matching filter: "+key);
				callback.done();
			}
		}else{
			getUnCachedChassisArrayGroup(rmiObj, callback, isObjectPath, pFB4, pPG, pVdev, pAG);
		}
	}

	/**
	 * Splits the id into fb4 and array group. A negative part is reported to the callback rather
	 * than thrown, and so are failures that are not WBEMExceptions. WBEMExceptions propagate to
	 * the caller.
	 */
	public static void getChassisArrayGroup(RMIObjectCache rmiobj, IteratorCallback<ChassisArrayGroup> callback, boolean isObjectPath, String chassisArrayID) throws WBEMException{
		try{
			Integer[]idx = ProviderLibs.getInstanceIDInts(chassisArrayID);
			if(idx[0]<0 || idx[1]< 0){
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Invalid chassis ID: "+chassisArrayID);
				callback.exceptionOccurred(we);
			}else{
				getChassisArrayGroup(rmiobj, callback, isObjectPath, idx[0], -1, -1, idx[1]);
			}
		}catch(WBEMException we){
			throw we;
		}catch(Throwable e){
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),null,e);
			callback.exceptionOccurred(we);
		}
	}	
	
	/**
	 * Walks the LDEVs of one VDEV to total its consumable blocks and to collect its free spaces,
	 * block size, open-volume flag and contained device numbers. LDEVs with status 3 count as free
	 * space with their LBA size. Every other LDEV is resolved to a DeviceNumber and counts with
	 * that device's block count, or is skipped if the lookup finds nothing. For example, one
	 * status-3 LDEV of 1000 blocks plus one found device of 2000 blocks give 3000 consumable
	 * blocks, free spaces [1000] and one contained device.
	 */
	private static fsIndexAndNumBlocks getFSIndexANDFreeSpace(Robj_interface_RJiVDEVInfoDetail detail, String serialNum) throws RemoteException, GetRmiException, WBEMException{
		UnsignedInteger64 theBlockSize=ProviderConstants.UINT64_512;
		long numConsumableBlocks=0;
		ArrayList<UnsignedInteger64> freeSpaces = new ArrayList<UnsignedInteger64>();
		boolean openVolume=true;
		Robj_interface_RJiVDEVLDEVInfoDetail[] lDevInfos =detail.getObjVDEVLDEVInfo();
		ArrayList<BaseDeviceNumber> dns = new ArrayList<BaseDeviceNumber>(lDevInfos.length);
		if(lDevInfos.length >0){
			for(Robj_interface_RJiVDEVLDEVInfoDetail lDevInfo: lDevInfos){
				byte lDevStatus = lDevInfo.getByLDEVStatus();
				if(3==lDevStatus){
					long lbaSize= lDevInfo.getLTotalLBASize();
					UnsignedInteger64 size = new UnsignedInteger64(BigInteger.valueOf(lbaSize));
					freeSpaces.add(size);
					numConsumableBlocks += lbaSize;
					String emulation = BaseDeviceNumber.getEmulationTypeStr(lDevInfo.getIEmulationType());
					// A free LDEV that is not OPEN sets the block size to one and clears the open
					// flag. This can replace a value taken from an earlier device, so the result
					// depends on LDEV order.
					if(!emulation.startsWith("OPEN")){
						theBlockSize = ProviderConstants.UINT64_ONE;
						openVolume = false;
					}
				}else{
					//We will fill in the gaps using information from the lDev
					BaseDeviceNumber bdn = new BaseDeviceNumber(serialNum, lDevInfo.getSLDKC(), lDevInfo.getSLDEV(), lDevInfo.getSCU(), lDevInfo.getIEmulationType());
					DeviceNumber dn = DeviceNumber.find(bdn.getDNAsString(), true, RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject());
					if(dn !=null){
						numConsumableBlocks += dn.getNumOfBlocksAsLong();
						// Only the first device found sets the open flag and block size; later
						// devices only add blocks.
						if(dns.size()==0){
							openVolume = bdn.getEmulationType().startsWith("OPEN");
							theBlockSize=dn.getBlockSize();
						}
						dns.add(bdn);
					}
				}
			}
		}else{
			//not much we can really do 
			long vdevSize = detail.getLVDEVLBASize();
			// With no LDEVs, the whole VDEV is taken as one free space covering all of its blocks.
			numConsumableBlocks = vdevSize;
			freeSpaces.add(new UnsignedInteger64(BigInteger.valueOf(vdevSize)));
		}
		return new fsIndexAndNumBlocks(numConsumableBlocks, theBlockSize, freeSpaces,openVolume,dns);
		
	}
	/**
	 * Fetches every VDEV index and detail from the array and queues one WorkerThread per detail on
	 * a TaskProcessor sized to the number of details. This method calls done itself in three
	 * cases: when there are no details, when a stop is seen while queuing, or after reporting a
	 * failure. Otherwise the workers call it.
	 */
	private static void getUnCachedChassisArrayGroup(RMIObjectCache rmiobj, IteratorCallback<ChassisArrayGroup> callback, boolean isObjectPath, int pFB4, int pPG, int pVdev, int pAG) throws WBEMException{
		try {
			Robj_interface_RJSetGettingParamDevice param = (Robj_interface_RJSetGettingParamDevice) rmiobj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SetGettingParam);
			// Asks for all devices, so the filtering happens later, per detail, in
			// processInfoDetail.
			param.setBAllDevice(true);
			Robj_interface_RJiVDEVIndex[] vdevs = rmiobj.getVDEVIndex(param);
			Robj_interface_RJiVDEVInfoDetail[] details = rmiobj.getVDEVInfoDetail(vdevs);
			if(details.length > 0){
				TaskProcessor task = new TaskProcessor(CAG+" - "+rmiobj.getSMISMappingContainer().getSerialNumber(), details.length);
				for(Robj_interface_RJiVDEVInfoDetail idx: details){
					if(task.shouldStop()){
						callback.done();
						return;
					}else{
						WorkerThread worker = new WorkerThread(callback, rmiobj, idx, isObjectPath, task,pFB4, pPG, pVdev, pAG);
						task.addTask(worker);
					}
				}
			}else{
				callback.done();
				return;
			}
		}catch(Exception e){
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),null,e);
			callback.exceptionOccurred(we);
			callback.done();
		}
	}
	
	/**
	 * Uses isPool false, so fb4 65..96 and 16485..16516 give pg-1 rather than -1.
	 */
	public static int makeArrayGroup(int fb4, int pg, int vdev){
		return makeArrayGroup(fb4, pg, vdev, false);
	}
	
	/**
	 * Derives the array group number from fb4, pg and vdev according to the fb4 range. For fb4
	 * 1..24 it packs 16 vdevs per pg, so fb4 5, pg 2, vdev 3 gives (2-1)*16+(3-1) = 18. The other
	 * listed ranges, and fb4 values accepted by ProviderLibs.isFICONDM, give pg-1, so pg 4 gives
	 * 3. Pools in fb4 65..96 or 16485..16516 give -1, and an fb4 in no range is logged and gives
	 * -2.
	 */
	public static int makeArrayGroup(int fb4,int pg, int vdev, boolean isPool){
		int ret=-1;
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		if(1<=fb4 && fb4<=24){
			ret = ((pg-1)*16)+(vdev-1);
		}
		else if(65<=fb4 &&fb4<=96){
			//Open V
			if(isPool){
				ret=-1;
			}else{
				ret=pg-1;
			}
		}else if(101<=fb4 &&fb4<=16484){
			//MF
			ret = pg-1;
		}
		else if(16485<=fb4 && fb4 <=16516 ){
			if(isPool){
				ret=-1;
			}else{
				ret=pg-1;
			}
		}
		else if(ProviderLibs.isFICONDM(fb4)){
			ret=pg-1;
		}
		
		
		else{
			logger.log(Level.SEVERE, "Unable to determine arrayGroup for fb4: "+fb4+", PG: "+pg+"VDEV: "+vdev);
			ret=-2;
		}
		return ret;
	}
	
	/**
	 * Rereads every group and picks out those named in added, an fb4-to-array-group map as in
	 * addCAGToCache. When the cached object differs from the fresh one, it is updated in place.
	 * The method returns snapshots of the old cached state; groups missing from the cache are
	 * logged and not added.
	 */
	public static ChassisArrayGroup[] modifyCAGInCache(AbstractMap<Integer, List<Integer> > added, String serialNum)throws WBEMException{
		ArrayList<ChassisArrayGroup> ret = new ArrayList<ChassisArrayGroup>();
		
		try{
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			CommonClassAsList<ChassisArrayGroup> callback = new CommonClassAsList<ChassisArrayGroup>();
			getUnCachedChassisArrayGroup(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), callback, false, -1, -1, -1, -1);
			Queue<ChassisArrayGroup> actualCAGs = callback.getReturnValue();
			
			//Clear resources
			callback=null;
			
			ProviderLibs.sortHashMapList(added);
			ChassisArrayGroup actualCAG;
			//now run through the list of actual CAGS
			while( (actualCAG=actualCAGs.poll())!=null){
				List<Integer> modCags = added.get(actualCAG.getFb4());
				if(null != modCags){
					if(Collections.binarySearch(modCags, actualCAG.getArrayGroup()) >=0 ){
						//get the cached item
						ChassisArrayGroup cachedCAG = ChassisArrayGroup.find(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), null, actualCAG.getFb4(), actualCAG.getArrayGroup(), false);
						if(null != cachedCAG){
							if(!cachedCAG.equals(actualCAG)){
								//keep a copy of the old data, then update the cached item
								ChassisArrayGroup cacheCopy = new ChassisArrayGroup(serialNum,actualCAG.getFb4(), actualCAG.getPg());
								cacheCopy.copyCAG(cachedCAG);
								cachedCAG.copyCAG(actualCAG);
								ret.add(cacheCopy);
							}
						}else{
							logger.severe("The CAG( "+actualCAG.getFb4()+") could not be modified as it was not in the cache.");
						}
					}
				} 
			}
		}catch(WBEMException we){
			throw we;
		}catch(Throwable t){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to add CAG to cache"+t, null, t);
		}
		return ret.toArray(new ChassisArrayGroup[ret.size()]);
	}
	
	/**
	 * Builds the group for one VDEV detail if it passes the filters, fills in its volume flags,
	 * RAID data and block size, and passes it to the callback. The fb4, pg and vdev filters are
	 * checked by ProviderLibs.isSameValues, and only a result of 0 goes on. The array group filter
	 * can only be checked after construction, because that number is derived. The method returns
	 * the callback's answer, or false after reporting any failure.
	 */
	public static boolean processInfoDetail(IteratorCallback<ChassisArrayGroup> callback, RMIObjectCache rmiobj, Robj_interface_RJiVDEVInfoDetail theVal, boolean isObjectPath, String deviceIDKeyVal, boolean hasProperties, int pFB4, int pPG, int pVdev, int pAG){
		boolean ret = true;
		try{
			int fb4 = theVal.getIFB4();
			int pg = theVal.getIPG();
			int vdev = theVal.getIVDEV();
			
			byte compare = ProviderLibs.isSameValues(pFB4, pPG, pVdev, fb4, pg, vdev);
			String serialNum = rmiobj.getSMISMappingContainer().getSerialNumber();
			if(compare==0){
				fsIndexAndNumBlocks blockData;
				// Groups with fb4 16485..16516 skip the LDEV scan and get the constructor's empty
				// defaults.
				if(16485 <= fb4 && fb4<=16516){
					blockData=null;
				}else{
					blockData = getFSIndexANDFreeSpace(theVal, serialNum);
				}
				ChassisArrayGroup cag = new ChassisArrayGroup(serialNum, fb4, pg, vdev, blockData);
				// isValid is false when makeArrayGroup gave a negative number, so such groups are
				// dropped here.
				if((-1==pAG || (pAG==cag.getArrayGroup())  ) && cag.isValid()){
					cag.aouVol = theVal.isAOUVvol();
					cag.externalVol = theVal.isExternalVolume();
					cag.qsVvol = theVal.isQSVvol();
					cag.vVol = theVal.isVvol();
					cag.normalVol = theVal.isNormalVolume();
					cag.mFICON_DMVol = ProviderLibs.isFICONDM(cag.getFb4());
					cag.consistsOf = ProviderLibs.consistsOf(rmiobj, cag.getFb4(), cag.getPg());
					// seqNum is needed first, because the RAID level string is derived from it.
					cag.seqNum = ProviderLibs.getRAIDLevel(rmiobj, cag.getFb4(), cag.getPg());
					cag.raidLevel = ProviderLibs.getRaidLevelAsString(rmiobj, cag.seqNum);
					// Replaces the block size found by the LDEV scan with that of the first
					// matching device, when one exists.
					cag.setBlockSize(rmiobj);
					
					ret = callback.returnItem(cag);
				}
			}
		}catch(Throwable e){
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),null,e);
			callback.exceptionOccurred(we);
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Finds each listed group, keyed by fb4 with lists of array group numbers, in the cache, then
	 * removes those found and returns them. Groups not in the cache are logged and skipped.
	 */
	public static ChassisArrayGroup[] removeCAGFromCache(AbstractMap<Integer, List<Integer> > removed, String serialNum)throws WBEMException{
		ArrayList<ChassisArrayGroup> ret = new ArrayList<ChassisArrayGroup>();
		
		try{
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			HashMap<String, List<ChassisArrayGroup> >cagMap = new HashMap<String, List<ChassisArrayGroup>>();
			List<ChassisArrayGroup> theList=new ArrayList<ChassisArrayGroup>();
			Set<Integer> keys = removed.keySet();
			for(Integer key: keys){
				List<Integer> removedList = removed.get(key);
				if(null!= removedList){
					logger.info("Processing "+removedList.size()+ " ChassisArrayGroups to be removed from cache.");
					for(Integer removedArrayGrpNum:removedList){
						ChassisArrayGroup cached = ChassisArrayGroup.find(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), null, key, removedArrayGrpNum, false);
						if(cached != null){
							theList.add(cached);
							
						}else{
							//we cannot remove it from the cache as it is not in the cache
							logger.info("Unable to remove CAG("+key+", "+removedArrayGrpNum+") from cache as it was not in the cache" );
						}
					}
					logger.info("Done processing ChassisArrayGroups");
				}
			}
			removeCAGFromCache(cagMap, theList,serialNum);
			ret.addAll(theList);
		}catch(WBEMException we){
			throw we;
		}catch(Throwable t){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to add CAG to cache"+t, null, t);
		}
		return ret.toArray(new ChassisArrayGroup[ret.size()]);
	}
	
	/**
	 * Rebuilds the five keys of each group so that CacheLib can remove it from every index it was
	 * added to.
	 */
	private static void removeCAGFromCache(HashMap<String, List<ChassisArrayGroup> > cagMap, List<ChassisArrayGroup> theList, String serialNum) throws WBEMException{
		for(ChassisArrayGroup cag: theList){
			addCAGToMap(cagMap, cag);
		}
		CacheLib.removeDataFromCache(cagMap, theList.toArray(new ChassisArrayGroup[theList.size()]), clz, serialNum);
	}
	
	/**
	 * Used for snapshot objects in modifyCAGInCache. Because vdev -1 reaches makeArrayGroup, fb4
	 * 1..24 with pg 1 gives -2. The fields past the arrayGroup check then stay unset until copyCAG
	 * fills them.
	 */
	protected ChassisArrayGroup(String serialNum, int fb4, int pg){
		this(serialNum, fb4, pg, -1, null);
	}
	/**
	 * Loads the shared properties first, because setVisible reads them. When the array group is
	 * negative, everything after the check keeps its default: valid and visible are false and the
	 * lists are null.
	 */
	private ChassisArrayGroup(String serialNum, int fb4, int pg, int vdev, fsIndexAndNumBlocks fsIndex){
		readCAGProperties();
		this.serialNumber = serialNum;
		this.fb4=fb4;
		this.pg=pg;
		this.vdev = vdev;
		this.arrayGroup = ChassisArrayGroup.makeArrayGroup(fb4, pg, vdev);
		if(arrayGroup>=0){
			this.isContainedDNsOpenVolume = fsIndex ==null?false:fsIndex.mIsOpenVolume;
			// containedDNs must be set before setVisible, which reads its size.
			this.containedDNs = fsIndex ==null? new ArrayList<BaseDeviceNumber>(0):fsIndex.mContainDNs;
			String valStr = mProps.getProperty(serialNum+"."+this.getChassisArrayID());
			// A missing entry means visible; only hidden groups are stored.
			boolean val = valStr == null? true : Boolean.parseBoolean(valStr);
			setVisible(val);
			this.mFICON_DMVol=false;
			this.normalVol=false;
			this.vVol=false;
			this.qsVvol=false;
			this.externalVol=false;
			this.aouVol=false;
			UnsignedInteger64 cb = fsIndex==null?ProviderConstants.UINT64_ZED: new UnsignedInteger64(BigInteger.valueOf(fsIndex.mNumConsumableBlocks));
			this.numConsumableBlocks = cb;
			this.containedFreeSpace = fsIndex==null?new ArrayList<UnsignedInteger64>(0): fsIndex.mContainedFS;
			this.blockSize=fsIndex==null?ProviderConstants.UINT64_512: fsIndex.mBlockSize;
			this.raidLevel=null;
			this.seqNum=-1;
			this.valid=true;
			this.consistsOf=null;
		}
	}
	
	/**
	 * Copies every field of other into this object, reusing this object's lists when it has them.
	 * Device numbers are copied into the list by reference, while free-space values are copied as
	 * new objects. Visibility goes through setVisible, which may rewrite cagProperties.xml.
	 */
	protected void copyCAG(ChassisArrayGroup other){
		this.serialNumber = other.serialNumber;
		this.aouVol = other.aouVol;
		this.arrayGroup = other.arrayGroup;
		this.blockSize = other.blockSize;
		this.consistsOf = other.consistsOf;
		this.externalVol = other.externalVol;
		this.fb4 = other.fb4;
		isContainedDNsOpenVolume = other.isContainedDNsOpenVolume();
		this.normalVol = other.normalVol;
		this.numConsumableBlocks = other.numConsumableBlocks;
		this.numFreeBlocks = other.numFreeBlocks;
		this.pg = other.pg;
		this.qsVvol = other.qsVvol;
		this.mFICON_DMVol = other.mFICON_DMVol;
		this.raidLevel = other.raidLevel;
		this.seqNum = other.seqNum;
		this.vVol = other.vVol;
		this.valid = other.valid;
		this.vdev = other.vdev;
		// A snapshot whose array group came out negative has null lists, so they are created here.
		if(containedDNs == null){
			this.containedDNs = new ArrayList<BaseDeviceNumber>(other.containedDNs.size());
		}
		containedDNs.clear();
		containedDNs.addAll(other.containedDNs);
		
		if(null == containedFreeSpace){
			this.containedFreeSpace=new ArrayList<UnsignedInteger64>(other.containedFreeSpace.size());
		}
		containedFreeSpace.clear();
		for(UnsignedInteger64 value:other.containedFreeSpace){
			this.containedFreeSpace.add(new UnsignedInteger64(BigInteger.valueOf(value.longValue())));
		}
		
		this.setVisible(other.isVisible());
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChassisArrayGroup other = (ChassisArrayGroup) obj;
		if (serialNumber == null) {
			if (other.serialNumber != null)
				return false;
		} else if (!serialNumber.equals(other.serialNumber))
			return false;
		if (aouVol != other.aouVol)
			return false;
		if (arrayGroup != other.arrayGroup)
			return false;
		if (blockSize == null) {
			if (other.blockSize != null)
				return false;
		} else if (!blockSize.equals(other.blockSize))
			return false;
		if (consistsOf == null) {
			if (other.consistsOf != null)
				return false;
		} else if (!consistsOf.equals(other.consistsOf))
			return false;
		if (containedDNs == null) {
			if (other.containedDNs != null)
				return false;
		} else if (!containedDNs.equals(other.containedDNs))
			return false;
		if (containedFreeSpace == null) {
			if (other.containedFreeSpace != null)
				return false;
		} else if (!containedFreeSpace.equals(other.containedFreeSpace))
			return false;
		if (externalVol != other.externalVol)
			return false;
		if (fb4 != other.fb4)
			return false;
		if (isContainedDNsOpenVolume != other.isContainedDNsOpenVolume)
			return false;
		if (normalVol != other.normalVol)
			return false;
		if (numConsumableBlocks == null) {
			if (other.numConsumableBlocks != null)
				return false;
		} else if (!numConsumableBlocks.equals(other.numConsumableBlocks))
			return false;
		if (numFreeBlocks == null) {
			if (other.numFreeBlocks != null)
				return false;
		} else if (!numFreeBlocks.equals(other.numFreeBlocks))
			return false;
		if (pg != other.pg)
			return false;
		if (qsVvol != other.qsVvol)
			return false;
		if (mFICON_DMVol != other.mFICON_DMVol)
			return false;
		if (raidLevel == null) {
			if (other.raidLevel != null)
				return false;
		} else if (!raidLevel.equals(other.raidLevel))
			return false;
		if (seqNum != other.seqNum)
			return false;
		if (vVol != other.vVol)
			return false;
		if(valid != other.valid){
			return false;
		}
		if(isVisible() != other.isVisible()){
			return false;
		}
		if(vdev !=other.vdev){
			return false;
		}
		return true;
	}
	public int getArrayGroup() {
		return arrayGroup;
	}

	public UnsignedInteger64 getBlockSize() {
		return blockSize;
	}

	public int getChassis() {
		return fb4;
	}
	
	/**
	 * Forms fb4.arrayGroup, for example 5.18. Together with the serial number, this string keys
	 * the visibility entries in cagProperties.xml.
	 */
	public String getChassisArrayID(){
		return fb4+"."+arrayGroup;
	}

	/**
	 * Loads consistsOf on first use and keeps it. Without an rmiobj it returns zero and keeps
	 * nothing, so a later call with one can still load it.
	 */
	public UnsignedInteger16 getConsistsOf(RMIObjectCache rmiobj) throws RemoteException, SANRmiException {
		UnsignedInteger16 ret = this.consistsOf;
		if (ret == null){
			if(rmiobj!=null){
				this.consistsOf = ProviderLibs.consistsOf(rmiobj, this.getFb4(), this.getPg());
				ret = consistsOf;
			}else{
				ret = ProviderConstants.UINT16_ZED;
			}
		}
		return ret;
	}
	
	public UnsignedInteger64 getConsumableblocks() {
		return getNumberOfBlocks();
	}

	public ArrayList<BaseDeviceNumber> getContainedDNs() {
		return containedDNs;
	}
	public ArrayList<UnsignedInteger64> getContainedFreeSpaces() {
		return containedFreeSpace;
	}

	public int getFb4() {
		return fb4;
	}


	/**
	 * Returns the number of free spaces, not an index; valid indexes for getNumFreeBlocks run from
	 * 0 to one less than this.
	 */
	public int getFsIndex() {
		return this.containedFreeSpace.size();
	}

	/**
	 * Because of <=, a tie keeps the later entry, and an empty list gives zero.
	 */
	public UnsignedInteger64 getLargestFreeSpace() {
		UnsignedInteger64 ret = ProviderConstants.UINT64_ZED;
		for(UnsignedInteger64 freeSpaceSize: containedFreeSpace){
			if(ret.compareTo(freeSpaceSize) <=0){
				ret = freeSpaceSize;
			}
		}
		return ret;
	}
	
	public UnsignedInteger64 getNumberOfBlocks() {
		return numConsumableBlocks;
	}
	
	/**
	 * Out-of-range indexes and null entries give zero rather than failing.
	 */
	public UnsignedInteger64 getNumFreeBlocks(int fsIndex){
		UnsignedInteger64 ret = ProviderConstants.UINT64_ZED; 
		if(fsIndex>=0 && fsIndex < containedFreeSpace.size()){
			UnsignedInteger64 fs = containedFreeSpace.get(fsIndex);
			if(fs !=null){
				ret= fs;
			}
		}
		return ret;
	}

	public int getPg() {
		return pg;
	}

	public String getRaidLevel() {
		return raidLevel;
	}

	public long getSeqNum() {
		return seqNum;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	/**
	 * Sums the free spaces as longs; an empty list gives zero.
	 */
	public UnsignedInteger64 getTotalNumFreeBlocks(){
		long totValue = 0;
		for( UnsignedInteger64 value: containedFreeSpace){
			totValue += value.longValue();
		}
		return new UnsignedInteger64(BigInteger.valueOf(totValue));
	}
	
	public int getVdev() {
		return vdev;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (aouVol ? 1231 : 1237);
		result = prime * result + arrayGroup;
		result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
		result = prime * result + ((blockSize == null) ? 0 : blockSize.hashCode());
		result = prime * result + ((consistsOf == null) ? 0 : consistsOf.hashCode());
		result = prime * result + ((containedDNs == null) ? 0 : containedDNs.hashCode());
		result = prime * result + ((containedFreeSpace == null) ? 0 : containedFreeSpace.hashCode());
		result = prime * result + (externalVol ? 1231 : 1237);
		result = prime * result + fb4;
		result = prime * result + (isContainedDNsOpenVolume ? 1231 : 1237);
		result = prime * result + (normalVol ? 1231 : 1237);
		result = prime * result + ((numConsumableBlocks == null) ? 0 : numConsumableBlocks.hashCode());
		result = prime * result + ((numFreeBlocks == null) ? 0 : numFreeBlocks.hashCode());
		result = prime * result + pg;
		result = prime * result + (qsVvol ? 1231 : 1237);
		result = prime * result + (mFICON_DMVol ? 1231 : 1237);
		result = prime * result + ((raidLevel == null) ? 0 : raidLevel.hashCode());
		result = prime * result + seqNum;
		result = prime * result + (vVol ? 1231 : 1237);
		result = prime * result + (visible? 1231: 1237);
		result = prime * result + (valid ? 1231 : 1237);
		result = prime * result + vdev;
		return result;
	}
	public boolean isAouVol() {
		return aouVol;
	}

	public boolean isContainedDNsOpenVolume() {
		return isContainedDNsOpenVolume;
	}

	public boolean isExternalVol() {
		return externalVol;
	}

	public boolean isFICONDMVol(){
		return this.mFICON_DMVol;
	}
	public boolean isNormalVol() {
		return normalVol;
	}

	public boolean isQsVvol() {
		return qsVvol;
	}

	public boolean isValid(){
		return this.valid;
	}
	
	public boolean isVisible(){
		return visible;
	}

	public boolean isvVol() {
		return vVol;
	}
	
	/**
	 * Loads cagProperties.xml into the static mProps only while it is null. A missing file leaves
	 * an empty Properties and is not logged. Other read errors are logged, but mProps stays set,
	 * so the load is not retried.
	 */
	private void readCAGProperties(){
		synchronized(clz){// one lock for all instances: none reads mProps before it is loaded
			synchronized(this){
				if(mProps == null){
					mProps = new Properties();
					try {
						String confDir = ProviderConstants.getRepositoryDirectory();
						mProps.loadFromXML(new FileInputStream(confDir+"cagProperties.xml"));
					} catch (FileNotFoundException fne){
						//it will be created		
					} catch (Throwable e) {
						Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
						logger.log(Level.SEVERE, "Unable to read data from cagProperties.xml: "+e,e);
					} 
				}
			}
		}
	}
	
	/**
	 * Looks up the device numbers matching this group's fb4, pg and vdev and takes the block size
	 * of the first one. When none is found, the block size stays as it was.
	 */
	protected void setBlockSize(RMIObjectCache rmiobj) throws RemoteException, SANRmiException, WBEMException {
		CommonClassAsList<DeviceNumber> ccArray = new CommonClassAsList<DeviceNumber>();
		
		DeviceNumber.getDNs(rmiobj,ccArray,false, true,	null,this.fb4,this.pg,this.vdev,true);
		List<DeviceNumber> array = ccArray.getReturnValue();
		ccArray=null;
		if(array.size()>0){
			DeviceNumber dn = array.get(0);
			blockSize = dn.getBlockSize();
		}
	}
	/**
	 * A group with contained device numbers stays visible even when asked to hide. The stored
	 * entry then follows the result: hiding writes false under serialNumber.chassisArrayID,
	 * showing removes the entry, and the file is rewritten only when the stored value differed.
	 * For example, with no entry, hiding writes false and saves; with false stored, showing
	 * removes it and saves; with no entry, showing changes nothing.
	 */
	public void setVisible(boolean poolVisable) {
		if(!poolVisable && containedDNs.size()>0){
			visible = true;
		}else{
			this.visible = poolVisable;
		}
		String valStr = mProps.getProperty(serialNumber+"."+this.getChassisArrayID());
		boolean val = valStr == null? true : Boolean.parseBoolean(valStr);
		if((valStr== null && !this.isVisible()) ||
		   val != this.isVisible()){
			//we will save this property to disk
			if(!isVisible()){
				mProps.setProperty(serialNumber+"."+this.getChassisArrayID(), Boolean.toString(this.isVisible()));
			}else{// it is true so it should default back to true; no need to keep it
				//but just in case we have a setting previously, we can remove it
				mProps.remove(serialNumber+"."+this.getChassisArrayID());
			}
			writeCAGProperties();
		}
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ChassisArrayGroup [arrayGroup=");
		builder.append(arrayGroup);
		builder.append(", serialNumber=");
		builder.append(serialNumber);
		builder.append(", blockSize=");
		builder.append(blockSize);
		builder.append(", fb4=");
		builder.append(fb4);
		builder.append(", numConsumableBlocks=");
		builder.append(numConsumableBlocks);
		builder.append(", pg=");
		builder.append(pg);
		builder.append(", raidLevel=");
		builder.append(raidLevel);
		builder.append(", seqNum=");
		builder.append(seqNum);
		builder.append(", valid=");
		builder.append(valid);
		builder.append(", aouVol=");
		builder.append(aouVol);
		builder.append(", externalVol=");
		builder.append(externalVol);
		builder.append(", qsVvol=");
		builder.append(qsVvol);
		builder.append(", FICON_DMVol=");
		builder.append(mFICON_DMVol);
		builder.append(", vVol=");
		builder.append(vVol);
		builder.append(", normalVol=");
		builder.append(normalVol);
		builder.append(", consistsOf=");
		builder.append(consistsOf);
		builder.append(", numFreeBlocks=");
		builder.append(numFreeBlocks);
		builder.append(", isContainedDNsOpenVolume=");
		builder.append(isContainedDNsOpenVolume);
		builder.append(", containedDNs=");
		builder.append(containedDNs);
		builder.append(", containedFreeSpace=");
		builder.append(containedFreeSpace);
		builder.append(", vdev=");
		builder.append(vdev);
		builder.append(", visible=");
		builder.append(visible);
		builder.append("]");
		return builder.toString();
	}
	/**
	 * Stores all of mProps to cagProperties.xml, replacing the file. It holds the same class-array
	 * lock that readCAGProperties loads under, so a write and the first load do not overlap.
	 * Failures are logged, and the settings in memory are kept.
	 */
	private synchronized void writeCAGProperties(){
		if(mProps != null){//if false the order of the operations in the callers is not
			//what it was intended to be
			try {
				String confDir = ProviderConstants.getRepositoryDirectory();
				synchronized(clz){
					FileOutputStream out = new FileOutputStream(confDir+"cagProperties.xml");
					try{
						mProps.storeToXML(out, "Indicates which Pools are visible");
					}finally{
						out.close();
					}
				}
				} catch (Throwable e) {
					Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
					logger.log(Level.SEVERE, "Unable to save data to cagProperties.xml: "+e,e);
				} 
		}
	}

	/**
	 * Derived by makeArrayGroup from fb4, pg and vdev; a negative value means the group is
	 * invalid.
	 */
	protected int arrayGroup;
	protected String serialNumber;
	protected UnsignedInteger64 blockSize;//This is still not possible with java native types...we have to use a wrapper
	protected int fb4;
	protected UnsignedInteger64 numConsumableBlocks;//This is not possible with java native types...we have to use a wrapper
	protected int pg;
	protected String raidLevel;
	/**
	 * RAID sequence number from ProviderLibs.getRAIDLevel, -1 until it is set; raidLevel is
	 * derived from it.
	 */
	protected int seqNum;
	/**
	 * Set true by the constructor only for a non-negative array group; copyCAG copies it from the
	 * other group.
	 */
	protected boolean valid;
	protected boolean aouVol;
	protected boolean externalVol;
	protected boolean qsVvol;
	protected boolean vVol;
	protected boolean normalVol;
	protected boolean mFICON_DMVol;
	private UnsignedInteger16 consistsOf;
	private UnsignedInteger64 numFreeBlocks;
	/**
	 * Kept in step with cagProperties.xml by setVisible; true is the default and is not stored.
	 */
	private boolean visible;
	private boolean isContainedDNsOpenVolume;
	/**
	 * Device numbers found for the group's LDEVs that are not free; while the list is non-empty,
	 * the group cannot be hidden.
	 */
	ArrayList<BaseDeviceNumber> containedDNs;
	/**
	 * Holds one entry per free LDEV's LBA size, or a single entry for the whole VDEV when it has
	 * no LDEVs.
	 */
	ArrayList<UnsignedInteger64> containedFreeSpace;
	private int vdev;
	/**
	 * Shared by all instances and loaded once by readCAGProperties. Keys are
	 * serialNumber.chassisArrayID, and entries exist only for hidden groups.
	 */
	private static Properties mProps=null;
	
}
