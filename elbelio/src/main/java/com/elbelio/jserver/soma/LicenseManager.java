/*
 * Decides whether the storage array may be served and reports the answer through isValid. In
 * embedded mode checkLicense starts a background thread. That thread gets the embedded RMI mapping
 * and, on an R800 system, polls the key license list every mInterval milliseconds until a valid
 * key appears; only then does it set mIsValid to true. Outside embedded mode, or on a system that
 * is not R800, the flag becomes true at once. An exception in the thread sets the flag to false,
 * and callers gated on isValid keep failing.
 */
package com.elbelio.jserver.soma;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_PPKPPInfoDataClassUx;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseUx;
import lanvivan.serverux.data.SANRmiException;

/*
 * This utility class determines if the R800 array has a valid license.
 */
class LicenseManager 
{
    /**
     * Wait between license polls, in milliseconds.
     */
    private long mInterval;
    /**
     * Written by the license thread and read by other threads through isValid; it is false until a
     * check succeeds.
     */
    private boolean mIsValid = false;
    // ppid - "Product Policy ID".  this is the PPID we are checking for 
    private static final String R800_PPID = "8044";
    
    class LicenseThread extends Thread {
        LicenseThread() {
            super("Hitachi_License_Thread");
        }
        
        public void run()
        {
            try {
                if (ProviderProperties.isEmbedded()) {
                    RMIObjectMapping RMIObj = RMIObjectMapping.getEmbeddedRMIObjectMapping();
                    checkLicense(RMIObj);
                }
                // Reached only after checkLicense returns, which on an R800 system means a valid
                // license was found.
                mIsValid = true;
            } catch (Exception e) {
                mIsValid = false;
            }
        }
    }
    
    LicenseManager()
    {
        // The default is 1800000 ms, i.e. 1800 seconds, and is kept if reading the configured
        // value throws. A configured 60 seconds becomes 60000 ms.
        mInterval = 1800000;
        try {
            mInterval = ProviderProperties.getLicenseCheckIntervalSeconds() * 1000;
        } catch (Exception e) {
            // using the pre set value
        }
    }
    
    void checkLicense()
    {
        if (ProviderProperties.isEmbedded()) {
            // Runs on its own thread because the check can block for as long as no valid license
            // exists, and the caller does not wait for it.
            new LicenseThread().start();
        } else {
            mIsValid = true;
        }
    }

    private void checkLicense(RMIObjectMapping rmiObj) throws WBEMException
    {
        if (null == rmiObj && ProviderProperties.isEmbedded())
            throw new WBEMException("RMI connection is not valid while running embedded");
        
        Logger logger = Logger.getLogger("com.ws.wbem.jserver");
        // Only an R800 system is polled; any other system passes without a license lookup.
        if (rmiObj.isHitachiSystem() && (rmiObj.getVendorAndType() == RMIObjectMapping.VendorAndType.Hitachi_R800)) { 
            logger.info("Detected Hitachi system.");

            boolean isValidLicense;
            do {
                isValidLicense = licenseCheck(rmiObj.getRMIObject());

                // poll until a valid license is found
                if (!isValidLicense) {
                    // The interval is logged in seconds, e.g. 1800000 ms prints as 1800.
                    logger.log(Level.SEVERE, "Invalid license, will wait {0} seconds and check again", mInterval / 1000);
                    try {
                        // An interrupted or failed sleep is ignored, and the loop checks again at
                        // once.
                        Thread.sleep(mInterval, 0);
                    } catch (Throwable t) {
                        //nothing to do, just try again
                    }
                }
            } while(!isValidLicense);
            
            logger.info("Detected a valid license");
        } 
        else {
            logger.info("Detected OTHER system.");
        }
    }
    
    /**
     * Scans the key license info and returns the first entry whose PPID matches R800_PPID,
     * ignoring case. It returns null when nothing matches or the mapped type is not R800. RMI
     * errors are wrapped as CIM_ERR_FAILED, using the English message for SANRmiException.
     */
    private Robj_interface_PPKPPInfoDataClassUx getInstallStatusKeyValue(RMIObjectCache rmiObj) 
        throws WBEMException
    {
        Robj_interface_PPKPPInfoDataClassUx ret = null;
        try {
            Robj_interface_PPKgetKeyLicenseUx licenseUx = rmiObj.getKeyLicenseUx();
            Robj_interface_PPKPPInfoDataClassUx[] data = licenseUx.getPpinfoclass();
            
            // The ret == null test ends the scan at the first match.
            for(int x = 0; x < data.length && ret == null; x++) {
                Robj_interface_PPKPPInfoDataClassUx d = data[x];
                RMIObjectMapping mapObj = RMIObjectMapping.getEmbeddedRMIObjectMapping();
                RMIObjectMapping.VendorAndType type = mapObj.getVendorAndType();
                
                if (RMIObjectMapping.VendorAndType.Hitachi_R800 == type) {
                    if ( R800_PPID.equalsIgnoreCase(d.getStrPPID()) ) {
                        ret = d;
                    }
                }
            }
        } catch (SANRmiException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.getErrMsgEn(), null, e);
        } catch (Throwable e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
        }

        return ret;
    }
    
    boolean isValid()
    {
        return mIsValid;
    }
    
    /**
     * Returns true for a matching key of kind 0, or of kind 1, 2, 3 or 6 with a positive remaining
     * term. Any other kind, including 99, a missing key or any exception gives false.
     */
    private boolean licenseCheck(RMIObjectCache rmiObj) throws WBEMException
    {
        boolean ret = false;

        try {
            Robj_interface_PPKPPInfoDataClassUx keyType;
            try {
                // Failures here are logged at INFO and treated as no key, so an RMI error just
                // leads to another poll.
                keyType = getInstallStatusKeyValue(rmiObj);
            } catch (Throwable t) {
                Logger logger = Logger.getLogger("com.ws.wbem.jserver");
                logger.log(Level.INFO, "Exception from getInstallStatusKeyValue: " + t, t);
                keyType = null;
            }
            
            if(keyType != null) {
                switch (keyType.getNKeyKind()) {
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                        // For example, a kind 2 key with a remaining term of 0 counts as invalid.
                        if (keyType.getNRemainingTerm() > 0)
                            ret = true;
                        else
                            ret = false;
                        break;
                    case 0: // Product licensed
                        ret = true;
                        break;
                    case 99: // Unlicensed
                        ret = false;
                        break;
                }
            }
        } catch (Throwable t) {
            Logger logger = Logger.getLogger("com.ws.wbem.jserver");
            logger.log(Level.INFO, "Unexpected exception checking license: " + t, t);
            ret = false;
        }
        
        return ret;
    }

}
