/*
 * Reacts to a BASIC configuration version change for one storage system by comparing selected
 * child version leaves of the current and previous trees, then refreshing only the cached data
 * whose leaf changed. checkVersionDetails casts each chosen pair of leaves to its specific type
 * and hands it to a Compare method. A Compare method that sees a difference asks the model class
 * to update its cache and report the changes, then publishes them to CacheUpdater as DELETE, ADD
 * or MODIFY callbacks. Cache errors are caught and logged inside each branch.
 */
package com.elbelio.smi.maintenance.cache;

import com.elbelio.smi.cache.AbstractVersionChecker;
import com.elbelio.smi.cache.CacheUpdateType;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.maintenance.common.DKCInfo;
import com.elbelio.smi.maintenance.common.LDEVCapacityInfo;
import com.elbelio.smi.maintenance.common.MPBladeLocation;
import com.elbelio.smi.maintenance.common.PGNumber;
import com.elbelio.smi.maintenance.common.ProgramProductStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_BASICVerAllDKA;
import lanvivan.common.Robj_interface_BASICVerAllLicense;
import lanvivan.common.Robj_interface_BASICVerAllMPPCB;
import lanvivan.common.Robj_interface_BASICVerAllPG;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Cache Manager for Model based information.  Registered with {@link CacheUpdater} to receive notifications of 
 * Cache activity.
 */
public class BasicVersionChecker extends AbstractVersionChecker {
    
    private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);
    
    /**
     * Registers under ConfVerID.BASIC as each instance is built, so no separate registration step
     * is needed.
     */
    protected BasicVersionChecker(String serialNum) {
        super(serialNum);
        // register with the updater who we are so callbacks get made
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }    

    /**
     * Reads slots 1, 6, 7 and 8 as listed below, so each array must hold at least nine leaves;
     * other slots are not examined. When either array is null, only an info message is logged.
     */
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, 
            Robj_interface_VerLeaf[] prevChildren) {
        /*
         * [0] : ALLMIF(0);
         * [1] : ALLPGNumber(1);
         * [2] : LDEVCapaInfo(2);
         * [3] : DISK(3),
         * [4] : PROGRAM(4),
         * [5] : ALERT(5),
         * [6] : ALLLincense(6), 
         * [7] : ALLDKARMessage(7)
         * [8] : ALLMPPCBMessage(8)
         */
        // if either are null don't do anything and report this
        if(! (currentChildren == null | prevChildren == null)) {
            // Branches run in the order PG, DKA, MPPCB, License, each in its own try, so a failed
            // cast is logged and the remaining branches still run.
            try {
                CompareAllPGBranch((Robj_interface_BASICVerAllPG)currentChildren[1],
                        (Robj_interface_BASICVerAllPG)prevChildren[1]);
            } catch (ClassCastException cce) {
                mLogger.log(Level.SEVERE, "Cast VerLeaf to BASICVerAllPG failed: " + cce, cce);
            }
            try {
                // Casting a null leaf succeeds, so an absent DKA leaf reaches CompareDKABranch as
                // null, which it treats as added or removed.
                CompareDKABranch((Robj_interface_BASICVerAllDKA)currentChildren[7],
                        (Robj_interface_BASICVerAllDKA)prevChildren[7]);
            } catch (ClassCastException cce) {
                mLogger.log(Level.SEVERE, "Cast VerLeaf to BASICVerAllDKA failed: " + cce, cce);
            }
            try {
                CompareMPPCBBranch((Robj_interface_BASICVerAllMPPCB)currentChildren[8],
                        (Robj_interface_BASICVerAllMPPCB)prevChildren[8]);
            } catch (ClassCastException cce) {
                mLogger.log(Level.SEVERE, "Cast VerLeaf to BASICVerAllMPPCB failed: " + cce, cce);
            }
            try {
                CompareLicenseBranch((Robj_interface_BASICVerAllLicense)currentChildren[6],
                        (Robj_interface_BASICVerAllLicense)prevChildren[6]);
            } catch (ClassCastException cce) {
                mLogger.log(Level.SEVERE, "Cast VerLeaf to BASICVerAllLicense failed: " + cce, cce);
            }
        } else {
            mLogger.info("VerLeaf can not be null, current: " + currentChildren +
                    ", prior: " + prevChildren);
        }
            
    }
    
    /**
     * A change in either the version or the summary version triggers both refreshes; e.g. versions
     * 5 and 5 with summary versions 2 and 3 still update. PGNumber is refreshed before LDEV
     * capacity.
     */
    private void CompareAllPGBranch(Robj_interface_BASICVerAllPG current, Robj_interface_BASICVerAllPG prior) {
        if(!(current.getNVer() == prior.getNVer() && 
                current.getNSummaryVer() == prior.getNSummaryVer())) {
            // update PGNumber and LDEVCapacityInfo
            updatePGNumber();
            updateLDEVCapacityInfo();
        }
    }

    /**
     * Picks at most one case and so sends at most one callback: a vanished leaf sends DELETE with
     * the info read before refresh, a new leaf sends ADD with the info read after refresh, and a
     * version change such as 3 to 4 sends MODIFY with what getDKCInfo returned before refresh.
     * Equal versions or two null leaves do nothing.
     */
    private void CompareDKABranch(Robj_interface_BASICVerAllDKA current, Robj_interface_BASICVerAllDKA prior) {
        // update DKCInfo
        try {
            DKCInfo removed = null;
            DKCInfo added = null;
            DKCInfo modified = null;
            if(current == null && prior != null) {
                removed = DKCInfo.getDKCInfo();
                DKCInfo.refresh();
            } else if (current != null && prior == null) {
                DKCInfo.refresh();
                added = DKCInfo.getDKCInfo();
            } else if(current != null && current.getNVer() != prior.getNVer()) {
                modified = DKCInfo.getDKCInfo();
                DKCInfo.refresh();
            }
            if(removed != null) { 
                CacheUpdater.doCallback(getSerialNumber(),
                    CacheUpdateType.DELETE,
                    CacheUpdater.CallBackType.DKAINFO,
                    new DKCInfo[] {removed});
            }
            if(added != null) { 
                CacheUpdater.doCallback(getSerialNumber(),
                    CacheUpdateType.ADD,
                    CacheUpdater.CallBackType.DKAINFO,
                    new DKCInfo[] {added});
            }
            if(modified != null) { 
                CacheUpdater.doCallback(getSerialNumber(),
                    CacheUpdateType.MODIFY,
                    CacheUpdater.CallBackType.DKAINFO,
                    new DKCInfo[] {modified});
            }            
        } catch (WBEMException we ) {
            mLogger.log(Level.SEVERE, "Exception updating DKCInfo: " + we, we);
        }
    }
    
    /**
     * Only the leaf version is compared; changes are published as DELETE then ADD, with no MODIFY
     * callback.
     */
    private void CompareLicenseBranch(Robj_interface_BASICVerAllLicense current,
            Robj_interface_BASICVerAllLicense prior) {
        if(current.getNVer() != prior.getNVer()) {
            mLogger.info("Maintenance: Change detected in License version");
            List<ProgramProductStatus> added = new ArrayList<ProgramProductStatus>();
            List<ProgramProductStatus> removed = new ArrayList<ProgramProductStatus>();
            try{
                ProgramProductStatus.modifyCachedProgramProductStatus(added, removed, getSerialNumber());
                CacheUpdater.doCallback(
                        getSerialNumber(), 
                        CacheUpdateType.DELETE, 
                        CacheUpdater.CallBackType.LICENSE, 
                        (Serializable[])removed.toArray(new ProgramProductStatus[removed.size()]));
                // Clearing the list after the call does not affect the array already handed to the
                // callback, which toArray filled separately.
                removed.clear();
                removed = null;
                CacheUpdater.doCallback(
                        getSerialNumber(), 
                        CacheUpdateType.ADD, 
                        CacheUpdater.CallBackType.LICENSE, 
                        (Serializable[])added.toArray(new ProgramProductStatus[added.size()]));
                added.clear();
                added = null;
            } catch (WBEMException we) {
                mLogger.log(Level.SEVERE, "Excpetion occurred trying to update CacheInfoData: " + we, we);
            }
        }        
    }

    /**
     * A version change in the MPPCB leaf rebuilds the cached MPBladeLocation entries and publishes
     * removals before additions.
     */
    private void CompareMPPCBBranch(Robj_interface_BASICVerAllMPPCB current, 
            Robj_interface_BASICVerAllMPPCB prior) {
        if(current.getNVer() != prior.getNVer()) {
            // see if the MP blade count has changed
            try {
                List<MPBladeLocation> added = new ArrayList<MPBladeLocation>();
                List<MPBladeLocation> removed = new ArrayList<MPBladeLocation>();
                MPBladeLocation.modifyCachedCacheInfoData(added, removed, getSerialNumber());
                CacheUpdater.doCallback(
                        getSerialNumber(), 
                        CacheUpdateType.DELETE, 
                        CacheUpdater.CallBackType.MPPCB, 
                        (Serializable[])removed.toArray(new MPBladeLocation[removed.size()]));
                removed.clear();
                removed = null;
                CacheUpdater.doCallback(
                        getSerialNumber(), 
                        CacheUpdateType.ADD, 
                        CacheUpdater.CallBackType.MPPCB, 
                        (Serializable[])added.toArray(new MPBladeLocation[added.size()]));
                added.clear();
                added = null;
            } catch (WBEMException we) {
                mLogger.log(Level.SEVERE, "Excpetion occurred trying to update MPBladeLocation: " + we, we);
            }                    
        }
    }

    /**
     * Publishes whatever the model reports as modified in a single MODIFY callback, a zero-length
     * array when nothing changed.
     */
    private void updateLDEVCapacityInfo() {
        try {
            List<LDEVCapacityInfo> modified = new ArrayList<LDEVCapacityInfo>();
            LDEVCapacityInfo.modifyCachedCapacityInfo(modified, getSerialNumber());
            CacheUpdater.doCallback(
                    getSerialNumber(), 
                    CacheUpdateType.MODIFY, 
                    CacheUpdater.CallBackType.LDEVCAPA, 
                    (Serializable[])modified.toArray(new LDEVCapacityInfo[modified.size()]));
            modified.clear();
            modified = null;
        } catch (WBEMException we) {
            mLogger.log(Level.SEVERE, "Excpetion occurred trying to update PGNumber: " + we, we);
        }    
    }

    /**
     * PGNumber changes are published as DELETE then ADD; each callback is made even with an empty
     * list.
     */
    private void updatePGNumber() {
        try {
            List<PGNumber> added = new ArrayList<PGNumber>();
            List<PGNumber> removed = new ArrayList<PGNumber>();
            PGNumber.modifyCachedPGNumber(added, removed, getSerialNumber());
            CacheUpdater.doCallback(
                    getSerialNumber(), 
                    CacheUpdateType.DELETE, 
                    CacheUpdater.CallBackType.PGNUMBER, 
                    (Serializable[])removed.toArray(new PGNumber[removed.size()]));
            removed.clear();
            removed = null;
            CacheUpdater.doCallback(
                    getSerialNumber(), 
                    CacheUpdateType.ADD, 
                    CacheUpdater.CallBackType.PGNUMBER, 
                    (Serializable[])added.toArray(new PGNumber[added.size()]));
            added.clear();
            added = null;
        } catch (WBEMException we) {
            mLogger.log(Level.SEVERE, "Excpetion occurred trying to update PGNumber: " + we, we);
        }        
    }    
}
