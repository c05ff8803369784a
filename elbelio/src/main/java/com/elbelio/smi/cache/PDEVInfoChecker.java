package com.elbelio.smi.cache;

import com.elbelio.smi.common.PDEVInfo;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_BASICVerAllPG;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Version checker to check for PDEVInfo and PDEVInfoEntry changes/updates.
 */
public class PDEVInfoChecker extends AbstractVersionChecker {

    private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

    protected PDEVInfoChecker(String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }

    /**
     * Version checker to check for PDEVInfo and PDEVInfoEntry changes/updates.<br>
     * 
     * If any update occurs to the PDEVInfo branch in the Cache the entire PDEVInfo and PDEVInfoEntry
     * classes get updated, and a notification that the classes have been modified is sent.
     */
    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
                    Robj_interface_VerLeaf[] prevChildren) {
        // Only slot 1 is read, and it must be a Robj_interface_BASICVerAllPG or the cast throws
        // ClassCastException. A null slot passes the cast and then fails with a
        // NullPointerException in the comparison.
        Robj_interface_BASICVerAllPG allPG = (Robj_interface_BASICVerAllPG) currentChildren[1], prevAllPG = (Robj_interface_BASICVerAllPG) prevChildren[1];

        CompareAllPGBranch(allPG, prevAllPG);

    }

    /**
     * A change in either NVer or the summary version triggers a full PDEVInfo refresh. No narrower
     * diff is made at this level.
     */
    private void CompareAllPGBranch(Robj_interface_BASICVerAllPG Current, Robj_interface_BASICVerAllPG Prior) {
        // if any difference then treat just as modified...

        if (Current.getNVer() != Prior.getNVer() ||
                        Current.getNSummaryVer() != Prior.getNSummaryVer())
            updatePDEVInfo();
    }

    /**
     * Updates PDEVInfo branch in the Cache
     */
    private void updatePDEVInfo() {
        try {
            // The PDEVInfo modify notification is always sent before the entries are diffed.
            PDEVInfo m_Info = PDEVInfo.modifyCachedPDEVInfoClass(getSerialNumber());
            // Update PDEVInfo, Send modify...

            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PDEVINFO,
                            new PDEVInfo[]{m_Info});

            m_Info = null;
            LinkedList<PDEVInfoEntry> added = new LinkedList<PDEVInfoEntry>();
            LinkedList<PDEVInfoEntry> modify = new LinkedList<PDEVInfoEntry>();
            LinkedList<PDEVInfoEntry> remove = new LinkedList<PDEVInfoEntry>();
            // Arguments go in the order added, modify, remove, unlike the nickname calls. The
            // callbacks below go delete, add, modify and are sent even when a list is empty.
            PDEVInfoEntry.updateCachedEntries(added, modify, remove, getSerialNumber());

            // send delete notification
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.PDEVINFOENTRY,
                            remove.toArray(new PDEVInfoEntry[remove.size()]));

            // send add notification
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.PDEVINFOENTRY,
                            added.toArray(new PDEVInfoEntry[added.size()]));

            // send modify notification
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PDEVINFOENTRY,
                            modify.toArray(new PDEVInfoEntry[modify.size()]));
        } catch (WBEMException we) {
            // The exception is logged and swallowed. If it happens after the PDEVInfo callback, no
            // entry notifications follow.
            mLogger.log(Level.SEVERE, "Excpetion occurred trying to update PDEVInfo: " + we, we);
        }
    }
}
