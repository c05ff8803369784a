/*
 * Turns the storage capabilities of a managed device into generated storage settings, validates
 * them, keeps them in memory and saves them to disk. A CIM object path to a capabilities instance
 * is resolved to a capabilities object and copied into a new setting. The setting then gets a
 * sequence number and is filed in one of four static two-level tables, keyed by device serial and
 * then by instance ID. The table is chosen by whether the setting is imported primordial,
 * primordial, thin or ordinary. Lookups and creation first restore the tables from serialized
 * files once, and every change queues tasks that rewrite those files. Callers adjust a setting
 * property by property through setValue, check it with checkGeneratedSettings and register it
 * again with modifyOrCreateSetting.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

/**
 * Extends the capabilities class, so a setting carries the same redundancy, stripe, placement and
 * flag fields plus the setting-only fields declared below. Cloneable is met by clone building a
 * fresh object through the capabilities constructor rather than by calling Object.clone.
 */
public final class GeneratedStorageSettingsIMPL
        extends StorageCapabilitiesIMPL
        implements java.lang.Cloneable {

    /**
     * File names for the persisted tables. Each is appended directly to
     * ProviderConstants.getDatDirectory() with no separator added, so the two together must form a
     * full path. Each table is written to and read from its own file: imported primordial,
     * primordial, thin, and the ordinary settings under the SER2 name in both persistSettings and
     * restoreSettings.
     */
    private final static String GENERATED_IMPORTED_SETTINGS_SER = "GeneratedImportedSettings.ser";
    private final static String GENERATED_PRIMORDIAL_SETTINGS_SER = "GeneratedPrimordialSettings.ser";
    private final static String GENERATED_THIN_SETTINGS_SER = "GeneratedThinSettings.ser";
    private final static String GENERATED_SETTINGS_SER = "GeneratedSettings.ser";
    private final static String GENERATED_SETTINGS_SER2 = "GeneratedSettings2.ser";

    /**
     * Maps each CIM property name that setValue accepts to the CIM type it expects. It is filled
     * the first time the private constructor runs. A name missing from this map is logged as
     * unknown by setValue and never reaches its assignment chain, so a new settable property needs
     * an entry here as well as a branch there.
     */
    private static final java.util.HashMap<String, CIMDataType> map =
            new java.util.HashMap<String, CIMDataType>(21);
    /**
     * Imported primordial settings, keyed by device serial and then by full instance ID. Every
     * routing method tests for "ImportedPrimordial" before plain "Primordial", so these settings
     * never land in mPrimordialSettings even though their IDs also contain "Primordial".
     */
    private static final java.util.Map<String, java.util.Hashtable<String, GeneratedStorageSettingsIMPL>> mImportedPrimordialSettings =
            new java.util.Hashtable<String, java.util.Hashtable<String, GeneratedStorageSettingsIMPL>>();
    /**
     * Shared logger for validation failures, persistence errors and ignored properties. The level
     * of each message shows how serious it is: SEVERE for I/O and validation failures, FINER and
     * FINEST for routine skips.
     */
    private static java.util.logging.Logger mLogger =
            java.util.logging.Logger.getLogger("com.elbelio.smis.logger.provider");
    /**
     * Primordial settings that are not imported, keyed by serial and then by instance ID. Thin
     * primordial settings also end up here, because modifyOrCreateSetting tests mPrimordial before
     * mThin.
     */
    private static final java.util.Map<String, java.util.Hashtable<String, GeneratedStorageSettingsIMPL>> mPrimordialSettings =
            new java.util.Hashtable<String, java.util.Hashtable<String, GeneratedStorageSettingsIMPL>>();
    /**
     * Source of the sequence number embedded in every instance ID. restoreSetting moves it past
     * the largest restored number, so a newly created setting never gets the ID of one read back
     * from disk.
     */
    private static java.util.concurrent.atomic.AtomicLong mSeqNumberGenerator =
            new java.util.concurrent.atomic.AtomicLong(0L);
    /**
     * Non-primordial thin pool settings, keyed by serial and then by instance ID. Their IDs begin
     * with GeneratedThinProvisioningPoolSetting, which is what the "ThinProvisioningPool" tests
     * match.
     */
    private static final java.util.Map<String, java.util.Hashtable<String, GeneratedStorageSettingsIMPL>> mThinSettings =
            new java.util.Hashtable<String, java.util.Hashtable<String, GeneratedStorageSettingsIMPL>>();
    /**
     * All remaining settings: not primordial and not thin. This is the default branch of every
     * routing method.
     */
    private static final java.util.Map<String, java.util.Hashtable<String, GeneratedStorageSettingsIMPL>> mSettings =
            new java.util.Hashtable<String, java.util.Hashtable<String, GeneratedStorageSettingsIMPL>>();

    /**
     * Settings are written with ObjectOutputStream. If this value changes, files written earlier
     * cannot be read; the resulting IOException is only logged, and those settings are lost on
     * restore.
     */
    private static final long serialVersionUID =
            1L;
    /**
     * Guards the one-time load in restoreSettings. Once set, later calls skip all file I/O, even
     * if the first load failed.
     */
    private static Boolean settingsRestored = false;

    /**
     * Resolves a CIM path for a StorageCapabilities instance to a capabilities object and builds a
     * registered, persisted setting from it. The path must carry a non-null string InstanceID key,
     * and its serial must map to a managed device. The capabilities must exist and describe an
     * open volume. Every failure is reported as a WBEMException, so the method returns a setting
     * or throws.
     */
    public static final GeneratedStorageSettingsIMPL createSetting(CIMObjectPath pCapObj, int goal)
            throws WBEMException {
        GeneratedStorageSettingsIMPL ret = null;

        // Only paths whose class name contains "StorageCapabilities" are accepted. Anything else
        // falls through to the outermost else and is rejected with CIM_ERR_INVALID_PARAMETER.
        if (pCapObj.getObjectName().contains("StorageCapabilities")) {
            CIMProperty<?> instIDProp = pCapObj.getKey("InstanceID");
            if (instIDProp == null) {
                throw new WBEMException(
                        WBEMException.CIM_ERR_INVALID_PARAMETER,
                        "InstanceID for objectpath (" + pCapObj + ") doesn't exist");
            }
            // The key value is cast to String, so a key of any other type fails with
            // ClassCastException rather than a WBEMException.
            String instID = (String) instIDProp.getValue();
            if (instID != null) {
                StorageCapabilitiesIMPL cap = null;
                // The device serial is taken from the instance ID. The ID is only usable if
                // RMIObjectMapping has an entry for that serial; without one, the path is rejected
                // as not belonging to a managed device.
                String serialNum = ProviderLibs.getSerialFromString(instID);
                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
                if (device == null) {
                    throw new WBEMException(
                            WBEMException.CIM_ERR_INVALID_PARAMETER,
                            "The passed in objectpath (" + pCapObj + ") is not for a managed device");
                }
                // Primordial capabilities are looked up by storage system name rather than by
                // numbers in the ID. A WBEMException from the device passes through unchanged; any
                // other exception is wrapped as CIM_ERR_FAILED, keeping the original as the cause.
                if (instID.endsWith("Primordial")) {
                    String sysName = null;
                    try {
                        sysName = device.getStorageSystemName();
                    } catch (WBEMException we) {
                        throw we;
                    } catch (Exception e) {
                        throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get system name", null, e);
                    }
                    // "Imported" anywhere in a primordial ID selects the imported primordial
                    // capabilities for the same system name.
                    if (instID.contains("Imported")) {
                        cap = StorageCapabilitiesIMPL.getImportedPrimordialCaps(sysName);
                    } else {
                        cap = StorageCapabilitiesIMPL.getPrimordialCaps(sysName);
                    }
                    // Reads the same key as instIDProp again. The stored capabilities must carry
                    // exactly the requested ID. A null cap skips this check and is rejected
                    // further down as not matching existing capabilities.
                    CIMProperty<?> instIDKey = pCapObj.getKey("InstanceID");
                    if ((instIDKey != null) && (cap != null)) {
                        String settingName = (String) instIDKey.getValue();
                        if (!cap.getInstanceID().equals(settingName)) {
                            throw new WBEMException(
                                    WBEMException.CIM_ERR_FAILED,
                                    "The passed in objectpaths InstanceID (" + settingName + ") does not" + " match the InstanceID (" + cap.getInstanceID() + ") of the stored capabilities");
                        }
                    }
                } else {
                    // For thin pools, the text after the last ID_SEPERATOR_AS_CHAR is the pool
                    // number and must parse as a decimal short (-32768 to 32767). Otherwise
                    // Short.parseShort throws NumberFormatException, which is unchecked and is not
                    // turned into a WBEMException.
                    if (pCapObj.getObjectName().contains("ThinProvisioningPool")) {
                        String strThinPoolID =
                                ProviderLibs.getEndString(instID,
                                ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        cap =
                                StorageCapabilitiesIMPL.findThinPoolCapability(
                                        Short.parseShort(strThinPoolID),
                                device.getRMIObject());
                    } else {
                        // For ordinary capabilities, the first two integers taken from the ID are
                        // passed, with the device's RMI object, to findCapabilities. The ID must
                        // therefore yield at least two values.
                        Integer[] array = ProviderLibs.getInstanceIDInts(instID);
                        cap = StorageCapabilitiesIMPL.findCapabilities(
                                array[0],
                                array[1],
                                device.getRMIObject());
                    }
                }
                // A setting is only generated for open-volume capabilities. Both a non-open volume
                // and a missing capability are rejected with CIM_ERR_INVALID_PARAMETER.
                if (cap != null) {
                    if (cap.isOpenVolume()) {
                        ret = createSetting(cap, goal);
                    } else {
                        throw new WBEMException(
                                WBEMException.CIM_ERR_INVALID_PARAMETER,
                                "The passed in objectpath (" + pCapObj + ") is for a non-open volume");
                    }
                } else {
                    throw new WBEMException(
                            WBEMException.CIM_ERR_INVALID_PARAMETER,
                            "The passed in objectpath (" + pCapObj + ") does not match an existing capabilities");
                }
            } else {
                throw new WBEMException(
                        WBEMException.CIM_ERR_INVALID_PARAMETER,
                        "InstanceID for objectpath (" + pCapObj + ") is NULL");
            }
        } else {
            throw new WBEMException(
                    WBEMException.CIM_ERR_INVALID_PARAMETER,
                    "The passed in objectpath (" + pCapObj + ") is not a StorageCapabilities");
        }

        return ret;
    }

    /**
     * Builds the setting through the copying constructor and then gives it an ID and registers it.
     * A null cap returns null, but the public caller only gets here with a non-null cap.
     */
    private static final GeneratedStorageSettingsIMPL createSetting(StorageCapabilitiesIMPL cap, int goal)
            throws WBEMException {
        GeneratedStorageSettingsIMPL ret = null;

        if (cap != null) {
            ret = new GeneratedStorageSettingsIMPL(cap);

            // Must come after construction: the sequence number is assigned inside this call, and
            // the instance ID that keys the tables depends on it.
            ret.addGeneratedSettings();
        }

        return ret;
    }

    /**
     * Returns the imported primordial settings of one device after the one-time restore. The
     * result is the live values view of that device's inner Hashtable, not a copy, so later adds
     * and removals show through it. An unknown serial gives an empty view.
     */
    public static Iterable<GeneratedStorageSettingsIMPL> getGeneratedImportedPrimordialStorageSettings(String serialNumber) {
        restoreSettings();

        java.util.Map<String, GeneratedStorageSettingsIMPL> settings = mImportedPrimordialSettings.get(serialNumber);

        if (null == settings) {
            settings = java.util.Collections.emptyMap();
        }

        return settings.values();
    }

    /**
     * Same as the imported getter, but for the primordial table. The return type is Collection, so
     * callers can also ask for the size.
     */
    public static Collection<GeneratedStorageSettingsIMPL> getGeneratedPrimordialStorageSettings(String serialNumber) {
        restoreSettings();

        java.util.Map<String, GeneratedStorageSettingsIMPL> settings = mPrimordialSettings.get(serialNumber);

        if (null == settings) {
            settings = java.util.Collections.emptyMap();
        }

        return settings.values();
    }

    /**
     * Same pattern for ordinary settings: a live view of the device's inner table, or an empty
     * collection when the serial has no table yet.
     */
    public static Collection<GeneratedStorageSettingsIMPL> getGeneratedStorageSettings(String serialNumber) {
        restoreSettings();

        java.util.Map<String, GeneratedStorageSettingsIMPL> settings = mSettings.get(serialNumber);

        if (null == settings) {
            settings = java.util.Collections.emptyMap();
        }

        return settings.values();
    }

    /**
     * Same pattern for non-primordial thin settings. Thin primordial settings are not included,
     * since they are filed in the primordial table.
     */
    public static Iterable<GeneratedStorageSettingsIMPL> getGeneratedThinStorageSettings(String serialNumber) {
        restoreSettings();

        java.util.Map<String, GeneratedStorageSettingsIMPL> settings = mThinSettings.get(serialNumber);

        if (null == settings) {
            settings = java.util.Collections.emptyMap();
        }

        return settings.values();
    }

    /**
     * Finds a registered setting by its full instance ID, loading the files first on the first
     * call. A null ID returns null. An ID from which no serial can be taken is logged as unmanaged
     * and returns null, as does a serial or ID that is not present.
     */
    public static final GeneratedStorageSettingsIMPL lookUpSetting(String instID) {
        restoreSettings();

        GeneratedStorageSettingsIMPL ret = null;

        if (instID != null) {
            String serial = ProviderLibs.getSerialFromString(instID, ".", 2);
            if (null != serial) {
                java.util.Map<String, GeneratedStorageSettingsIMPL> theMap = null;
                // The order of these tests matters. "ImportedPrimordial" also contains
                // "Primordial", and a thin primordial ID contains both "ThinProvisioningPool" and
                // "Primordial". Testing in this order picks the same table that
                // modifyOrCreateSetting stored the setting in.
                if (instID.contains("ImportedPrimordial")) {
                    theMap = mImportedPrimordialSettings.get(serial);
                } else if (instID.contains("Primordial")) {
                    theMap = mPrimordialSettings.get(serial);
                } else if (instID.contains("ThinProvisioningPool")) {
                    theMap = mThinSettings.get(serial);
                } else {
                    theMap = mSettings.get(serial);
                }

                if (null != theMap) {
                    ret = theMap.get(instID);
                }
            } else {
                mLogger.log(
                        java.util.logging.Level.WARNING,
                        "Not managing requested device: {0}",
                        instID);
            }
        }

        return ret;
    }

    /**
     * Rewrites one table's file from scratch. Only devices still known to RMIObjectMapping are
     * written, and only their settings whose ChangeableType is 2. An outer map with no devices at
     * all returns early, so the existing file is left as it was.
     */
    private static void persistSetting(java.util.Map<String, java.util.Hashtable<String, GeneratedStorageSettingsIMPL>> deviceMap, String fileName) {
        if (!deviceMap.isEmpty()) {
            try {
                String dirName = ProviderConstants.getDatDirectory();
                String settingsFile = dirName + fileName;
                // Holding the Hashtable's own monitor blocks its synchronized methods (get, put,
                // remove) on other threads while the file is written. Other tasks calling this
                // method for the same table therefore cannot interleave their writes.
                synchronized (deviceMap) {
                    // FileOutputStream truncates the file, so entries not written in this pass are
                    // gone from disk. A device whose inner table is empty ends up with no entries.
                    FileOutputStream fos = new FileOutputStream(settingsFile);
                    try {
                        ObjectOutputStream out = new ObjectOutputStream(fos);

                        java.util.Set<String> serials = deviceMap.keySet();

                        for (String serial : serials) {
                            Hashtable<String, GeneratedStorageSettingsIMPL> t = deviceMap.get(serial);
                            // Settings of a device that is no longer mapped are left out of the
                            // file, and so they also disappear from the next restore.
                            if ((null != t)
                                    && (null != RMIObjectMapping.getRMIObjectMapping(serial))) {
                                // Iterates over a snapshot of the inner table's values. A
                                // concurrent put or remove on that inner table then cannot disturb
                                // the iteration of a live Hashtable view.
                                for (Iterator<GeneratedStorageSettingsIMPL> iter = new java.util.ArrayList<GeneratedStorageSettingsIMPL>(t.values()).iterator(); iter.hasNext();) {
                                    GeneratedStorageSettingsIMPL setting = iter.next();

                                    // Only settings with ChangeableType 2 are saved. The default
                                    // from the constructor is UINT16_ONE, so a setting is
                                    // persisted only after setValue has set ChangeableType to 2.
                                    if (setting.mChangeableType.intValue() == 2) {
                                        out.writeObject(setting);
                                    }
                                }
                            }
                        }
                        // out.close() flushes the object stream before the underlying file is
                        // closed. The finally block closes the file stream even if writing an
                        // object fails part way.
                        out.close();
                    } finally {
                        fos.close();
                    }
                }
            } catch (IOException ex) {
                // I/O failures are only logged. The in-memory table is unchanged, and the file may
                // be left truncated or partly written.
                mLogger.log(
                        java.util.logging.Level.SEVERE,
                        "Error trying to persist " + fileName,
                        ex);
            }
        }
    }

    /**
     * Queues one save task per table, rather than writing here, so callers of modify, create and
     * remove do not do the file I/O themselves. All four tables are rewritten on every call,
     * whichever one changed.
     */
    private static void persistSettings() {
        Task getImportedSettings = new Task() {
            @Override
            public void doTask() {
                persistSetting(mImportedPrimordialSettings, GENERATED_IMPORTED_SETTINGS_SER);
            }
        };
        Task getPrimordialSettings = new Task() {
            @Override
            public void doTask() {
                persistSetting(mPrimordialSettings, GENERATED_PRIMORDIAL_SETTINGS_SER);
            }
        };
        Task getThinSettings = new Task() {
            @Override
            public void doTask() {
                persistSetting(mThinSettings, GENERATED_THIN_SETTINGS_SER);
            }
        };
        Task getSettings = new Task() {
            @Override
            public void doTask() {
                persistSetting(mSettings, GENERATED_SETTINGS_SER2);
            }
        };
        // Four separate tasks are added to ProcessTask, one per table file. Each task locks only
        // its own table inside persistSetting.
        ProcessTask.addTask(getImportedSettings);
        ProcessTask.addTask(getPrimordialSettings);
        ProcessTask.addTask(getThinSettings);
        ProcessTask.addTask(getSettings);
    }

    /**
     * Removes a setting by its full instance ID and returns it, or null when no serial can be
     * taken, there is no table for the device, or the ID is absent. It uses the same routing order
     * as lookUpSetting.
     */
    public static GeneratedStorageSettingsIMPL removeGenSettings(String instID) {
        GeneratedStorageSettingsIMPL ret = null;

        if (instID != null) {
            String serial = ProviderLibs.getSerialFromString(instID, ".", 2);
            if (null != serial) {
                Map<String, GeneratedStorageSettingsIMPL> theMap = null;
                if (instID.contains("ImportedPrimordial")) {
                    theMap = mImportedPrimordialSettings.get(serial);
                } else if (instID.contains("Primordial")) {
                    theMap = mPrimordialSettings.get(serial);
                } else if (instID.contains("ThinProvisioningPool")) {
                    theMap = mThinSettings.get(serial);
                } else {
                    theMap = mSettings.get(serial);
                }

                if (null != theMap) {
                    ret = theMap.remove(instID);
                }
            }
            // Saving is queued for any non-null ID, even when nothing was removed, so the files
            // are always rewritten from the current tables.
            persistSettings();
        }

        return ret;
    }

    /**
     * Loads one table's file back into its map by reading objects until the stream ends. Settings
     * whose serial is null or no longer mapped are skipped. The sequence generator is then moved
     * past the largest restored sequence number.
     */
    private static void restoreSetting(java.util.Map<String, java.util.Hashtable<String, GeneratedStorageSettingsIMPL>> deviceMap, String fileName) {
        try {
            String dirName = ProviderConstants.getDatDirectory();
            String settingsFile = dirName + fileName;

            File file = new File(settingsFile);
            // A missing file is not an error. It only means nothing of that kind was saved, and it
            // is logged at FINEST.
            if (file.exists()) {
                FileInputStream fin = new FileInputStream(file);
                ObjectInputStream in;
                // If the stream header cannot be read, the file stream is closed here, because
                // `in` was never created. The exception then goes to the outer catch, which logs
                // it.
                try {
                    in = new ObjectInputStream(fin);
                } catch (IOException ioe) {
                    fin.close();
                    throw ioe;
                }

                int count = 0;
                long seqNumber = 0L;

                try {
                    // Reads until EOFException, which the catch below treats as the normal end of
                    // data. There is no count written in the file to stop on.
                    while (true) {
                        GeneratedStorageSettingsIMPL value = (GeneratedStorageSettingsIMPL) in.readObject();

                        String instID = value.getInstanceID();

                        String serial = value.getSerialNumber();
                        // Settings for devices that are no longer managed are dropped and not
                        // counted, so a saved setting only comes back while its device is mapped.
                        if ((null != serial)
                                && (null != RMIObjectMapping.getRMIObjectMapping(serial))) {
                            java.util.Hashtable<String, GeneratedStorageSettingsIMPL> settings = deviceMap.get(serial);
                            if (null == settings) {
                                settings = new java.util.Hashtable<String, GeneratedStorageSettingsIMPL>();
                                deviceMap.put(serial, settings);
                            }
                            // put overwrites any entry already held under the same instance ID. A
                            // file entry therefore replaces an in-memory setting with the same ID.
                            settings.put(instID, value);

                            // Tracks the largest sequence number read. For example, restored
                            // settings numbered 0, 4 and 7 leave seqNumber at 7.
                            if (seqNumber < value.mSeqNumber) {
                                seqNumber = value.mSeqNumber;
                            }

                            count++;
                        }
                    }
                } catch (java.io.EOFException eof) {
                    mLogger.finest("Read in " + count + " settings from " + settingsFile);
                } catch (java.lang.ClassNotFoundException cnfe) {
                    mLogger.log(java.util.logging.Level.SEVERE, "Exception attempting to read serialized settings", cnfe);
                } catch (IOException ioe) {
                    in.close();
                    throw ioe;
                }

                // With a largest restored number of 7 and the generator at 0, the generator
                // becomes 8, so the next setting created gets sequence number 8. A generator
                // already at 9 is left alone.
                if (mSeqNumberGenerator.get() <= seqNumber) {
                    mSeqNumberGenerator.getAndSet(++seqNumber);
                }

                in.close();
            } else {
                mLogger.finest(settingsFile + " doesn't exist, no stored settings restored");
            }
        } catch (IOException ex) {
            mLogger.log(java.util.logging.Level.SEVERE, "Error trying to restore " + fileName, ex);
        }
    }

    /**
     * Loads the four files once, the first time it is called. It is checked again inside the lock
     * so that a second caller does not repeat the work. Table loads run in sequence, and each logs
     * and tolerates its own errors.
     */
    private static void restoreSettings() {
        if (!settingsRestored) {
            synchronized (settingsRestored) {
                if (!settingsRestored) {
                    restoreSetting(mImportedPrimordialSettings, GENERATED_IMPORTED_SETTINGS_SER);
                    restoreSetting(mPrimordialSettings, GENERATED_PRIMORDIAL_SETTINGS_SER);
                    restoreSetting(mThinSettings, GENERATED_THIN_SETTINGS_SER);
                    restoreSetting(mSettings, GENERATED_SETTINGS_SER2);
                }
                // The flag is set even when every file failed to load, so failed restores are not
                // retried during the life of the class.
                settingsRestored = new Boolean(true);
            }
        }
    }

    /**
     * Written to the file only when its value is 2 (see persistSetting). checkGeneratedSettings
     * requires 0 on thin settings and 1 or 2 on the others, so a thin setting that passes
     * validation is never persisted.
     */
    protected UnsignedInteger16 mChangeableType;
    /**
     * The user data stripe depths and the CU image, subsystem and emulated device fields below
     * must stay null. checkGeneratedSettings fails any setting in which one of them is set, so
     * they only hold what setValue received.
     */
    protected UnsignedInteger64 mUserDataStrip = null;
    protected UnsignedInteger64 mUserDataStripMax = null;
    protected UnsignedInteger64 mUserDataStripMin = null;
    protected UnsignedInteger16 mDataOrganization = null;
    protected String mCUImage = null;
    protected String mSubsystemID = null;
    protected String mEmulatedDevice = null;
    /**
     * Set to UINT16_NINE and UINT64_ZED by the copying constructor for thin settings. Validation
     * expects pool type 9 and reserve 0 on thin settings, and null, 8 or 9 and null or 0 on the
     * others.
     */
    protected UnsignedInteger16 mThinProvisionedPoolType = null;
    protected UnsignedInteger64 mThinProvisionedInitialReserve = null;
    /**
     * These declarations sit alongside the copied mExtentStripLength. setValue, clone and the
     * getters below read and write these two fields directly.
     */
    protected UnsignedInteger16 mExtentStripLengthMax;
    protected UnsignedInteger16 mExtentStripLengthMin;
    /**
     * Stays -1 until addGeneratedSettings takes a number from the generator. An ID built before
     * that contains ".-1." in its sequence position.
     */
    private long mSeqNumber = -1L;

    /**
     * Starts every setting with ChangeableType UINT16_ONE, which persistSetting does not save, and
     * fills the shared property-type map if it is still empty.
     */
    private GeneratedStorageSettingsIMPL() {
        this.mChangeableType = ProviderConstants.UINT16_ONE;

        // The map is filled lazily on first construction rather than in a static initializer.
        // Concurrent first constructions may both fill it, and each put writes the same key and
        // value pair.
        if (map.isEmpty()) {
            map.put("Caption", CIMDataType.STRING_T);
            map.put("Description", CIMDataType.STRING_T);
            map.put("ElementName", CIMDataType.STRING_T);
            map.put("InstanceID", CIMDataType.STRING_T);
            map.put("CUImage", CIMDataType.STRING_T);
            map.put("SubsystemID", CIMDataType.STRING_T);
            map.put("EmulatedDevice", CIMDataType.STRING_T);
            map.put("ThinProvisionedPoolType", CIMDataType.UINT16_T);
            map.put("ThinProvisionedInitialReserve", CIMDataType.UINT64_T);

            map.put("ChangeableType", CIMDataType.UINT16_T);

            map.put("DataOrganization", CIMDataType.UINT16_T);
            map.put("DataRedundancyGoal", CIMDataType.UINT16_T);
            map.put("DataRedundancyMax", CIMDataType.UINT16_T);
            map.put("DataRedundancyMin", CIMDataType.UINT16_T);
            map.put("ExtentStripeLength", CIMDataType.UINT16_T);
            map.put("ExtentStripeLengthMax", CIMDataType.UINT16_T);
            map.put("ExtentStripeLengthMin", CIMDataType.UINT16_T);

            map.put("PackageRedundancyGoal", CIMDataType.UINT16_T);
            map.put("PackageRedundancyMax", CIMDataType.UINT16_T);
            map.put("PackageRedundancyMin", CIMDataType.UINT16_T);
            map.put("ParityLayout", CIMDataType.UINT16_T);

            map.put("DeltaReservationGoal", CIMDataType.UINT8_T);

            map.put("DeltaReservationMax", CIMDataType.UINT8_T);
            map.put("DeltaReservationMin", CIMDataType.UINT8_T);
            map.put("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T);
            map.put("UserDataStripeDepth", CIMDataType.UINT64_T);
            map.put("UserDataStripeDepthMax", CIMDataType.UINT64_T);
            map.put("UserDataStripeDepthMin", CIMDataType.UINT64_T);
        }
    }

    /**
     * Copies the capability values into the new setting. Thin settings also get their initial
     * reserve, pool type and DataOrganization here (checkGeneratedSettings wants DataOrganization
     * 2 on thin settings and none on the others). A null cap throws CIM_ERR_FAILED.
     */
    protected GeneratedStorageSettingsIMPL(StorageCapabilitiesIMPL cap)
            throws WBEMException {
        this();

        if (cap != null) {
            this.mArrayGroup = cap.getArrayGroup();
            this.mChassis = cap.getChassis();
            this.mDataRedun = cap.getDataRedun();
            this.mDataRedunMax = cap.getDataRedunMax();
            this.mDataRedunMin = cap.getDataRedunMin();
            this.mExtentStripLength = cap.getExtentStripLength();
            this.mExtentStripLengthMax = cap.getExtentStripLength();
            this.mExtentStripLengthMin = cap.getExtentStripLength();
            this.mNoSinglePointOfFailure = cap.isNoSinglePointOfFailure();
            this.mParityLayout = cap.getParityLayout();
            this.mPkgRedun = cap.getPkgRedun();
            this.mPkgRedunMax = cap.getPkgRedunMax();
            this.mPkgRedunMin = cap.getPkgRedunMin();
            // Together with the sequence number, mImported, mPrimordial, mSystemName, mThin,
            // mChassis and mArrayGroup fully determine getInstanceID. A setting's table and key
            // are therefore fixed by the capabilities it was copied from.
            this.mImported = cap.mImported;
            this.mPrimordial = cap.mPrimordial;
            this.mRaidLevel = cap.getRaidLevel();
            this.mSystemName = cap.mSystemName;
            this.mThin = cap.mThin;
            if (this.mThin) {
                this.mThinProvisionedInitialReserve = ProviderConstants.UINT64_ZED;
                this.mThinProvisionedPoolType = ProviderConstants.UINT16_NINE;
            }

            if (this.mThin) {
                this.mDataOrganization = ProviderConstants.UINT16_TWO;
            }
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "invalid capbilities, can not generate settings!");
        }
    }

    /**
     * Calls restoreSettings before taking a number, so the generator has already been moved past
     * the restored numbers. Without it, a new ID could equal a restored one, and the later restore
     * would overwrite one setting with the other in the table.
     */
    private final void addGeneratedSettings()
            throws WBEMException {
        restoreSettings();
        this.mSeqNumber = mSeqNumberGenerator.getAndIncrement();
        modifyOrCreateSetting();
    }

    /**
     * Returns true only if every property fits the rules for the setting's kind: thin, imported
     * primordial or ordinary. Otherwise it logs the first offending property with its actual and
     * expected value at SEVERE and returns false. A null instance ID also returns false, with its
     * own log message. Rules are checked in a fixed order, so only one problem is reported per
     * call.
     */
    public final boolean checkGeneratedSettings() {
        boolean ret = true;

        String propName = null;
        String expectedValue = "NULL";
        String actualValue = null;

        // Any user data stripe depth, CU image, subsystem ID or emulated device value makes the
        // setting invalid for every kind. Only the first one found, in this order, is reported,
        // with "NULL" as the expected value.
        if (null != mUserDataStrip) {
            propName = "UserDataStripeDepth";
            actualValue = this.mUserDataStrip.toString();
        } else if (null != mUserDataStripMax) {
            propName = "UserDataStripeDepthMax";
            actualValue = this.mUserDataStripMax.toString();
        } else if (null != mUserDataStripMin) {
            propName = "UserDataStripeDepthMin";
            actualValue = this.mUserDataStripMin.toString();
        } else if (null != this.mCUImage) {
            propName = "CUImage";
            actualValue = this.mCUImage.toString();
        } else if (null != this.mSubsystemID) {
            propName = "SubsystemID";
            actualValue = this.mSubsystemID.toString();
        } else if (null != this.mEmulatedDevice) {
            propName = "EmulatedDevice";
            actualValue = this.mEmulatedDevice.toString();
        }

        // The kind-specific rules run only when the common check found nothing. The instance ID is
        // needed to spot imported primordial settings.
        if (null == propName) {
            String instID = getInstanceID();

            boolean impPrim = false;
            if (instID != null) {
                if (instID.contains("ImportedPrimordial")) {
                    impPrim = true;
                }
            } else {
                ret = false;

                mLogger.log(
                        java.util.logging.Level.SEVERE,
                        "Could not validate Storage Settings because InstanceID was null");
            }

            if (ret) {
                // Thin settings need DataOrganization 2, pool type 9, initial reserve 0 and
                // NoSinglePointOfFailure false. They also need redundancy goal, max and min of 1,
                // package redundancy of 0, no delta reservation values and ChangeableType 0. The
                // copying constructor already sets the first three.
                if (this.mThin) {
                    if ((null != this.mDataOrganization)
                            && (2 == this.mDataOrganization.intValue())) {
                        if ((null != this.mThinProvisionedPoolType)
                                && (9 == this.mThinProvisionedPoolType.intValue())) {
                            if ((null != this.mThinProvisionedInitialReserve)
                                    && (0 == this.mThinProvisionedInitialReserve.intValue())) {
                                if (this.mNoSinglePointOfFailure) {
                                    propName = "NoSinglePointOfFailure";
                                    actualValue = "True";
                                    expectedValue = "False";
                                } else if ((null != this.mDataRedun)
                                        && (1 == this.mDataRedun.intValue())) {
                                    if ((null != this.mDataRedunMax)
                                            && (1 == this.mDataRedunMax.intValue())) {
                                        if ((null != this.mDataRedunMin)
                                                && (1 == this.mDataRedunMin.intValue())) {
                                            if ((null != this.mPkgRedun)
                                                    && (0 == this.mPkgRedun.intValue())) {
                                                if ((null != this.mPkgRedunMax)
                                                        && (0 == this.mPkgRedunMax.intValue())) {
                                                    if ((null != this.mPkgRedunMin)
                                                            && (0 == this.mPkgRedunMin.intValue())) {
                                                        if (null != this.mDeltaRes) {
                                                            propName = "DeltaReservationGoal";
                                                            actualValue = this.mDeltaRes.toString();
                                                            expectedValue = "NULL";
                                                        } else if (null != this.mDeltaResMax) {
                                                            propName = "DeltaReservationMax";
                                                            actualValue = this.mDeltaResMax.toString();
                                                            expectedValue = "NULL";
                                                        } else if (null != this.mDeltaResMin) {
                                                            propName = "DeltaReservationMin";
                                                            actualValue = this.mDeltaResMin.toString();
                                                            expectedValue = "NULL";
                                                        } else if ((null != this.mChangeableType)
                                                                && (0 == this.mChangeableType.intValue())) {
                                                            if (null != this.mExtentStripLength) {
                                                                propName = "ExtentStripeLength";
                                                                actualValue = this.mExtentStripLength.toString();
                                                                expectedValue = "NULL";
                                                            } else if (null != this.mExtentStripLengthMax) {
                                                                propName = "ExtentStripeLengthMax";
                                                                actualValue = this.mExtentStripLengthMax.toString();
                                                                expectedValue = "NULL";
                                                            } else if (null != this.mExtentStripLengthMin) {
                                                                propName = "ExtentStripeLengthMin";
                                                                actualValue = this.mExtentStripLengthMin.toString();
                                                                expectedValue = "NULL";
                                                            } else if (null != this.mParityLayout) {
                                                                propName = "ParityLayout";
                                                                actualValue = this.mParityLayout.toString();
                                                                expectedValue = "NULL";
                                                            } else if (null != this.mUserDataStrip) {
                                                                propName = "UserDataStripeDepth";
                                                                actualValue = this.mUserDataStrip.toString();
                                                                expectedValue = "NULL";
                                                            } else if (null != this.mUserDataStripMax) {
                                                                propName = "UserDataStripeDepthMax";
                                                                actualValue = this.mUserDataStripMax.toString();
                                                                expectedValue = "NULL";
                                                            } else if (null != this.mUserDataStripMin) {
                                                                propName = "UserDataStripeDepthMin";
                                                                actualValue = this.mUserDataStripMin.toString();
                                                                expectedValue = "NULL";
                                                            }
                                                        } else {
                                                            propName = "ChangeableType";
                                                            actualValue = null != this.mChangeableType ? this.mChangeableType.toString() : "NULL";
                                                            expectedValue = "0";
                                                        }
                                                    } else {
                                                        propName = "PackageRedundancyMin";
                                                        actualValue = null != this.mPkgRedunMin ? this.mPkgRedunMin.toString() : "NULL";
                                                        expectedValue = "0";
                                                    }
                                                } else {
                                                    propName = "PackageRedundancyMax";
                                                    actualValue = null != this.mPkgRedunMax ? this.mPkgRedunMax.toString() : "NULL";
                                                    expectedValue = "0";
                                                }
                                            } else {
                                                propName = "PackageRedundancyGoal";
                                                actualValue = null != this.mPkgRedun ? this.mPkgRedun.toString() : "NULL";
                                                expectedValue = "0";
                                            }
                                        } else {
                                            propName = "DataRedundancyMin";
                                            actualValue = null != this.mDataRedunMin ? this.mDataRedunMin.toString() : "NULL";
                                            expectedValue = "1";
                                        }
                                    } else {
                                        propName = "DataRedundancyMax";
                                        actualValue = null != this.mDataRedunMax ? this.mDataRedunMax.toString() : "NULL";
                                        expectedValue = "1";
                                    }
                                } else {
                                    propName = "DataRedundancyGoal";
                                    actualValue = null != this.mDataRedun ? this.mDataRedun.toString() : "NULL";
                                    expectedValue = "1";
                                }
                            } else {
                                propName = "ThinProvisionedInitialReserve";
                                actualValue = null != this.mThinProvisionedInitialReserve ? this.mThinProvisionedInitialReserve.toString() : "NULL";
                                expectedValue = "0";
                            }
                        } else {
                            propName = "ThinProvisionedPoolType";
                            actualValue = null != this.mThinProvisionedPoolType ? this.mThinProvisionedPoolType.toString() : "NULL";
                            expectedValue = "9";
                        }
                    } else {
                        propName = "DataOrganization";
                        actualValue = null != this.mDataOrganization ? this.mDataOrganization.toString() : "NULL";
                        expectedValue = "2";
                    }
                } else {
                    // Settings that are not thin must have no DataOrganization, a pool type that
                    // is null, 8 or 9, and a reserve that is null or 0. Delta reservation goal,
                    // max and min must all be exactly 100, and ChangeableType must be 1 or 2.
                    if (null != this.mDataOrganization) {
                        propName = "DataOrganization";
                        actualValue = this.mDataOrganization.toString();
                        expectedValue = "NULL";
                    } else if ((null != this.mThinProvisionedPoolType)
                            && ((9 != this.mThinProvisionedPoolType.intValue())
                            && (8 != this.mThinProvisionedPoolType.intValue()))) {
                        propName = "ThinProvisionedPoolType";
                        actualValue = null != this.mThinProvisionedPoolType ? this.mThinProvisionedPoolType.toString() : "NULL";
                        expectedValue = "NULL, 8 or 9";
                    } else if ((null != this.mThinProvisionedInitialReserve)
                            && (0 != this.mThinProvisionedInitialReserve.intValue())) {
                        propName = "ThinProvisionedInitialReserve";
                        actualValue = null != this.mThinProvisionedInitialReserve ? this.mThinProvisionedInitialReserve.toString() : "NULL";
                        expectedValue = "NULL or 0";
                    } else if ((null != this.mDeltaRes)
                            && (100 == this.mDeltaRes.intValue())) {
                        if ((null != this.mDeltaResMax)
                                && (100 == this.mDeltaResMax.intValue())) {
                            if ((null != this.mDeltaResMin)
                                    && (100 == this.mDeltaResMin.intValue())) {
                                if ((null == this.mChangeableType)
                                        || ((1 != this.mChangeableType.intValue())
                                        && (2 != this.mChangeableType.intValue()))) {
                                    propName = "ChangeableType";
                                    actualValue = null != this.mChangeableType ? this.mChangeableType.toString() : "NULL";
                                    expectedValue = "1 or 2";
                                }
                            } else {
                                propName = "DeltaReservationMin";
                                actualValue = null != this.mDeltaResMin ? this.mDeltaResMin.toString() : "NULL";
                                expectedValue = "100";
                            }
                        } else {
                            propName = "DeltaReservationMax";
                            actualValue = null != this.mDeltaResMax ? this.mDeltaResMax.toString() : "NULL";
                            expectedValue = "100";
                        }
                    } else {
                        propName = "DeltaReservationGoal";
                        actualValue = null != this.mDeltaRes ? this.mDeltaRes.toString() : "NULL";
                        expectedValue = "100";
                    }

                    // Only after those checks pass are the redundancy rules applied. They differ
                    // for imported primordial settings and for all other settings that are not
                    // thin.
                    if (null == propName) {
                        if (impPrim) {
                            // Imported primordial settings use the strict thin-style rules: no
                            // single point of failure, redundancy of 1 and package redundancy of 0
                            // for goal, max and min, and no extent, parity or user data stripe
                            // values.
                            if (this.mNoSinglePointOfFailure) {
                                propName = "NoSinglePointOfFailure";
                                actualValue = "True";
                                expectedValue = "False";
                            } else if ((null != this.mDataRedun)
                                    && (1 == this.mDataRedun.intValue())) {
                                if ((null != this.mDataRedunMax)
                                        && (1 == this.mDataRedunMax.intValue())) {
                                    if ((null != this.mDataRedunMin)
                                            && (1 == this.mDataRedunMin.intValue())) {
                                        if ((null != this.mPkgRedun)
                                                && (0 == this.mPkgRedun.intValue())) {
                                            if ((null != this.mPkgRedunMax)
                                                    && (0 == this.mPkgRedunMax.intValue())) {
                                                if ((null != this.mPkgRedunMin)
                                                        && (0 == this.mPkgRedunMin.intValue())) {
                                                    if (null != this.mExtentStripLength) {
                                                        propName = "ExtentStripeLength";
                                                        actualValue = this.mExtentStripLength.toString();
                                                        expectedValue = "NULL";
                                                    } else if (null != this.mExtentStripLengthMax) {
                                                        propName = "ExtentStripeLengthMax";
                                                        actualValue = this.mExtentStripLengthMax.toString();
                                                        expectedValue = "NULL";
                                                    } else if (null != this.mExtentStripLengthMin) {
                                                        propName = "ExtentStripeLengthMin";
                                                        actualValue = this.mExtentStripLengthMin.toString();
                                                        expectedValue = "NULL";
                                                    } else if (null != this.mParityLayout) {
                                                        propName = "ParityLayout";
                                                        actualValue = this.mParityLayout.toString();
                                                        expectedValue = "NULL";
                                                    } else if (null != this.mUserDataStrip) {
                                                        propName = "UserDataStripeDepth";
                                                        actualValue = this.mUserDataStrip.toString();
                                                        expectedValue = "NULL";
                                                    } else if (null != this.mUserDataStripMax) {
                                                        propName = "UserDataStripeDepthMax";
                                                        actualValue = this.mUserDataStripMax.toString();
                                                        expectedValue = "NULL";
                                                    } else if (null != this.mUserDataStripMin) {
                                                        propName = "UserDataStripeDepthMin";
                                                        actualValue = this.mUserDataStripMin.toString();
                                                        expectedValue = "NULL";
                                                    }
                                                } else {
                                                    propName = "PackageRedundancyMin";
                                                    actualValue = null != this.mPkgRedunMin ? this.mPkgRedunMin.toString() : "NULL";
                                                    expectedValue = "0";
                                                }
                                            } else {
                                                propName = "PackageRedundancyMax";
                                                actualValue = null != this.mPkgRedunMax ? this.mPkgRedunMax.toString() : "NULL";
                                                expectedValue = "0";
                                            }
                                        } else {
                                            propName = "PackageRedundancyGoal";
                                            actualValue = null != this.mPkgRedun ? this.mPkgRedun.toString() : "NULL";
                                            expectedValue = "0";
                                        }
                                    } else {
                                        propName = "DataRedundancyMin";
                                        actualValue = null != this.mDataRedunMin ? this.mDataRedunMin.toString() : "NULL";
                                        expectedValue = "1";
                                    }
                                } else {
                                    propName = "DataRedundancyMax";
                                    actualValue = null != this.mDataRedunMax ? this.mDataRedunMax.toString() : "NULL";
                                    expectedValue = "1";
                                }
                            } else {
                                propName = "DataRedundancyGoal";
                                actualValue = null != this.mDataRedun ? this.mDataRedun.toString() : "NULL";
                                expectedValue = "1";
                            }
                        } else if ((null != this.mDataRedun)
                                && ((1 == this.mDataRedun.intValue())
                                || (2 == this.mDataRedun.intValue()))) {
                            if ((null != this.mDataRedunMax)
                                    && ((1 == this.mDataRedunMax.intValue())
                                    || (2 == this.mDataRedunMax.intValue()))) {
                                if ((null != this.mDataRedunMin)
                                        && ((1 == this.mDataRedunMin.intValue())
                                        || (2 == this.mDataRedunMin.intValue()))) {
                                    if ((null != this.mPkgRedun)
                                            && ((0 == this.mPkgRedun.intValue())
                                            || (1 == this.mPkgRedun.intValue())
                                            || (2 == this.mPkgRedun.intValue()))) {
                                        if ((null != this.mPkgRedunMax)
                                                && ((0 == this.mPkgRedunMax.intValue())
                                                || (1 == this.mPkgRedunMax.intValue())
                                                || (2 == this.mPkgRedunMax.intValue()))) {
                                            if ((null != this.mPkgRedunMin)
                                                    && ((0 == this.mPkgRedunMin.intValue())
                                                    || (1 == this.mPkgRedunMin.intValue())
                                                    || (2 == this.mPkgRedunMin.intValue()))) {
                                                // Stripe length, min and max must each be present
                                                // and at least 1. A null or 0 value is reported with
                                                // the expected text "greater then 0".
                                                if ((null != this.mExtentStripLength)
                                                        && (this.mExtentStripLength.intValue() >= 1)) {
                                                    if ((null != this.mExtentStripLengthMin)
                                                            && (this.mExtentStripLengthMin.intValue() >= 1)) {
                                                        if ((null != this.mExtentStripLengthMax)
                                                                && (this.mExtentStripLengthMax.intValue() >= 1)) {
                                                            // ParityLayout may be absent. When present, it must
                                                            // be 1 or 2; for example, 3 is reported with
                                                            // expected "NULL, 1 or 2".
                                                            if ((null != this.mParityLayout)
                                                                    && (this.mParityLayout.intValue() != 1)
                                                                    && (this.mParityLayout.intValue() != 2)) {
                                                                propName = "ParityLayout";
                                                                actualValue = this.mParityLayout.toString();
                                                                expectedValue = "NULL, 1 or 2";
                                                            }
                                                        } else {
                                                            propName = "ExtentStripeLengthMax";
                                                            actualValue = null != this.mExtentStripLengthMax ? this.mExtentStripLengthMax.toString() : "NULL";
                                                            expectedValue = "greater then 0";
                                                        }
                                                    } else {
                                                        propName = "ExtentStripeLengthMin";
                                                        actualValue = null != this.mExtentStripLengthMin ? this.mExtentStripLengthMin.toString() : "NULL";
                                                        expectedValue = "greater then 0";
                                                    }
                                                } else {
                                                    propName = "ExtentStripeLength";
                                                    actualValue = null != this.mExtentStripLength ? this.mExtentStripLength.toString() : "NULL";
                                                    expectedValue = "greater then 0";
                                                }
                                            } else {
                                                propName = "PackageRedundancyMin";
                                                actualValue = null != this.mPkgRedunMin ? this.mPkgRedunMin.toString() : "NULL";
                                                expectedValue = "0, 1 or 2";
                                            }
                                        } else {
                                            propName = "PackageRedundancyMax";
                                            actualValue = null != this.mPkgRedunMax ? this.mPkgRedunMax.toString() : "NULL";
                                            expectedValue = "0, 1 or 2";
                                        }
                                    } else {
                                        propName = "PackageRedundancyGoal";
                                        actualValue = null != this.mPkgRedun ? this.mPkgRedun.toString() : "NULL";
                                        expectedValue = "0, 1 or 2";
                                    }
                                } else {
                                    propName = "DataRedundancyMin";
                                    actualValue = null != this.mDataRedunMin ? this.mDataRedunMin.toString() : "NULL";
                                    expectedValue = "1 or 2";
                                }
                            } else {
                                propName = "DataRedundancyMax";
                                actualValue = null != this.mDataRedunMax ? this.mDataRedunMax.toString() : "NULL";
                                expectedValue = "1 or 2";
                            }
                        } else {
                            propName = "DataRedundancyGoal";
                            actualValue = null != this.mDataRedun ? this.mDataRedun.toString() : "NULL";
                            expectedValue = "1 or 2";
                        }
                    }
                }
            }
        }

        // The single report point: any branch that set propName turns the result false. The log
        // message lists the name, the actual value and the expected value on separate lines.
        if (null != propName) {
            ret = false;
            mLogger.severe(
                    "Could not generated Storage Settings because a property had an invalid value\nProperty Name:\n\t" + propName + "\n" + "Property Value:\n\t" + actualValue + "\n" + "Expected Value:\n\t" + expectedValue);
        }

        return ret;
    }

    /**
     * Builds a copy through the capabilities constructor, which copies the shared fields and
     * resets the thin defaults. It then overwrites every setting-only field, including the
     * sequence number, so the copy has the same instance ID. The copy is not registered; calling
     * modifyOrCreateSetting on it replaces the original under that ID. It returns null only if the
     * constructor throws.
     */
    @Override
    public GeneratedStorageSettingsIMPL clone() {
        GeneratedStorageSettingsIMPL ret;
        try {
            ret = new GeneratedStorageSettingsIMPL(this);
        } catch (WBEMException e) {
            return null;
        }
        // The fields are copied as references, and the CIM number types are immutable. Copying
        // mSeqNumber is what gives the copy the same instance ID as the original.
        ret.mChangeableType = this.mChangeableType;
        ret.mSeqNumber = this.mSeqNumber;
        ret.mDeltaRes = this.mDeltaRes;
        ret.mDeltaResMax = this.mDeltaResMax;
        ret.mDeltaResMin = this.mDeltaResMin;

        ret.mUserDataStrip = this.mUserDataStrip;
        ret.mUserDataStripMin = this.mUserDataStripMin;
        ret.mUserDataStripMax = this.mUserDataStripMax;

        ret.mExtentStripLengthMax = this.mExtentStripLengthMax;
        ret.mExtentStripLengthMin = this.mExtentStripLengthMin;
        ret.mDataOrganization = this.mDataOrganization;
        ret.mCUImage = this.mCUImage;
        ret.mSubsystemID = this.mSubsystemID;
        ret.mEmulatedDevice = this.mEmulatedDevice;
        ret.mThinProvisionedPoolType = this.mThinProvisionedPoolType;
        ret.mThinProvisionedInitialReserve = this.mThinProvisionedInitialReserve;

        return ret;
    }

    public final UnsignedInteger16 getChangeableType() {
        return mChangeableType;
    }

    public final UnsignedInteger16 getExtentStripLengthMax() {
        return mExtentStripLengthMax;
    }

    public final UnsignedInteger16 getExtentStripLengthMin() {
        return mExtentStripLengthMin;
    }

    public String getGenCUImage() {
        return this.mCUImage;
    }

    public UnsignedInteger16 getGenDataOrganization() {
        return this.mDataOrganization;
    }

    /**
     * The delta reservation is held as UnsignedInteger16 (setValue widens it) and is narrowed back
     * to UnsignedInteger8 here; for example, a stored 100 comes back as 100. The field must be set
     * first, since a null field throws NullPointerException. The max and min getters below have
     * the same requirement.
     */
    public UnsignedInteger8 getGenDeltaReservation() {
        return new UnsignedInteger8(this.mDeltaRes.shortValue());
    }

    public UnsignedInteger8 getGenDeltaReservationMax() {
        return new UnsignedInteger8(this.mDeltaResMax.shortValue());
    }

    public UnsignedInteger8 getGenDeltaReservationMin() {
        return new UnsignedInteger8(this.mDeltaResMin.shortValue());
    }

    public String getGenEmulatedDevice() {
        return this.mEmulatedDevice;
    }

    public String getGenSubsystemID() {
        return this.mSubsystemID;
    }

    public UnsignedInteger64 getGenThinProvisionedInitialReserved() {
        return this.mThinProvisionedInitialReserve;
    }

    public UnsignedInteger16 getGenThinProvisionedPoolType() {
        return this.mThinProvisionedPoolType;
    }

    /**
     * Builds the ID from fields each time it is called, rather than storing it. Examples for
     * system SYS and sequence 5: an ordinary setting on chassis 1 and array group 3 gives
     * "GeneratedStorageSetting.SYS.5.1.3". A thin pool 3 gives
     * "GeneratedThinProvisioningPoolSetting.SYS.5.3". An imported primordial setting gives
     * "GeneratedStorageSetting.SYS.5.ImportedPrimordial".
     */
    @Override
    public String getInstanceID() {
        // The literal class names below start with a vendor prefix. Cutting off its length leaves
        // the ID beginning at "Generated...", which is the text the routing tests look for.
        int index = "HITACHI_".length();

        String className;
        if (this.mThin) {
            className = "HITACHI_GeneratedThinProvisioningPoolSetting".substring(index);
        } else {
            className = "HITACHI_GeneratedStorageSetting".substring(index);
        }
        StringBuffer ret = new StringBuffer(className);
        ret.append(".");
        ret.append(this.mSystemName);
        ret.append(".");
        ret.append(this.mSeqNumber);

        // Non-primordial IDs end with the location: chassis and array group for ordinary settings,
        // array group only for thin ones. Primordial IDs end with "Primordial", preceded by
        // "Imported" when the capabilities were imported.
        if (!this.mPrimordial) {
            if (!this.mThin) {
                ret.append(".");
                ret.append(this.mChassis);
            }
            ret.append(".");
            ret.append(this.mArrayGroup);
        } else {
            ret.append(".");
            if (this.mImported) {
                ret.append("Imported");
            }
            ret.append("Primordial");
        }

        return ret.toString();
    }

    public final long getSeqNumber() {
        return this.mSeqNumber;
    }

    public final UnsignedInteger64 getUserDataStrip() {
        return this.mUserDataStrip;
    }

    public UnsignedInteger64 getUserDataStripMax() {
        return this.mUserDataStripMax;
    }

    public UnsignedInteger64 getUserDataStripMin() {
        return this.mUserDataStripMin;
    }

    /**
     * Files this setting in the table for its kind under its current instance ID and queues a
     * save. It is used both for first registration and after changes made through setValue.
     * Settings with a null or unmapped serial are skipped without any message.
     */
    public void modifyOrCreateSetting() {
        String instID = getInstanceID();
        String serial = getSerialNumber();

        if ((null != serial)
                && (null != RMIObjectMapping.getRMIObjectMapping(serial))) {
            java.util.Map<String, Hashtable<String, GeneratedStorageSettingsIMPL>> devices = null;
            Hashtable<String, GeneratedStorageSettingsIMPL> theMap = null;

            // The imported test comes first because imported primordial settings also have
            // mPrimordial set. Primordial is tested before thin, so thin primordial settings go to
            // mPrimordialSettings, the same table that lookUpSetting and removeGenSettings pick
            // for their IDs.
            if (instID.contains("ImportedPrimordial")) {
                devices = mImportedPrimordialSettings;
                theMap = mImportedPrimordialSettings.get(serial);
            } else if (this.mPrimordial) {
                devices = mPrimordialSettings;
                theMap = mPrimordialSettings.get(serial);
            } else if (this.mThin) {
                devices = mThinSettings;
                theMap = mThinSettings.get(serial);
            } else {
                devices = mSettings;
                theMap = mSettings.get(serial);
            }

            // The first setting for a device creates its inner table. Two threads doing this at
            // once can each create a table, and the later put on the outer map replaces the
            // earlier one together with its entry.
            if (null == theMap) {
                theMap = new Hashtable<String, GeneratedStorageSettingsIMPL>();
                devices.put(serial, theMap);
            }
            // put replaces any setting under the same ID. Registering a modified clone or the same
            // object again therefore updates in place rather than adding a duplicate.
            theMap.put(instID, this);
            persistSettings();
        }
    }

    /**
     * Applies one CIM property to this setting in memory only. Nothing is persisted until
     * modifyOrCreateSetting runs. A null property or a name missing from the type map is logged at
     * FINER and ignored.
     */
    public void setValue(CIMProperty<?> cpProperty) {
        if (cpProperty != null) {
            String propName = cpProperty.getName();

            // The lookup in the type map is case-sensitive, so only exactly spelled names get past
            // it, even though the branches below compare without regard to case.
            CIMDataType dtPropType = map.get(propName);

            if (dtPropType != null) {
                // A type mismatch is only logged as a warning. The value is still cast to the
                // expected Java type below, so a value of the wrong class throws
                // ClassCastException there.
                if (cpProperty.getDataType() != dtPropType) {
                    mLogger.warning(
                            "The '" + propName + "' contains a " + cpProperty.getDataType().toString() + " type but should contain a " + dtPropType.toString());
                }

                Object value = cpProperty.getValue();

                // A null value for NoSinglePointOfFailure throws NullPointerException when it is
                // unboxed. For the object-typed fields, a null value simply clears the field.
                if (propName.equalsIgnoreCase("NoSinglePointOfFailure")) {
                    this.mNoSinglePointOfFailure = ((Boolean) value).booleanValue();
                } else if (propName.equalsIgnoreCase("UserDataStripeDepth")) {
                    this.mUserDataStrip = (UnsignedInteger64) value;
                } else if (propName.equalsIgnoreCase("UserDataStripeDepthMin")) {
                    this.mUserDataStripMin = (UnsignedInteger64) value;
                } else if (propName.equalsIgnoreCase("UserDataStripeDepthMax")) {
                    this.mUserDataStripMax = (UnsignedInteger64) value;
                } else if (propName.equalsIgnoreCase("DataRedundancyMax")) {
                    this.mDataRedunMax = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("DataRedundancyMin")) {
                    this.mDataRedunMin = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("DataRedundancyGoal")) {
                    this.mDataRedun = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("PackageRedundancyMax")) {
                    this.mPkgRedunMax = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("PackageRedundancyGoal")) {
                    this.mPkgRedun = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("PackageRedundancyMin")) {
                    this.mPkgRedunMin = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("ChangeableType")) {
                    this.mChangeableType = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("ExtentStripeLength")) {
                    this.mExtentStripLength = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("ExtentStripeLengthMin")) {
                    this.mExtentStripLengthMin = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("ExtentStripeLengthMax")) {
                    this.mExtentStripLengthMax = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("ParityLayout")) {
                    this.mParityLayout = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("DeltaReservationMin")) {
                    // Delta reservations arrive as UnsignedInteger8 and are widened to
                    // UnsignedInteger16 for storage. For example, 100 is kept as UnsignedInteger16
                    // 100, and the getGenDeltaReservation getters narrow it back.
                    this.mDeltaResMin = new UnsignedInteger16(((UnsignedInteger8) value).intValue());
                } else if (propName.equalsIgnoreCase("DeltaReservationMax")) {
                    this.mDeltaResMax = new UnsignedInteger16(((UnsignedInteger8) value).intValue());
                } else if (propName.equalsIgnoreCase("DeltaReservationGoal")) {
                    this.mDeltaRes = new UnsignedInteger16(((UnsignedInteger8) value).intValue());
                } else if (propName.equalsIgnoreCase("DataOrganization")) {
                    this.mDataOrganization = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("CUImage")) {
                    this.mCUImage = ((String) value);
                } else if (propName.equalsIgnoreCase("SubsystemID")) {
                    this.mSubsystemID = ((String) value);
                } else if (propName.equalsIgnoreCase("EmulatedDevice")) {
                    this.mEmulatedDevice = ((String) value);
                } else if (propName.equalsIgnoreCase("ThinProvisionedPoolType")) {
                    this.mThinProvisionedPoolType = ((UnsignedInteger16) value);
                } else if (propName.equalsIgnoreCase("ThinProvisionedInitialReserve")) {
                    this.mThinProvisionedInitialReserve = ((UnsignedInteger64) value);
                } else if (propName.equalsIgnoreCase("InstanceID")) {
                    mLogger.finer("Can not change InstanceID, ignoring.");
                } else if (propName.equalsIgnoreCase("Caption")) {
                    mLogger.finer("Don't know how to change Caption");
                } else if (propName.equalsIgnoreCase("Description")) {
                    mLogger.finer("Don't know how to change Description");
                } else if (propName.equalsIgnoreCase("ElementName")) {
                    mLogger.finer("Don't know how to change ElementName");
                }
            } else {
                mLogger.finer("Generated Settings doesn't know the property: " + propName);
            }
        } else {
            mLogger.finer("GeneratedStorageSettings: Property is null");
        }
    }
}
