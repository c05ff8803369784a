package com.elbelio.smi.maintenance.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.FindMethodCallbackHandler;
import com.elbelio.smi.common.IteratorCallback;
import com.elbelio.smi.common.RMIObjectMapping;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiCLPRClass;
import lanvivan.common.Robj_interface_RJiPRMClass;
import lanvivan.serverux.data.SANRmiException;

@SuppressWarnings("javadoc")
public class CLPRClass implements Serializable, Comparable<CLPRClass> {

	private static final long serialVersionUID = 1L;

	private final static Class<CLPRClass[]> clz = CLPRClass[].class;
	private static final Logger mLogger = Logger.getLogger( "com.elbelio.smis.logger.provider" );

    private short mCLPR;
    private String mCLPRName;
    private int mCacheCpacity;
    private int mDCRCapacity;
    private int mDCRExtentLimit;
    private ArrayList<String> mECCGroupsByLDEV;
    private ArrayList<String> mLDEVs;
    private ArrayList<String> mECCGroupsByPGNumber; 
	
    
    
    /**
     * Adds the CLPR to the map under the class key, its CLPR number key,
     * and each of its ECC group and LDEV keys.
     * @param pathMap
     * @param data
     */
	private static void addCLPRClassToMap(
			HashMap<String, List<CLPRClass>> pathMap, CLPRClass data) {

		// class key
		CacheLib.addToMap(pathMap, clz.toString(), data);

		// CLPR number
		String key = CacheLib.getCLPRNUMKey(data.getCLPR());
		CacheLib.addToMap(pathMap, key, data);

		// add mECCGroup key
        ArrayList<String> eccGroups = data.getECCGroupsByLDEVs();
		// ECC group keys come from the groups reached through this CLPR's LDEVs, not from
		// mECCGroupsByPGNumber, so a lookup by eccGrp finds only CLPRs that own an LDEV in that
		// group.
		for (String eccGroup : eccGroups) {
			key = CacheLib.getCLPRECCKey(eccGroup);
			CacheLib.addToMap(pathMap, key, data);
		}

		// add LDEV key
        ArrayList<String> ldevs = data.getLDEVs();
		for (String ldev : ldevs) {
			key = CacheLib.getCLPRLDEVKey(ldev);
			CacheLib.addToMap(pathMap, key, data);
		}

	}
	
	
	
	
	
    /**
     * Attempt to find a CLPRClass object.
     * 
     * @param eccGrp
     *            the "external" string id of an ECCGrp like "0_0" - can be
     *            null
     * @param ldevString
     *            the "external" string id of an LDEV like "011:00" - can be null
     * @param clprNum
     *            the actual number of the clpr in the system from the PRMClass
     *            - if clprNum is -1 is is disregarded
     * 
     * @return the CLPRClass corresponding to the eccGrp string or to the
     *         ldevString
     * @throws WBEMException 
     */
    public static CLPRClass find(String eccGrp, String ldevString, short clprNum) throws WBEMException  {
        CLPRClass ret = null;
        // An eccGrp-only query is refused here and returns null, even though getCLPRS can serve it
        // from the cache.
        if (clprNum == -1 && ldevString == null) {
            mLogger.warning("CLPRClass::find()- either ldevString must not be null or clprNum must not be -1");
        } else {
            FindMethodCallbackHandler<CLPRClass> callback = new FindMethodCallbackHandler<CLPRClass>();
            getCLPRS(callback, eccGrp, ldevString, clprNum);            
            ret = callback.getReturnValue();
        }
        return ret;
    }

    /**
     * Attempt to find the CLPR objects and pass them to the callback.
     * 
     * @param callback
     * @param eccGrp
     *            the "external" string id of an ECCGrp like "0_0" - can be
     *            null
     * @param ldevString
     *            the "external" string id of an LDEV like "011:00" - can be null
     * @param clprNum
     *            the actual number of the clpr in the system from the PRMClass
     *            - if clprNum is -1 is is disregarded
     * @throws WBEMException 
     */
    public static void getCLPRS(IteratorCallback<CLPRClass> callback,
            String eccGrp, String ldevString, short clprNum)
            throws WBEMException {

		try {
			RMIObjectCache rmiObj = RMIObjectMapping
					.getEmbeddedRMIObjectMapping().getRMIObject();

			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			if (cache.isCached(clz)) {
				CLPRClass[] clprs;
				String key = null;
				// Cached lookups accept at most one filter. Any combination throws, although the
				// uncached path below would AND the filters together.
				if (eccGrp == null && ldevString == null && clprNum == -1) {
					clprs = cache.getCachedObject(clz);
				} else if (eccGrp != null && ldevString == null && clprNum == -1) {
					key = CacheLib.getCLPRECCKey(eccGrp);
					clprs = cache.getCachedObject(key, clz);
				} else if (eccGrp == null && ldevString != null && clprNum == -1) {
					key = CacheLib.getCLPRLDEVKey(ldevString);
					clprs = cache.getCachedObject(key, clz);
				} else if (eccGrp == null && ldevString == null && clprNum != -1) {
					key = CacheLib.getCLPRNUMKey(clprNum);
					clprs = cache.getCachedObject(key, clz);
				} else {
					throw new WBEMException(
							WBEMException.CIM_ERR_FAILED,
							"CLPRClass: Can only get query CLPRs on one value but more then one was specified");
				}

				callback.returnItems(clprs);
			} else {	
				mLogger.warning("CLPRClass class is not cached");
				getUnCachedCLPRClass(callback, eccGrp, ldevString, clprNum);
			}
		} finally {
			// done() runs on every exit, including when a WBEMException propagates, so callers can
			// always rely on the callback being closed.
			callback.done();
		}
    }

	/**
	 * Returns a LinkedList of DeviceNumber objects when queried by clpr number
	 * to to be sent to another internal constructor.
	 * 
	 * @param clprNum
	 * @throws WBEMException
	 */ 
	public static LinkedList<DeviceNumber> getDNsByCLPR(short clprNum) throws WBEMException {
        CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
        DeviceNumber.getDNs(null, callback, clprNum);
        return callback.getReturnValue();
	}

	public static LinkedList<PGNumber> getPGNumbersByCLPR(short clprNum) throws WBEMException {
        CommonClassAsList<PGNumber> callback = new CommonClassAsList<PGNumber>();
        PGNumber.getPGNumbers(callback, null, clprNum);
        return callback.getReturnValue();
	}

	/**
	 * Builds the CLPRs straight from the backend and passes the matching ones
	 * to the callback.
	 * 
	 * @param callback
	 * @param eccGrp
	 * @param ldevString
	 * @param clprNum
	 * @throws WBEMException
	 */
	private static void getUnCachedCLPRClass(IteratorCallback<CLPRClass> callback, String eccGrp, String ldevString, short clprNum) throws WBEMException {
		Robj_interface_RJiCLPRClass[] beClprs = null;
		try {
			Robj_interface_RJiPRMClass prmClass = RMIObjectMapping
					.getEmbeddedRMIObjectMapping().getRMIObject().getPRMClass();

			if (prmClass != null) {

				// Each getObjCLPRClass(0) call goes to the backend again. An empty or null result
				// only closes the callback and returns nothing.
				if (null != prmClass.getObjCLPRClass(0)
						&& prmClass.getObjCLPRClass(0).length > 0) {

					beClprs = prmClass.getObjCLPRClass(0);
					CLPRClass clprInst;
					for (Robj_interface_RJiCLPRClass clpr : beClprs) {
						// Each CLPR triggers a device-number query, plus per-device ECC group
						// lookups inside the constructor.
						LinkedList<DeviceNumber> dns = getDNsByCLPR(clpr.getSCLPR());
						clprInst = new CLPRClass(dns, clpr);

						// A null filter, or -1 for clprNum, matches everything, so any mix of the
						// three filters is ANDed.
						if ((eccGrp == null || clprInst.getECCGroupsByLDEVs().contains(eccGrp))
								&& (ldevString == null || clprInst.getLDEVs().contains(ldevString))
								&& (clprNum == -1 || clprNum == clprInst.getCLPR())) {
							callback.returnItem(clprInst);
						}
					}
				}else{
					callback.done();
				}

			} else {
				mLogger.severe("RMI.getPRMClass returned null!!");
				callback.done();
			}

		} catch (WBEMException we) {
			callback.exceptionOccurred(we);
			throw we;
		} catch (RemoteException re) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					"'Remote' Error from backend: " + re, null, re);
			callback.exceptionOccurred(we);
			throw we;
		} catch (SANRmiException se) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					"'SAN' Error from backend: " + se.getErrMsgEn(), null, se);
			callback.exceptionOccurred(we);
			throw we;
		}

	}

    /**
     * Brings the cached CLPRs in line with the given backend CLPRs.
     * 
     * @param clprs
     * @param serialNumber
     * @throws WBEMException
     */
    public static void modifyCacheCLPRClass(
            Robj_interface_RJiCLPRClass[] clprs, String serialNumber) throws WBEMException {
		HashMap<String, List<CLPRClass>> map = new HashMap<String, List<CLPRClass>>();
		List<CLPRClass> added = new ArrayList<CLPRClass>();

        CommonClassAsList<CLPRClass>  callback = new CommonClassAsList<CLPRClass>();
        getCLPRS(callback, null, null, (short) -1);

        List<CLPRClass> cacheCLPRs = callback.getReturnValue();
        Collections.sort(cacheCLPRs);
		
		List<CLPRClass> actualCLPRs = new ArrayList<CLPRClass>();

		// Loop through all CLPRs and address any new or updated
		for (Robj_interface_RJiCLPRClass clpr : clprs) {

			LinkedList<DeviceNumber> dns = getDNsByCLPR(clpr.getSCLPR());
			CLPRClass clprInst = new CLPRClass(dns, clpr);
			actualCLPRs.add(clprInst);

			// Finds the cached entry by CLPR number alone. An updated entry is overwritten in
			// place so that it becomes equal to clprInst. The later removeAll relies on equals, so
			// refreshed and unchanged entries are dropped from cacheCLPRs, and only CLPRs missing
			// from the backend remain to be deleted.
			int idx = Collections.binarySearch(cacheCLPRs, clprInst);
			if (0 <= idx) {
				// in the cache
				CLPRClass cachedItem = cacheCLPRs.get(idx);

				// Updated??
				if (!cachedItem.equals(clprInst)) {
					// Drop the old item under its old keys, then re-add it under its new keys
					HashMap<String, List<CLPRClass>> oldKeys = new HashMap<String, List<CLPRClass>>();
					addCLPRClassToMap(oldKeys, cachedItem);
					removeItemsFromMap(oldKeys, oldKeys.remove(clz.toString()));
					// Update the old item with the new info
					cachedItem.copyCLPRClass(clprInst);
					added.add(clprInst);
				}
			} else {
				// Add new ones
				added.add(clprInst);
			}
		}

		// remove all those we have found from the list and mark the rest for
		// deletion
		cacheCLPRs.removeAll(actualCLPRs);

		// add new ones into the map
		for (CLPRClass clpr : added) {
			addCLPRClassToMap(map, clpr);
		}

		// The class-key list goes to the cache separately from the per-key index. It is null when
		// no CLPR was added to the map.
		List<CLPRClass> list = map.remove(clz.toString());
		CacheLib.addDataToCache(map, list, clz, serialNumber);
		
		
		// reuse the map for the items to remove from the cache
		map.clear();

		// all remaining cached items are no longer present and need to be removed
		for (CLPRClass clpr : cacheCLPRs) {
			addCLPRClassToMap(map, clpr);
		}
		// Null when no cached CLPR needs removal; removeItemsFromMap then does nothing.
		list = map.remove(clz.toString());
		removeItemsFromMap(map, list);
	}
	
	
	/**
	 * Translates the backend CLPRs into CLPRClass objects and stores them in
	 * the cache.
	 * 
	 * @param clprs
	 * @throws WBEMException
	 */
	protected static void processCLPRs(
			Robj_interface_RJiCLPRClass[] clprs) throws WBEMException {
		HashMap<String, List<CLPRClass>> map = new HashMap<String, List<CLPRClass>>();
		CLPRClass clprInst;
		for (Robj_interface_RJiCLPRClass clpr : clprs) {
			LinkedList<DeviceNumber> dns = getDNsByCLPR(clpr.getSCLPR());
			clprInst = new CLPRClass(dns, clpr);
			addCLPRClassToMap(map, clprInst);
		}
		List<CLPRClass> list = map.remove(clz.toString());
		CacheLib.addDataToCache(map, list, clz,
                RMIObjectMapping.getEmbeddedRMIObjectMapping().getSerialNumber());
	}

	/**
	 * When not null, this will remove the List of old items from the cache.
	 * 
	 * @param pathMap
	 * @param theList
	 * @throws WBEMException
	 */
	private static void removeItemsFromMap(
			HashMap<String, List<CLPRClass>> pathMap, List<CLPRClass> theList)
			throws WBEMException {
		if (null != theList) {
			CacheLib.removeDataFromCache(pathMap,
					theList.toArray(new CLPRClass[theList.size()]), clz,
                RMIObjectMapping.getEmbeddedRMIObjectMapping().getSerialNumber());
		}
	}
	
	

    
    private CLPRClass(LinkedList<DeviceNumber> dns,
            Robj_interface_RJiCLPRClass data) throws WBEMException {
		mCLPRName = data.getCLPRName();
		mCLPR = data.getSCLPR();
		mCacheCpacity = data.getICacheCapacity();
		mDCRCapacity = data.getIDCRCapacity();
		mDCRExtentLimit = data.getIDCRExtentLimit();
		// Both lists must exist before setECCGrpAndLDEVs runs, because it only appends to them.
		// The same holds for mECCGroupsByPGNumber before setECCGroupsByPGNumbers.
		mECCGroupsByLDEV = new ArrayList<String>();
		mLDEVs = new ArrayList<String>();
		setECCGrpAndLDEVs(dns);
		mECCGroupsByPGNumber = new ArrayList<String>();
		setECCGroupsByPGNumbers();

	}
    
    
    /**
     * Do not make this a fake sort! 
     * It is necessary to keep this so that the assumptions for Collections.binarySearch() are not violated
     *  
     */
	@Override
	public int compareTo(CLPRClass other) {
		short thisVal = getCLPR();
		short otherVal = other.getCLPR();
		// Compares explicitly instead of subtracting; for example 3 against 7 gives -1.
		return (thisVal < otherVal) ? -1 : ((thisVal == otherVal) ? 0 : 1);
	}
	

	
	/**
	 * Assigns the list references rather than copying them, so afterwards this instance and other
	 * share the same ECC group and LDEV lists.
	 */
	private void copyCLPRClass(CLPRClass other) {
		mCacheCpacity = other.mCacheCpacity;
		mCLPR = other.mCLPR;
		mCLPRName = other.mCLPRName;
		mDCRCapacity = other.mDCRCapacity;
		mDCRExtentLimit = other.mDCRExtentLimit;
		mECCGroupsByLDEV = other.mECCGroupsByLDEV;
		mECCGroupsByPGNumber = other.mECCGroupsByPGNumber;
		mLDEVs = other.mLDEVs;
	}



    /**
     * Leaves out mECCGroupsByPGNumber, as hashCode does, so a CLPR that differs only in its
     * PG-number ECC groups counts as unchanged and is not refreshed in the cache.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CLPRClass other = (CLPRClass) obj;
        if (mCLPR != other.mCLPR)
            return false;
        if (mCLPRName == null) {
            if (other.mCLPRName != null)
                return false;
        } else if (!mCLPRName.equals(other.mCLPRName))
            return false;
        if (mCacheCpacity != other.mCacheCpacity)
            return false;
        if (mDCRCapacity != other.mDCRCapacity)
            return false;
        if (mDCRExtentLimit != other.mDCRExtentLimit)
            return false;
        if (mECCGroupsByLDEV == null) {
            if (other.mECCGroupsByLDEV != null)
                return false;
        } else if (!mECCGroupsByLDEV.equals(other.mECCGroupsByLDEV))
            return false;
        if (mLDEVs == null) {
            if (other.mLDEVs != null)
                return false;
        } else if (!mLDEVs.equals(other.mLDEVs))
            return false;
        return true;
    }

	/**
	 * @return the mCacheCpacity
	 */
	public int getCacheCpacity() {
		return mCacheCpacity;
	}

	/**
	 * @return the mCLPR
	 */
    public short getCLPR() {
		return mCLPR;
	}

	/**
	 * @return the mCLPRName
	 */
	public String getCLPRName() {
		return mCLPRName;
	}

	/**
	 * @return the mDCRCapacity
	 */
	public int getDCRCapacity() {
		return mDCRCapacity;
	}

	/**
	 * @return the mDCRExtentLimit
	 */
	public int getDCRExtentLimit() {
		return mDCRExtentLimit;
	}

	public String getECCGroup(int fb4, int pg) {
		ChassisArrayGroup cag = null;
		try {
			cag = ChassisArrayGroup.find(RMIObjectMapping
					.getEmbeddedRMIObjectMapping().getRMIObject(), fb4, pg, false);
		} catch (WBEMException we) {
			// Lookup failures are logged and turned into a null result, so the caller never sees
			// this exception.
			Logger logger = Logger.getLogger( "com.elbelio.smis.logger.provider" );
			logger.log(Level.SEVERE, "Exception getting VDEV for fb4.pg: " + fb4 + "." + pg, we);
		}
		return (cag == null) ? null : cag.getChassisArrayID();
	}

	/**
	 * @return the mECCGroupByLDEV
	 */
	public ArrayList<String> getECCGroupsByLDEVs() {
		return mECCGroupsByLDEV;
	}

	/**
	 * @return the mECCGroupsByPGNumber
	 */
	public ArrayList<String> getECCGroupsByPGNumber() {
		return mECCGroupsByPGNumber;
	}

	/**
	 * @return the mLDEVs
	 */
	public ArrayList<String> getLDEVs() {
		return mLDEVs;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mCLPR;
		result = prime * result
				+ ((mCLPRName == null) ? 0 : mCLPRName.hashCode());
		result = prime * result + mCacheCpacity;
		result = prime * result + mDCRCapacity;
		result = prime * result + mDCRExtentLimit;
		result = prime * result
				+ ((mECCGroupsByLDEV == null) ? 0 : mECCGroupsByLDEV.hashCode());
		result = prime * result + ((mLDEVs == null) ? 0 : mLDEVs.hashCode());
		return result;
	}

	private void setECCGroupsByPGNumbers() throws WBEMException {
		HashSet<String> eccGroupList = new HashSet<String>();

        CommonClassAsList<PGNumber> callback = new CommonClassAsList<PGNumber>();
        PGNumber.getPGNumbers(callback, null, mCLPR);
        LinkedList<PGNumber> pgNumbers = callback.getReturnValue();
        
        callback = null;
		// collect the ECC group ids of every PG number in this CLPR
        PGNumber pgNumber;
        // Drains pgNumbers while collecting. The set collapses IDs shared by several PG numbers.
        while ((pgNumber = pgNumbers.poll()) != null) {

            eccGroupList.addAll(Arrays.asList(pgNumber.getECCGroupIDs()));
		}

        // Drops any null ECC group ID gathered from the PG numbers, so the list holds only real
        // IDs.
        eccGroupList.remove(null);
        mECCGroupsByPGNumber.addAll(eccGroupList);
	}

	private void setECCGrpAndLDEVs(LinkedList<DeviceNumber> dns)
			throws WBEMException {
		// Consumes dns with poll, so the caller's list is empty afterwards. The sets drop
		// duplicate ECC groups and LDEVs, and the resulting list order follows HashSet iteration
		// rather than device order.
		DeviceNumber dn = dns.poll();
		HashSet<String> eccGroupSet = new HashSet<String>();
		HashSet<String> ldevSet = new HashSet<String>();
		
		while (dn != null) {

			// getECCGroup returns null when the lookup throws or finds no group. Such devices, and
			// those with an empty ID, still add their LDEV but contribute no ECC group.
			String eccGrp = getECCGroup(dn.getFb4(), dn.getPg());
			if (eccGrp != null && eccGrp.length() > 0) {
				eccGroupSet.add(eccGrp);
			}
			ldevSet.add(getLDEVString(dn));
			dn = dns.poll();
		}
		Iterator<String> iter = eccGroupSet.iterator();
		while (iter.hasNext()) {
			mECCGroupsByLDEV.add(iter.next());
		}
		iter = ldevSet.iterator();
		while (iter.hasNext()) {
			mLDEVs.add(iter.next());
		}

	}

	private String getLDEVString(DeviceNumber dn) throws WBEMException {
		return dn.getLDEVIDString();
	}

	@Override
	public String toString() {
		return "CLPRClass [mCLPR=" + mCLPR + ", mCLPRName=" + mCLPRName
				+ ", mCacheCpacity=" + mCacheCpacity + ", mDCRCapacity="
				+ mDCRCapacity + ", mDCRExtentLimit=" + mDCRExtentLimit
				+ ", mECCGroup=" + mECCGroupsByLDEV + ", mLDEV=" + mLDEVs + "]";
	}

    
    
}
