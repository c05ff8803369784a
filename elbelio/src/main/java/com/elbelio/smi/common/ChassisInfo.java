/*
 * Keeps a per-serial-number cache of chassis layout for managed storage devices, and maps blade
 * coordinates to chassis location names. On a cache miss, getChassisInfo resolves the device and
 * runs populateDKCChassis. That method builds the entry under the map's lock and stores it only
 * after getDKCChassisInfo succeeds. getDKCChassisInfo reads the model flags and the MP blade
 * locations to decide which of chassis 0 and 1 exist. Those results drive getDKCIDs,
 * isValidDKCLocation and getChassisLocation. A failure during a build or a refresh removes any
 * entry for that serial, so the next lookup gathers again.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiMpbladeInfo;

public class ChassisInfo {
    static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);
    /**
     * Shared by all threads and keyed by device serial number. The synchronized wrapper guards
     * single calls, while the check-then-build steps also lock the map itself.
     */
    static final Map<String, ChassisInfo> infos = Collections.synchronizedMap(new HashMap<String, ChassisInfo>());

    /**
     * populateDKCChassis logs its errors instead of throwing, so this method throws WBEMException
     * in two cases: when no managed device has the serial, or when the gather attempt still leaves
     * no entry.
     */
    public static ChassisInfo getChassisInfo(String serialNum) throws WBEMException {
        ChassisInfo info = infos.get(serialNum);
        if (null == info) {
            mLogger.log(Level.WARNING, "{0} has no data available, attempting to gather it now", serialNum);
            final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
            if (null == device) {
                throw new WBEMException("No managed device with serial # " + serialNum);
            }
            populateDKCChassis(device);
            // The map is read again because populateDKCChassis returns nothing, and a failed
            // gather shows only as a missing entry.
            info = infos.get(serialNum);
            if (null == info) {
                throw new WBEMException("Unable to get chassis data for " + serialNum);
            }
        }
        return info;
    }

    /**
     * Builds a new entry or refreshes an existing one for the device. Nothing is thrown, so
     * callers detect failure by checking the map afterwards.
     */
    protected static void populateDKCChassis(RMIObjectMapping device) {
        String serialNum;
        try {
            serialNum = device.getSerialNumber();
        } catch (WBEMException we) {
            mLogger.log(Level.SEVERE, "Unable to locate managed device: ", device);
            return;
        }
        ChassisInfo info = null;
        try {
            info = infos.get(serialNum);
            if (null == info) {
                synchronized (infos) {
                    // A second lookup under the lock stops two threads from both building the same
                    // serial.
                    info = infos.get(serialNum);
                    if (null == info) {
                        info = new ChassisInfo(serialNum);
                        info.getDKCChassisInfo(device);
                        // The entry is stored only after getDKCChassisInfo returns, so other
                        // readers never see a half-filled entry.
                        infos.put(serialNum, info);
                    }
                }
            }
            else {
                // The refresh runs outside the map lock, while getDKCChassisInfo locks the entry
                // itself.
                info.getDKCChassisInfo(device);
            }
        } catch (final Throwable t) {
            // Any Throwable, including an Error, drops the serial from the cache, whether it
            // failed during a first build or during a refresh.
            if (null != info) {
                synchronized (infos) {
                    infos.remove(serialNum);
                }
            }
            mLogger.log(Level.SEVERE, "Error populating/updating Chassis info", t);
        }
    }
    private static String DKC0 = "DKC-0";
    private static String DKC1 = "DKC-1";
    /**
     * This is the label used for HM700 devices, and its text equals DKC0.
     */
    private static String DKC  = "DKC-0";
    
    /**
     * Starts empty, so isValidDKCLocation returns false until a gather succeeds.
     */
    private String[]        dkcIDs      = new String[0];
    private boolean         hasDKC0     = false;
    private boolean         hasDKC1     = false;
    private boolean         isHM700     = false;
    private final String    deviceSerial;
    private boolean		    isR800      = false;
    
    private ChassisInfo(String serialNumber){
        deviceSerial = serialNumber;
    }
    

    // take device bladeLoc, return chassis ID
    public String getChassisLocation(int cDev, int rDev){
        String  ret = null;
        if (isHM700) {
            if (rDev >= 0 && rDev <= 23) {
            	if (cDev >= 0 && cDev <= 47) {
            		ret = String.format("DB-%02d", cDev); 
            	}
            }
        }
        else if (isR800) {
        	if (rDev >= 0 && rDev <= 31) {
        	   // For R800, rDev must be 0..31 and cDev is grouped in blocks of eight. cDev 0..47
        	   // maps to DKU 0..5 and cDev 48..95 maps to DKU 10..15, so cDev 50 falls in 48..55
        	   // and gives "DKU-10".
        	   short dkuIndex = -1;
               if (cDev >= 0 && cDev <= 7) {
                  dkuIndex = 0;  
               } else if (cDev >= 8 && cDev <= 15) {
            	  dkuIndex = 1;
               } else if (cDev >= 16 && cDev <= 23) {
                  dkuIndex = 2; 
               }else if (cDev >= 24 && cDev <= 31) {
            	   dkuIndex = 3;
               } else if (cDev >= 32 && cDev <= 39) {
            	  dkuIndex = 4;
               } else if (cDev >= 40 && cDev <= 47) {
                  dkuIndex = 5; 
               } else if (cDev >= 48 && cDev <= 55) {
                  dkuIndex = 10; 
               } else if (cDev >= 56 && cDev <= 63) {
                  dkuIndex = 11; 
               } else if (cDev >= 64 && cDev <= 71) {
                  dkuIndex = 12; 
               } else if (cDev >= 72 && cDev <= 79) {
                  dkuIndex = 13; 
               } else if (cDev >= 80 && cDev <= 87) {
                  dkuIndex = 14; 
               } else if (cDev >= 88 && cDev <= 95) {
                  dkuIndex = 15; 
               }
        		// dkuIndex stays -1 when cDev is outside 0..95, which leads to "UNKNOWN".
        		if (-1 != dkuIndex) {
        			ret = String.format("DKU-%02d", dkuIndex);
        		}
        	}

        }
        
        return null != ret ? ret : "UNKNOWN";
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Synchronized per entry, so a refresh cannot interleave with another build of the same entry.
     * HM700 reports only chassis 0, as "DKC-0". Other models list "DKC-0" then "DKC-1", each only if
     * seen. Non-WBEM errors are wrapped with code 1.
     */
    private synchronized void getDKCChassisInfo(final RMIObjectMapping device) throws WBEMException {
        // The model flags are recomputed on every refresh before the RMI read, so they are updated
        // even if that read then fails.
        isHM700 = device.getVendorAndType().equals(RMIObjectMapping.VendorAndType.HITACHI_HM700);
        isR800 = device.getVendorAndType().equals(RMIObjectMapping.VendorAndType.Hitachi_R800) ||
        		device.getVendorAndType().equals(RMIObjectMapping.VendorAndType.HP_R800);
       
        try {
            final RMIObjectCache rmiObj = device.getRMIObject();
            final Robj_interface_RJiMpbladeInfo bladeInfos[] = rmiObj.getMPBladeLocation();
            // The flags are reset before the scan, so a refresh that no longer sees a chassis
            // clears its flag.
            hasDKC0 = false;
            hasDKC1 = false;
            for (final Robj_interface_RJiMpbladeInfo bladeInfo : bladeInfos) {
                if (!hasDKC0 && bladeInfo.getSChassis() == 0) {
                    hasDKC0 = true;
                } else if (!hasDKC1 && !isHM700 && bladeInfo.getSChassis() == 1) {
                    hasDKC1 = true;
                }
                // Scanning stops once every chassis this model can report has been found: both
                // chassis for other models, chassis 0 alone for HM700.
                if (hasDKC0 && (hasDKC1 || isHM700)) {
                    break;
                }
                
            }
            ArrayList<String> dkcIDList = new ArrayList<String>();
            if (isHM700) {
                if (hasDKC0) {
                    dkcIDList.add(DKC);
                }
            }
            else {
                if (hasDKC0) {
                    dkcIDList.add(DKC0);
                }
                if (hasDKC1) {
                    dkcIDList.add(DKC1);
                }
            }

            // The list is replaced only at the end, so an exception before this point leaves the
            // previous IDs in place.
            dkcIDs = dkcIDList.toArray(new String[dkcIDList.size()]);
        } catch (final Exception e) {
            WBEMException we;
            if (e instanceof WBEMException) {
                we = (WBEMException)e;
            } else {
                we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception populating DKC: " + e, null, e);
            }
            throw we;
        }
    }
    
    /**
     * Returns the internal array itself rather than a copy.
     */
    public String[] getDKCIDs() { return dkcIDs; }
    public boolean hasDKC0() { return hasDKC0; }
    public boolean hasDKC1() { return hasDKC1; }
    
    /**
     * Uses an exact, case-sensitive match against the current dkcIDs. A null location gives false.
     */
    public boolean isValidDKCLocation(String location) {
        boolean ret = false;
        if (null != location) {
            for (String loc : dkcIDs) {
                if (location.equals(loc)) {
                    ret = true; break;
                }
            }
        }
        return ret;
    }

}
