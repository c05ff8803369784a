/*
 * Detects LDEV configuration changes for one serial number by comparing the current and previous
 * version trees, and reports the affected device numbers through CacheUpdater callbacks. The
 * constructor registers the checker under the BASIC configuration version ID, and
 * checkVersionDetails treats the first child leaf on each side as the all-LDEV node.
 * CompareAllLDEVBranch collects CUs whose branch appeared, vanished or changed version, passes
 * them to DeviceNumber.modifyCachedDNs with three empty lists that are read afterwards, and fires
 * DELETE, MODIFY and ADD callbacks in that order. The static helpers and per-LDEV comparers work
 * on queues of {CU, LDEV} Short pairs, which processAffectedDNs drains.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_BASICVerAllLDEV;
import lanvivan.common.Robj_interface_BASICVerLDEV;
import lanvivan.common.Robj_interface_BASICVerLDEVPerCU;
import lanvivan.common.Robj_interface_VerLeaf;

public class LDEVBranchChecker extends AbstractVersionChecker {
    private static final Logger					mLogger	            = Logger.getLogger(ProviderConstants.cacheLoggerName);

    /**
     * Queues a {cu, ldev} pair at the tail of the list; LinkedList.offer always returns true, so
     * the result is true. The three add helpers differ only in which list the caller passes.
     */
    protected static boolean addAddedDN2List(short cu, short ldev, LinkedList<Short[]> addedDNs) {
        boolean ret = false;
        Short[] modified = new Short[2];
        modified[0] = Short.valueOf(cu);
        modified[1] = Short.valueOf(ldev);
        ret = addedDNs.offer(modified);

        return ret;
    }

    /**
     * Same pair building as addAddedDN2List, used for the modified queue.
     */
    protected static boolean addModifiedDN2List(short cu, short ldev, LinkedList<Short[]> modifiedDNs) {
        boolean ret = false;
        Short[] modified = new Short[2];
        modified[0] = Short.valueOf(cu);
        modified[1] = Short.valueOf(ldev);
        ret = modifiedDNs.offer(modified);

        return ret;
    }

    /**
     * Same pair building as addAddedDN2List, used for the removed queue.
     */
    protected static boolean addRemovedDN2List(short cu, short ldev, LinkedList<Short[]> removedDNs) {
        boolean ret = false;
        Short[] modified = new Short[2];
        modified[0] = Short.valueOf(cu);
        modified[1] = Short.valueOf(ldev);
        ret = removedDNs.offer(modified);

        return ret;
    }

    /**
     * Converts the queued pairs with DeviceNumber.add2CachedDNs and reports them with an ADD
     * callback; any throwable is logged, and the queue is emptied in every case so its entries are
     * not handled again.
     */
    private static void processAddedDN(LinkedList<Short[]> addedDNs, String serialNum) {
        try {
            if (!addedDNs.isEmpty()) {
                DeviceNumber[] dns = DeviceNumber.add2CachedDNs(addedDNs, serialNum);
                CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEV, dns);
            }
        } catch (Throwable t) {
            mLogger.log(Level.SEVERE, "Exception occurred trying to add DNs to cache.", t);
        } finally {
            addedDNs.clear();
        }
    }

    /**
     * Handles removals before additions and modifications, and skips a null or empty list.
     * processRemovedDN catches only WBEMException, so another throwable from it skips the added
     * and modified steps and leaves those lists filled, while its own list is still cleared.
     */
    protected static void processAffectedDNs(LinkedList<Short[]> addedDNs, LinkedList<Short[]> modifiedDNs,
            LinkedList<Short[]> removedDNs, String serialNum) {
        if (removedDNs != null && removedDNs.size() > 0) {
            processRemovedDN(removedDNs, serialNum);
        }
        if (addedDNs != null && addedDNs.size() > 0) {
            processAddedDN(addedDNs, serialNum);
        }
        if (modifiedDNs != null && modifiedDNs.size() > 0) {
            processModifiedDN(modifiedDNs, serialNum);
        }
    }

    /**
     * No empty check here, since processAffectedDNs calls it only with a non-empty list; any
     * throwable is logged and the list is cleared.
     */
    private static void processModifiedDN(LinkedList<Short[]> modifiedDNs, String serialNum) {
        try {
            DeviceNumber[] dns = DeviceNumber.modifyCachedDN(modifiedDNs, serialNum);
            CacheUpdater.doCallback(serialNum, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEV, dns);
        } catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Exception occurred trying modify DNs in cache.", e);
        } finally {
            modifiedDNs.clear();
        }
    }

    private static void processRemovedDN(LinkedList<Short[]> removedDNs, String serialNum) {
        try {
            DeviceNumber[] dns = DeviceNumber.removeDNsFromCache(removedDNs, serialNum);
            CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.LDEV, dns);
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "Exception occurred trying remove DNs from cache.", e);
        } finally {
            removedDNs.clear();
        }
    }
    
    /**
     * The constructor registers each new instance with CacheUpdater under the BASIC version ID.
     */
    public LDEVBranchChecker(String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        // Only element 0 of each array is used, and both are cast to the all-LDEV type; an empty
        // array or a different leaf type throws.
        CompareAllLDEVBranch((Robj_interface_BASICVerAllLDEV) currentChildren[0], (Robj_interface_BASICVerAllLDEV) prevChildren[0]);
    }
    
    private void CompareAllLDEVBranch(Robj_interface_BASICVerAllLDEV current, Robj_interface_BASICVerAllLDEV prior) {
    	boolean oldStyle = false;

        // These lists start empty; if no CU changed they stay empty, and the three callbacks below
        // still run with empty arrays.
        List<DeviceNumber> addedDNs = new ArrayList<DeviceNumber>();
        List<DeviceNumber> modifiedDNs = new ArrayList<DeviceNumber>();
        List<DeviceNumber> removedDNs = new ArrayList<DeviceNumber>();

        // Entries are Short arrays, which HashSet compares by identity, but each CU index is
        // visited only once, so no CU is entered twice.
        HashSet<Short[]>    list = new HashSet<Short[]>();

        Robj_interface_BASICVerLDEVPerCU[] currentLDEVBranches = (Robj_interface_BASICVerLDEVPerCU[]) current.getObjChildren();
        Robj_interface_BASICVerLDEVPerCU[] prevLDEVBranches = (Robj_interface_BASICVerLDEVPerCU[]) prior.getObjChildren();

        // Both arrays are indexed with the current array's length, so the previous array must be
        // at least as long.
        for (short cuIndex = 0; cuIndex < currentLDEVBranches.length; cuIndex++) {

            if (currentLDEVBranches[cuIndex] == null && prevLDEVBranches[cuIndex] == null) {
                // CU absent in both versions, nothing to compare
            } else if (currentLDEVBranches[cuIndex] != null && prevLDEVBranches[cuIndex] == null) {
                mLogger.info("CU " + cuIndex + " has had LDEVs added");
                // A CU-level entry pairs the CU index with -1 instead of an LDEV index; for
                // example, CU 3 present now but absent before adds {3, -1}.
                list.add(new Short[] {cuIndex, (short) -1});
            } else if (currentLDEVBranches[cuIndex] == null && prevLDEVBranches[cuIndex] != null) {
                mLogger.info("CU " + cuIndex + " has had LDEVs removed");
                list.add(new Short[] {cuIndex, (short) -1});
            } else {
                // For a CU present in both versions, a difference in either NVer or NSummaryVer
                // marks it; equal values leave it out of the set.
                if (currentLDEVBranches[cuIndex].getNVer() != prevLDEVBranches[cuIndex].getNVer()
                        || currentLDEVBranches[cuIndex].getNSummaryVer() != prevLDEVBranches[cuIndex].getNSummaryVer()) {
                    mLogger.info("Detected change in CU - " + cuIndex);
                    list.add(new Short[] {cuIndex, (short) -1});
                }
            }
        }

        if (!list.isEmpty())
            DeviceNumber.modifyCachedDNs(list, addedDNs, modifiedDNs, removedDNs, getSerialNumber());

        // Callbacks run in DELETE, MODIFY, ADD order, each with an array sized exactly to its
        // list.
        CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.LDEV, removedDNs.toArray(new DeviceNumber[removedDNs.size()]));
        CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEV, modifiedDNs.toArray(new DeviceNumber[modifiedDNs.size()]));
        CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEV, addedDNs.toArray(new DeviceNumber[addedDNs.size()]));
    }

    /**
     * Compares LDEV slots index by index: present only before is queued as removed, present only
     * now as added, and present in both with differing NVer as modified. For example, slot 5 null
     * now but set before queues {cuIndex, 5} as removed. The previous array must be at least as
     * long as the current one.
     */
    private void CompareLDEV(short cuIndex, Robj_interface_BASICVerLDEV[] currentLDEVs,
            Robj_interface_BASICVerLDEV[] prevLDEVs, LinkedList<Short[]> addedDNs, LinkedList<Short[]> modifiedDNs,
            LinkedList<Short[]> removedDNs) {
        for (short ldevIndex = 0; ldevIndex < currentLDEVs.length; ldevIndex++) {
            if (currentLDEVs[ldevIndex] == null && prevLDEVs[ldevIndex] == null) {
                continue;
            } else {
                if (currentLDEVs[ldevIndex] == null && prevLDEVs[ldevIndex] != null) {
                    mLogger.info("Detected removal of CU:LDEV" + cuIndex + ":" + ldevIndex);
                    addRemovedDN2List(cuIndex, ldevIndex, removedDNs);
                } else if (currentLDEVs[ldevIndex] != null && prevLDEVs[ldevIndex] == null) {
                    mLogger.info("Detected addition CU:LDEV" + cuIndex + ":" + ldevIndex);
                    addAddedDN2List(cuIndex, ldevIndex, addedDNs);
                } else {
                    if (currentLDEVs[ldevIndex].getNVer() != prevLDEVs[ldevIndex].getNVer()) {
                        mLogger.info("Detected possible change in CU:LDEV" + cuIndex + ":" + ldevIndex);
                        addModifiedDN2List(cuIndex, ldevIndex, modifiedDNs);
                    }
                }
            }
        }
    }

    /**
     * Handles one CU: a newly present CU is queued as added with -1 and returns at once, a
     * vanished CU is queued as removed with -1, and a CU whose NVer or NSummaryVer changed is
     * compared LDEV by LDEV. When both are null, nothing is done.
     */
    private void CompareLDEVPerCU(short cuIndex, Robj_interface_BASICVerLDEVPerCU ldevPerCU,
            Robj_interface_BASICVerLDEVPerCU prevLDEVPerCU, LinkedList<Short[]> addedDNs, LinkedList<Short[]> modifiedDNs,
            LinkedList<Short[]> removedDNs) {
        try {
            if ((ldevPerCU != null) || (prevLDEVPerCU != null)) {
                if ((ldevPerCU != null) && (prevLDEVPerCU == null)) {
                    mLogger.info("CU " + cuIndex + " has had LDEVs added");
                    addAddedDN2List(cuIndex, (short)-1, addedDNs);
                    return;
                } else if ((ldevPerCU == null) && (prevLDEVPerCU != null)) {
                    mLogger.info("CU " + cuIndex + " has had LDEVs removed");
                    addRemovedDN2List(cuIndex, (short) -1, removedDNs);
                } else if (ldevPerCU.getNVer() != prevLDEVPerCU.getNVer()
                        || ldevPerCU.getNSummaryVer() != prevLDEVPerCU.getNSummaryVer()) {
                    mLogger.info("Detected change in CU - " + cuIndex);
                    Robj_interface_VerLeaf[] crLDEVs = ldevPerCU.getObjChildren();
                    Robj_interface_VerLeaf[] prevLDEVs = prevLDEVPerCU.getObjChildren();
                    // The child arrays are cast to the LDEV leaf array type; a ClassCastException,
                    // like any other throwable, is caught below and only logged, so that CU adds
                    // no entries.
                    Robj_interface_BASICVerLDEV[] currentLDEVs = (Robj_interface_BASICVerLDEV[]) crLDEVs;
                    Robj_interface_BASICVerLDEV[] prevLDEVList = (Robj_interface_BASICVerLDEV[]) prevLDEVs;
                    CompareLDEV(cuIndex, currentLDEVs, prevLDEVList, addedDNs, modifiedDNs, removedDNs);
                }
            }
        } catch (Throwable t) {
            mLogger.log(Level.SEVERE, "Error getting modified LDEVs from device: " + t.toString(), t);
        }
    }

}
