/*
 * Loads user-defined.properties from the config directory once, when the singleton is built, then
 * deletes the file. start() hands the loaded settings to a daemon thread whose run() pushes a
 * cipher list to the CIM server through the stored ProviderHandle. It then copies the snapshot,
 * legacy-volume-name and default-snapshot keys into ProviderDataProperties and saves them there.
 * The install date lives only in ProviderDataProperties, so it survives after the file is gone.
 */
package com.elbelio.smi.common;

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
import javax.cim.CIMDateTime;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class UserDefinedProperties implements Runnable {

	/**
	 * Built lazily by getUserDefinedProperties and set back to null by stop().
	 */
	private static UserDefinedProperties singleton = null;
	/**
	 * Set only in start(), before the worker thread launches, so run() sees the handle that was
	 * passed in.
	 */
	private static ProviderHandle wbemClient;

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	/**
	 * Filled once by the constructor. It stays empty when the file is missing, and every getter
	 * and process step reads from it.
	 */
	private final Properties mProps = new Properties();


	public static final String USERDEFINED_PROPERTIES = "user-defined.properties";

	private static final String CCN_SETTINGSCLZ = "HITACHI_CIMXMLSCOMATLSSettingData";
	private static final String CMN_METHODNAME = "SetEnabledCipherSuites";

	// Key values
	private static final String USERDEF_CIPHERS = "CipherSuites";
	private static final String USERDEF_INSTALLDATE = "InstallDate";

	/**
	 * If the constructor throws, singleton stays null and the next call tries to load the file
	 * again.
	 */
	public static UserDefinedProperties getUserDefinedProperties() throws WBEMException {
		if (null == singleton) {
			synchronized (UserDefinedProperties.class) {
				if (null == singleton) {
					singleton = new UserDefinedProperties();
				}
			}
		}
		return singleton;
	}

	/**
	 * The thread is a daemon, so it does not keep the JVM alive. If loading fails, the error is
	 * logged and no thread is started.
	 */
	public static void start(ProviderHandle mWBEMClient) {
		try {
			wbemClient = mWBEMClient;
			Thread t = new Thread(getUserDefinedProperties());
			t.setDaemon(true);
			t.start();
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Exception reading "+UserDefinedProperties.USERDEFINED_PROPERTIES, e);
		}
	}

	/**
	 * cleanup before unloading the singleton class and clear the data
	 */
	public static void stop() {
		// The next getUserDefinedProperties call builds a fresh instance. The earlier load deleted
		// the file, so that instance has no properties unless the file was written again.
		synchronized (UserDefinedProperties.class) {
			singleton = null;
		}
	}

	private UserDefinedProperties() throws WBEMException {
		// Loads the properties file from the config directory and deletes it afterwards
		File udFile = null;
		FileInputStream in = null;
		try {
			// No separator is added here, so the path is the config-directory string followed
			// directly by the file name.
			StringBuilder propFile = new StringBuilder(ProviderConstants.getConfigDirectory());
			propFile.append(USERDEFINED_PROPERTIES);
			udFile = new File(propFile.toString());
			// A missing file is not an error: mProps stays empty and every lookup falls back to
			// its default.
			if (udFile.exists()) {
				in = new FileInputStream(udFile);
				mLogger.info(USERDEFINED_PROPERTIES+" loading data");
				mProps.load(in);
			}
		} catch (FileNotFoundException fnf) {
			mLogger.log(Level.WARNING, USERDEFINED_PROPERTIES+ " could not be found",fnf);
			// The finally block still runs after this return.
			return;
		} catch (IOException ioe) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting data from " +
					USERDEFINED_PROPERTIES, null, ioe);
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					mLogger.log(Level.INFO, "Unable to close " + USERDEFINED_PROPERTIES, e);
				}
			}

			// The file is deleted whether or not loading succeeded, so its values are applied
			// once. Anything that must last is copied into ProviderDataProperties by the process
			// steps.
			if (null != udFile && udFile.exists() && udFile.delete() == false) {
				mLogger.log(Level.WARNING, "Unable to delete " + USERDEFINED_PROPERTIES);
			}
		}
	}

	/**
	 * Returns null when CipherSuites is absent, and processSecurityData treats null as leave the
	 * ciphers unchanged.
	 */
	private String[] getCiphers() {
		String[] ret = null;

		String val = getProperty(USERDEF_CIPHERS, null);
		if (null != val) {
			// Entries are trimmed: "A, B" yields "A" and "B", and an empty value yields one
			// empty entry.
			ret = val.trim().split("\\s*,\\s*");
		}

		return ret;
	}

	/**
	 * Copies DefaultSnapshotFunction into provider data and saves only when the file supplied it.
	 */
	private void getDefaultSnapshotFunction() {
		try {
			ProviderDataProperties pdp = ProviderDataProperties.getProviderData();

			String snapshotDefFunc = mProps.getProperty("DefaultSnapshotFunction", null);

			if (null != snapshotDefFunc) {
				pdp.addOrUpdateProperty("DefaultSnapshotFunction", snapshotDefFunc);
				pdp.saveProperties();
			}
		} catch (WBEMException we) {
			mLogger.log(Level.SEVERE, "Failure updating Snapshot Default Function", we);
		}
	}
	
	/**
	 * Reads the persisted copy, not the loaded file. It returns null when the date was never set
	 * or when the read fails, and the failure is logged.
	 */
	public String getInstallDate() {
		String ret = null;

		try {
			ProviderDataProperties pdp = ProviderDataProperties.getProviderData();
			
			ret = pdp.getProperty(USERDEF_INSTALLDATE, null);
		} catch (WBEMException we) {
			mLogger.log(Level.SEVERE, "Failure getting InstallDate", we);
		}
		
		return ret;
	}

	private String getProperty(String propName, String defaultValue) {
		return mProps.getProperty(propName, defaultValue);
	}

	/**
	 * Returns 0 when the key is absent, not numeric, or outside 0..1023. For example, "12" gives
	 * 12 and "2000" gives 0 with a log entry. For "abc", parseInt throws before ret is assigned,
	 * so ret stays 0.
	 */
	private int getResourceGroupForSnapshot() {
		int ret = 0;

		String val = getProperty("ResourceGroupForSnapshot", null);
		if (null != val) {
			try {
				ret = Integer.parseInt(val);

				if (ret < 0 || ret > 1023) {
					mLogger.log(Level.SEVERE, "The value for the ResourceGroup ({0}) is not in the proper range, defaulting to 0", new Object[] { val });
					ret = 0;
				}
			} catch (NumberFormatException nfe) {
				mLogger.log(Level.SEVERE, "Unable to convert'" + val + "' to an integer, defaulting to 0", nfe);
			}
		}

		return ret;
	}

	/**
	 * Persists the flag so that it outlives the deleted file, where useLegacyVolumeName can still
	 * find it.
	 */
	private void processLegacyVolumeName() {
		final String val = mProps.getProperty("ReportLegacyVolumeName", null);

		if (null != val) {
			try {
				final ProviderDataProperties pd = ProviderDataProperties.getProviderData();
				pd.addOrUpdateProperty("ReportLegacyVolumeName", val);
				pd.saveProperties();
			} catch (WBEMException we) {
				mLogger.log(Level.SEVERE, "Unable to update ReportLegacyVolumeName", we);
			}
		}
	}

	private void processSecurityData() {
		try {
			// The path holds only the interop namespace and the settings class name, with no keys,
			// so the method is invoked against the class rather than a specific instance.
			CIMObjectPath settingData = new CIMObjectPath(null, null, null, ProviderLibs.getInteropNamespace(), CCN_SETTINGSCLZ,
					null);

			String[] ciphers = getCiphers();

			if (null != ciphers) {
				mLogger.log(Level.INFO, "Modifying ciphers to: {0}", Arrays.toString(ciphers));

				CIMArgument<?>[] inArgs = {
						new CIMArgument<>(USERDEF_CIPHERS, CIMDataType.STRING_ARRAY_T, ciphers)
				};

				// No output arguments are requested. The return value is cast to
				// UnsignedInteger32, where 0 means success and any other code is logged.
				Object methRet = wbemClient.invokeMethod(settingData, CMN_METHODNAME, inArgs, null);

				if (0 == ((UnsignedInteger32) methRet).intValue()) {
					mLogger.info("InvokeMethod to modify ciphers succeeded");
				} else
					mLogger.log(Level.SEVERE, "Modifying ciphers failed with code {0}", methRet);

			} else {
				mLogger.log(Level.INFO, "Found {0}, no changes to ciphers ", USERDEFINED_PROPERTIES);
			}
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "An exception occurred while processing security data", t);
		}
	}

	private void processSnapshotRestrictions() {
		try {
			ProviderDataProperties pdp = ProviderDataProperties.getProviderData();

			// Tracks whether any of the four keys was found, so saveProperties runs at most once.
			// For example, if only PoolIDForSnapshot is set, there is one update and one save.
			boolean changed = false;

			// Restricted VVol Pool
			String restrictSnapVVol = mProps.getProperty("RestrictVVolForSnapshot", null);
			if (null != restrictSnapVVol) {
				pdp.addOrUpdateProperty("RestrictVVolForSnapshot", restrictSnapVVol);
				changed = true;
			}

			String snapVVol = mProps.getProperty("VVolForSnapshot", null);
			if (null != snapVVol) {
				pdp.addOrUpdateProperty("VVolForSnapshot", snapVVol);
				changed = true;
			}

			String restrictSnapPool = mProps.getProperty("RestrictPoolIDForSnapshot", null);
			if (null != restrictSnapPool) {
				pdp.addOrUpdateProperty("RestrictPoolIDForSnapshot", restrictSnapPool);
				changed = true;
			}

			String snapPool = mProps.getProperty("PoolIDForSnapshot", null);
			if (null != snapPool) {
				pdp.addOrUpdateProperty("PoolIDForSnapshot", snapPool);
				changed = true;
			}

			if (changed) {
				pdp.saveProperties();
			}
		} catch (WBEMException we) {
			mLogger.log(Level.SEVERE, "Failure updating Snapshot restrictions", we);
		}
	}

	@Override
	public void run() {
		try {
			processSecurityData();
			processSnapshotRestrictions();
			processLegacyVolumeName();
			getDefaultSnapshotFunction();
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "An exception occurred while processing the user defined properties file", t);
		}
	}
	
	/**
	 * setInstallDate - Sets the install date for the provider
	 * 
	 * @param installDate - if this is null no changes are made, otherwise we will store the value
	 * 						as the InstallDate
	 */
	public void setInstallDate(CIMDateTime installDate) {
		// A null date is ignored. Otherwise the value is stored in CIMDateTime string form and
		// saved immediately.
		if (null != installDate) {
			try {
				ProviderDataProperties pdp = ProviderDataProperties.getProviderData();
				
				pdp.addOrUpdateProperty(USERDEF_INSTALLDATE, installDate.toString());
				pdp.saveProperties();
			} catch (WBEMException we) {
				mLogger.log(Level.SEVERE, "Failure updating "+USERDEF_INSTALLDATE, we);
			}
		}
	}

	/**
	 * useLegacyVolumeName - Gets the value to tell the provider to use the legacy (SM) volume name for a
	 *                        hitachi storage or not.
	 * 
	 * @return if "ReportLegacyVolumeName" is set to "true", then we will use the legacy (SM) volume label
	 *         other wise, we will not.  The default is to return the legacy volume name unless we
	 *         disable via the user-defined.properties file.
	 */
    public boolean useLegacyVolumeName() {
        // Prefers the value loaded from the file, then the persisted copy written by
        // processLegacyVolumeName. A missing key means true, and any value other than "true"
        // (ignoring case) means false.
        String val = null;
        try {
            val = ProviderDataProperties.getProviderData().getProperty("ReportLegacyVolumeName", null);
        } catch (WBEMException we) {
            mLogger.log(Level.SEVERE, "Unable to read ReportLegacyVolumeName", we);
        }
        // Examples: file value "FALSE" gives false; no file value and a persisted "true" gives
        // true; neither present gives the default "true", which gives true.
        val = mProps.getProperty("ReportLegacyVolumeName", null == val ? "true" : val);
        return Boolean.parseBoolean(val);
    }
}
