/*
 * Keeps the cached DCR information for one storage system in step with the backend. It registers
 * under the CACHE configuration-version id when constructed. On each check it has DCRInfo
 * reconcile the cache, then sends the removed entries and after them the added ones through
 * CacheUpdater callbacks.
 */
package com.elbelio.smi.maintenance.cache;

import com.elbelio.smi.cache.AbstractVersionChecker;
import com.elbelio.smi.cache.CacheUpdateType;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.maintenance.common.DCRInfo;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_VerLeaf;

public class DCRInfoVersionChecker extends AbstractVersionChecker {

        private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);
        
	protected DCRInfoVersionChecker(String serialNumber) {
		super(serialNumber);
                CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.CACHE, this);
	}

	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
		LinkedList<DCRInfo> added = new LinkedList<DCRInfo>();
		LinkedList<DCRInfo> removed = new LinkedList<DCRInfo>();
		try {
			// The child arrays are not consulted. modifyCachedDCRInfo gets the two empty lists and
			// the serial number, and the callbacks below report whatever it leaves in them.
			DCRInfo.modifyCachedDCRInfo(added, removed, getSerialNumber());
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE,
					CacheUpdater.CallBackType.DCRINFO,
					(Serializable[]) removed.toArray(new DCRInfo[removed.size()]));
			removed.clear();
			removed = null;
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.DCRINFO,
					(Serializable[]) added.toArray(new DCRInfo[added.size()]));
			added.clear();
			added = null;
		} catch (WBEMException we) {
			// A WBEMException from the reconcile or from either callback ends the pass here, so
			// any callback not yet sent is skipped.
			mLogger.log(Level.SEVERE, "Excpetion occurred trying to update DCRinfo: " + we, we);
		}

	}

}
