/*
 * Builds, caches, looks up and refreshes physical-device entries for each storage serial number.
 * An uncached read fetches the raw entry array and gives each raw entry to a WorkerThread on one
 * TaskProcessor. Each worker filters by cdev/rdev and keeps only DATA and DATA_DISK kinds. It
 * records chassis locations in a shared static table and passes the entry to an IteratorCallback,
 * which is told done() once the task count drops below 1. cache() loads every entry once and files
 * each one under several index keys, lookups read those keyed arrays when the class is cached, and
 * updateCachedEntries and modifyItemsInCache compare a fresh read against cached entries and copy
 * changed fields into them in place.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DKCgetPDEVInfo2;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry2;
import lanvivan.common.Robj_interface_RJiPGIndex;

public class PDEVInfoEntry implements Serializable {
	/**
	 * Chassis-location name used as the catch-all key: every entry is filed under it, and lookups
	 * with no location use it.
	 */
	public static String DKALL = "DKALL";
	/**
	 * Drive-type codes matched against the stored driveType byte in getDriveTypeString.
	 */
	public final static int SSDDRIVE = 5;
	public final static int SATADrive = 1;
	public final static int SASDRIVE = 0;
	
	/**
	 * One worker per raw entry; it honours the shared stop flag, so a failure or a satisfied
	 * callback skips the remaining workers.
	 */
	private static class WorkerThread implements Task {
		
		private final IteratorCallback<PDEVInfoEntry> mCallback;
		private final TaskProcessor mTheTask;
		Robj_interface_DKCgetPDEVInfoEntry2 mTheVal;
		int mCdev;
		int mRdev;
		String mChassisLocation;
		private final String mSerialNumber;
		
		public WorkerThread(String serial, IteratorCallback<PDEVInfoEntry>callback, Robj_interface_DKCgetPDEVInfoEntry2 val, TaskProcessor pTheTask, int cdev, int rdev, String chassisLocation) {
			mSerialNumber = serial;
			mCallback = callback;
			mTheVal = val;
			mTheTask = pTheTask;
			mCdev = cdev;
			mRdev = rdev;
			mChassisLocation = chassisLocation;
		}

		@Override
		public void doTask() {
			try {
				//First check if this task is stopped.
				if (!mTheTask.shouldStop()) {
					// A cdev of -1 turns the filter off and rdev is then not checked; for example,
					// with cdev 3 and rdev 7 only the raw entry with ICDEV 3 and IRDEV 7 is
					// processed.
					if (-1 == mCdev || 
							((mTheVal.getICDEV() == mCdev) &&
							(mTheVal.getIRDEV() == mRdev))) {
						boolean ret = processPDEVInfoEntry(mSerialNumber, mCallback, mTheVal, mChassisLocation);
						// False comes from the callback's returnItem, so the callback can end the
						// scan early, for example once it has the item it wants.
						if (!ret) {
							mTheTask.setStop(true);
						}
					}
				}
			} catch (Throwable e) {
				// Any throwable is turned into a WBEMException (wrapped as CIM_ERR_FAILED unless
				// it already is one), reported through the callback instead of being thrown, and
				// then stops the remaining workers.
				WBEMException we;
				if (e instanceof WBEMException) {
					we = (WBEMException)e;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing PDEVINfo on " + mSerialNumber, null, e);
				}
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {
				// Runs for skipped and failed workers as well, so each one reports to taskDone;
				// the callback gets done() when the returned count falls below 1.
				int counter = mTheTask.taskDone();
				if (counter < 1) {
					mCallback.done();
				}
			}
		}
	}
	/**
	 * Serial number to the set of chassis locations seen on kept entries, filled by
	 * processPDEVInfoEntry and read by dkuChassExists and getDKUChassisLocations.
	 */
	private static Hashtable<String, Set<String>> dkuChassisLocations = new Hashtable<String, Set<String>>();
	private static final long serialVersionUID = 1L;
	/**
	 * Serves both as the class token for the cache and, through its toString, as the map key for
	 * the list of all entries.
	 */
	private static final Class<PDEVInfoEntry[]> clz = PDEVInfoEntry[].class;
	private  static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
	
	/**
	 * Drive-kind codes; processPDEVInfoEntry keeps only DATA and DATA_DISK, so SPARE and RESERVED
	 * entries never reach callbacks or the cache.
	 */
	public static final int DATA = 1;
	public static final int SPARE = 2;
	public static final int DATA_DISK = 3;
	public static final int RESERVED = 4;
	
	/**
	 * Drains the given list with poll, so it is empty afterwards; the all-entries list is taken
	 * out of the key map and passed separately from the index lists.
	 */
	public static void addItemsToCache(LinkedList<PDEVInfoEntry> pdevs, String serialNum) throws WBEMException {
		HashMap<String,List<PDEVInfoEntry>> map = new HashMap<String,List<PDEVInfoEntry>>();

		PDEVInfoEntry entry = pdevs.poll();
		while (null != entry) {
			addPDEVEntryToMap(map, entry);
			entry = pdevs.poll();
		}
		
		List<PDEVInfoEntry> list = map.remove(clz.toString());
		CacheLib.addDataToCache(map, list, clz, serialNum);		
	}

	/**
	 * Files one entry under up to six keys: all entries, DKALL, DKALL with cdev/rdev, drive kind,
	 * and, when the chassis location is non-null, that location alone and with cdev/rdev.
	 */
	private static void addPDEVEntryToMap(HashMap<String, List<PDEVInfoEntry>>map,
			PDEVInfoEntry entry) {
		String key = null;
		CacheLib.addToMap(map, clz.toString(), entry);
		// Also inserted in the DKALL list.
		key = CacheLib.getPDEVLocKey(DKALL);
		CacheLib.addToMap(map, key, entry);
		// Also inserted in the cdev, and rdev list and in the DKALL list
		key = CacheLib.getPDEVLocCdevRdevKey(DKALL, entry.getCdev(), entry.getRdev());
		CacheLib.addToMap(map, key, entry);
		// Also inserted in the driveKind list
		key = CacheLib.getPDEVDrvKindKey(entry.getDriveKind());
		CacheLib.addToMap(map, key, entry);
		// Also inserted in by chassis loc
		String location = entry.getChassisLocation();
		if (null != location) {
			// First the entry for just chassis loc
			key = null;
			key = CacheLib.getPDEVLocKey(location);
			CacheLib.addToMap(map, key, entry);
			// Next for chassis and cdev/rdev
			key = CacheLib.getPDEVLocCdevRdevKey(location, entry.getCdev(), entry.getRdev());
			CacheLib.addToMap(map, key, entry);
		}
	}
	
	/**
	 * Chassis data is populated first so that entry constructors can resolve each entry's chassis
	 * location.
	 */
	public static void cache(RMIObjectMapping mapping) throws WBEMException {
		RMIObjectCache rmiObj = mapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		
		ChassisInfo.populateDKCChassis(mapping);
		
		// The check is repeated under the class lock so that two threads finding the class
		// uncached do not both load and add it.
		if (!cache.isCached(clz)) {
			synchronized(PDEVInfoEntry.class) {
				if (!cache.isCached(clz)) {
					CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
					// -1, -1 and null turn off every filter, so the full set of kept entries is
					// collected.
					getUnCachedPDEVInfoEntry(rmiObj, callback, -1, -1, null);
					LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
					callback = null;
					addItemsToCache(pdevs, mapping.getSerialNumber());
				} else {
					// Reached when another thread cached the class between the unlocked check and
					// taking the lock.
					Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
					logger.log(Level.FINE, "PDEVInfoEntry was added to {0}", mapping.getSerialNumber());					
				}
			}
		} else {
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			logger.log(Level.WARNING, "PDEVInfo is already in {0}", mapping.getSerialNumber());			
		}
	}
	/**
	 * False when nothing has been recorded for the serial number yet.
	 */
	public static boolean dkuChassExists(String serialNum, String chassisLoc) {
		Set<String> theSet = dkuChassisLocations.get(serialNum);
		return (null != theSet) ? theSet.contains(chassisLoc) : false;
	}
	
	/**
	 * Returns null without a lookup when either index is -1, and null when nothing matches; any
	 * exception is rethrown as a CIM_ERR_FAILED WBEMException.
	 */
	public static final PDEVInfoEntry find(RMIObjectCache rmiobj, int cdev, int rdev) throws WBEMException {
		PDEVInfoEntry ret = null;
		try {
			if (-1 != cdev && -1 != rdev) {
				FindMethodCallbackHandler<PDEVInfoEntry> callback = new FindMethodCallbackHandler<PDEVInfoEntry>();
				PDEVInfoEntry.getPDEVInfoEntry(rmiobj, callback, cdev, rdev);
				ret = callback.getReturnValue();
		}
		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			throw we;
		}
		
		return ret;
	}
	/**
	 * Gives an empty iterator for an unknown serial number; otherwise it iterates the stored set
	 * itself.
	 */
	public static Iterator<String> getDKUChassisLocations(String serialNumber) {
		Set<String> ret = dkuChassisLocations.get(serialNumber);
		return (null != ret) ? ret.iterator() : Collections.<String>emptySet().iterator();
	}
	/**
	 * Used when no remote object is given: every mapping is queried in turn with the same
	 * callback, and null mappings are logged and skipped.
	 */
	protected static void getPDEVInfoEntry(IteratorCallback<PDEVInfoEntry> callback, 
			int cdev, int rdev, String pChassisLoc) throws WBEMException {
		Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
		for (RMIObjectMapping mapObj : mappings) {
			if (null != mapObj) {
				PDEVInfoEntry.getPDEVInfoEntry(mapObj.getRMIObject(), callback, cdev, rdev, pChassisLoc);
			} else {
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the objects returned from getAllMappings is null");
			}
		}		
	}

	public static void getPDEVInfoEntry(RMIObjectCache rmiObj, 
			IteratorCallback<PDEVInfoEntry> callback) throws WBEMException {
		getPDEVInfoEntry(rmiObj, callback, -1, -1, null);
	}
	public static void getPDEVInfoEntry(RMIObjectCache rmiObj, 
			IteratorCallback<PDEVInfoEntry> callback, int cdev, int rdev) throws WBEMException {
		getPDEVInfoEntry(rmiObj, callback, cdev, rdev, null);
	}
	
	/**
	 * Chooses the key from the filters: both -1 gives the location key, and both set gives the
	 * location plus cdev/rdev key. For example, cdev 2, rdev 5 and a null location look up DKALL
	 * with 2 and 5, while only one of the two being -1 throws.
	 */
	public static void getPDEVInfoEntry(RMIObjectCache rmiObj, IteratorCallback<PDEVInfoEntry> callback,
										int cdev, int rdev, String pChassisLoc) throws WBEMException {
		if (null == rmiObj) {
			getPDEVInfoEntry(callback, cdev, rdev, pChassisLoc);
			return;
		}
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (cache.isCached(clz)) {
			String key = null;
			String chassisLococation = pChassisLoc;
			if (null == chassisLococation) {
				chassisLococation = DKALL;
			}
			if (-1 == cdev && -1 == rdev) {
				key = CacheLib.getPDEVLocKey(chassisLococation);
			} else if (-1 != cdev && -1 != rdev) {
				key = CacheLib.getPDEVLocCdevRdevKey(chassisLococation, cdev, rdev);
			} else {
				throw new WBEMException("Both cdev & rdev must be -1 or have a value. cdev: " + cdev + ", rdev: " + rdev);
			}
			PDEVInfoEntry[] pdevInfo = cache.getCachedObject(key, clz);
			callback.returnItems(pdevInfo);
		} else {
			mLogger.warning("PDEVInfo class is not cached, this is a performance issue");
			PDEVInfoEntry.getUnCachedPDEVInfoEntry(rmiObj, callback, cdev, rdev, pChassisLoc);
		}		
	}	
	
	/**
	 * Queues one worker per raw entry on a TaskProcessor sized to the entry count, and results
	 * arrive through the callback. A null or empty array ends with done() at once, and errors are
	 * reported to the callback rather than thrown.
	 */
	private static void getUnCachedPDEVInfoEntry(RMIObjectCache rmiObj, IteratorCallback<PDEVInfoEntry> callback, int cdev, int rdev, String chassisLocation) throws WBEMException {
		try {
			Robj_interface_DKCgetPDEVInfo2 pdevInfo = rmiObj.getPDEVInfo2();
			Robj_interface_DKCgetPDEVInfoEntry2[] entries = pdevInfo.getObjEntry();
			if (null != entries && entries.length > 0) {
				String serial = rmiObj.getSMISMappingContainer().getSerialNumber();
				TaskProcessor task = new TaskProcessor("PDEVEntry - "+serial, entries.length);
				for (Robj_interface_DKCgetPDEVInfoEntry2 entry:entries) {
					// A worker may already have stopped the task while later ones are still being
					// queued; the loop then calls done() and queues no more.
					if (task.shouldStop()) {
						callback.done();
						return;
					}
					WorkerThread worker = new WorkerThread(serial, callback, entry, task, cdev, rdev, chassisLocation);
					task.addTask(worker);
				}
			} else {
				callback.done();
			}			
		} catch(Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
		}
	}
	
	/**
	 * modified maps fb4 to a list of pg values, which must be sorted ascending for the binary
	 * search. For example, with {4: [1, 3, 9]} an entry with fb4 4 and pg 3 is found at index 1
	 * and handled, while pg 2 gives a negative index and is skipped. Errors are logged, and the
	 * entries gathered so far are still returned.
	 */
	public static PDEVInfoEntry[] modifyItemsInCache(HashMap<Integer, List<Integer>> modified, String serialNum) {
		List<PDEVInfoEntry> modifiedItems = new LinkedList<PDEVInfoEntry>();
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();		
			CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
			PDEVInfoEntry.getUnCachedPDEVInfoEntry(rmiObj, callback, -1, -1, null);
			Queue<PDEVInfoEntry> actualItems = callback.getReturnValue();
			callback = null;
			logger.info("Processing " + actualItems.size() + " PDEVInfoEntry Items");
			PDEVInfoEntry actual;
			while ((actual = actualItems.poll()) != null) {
				List<Integer> changedItemList = modified.get(actual.getFb4());
				if (null == changedItemList) {
					changedItemList = null;
				} else {
					Integer intPg = Integer.valueOf(actual.getPg());
					int i = Collections.binarySearch(changedItemList, intPg);
					if (i < 0) {
						changedItemList = null;
					}
				}
				if (null != changedItemList) {
					// The cached copy is found by cdev/rdev; when it differs from the fresh read
					// it is recorded and then overwritten in place from the fresh one.
					PDEVInfoEntry cached = PDEVInfoEntry.find(
							RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(),
							actual.getCdev(), actual.getRdev());
					if (null != cached) {
						if (!cached.equals(actual)) {
							modifiedItems.add(cached);
							cached.copyPDEVInfoEntry(actual);
						} 
					} else {
						logger.info("PDEVInfoEntry (" + actual.getCdev() +
										", " + actual.getRdev() +
										") was marked as being modified but it was not in the cache");
					}
				}
			}
			logger.info("Done processing PDEVInfoEntry");
		} catch (WBEMException we) {
			logger.log(Level.SEVERE, "Exception trying to update PDEVInfoEntry", we);
		}
		
		return modifiedItems.toArray(new PDEVInfoEntry[modifiedItems.size()]);
	}
	
	/**
	 * Expects exactly two dot-separated integers: "3.17" gives {3, 17}. StringTokenizer skips
	 * empty tokens, so "3..17" also gives {3, 17}, while "3", "1.2.3" and null give null with a
	 * warning.
	 */
	public static int[] parseDeviceID(String deviceID) {
		int [] ret = null;
		if (null != deviceID) {
			StringTokenizer tokenizer = new StringTokenizer(deviceID, ".");
			if (tokenizer.countTokens() == 2) {
				try {
					ret = new int[2];
					ret[0] = Integer.parseInt(tokenizer.nextToken());
					ret[1] = Integer.parseInt(tokenizer.nextToken());
				} catch (NumberFormatException nfe) {
				}
			} 
		} 		
		if (null == ret) {
			mLogger.log(Level.WARNING, "Invalid Disk deviceID: {0}", deviceID);
		}
		return ret;
	}

	/**
	 * Splits at the second separator: the text before it is the system name, written to
	 * systemName[0] when that array is non-empty, and the rest is parsed as the device ID. For
	 * example, with separator s, "AsBs3.17" yields system name "AsB" and {3, 17}. A tag starting
	 * with the separator or ending right after the second one yields null.
	 */
	public static int[] parseTag(String tag, String [] systemName) {
		int [] ret = null;
		if (null != tag) {
			int index = tag.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);
			if (index > 0) {
				index = tag.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR, index+1);
				if (index > 0 && (index < (tag.length() - 1))) {
					String sysName = tag.substring(0, index);
					if (null != systemName && systemName.length > 0) {
						systemName[0] = sysName;
					}
					String deviceID = tag.substring(index+1);
					ret = parseDeviceID(deviceID);
				}
			}
		}
		
		if (null == ret) {
			mLogger.log(Level.WARNING, "Invalid Disk tag {0}", tag);
		}
		
		return ret;
	}
	
	/**
	 * Returns true to keep the scan going for skipped kinds and for entries outside the location
	 * filter; otherwise it returns the callback's answer. Filtered-out entries return before their
	 * location is recorded, so the location table only learns locations that pass the filter.
	 */
	private static boolean processPDEVInfoEntry(String serialNumber, IteratorCallback<PDEVInfoEntry> callback,
			Robj_interface_DKCgetPDEVInfoEntry2 theVal, String chassisLocation) {
		boolean ret;
		int kind = theVal.getIDriveKind();
		if (kind == PDEVInfoEntry.DATA || kind == PDEVInfoEntry.DATA_DISK) {
			
			PDEVInfoEntry entry = new PDEVInfoEntry(serialNumber, theVal);
			
			if (null != chassisLocation) {
				if (!chassisLocation.equals(entry.getChassisLocation())) {
					return true;
				}
			}

			String entryLocation = entry.getChassisLocation();
			if (null != entryLocation) {
				Set<String> theSet = dkuChassisLocations.get(serialNumber);
				if (null == theSet) {
					// The set is created under the table's lock, and the get is repeated inside,
					// so that concurrent workers for one serial number share a single set.
					synchronized(dkuChassisLocations) {
						theSet = dkuChassisLocations.get(serialNumber);
						if (null == theSet) {
							theSet = new HashSet<String>();
							dkuChassisLocations.put(serialNumber, theSet);
						}
					}
				}
				theSet.add(entryLocation);
			}
			
			ret = callback.returnItem(entry);
		} else {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Builds the same key map as addItemsToCache but leaves the list intact, passing the whole
	 * list as an array in place of the all-entries key.
	 */
	public static void removeItemsFromCache(List<PDEVInfoEntry> pdevs, String serialNum) throws WBEMException {
		HashMap<String,List<PDEVInfoEntry>> map = new HashMap<String,List<PDEVInfoEntry>>();

		for (PDEVInfoEntry entry:pdevs) {
			addPDEVEntryToMap(map, entry);
		}
		
		map.remove(clz.toString());
		CacheLib.removeDataFromCache(map, pdevs.toArray(new PDEVInfoEntry[pdevs.size()]), clz, serialNum);		
	}	

	/**
	 * Reads a fresh full list and matches each cached entry in it by equals, that is by serial,
	 * cdev and rdev. A match is taken out of the fresh list, and if isSame fails a copy of the old
	 * state goes to modified before the cached object is updated in place. Cached entries with no
	 * match go to removed, and what is left of the fresh list is added after the removals; any
	 * throwable is logged.
	 */
	public static void updateCachedEntries(LinkedList<PDEVInfoEntry> added, LinkedList<PDEVInfoEntry> modified, 
			LinkedList<PDEVInfoEntry> removed, String serialNum) {
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			PDEVInfoEntry[] cachedItems = cache.getCachedObject(null, clz);
			
			CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
			PDEVInfoEntry.getUnCachedPDEVInfoEntry(rmiObj, callback, -1, -1, null);
			added = callback.getReturnValue();
			callback = null;						
			
			for (PDEVInfoEntry cItem:cachedItems) {
				int index = added.indexOf(cItem);
				if (index != -1) {
					PDEVInfoEntry nItem = added.remove(index);
					if (!cItem.isSame(nItem)) {
						modified.add(new PDEVInfoEntry(cItem));
						cItem.copyPDEVInfoEntry(nItem);
					} 
				} else {
					removed.add(cItem);					
				}
			}
			
			PDEVInfoEntry.removeItemsFromCache(removed, serialNum);
			PDEVInfoEntry.addItemsToCache(added, serialNum);
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Error updating PDEVInfoEntry cache: " + t, t);
		}
	}
	
	// Copy constructor.
	private PDEVInfoEntry(PDEVInfoEntry other) {
		// Lets updateCachedEntries keep a snapshot of an entry before it is overwritten.
		copyPDEVInfoEntry(other);		
	}
	
	private String serialNumber;
	private int cdev;
	private int rdev;
	private int fb4;
	private int pg;
	private short clprNum;
	private short slprNum;
	private byte  driveType;
	/**
	 * One of the drive-kind codes above, used as a cache index key.
	 */
	private int driveKind;
	private int hddRPM;
	private long hddCapa;
	private String hddKind;
	private String hddLocation;
	private String hddSerial;
	private String hddVer;
	private boolean openVol;
	private long capacityInBytes;
	/**
	 * Holds "UNKNOWN" when the chassis lookup failed; getChassisLocation retries while it does.
	 */
	private String chassisLoc;
	
	/**
	 * Copies the raw fields, then derives the chassis location and the PG-based fields; failures
	 * are logged rather than thrown, so construction always completes.
	 */
	private PDEVInfoEntry(String serialNumber, Robj_interface_DKCgetPDEVInfoEntry2 entry) {
		this.serialNumber	= serialNumber;
		this.driveType		= entry.getByDriveType();
		this.cdev			= entry.getICDEV();
		this.driveKind		= entry.getIDriveKind();
		this.hddRPM			= entry.getIHDDrpm();
		this.rdev			= entry.getIRDEV();
		this.hddCapa		= entry.getLHDDCapa();
		this.clprNum		= entry.getSCLPRNo();
		this.slprNum		= entry.getSSLPRNo();
		this.hddKind		= entry.getStrHDDKind();
		this.hddLocation	= entry.getStrHDDLocation();
		this.hddSerial		= entry.getStrHDDSerialNo();
		this.hddVer			= entry.getStrHDDver();
		try {
			ChassisInfo info = ChassisInfo.getChassisInfo(serialNumber);
			this.chassisLoc 	= info.getChassisLocation(cdev, rdev);
		} catch (WBEMException we) {
			mLogger.log(Level.SEVERE, "Error getting ChassisInfo", we);
			this.chassisLoc = "UNKNOWN";
		}
		
		Robj_interface_RJiPGIndex tPG = entry.getObjPGIndex();

		try {
			// Without a PG index, fb4 and pg become -2, capacity 0 and openVol true; if PGInfo is
			// not found, openVol and capacity keep their defaults of false and 0.
			if(tPG != null ){
				this.fb4 = tPG.getIFB4();
				this.pg = tPG.getIPG();
				PGInfo pgInf = PGInfo.find(serialNumber, fb4, pg);
				if (null != pgInf) {
					try {
						openVol = pgInf.isOpen();
					} catch (WBEMException we) {
						mLogger.log(Level.SEVERE, "Exception determining if PDEV is open", we);
						openVol = true;
					}
					capacityInBytes = pgInf.getLPDEVSize();
				} else {
					mLogger.warning("Unable to find PGInfo(" + fb4 + ", " + pg);
				}
			} else {
				this.fb4 = -2;
				this.pg = -2;
				capacityInBytes = 0;
				openVol = true;
			}						
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Exception getting PGinfo: " + e, e);
		}
	}
	/**
	 * Copies every field, identity fields included, so the target takes on the other entry's
	 * serial number, cdev and rdev; a null argument throws NullPointerException.
	 */
	public void copyPDEVInfoEntry(PDEVInfoEntry other) {
		if (other == null) {
			throw new NullPointerException("Can't copy a null object");
		}
		this.serialNumber = other.serialNumber;
		this.cdev 		  = other.cdev;
		this.rdev 		  = other.rdev;
		this.clprNum 	  = other.clprNum;
		this.driveKind 	  = other.driveKind;
		this.driveType 	  = other.driveType;
		this.fb4 		  = other.fb4;
		this.hddCapa 	  = other.hddCapa;
		this.hddKind 	  = other.hddKind;
		this.hddLocation  = other.hddLocation;
		this.hddRPM 	  = other.hddRPM;
		this.hddSerial 	  = other.hddSerial;
		this.hddVer 	  = other.hddVer;
		this.pg 		  = other.pg;
		this.slprNum 	  = other.slprNum;
		this.openVol 	  = other.openVol;
		this.capacityInBytes = other.capacityInBytes;
		this.chassisLoc = other.chassisLoc;
	}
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
		PDEVInfoEntry other = (PDEVInfoEntry) obj;
		if (serialNumber == null) {
			if (other.serialNumber != null) {
				return false;
			}
		} else if (!serialNumber.equalsIgnoreCase(other.serialNumber)) {
			return false;
		}
		if (cdev != other.cdev) {
			return false;
		}
		if (rdev != other.rdev) {
			return false;
		}
		return true;
	}
	
	
	public long getCapacityInBytes() {
		return capacityInBytes;
	}
	
	public int getCdev() {
		return cdev;
	}
	
	/**
	 * Retries the chassis lookup while the value is "UNKNOWN" and stores it when the lookup
	 * succeeds; on another failure it stays "UNKNOWN".
	 */
	public String getChassisLocation() {
		if (chassisLoc.equals("UNKNOWN")) {
			try {
				ChassisInfo info = ChassisInfo.getChassisInfo(serialNumber);
				this.chassisLoc 	= info.getChassisLocation(cdev, rdev);
			} catch (WBEMException we) {
				mLogger.log(Level.SEVERE, "Error getting ChassisInfo", we);
			}
		}
		return chassisLoc;
	}
	
	public short getClprNum() {
		return clprNum;
	}
	
	/**
	 * Produces the "cdev.rdev" form that parseDeviceID reads back; for example cdev 3 and rdev 17
	 * give "3.17".
	 */
	public String getDeviceID() {
		StringBuffer deviceID = new StringBuffer(String.valueOf(this.cdev));
		deviceID.append(".");
		deviceID.append(String.valueOf(this.rdev));
		return deviceID.toString();
	}
	
	public int getDriveKind() {
		return driveKind;
	}
	
	/**
	 * Codes outside the four drive kinds are logged as severe and shown as "UNKNOWN".
	 */
	public String getDriveKindStr() {
		String ret;
		switch (driveKind) {
		case PDEVInfoEntry.DATA:
			ret = "Data";
			break;
		case PDEVInfoEntry.DATA_DISK:
			ret = "Data disk";
			break;
		case PDEVInfoEntry.RESERVED:
			ret = "Reserved disk";
			break;
		case PDEVInfoEntry.SPARE:
			ret = "Spare";
			break;
		default:
			mLogger.severe("UNKNOWN drive kind: " + driveKind);
			ret = "UNKNOWN";
		}
		return ret;
	}
	
	public byte getDriveType() {
		return driveType;
	}
	
	/**
	 * The byte is widened to int for the switch; codes other than 0, 1 and 5 are logged and shown
	 * as "UNKNOWN".
	 */
	public String getDriveTypeString() {
		String ret;
		switch (driveType) {
			case PDEVInfoEntry.SASDRIVE:
				ret = "Normal (SAS) drive";
				break;
			case PDEVInfoEntry.SATADrive:
				ret = "SATA drive";
				break;
			case PDEVInfoEntry.SSDDRIVE:
				ret = "SSD drive";
				break;
			default:
				mLogger.severe("UNKNOWN Drive Type: " + driveType);
				ret = "UNKNOWN";
		}
		return ret;
	}
	
	public int getFb4() {
		return fb4;
	}
	
	public long getHddCapa() {
		return hddCapa;
	}
	
	/**
	 * Treats hddCapa as decimal megabytes: 500 becomes 500 × 1000 × 1000 = 500,000,000 bytes, and
	 * BigInteger keeps the product from overflowing.
	 */
	public BigInteger getHDDCapaInBytes() {
		BigInteger oneK = BigInteger.valueOf(1000);
		BigInteger capacity = BigInteger.valueOf(this.getHddCapa());
		// MB to B
		capacity = capacity.multiply(oneK);
		capacity = capacity.multiply(oneK);
		return capacity;
	}
	/**
	 * Decimal megabytes to kilobytes: 500 becomes 500,000.
	 */
	public BigInteger getHDDCapaInKBytes() {
		BigInteger oneK = BigInteger.valueOf(1000);
		BigInteger capacity = BigInteger.valueOf(this.getHddCapa());
		// MB to KB
		capacity = capacity.multiply(oneK);
		return capacity;
	}
	
	public String getHddKind() {
		return hddKind;
	}
	public String getHddLocation() {
		return hddLocation;
	}
	
	public int getHddRPM() {
		return hddRPM;
	}
	
	public String getHddSerial() {
		return hddSerial;
	}
	
	public String getHddVer() {
		return hddVer;
	}
	
	public int getPg() {
		return pg;
	}
	
	public int getRdev() {
		return rdev;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public short getSlprNum() {
		return slprNum;
	}
	
	@Override
	public int hashCode() {
		// Mixes every stored field except openVol; the long fields are folded to 32 bits by XOR of
		// their high and low halves.
		final int prime = 31;
		int result = 1;
		result = prime * result + cdev;
		result = prime * result + clprNum;
		result = prime * result + driveKind;
		result = prime * result + driveType;
		result = prime * result + fb4;
		result = prime * result + (int) (hddCapa ^ (hddCapa >>> 32));
		result = prime * result
				+ ((serialNumber == null) ? 0 : serialNumber.hashCode());
		result = prime * result
				+ (int) (capacityInBytes ^ (capacityInBytes >>> 32));
		result = prime * result
				+ ((hddKind == null) ? 0 : hddKind.hashCode());
		result = prime * result
				+ ((hddLocation == null) ? 0 : hddLocation.hashCode());		
		result = prime * result + hddRPM;
		result = prime * result + ((chassisLoc == null) ? 0 : chassisLoc.hashCode());
		result = prime * result
				+ ((hddSerial == null) ? 0 : hddSerial.hashCode());
		result = prime * result + ((hddVer == null) ? 0 : hddVer.hashCode());
		result = prime * result + pg;
		result = prime * result + rdev;
		result = prime * result + slprNum;
		return result;
	}
	
	public boolean isOpenVol() {
		return openVol;
	}
	
	/**
	 * Full comparison for change detection: equals first, then every other stored field except
	 * openVol, with strings compared case-sensitively.
	 */
	public boolean isSame(PDEVInfoEntry other) {
		if (!equals(other)) {
			return false;
		}
		if (clprNum != other.clprNum) {
			return false;
		}
		if (driveKind != other.driveKind) {
			return false;
		}
		if (driveType != other.driveType) {
			return false;
		}
		if (fb4 != other.fb4) {
			return false;
		}
		if (hddCapa != other.hddCapa) {
			return false;
		}
		if (capacityInBytes != other.capacityInBytes) {
			return false;
		}
		if (hddKind == null) {
			if (other.hddKind != null) {
				return false;
			}
		} else if (!hddKind.equals(other.hddKind)) {
			return false;
		}
		
		if (hddLocation == null) {
			if (other.hddLocation != null) {
				return false;
			}
		} else if (!hddLocation.equals(other.hddLocation)) {
			return false;
		}
		if (chassisLoc == null) {
			if (other.chassisLoc != null) {
				return false;
			}
		} else if (!chassisLoc.equals(other.chassisLoc)) {
			return false;
		}		
		if (hddRPM != other.hddRPM) {
			return false;
		}
		if (hddSerial == null) {
			if (other.hddSerial != null) {
				return false;
			}
		} else if (!hddSerial.equals(other.hddSerial)) {
			return false;
		}
		if (hddVer == null) {
			if (other.hddVer != null) {
				return false;
			}
		} else if (!hddVer.equals(other.hddVer)) {
			return false;
		}
		if (pg != other.pg) {
			return false;
		}
		if (slprNum != other.slprNum) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PDEVInfoEntry [serialNumber=");
		builder.append(serialNumber);
		builder.append(", cdev=");
		builder.append(cdev);
		builder.append(", rdev=");
		builder.append(rdev);
		builder.append(", fb4=");
		builder.append(fb4);
		builder.append(", pg=");
		builder.append(pg);
		builder.append(", clprNum=");
		builder.append(clprNum);
		builder.append(", slprNum=");
		builder.append(slprNum);
		builder.append(", driveType=");
		builder.append(driveType);
		builder.append(", driveKind=");
		builder.append(driveKind);
		builder.append(", hddRPM=");
		builder.append(hddRPM);
		builder.append(", hddCapa=");
		builder.append(hddCapa);
		builder.append(", hddKind=");
		builder.append(hddKind);
		builder.append(", hddLocation=");
		builder.append(hddLocation);
		builder.append(", hddSerial=");
		builder.append(hddSerial);
		builder.append(", hddVer=");
		builder.append(hddVer);
		builder.append(", openVol=");
		builder.append(openVol);
		builder.append(", capacityInBytes=");
		builder.append(capacityInBytes);
		builder.append(", chassisLoc=");
		builder.append(chassisLoc);
		builder.append("]");
		return builder.toString();
	}
}
