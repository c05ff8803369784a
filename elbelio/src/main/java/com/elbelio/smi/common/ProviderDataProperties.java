/*
 * Loads key/value settings from providerdata.properties in the dat directory into one shared
 * Properties object, lets callers read them with or without a default, change them in memory, and
 * write the whole set back to the same file. getProviderData builds the single instance lazily on
 * its first call, and the constructor reads the file only if it exists, so a missing file yields
 * an empty set. addOrUpdateProperty changes memory only until saveProperties is called. The typed
 * readers return null or false when their keys are absent.
 */
package com.elbelio.smi.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Helper class that retrieves values from an aux data file called providerdata.properties
 *
 * @see ProviderProperties
 */
public class ProviderDataProperties {

    private static ProviderDataProperties singleton = null;

    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

    private final Properties mProps = new Properties();

    public static final String PROVIDERDATA_PROPERTIES = "providerdata.properties";

    /**
     * The instance is checked both before and inside the class lock, so only one thread builds it
     * and later calls skip the lock. If construction throws, the field stays null and the next
     * call tries again.
     */
    public static ProviderDataProperties getProviderData() throws WBEMException {
        if (null == singleton) {
            synchronized (ProviderDataProperties.class) {
                if (null == singleton) {
                    singleton = new ProviderDataProperties();
                }
            }
        }
        return singleton;
    }

    private ProviderDataProperties() throws WBEMException {
        /* load providerdata.properties from the dat directory, if present */
        File udFile = null;
        FileInputStream in = null;
        try {
            // No separator is inserted, so the directory string is used exactly as given:
            // "/opt/dat/" yields "/opt/dat/providerdata.properties".
            StringBuilder propFile = new StringBuilder(ProviderConstants.getDatDirectory());
            propFile.append(PROVIDERDATA_PROPERTIES);
            udFile = new File(propFile.toString());
            if (udFile.exists()) {
                in = new FileInputStream(udFile);
                mLogger.info(PROVIDERDATA_PROPERTIES + " loading data");
                mProps.load(in);
            }
        } catch (FileNotFoundException fnf) {
            mLogger.log(Level.WARNING, PROVIDERDATA_PROPERTIES + " could not be found", fnf);
        } catch (IOException ioe) {
            // A read error aborts construction, so no instance is cached and getProviderData
            // passes the exception on.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting data from " + PROVIDERDATA_PROPERTIES, null, ioe);
        } finally {
            // Closing in finally releases the stream on both the success and the failure paths.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    mLogger.log(Level.INFO, "Unable to close " + PROVIDERDATA_PROPERTIES, e);
                }
            }
        }
    }

    /**
     * Only the in-memory set changes; saveProperties must be called to persist it.
     */
    protected void addOrUpdateProperty(String key, String value) {
        mProps.put(key, value);
    }

    /**
     * @param propName String property name
     * @return String value of the property
     */
    public String getProperty(String propName) {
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

    /***************************************************
     * VV restrictions
     */

    public String getRestrictedPoolIDForSnapshot() {
        String val = null;
        // Null when the key is absent, since no default is supplied.
        val = mProps.getProperty("PoolIDForSnapshot", null);
        return val;
    }

    public String getRestrictedVVolForSnapshot() {
        String val=null;
        val = mProps.getProperty("VVolForSnapshot",null);
        return val;
    }

    protected void saveProperties() throws WBEMException {
        /* write the current properties back to providerdata.properties in the dat directory */
        File udFile = null;
        FileOutputStream out = null;
        try {
            StringBuilder propFile = new StringBuilder(ProviderConstants.getDatDirectory());
            propFile.append(PROVIDERDATA_PROPERTIES);

            udFile = new File(propFile.toString());
            // Opening the stream creates or truncates the file, so store rewrites it with every
            // key currently held, including those added through addOrUpdateProperty.
            out = new FileOutputStream(udFile);
            mLogger.info(PROVIDERDATA_PROPERTIES + " writing data");
            mProps.store(out, null);
        } catch (FileNotFoundException fnf) {
            // An open failure is logged and reported to the caller, since nothing was saved.
            mLogger.log(Level.WARNING, PROVIDERDATA_PROPERTIES + " could not opened for writing", fnf);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error writing data to " + PROVIDERDATA_PROPERTIES, null, fnf);
        } catch (IOException ioe) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error writing data to " + PROVIDERDATA_PROPERTIES, null, ioe);
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    mLogger.log(Level.INFO, "Unable to close " + PROVIDERDATA_PROPERTIES, e);
                }
            }
        }
    }

    public boolean useLegacyVolumeName() {
        // Boolean.parseBoolean accepts only "true", ignoring case, so a missing key or a value
        // such as "yes" gives false.
        String val = mProps.getProperty("ReportLegacyVolumeName","false");
        return Boolean.parseBoolean(val);
    }

}
