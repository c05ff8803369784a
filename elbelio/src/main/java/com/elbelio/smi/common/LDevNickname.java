/*
 * Reads logical-device nicknames from storage subsystems and keeps them in each subsystem's cache.
 * cache() fills the cache once, keying each nickname by a string that CacheLib derives from its
 * device number. find and getNicknames read from that cache and fall back to a live fetch when it
 * is empty. The live fetch resolves device numbers, asks the subsystem for their resource names
 * and queues one WorkerThread per name on a shared TaskProcessor; the workers push items into an
 * IteratorCallback and signal done. modifyCachedNickename diffs the cached list against a live one
 * and applies removals and additions to the cache.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;

/**
 * Instances order by device number, which lets modifyCachedNickename sort both lists and
 * binary-search between them.
 */
public class LDevNickname extends AbstractNickName implements Comparable<LDevNickname> {
	
	/**
	 * Turns one resource name into a nickname. All workers for a subsystem share one
	 * TaskProcessor, so its stop flag and done counter are common to all of them.
	 */
	private static class WorkerThread implements Task {
		private final IteratorCallback<LDevNickname> mCallback;
		private final TaskProcessor mTheTask;
		private final Robj_interface_RJiResourceName mTheVal;
		private final String mSerialNum;
		
		public WorkerThread(final String serialNum, IteratorCallback<LDevNickname> callback, 
				Robj_interface_RJiResourceName val, TaskProcessor pTheTask) {
			mSerialNum = serialNum;
			mCallback = callback;
			mTheVal = val;
			mTheTask = pTheTask;
		}

		@Override
		public void doTask() {
			try {
				// Skips the work once another worker has requested a stop, either because the
				// callback refused an item or because an exception occurred.
				if(!mTheTask.shouldStop()) {
					boolean ret = processResourceName(mCallback, mTheVal, mSerialNum);
					// A false return from the callback means the consumer wants no more items, so
					// the remaining workers are told to stop.
					if(!ret) {
						mTheTask.setStop(true);
					}
				}
			} catch(Throwable e) {
				WBEMException we;
				// Non-WBEM throwables are wrapped so the callback always receives a WBEMException.
				if(e instanceof WBEMException) {
					we = (WBEMException) e;
				}
				else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				}
				mCallback.exceptionOccurred(we);		
				mTheTask.setStop(true);
			}
			finally {
				// This runs after success and after failure. Only a worker whose taskDone result
				// is below 1 calls done().
				int counter = mTheTask.taskDone();
				if(counter < 1) {
					mCallback.done();
				}
			}
		}
	}
	
    /**
     * The array class serves as the type key for isCached and getCachedObject.
     */
    private final static Class<LDevNickname[]> clz = LDevNickname[].class;

	/**
	 * Generated serial version UID for class
	 */
	private static final long serialVersionUID = -8551378405965267479L;
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
	
	/**
	 * Adds the LDev Nickname to the hashmap passed
	 * @param map
	 * @param nickname
	 */
	private static void addLDevNicknameToMap(HashMap<String, List<LDevNickname>> map, final LDevNickname nickname) {
		// Nicknames whose device numbers give the same key are grouped under that key in the map.
		String key = CacheLib.getLDEVNicknameByDN(nickname.getDeviceNumber());	
		CacheLib.addToMap(map, key, nickname);
	}
	
	/**
	 * This method will in turn put the LDevNicknames indexed by a String which is
	 * returned by CacheLib.getLDEVNicknameByDN
	 * @param nicknames
	 */
	private static HashMap<String, List<LDevNickname>> addLDevNicknameToMap(final List<LDevNickname> nicknames) {
    	HashMap<String, List<LDevNickname>> map = new HashMap<String, List<LDevNickname>>();
       	Iterator<LDevNickname> itr = nicknames.iterator();
       	while(itr.hasNext()) {
       		addLDevNicknameToMap(map, itr.next());
       	}
   		return map;	
	}
    
    /**
     * Fills this subsystem's cache with every nickname, unless it is already cached.
     */
    public static void cache(final RMIObjectMapping mapping) throws WBEMException {
    	final RMIObjectCache rmiObj = mapping.getRMIObject();
    	final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
    	// The first check avoids taking the lock when the cache is already filled. The lock is
    	// class-wide, so it serialises fills across all subsystems.
    	if(!cache.isCached(clz)) {
    		// synchronized prevents more than one from coming in and doing the same
    		// work over again.
    		synchronized(LDevNickname.class) {
    			// Checked again because another thread may have filled the cache while this one
    			// waited for the lock.
    			if(!cache.isCached(clz)) {
	    			CommonClassAsList<LDevNickname> callback = new CommonClassAsList<LDevNickname>();
	    			// A null device number fetches the nicknames for all device numbers.
	    			getUnCachedLDevNicknames(rmiObj, callback, null);
	    			List<LDevNickname> nicknames = callback.getReturnValue();
	    			callback = null;
	    			HashMap<String, List<LDevNickname>> map = addLDevNicknameToMap(nicknames);
	    			// Stores both the keyed map and the full list under the mapping's serial
	    			// number.
	    			CacheLib.addDataToCache(map, nicknames, clz, mapping.getSerialNumber());
    			}
    			else {
    				Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
    				logger.warning("LDevNickname is already in the cache");
    			}
    		}
    	}
    	else {
    		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			logger.warning("LDevNickname is already in the cache");
    	}
    }
    
    public static final LDevNickname find(final DeviceNumber deviceNumber) throws WBEMException {
    	// The subsystem is located by the serial number carried in the device number.
    	RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(deviceNumber.getSerialNumber()).getRMIObject();
    	return find(rmiObj, deviceNumber.getDNAsString());
    }
    
    public static final LDevNickname find(final RMIObjectCache rmiObj, final String lDevID)
    		throws WBEMException {
    	LDevNickname ret = null;
    	HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
    	if(cache.isCached(clz)) {
    		String key = CacheLib.getLDEVNicknameByDN(lDevID);
    		LDevNickname []nicknames = cache.getCachedObject(key, clz);
    		if(nicknames != null) {
    			// With the cache filled, anything other than exactly one entry for the key is an
    			// error. A null lookup result leaves ret null, and null is returned.
    			if(nicknames.length != 1) {
	    			throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
	    					rmiObj.getSMISMappingContainer().getSerialNumber() + 
	    					" has " + nicknames.length + " nicknames " + " for DeviceID: " + lDevID 
	    					+ " but there should only be one.");
    			}
    			ret = nicknames[0];
    		}
    	}
    	else {
    		// Without a cache, only the requested device is fetched live.
    		mLogger.log(Level.WARNING, "LDevNickname not cached on {0} this will affect performance", 
    				rmiObj.getSMISMappingContainer().getSerialNumber());
    		try {
	    		FindMethodCallbackHandler<LDevNickname> callback = new FindMethodCallbackHandler<LDevNickname>();
	    		getUnCachedLDevNicknames(rmiObj, callback, lDevID);
	    		ret = callback.getReturnValue();
	        } catch (WBEMException we) {
	        	// A WBEMException is rethrown unchanged; any other throwable is wrapped.
	        	throw we;
	        } catch(Throwable e) {
	        	throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
	        }
    	}
    	
    	return ret;
    }
    
	/**
	 * Gets the nicknames from every mapped subsystem.  If
	 * the device number is passed, only the nicknames configured for that 
	 * device number are returned, otherwise if the device number is null
	 * the nicknames for all device numbers are returned.
	 * @param callback
	 * @param deviceNumber
	 * @throws WBEMException 
	 */
	private final static void getNicknames(IteratorCallback<LDevNickname> callback, final String deviceNumber) 
			throws WBEMException {
		Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
		for(RMIObjectMapping mapObj : mappings) {
			// A null mapping is logged and skipped, and the loop goes on to the rest.
			if(null != mapObj) {
				getNicknames(mapObj.getRMIObject(), callback, deviceNumber);
			}
			else {
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the objects returned from getAllMappings is null");
			}
		}
	}
	
	public final static void getNicknames(final RMIObjectCache rmiObj, IteratorCallback<LDevNickname> callback, final String deviceNumber) 
			throws WBEMException {
		// A null subsystem means every mapped subsystem is queried with the same callback.
		if(null == rmiObj) {
			getNicknames(callback, deviceNumber);
			return;
		}
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if(cache.isCached(clz)) {
    		LDevNickname []nicknames = null;
    		String key = null;
    		// A null device number returns the whole cached array; otherwise only the entries
    		// under that device's key are returned.
    		if(null == deviceNumber) {
    			nicknames = cache.getCachedObject(clz);
    		}
    		else {
    			key = CacheLib.getLDEVNicknameByDN(deviceNumber);
    			nicknames = cache.getCachedObject(key, clz);	
    		}
    		if(nicknames != null) {
    			callback.returnItems(nicknames);
    		} else {
    			mLogger.log(Level.WARNING, "No LDevNicknames in {0}", rmiObj.getSMISMappingContainer().getSerialNumber());
    			callback.done();
    		}
    	}
    	else {
    		mLogger.log(Level.WARNING, "LDevNickname is not cached on {0}", rmiObj.getSMISMappingContainer().getSerialNumber());
    		getUnCachedLDevNicknames(rmiObj, callback, deviceNumber);
    	}
	}

	/**
	 * Errors are not thrown. They reach the callback through exceptionOccurred, followed by
	 * done().
	 */
	private static void getUnCachedLDevNicknames(RMIObjectCache rmiObj, IteratorCallback<LDevNickname> callback, String deviceNum) {
		try {
			CommonClassAsList<DeviceNumber> dnCallback = new CommonClassAsList<DeviceNumber>();
			DeviceNumber.getDNs(rmiObj, dnCallback, false, false, deviceNum);
			LinkedList<DeviceNumber> dns = dnCallback.getReturnValue();
			dnCallback = null;
			int numLDEVs = dns.size();
			if(numLDEVs > 0) {
				int []ldevIndexes = new int[numLDEVs];
				int count = 0;
				DeviceNumber dn;
				while ((dn = dns.poll()) != null) {
					// Each device number string is parsed to an int, so "42" becomes 42. A
					// non-numeric string throws NumberFormatException, which the catch below
					// reports.
					ldevIndexes[count++] = Integer.parseInt(dn.getDNAsString());
				}
				Robj_interface_RJiResourceName []resourceNames = 
					rmiObj.getResourceName(1, ldevIndexes);
				if(null != resourceNames && resourceNames.length > 0) {
					String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
					// The processor is given resourceNames.length, the number of workers about to
					// be queued.
					TaskProcessor task = new TaskProcessor("LDevNickname - " + serialNum, resourceNames.length);
					for(Robj_interface_RJiResourceName resourceName : resourceNames) {
						// Stops queueing once a worker that has already run requests a stop, and
						// ends the callback here.
						if(task.shouldStop()) {
							callback.done();
							break;
						}
						WorkerThread worker = new WorkerThread(serialNum, callback, resourceName, task);
						task.addTask(worker);
					}
				} else {
					// With no resource names returned, done() is called so the callback does not
					// wait for items.
					callback.done();
				}

			}
			else {
				callback.done();
			}
		} catch(Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.toString(), null, e);
			callback.exceptionOccurred(we);
			callback.done();
		}
	}
	
	/**
	 * Appends the differences to the three caller-supplied lists. For example, cached {1:a, 2:b,
	 * 3:c} against live {1:a, 2:x, 4:d} puts a copy of 2:b in modified and renames the cached 2 to
	 * x. It puts 3 in removed and 4 in added.
	 */
	public static void modifyCachedNickename(List<LDevNickname> added,
			List<LDevNickname> removed, List<LDevNickname> modified,
			String serialNum) throws WBEMException {
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			CommonClassAsList<LDevNickname> callback = new CommonClassAsList<LDevNickname>();
			getNicknames(rmiObj, callback, null);
			LinkedList<LDevNickname> cachedList = callback.getReturnValue();
			callback = null;
			logger.log(Level.INFO, "Found {0} cached LDevNicknames on {1}", 
					new Object[]{(cachedList != null ? cachedList.size() : "none"), serialNum});
			callback = new CommonClassAsList<LDevNickname>();
			getUnCachedLDevNicknames(rmiObj, callback, null);
			List<LDevNickname> newList = callback.getReturnValue();
			callback = null;
			logger.log(Level.INFO, "Found {0} LDevNicknames on {1}", 
					new Object[]{(newList != null ? newList.size() : "none"), serialNum});
			
			// binarySearch needs newList sorted by the same ordering, compareTo, that it searches
			// with.
			Collections.sort(newList);
			Collections.sort(cachedList);
			LDevNickname cached;
			while( (cached = cachedList.poll()) != null) {
				int index = Collections.binarySearch(newList, cached);
				if(index >= 0) {
					// Each match is removed, so after the loop newList holds only devices that are
					// not in the cache.
					LDevNickname newNick = newList.remove(index);
					if(!cached.equals(newNick)) {
						// The copy keeps the old value before the cached object is changed in
						// place. Modified entries are therefore not written to the cache again.
						modified.add(new LDevNickname(cached));
						cached.setNickname(newNick.getNickname());
					}
				}
				else {
					// could not be found in the current list
					removed.add(cached);
				}
			}
			// the rest of the list are the entries that are not in the cache on that
			// subsystem that need to be added to the cache
			added.addAll(newList);
			
			
			logger.log(Level.INFO, "Found that {0} LDevNicknames have been modified, "
					+ "{1}  removed and {2} added on {3}", 
					new Object[]{modified.size(), removed.size(), added.size(), serialNum});
			
			HashMap<String, List<LDevNickname>> nicknameMap = new HashMap<String, List<LDevNickname>>();
			if(!removed.isEmpty()) {
				removeItemsFromMap(nicknameMap, removed, serialNum);
				// Cleared so the map built for additions does not carry the removed keys.
				nicknameMap.clear();
			}
			if(!added.isEmpty()) {
				Iterator<LDevNickname> itr = added.iterator();
				while(itr.hasNext()) {
					addLDevNicknameToMap(nicknameMap, itr.next());
				}
				// Only the new entries go into the cache, under this serial number.
				CacheLib.addDataToCache(nicknameMap, added, clz, serialNum);
			}
		} catch(WBEMException we) {
			throw we;
		} catch(Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to "
					+ "modify LDevNickname in cache" + t, null, t);
		}
		logger.info("Done modifiying cached LDevNickname");
	}

	/**
	 * Returns the callback's answer; false tells the caller to stop producing items.
	 */
	public static boolean processResourceName(final IteratorCallback<LDevNickname> mCallback,
			final Robj_interface_RJiResourceName resourceName, final String serialNum) {
		boolean ret = true;
		LDevNickname nickname = new LDevNickname(resourceName.getNumber(), 
				resourceName.getName(), serialNum);
		ret = mCallback.returnItem(nickname);
		return ret;
	}
	
	private static void removeItemsFromMap(HashMap<String, List<LDevNickname>> nickNameMap, 
			List<LDevNickname> theList, String serialNum) 
			throws WBEMException {
    	Iterator<LDevNickname> itr = theList.iterator();
    	while(itr.hasNext()) {
    		// Builds the same key grouping that addLDevNicknameToMap uses for additions, so the
    		// removal targets the same keys.
    		addLDevNicknameToMap(nickNameMap, itr.next());
    	}
    	CacheLib.removeDataFromCache(nickNameMap, theList.
    			toArray(new LDevNickname[theList.size()]), clz, serialNum);
    }

	private LDevNickname(int deviceNumber, String name, String serialNum) {
		// The numeric device number is stored as its decimal string.
		super(String.valueOf(deviceNumber), serialNum, name); 
	}
	
	/**
	 * Builds a detached snapshot from new String copies of each field, used to record the
	 * pre-change value.
	 */
	public LDevNickname(LDevNickname cached) {
		super(new String(cached.getDeviceNumber()), 
				new String(cached.getSerialNumber()), 
				new String(cached.getNickname()));
	}
	
	@Override
	public int compareTo(LDevNickname other) {
		// Compares as text, ignoring case, not as numbers, so "10" sorts before "9". Both lists
		// use this order, so the binary search stays consistent.
		return getDeviceNumber().compareToIgnoreCase(other.getDeviceNumber());
	}

	@Override
	public String toString() {
		// Prefixes the parent class's text with the class label.
		StringBuilder builder = new StringBuilder();
		builder.append("LDevNickname ");
		builder.append(super.toString());
		return builder.toString();
	}
	
}
