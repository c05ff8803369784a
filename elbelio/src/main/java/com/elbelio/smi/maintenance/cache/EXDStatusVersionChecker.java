/*
 * Detects changes to external-volume parity groups for one storage system and updates the cached
 * EXD status to match. The checker registers itself under the BASIC configuration-version id when
 * constructed. When the all-PG branch at element 1 of the version children shows a new version or
 * summary version, each virtual PG slot from 0x800 up to a model-dependent limit is compared
 * between the current and prior trees. Indices of external volumes are sorted into added, modified
 * and removed lists. These are applied to EXDStatus in the order modified, removed, added.
 */
package com.elbelio.smi.maintenance.cache;

import com.elbelio.smi.cache.AbstractVersionChecker;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.maintenance.common.EXDStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_BASICVerAllPG;
import lanvivan.common.Robj_interface_BASICVerVirtualPG;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Version Checker for EXD Status.
 *
 */
public class EXDStatusVersionChecker extends AbstractVersionChecker {

    private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

    protected EXDStatusVersionChecker(String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }

    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.AbstractVersionChecker#checkVersionDetails(lanvivan.common.Robj_interface_VerLeaf[], lanvivan.common.Robj_interface_VerLeaf[])
     */
    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        // Only a ClassCastException is handled, and it drops the whole pass. This includes one
        // thrown by the per-slot casts in CompareAllPGBranch, in which case no list is applied. A
        // children array with fewer than two entries throws ArrayIndexOutOfBoundsException out of
        // this method.
        try {
            // index 1 holds the all-PG branch
            CompareAllPGBranch((Robj_interface_BASICVerAllPG) currentChildren[1], (Robj_interface_BASICVerAllPG) prevChildren[1]);
        } catch (ClassCastException cce) {
            mLogger.log(Level.SEVERE, "Cast VerLeaf to BASICVerAllPG failed: " + cce, cce);
        }
    }

    private void CompareAllPGBranch(Robj_interface_BASICVerAllPG current, Robj_interface_BASICVerAllPG prior) {
        // If neither counter on the branch moved, no slot is examined and the cache is left as it
        // is.
        if (current.getNVer() != prior.getNVer() || current.getNSummaryVer() != prior.getNSummaryVer()) {
            //change detected
            mLogger.info("Detected change in EXDStatus version");
            //iterate over an array of pgs from 2048 - 65279 looking for changes
            int maxVirtPG = 0xff00;
            RMIObjectMapping.VendorAndType sysType = null;
            try {
                // The upper slot limit depends on the system model. The 0xff00 default scans slots
                // 2048 to 65279, while HM700 lowers it to 0x3f00, so the scan stops after slot
                // 16127. If the type lookup throws, the wider default stays in force.
                sysType = RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getVendorAndType();
                if (RMIObjectMapping.VendorAndType.HITACHI_HM700 == sysType) {
                    maxVirtPG = 0x3f00;
                }
            } catch (WBEMException e) {
                mLogger.log(Level.SEVERE, "Unable to determine system type, defaulting to R700", e);
            }

            Robj_interface_VerLeaf[] currentPaths = current.getObjChildren();
            Robj_interface_VerLeaf[] priorPaths = prior.getObjChildren();
            ArrayList<Robj_interface_RJiPGIndex> added = new ArrayList<Robj_interface_RJiPGIndex>();
            ArrayList<Robj_interface_RJiPGIndex> modified = new ArrayList<Robj_interface_RJiPGIndex>();
            ArrayList<Robj_interface_RJiPGIndex> removed = new ArrayList<Robj_interface_RJiPGIndex>();
            // A child array shorter than the limit ends the scan at the first missing slot, and
            // the lists gathered so far are still applied below. Because the catch also wraps the
            // comparison call, an out-of-bounds error raised inside it ends the scan the same way.
            for (int x = 0x800; x < maxVirtPG; x++) {
                try {
                    CompareVirtualPG((Robj_interface_BASICVerVirtualPG) currentPaths[x], (Robj_interface_BASICVerVirtualPG) priorPaths[x], added, modified, removed);
                } catch (ArrayIndexOutOfBoundsException ae) {
                    mLogger.log(Level.WARNING, "maxVirtPF = " + maxVirtPG + ", index: " + x + ", detected system" + sysType, ae);
                    break;
                }
            }
            processModifiedPGs(modified);
            processRemovedPGs(removed);
            processAddedPGs(added);
        }
    }

    private void CompareVirtualPG(Robj_interface_BASICVerVirtualPG current, Robj_interface_BASICVerVirtualPG prior, List<Robj_interface_RJiPGIndex> added, List<Robj_interface_RJiPGIndex> modified, List<Robj_interface_RJiPGIndex> removed) {
        // Each slot falls into one of four cases by null-ness, and only external volumes are
        // recorded. A removal reports the prior index and an addition the current one. When both
        // exist, a change in either counter is a modification if the slot is external before or
        // after. For example, with nVer going 5 to 6 and only the current index external, the slot
        // lands in modified, not added.
        if ((current == null) && (prior != null)) {
            //deleted
            Robj_interface_RJiPGIndex index = prior.getIndex();
            if (index.isExternalVolume()) {
                mLogger.info("Detected removal in Virtual PG version");
                removed.add(index);
            }
        } else if ((current != null) && (prior == null)) {
            //added
            Robj_interface_RJiPGIndex index = current.getIndex();
            if (index.isExternalVolume()) {
                mLogger.info("Detected addition in Virtual PG version");
                added.add(current.getIndex());
            }
        } else if ((current == null) && (prior == null)) {
            //Both volumes do not exist, this is ok
            return;
        } else {
            //Volumes can not be null here
            if ((current.getNVer() != prior.getNVer()) || (current.getNSummaryVer() != prior.getNSummaryVer())) {
                //change
                Robj_interface_RJiPGIndex curentIndex = current.getIndex();
                Robj_interface_RJiPGIndex priorIndex = prior.getIndex();
                if (curentIndex.isExternalVolume() || priorIndex.isExternalVolume()) {
                    mLogger.info("Detected modify in Virtual PG version");
                    modified.add(current.getIndex());
                }
            }
        }
    }

    private void processAddedPGs(ArrayList<Robj_interface_RJiPGIndex> added) {
        EXDStatus.addEXDStatusToCache(added, getSerialNumber());
    }

    private void processModifiedPGs(ArrayList<Robj_interface_RJiPGIndex> modified) {
        EXDStatus.modifyCachedEXDStatus(modified, getSerialNumber());
    }

    private void processRemovedPGs(ArrayList<Robj_interface_RJiPGIndex> removed) {
        EXDStatus.removeEXDStatusFromCache(removed, getSerialNumber());
    }

}
