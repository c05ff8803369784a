/*
 * Refreshes the cached LDEV and pool nicknames for one storage serial number and reports the
 * differences through CacheUpdater callbacks. The constructor registers the instance under the
 * NICKNAME configuration ID, so CacheUpdater can call checkVersionDetails with the current and
 * prior version leaves. The LDEV branch always refreshes, while the pool branch refreshes only
 * when its leaf version changed. In each branch the refresh fills three lists, and any non-empty
 * list is then sent as a modify, a delete and an add notification, in that order.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.ProviderConstants;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Version checker to check LDev and Pool Nicknames for update notification.
 */
public class NicknameVersionChecker extends AbstractVersionChecker {

    private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

    protected NicknameVersionChecker(String serialNum) {
        super(serialNum);
        // Registering here makes the checker active as soon as it is constructed, with no separate
        // setup call.
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.NICKNAME, this);
    }

    /**
     * Method to detect any changes in the LDEV Nickname branch into the Cache
     */
    private void checkLDevVersionDetails(Robj_interface_VerLeaf currentChildren,
                    Robj_interface_VerLeaf prevChildren) {
        // Both leaves are required, and a missing one is only logged at info level and skips the
        // LDEV refresh entirely. Unlike the pool branch, the leaf versions are not compared here,
        // so every call with two non-null leaves refreshes LDEV nicknames.
        if (currentChildren == null || prevChildren == null) {
            mLogger.info("VerLeaf can not be null, current: " + currentChildren + ", prior: " + prevChildren);
            return;
        }

        LinkedList<LDevNickname> added = new LinkedList<LDevNickname>();
        LinkedList<LDevNickname> remove = new LinkedList<LDevNickname>();
        LinkedList<LDevNickname> modify = new LinkedList<LDevNickname>();
        try {
            // The three lists are passed in empty and read afterwards, so this call is what fills
            // them with the changed nicknames for this serial number.
            LDevNickname.modifyCachedNickename(added, remove, modify, getSerialNumber());

            // An empty list sends no callback, so an unchanged cache produces no notifications.
            if (!modify.isEmpty()) {
                // send modify notification
                CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEVNICKNAME,
                                modify.toArray(new LDevNickname[modify.size()]));
                modify = null;
            }

            if (!remove.isEmpty()) {
                // send delete notification
                CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.LDEVNICKNAME,
                                remove.toArray(new LDevNickname[remove.size()]));
                remove = null;
            }

            if (!added.isEmpty()) {
                // send add notification
                CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEVNICKNAME,
                                added.toArray(new LDevNickname[added.size()]));
                added = null;
            }
        } catch (WBEMException we) {
            // Any WBEMException in the try block ends the branch here, so notifications not yet
            // sent for this branch are skipped and the caller is not told.
            mLogger.log(Level.SEVERE, "Excpetion occurred trying to update LDEV Nicknames: " + we, we);
        }
    }

    /**
     * Method to detect any changes in the Pool Nickname branch into the Cache
     */
    private void checkPoolVersionDetails(Robj_interface_VerLeaf currentChildren,
                    Robj_interface_VerLeaf prevChildren) {
        if (currentChildren == null || prevChildren == null) {
            mLogger.info("VerLeaf can not be null, current: " + currentChildren + ", prior: " + prevChildren);
            return;
        }

        // Only the nVer values are compared, for example prior 5 and current 6 triggers a refresh,
        // while equal values do nothing.
        if (currentChildren.getNVer() != prevChildren.getNVer()) {
            LinkedList<PoolNickname> added = new LinkedList<PoolNickname>();
            LinkedList<PoolNickname> remove = new LinkedList<PoolNickname>();
            LinkedList<PoolNickname> modify = new LinkedList<PoolNickname>();

            try {
                // Works like the LDEV refresh, filling the lists for pool nicknames of this serial
                // number.
                PoolNickname.modifyCachedNickename(added, remove, modify, getSerialNumber());

                if (!modify.isEmpty()) {
                    // send modify notification
                    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.POOLNICKNAME,
                                    modify.toArray(new PoolNickname[modify.size()]));
                    modify = null;
                }

                if (!remove.isEmpty()) {
                    // send delete notification
                    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.POOLNICKNAME,
                                    remove.toArray(new PoolNickname[remove.size()]));
                    remove = null;
                }

                if (!added.isEmpty()) {
                    // send add notification
                    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.POOLNICKNAME,
                                    added.toArray(new PoolNickname[added.size()]));
                    added = null;
                }
            } catch (WBEMException we) {
                mLogger.log(Level.SEVERE, "Excpetion occurred trying to update Pool Nicknames: " + we, we);
            }
        }
    }

    /**
     * Version checker to check LDev and Pool Nicknames for update notification.<br>
     * 
     * LDev and Pool Nicknames are checked for updates. Pools are only checked when the version
     * of the Pool branch differs.
     */
    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
                    Robj_interface_VerLeaf[] prevChildren) {

        // Both arrays need at least two elements, with the LDEV leaf at index 0 and the pool leaf
        // at index 1. Shorter arrays throw before or between the branches.
        checkLDevVersionDetails(currentChildren[0], prevChildren[0]);
        // Runs after the LDEV branch, so pool notifications always follow any LDEV notifications
        // from the same call.
        checkPoolVersionDetails(currentChildren[1], prevChildren[1]);

    }
}
