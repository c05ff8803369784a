/*
 * Publishes one location element for each chassis ID of each managed storage device, keyed by a
 * composite Name and by PhysicalPosition, which holds the chassis ID. generateObjectPath builds
 * both keys from the chassis ID and the device's model and serial. generateInstance wraps those
 * keys with display properties, and enumerate and getInstance both produce their results through
 * these two methods. decodeName splits a Name value so that association calls and getInstance can
 * recover its system part and chassis ID. ChassisInfo, looked up by device serial, supplies the
 * chassis IDs and validates them.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisInfo;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class DKCLocationInstrumentation extends BaseInstrumentation {
    /**
     * Joins model, serial and chassis ID with the ID separator: model M, serial 123 and chassis
     * DKC-0 give M, separator, 123, separator, DKC-0. decodeName splits this value again, so any
     * change to the order or the separator must be matched there and in getInstance.
     */
    protected static String createName(final String chassisID, final String model, final String serial)
            throws WBEMException {
        final StringBuffer ret = new StringBuffer();

        ret.append(model); /* "ModelOfChassis" */
        ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
        ret.append(serial); /* "SerialNumberOfChassis" */
        ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
        ret.append(chassisID);
        return ret.toString();
    }

    /**
     * Returns null for a null Name, otherwise a two-element array: [0] from getAllButEndString and
     * [1] from getEndString on the ID separator. Callers treat [0] as the model-and-serial system
     * part and [1] as the chassis ID, and enumerate rejects a result in which either element is
     * null.
     */
    protected static String[] decodeName(final String nameValue) {
        String[] ret = null;
        if (null != nameValue) {
            ret = new String[2];
            ret[0] = ProviderLibs.getAllButEndString(nameValue, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            ret[1] = ProviderLibs.getEndString(nameValue, ProviderConstants.ID_SEPERATOR_AS_CHAR);
        }
        return ret;
    }

    /**
     * Emits a path, instance or reference for each chassis ID of the selected devices, then marks
     * iter done. A WBEMException is recorded on iter, iter is closed and the exception is
     * rethrown. Any other Throwable is first wrapped as CIM_ERR_FAILED, so callers only see
     * WBEMException.
     */
    @Override
    public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final boolean localOnly,
            final boolean includeClassOrigin, final String[] propertyList, final String filterQueryLanguage,
            final String filterQuery, final boolean continueOnError, final boolean isObjectPath,
            final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException {

        try {
            List<RMIObjectMapping> devices = null;
            String expDKCID = null;
            if (null != expectedValues) {
                /* we are being called by association, optimization */
                final String expName = (String) expectedValues.get("Name");
                // The expected Name narrows the work to one device and one chassis ID instead of
                // walking every managed device.
                final String[] expNameValues = decodeName(expName);
                if (null == expNameValues || null == expNameValues[0] || null == expNameValues[1]) {
                    throw new WBEMException("Association call did not provide device data");
                }
                // The serial comes from the system part of the Name and selects the device
                // mapping. A missing serial or mapping fails the whole call rather than giving an
                // empty result.
                final String serial = ProviderLibs.getSerialFromString(expNameValues[0]);
                if (null == serial) {
                    throw new WBEMException("Could not decode Name: " + expName);
                }
                final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
                if (null == device) {
                    throw new WBEMException("Could not find managed device, serial: " + serial + ", Name: "
                            + expName);
                }
                devices = new ArrayList<RMIObjectMapping>(1); // so we
                // can keep one
                // code path
                devices.add(device);
                // Kept so the loop below skips every other chassis ID of this device.
                expDKCID = expNameValues[1];
            } else {
                // expectedValues is always null on this branch, so devices are chosen from op and
                // its Name key alone.
                devices = ProviderLibs.getManagedDevices(op, "Name", expectedValues);
            }
            for (Object dev : devices) {
                final RMIObjectMapping device = (RMIObjectMapping) dev;
                final ChassisInfo info = ChassisInfo.getChassisInfo(device.getSerialNumber());
                final String[] chassisIDs = info.getDKCIDs();
                for (String chassisID : chassisIDs) {
                    if (null != expDKCID && !expDKCID.equals(chassisID)) {
                        continue; // this must be an association, and this DKCID doesn't match
                    }
                    // When refInfo is given, only the object path is handed to it as a reference,
                    // and isObjectPath is ignored.
                    if (null != refInfo) {
                        refInfo.addReference(iter, generateObjectPath(op, chassisID, device.getRMIObject()));
                    } else {
                        if (isObjectPath) {
                            iter.add(generateObjectPath(op, chassisID, device.getRMIObject()));
                        } else {
                            iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, chassisID,
                                    device.getRMIObject()));
                        }
                    }
                }
            }

            if (null != iter) {
                iter.done();
            }
        } catch (final WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Args follow generateObjectPath: the chassis ID, then the RMIObjectCache. The path is built
     * before the try, so exceptions from argument validation leave unwrapped, while failures while
     * building properties become CIM_ERR_FAILED.
     */
    @Override
    public CIMInstance generateInstance(final CIMObjectPath op, final boolean localOnly,
            final boolean includeClassOrigin, final String[] propList, Object... args) throws Exception {

        final CIMObjectPath retOP = generateObjectPath(op, args);

        // [0] = [String] chassis ID, ex: DKC-0
        // [1] = [RMIObjectCache] - array controller
        try {
            final String dkcID = (String) args[0];
            final CIMProperty<?>[] keys = retOP.getKeys();
            // keys[0] is the Name and keys[1] is the PhysicalPosition, in the order
            // generateObjectPath creates them.
            final String name = (String) keys[0].getValue();

            // Caption and ElementName show the chassis ID and Description shows the full composite
            // Name. Both keys are kept so the instance carries its own identity.
            final CIMProperty<?>[] retProps = new CIMProperty<?>[] {
                    keys[0],
                    keys[1],
                    new CIMProperty("Caption", CIMDataType.STRING_T, dkcID, false),
                    new CIMProperty("Description", CIMDataType.STRING_T, name, false),
                    new CIMProperty("ElementName", CIMDataType.STRING_T, dkcID, false) };

            return new CIMInstance(retOP, retProps).filterProperties(propList);
        } catch (final Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    @Override
    public CIMObjectPath generateObjectPath(final CIMObjectPath op, Object... args) throws Exception {
        // Checks args against String and then RMIObjectCache, in the order the casts below rely
        // on.
        ProviderLibs.validateVARArgs(new Class<?>[] { String.class, RMIObjectCache.class },
                args, "HITACHI_DKCLocation");
        // [0] = [String] chassis ID, ex: DKC-0
        // [1] = [RMIObjectCache] - array controller
        final String chassisID = (String) args[0];
        final RMIObjectCache rmiObj = (RMIObjectCache) args[1];

        // The device mapping supplies model and serial for the Name, so two chassis IDs of the
        // same device differ only in the trailing part.
        final RMIObjectMapping device = rmiObj.getSMISMappingContainer();
        final String name = createName(chassisID, device.getModel(), device.getSerialNumber());

        final CIMProperty<?>[] keys = new CIMProperty<?>[] {
                new CIMProperty("Name", CIMDataType.STRING_T, name, true),
                new CIMProperty("PhysicalPosition", CIMDataType.STRING_T, chassisID, true) };
        // Scheme, host, port, namespace and schema name are copied from op; only the class name
        // and keys are replaced.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                "HITACHI_DKCLocation", keys, op.getXmlSchemaName());
    }

    /**
     * Returns the instance only when the path names a known device and its keys agree with each
     * other and with ChassisInfo. A mismatch or a missing key falls through to CIM_ERR_NOT_FOUND.
     */
    @SuppressWarnings("unchecked")
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {
        try {
            final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Name");

            final String positionKeyValue = null != op.getKey("PhysicalPosition") ? (String) op
                    .getKey("PhysicalPosition").getValue() : null;

            final String nameKeyValue = null != op.getKey("Name") ? (String) op.getKey(
                    "Name").getValue() : null;

            final String[] nameValues = decodeName(nameKeyValue);

            if (null != positionKeyValue && null != nameValues) {
                final String systemName = nameValues[0];
                final String chassisID = nameValues[1];

                // verify the device, position and system name matches
                final ChassisInfo info = ChassisInfo.getChassisInfo(device.getSerialNumber());

                // All checks must pass: the chassis part of the Name equals PhysicalPosition,
                // ChassisInfo accepts it for this serial, and the system part equals the device's
                // storage system name. For a Name ending in DKC-0 with PhysicalPosition DKC-1, the
                // first check fails and NOT_FOUND follows.
                if (null != chassisID && chassisID.equals(positionKeyValue) && info.isValidDKCLocation(chassisID)
                        && device.getStorageSystemName().equals(systemName)) {
                    return generateInstance(op, localOnly, includeClassOrigin, propertyList, chassisID,
                            device.getRMIObject());
                }
            }
        } catch (final WBEMException we) {
            // WBEMExceptions, including any raised while locating the device, pass through
            // unchanged.
            throw we;
        } catch (final Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

}
