/*
 * Models one LUSE group on a storage array as the serial number plus an ordered list of device
 * numbers, where the first number is the head and the rest are members. Callers get groups through
 * an IteratorCallback, either read from the per-array cache when this type is cached or fetched
 * live. A live fetch asks the RMI object for detail records and queues one WorkerThread per record
 * on a shared TaskProcessor; each worker builds one LUSEInfo through processInfoDetail. The cache
 * stores groups under a key made from the head device number. cache() fills the cache once, and
 * modifyCachedLUSE compares a fresh fetch with the cached groups to add new ones and remove gone
 * ones.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLUSEInfoDetail;

public class LUSEInfo implements Serializable{
	

	private static final long serialVersionUID = 1L;
	

	/**
	 * Turns one detail record into one LUSEInfo. All workers of one fetch share a TaskProcessor,
	 * which holds the stop flag and the count that taskDone returns.
	 */
	private static class WorkerThread implements Task{


		private final IteratorCallback<LUSEInfo> mCallback;
		Robj_interface_RJiLUSEInfoDetail mTheVal;
		private final TaskProcessor mTheTask;
		private final String mSerialNumber;

		public WorkerThread(final String serialNum, final IteratorCallback<LUSEInfo> callback, final Robj_interface_RJiLUSEInfoDetail val, final TaskProcessor pTheTask) {
			this.mSerialNumber = serialNum;
			this.mCallback = callback;
			this.mTheVal = val;
			this.mTheTask = pTheTask;
		}

		@Override
		public void doTask() {
			try{
			// A stop set by an earlier worker, after a refusal or an exception, makes the
			// remaining queued workers skip their record.
			if(mTheTask.shouldStop()) {//this means someone is not handling the "exception"
				return;
			}

			boolean ret = processInfoDetail(mCallback, mTheVal, mSerialNumber);
			if(ret) {
				return;
			}
			else{
				// The callback returned false, so it wants no more items, and the flag makes later
				// workers return early.
				mTheTask.setStop(true);
			}

			}catch (Throwable e) {
				// Non-WBEM throwables are wrapped so that exceptionOccurred always receives a
				// WBEMException with CIM_ERR_FAILED.
				WBEMException we;
				if(e instanceof WBEMException){
					we = (WBEMException)e;
				}
				else{
					we = new WBEMException(WBEMException.CIM_ERR_FAILED,"Exception while processing items",null,e);
				}
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
				return;
			}
			finally {
				// The finally block also runs after the early returns above, so every worker
				// reports completion. done is called only by a worker whose taskDone result is
				// below 1.
				int counter = mTheTask.taskDone();
				if(counter < 1){
					mCallback.done();
				}
			}
		}

	}	
	/**
	 * The array class is the key this type's data is cached under in the per-array cache
	 * interface.
	 */
	private static final Class<LUSEInfo []> clz = LUSEInfo[].class;

	/**
	 * Groups each LUSEInfo under the string that CacheLib derives from its head device number, so
	 * a lookup by device number only finds groups headed by that device.
	 */
	private static void addLUSEInfoToMap(final HashMap<String, List<LUSEInfo>> map, final LUSEInfo luse){
		final String key = CacheLib.getLUSEDevNum(luse.getHeadLuse());
		CacheLib.addToMap(map, key, luse);
	}
	
	

	/**
	 * Index 0 is the head, set by the constructor; the other numbers follow in the order the
	 * detail record listed them.
	 */
	private final ArrayList<Long> mComponents;

	private final String serialNumber;


	private static HashMap<String, List<LUSEInfo>> addLUSEInfoToMap(final List<LUSEInfo> luses){
		final HashMap<String, List<LUSEInfo>> map = new HashMap<String, List<LUSEInfo>>();
		for(final LUSEInfo luse : luses){
			addLUSEInfoToMap(map, luse);
		}
		return map;
	}

	/**
	 * Double-checked so that callers do not take the class lock once data is cached. The second
	 * check under the lock stops two concurrent callers from both fetching and adding the same
	 * data.
	 */
	public static void cache(final RMIObjectMapping mapping) throws WBEMException{
		final RMIObjectCache rmiObj = mapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if(!cache.isCached(clz)){

			synchronized (LUSEInfo.class) {
				if(!cache.isCached(LUSEInfo.clz)){
					CommonClassAsList<LUSEInfo> callback = new CommonClassAsList<LUSEInfo>();
					// Passing -1 for all three parts means no filter, so every LUSE on the array
					// is fetched.
					getUnCachedLUSEInfo(rmiObj, callback, (short)-1, (short)-1, (short)-1);
					List<LUSEInfo> luses = callback.getReturnValue();
					callback = null;
					final HashMap<String, List<LUSEInfo>> map = addLUSEInfoToMap(luses);
					CacheLib.addDataToCache(map, luses, clz, mapping.getSerialNumber());
				}
				else{
					final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
					logger.log(Level.WARNING,"LUSEInfo was on {0}",mapping.getSerialNumber());
				}
			}
		}
		else{
			final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			logger.log(Level.WARNING,"LUSEInfo is already on {0}",mapping.getSerialNumber());
		}

	}


	/**
	 * Used when no RMI object is given: each known array mapping is queried in turn with the same
	 * callback, and null mappings are logged and skipped.
	 */
	private static void getLUSEInfo(final IteratorCallback<LUSEInfo> callback,final short pDKC,final short pCU,final short pLDEV)
	throws WBEMException{
		final Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
		for(final RMIObjectMapping mapObj : mappings){
			if(null != mapObj){
				getLUSEInfo(mapObj.getRMIObject(),callback,pDKC,pCU,pLDEV);
			}
			else{
				final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the objects returned from getAllMappings is null");
			}
		}
	}

	public static void getLUSEInfo(final RMIObjectCache rmiObj,final IteratorCallback<LUSEInfo> callback) throws WBEMException{
		getLUSEInfo(rmiObj, callback,(short) -1,(short) -1,(short) -1);
	}
	/**
	 * A null rmiObj widens the query to every array. A filter applies only when DKC, CU and LDEV
	 * are all other than -1.
	 */
	public static void getLUSEInfo(final RMIObjectCache rmiObj,final IteratorCallback<LUSEInfo> callback,final short pDKC,final short pCU,final short pLDEV) throws WBEMException{
		if(null == rmiObj){
			getLUSEInfo(callback, pDKC, pCU, pLDEV);
			return;
		}
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if(cache.isCached(clz)){
			String key = null;
			// For example, DKC 0, CU 1 and LDEV 2 go through makeUniqueDN and then getLUSEDevNum,
			// the same formatting used when storing, so the key can match a cached head. With any
			// part at -1 the key stays null, which the other callers pass to read all cached
			// groups.
			if(pDKC != -1 && pCU !=-1 && pLDEV != -1){
				key = CacheLib.getLUSEDevNum(BaseDeviceNumber.makeUniqueDN(pDKC, pCU, pLDEV));
			}
			final LUSEInfo[] items = cache.getCachedObject(key, clz);
			// When the cache has nothing, done is called here, because no worker will run to call
			// it.
			if(items != null)
				callback.returnItems(items);
			else{
				final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.warning("Did not find any LUSEInfo in cache");
				callback.done();
			}
		}
		else{
			getUnCachedLUSEInfo(rmiObj, callback,pDKC,pCU,pLDEV);
		}	

	}

	/**
	 * Errors are reported through the callback and not thrown, so the caller's throws clause never
	 * sees them.
	 */
	private static void getUnCachedLUSEInfo(final RMIObjectCache rmiObj,final IteratorCallback<LUSEInfo> callback,final short dkc,final short cu,final short ldev){
		try{

			Robj_interface_RJiLUSEInfoDetail[] infoDetails;
			// A single LDEV index object is built and filled so that only the detail for that
			// device is requested.
			if(dkc != -1 && cu !=-1 && ldev != -1){
				final Robj_interface_RJiLDEVIndex[] luseToGet = new Robj_interface_RJiLDEVIndex[1];
				luseToGet[0] = (Robj_interface_RJiLDEVIndex) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
				luseToGet[0].setSCU(cu);
				luseToGet[0].setSLDEV(ldev);
				luseToGet[0].setSLDKC(dkc);
				infoDetails = rmiObj.getLUSEInfoDetail(luseToGet);
			}
			else
				infoDetails = rmiObj.getLUSEInfoDetail();
			// With no records no worker would run, so done must be called here or the callback
			// would never finish.
			if(infoDetails.length < 1){
				callback.done();
				return;
			}
			final String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();

			// The processor is sized to the number of records, one task per record.
			final TaskProcessor task = new TaskProcessor("LUSEInfo - "+serialNum,infoDetails.length);
			for(final Robj_interface_RJiLUSEInfoDetail infoDetail : infoDetails){
				// Once a worker has set the stop flag, queuing stops and done is called here.
				if(task.shouldStop()){
					callback.done();
					return;//this means someone is not handling the "exception"
				}
				final WorkerThread worker = new WorkerThread(serialNum,callback, infoDetail,task);
				task.addTask(worker);
			}
			return;

		}
		catch (Exception e){			
			// Any failure while fetching or queuing is passed to the callback, followed by done.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,e.toString(),null,e);
			callback.exceptionOccurred(we);
			callback.done();
		}
	}

	/**
	 * Fills added with fresh groups missing from the cache and removed with cached groups missing
	 * from the fresh fetch, comparing with equals, which checks the components and the serial
	 * number. For example, cached {A, B} and fresh {B, C} give added {C} and removed {A}. removed
	 * is cleared first; added keeps what the caller put in it, minus any cached groups.
	 */
	public static void modifyCachedLUSE(final ArrayList<LUSEInfo> added,final ArrayList<LUSEInfo> removed,final String serialNum) throws WBEMException{
		final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try{
			
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			final LUSEInfo[] cachedLUs = cache.getCachedObject(null,clz);
			logger.log(Level.INFO,"Found {0} cached LUSE on {1}",new Object[]{(cachedLUs!= null? cachedLUs.length: "none"),serialNum});
			CommonClassAsList<LUSEInfo> callback = new CommonClassAsList<LUSEInfo>();
			getUnCachedLUSEInfo(rmiObj, callback,(short)-1,(short)-1,(short)-1);
			List<LUSEInfo> newLUs = callback.getReturnValue();
			callback = null;
			logger.log(Level.INFO,"Found {0} LUSE on {1}",new Object[]{(newLUs!= null? newLUs.size(): "none"),serialNum});

			// With nothing cached the list is empty, so every fresh group counts as added.
			final List<LUSEInfo> cachedList = ((cachedLUs != null) ? Arrays.asList(cachedLUs) : new ArrayList<LUSEInfo>(0));
			final List<LUSEInfo> newList = new ArrayList<LUSEInfo>(newLUs);
			

			// The order matters: the copies are filled first and then reduced by the other list.
			added.addAll(newList);
			added.removeAll(cachedList);
			removed.clear();
			removed.addAll(cachedList);
			removed.removeAll(newList);
			logger.log(Level.INFO,"Found that {0} LUSE have been added to {1}",new Object[]{added.size(),serialNum});
			final HashMap<String,List<LUSEInfo>> luMap = new HashMap<String,List<LUSEInfo>>();
			if(!added.isEmpty()){
				for(LUSEInfo lu : added){
					addLUSEInfoToMap(luMap, lu);
				}
				// Only the new groups, keyed by head, are added to the cache.
				CacheLib.addDataToCache(luMap, added, clz, serialNum);
			}
			logger.log(Level.INFO,"Found that {0} LUSE have been removed from {1}",new Object[]{removed.size(),serialNum});
			if(!removed.isEmpty()){
				// The map is emptied and refilled with only the removed groups so that removal
				// affects just their keys.
				luMap.clear();
				removeItemsFromMap(luMap, removed, serialNum);
			}
		}
		catch(WBEMException we){throw we;}
		catch(Throwable t)
		{
			// WBEMExceptions pass through unchanged; any other throwable is wrapped with the
			// serial number in the message.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,"Exception occurred trying to modify LUUSEInfo in "+serialNum,null,t);
		}
		logger.log(Level.INFO,"Done modifiying cached LUSE on {0}",serialNum);
	}

	/**
	 * The first index in the record becomes the head and each later one is appended. For example,
	 * indexes (0,1,2) and then (0,1,3) give [dn(0,1,2), dn(0,1,3)]. Returns the callback's answer,
	 * where false asks the caller to stop.
	 */
	public static boolean processInfoDetail(final IteratorCallback<LUSEInfo> mCallback,final Robj_interface_RJiLUSEInfoDetail mTheVal,final String serialNumber){
		boolean ret = true;
		LUSEInfo item = null;
		final Robj_interface_RJiLDEVIndex[] luses = mTheVal.getObjLUSEIndex();
		for(final Robj_interface_RJiLDEVIndex luse : luses){
			final long devNum = BaseDeviceNumber.makeUniqueDN(luse.getSLDKC(),luse.getSCU(),luse.getSLDEV());
			if(item == null){
				item = new LUSEInfo(serialNumber,devNum);
			}
			else{
				item.addComponent(devNum);
			}
		}
		ret = mCallback.returnItem(item);
		return ret;
	}
	/**
	 * Keys the given groups by head and removes them from the cache of the given array.
	 */
	private static void removeItemsFromMap(final HashMap<String, List<LUSEInfo>> luseMap,final List<LUSEInfo> theList,final String serialNum) throws WBEMException{
		for(LUSEInfo luse : theList)
		{
			addLUSEInfoToMap(luseMap, luse);
		}
		//remove the items from the cache

		CacheLib.removeDataFromCache(luseMap, theList.toArray(new LUSEInfo[theList.size()]),clz, serialNum);
	}

	/**
	 * The head goes in first, so getHeadLuse and findHeadLuse can rely on index 0.
	 */
	private LUSEInfo(final String serialNumber, final long head) {
		this.serialNumber = serialNumber;
		mComponents = new ArrayList<Long>();
		addComponent(head);
	}


	private void addComponent(final long dn) {
		mComponents.add(dn);
	}

	/**
	 * List equality compares in order, so the same devices with a different head are not equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final LUSEInfo other = (LUSEInfo) obj;
		if (mComponents == null) {
			if (other.mComponents != null)
				return false;
		} else if (!mComponents.equals(other.mComponents))
			return false;
		if (serialNumber == null) {
			if (other.serialNumber != null)
				return false;
		} else if (!serialNumber.equals(other.serialNumber))
			return false;
		return true;
	}
	/**
	 * a way to look up the head luse if we know a member of the luse
	 * @param deviceIDKeyVal
	 * @return the head luse, or -1 if the member is not part of this luse
	 */
	public Long findHeadLuse(final String deviceIDKeyVal){
      // -1 is returned both when the device is not in this group and when the string is not a
      // number.
      Long ret = Long.valueOf(-1);
		try{
			// The string is parsed as a decimal device number and boxed, so contains compares it
			// by value with the stored numbers.
			final Long LookingForDn = Long.valueOf(deviceIDKeyVal);
			if(mComponents.contains(LookingForDn)){
				ret = mComponents.get(0);
			}
		} catch(NumberFormatException nfe){
		}
		return ret;
	}

	/**
	 * Returns a new array, so callers cannot change the internal list through it.
	 */
	public Long[] getComponents() {
		return mComponents.toArray(new Long[mComponents.size()]);
	}

	private Long getHeadLuse() {
		return mComponents.get(0);
	}


	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Uses the same two fields as equals, so equal groups hash alike in the cache maps and in
	 * removeAll.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mComponents == null) ? 0 : mComponents.hashCode());
		result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("LUSEInfo [mComponents=");
		builder.append(mComponents);
		builder.append(", serialNumber=");
		builder.append(serialNumber);
		builder.append("]");
		return builder.toString();
	}


}
