/*
 * Keeps the cached host groups, LU paths and LUSEs of one array in step with the port part of the
 * BASIC configuration version tree. checkVersionDetails compares the AllPort node at child 2 of
 * the current and previous trees. When a version differs, it sorts port indexes into added,
 * removed and modified lists. processChangedPorts then runs three independent update steps in a
 * fixed order: host groups, LU paths, LUSEs. Each step fires its DELETE callbacks before its ADD
 * ones. The LU path step records affected LDEV numbers in a shared list, which is deduplicated and
 * passed to LDEVBranchChecker last.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.LUSEInfo;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_BASICVerAllPort;
import lanvivan.common.Robj_interface_BASICVerPort;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Version checker for the LU paths and host groups of the BASIC branch. Both belong to a port, so
 * the per-port versions of the AllPort node (child 2) are compared: a changed port has its LU
 * paths, host groups and the LUSEs re-read, fires the PORTHOSTGROUP, LUPATH and LUSE callbacks
 * and refreshes the LDEVs whose paths changed.
 */
public class LUPathBranchChecker extends AbstractVersionChecker {

	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

	protected LUPathBranchChecker(String serialNum) {
		super(serialNum);
		// Registers under BASIC, the same branch id LicenseBranchChecker uses, so both receive the
		// same child arrays.
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
	}

	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren) {
		// Precondition: both arrays have at least three entries and index 2 holds an AllPort node;
		// otherwise an index or cast exception leaves this method.
		Robj_interface_BASICVerAllPort current = (Robj_interface_BASICVerAllPort) currentChildren[2];
		Robj_interface_BASICVerAllPort prior = (Robj_interface_BASICVerAllPort) prevChildren[2];

		// With either AllPort node absent there is nothing to compare, so nothing is reported at
		// all, not even a removal.
		if (current == null || prior == null) {
			return;
		}
		// A difference in either the node version or the summary version starts the per-port scan;
		// when both match, no port is examined.
		if (current.getNVer() != prior.getNVer() || current.getNSummaryVer() != prior.getNSummaryVer()) {
			mLogger.info("Detected change in ALL Port version, checking LU paths and host groups");
			Robj_interface_BASICVerPort[] currentPorts = (Robj_interface_BASICVerPort[]) current.getObjChildren();
			Robj_interface_BASICVerPort[] priorPorts = (Robj_interface_BASICVerPort[]) prior.getObjChildren();
			List<Short> added = new ArrayList<Short>();
			List<Short> modified = new ArrayList<Short>();
			List<Short> removed = new ArrayList<Short>();

			// priorPorts is read at the same index, so it must be at least as long as
			// currentPorts. Example: port 3 present before and null now goes to removed; present
			// on both sides with versions 7 and 8 goes to modified.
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
			if (!added.isEmpty() || !modified.isEmpty() || !removed.isEmpty()) {
				processChangedPorts(added, modified, removed);
			}
		}
	}

	/**
	 * Host groups first, then the LU paths in them, then the LUSEs, then the LDEVs of the changed
	 * paths. Each step logs its own failure, so a failed step does not stop the next.
	 */
	private void processChangedPorts(List<Short> added, List<Short> modified, List<Short> removed) {
		// Only the LU path step below adds to this list; the other steps never touch it.
		String serialNum = getSerialNumber();
		LinkedList<Short[]> affectedDNs = new LinkedList<Short[]>();

		try {
			// Within each step, removed ports are handled first, then added ports, then modified
			// ports.
			if (!removed.isEmpty()) {
				PortandHostGroupInfo[] phgis = PortandHostGroupInfo.removePGHIFromCache(removed, serialNum);
				CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.PORTHOSTGROUP, phgis);
			}
			if (!added.isEmpty()) {
				PortandHostGroupInfo[] phgis = PortandHostGroupInfo.addPGHIToCache(added, serialNum);
				CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.PORTHOSTGROUP, phgis);
			}
			if (!modified.isEmpty()) {
				List<PortandHostGroupInfo> addedPHGIs = new ArrayList<PortandHostGroupInfo>();
				List<PortandHostGroupInfo> removedPHGIs = new ArrayList<PortandHostGroupInfo>();
				// Modified ports are reported only through separate DELETE and ADD callbacks; this
				// class fires no MODIFY callback.
				PortandHostGroupInfo.modifyCachedPHGI(modified, addedPHGIs, removedPHGIs, serialNum);
				CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.PORTHOSTGROUP,
						removedPHGIs.toArray(new PortandHostGroupInfo[removedPHGIs.size()]));
				CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.PORTHOSTGROUP,
						addedPHGIs.toArray(new PortandHostGroupInfo[addedPHGIs.size()]));
			}
		} catch (Throwable t) {
			// Throwable is caught so a failure here still lets the LU path and LUSE steps run.
			mLogger.log(Level.SEVERE, "Exception occurred trying to update host groups in cache on " + serialNum, t);
		}

		try {
			if (!removed.isEmpty()) {
				// Fills affectedDNs with the LDEV numbers whose paths went away; the add and
				// modify calls append to the same list.
				LUPathObject[] paths = LUPathObject.removeLUPathFromCache(removed, affectedDNs, serialNum);
				CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.LUPATH, paths);
			}
			if (!added.isEmpty()) {
				LUPathObject[] paths = LUPathObject.addLUPathToCache(added, affectedDNs, serialNum);
				CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.LUPATH, paths);
			}
			if (!modified.isEmpty()) {
				List<LUPathObject> addedPaths = new ArrayList<LUPathObject>();
				List<LUPathObject> removedPaths = new ArrayList<LUPathObject>();
				LUPathObject.modifyCachedLUPath(modified, addedPaths, removedPaths, affectedDNs, serialNum);
				CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.LUPATH,
						removedPaths.toArray(new LUPathObject[removedPaths.size()]));
				CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.LUPATH,
						addedPaths.toArray(new LUPathObject[addedPaths.size()]));
			}
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Exception occurred trying to update LU paths in cache on " + serialNum, t);
		}

		try {
			ArrayList<LUSEInfo> addedLUSEs = new ArrayList<LUSEInfo>();
			ArrayList<LUSEInfo> removedLUSEs = new ArrayList<LUSEInfo>();
			// Unlike the other two steps, this call takes no port list, so the LUSE refresh runs
			// for any port change.
			LUSEInfo.modifyCachedLUSE(addedLUSEs, removedLUSEs, serialNum);
			CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.LUSE,
					removedLUSEs.toArray(new LUSEInfo[removedLUSEs.size()]));
			CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.LUSE,
					addedLUSEs.toArray(new LUSEInfo[addedLUSEs.size()]));
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Exception occurred trying to update LUSEs in cache on " + serialNum, t);
		}

		// The LDEVs keep their path count and first port, so the LDEVs of changed paths are
		// re-read once each.
		LinkedList<Short[]> modifiedDNs = new LinkedList<Short[]>();
		// Deduplication key packs the two shorts into one int; the 0xffff mask stops a negative
		// short from sign-extending into the high half. Example: {0, -1} gives 0x0000FFFF, not
		// 0xFFFFFFFF.
		HashSet<Integer> seen = new HashSet<Integer>();
		for (Short[] dn : affectedDNs) {
			if (seen.add(((dn[0] & 0xffff) << 16) | (dn[1] & 0xffff))) {
				modifiedDNs.offer(dn);
			}
		}
		// Called even when every earlier step failed or found nothing, in which case the list is
		// empty.
		LDEVBranchChecker.processAffectedDNs(null, modifiedDNs, null, serialNum);
	}
}
