package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * This class contains data which is required to access a specific device
 */
public class DeviceData implements Comparable<DeviceData> {

    /**
     * Embedded mode always talks to the local host and ignores any IPAddress entry.
     */
    private static final String LOCALHOST = "127.0.0.1";
    private static final Logger mLogger =
            Logger.getLogger("com.elbelio.smis.logger.provider"); //$NON-NLS-1$
    /**
     * %02d pads to two digits: 1 gives array-setting-01.properties, 12 gives
     * array-setting-12.properties, and 123 gives array-setting-123.properties.
     */
    public static final String DEVICE_DATA_PROP_FILENAME =
        "array-setting-%02d.properties"; //$NON-NLS-1$
    
    /**
     * The defaults used when UserID or Password is absent, and for an embedded device with no file
     * at all.
     */
    private static final String HITACHI_PASSWORD = "PASSWORD_PLACEHOLDER";
    private static final String HITACHI_USERNAME = "smi-s_users";
    /**
     * Returns the file name of the properties file for the array specified by
     * fileNumber
     * 
     * @param fileNumber
     *        the number of the array file
     * @return String of properties file name
     */
    private static String getFormattedFileName(int fileNumber) {
        return String.format(DEVICE_DATA_PROP_FILENAME,
                             Integer.valueOf(fileNumber));
    }
    private String server;
    private String user;
    private String pwd;

    private String poolRestriction;

    private String volumeRestriction;

    private boolean useLegacyVol;
    
    /**
     * Creates a new Device data object from the
     * information from a properties file.
     *
     * @throws FileNotFoundException
     *         if the properties are not found.
     */
    public DeviceData() throws FileNotFoundException, WBEMException
    {
        // Reads file 01 in embedded mode. A missing file yields the defaults instead of an
        // exception.
        this(getFormattedFileName(1), true);
    }
    
    /**
     * Creates a new device data object from the information specified in
     * properties file
     *
     * @param fileNumber
     *        the number of the properties file
     * @throws FileNotFoundException
     *         if the properties are not found.
     * @throws WBEMException
     *         thrown when an IOException occurs loading the
     *         properties file.
     */
    public DeviceData(int fileNumber) throws WBEMException,
            FileNotFoundException
    {
        // Not embedded, so a missing file throws FileNotFoundException and the file must contain
        // IPAddress.
        this(getFormattedFileName(fileNumber));
    }

    /**
    *
    * @param fileName
    *            The name of the file
    * @throws WBEMException
    *             thrown when an IOException occurs loading the
    *             properties file.
    * @throws FileNotFoundException
     *         if the properties are not found.
    */
   public DeviceData(final String fileName) throws WBEMException,
           FileNotFoundException
   {
       // fileName is resolved under the configuration directory, not the working directory.
       this(fileName, false);
   }
    
    /**
     * Creates a new device data object from the information specified in
     * properties file
     *
     * @param fileName
     *            The name of the file
     * @param isEmbedded true if the firmware is embedded, otherwise false
     * @throws WBEMException
     *             thrown when an IOException occurs loading the
     *             properties file.
     * @throws FileNotFoundException
     *             if the properties are not found.
     */
    private DeviceData(final String fileName, final boolean isEmbedded)
            throws WBEMException, FileNotFoundException {
        FileInputStream in = null;
        try {
            Properties mProps = new Properties();

            // fileName is appended directly with no separator inserted, so it is resolved only
            // relative to whatever getConfigDirectory returns.
            StringBuilder propFile = new StringBuilder(
                ProviderConstants.getConfigDirectory());
            propFile.append(fileName);
            final File udFile = new File(propFile.toString());
            in = new FileInputStream(udFile);
            mLogger.info("Reading data from " + propFile); //$NON-NLS-1$
            // Properties.load on a stream reads the file as ISO 8859-1.
            mProps.load(in);

            user = mProps.getProperty("UserID", HITACHI_USERNAME); //$NON-NLS-1$
            pwd = mProps.getProperty("Password", HITACHI_PASSWORD); //$NON-NLS-1$

            if ( isEmbedded ) {
                server = LOCALHOST;
            } else {
                server = mProps.getProperty("IPAddress"); //$NON-NLS-1$
                // Only the non-embedded path requires this entry. Without it, construction fails.
                if (null == server) {
                    throw new WBEMException("Server entry must exist"); //$NON-NLS-1$
                }
            }

            // Allow use to be null, this simplifies code elsewhere...
            poolRestriction = mProps.getProperty("PoolIDForSnapshot", null); //$NON-NLS-1$
            // Both restrictions stay null when absent, and callers test for null.
            volumeRestriction = mProps.getProperty("VVolForSnapshot", 
                null); //$NON-NLS-1$

            final String val = mProps.getProperty(
                    "ReportLegacyVolumeName", "false"); //$NON-NLS-1$ //$NON-NLS-2$
            // Only "true", in any case, gives true. Anything else, such as "yes" or "1", gives
            // false.
            useLegacyVol = Boolean.parseBoolean(val);
        } catch (FileNotFoundException fne) {
            // These values match the property defaults above, so an embedded device behaves the
            // same with or without an empty file.
            if (isEmbedded) {
                user = HITACHI_USERNAME;
                pwd = HITACHI_PASSWORD;
                server = LOCALHOST;
                poolRestriction = null;
                volumeRestriction = null;
                useLegacyVol = false;
            } else {
                throw fne;
            }
        } catch (IOException ioe) {
            // Other read errors become CIM_ERR_FAILED with the IOException as the cause.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                "Error getting data from " + fileName, null, ioe); //$NON-NLS-1$
        } finally {
            if (null != in) {
                // A close failure is only logged, so it never replaces the result or the exception
                // from above.
                try {
                    in.close();
                } catch (IOException e) {
                    mLogger.log(Level.INFO, "Unable to close " + fileName, e);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(final DeviceData o) {
        // Orders by server alone, ignoring case, while equals compares all six fields
        // case-sensitively. Two instances can therefore compare as 0 yet not be equal. server is
        // never null after construction.
        return this.getServer().compareToIgnoreCase(o.getServer());
    }

    /**
     * Compares every field null-safely. It must use the same fields as hashCode.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceData other = (DeviceData) obj;
        if (poolRestriction == null) {
            if (other.poolRestriction != null) {
                return false;
            }
        } else if (!poolRestriction.equals(other.poolRestriction)) {
            return false;
        }
        if (pwd == null) {
            if (other.pwd != null) {
                return false;
            }
        } else if (!pwd.equals(other.pwd)) {
            return false;
        }
        if (server == null) {
            if (other.server != null) {
                return false;
            }
        } else if (!server.equals(other.server)) {
            return false;
        }
        if (useLegacyVol != other.useLegacyVol) {
            return false;
        }
        if (user == null) {
            if (other.user != null) {
                return false;
            }
        } else if (!user.equals(other.user)) {
            return false;
        }
        if (volumeRestriction == null) {
            if (other.volumeRestriction != null) {
                return false;
            }
        } else if (!volumeRestriction.equals(other.volumeRestriction)) {
            return false;
        }
        return true;
    }

    /**
     * @return the pwd
     */
    public String getPwd() {
        return pwd;
    }

    /**
     * Returns the pool ID string, this method is *not* legacy pool id aware.
     * @return String
     */
    public String getRestrictedPoolString() {
        return poolRestriction;
    }

    /**
     * Returns this property which specifies which volumes can be used as backing
     * store to Snapshot volumes.
     * @return a range of volumes.
     */
    public String getRestrictedVVolForSnapshot() {
        return volumeRestriction;
    }

    /**
     * @return the server
     */
    public String getServer() {
        return server;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    @Override
    public int hashCode(){
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. Fields are
        // folded in the same order as equals checks them.
        final int prime = 31;
        int result = 1;
        result = prime * result + (
            poolRestriction == null ? 0 : poolRestriction.hashCode());
        result = prime * result + (pwd == null ? 0 : pwd.hashCode());
        result = prime * result + (server == null ? 0 : server.hashCode());
        result = prime * result + (useLegacyVol ? 1231 : 1237);
        result = prime * result + (user == null ? 0 : user.hashCode());
        result = prime * result + (
            volumeRestriction == null ? 0 : volumeRestriction.hashCode());

        return result;
    }
    
    /**
     * Returns the legacy storageVolume property
     * @return boolean
     */
    public boolean isUseLegacyVol() {
        return useLegacyVol;
    }
    
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	builder.append("DeviceData [server=");
    	builder.append(server);
    	builder.append(", user=");
    	builder.append(user);
    	builder.append(", pwd=");
    	builder.append(pwd);
    	builder.append(", poolRestriction=");
    	builder.append(poolRestriction);
    	builder.append(", volumeRestriction=");
    	builder.append(volumeRestriction);
    	builder.append(", useLegacyVol=");
    	builder.append(useLegacyVol);
    	builder.append("]");
    	return builder.toString();
    }
}
