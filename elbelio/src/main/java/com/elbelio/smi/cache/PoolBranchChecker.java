/*
 * Compares two readings of a device's pool version branch to find thin pools that were created,
 * removed or changed, then updates the cache and sends callbacks. checkVersionDetails is the entry
 * point. When the AllPool node's version or summary version differs, versionChangeChecker walks
 * the pool slots and ComparePoolVerPool sorts each slot index into an added, deleted or modified
 * list. processAffectedTPs then hands the non-empty lists on in the order delete, add, modify.
 * Building an instance registers it with CacheUpdater under the POOL id.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ThinPool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLVerAllPool;
import lanvivan.common.Robj_interface_POOLVerPool;
import lanvivan.common.Robj_interface_VerLeaf;

public class PoolBranchChecker extends AbstractVersionChecker {


	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);
	
	protected PoolBranchChecker(String serialNum) {
		super(serialNum);
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.POOL, this);
	}
	
	/**
	 * @param currentChildren Current Pool branch info.
	 * @param prevChildren Prev Pool branch info.
	 */
	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren) {
		
		// Only element 0 of each reading is used, as the AllPool node, so both arrays must be
		// non-empty.
		Robj_interface_POOLVerAllPool current = (Robj_interface_POOLVerAllPool) currentChildren[0];
		Robj_interface_POOLVerAllPool prev = (Robj_interface_POOLVerAllPool) prevChildren[0];	
		

	
		// A difference in either version starts the per-pool scan; if both match, no pool is
		// examined.
		if((current.getNVer() != prev.getNVer()) || (prev.getNSummaryVer() != current.getNSummaryVer())) {
			
			mLogger.info("Change detected in AllPool branch");
			
			this.versionChangeChecker(current.getObjChildren(),prev.getObjChildren());
		}
		

	}
	
	/**
	 * Puts a slot into at most one list. A pool present only now goes to added, one present only
	 * before goes to deleted, and one present in both with different versions goes to modified.
	 * For example, slot 5 with a current entry and a null previous one puts 5 on addedTPs.
	 */
	private void ComparePoolVerPool(Robj_interface_POOLVerPool current, Robj_interface_POOLVerPool previous, short index,
			LinkedList<Short> addedTPs, LinkedList<Short> modifiedTPs,
			LinkedList<Short> deletedTPs) {
		if(current == null && previous == null)
			return;
		
		if(current != null && previous == null) {
			
			mLogger.info("thinPool: " + index + ", has has been created");
			addedTPs.offer(index);
		
		} else if((current == null) & (previous != null)) {
			
			mLogger.info("ThinPool: " + index + ", has been removed");
			deletedTPs.offer(index);
		
		} else if(current.getNVer() != previous.getNVer()){
			
			mLogger.info("Possible change to ThinPool: " + index);			
			modifiedTPs.offer(index);
			
		}
	}
	
	private void processAddedTPs(LinkedList<Short> addedTPs) {

		ThinPool[] tps;
		try {
			mLogger.info("Adding " + addedTPs.size() + " ThinPools to cache" );
			// The cache resolves the indexes into ThinPool objects, which are then passed to the
			// ADD callback; a WBEMException skips the callback.
			tps = ThinPool.addThinPoolsToCache(addedTPs, getSerialNumber());
			CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.THINPOOL, tps);
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying add ThinPools to " + getSerialNumber(), e);

		} finally {
			// The finally block empties the caller's list whether the update succeeded or threw.
			addedTPs.clear();
		}

	}
	
	private void processAffectedTPs(LinkedList<Short> addedTPs,
			LinkedList<Short> deletedTPs, LinkedList<Short> modifiedTPs) {
		

		
		
		
		if(deletedTPs != null && deletedTPs.size() > 0) {
			processDeletedTPs(deletedTPs);
		}
		
		if(addedTPs != null && addedTPs.size() > 0) {
			processAddedTPs(addedTPs);
		}
		
		if(modifiedTPs != null && modifiedTPs.size() > 0) {
			processModifiedTPs(modifiedTPs);
		}
		
	}
	
	private void processDeletedTPs(LinkedList<Short> deletedTPs) {

		ThinPool[] tps;
		try {
			mLogger.info("Removing " + deletedTPs.size() + " ThinPools from cache" );
			tps = ThinPool.removeThinPoolsFromCache(deletedTPs, getSerialNumber());
			CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.THINPOOL, tps);
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying remove ThinPools from " + getSerialNumber(), e);

		} finally {
			deletedTPs.clear();
		}

	}
	
	private void processModifiedTPs(LinkedList<Short> modifiedTPs) {
		ThinPool[] tps;
		try {
			
			ArrayList<ThinPool> addedTPs = new ArrayList<ThinPool>();
			ArrayList<ThinPool> removedTPs = new ArrayList<ThinPool>();
			
			// The two empty lists are handed in for the cache call to fill with pools that the
			// refresh found added or removed. After the MODIFY callback, each non-empty list gets
			// its own ADD or DELETE callback.
			tps = ThinPool.modifyThinPoolsInCache(modifiedTPs,addedTPs,removedTPs, getSerialNumber());
			CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.THINPOOL, tps);
			
			if(!addedTPs.isEmpty()) {
				tps = addedTPs.toArray(new ThinPool[addedTPs.size()]);
				CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.THINPOOL, tps);
			}
			if(!removedTPs.isEmpty()) {
				tps = removedTPs.toArray(new ThinPool[removedTPs.size()]);
				CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.THINPOOL, tps);
			}
			

		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying modify thinPools in " + getSerialNumber(), e);

		} finally {
			modifiedTPs.clear();
		}
	}
	
	/**
	 * 
	 * @param current		-		A GET_ALL reading of device pool branch of version tree.
	 * @param previous		-		The previous version stored in version table for the device pool branch.
	 */
	private void versionChangeChecker(Robj_interface_VerLeaf[] current,
			Robj_interface_VerLeaf[] previous) {

		Robj_interface_POOLVerPool[] currentPoolVer = (Robj_interface_POOLVerPool[])current;		
		Robj_interface_POOLVerPool[] previousPoolVer = (Robj_interface_POOLVerPool[])previous;
		
		//The thinPools that need a complete refresh.
		LinkedList<Short> modifiedTPs = new LinkedList<Short>();
		
		//The thinPools to be removed from cache.
		LinkedList<Short> deletedTPs = new LinkedList<Short>(); 
		
		//The thinPools that need to be added to cache.
		LinkedList<Short> addedTPs = new LinkedList<Short>();
		
		
		
		// Slots 0 to 127 are read by index, so both arrays need at least 128 entries; the index is
		// what identifies a pool in the lists.
		for(short index=0; index < 128; index++) {
			ComparePoolVerPool(currentPoolVer[index],previousPoolVer[index],index,addedTPs,modifiedTPs,deletedTPs);
		}
		
		this.processAffectedTPs(addedTPs,deletedTPs,modifiedTPs);
		
	}

}
