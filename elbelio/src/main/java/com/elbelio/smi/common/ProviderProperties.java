package com.elbelio.smi.common;

import com.ws.wbem.CloseableAddableIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Helper class that retrieves values from provider.properties configuration file.  The file is expected
 * to be located in the directory given by ProviderConstants.getConfigDirectory().
 *
 */
public class ProviderProperties {

    /**
     * isEmbedded compares OperationMode against this text ignoring case.
     */
    private static final String OPERATIONMODE_DEFAULT = "embedded";

    private static volatile ProviderProperties singleton;

    /**
     * Fallback when MinutesBeforeJobDeleted cannot be read or parsed; the out-of-range branch uses
     * the same literal 60.
     */
    private static final int DeafultTime2WaitB4JobDelete = 60;

    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

    /**
     * Static but replaced by every constructor call, so after stop() the next getter reloads the
     * file and drops the old values.
     */
    private static Properties mProps;

    /* wbemClient is the interal mgr interface to the CIMOM - used to process security props */
    private static ProviderHandle wbemClient;

    /******************************************************************
     *
     * provider.properties key literals
     */
    private static final String PROPS_HTTPENABLED = "HttpEnabled";
    private static final String PROPS_CACHECREATION = "CacheCreation";
    private static final String PROPS_LICENSECHECKINTERVAL = "LicenseCheckInterval";
    private static final String PROPS_VERSIONCHECKINTERVAL = "VersionCheckInterval";
    private static final String PROPS_MONITORINTERVAL = "MonitorInterval";
    private static final String PROPS_ERRORCHECKINTERVAL = "ErrorCheckInterval";
    private static final String PROPS_NUMMINUTES2WAITB4JOBDELETE = "MinutesBeforeJobDeleted";

    private static final String PROPS_OPERATIONMODE = "OperationMode";
    private static final String PROPS_LOCKRETRIES = "LockRetries";
    private static final String PROPS_LOCKWAITTIME = "LockWaitTime";

    /* enable/disable cipher method name */
    private static final String CMN_METHODNAME = "SetEnabledCipherSuites";

    /* user settable option in provider.properties */
    private static final String USERDEF_CIPHERS = "CipherSuites";
    /* internal CIM class name for setting name and value */
    private static final String CCN_SETTINGSCLZ = "HITACHI_CIMXMLSettingData";

    /***************************************************
     * getters
     */

    /**
     * @return boolean - value of CacheCreation, default false
     */
    public static boolean getCacheCreation() throws WBEMException {
        // Boolean.parseBoolean accepts only "true" ignoring case; "yes" or "1" gives false.
        String val = getProviderProperties().getProperty(PROPS_CACHECREATION, "false");
        return Boolean.parseBoolean(val);
    }

    /**
     * @return int Seconds to sleep in error checking, default 30
     */
    public static int getErrorCheckIntervalSeconds() {
        int ErrorCheckInterval;
        try {
            // Catching Exception covers both a WBEMException from loading the file and a
            // NumberFormatException, and both give 30.
            String val = getProviderProperties().getProperty(PROPS_ERRORCHECKINTERVAL, "30");
            ErrorCheckInterval = Integer.parseInt(val);
        } catch (Exception e) {
            mLogger.log(Level.SEVERE, "Error getting " + PROPS_ERRORCHECKINTERVAL, e);
            ErrorCheckInterval = 30;
        }
        return ErrorCheckInterval;
    }

    /**
     * @return Minutes to wait before jobs are deleted
     */
    public static int getJobWaitB4Delete() {
        int numMinutes2WaitB4JobDelete;
        try {
            String val = getProviderProperties().getProperty(PROPS_NUMMINUTES2WAITB4JOBDELETE, String.valueOf(DeafultTime2WaitB4JobDelete));
            numMinutes2WaitB4JobDelete = Integer.parseInt(val);
            // Accepted range is 5 to 300 inclusive, e.g. 4 or 301 become 60 while 5 and 300 are
            // kept.
            if (numMinutes2WaitB4JobDelete < 5 || numMinutes2WaitB4JobDelete > 300) {
                mLogger.warning("Can not wait less then 5 minutes or  more then 300 minutes for job completion, defaulting to 60 minutes");
                numMinutes2WaitB4JobDelete = 60;
            }
        } catch (Exception e) {
            mLogger.log(Level.SEVERE, "Error getting " + PROPS_NUMMINUTES2WAITB4JOBDELETE, e);
            numMinutes2WaitB4JobDelete = DeafultTime2WaitB4JobDelete;
        }
        return numMinutes2WaitB4JobDelete;
    }

    /**
     * @return int Seconds between license checks, default 1800
     */
    public static int getLicenseCheckIntervalSeconds() throws WBEMException {
        int LicenseCheckInterval;
        // A failure to load the file is thrown to the caller here; only an unparseable value falls
        // back to 1800.
        String val = getProviderProperties().getProperty(PROPS_LICENSECHECKINTERVAL, "1800");
        try {
            LicenseCheckInterval  = Integer.parseInt(val);
        } catch (NumberFormatException nfe) {
            mLogger.log(Level.SEVERE, "Error getting " + PROPS_LICENSECHECKINTERVAL, nfe);
            LicenseCheckInterval = 1800;
        }
        return LicenseCheckInterval;
    }

    /**
     * @return int Number of attempts for locking
     */
    public static int getLockRetries() {
        int lockRetries;
        try {
            String val = getProviderProperties().getProperty(PROPS_LOCKRETRIES, "3");
            lockRetries = Integer.parseInt(val);
        } catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Error getting " + PROPS_LOCKRETRIES, e);
            lockRetries = 3;
        }
        return lockRetries;
    }

    /**
     * @return int Time to wait between lock retries
     */
    public static int getLockWaitTime() {
        int lockWaitTime;
        try {
            String val = getProviderProperties().getProperty(PROPS_LOCKWAITTIME, "60");
            lockWaitTime = Integer.parseInt(val);
        } catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Error getting " + PROPS_LOCKWAITTIME, e);
            lockWaitTime = 60;
        }
        return lockWaitTime;
    }

    /**
     * @return int Seconds to sleep in monitor check loop, default 300
     */
    public static int getMonitorIntervalSeconds() {
        int MonitorInterval;
        try {
            String val = getProviderProperties().getProperty(PROPS_MONITORINTERVAL, "300");
            MonitorInterval = Integer.parseInt(val);
        } catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Error getting " + PROPS_MONITORINTERVAL, e);
            MonitorInterval = 300;
        }
        return MonitorInterval;
    }

    /**
     * A failed load leaves the singleton null, so every later call tries to read
     * provider.properties again.
     */
    public static final ProviderProperties getProviderProperties() throws WBEMException {
        if (null == singleton) {
            synchronized (ProviderProperties.class) {
                if (null == singleton) {
                    singleton = new ProviderProperties();
                }
            }
        }
        return singleton;
    }

    /**
     * @return int Seconds to sleep in version check loop, default 30
     */
    public static int getVersionCheckIntervalSeconds(){
        int VersionCheckInterval;
        try {
            String val = getProviderProperties().getProperty(PROPS_VERSIONCHECKINTERVAL, "30");
            VersionCheckInterval = Integer.parseInt(val);
        } catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Error getting " + PROPS_VERSIONCHECKINTERVAL, e);
            VersionCheckInterval = 30;
        }
        return VersionCheckInterval;
    }

    /**
     * @return true if OperationMode is embedded (the default)
     */
    public static boolean isEmbedded(){
        // If loading fails val keeps the embedded default, so a load failure
        // returns true.
        String val=OPERATIONMODE_DEFAULT;
        try {
            val = getProviderProperties().getProperty(PROPS_OPERATIONMODE, OPERATIONMODE_DEFAULT);
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE,"Error getting " + PROPS_OPERATIONMODE,e);
        }
        // "Embedded" or "EMBEDDED" also count; any other mode gives false.
        return (OPERATIONMODE_DEFAULT.equalsIgnoreCase(val));
    }

    /**
     * @return boolean - whether client connections use HTTP (not encrpted)
     * @throws WBEMException
     */
    public static boolean isHttpEnabled() throws WBEMException {
        String val = getProviderProperties().getProperty(PROPS_HTTPENABLED, "false");
        return Boolean.parseBoolean(val);
    }

    /**
     * The handle is stored before loading because processSecurityData uses it. Returns false only
     * when the file cannot be loaded; errors while applying ciphers are logged inside and still
     * give true.
     */
    public static boolean start(ProviderHandle hCimom) {
        boolean ret = false;
        try {
            wbemClient = hCimom;
            ProviderProperties pp = getProviderProperties();
            pp.processSecurityData();
            ret = true;
        } catch (WBEMException we) {
            mLogger.log(Level.SEVERE, "Unable to get provider.properties data", we);
        }
        return ret;
    }

    public static boolean stop() {
        synchronized (ProviderProperties.class) {
            // The next getter builds a new instance and rereads provider.properties; wbemClient
            // keeps its value.
            singleton = null;
        }
        return true;
    }

    /***************************************************
     * Private methods
     **************************************************/
    private ProviderProperties() throws WBEMException {
        // Reset before loading, so keys removed from the file disappear on reload.
        mProps = new Properties();
        /* load provider.properties from the config directory, if present */
        FileInputStream in = null;
        try {
            StringBuilder propFile = new StringBuilder(ProviderConstants.getConfigDirectory());
            propFile.append("provider.properties");

            File f = new File(propFile.toString());
            f.getAbsolutePath();
            if (f.exists()) {
                in = new FileInputStream(f);
                mLogger.info("provider.properties loading data");
                mProps.load(in);
            }
        } catch (FileNotFoundException fnf) {
            mLogger.log(Level.WARNING, "provider.properties could not be found", fnf);
        } catch (IOException ioe) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting data from provider.properties", null, ioe);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    mLogger.log(Level.INFO, "Unable to close " + "provider.properties", e);
                }
            }
        }
    }

    /**
     * Null when CipherSuites is not set. Entries are trimmed, so "A, B" yields "A" and "B",
     * and an empty value yields one empty string.
     */
    private String [] getCiphers(){
        String [] ret = null;
        String val = getProperty(USERDEF_CIPHERS, null);
        if (null != val) {
            ret = val.trim().split("\\s*,\\s*");
        }
        return ret;
    }

    /**
     * @param propName String property name
     * @return String value of the property
     * @throws WBEMException
     */
    public String getProperty(String propName) throws WBEMException {
        return getProperty(propName, null);
    }

    /**
     * @param propName String property name
     * @param defaultValue Property to return if propName not found
     * @return String value of the property
     */
    public String getProperty(String propName, String defaultValue) {
        return mProps.getProperty(propName,defaultValue);
    }

    /**
     * Handles security and cipher settings
     *  -> the enduser visible property "CipherSuites" holds a comma delimited set of values (in provider.properties)
     */
    private void processSecurityData() {
        try {
            // Path to the settings class in the interop namespace, used to find its instance.
            CIMObjectPath settingDataOP = new CIMObjectPath(null, null, null, ProviderLibs.getInteropNamespace(), CCN_SETTINGSCLZ, null);
            CIMObjectPath theSettingData = null;
            // grab access to singleton instance for setting
            CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
            ProviderLibs.enumerateCIMOMInstances(settingDataOP, iter, wbemClient);
            // Only the first instance returned is used.
            if (iter.hasNext()) {
                CIMInstance inst = iter.next();
                theSettingData = inst.getObjectPath();
            }
            String[] ciphers = getCiphers();
            // With no CipherSuites key the CIMOM cipher settings are left as they are.
            if (null != ciphers) {
                mLogger.log(Level.INFO,"Modifying ciphers to: {0}",Arrays.toString(ciphers));
                CIMArgument<?>[] inArgs = new CIMArgument[1];
                inArgs[0] = new CIMArgument(USERDEF_CIPHERS, CIMDataType.STRING_ARRAY_T, ciphers);
                Object methRet = wbemClient.invokeMethod(theSettingData, CMN_METHODNAME, inArgs , null);
                // A return code of 0 means success; any other code is logged with its value.
                if (0 == ((UnsignedInteger32) methRet).intValue()) {
                    mLogger.info("InvokeMethod to modify ciphers succeeded");
                } else {
                    mLogger.log(Level.SEVERE,"Modifying ciphers failed with code {0}",methRet);
                }
            } else {
                mLogger.log(Level.INFO,"Found {0}, no changes to ciphers ","provider.properties");
            }
        } catch (Throwable t) {
            // Throwable is caught so a cipher failure cannot stop start() from completing.
            mLogger.log(Level.SEVERE,"An exception occurred while processing security data", t);
        }
    }

}
