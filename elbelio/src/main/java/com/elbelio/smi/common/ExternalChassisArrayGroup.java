/*
 * Builds and caches entries for the parity groups that the array marks as external volumes. Each
 * entry adds settings from the first external volume mapped to its PG: the external group number,
 * device id, option flag and path mode. It also holds one I/O timeout and one queue depth per
 * external path. Objects are created only by getUnCachedExternalChassisArrayGroup, which reads the
 * PG index list and queries the mapped volume of each matching PG. cache() stores every external
 * group once. The add, modify and remove methods keep the cache in step for maps of fb4 to PG
 * numbers. Lookups go through getExternalChassisArrayGroup, which uses the three keys built by
 * addECAGToMap, or reads the array when the class is not cached.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_EXDExternalLogicalPath;
import lanvivan.common.Robj_interface_EXDExternalVolumeEx;
import lanvivan.common.Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_IN;
import lanvivan.common.Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_OUT;
import lanvivan.common.Robj_interface_RJiPGIndex;

/**
 * The array group of one external (imported) parity group: the chassis array group of the PG plus
 * the settings of the external volume mapped to it. The array group number is
 * ChassisArrayGroup.makeArrayGroup(fb4, pg, -1). Cached per array under its own keys ("ECAG:").
 */
public class ExternalChassisArrayGroup extends ChassisArrayGroup {

	private static final long serialVersionUID = 1L;

	/**
	 * Every key built in this class starts with this prefix, so adding, removing and looking up
	 * all use the same key strings.
	 */
	private static final String ECAG = "ECAG:";

	/**
	 * Identifies this class to the cache: isCached, getCachedObject, addDataToCache and
	 * removeDataFromCache all take it.
	 */
	private static final Class<ExternalChassisArrayGroup[]> clz = ExternalChassisArrayGroup[].class;

	/**
	 * added maps fb4 to the PG numbers of the added parity groups. The external ones among them
	 * are read from the array and added to the cache. Failures are logged; the result holds what
	 * was added.
	 */
	public static ExternalChassisArrayGroup[] addExternalCAGFromCache(HashMap<Integer, List<Integer>> added, String serialNum) {
		List<ExternalChassisArrayGroup> ret = new ArrayList<ExternalChassisArrayGroup>();
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			for (Map.Entry<Integer, List<Integer>> entry : added.entrySet()) {
				for (Integer pg : entry.getValue()) {
					CommonClassAsList<ExternalChassisArrayGroup> callback = new CommonClassAsList<ExternalChassisArrayGroup>();
					// pAG -1 matches any array group of that fb4 and PG. Each call reads the whole
					// PG index list again, so the cost grows with the number of PGs in the map.
					getUnCachedExternalChassisArrayGroup(rmiObj, callback, entry.getKey(), pg, -1);
					ret.addAll(callback.getReturnValue());
				}
			}
			// The cache is touched only when at least one external group was found.
			if (!ret.isEmpty()) {
				HashMap<String, List<ExternalChassisArrayGroup>> ecagMap = new HashMap<String, List<ExternalChassisArrayGroup>>();
				for (ExternalChassisArrayGroup ecag : ret) {
					addECAGToMap(ecagMap, ecag);
				}
				CacheLib.addDataToCache(ecagMap, ret, clz, serialNum);
			}
		} catch (Throwable t) {
			Logger.getLogger(ProviderConstants.cacheLoggerName).log(Level.SEVERE, "Exception occurred trying to add ExternalChassisArrayGroups to cache on " + serialNum, t);
		}
		// If a failure occurs before addDataToCache, the result still holds the groups read up to
		// that point.
		return ret.toArray(new ExternalChassisArrayGroup[ret.size()]);
	}

	/**
	 * Indexed by fb4, fb4+arrayGroup and fb4+pg; getExternalChassisArrayGroup reads these keys.
	 */
	private static void addECAGToMap(HashMap<String, List<ExternalChassisArrayGroup>> ecagMap, ExternalChassisArrayGroup ecag) {
		// Each object is listed under three keys. For fb4 1, PG 2, it goes into the fb4-1 list,
		// the fb4-1 plus array-group list and the fb4-1 plus PG-2 list.
		CacheLib.addToMap(ecagMap, CacheLib.getCAGFB4String(ECAG, ecag.getFb4()), ecag);
		CacheLib.addToMap(ecagMap, CacheLib.getCAGString(ECAG, ecag.getFb4(), ecag.getArrayGroup()), ecag);
		CacheLib.addToMap(ecagMap, CacheLib.getFB4PgString(ECAG, ecag.getFb4(), ecag.getPg()), ecag);
	}

	public static void cache(RMIObjectMapping rmiMapping) throws WBEMException {
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		// Double-checked under a class-wide lock shared by all arrays. The second check stops two
		// threads from both reading the array and adding the same data.
		if (!cache.isCached(clz)) {
			synchronized (ExternalChassisArrayGroup.class) {
				if (!cache.isCached(clz)) {
					CommonClassAsList<ExternalChassisArrayGroup> callback = new CommonClassAsList<ExternalChassisArrayGroup>();
					// -1 for every filter reads all external PGs of the array.
					getUnCachedExternalChassisArrayGroup(rmiObj, callback, -1, -1, -1);
					List<ExternalChassisArrayGroup> ecags = callback.getReturnValue();
					callback = null;
					HashMap<String, List<ExternalChassisArrayGroup>> ecagMap = new HashMap<String, List<ExternalChassisArrayGroup>>();
					for (ExternalChassisArrayGroup ecag : ecags) {
						addECAGToMap(ecagMap, ecag);
					}
					CacheLib.addDataToCache(ecagMap, ecags, clz, rmiMapping.getSerialNumber());
					return;
				}
			}
		}
		// Reached only when the class was found already cached at either check.
		Logger.getLogger(ProviderConstants.cacheLoggerName).warning("ExternalChassisArrayGroup is already in the cache");
	}

	/**
	 * Note the argument order: chassis (fb4) and array group first, unlike ChassisArrayGroup.find.
	 */
	public static ExternalChassisArrayGroup find(Integer chassis, Integer arrayGroup, RMIObjectCache rmiobj, boolean isObjectPath) throws WBEMException {
		// A null cache object is reported as CIM_ERR_NOT_FOUND rather than as a null dereference.
		if (null == rmiobj) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Cache object must be passed to 'find' functions");
		}
		try {
			FindMethodCallbackHandler<ExternalChassisArrayGroup> callback = new FindMethodCallbackHandler<ExternalChassisArrayGroup>();
			// chassis goes in as pFB4 and arrayGroup as pAG, with pPG -1. When cached, the lookup
			// uses the fb4 plus array-group key.
			getExternalChassisArrayGroup(rmiobj, callback, isObjectPath, chassis, -1, arrayGroup);
			return callback.getReturnValue();
		} catch (WBEMException we) {
			// WBEMExceptions pass through unchanged; any other Throwable is wrapped as
			// CIM_ERR_FAILED.
			throw we;
		} catch (Throwable e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
	}

	public static void getExternalChassisArrayGroup(RMIObjectCache rmiobj, IteratorCallback<ExternalChassisArrayGroup> callback, boolean isObjectPath) throws WBEMException {
		getExternalChassisArrayGroup(rmiobj, callback, isObjectPath, -1, -1, -1);
	}

	/**
	 * -1 in pFB4, pPG or pAG means "any"; pPG and pAG narrow only together with pFB4. When the
	 * class is not cached the array is read directly with the same filters.
	 */
	public static void getExternalChassisArrayGroup(RMIObjectCache rmiobj, IteratorCallback<ExternalChassisArrayGroup> callback, boolean isObjectPath, int pFB4, int pPG, int pAG) throws WBEMException {
		HitachiCacheInterface cache = rmiobj.smisGetHitachiCacheIF();
		// Key choice when cached: fb4 plus PG if both are set, else fb4 plus array group, else fb4
		// alone. With pPG set, pAG is not applied. With pFB4 -1, the key stays null.
		if (cache.isCached(clz)) {
			String key = null;
			if (pFB4 != -1) {
				if (pPG != -1) {
					key = CacheLib.getFB4PgString(ECAG, pFB4, pPG);
				} else if (pAG != -1) {
					key = CacheLib.getCAGString(ECAG, pFB4, pAG);
				} else {
					key = CacheLib.getCAGFB4String(ECAG, pFB4);
				}
			}
			ExternalChassisArrayGroup[] ecags = cache.getCachedObject(key, clz);
			if (ecags != null) {
				callback.returnItems(ecags);
			} else {
				callback.done();
			}
		} else {
			getUnCachedExternalChassisArrayGroup(rmiobj, callback, pFB4, pPG, pAG);
		}
	}

	/**
	 * Reads every external PG of the array that matches the filters (-1 = any) and returns one
	 * object per PG that has an external volume mapped. Failures go to the callback; done() is
	 * always called.
	 */
	private static void getUnCachedExternalChassisArrayGroup(RMIObjectCache rmiObj, IteratorCallback<ExternalChassisArrayGroup> callback, int pFB4, int pPG, int pAG) {
		try {
			String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
			Robj_interface_RJiPGIndex[] indexes = rmiObj.getPGIndex();
			for (Robj_interface_RJiPGIndex index : indexes) {
				int fb4 = index.getIFB4();
				int pg = index.getIPG();
				// Non-external PGs and those outside the fb4 or PG filter are skipped before any
				// object is built or any volume query is made.
				if (!index.isExternalVolume() || (pFB4 != -1 && pFB4 != fb4) || (pPG != -1 && pPG != pg)) {
					continue;
				}
				ExternalChassisArrayGroup ecag = new ExternalChassisArrayGroup(serialNum, fb4, pg);
				// The array-group filter can only be applied after construction, because the array
				// group number is read from the constructed object.
				if (!ecag.isValid() || (pAG != -1 && pAG != ecag.getArrayGroup())) {
					continue;
				}
				Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_IN inVar = rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.EXDGETEXTERNALMAPPEDVOLUME_IN);
				inVar.setRJiPGIndex(index);
				// One mapped-volume query per remaining PG.
				Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_OUT data = (Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_OUT) rmiObj.getCmnData(inVar);
				Robj_interface_EXDExternalVolumeEx[] volumes = data.getAllEXDExternalVolume();
				// A PG with no mapped external volume yields no object.
				if (volumes == null || volumes.length == 0) {
					continue;
				}
				// Only the first mapped volume's settings are kept. setSize then reads the chassis
				// array groups of the same fb4 and PG.
				ecag.setVolumeData(volumes[0]);
				ecag.setSize(rmiObj);
				// A false return from the callback stops the scan; the finally block still calls
				// done().
				if (!callback.returnItem(ecag)) {
					break;
				}
			}
		} catch (Throwable e) {
			// Failures are handed to the callback instead of being thrown, so callers get no
			// exception from this method.
			callback.exceptionOccurred(new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e));
		} finally {
			callback.done();
		}
	}

	/**
	 * modified maps fb4 to PG numbers. Each cached group that differs from the array is updated
	 * in place; the result holds copies of the values from before the update.
	 */
	public static ExternalChassisArrayGroup[] modifyECAGInCache(HashMap<Integer, List<Integer>> modified, String serialNum) {
		List<ExternalChassisArrayGroup> ret = new ArrayList<ExternalChassisArrayGroup>();
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			for (Map.Entry<Integer, List<Integer>> entry : modified.entrySet()) {
				for (Integer pg : entry.getValue()) {
					CommonClassAsList<ExternalChassisArrayGroup> callback = new CommonClassAsList<ExternalChassisArrayGroup>();
					// The same fb4 and PG are read twice: once from the array, once through the
					// cache lookup. Only the first entry of each side is compared.
					getUnCachedExternalChassisArrayGroup(rmiObj, callback, entry.getKey(), pg, -1);
					LinkedList<ExternalChassisArrayGroup> actual = callback.getReturnValue();
					callback = new CommonClassAsList<ExternalChassisArrayGroup>();
					getExternalChassisArrayGroup(rmiObj, callback, false, entry.getKey(), pg, -1);
					LinkedList<ExternalChassisArrayGroup> cached = callback.getReturnValue();
					// A pair is skipped unless both sides have an entry. Example: cached 1, on the
					// array 0 is logged and left in the cache unchanged.
					if (actual.isEmpty() || cached.isEmpty()) {
						if (!actual.isEmpty() || !cached.isEmpty()) {
							logger.info("ExternalChassisArrayGroup(" + entry.getKey() + ", " + pg + ") not modified: cached " + cached.size() + ", on the array " + actual.size());
						}
						continue;
					}
					ExternalChassisArrayGroup cachedECAG = cached.getFirst();
					ExternalChassisArrayGroup actualECAG = actual.getFirst();
					if (!cachedECAG.equals(actualECAG)) {
						// The old values are copied into a fresh object before the cached instance
						// is overwritten. The result thus shows the pre-change state, while the
						// cache lists keep the same instance.
						ExternalChassisArrayGroup cacheCopy = new ExternalChassisArrayGroup(serialNum, cachedECAG.getFb4(), cachedECAG.getPg());
						cacheCopy.copyECAG(cachedECAG);
						cachedECAG.copyECAG(actualECAG);
						ret.add(cacheCopy);
					}
				}
			}
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception occurred trying to modify ExternalChassisArrayGroups in cache on " + serialNum, t);
		}
		return ret.toArray(new ExternalChassisArrayGroup[ret.size()]);
	}

	/**
	 * removed maps fb4 to PG numbers. The cached groups of those PGs are removed and returned.
	 */
	public static ExternalChassisArrayGroup[] removeExternalCAGFromCache(HashMap<Integer, List<Integer>> removed, String serialNum) {
		List<ExternalChassisArrayGroup> ret = new ArrayList<ExternalChassisArrayGroup>();
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			// When the class is not cached, nothing is removed and the result is empty.
			if (rmiObj.smisGetHitachiCacheIF().isCached(clz)) {
				for (Map.Entry<Integer, List<Integer>> entry : removed.entrySet()) {
					for (Integer pg : entry.getValue()) {
						CommonClassAsList<ExternalChassisArrayGroup> callback = new CommonClassAsList<ExternalChassisArrayGroup>();
						// The groups to remove are taken from the cache itself, so the removed and
						// returned objects are the cached instances.
						getExternalChassisArrayGroup(rmiObj, callback, false, entry.getKey(), pg, -1);
						ret.addAll(callback.getReturnValue());
					}
				}
			}
			if (!ret.isEmpty()) {
				// The key map is rebuilt with addECAGToMap, giving removeDataFromCache the same
				// keys the objects were added under.
				HashMap<String, List<ExternalChassisArrayGroup>> ecagMap = new HashMap<String, List<ExternalChassisArrayGroup>>();
				for (ExternalChassisArrayGroup ecag : ret) {
					addECAGToMap(ecagMap, ecag);
				}
				CacheLib.removeDataFromCache(ecagMap, ret.toArray(new ExternalChassisArrayGroup[ret.size()]), clz, serialNum);
			}
		} catch (Throwable t) {
			Logger.getLogger(ProviderConstants.cacheLoggerName).log(Level.SEVERE, "Exception occurred trying to remove ExternalChassisArrayGroups from cache on " + serialNum, t);
		}
		return ret.toArray(new ExternalChassisArrayGroup[ret.size()]);
	}

	private ExternalChassisArrayGroup(String serialNum, int fb4, int pg) {
		super(serialNum, fb4, pg);
		this.externalVol = true;
	}

	/**
	 * The two lists are copied into new ArrayLists, so the copy and the source never share list
	 * instances. The pre-change copy in modifyECAGInCache depends on that.
	 */
	private void copyECAG(ExternalChassisArrayGroup other) {
		copyCAG(other);
		this.extID = other.extID;
		this.deviceID2 = other.deviceID2;
		this.optionFlag = other.optionFlag;
		this.pathMode = other.pathMode;
		this.ioTimeOuts = new ArrayList<Integer>(other.ioTimeOuts);
		this.qDepths = new ArrayList<Integer>(other.qDepths);
	}

	private void setVolumeData(Robj_interface_EXDExternalVolumeEx volume) {
		this.extID = volume.getExG();
		this.deviceID2 = volume.getDeviceId();
		this.optionFlag = volume.getOptionFlag();
		this.pathMode = volume.getPathMode();
		Robj_interface_EXDExternalLogicalPath[] paths = volume.getExtPathList();
		// Both lists follow the getExtPathList order, so the entry at index i of each belongs to
		// the same path.
		this.ioTimeOuts = new ArrayList<Integer>(paths.length);
		this.qDepths = new ArrayList<Integer>(paths.length);
		for (Robj_interface_EXDExternalLogicalPath path : paths) {
			this.ioTimeOuts.add(path.getIOTimeOut());
			this.qDepths.add(path.getQDepth());
		}
	}

	/**
	 * The size of the group is that of the VDEVs of its PG; the block size is the first VDEV's.
	 */
	private void setSize(RMIObjectCache rmiObj) throws WBEMException {
		// Sums the blocks of every chassis array group of this fb4 and PG; for example, 1000 plus
		// 2000 blocks gives 3000. The block size comes from the first group. With no groups the
		// size is 0 and the block size is left unchanged.
		CommonClassAsList<ChassisArrayGroup> callback = new CommonClassAsList<ChassisArrayGroup>();
		ChassisArrayGroup.getChassisArrayGroup(rmiObj, callback, false, getFb4(), getPg());
		long blocks = 0;
		boolean first = true;
		for (ChassisArrayGroup cag : callback.getReturnValue()) {
			blocks += cag.getNumberOfBlocks().longValue();
			if (first) {
				this.blockSize = cag.getBlockSize();
				first = false;
			}
		}
		this.numConsumableBlocks = new UnsignedInteger64(BigInteger.valueOf(blocks));
	}

	@Override
	public boolean equals(Object obj) {
		// The external fields are compared only after ChassisArrayGroup.equals has passed.
		if (!super.equals(obj))
			return false;
		ExternalChassisArrayGroup other = (ExternalChassisArrayGroup) obj;
		return extID == other.extID && optionFlag == other.optionFlag && pathMode == other.pathMode
				&& (deviceID2 == null ? other.deviceID2 == null : deviceID2.equals(other.deviceID2))
				&& ioTimeOuts.equals(other.ioTimeOuts) && qDepths.equals(other.qDepths);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes the same fields that equals compares, so equal objects get equal hash codes.
		int result = super.hashCode();
		result = prime * result + extID;
		result = prime * result + ((deviceID2 == null) ? 0 : deviceID2.hashCode());
		result = prime * result + optionFlag;
		result = prime * result + pathMode;
		result = prime * result + ioTimeOuts.hashCode();
		result = prime * result + qDepths.hashCode();
		return result;
	}

	/**
	 * @return the external group number, the id of the group's EXDStatus
	 */
	public int getExtID() {
		return extID;
	}

	/**
	 * @return the device id of the external volume
	 */
	public String getDeviceID2() {
		return deviceID2;
	}

	/**
	 * @return one I/O timeout per external path
	 */
	public Integer[] getIOTimeOutsAsArray() {
		return ioTimeOuts.toArray(new Integer[ioTimeOuts.size()]);
	}

	/**
	 * @return one queue depth per external path
	 */
	public Integer[] getQDepthsAsArray() {
		return qDepths.toArray(new Integer[qDepths.size()]);
	}

	public int getOptionFlag() {
		return optionFlag;
	}

	/**
	 * @return 0 multi path, 1 to 3 single path, 4 APLB
	 */
	public int getPathMode() {
		return pathMode;
	}

	private int extID;
	private String deviceID2;
	private int optionFlag;
	private int pathMode;
	/**
	 * Empty lists from the start mean equals, hashCode and the array getters work on an object
	 * that has had no volume data set.
	 */
	private ArrayList<Integer> ioTimeOuts = new ArrayList<Integer>(0);
	private ArrayList<Integer> qDepths = new ArrayList<Integer>(0);
}
