/*
 * Refreshes the cached CacheInfoData and PRMClass entries for one storage system whenever the
 * CACHE configuration version changes. The constructor registers the checker with CacheUpdater
 * under ConfVerID.CACHE. checkVersionDetails always runs both updates, CacheInfoData first. Each
 * update asks its model class to fill added and removed lists, then publishes them as a DELETE
 * callback followed by an ADD callback.
 */
package com.elbelio.smi.maintenance.cache;

import com.elbelio.smi.cache.AbstractVersionChecker;
import com.elbelio.smi.cache.CacheUpdateType;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.maintenance.common.CacheInfoData;
import com.elbelio.smi.maintenance.common.PRMClass;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_VerLeaf;

public class CacheVersionChecker extends AbstractVersionChecker {
    private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);    
    
    /**
     * Registers under ConfVerID.CACHE as each instance is built.
     */
    protected CacheVersionChecker(String serialNumber) {
        super(serialNumber);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.CACHE, this);
    }     
    
    /**
     * Both leaf arrays are ignored, so nulls are accepted, and both updates run on every call;
     * each catches its own WBEMException, so a failure refreshing CacheInfoData still lets
     * PRMClass refresh.
     */
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
            Robj_interface_VerLeaf[] prevChildren) {
        updateCachedInfo();
        updatePRMClass();
    }
    
    private void updateCachedInfo() {
        LinkedList<CacheInfoData> added = new LinkedList<CacheInfoData>();
        LinkedList<CacheInfoData> removed = new LinkedList<CacheInfoData>();
        try{
            CacheInfoData.modifyCachedCacheInfoData(added, removed, getSerialNumber());
            // Removals are published before additions, and each callback is made even when its
            // list is empty.
            CacheUpdater.doCallback(
                    getSerialNumber(), 
                    CacheUpdateType.DELETE, 
                    CacheUpdater.CallBackType.CACHEINFODATA, 
                    (Serializable[])removed.toArray(new CacheInfoData[removed.size()]));
            removed.clear();
            removed = null;
            CacheUpdater.doCallback(
                    getSerialNumber(), 
                    CacheUpdateType.ADD, 
                    CacheUpdater.CallBackType.CACHEINFODATA, 
                    (Serializable[])added.toArray(new CacheInfoData[added.size()]));
            added.clear();
            added = null;
        } catch (WBEMException we) {
            mLogger.log(Level.SEVERE, "Excpetion occurred trying to update CacheInfoData: " + we, we);
        }        
    }
    
    private void updatePRMClass() {
        LinkedList<PRMClass> added = new LinkedList<PRMClass>();
        LinkedList<PRMClass> removed = new LinkedList<PRMClass>();
        try {
            // Same DELETE-then-ADD sequence as updateCachedInfo, applied to PRMClass entries.
            PRMClass.modifyCachedPRMClass(added, removed, getSerialNumber());
            CacheUpdater.doCallback(
                    getSerialNumber(), 
                    CacheUpdateType.DELETE, 
                    CacheUpdater.CallBackType.PRMCLASS, 
                    (Serializable[])removed.toArray(new PRMClass[removed.size()]));
            removed.clear();
            removed = null;
            CacheUpdater.doCallback(
                    getSerialNumber(), 
                    CacheUpdateType.ADD, 
                    CacheUpdater.CallBackType.PRMCLASS, 
                    (Serializable[])added.toArray(new PRMClass[added.size()]));
            added.clear();
            added = null;
        } catch (WBEMException we) {
            mLogger.log(Level.SEVERE, "Excpetion occurred trying to update CacheInfoData: " + we, we);
        }        
    }
}
