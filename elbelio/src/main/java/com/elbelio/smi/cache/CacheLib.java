package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Static helpers to add data to and remove data from the cache of an array, and the builders of
 * the string keys the data is filed under.
 * <p>
 * One cache per array holds the data of every class. Every class's entries are stored under its
 * array class and, in addition, under string keys. A key names its kind in its text (a tag
 * followed by the values in parentheses), so keys of different kinds never collide, and keys that
 * callers join stay distinguishable. A value of -1 stands for "any" and is written as it is.
 */
public final class CacheLib {

	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

	private CacheLib() {
	}

	// ---------------------------------------------------------------------------------------
	// Cache operations
	// ---------------------------------------------------------------------------------------

	/**
	 * Adds all items under their array class and every entry of the keyed map under its key.
	 * The class entry is made even when all is empty or null, so that the class counts as cached.
	 * 
	 * @param keyed the items by key, may be null
	 * @param all every item, may be null for none
	 * @param clz the array class of the items
	 * @param serialNum the serial number of the array
	 * @throws WBEMException when an entry holds items of another class
	 */
	public static <T extends Serializable> void addDataToCache(Map<String, List<T>> keyed,
			List<T> all, Class<T[]> clz, String serialNum) throws WBEMException {
		HitachiCache cache = HitachiCache.getHitachiCache(serialNum);
		// Each entry gets its own list: the cache keeps the list it is given and appends to it.
		List<T> allItems = (null != all) ? new ArrayList<T>(all) : new ArrayList<T>();
		if (null != keyed) {
			for (Map.Entry<String, List<T>> entry : keyed.entrySet()) {
				cache.addCacheObject(entry.getKey(), new ArrayList<T>(entry.getValue()), clz);
			}
		}
		// The class entry comes last: isCached reads it as "cached", so the keyed entries must be in.
		cache.addCacheObject(null, allItems, clz);
		mLogger.finer("Added " + allItems.size() + " " + clz.getSimpleName() + " under "
				+ ((null != keyed) ? keyed.size() : 0) + " keys to the cache of " + serialNum);
	}

	/**
	 * Removes the items from their array class entry and every entry of the keyed map from its
	 * key. An entry left empty is dropped from the cache.
	 * 
	 * @param keyed the items by key, as they were added, may be null
	 * @param items the items to remove
	 * @param clz the array class of the items
	 * @param serialNum the serial number of the array
	 * @throws WBEMException
	 */
	public static <T extends Serializable> void removeDataFromCache(Map<String, List<T>> keyed,
			T[] items, Class<T[]> clz, String serialNum) throws WBEMException {
		HitachiCache cache = HitachiCache.getHitachiCache(serialNum);
		if (null != keyed) {
			for (Map.Entry<String, List<T>> entry : keyed.entrySet()) {
				cache.removeCacheObject(entry.getKey(), entry.getValue(), clz);
			}
		}
		cache.removeCacheObject(null, Arrays.asList(items), clz);
		mLogger.finer("Removed " + items.length + " " + clz.getSimpleName()
				+ " from the cache of " + serialNum);
	}

	/**
	 * Adds the item to the list kept under the key, making the list on first use.
	 * 
	 * @param map the items by key
	 * @param key the key
	 * @param item the item
	 */
	public static <T> void addToMap(Map<String, List<T>> map, String key, T item) {
		List<T> list = map.get(key);
		if (null == list) {
			list = new ArrayList<T>();
			map.put(key, list);
		}
		list.add(item);
	}

	/**
	 * Writes the keys and the number of items of every cache to the "CacheData" log.
	 */
	public static void printCacheData() {
		HitachiCache.dump();
	}

	// ---------------------------------------------------------------------------------------
	// Keys: ChassisArrayGroup and its kin (the caller passes its own prefix)
	// ---------------------------------------------------------------------------------------

	/** @return prefix(fb4) */
	public static String getCAGFB4String(String prefix, int fb4) {
		return prefix + "(" + fb4 + ")";
	}

	/** @return prefix + fb4.arrayGroup */
	public static String getCAGString(String prefix, int fb4, int arrayGroup) {
		return prefix + fb4 + "." + arrayGroup;
	}

	/** @return prefix(fb4,pg) */
	public static String getFB4PgString(String prefix, int fb4, int pg) {
		return prefix + "(" + fb4 + "," + pg + ")";
	}

	/** @return prefix(fb4,pg,vdev) */
	public static String getCAGFB4PgVdevString(String prefix, int fb4, int pg, int vdev) {
		return prefix + "(" + fb4 + "," + pg + "," + vdev + ")";
	}

	/** @return prefix(fb4,pg,vdev,arrayGroup) */
	public static String getCAGAllString(String prefix, int fb4, int pg, int vdev, int arrayGroup) {
		return prefix + "(" + fb4 + "," + pg + "," + vdev + "," + arrayGroup + ")";
	}

	/** @return prefixCLPR(clpr) */
	public static String getCLPRPgString(String prefix, int clpr) {
		return prefix + "CLPR(" + clpr + ")";
	}

	// ---------------------------------------------------------------------------------------
	// Keys: DeviceNumber
	// ---------------------------------------------------------------------------------------

	/** @return the key of every AOU or QS volume */
	public static String getDevNumAOUQSString() {
		return "DNAOUQS";
	}

	/** @return the key of the AOU volumes (true) or the QS volumes (false) */
	public static String getDevNumAOUString(boolean aou) {
		return "DNAOU(" + aou + ")";
	}

	/** @return the key of the AOU (true) or QS (false) volumes of a pool */
	public static String getDevNumThinPoolIDString(short poolID, boolean aou) {
		return "DNPool(" + poolID + "," + aou + ")";
	}

	/** @return the key of the composite AOU (true) or QS (false) volumes of a pool */
	public static String getDevNumThinPoolIDCompositeString(short poolID, boolean aou) {
		return "DNPoolComposite(" + poolID + "," + aou + ")";
	}

	/** @return the key of the AOU and QS volumes of a pool */
	public static String getDevNumAOUQSThinPoolIDString(short poolID) {
		return "DNAOUQSPool(" + poolID + ")";
	}

	/** @return the key of the volumes of a CLPR */
	public static String getDevNumAOUCLPR(short clpr) {
		return "DNCLPR(" + clpr + ")";
	}

	/** @return the key of the volumes of an FB4; getDevNumPGString and getDevNumVDEVString follow it */
	public static String getDevNumFB4String(int fb4) {
		return "DNFB4(" + fb4 + ")";
	}

	/** @return the PG part of a volume key */
	public static String getDevNumPGString(int pg) {
		return "PG(" + pg + ")";
	}

	/** @return the VDEV part of a volume key */
	public static String getDevNumVDEVString(int vdev) {
		return "VDEV(" + vdev + ")";
	}

	/** @return the DKC part of a volume key */
	public static String getDKCString(short dkc) {
		return "DKC(" + dkc + ")";
	}

	/** @return the CU part of a volume key */
	public static String getCUString(short cu) {
		return "CU(" + cu + ")";
	}

	/** @return the LDEV part of a volume key */
	public static String getLDEVIndexLDEVString(short ldev) {
		return "LDEV(" + ldev + ")";
	}

	/**
	 * @return getDKCString(dkc) + getCUString(cu) + getLDEVIndexLDEVString(ldev); DeviceNumber
	 *         files a volume under the three parts joined and finds it through this method.
	 */
	public static String getDkcCuLdevString(short dkc, short cu, short ldev) {
		return getDKCString(dkc) + getCUString(cu) + getLDEVIndexLDEVString(ldev);
	}

	// ---------------------------------------------------------------------------------------
	// Keys: ports, host groups, paths
	// ---------------------------------------------------------------------------------------

	/** @return the key of an FC port by WWN; getPortCtrlIDString may follow it */
	public static String getPortWWNString(String wwn) {
		return "FCPortWWN(" + wwn + ")";
	}

	/** @return the key of the FC ports of a controller */
	public static String getPortCtrlIDString(short ctrlID) {
		return "FCPortCtrlID(" + ctrlID + ")";
	}

	/** @return the key of an FC port by port number */
	public static String getPortString(short port) {
		return "FCPort(" + port + ")";
	}

	/** @return the key of an FCoE port by port number */
	public static String getFCoEPortString(short port) {
		return "FCoEPort(" + port + ")";
	}

	/** @return the key of the FCoE ports of a controller */
	public static String getFCoECtrlIDString(short ctrlID) {
		return "FCoECtrlID(" + ctrlID + ")";
	}

	/** @return the key of an FCoE port by controller and port number */
	public static String getFCoECtrlIDandPort(short ctrlID, short port) {
		return "FCoECtrlIDPort(" + ctrlID + "," + port + ")";
	}

	/** @return the key of the host groups of a client type */
	public static String getPHGIClientType(String clientType) {
		return "PHGIClientType(" + clientType + ")";
	}

	/** @return the key of the host groups of a controller */
	public static String getPHGIControlID(short ctrlID) {
		return "PHGICtrlID(" + ctrlID + ")";
	}

	/** @return prefixKey followed by the controller part */
	public static String getPHGIControlID(String prefixKey, short ctrlID) {
		return prefixKey + getPHGIControlID(ctrlID);
	}

	/** @return the key of the host groups of a port; getPHGIDomain may follow it */
	public static String getPHGIPortID(short portID) {
		return "PHGIPort(" + portID + ")";
	}

	/** @return prefixKey followed by the host group (domain) part */
	public static String getPHGIDomain(String prefixKey, short domainID) {
		return prefixKey + "PHGIDomain(" + domainID + ")";
	}

	/** @return the key of the host groups that have a host WWN */
	public static String getPHGIHost() {
		return "PHGIHost";
	}

	/** @return the key of the host groups of a host WWN; a port key may follow it */
	public static String getPHGIHostWWN(String wwn) {
		return "PHGIHostWWN(" + wwn + ")";
	}

	/** @return the key of the LU paths of a port */
	public static String getLUPathPort(short port) {
		return "LUPathPort(" + port + ")";
	}

	/** @return the key of the LU paths of a host group of a port */
	public static String getLUPathPortHostgroup(short port, short hostGroup) {
		return "LUPathPortHostgroup(" + port + "," + hostGroup + ")";
	}

	/** @return the key of the LU paths of a volume */
	public static String getLUPathDevNum(long devNum) {
		return "LUPathDN(" + devNum + ")";
	}

	/** @return the key of a LUSE by its head volume */
	public static String getLUSEDevNum(long devNum) {
		return "LUSEDN(" + devNum + ")";
	}

	/** @return the key of the CHAs by CHA number and cluster (chassis) number, -1 for any */
	public static String getCHAInfoChaNumClusterNum(short chaNum, short clusterNum) {
		return "CHAInfo(" + chaNum + "," + clusterNum + ")";
	}

	/** @return the key of a CHA by controller ID */
	public static String getCHAInfoCtrID(int ctrID) {
		return "CHAInfoCtrID(" + ctrID + ")";
	}

	// ---------------------------------------------------------------------------------------
	// Keys: pools, pairs, nicknames, drives
	// ---------------------------------------------------------------------------------------

	/** @return the key of a pool by ID */
	public static String getThinPoolIDString(short poolID) {
		return "ThinPool(" + poolID + ")";
	}

	/** @return the key of the AOU pools (true) or the other pools (false) */
	public static String getThinPoolKind(boolean aou) {
		return "ThinPoolKind(" + aou + ")";
	}

	/** @return the key of the pool holding a volume (decimal device number) */
	public static String getThinPoolByContainedLDEVID(String devNum) {
		return "ThinPoolLDEV(" + devNum + ")";
	}

	/** @return the key of the pools with tier allocation on */
	public static String getThinPoolTierAllocationOn() {
		return "ThinPoolTierAllocationOn";
	}

	/** @return the key of a pool with tier allocation on, by ID */
	public static String getThinPoolTierAllocationOn(short poolID) {
		return "ThinPoolTierAllocationOn(" + poolID + ")";
	}

	/** @return the key of the pairs of a primary volume */
	public static String getPairDataByPVol(String devNum) {
		return "PairPVol(" + devNum + ")";
	}

	/** @return the key of the pairs of a secondary volume */
	public static String getPairDataBySVol(String devNum) {
		return "PairSVol(" + devNum + ")";
	}

	/** @return the key of the pairs of a pool */
	public static String getPairDataByPoolID(short poolID) {
		return "PairPool(" + poolID + ")";
	}

	/** @return the key of the nickname of a volume */
	public static String getLDEVNicknameByDN(String devNum) {
		return "LDEVNickname(" + devNum + ")";
	}

	/** @return the key of the nickname of a pool */
	public static String getPoolNicknameByPoolID(short poolID) {
		return "PoolNickname(" + poolID + ")";
	}

	/** @return the key of the drives at a location */
	public static String getPDEVLocKey(String location) {
		return "PDEVLoc(" + location + ")";
	}

	/** @return the key of a drive by location, CDEV and RDEV */
	public static String getPDEVLocCdevRdevKey(String location, int cdev, int rdev) {
		return "PDEVLocCdevRdev(" + location + "," + cdev + "," + rdev + ")";
	}

	/** @return the key of the drives of a drive kind */
	public static String getPDEVDrvKindKey(int driveKind) {
		return "PDEVDriveKind(" + driveKind + ")";
	}

	// ---------------------------------------------------------------------------------------
	// Keys: maintenance data
	// ---------------------------------------------------------------------------------------

	/** @return the key of the PGs of a CLPR */
	public static String getPGNumberString(int clpr) {
		return "PGNumberCLPR(" + clpr + ")";
	}

	/** @return the key of a PG by FB4 and PG */
	public static String getPGNumberString(int fb4, int pg) {
		return "PGNumber(" + fb4 + "," + pg + ")";
	}

	/** @return the key of the FC-SP users of a port */
	public static String getAuthUserInfoFCSP(int portID) {
		return "AuthUserInfoFCSP(" + portID + ")";
	}

	/** @return the key of a volume's database validator entry */
	public static String getDBValidatorString(short dkc, short cu, short ldev) {
		return "DBValidator(" + dkc + "," + cu + "," + ldev + ")";
	}

	/** @return the key of the cache data of a CLPR */
	public static String getCacheInfoDataString(int clpr) {
		return "CacheInfoData(" + clpr + ")";
	}

	/** @return the key of an MP blade location */
	public static String getMPBladeLocByBladeID(short bladeID) {
		return "MPBladeLoc(" + bladeID + ")";
	}

	/** @return the key of a CLPR by number */
	public static String getCLPRNUMKey(short clpr) {
		return "CLPRNum(" + clpr + ")";
	}

	/** @return the key of the CLPR of an ECC group */
	public static String getCLPRECCKey(String eccGroup) {
		return "CLPRECC(" + eccGroup + ")";
	}

	/** @return the key of the CLPR of a volume */
	public static String getCLPRLDEVKey(String ldev) {
		return "CLPRLDEV(" + ldev + ")";
	}

	/** @return the key of the status of a program product */
	public static String getProgramProductStatusString(String productID) {
		return "ProgramProductStatus(" + productID + ")";
	}

	/** @return the key of a CVAE entry */
	public static String getCVAEInfoString(String id) {
		return "CVAEInfo(" + id + ")";
	}

	/** @return the key of the cache residency entries of a volume */
	public static String getDCRInfoString(short cu, short ldev) {
		return "DCRInfo(" + cu + "," + ldev + ")";
	}

	/** @return the key of a cache residency entry by index */
	public static String getDCRInfoIndexString(short dcrIndex) {
		return "DCRInfoIndex(" + dcrIndex + ")";
	}

	/** @return the key of the external volumes of a PG */
	public static String getExternalVolumeInfoPG(int pg) {
		return "ExternalVolumeInfoPG(" + pg + ")";
	}

	/** @return the key of an external device status by ID */
	public static String getEXDStatus(int id) {
		return "EXDStatus(" + id + ")";
	}
}
