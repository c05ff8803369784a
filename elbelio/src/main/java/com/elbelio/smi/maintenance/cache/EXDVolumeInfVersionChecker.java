/*
 * Updates the cached external volume information for one storage system from the BASIC
 * configuration version, under which it registers when constructed. When the all-PG branch at
 * element 1 of the version children differs in version or summary version, it walks the virtual PG
 * slots. It collects added, modified and removed external-volume indices and applies them to
 * ExternalVolumeInfo in the order modified, removed, added.
 */
package com.elbelio.smi.maintenance.cache;

import com.elbelio.smi.cache.AbstractVersionChecker;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.maintenance.common.ExternalVolumeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_BASICVerAllPG;
import lanvivan.common.Robj_interface_BASICVerVirtualPG;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.common.Robj_interface_VerLeaf;

public class EXDVolumeInfVersionChecker extends AbstractVersionChecker{
    
    private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

    protected EXDVolumeInfVersionChecker(String serialNumber) {
        super(serialNumber);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        // Only a ClassCastException is caught, including one from the per-slot casts further down.
        // It is logged and no list is applied.
        try {
            // index 1 holds the all-PG branch
            CompareAllPGBranch((Robj_interface_BASICVerAllPG) currentChildren[1], (Robj_interface_BASICVerAllPG) prevChildren[1]);
        } catch (ClassCastException cce) {
            mLogger.log(Level.SEVERE, "Cast VerLeaf to BASICVerAllPG failed: "+cce, cce);
        }
    }
    
    private void CompareAllPGBranch(Robj_interface_BASICVerAllPG current, Robj_interface_BASICVerAllPG prior) {
        // Equal counters on the branch mean no slot is scanned and the cache is untouched.
        if ((current.getNVer()!=prior.getNVer()) ||
                (current.getNSummaryVer()!=prior.getNSummaryVer())) {
            //change detected
            mLogger.info("Detected change in EXDVolumeInf version");
            //iterate over an array of pgs from 2048 - 65279 looking for changes
            Robj_interface_VerLeaf[] currentPaths = current.getObjChildren();
            Robj_interface_VerLeaf[] priorPaths = prior.getObjChildren();
            ArrayList<Robj_interface_RJiPGIndex> added = new ArrayList<Robj_interface_RJiPGIndex>();
            ArrayList<Robj_interface_RJiPGIndex> modified = new ArrayList<Robj_interface_RJiPGIndex>();
            ArrayList<Robj_interface_RJiPGIndex> removed = new ArrayList<Robj_interface_RJiPGIndex>();
            // The scan covers slots 0x800 up to but not including 0xfeff, that is 2048 to 65278,
            // with no adjustment for system type. Nothing here catches
            // ArrayIndexOutOfBoundsException. A child array with fewer than 65279 entries
            // therefore aborts the whole check before any cache update.
            for(int x=0x800; x<0xfeff; x++) {
                CompareVirtualPG((Robj_interface_BASICVerVirtualPG)currentPaths[x], (Robj_interface_BASICVerVirtualPG)priorPaths[x], added, modified, removed);
            }
            processModifiedPGs(modified);
            processRemovedPGs(removed);
            processAddedPGs(added);
        }
    }

    private void CompareVirtualPG(Robj_interface_BASICVerVirtualPG current, Robj_interface_BASICVerVirtualPG prior, List<Robj_interface_RJiPGIndex> added, List<Robj_interface_RJiPGIndex> modified, List<Robj_interface_RJiPGIndex> removed) {
        // Slots absent in both trees are skipped. Otherwise only external volumes are recorded: a
        // removal reports the prior index and an addition the current one. A slot present in both
        // whose version or summary version changed counts as modified when either its old or its
        // new index is an external volume. That also covers a volume that became, or stopped
        // being, external.
        if (current==null && prior!=null) {
            //deleted
            Robj_interface_RJiPGIndex index = prior.getIndex();
            if(index.isExternalVolume()){
                        mLogger.info("Detected removal in Virtual PG version");
                removed.add(index);
            }
        } else if (current!=null && prior==null) {
            //added
            Robj_interface_RJiPGIndex index = current.getIndex();
            if(index.isExternalVolume()){
                 mLogger.info("Detected addition in Virtual PG version");
                added.add(current.getIndex());
            }
        } else if (current==null && prior==null) {
            //Both volumes do not exist, this is ok
            return;
        } else {
            //Volumes can not be null here
            if ((current.getNVer()!=prior.getNVer()) ||
                    (current.getNSummaryVer()!=prior.getNSummaryVer())) {
                //change
                Robj_interface_RJiPGIndex curentIndex = current.getIndex();
                Robj_interface_RJiPGIndex priorIndex = prior.getIndex();
                if(curentIndex.isExternalVolume() || priorIndex.isExternalVolume()){
                    mLogger.info("Detected modify in Virtual PG version");
                    modified.add(current.getIndex());
                }
            }
        }
    }

    private void processAddedPGs(ArrayList<Robj_interface_RJiPGIndex> added) {
        ExternalVolumeInfo.addExternalVolumeInfoToCache(added, getSerialNumber());
    }

    private void processModifiedPGs(ArrayList<Robj_interface_RJiPGIndex> modified) {
        ExternalVolumeInfo.modifyCachedExternalVolumeInfo(modified, getSerialNumber());
    }

    private void processRemovedPGs(ArrayList<Robj_interface_RJiPGIndex> removed) {
        ExternalVolumeInfo.removeExternalVolumeInfoFromCache(removed, getSerialNumber());
    }

    
   }
