/*
 * Refreshes the cached resource group information for one storage system whenever the RESOURCEGRP
 * configuration-version check runs, and registers itself under that id at construction.
 * ResourceGroupInfo compares the cache with the backend and fills added, modified and removed
 * lists. These are announced through CacheUpdater callbacks in the order delete, add, modify.
 */
package com.elbelio.smi.maintenance.cache;

import com.elbelio.smi.cache.AbstractVersionChecker;
import com.elbelio.smi.cache.CacheUpdateType;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.maintenance.common.ResourceGroupInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_VerLeaf;

public class ResourceGroupInfoVersionChecker extends AbstractVersionChecker {

    private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

    protected ResourceGroupInfoVersionChecker(String serialNumber) {
        super(serialNumber);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.RESOURCEGRP, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        try {
            mLogger.info("Checking ResourceGroupInfo version");
            ArrayList<ResourceGroupInfo> added = new ArrayList<ResourceGroupInfo>();
            ArrayList<ResourceGroupInfo> modified = new ArrayList<ResourceGroupInfo>();
            ArrayList<ResourceGroupInfo> removed = new ArrayList<ResourceGroupInfo>();
            // The version-tree children are not used, and the comparison works from the serial
            // number alone. Each list becomes an array even when empty, so all three callbacks are
            // invoked on every pass that gets this far.
            ResourceGroupInfo.compareCachedResourceGroup2Backend(added, modified, removed, getSerialNumber());
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE,
                    CacheUpdater.CallBackType.RESOURCEGRP,
                    (Serializable[]) removed.toArray(new ResourceGroupInfo[removed.size()]));
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD,
                    CacheUpdater.CallBackType.RESOURCEGRP,
                    (Serializable[]) added.toArray(new ResourceGroupInfo[added.size()]));
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY,
                    CacheUpdater.CallBackType.RESOURCEGRP,
                    (Serializable[]) modified.toArray(new ResourceGroupInfo[modified.size()]));
        } catch (Throwable t) {
            // Catching Throwable keeps any failure, Errors included, inside the checker. A failure
            // partway through leaves the later callbacks unsent.
            mLogger.log(Level.SEVERE, "Unexpected exception updating ResourceGroupInfo cache: " + t, t);
        }

    }
}
