/*
 * Keeps the cached AuthUserInfoFCSP entries for one storage system in step with the backend when
 * the FCSP configuration version changes. Construction registers the checker with CacheUpdater
 * under ConfVerID.FCSP. Each checkVersionDetails call ignores the version leaves and asks
 * AuthUserInfoFCSP to diff cache against backend into added, modified and removed lists. It then
 * publishes those lists as DELETE, ADD and MODIFY callbacks.
 */
package com.elbelio.smi.maintenance.cache;

import com.elbelio.smi.cache.AbstractVersionChecker;
import com.elbelio.smi.cache.CacheUpdateType;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.maintenance.common.AuthUserInfoFCSP;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_VerLeaf;

public class AuthUserInfoFCSPVersionChecker extends AbstractVersionChecker {

    private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);
    
    protected AuthUserInfoFCSPVersionChecker(String serialNum) {
        super(serialNum);
        // Registration in the constructor puts each instance under ConfVerID.FCSP as soon as it is
        // built.
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.FCSP, this);
    }    
    
    
    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.AbstractVersionChecker#checkVersionDetails(lanvivan.common.Robj_interface_VerLeaf[], lanvivan.common.Robj_interface_VerLeaf[])
     */
    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
            Robj_interface_VerLeaf[] prevChildren) {
        // Any Throwable is logged and swallowed, so callers never see a failure; an exception from
        // compareCachedBackend skips all callbacks, and one from a callback skips those after it.
        try {
            mLogger.info("Checking AuthUserInfoFCSP version");
            ArrayList<AuthUserInfoFCSP> added = new ArrayList<AuthUserInfoFCSP>();
            ArrayList<AuthUserInfoFCSP> modified = new ArrayList<AuthUserInfoFCSP>(); 
            ArrayList<AuthUserInfoFCSP> removed = new ArrayList<AuthUserInfoFCSP>();
            AuthUserInfoFCSP.compareCachedBackend(added, modified, removed, getSerialNumber());
            // Deletions go out first, then additions, then modifications; each callback is made
            // even when its list is empty, with a zero-length array.
            CacheUpdater.doCallback(
                    getSerialNumber(), 
                    CacheUpdateType.DELETE, 
                    CacheUpdater.CallBackType.FCSP, 
                    (Serializable[])removed.toArray(new AuthUserInfoFCSP[removed.size()]));
            CacheUpdater.doCallback(
                    getSerialNumber(), 
                    CacheUpdateType.ADD, 
                    CacheUpdater.CallBackType.FCSP, 
                    (Serializable[])added.toArray(new AuthUserInfoFCSP[added.size()]));
            CacheUpdater.doCallback(
                    getSerialNumber(), 
                    CacheUpdateType.MODIFY, 
                    CacheUpdater.CallBackType.FCSP, 
                    (Serializable[])modified.toArray(new AuthUserInfoFCSP[modified.size()]));
        }  catch (Throwable t) {
            mLogger.log(Level.SEVERE, "Unexpected exception updating AuthUserInfoFCSP cache: " + t, t);
        }
    }
}
