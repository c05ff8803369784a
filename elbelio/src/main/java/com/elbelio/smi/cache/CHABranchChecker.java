package com.elbelio.smi.cache;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.FCoE;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_BASICVerAllPort;
import lanvivan.common.Robj_interface_BASICVerPort;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Version checker for the channel adapters (CHAs) of the BASIC branch. A CHA brings its ports, so
 * the per-port versions of the AllPort node (child 2) are compared: when ports appear or vanish
 * the CHAs are re-read and the CHA callbacks fired, and the FCoE settings of added, changed and
 * removed ports are updated in the cache.
 */
public class CHABranchChecker extends AbstractVersionChecker {

	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

	protected CHABranchChecker(String serialNum) {
		super(serialNum);
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
	}

	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren) {
		Robj_interface_BASICVerAllPort current = (Robj_interface_BASICVerAllPort) currentChildren[2];
		Robj_interface_BASICVerAllPort prior = (Robj_interface_BASICVerAllPort) prevChildren[2];

		if (current == null || prior == null) {
			return;
		}
		if (current.getNVer() != prior.getNVer() || current.getNSummaryVer() != prior.getNSummaryVer()) {
			Robj_interface_BASICVerPort[] currentPorts = (Robj_interface_BASICVerPort[]) current.getObjChildren();
			Robj_interface_BASICVerPort[] priorPorts = (Robj_interface_BASICVerPort[]) prior.getObjChildren();
			List<Short> added = new ArrayList<Short>();
			List<Short> modified = new ArrayList<Short>();
			List<Short> removed = new ArrayList<Short>();

			for (short index = 0; index < currentPorts.length; index++) {
				if (currentPorts[index] == null && priorPorts[index] == null) {
					continue;
				} else if (currentPorts[index] == null) {
					removed.add(index);
				} else if (priorPorts[index] == null) {
					added.add(index);
				} else if (currentPorts[index].getNVer() != priorPorts[index].getNVer()) {
					modified.add(index);
				}
			}

			if (!added.isEmpty() || !removed.isEmpty()) {
				mLogger.info("Detected added or removed ports, checking CHAs");
				processCHAs();
			}
			processFCoEs(added, modified, removed);
		}
	}

	/**
	 * A changed CHA is reported as one removal and one addition (CHAInfo compares all fields).
	 */
	private void processCHAs() {
		try {
			List<CHAInfo> added = new ArrayList<CHAInfo>();
			List<CHAInfo> removed = new ArrayList<CHAInfo>();
			CHAInfo.modifyCachedCHAInfo(added, removed, getSerialNumber());
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.CHA,
					removed.toArray(new CHAInfo[removed.size()]));
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.CHA,
					added.toArray(new CHAInfo[added.size()]));
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Exception occurred trying to update CHAInfo in cache on " + getSerialNumber(), t);
		}
	}

	/**
	 * Ports without FCoE settings add nothing; a changed port is updated only when it has cached
	 * FCoE settings. Each port is handled on its own, so one failure does not stop the others.
	 */
	private void processFCoEs(List<Short> added, List<Short> modified, List<Short> removed) {
		String serialNum = getSerialNumber();
		for (Short port : removed) {
			try {
				FCoE.removeFCoEFromCache(port, serialNum);
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Exception occurred trying to remove FCoE of port " + port + " from cache on " + serialNum, t);
			}
		}
		for (Short port : added) {
			try {
				FCoE.addFCoEToCache(port, serialNum);
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Exception occurred trying to add FCoE of port " + port + " to cache on " + serialNum, t);
			}
		}
		for (Short port : modified) {
			try {
				if (null != FCoE.find(null, port, RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject())) {
					FCoE.modifyFCoEInCache(port, serialNum);
				}
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Exception occurred trying to modify FCoE of port " + port + " in cache on " + serialNum, t);
			}
		}
	}
}
