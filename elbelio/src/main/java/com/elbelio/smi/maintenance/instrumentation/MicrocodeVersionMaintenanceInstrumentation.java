/*
 * Publishes one CIM instance holding microcode version strings for the storage system known to the
 * embedded object mapping. The object path is built from a fixed class name and the InstanceID
 * from createInstanceID, so enumerate, getInstance and generateInstance all yield the same key.
 * Each instance build asks MaintenanceUtils for the current list of version files and parses them
 * through parseVersionFile into a name-to-version table. Each entry of propNames then becomes a
 * string property. Because parseVersionFile tries to delete each file after reading it, versions
 * come only from the files present when the request is made.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class MicrocodeVersionMaintenanceInstrumentation extends
        BaseInstrumentation {

    /**
     * Tokens looked up in the parsed version table, in the order their properties are added. Each
     * property name is the token plus the MicrocodeVersion suffix, except for CONFIG. A token that
     * no file supplies still gives a property, with a null value.
     */
    private static final String[] propNames = new String[] { "DKCMAIN",
            "HTP", "FCHF", "DKAF", "SVP", "SSVP", "FCDG", "CUDG4",
            "ROMBOOT", "RAMBOOT", "CMBK", "BTCL", "EXP", "FMU", "CONFIG",
            "SCSIR3E", "SCSIS3D", "SCSIS3E", "SCSIS4B", "SCSIS5C",
            "SCSIR8E", "SCSIS8D", "SCSIS8E", "SCSIR10A", "SCSIR10B",
            "SCSIR11A" };

    /**
     * Suffix that turns a token into its property name, so DKCMAIN becomes
     * DKCMAINMicrocodeVersion.
     */
    private static final String MICROCODEVERSION = "MicrocodeVersion";

    /**
     * Joins the fixed storage-system class prefix and the storage system name from the embedded
     * mapping with a dot, so a system named S1 gives the prefix followed by .S1. getInstance
     * compares the requested key against this value, so both sides depend on this exact form.
     */
    public static String createInstanceID() throws Exception {
        StringBuilder ret = new StringBuilder("HITACHI_StorageSystem");
        ret.append(".").append(
                RMIObjectMapping.getEmbeddedRMIObjectMapping()
                        .getStorageSystemName());
        return ret.toString();
    }

    /**
     * Splits at the first ID separator only, so any later separators stay inside the second
     * element. A null ID, or one with no separator, raises CIM_ERR_INVALID_PARAMETER rather than
     * returning a partly filled array.
     */
    public static String[] parseInstanceID(String instanceID)
            throws WBEMException {
        String[] ret = new String[2];
        if (null != instanceID) {
            int index = instanceID.indexOf(
                    ProviderConstants.ID_SEPERATOR_AS_CHAR, 0);
            if (index != -1) {
                ret[0] = instanceID.substring(0, index);
                ret[1] = instanceID.substring(index + 1);
            } else {
                throw new WBEMException(
                        WBEMException.CIM_ERR_INVALID_PARAMETER,
                        "instanceID missing seperator for LocalModeTableMaintenance: "
                                + instanceID);
            }
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
                    "Invalid instanceID value for LocalModeTableMaintenance");
        }
        return ret;
    }

    /**
     * On success this emits exactly one result, built with no parameters: a reference when refInfo
     * is given, otherwise an object path or a full instance depending on isObjectPath. On failure
     * the exception is stored on the iterator and the iterator is closed before the exception is
     * rethrown, with non-WBEM errors wrapped as CIM_ERR_FAILED. The finally block marks the
     * iterator done if nothing else has.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        try {
            if (null != refInfo) {
                CIMObjectPath retOP = generateObjectPath(op, (Object[]) null);
                refInfo.addReference(iter, retOP);
            } else if (isObjectPath) {
                CIMObjectPath obj = generateObjectPath(op, (Object[]) null);
                iter.add(obj);
            } else {
                CIMInstance inst = generateInstance(op, localOnly,
                        includeClassOrigin, propertyList, (Object[]) null);
                iter.add(inst);
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(
                    WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            if (iter != null && !iter.isDone())
                iter.done();
        }
    }

    /**
     * The version files are read and consumed before the try block, so a read failure surfaces
     * unchanged as the WBEMException from parseVersionFile. Any later failure is wrapped as
     * CIM_ERR_FAILED. Each call rereads whatever files exist at that moment.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly,
            boolean includeClassOrigin, String[] propList,
            Object... params) throws Exception {
        CIMInstance ret = null;
        ArrayList<String> fileNames = MaintenanceUtils.getListMicrocodeEx();
        Hashtable<String, String> versionInfo = parseVersionFile(fileNames);
        try {
            CIMObjectPath op = generateObjectPath(p, params);
            ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>(
                    propNames.length);
            // The InstanceID key is taken from the generated path, so the instance and its path
            // always carry the same key, and it is the first property.
            props.add(op.getKey("InstanceID"));
            for (String propName : propNames) {
                String name;
                // CONFIG is the one token whose name takes the plain Version suffix, giving
                // CONFIGVersion instead of CONFIGMicrocodeVersion.
                if (propName.equals("CONFIG")) {
                    name = propName + "Version";
                } else {
                    name = propName + MICROCODEVERSION;
                }
                CIMProperty<String> prop = new CIMProperty<String>(
                        name, CIMDataType.STRING_T, versionInfo.get(propName),
                        false);
                props.add(prop);
            }
            ret = new CIMInstance(op, props.toArray(new CIMProperty[props
                    .size()]));
            // The full property set is built first and then cut down to propList, so the version
            // lookup runs no matter which properties were asked for.
            ret = ret.filterProperties(propList);
            return ret;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                    null, th);
        }
    }

    /**
     * Ignores params and copies scheme, host, port, namespace and schema name from the request
     * path. Repeated calls for the same storage system name therefore give equal paths with the
     * single InstanceID key. Any failure, including one while reading the storage system name, is
     * rethrown as CIM_ERR_FAILED.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op,
            Object... params) throws Exception {
        CIMObjectPath ret = null;
        try {
            String instanceID = createInstanceID();
            CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID",
                    CIMDataType.STRING_T, instanceID, true) };
            ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                    op.getNamespace(), "HITACHI_MicrocodeVersionMaintenance",
                    keys, op.getXmlSchemaName());
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                    null, th);
        }
        return ret;
    }

    /**
     * Accepts only the InstanceID that createInstanceID produces right now. A missing key, a null
     * value or any other ID gives CIM_ERR_NOT_FOUND. WBEM errors pass through unchanged, while
     * other failures, such as a non-string key value failing the cast, become CIM_ERR_FAILED.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        try {
            String cvInstanceID = null != op.getKey("InstanceID") ? (String) op
                    .getKey("InstanceID").getValue() : null;
            if (null != cvInstanceID
                    && cvInstanceID.equals(createInstanceID())) {
                return generateInstance(op, localOnly, includeClassOrigin,
                        propertyList, (Object[]) null);
            } else {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                        op.toString());
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
        }
    }

    /**
     * Parse the MicrocodeEx files to obtain properties for this
     * instrumentation. Each file is deleted after it has been read.
     *
     * @param fileNames
     *            the files holding the version info
     * @return Hashtable the parsed version info
     * @throws WBEMException
     *             if a file cannot be read
     */
    private Hashtable<String, String> parseVersionFile(ArrayList<String> fileNames)
            throws WBEMException {
        Hashtable<String, String> ret = new Hashtable<String, String>(
                propNames.length);
        // The action marker records which step is in progress so the catch block can tell the
        // steps apart. A read failure aborts the whole request. A failure while opening, closing
        // or deleting is only logged, and the loop moves on to the next file.
        final String OPENING = " opening ";
        final String READING = " reading ";
        final String CLOSING = " closing ";
        final String DELETING = " deleting ";
        for (String fileName : fileNames) {
            String action = OPENING;
            try {
                File file = new File(fileName);
                BufferedReader in = new BufferedReader(new FileReader(file));
                action = READING;
                String t = in.readLine();
                String version = null, name = null;
                int tabIdx;
                // Each line is trimmed before it is checked, so blank lines are skipped. The text
                // before the first tab, trimmed, is the name, and the rest, trimmed, is the
                // version: DKCMAIN, a tab, then ' 01-02 ' maps DKCMAIN to '01-02'. A line with no
                // tab maps the whole line to an empty version.
                while (t != null) {
                    t = t.trim();
                    if (t.length() > 0) {
                        tabIdx = t.indexOf('\t');
                        // Lines starting with Other are skipped. The next line has to be read here
                        // before continue, because continue bypasses the read at the bottom of the
                        // loop and would otherwise repeat the same line forever.
                        if (t.startsWith("Other")) {
                            t = in.readLine();
                            continue;
                        }
                        if (-1 != tabIdx) {
                            name = t.substring(0, tabIdx).trim();
                            version = t.substring(tabIdx + 1).trim();
                        } else {
                            name = t;
                            version = "";
                        }
                        // A name seen again, in this file or a later one, overwrites the earlier
                        // version, so the last file in the list wins.
                        ret.put(name, version);
                    }
                    t = null;
                    version = name = null;
                    t = in.readLine();
                }
                // Close and delete run only after the whole file was read. A failure while reading
                // skips both steps and throws.
                action = CLOSING;
                in.close();
                action = DELETING;
                file.delete();
            } catch (Throwable thrown) {
                String msg = "Exception " + action + "file: " + fileName;
                if (null != action && !READING.equals(action)) {
                    // failures with deleting or closing aren't catastrophic
                    // so just capture them
                    mLogger.log(Level.INFO, msg, thrown);
                } else {
                    // exceptions in reading should trigger a failure
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg,
                            null, thrown);
                }
            }
        }
        // Files that could not be opened add nothing, so their tokens stay absent and later show
        // up as null property values.
        return ret;
    }
}
