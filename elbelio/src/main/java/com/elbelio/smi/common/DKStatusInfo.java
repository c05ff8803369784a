/*
 * Caches DKC and DKU status snapshots per device serial number. Both are fetched from the device's
 * RMI object the first time a serial is requested, and later lookups return the same snapshot
 * without querying again. A failed read of either status is logged and leaves that part null, so
 * callers must handle null from getDKCStatusInfo and getDKUStatusInfo.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DISKgetDKCStatusInfo;
import lanvivan.common.Robj_interface_DISKgetDKUStatusInfo;

public class DKStatusInfo implements Serializable {
    /**
     * Shared by all instances. Entries are added here but never removed.
     */
    private final static Map<String, DKStatusInfo> mDKCInfos = Collections.synchronizedMap(new HashMap<String, DKStatusInfo>());
    private Robj_interface_DISKgetDKCStatusInfo mInfoDKC;
    private Robj_interface_DISKgetDKUStatusInfo mInfoDKU;
    private final String serialNumber;
	private static final long serialVersionUID = 1L;

    /**
     * Resolves the serial through the cache's mapping container, then uses the same cache as the
     * lookup by serial number.
     */
    public static DKStatusInfo getDKStatusInfo(final RMIObjectCache rmiObj) throws WBEMException {
        RMIObjectMapping device = rmiObj.getSMISMappingContainer();
        return getDKStatusInfo(device.getSerialNumber());
    }

    public static DKStatusInfo getDKStatusInfo(String serialNumber) throws WBEMException {
        DKStatusInfo ret = mDKCInfos.get(serialNumber);
        if (null == ret) {
            // The first get avoids the lock on a hit. The second get, under the lock, stops two
            // threads from both building the same serial.
            synchronized(mDKCInfos) {
                ret = mDKCInfos.get(serialNumber);
                if (null != ret) {
                    return ret;
                }
                final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
                // For an unknown serial this returns null and caches nothing, so the next call
                // looks the device up again.
                if (null != device) {
                    ret = new DKStatusInfo(device.getRMIObject());
                    mDKCInfos.put(serialNumber, ret);
                }
            }
        }
        return ret;
    }

    private DKStatusInfo(RMIObjectCache rmiObject) throws WBEMException {
        // The serial-number lookup is the only step here that can throw. Failures in the status
        // reads are caught below.
        serialNumber = rmiObject.getSMISMappingContainer().getSerialNumber();

        try {
            // Each status read has its own try block, so a failure in one does not lose the other.
            mInfoDKC = rmiObject.getDKCStatusInfo();
        } catch (final Exception e1) {
            final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            logger.log(Level.WARNING, "Unable to get DKCStatusInfo", e1);
            mInfoDKC = null;
        }

        try {
            mInfoDKU = rmiObject.getDKUStatusInfo();
        } catch (final Exception e) {
            final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            logger.log(Level.WARNING, "Unable to get DKUStatusInfo", e);
            mInfoDKU = null;
        }
    }

    public Robj_interface_DISKgetDKCStatusInfo getDKCStatusInfo() {
        return mInfoDKC;
    }

    public Robj_interface_DISKgetDKUStatusInfo getDKUStatusInfo() {
        return mInfoDKU;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
