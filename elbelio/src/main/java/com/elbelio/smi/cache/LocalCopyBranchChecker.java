/*
 * Keeps cached pair and snapshot data of one array in step with the LOCAL_COPY configuration
 * version branch. checkVersionDetails compares the per-CU version leaves under child 0 of the
 * current and previous trees. It collects each CU whose leaf appeared, disappeared or changed
 * version. processChangedCUs turns those CUs into LDEV indexes with one array read. It then
 * refreshes PairInfo and SnapshotInfo from that same index array and fires the snapshot callbacks.
 * If the index read fails the update stops there; if the pair step fails, the snapshot step still
 * runs.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.PairInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.SnapshotInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_VerBranch;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Version checker for the LOCAL_COPY branch. Its first child holds one version per CU, like the
 * REMOTE_COPY and RETENTION branches. The LDEVs of changed CUs have their pair and snapshot data
 * re-read, and the SNAPSHOT callbacks are fired.
 */
public class LocalCopyBranchChecker extends AbstractVersionChecker {

	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

	protected LocalCopyBranchChecker(String serialNum) {
		super(serialNum);
		// The constructor registers the instance with CacheUpdater, so creating it is enough for
		// it to receive LOCAL_COPY version changes.
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.LOCAL_COPY, this);
	}

	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren) {
		// Null, empty or non-branch child 0 on either side only logs a warning; no version is
		// compared.
		if (currentChildren == null || prevChildren == null || currentChildren.length == 0 || prevChildren.length == 0
				|| !(currentChildren[0] instanceof Robj_interface_VerBranch) || !(prevChildren[0] instanceof Robj_interface_VerBranch)) {
			mLogger.warning("LOCAL_COPY version branch has no per-CU node on " + getSerialNumber());
			return;
		}
		Robj_interface_VerBranch current = (Robj_interface_VerBranch) currentChildren[0];
		Robj_interface_VerBranch prior = (Robj_interface_VerBranch) prevChildren[0];

		// The per-CU scan runs only when the node version or its summary version differs.
		if (current.getNVer() != prior.getNVer() || current.getNSummaryVer() != prior.getNSummaryVer()) {
			mLogger.info("Change detected in LOCAL COPY branch");
			Robj_interface_VerLeaf[] currentPerCU = current.getObjChildren();
			Robj_interface_VerLeaf[] priorPerCU = prior.getObjChildren();
			Set<Short> changedCUs = new HashSet<Short>();
			// priorPerCU is read at the same index, so it must be at least as long. Appearance,
			// disappearance and a version change are all treated alike. Example: CU 5 null before
			// and present now puts 5 into the set.
			for (short cu = 0; cu < currentPerCU.length; cu++) {
				if (currentPerCU[cu] == null && priorPerCU[cu] == null) {
					continue;
				}
				if (currentPerCU[cu] == null || priorPerCU[cu] == null
						|| currentPerCU[cu].getNVer() != priorPerCU[cu].getNVer()) {
					mLogger.info("Detected local copy change in CU - " + cu);
					changedCUs.add(cu);
				}
			}
			if (!changedCUs.isEmpty()) {
				processChangedCUs(changedCUs);
			}
		}
	}

	/**
	 * Pair data first, then the snapshots, whose callbacks go out in DELETE, MODIFY, ADD order.
	 * MODIFY carries the values from before the change.
	 */
	private void processChangedCUs(Set<Short> changedCUs) {
		String serialNum = getSerialNumber();
		Robj_interface_RJiLDEVIndex[] ldevIndexes;
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			// One RJiCUIndex per changed CU, so a single getLDEVIndex call covers them all.
			List<Robj_interface_RJiCUIndex> cuIndexes = new ArrayList<Robj_interface_RJiCUIndex>(changedCUs.size());
			for (Short cu : changedCUs) {
				Robj_interface_RJiCUIndex cuIndex = rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJICUINDEX);
				cuIndex.setSCU(cu);
				cuIndex.setSLDKC((short) 0);
				cuIndexes.add(cuIndex);
			}
			ldevIndexes = rmiObj.getLDEVIndex(cuIndexes.toArray(new Robj_interface_RJiCUIndex[cuIndexes.size()]));
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Exception occurred trying to get the LDEVs of changed CUs on " + serialNum, t);
			// Without the LDEV indexes neither the pair step nor the snapshot step can run.
			return;
		}

		try {
			// No callback is fired for pair data, only for snapshots.
			PairInfo.modifyCache(ldevIndexes, serialNum);
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Exception occurred trying to update PairInfo on " + serialNum, t);
		}

		try {
			List<SnapshotInfo> added = new ArrayList<SnapshotInfo>();
			List<SnapshotInfo> modified = new ArrayList<SnapshotInfo>();
			List<SnapshotInfo> removed = new ArrayList<SnapshotInfo>();
			// The changed CUs are passed along with the LDEV indexes. The call fills the three
			// lists that drive the callbacks below.
			SnapshotInfo.modifyCache(ldevIndexes, changedCUs, added, modified, removed, serialNum);
			// Callbacks fire even for empty arrays, in DELETE, MODIFY, ADD order.
			CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.SNAPSHOT,
					removed.toArray(new SnapshotInfo[removed.size()]));
			CacheUpdater.doCallback(serialNum, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.SNAPSHOT,
					modified.toArray(new SnapshotInfo[modified.size()]));
			CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.SNAPSHOT,
					added.toArray(new SnapshotInfo[added.size()]));
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Exception occurred trying to update SnapshotInfo on " + serialNum, t);
		}
	}
}
