package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Instrumentation implementation of the class
 * <tt>HITACHI_DiskExtent</tt>: the primordial storage extent of each disk drive (one
 * PDEVInfoEntry), with the same keys as its <tt>HITACHI_DiskDrive</tt> apart from the class name
 * (DeviceID "cdev.rdev", SystemName the storage system name).
 */
public class DiskExtentInstrumentation extends BaseInstrumentation {

    /**
     * Streams the matching disk extents into iter. Expected values: SystemName (a name whose
     * second token is the serial) selects the device, CDevNum and RDevNum (Integer) one drive.
     */
    public void enumerate(CustomCloseableIterator<?> iter, /* open iterator */
    CIMObjectPath op, /* requested op path */
    boolean localOnly, /* request only local props */
    boolean includeClassOrigin, /* include class origin? */
    String[] propertyList, /* requested properties */
    String filterQueryLanguage, /* query language */
    String filterQuery, /* query expression */
    boolean continueOnError, /* ContinueOnError? */
    boolean isObjectPath, /* return ObjectPaths? */
    Hashtable<String, Object> expectedValues, /* expected key properties */
    ReferenceInfo refInfo /* ReferenceNames/References info, or null */
    ) throws WBEMException {

        try {
            // The managed devices are narrowed by the SystemName key when one is expected.
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName",
                    expectedValues);

            // -1 is passed on to the lookup whenever the request does not give a CDevNum or
            // RDevNum.
            int expCDevNum = -1;
            int expRDevNum = -1;

            if (null != expectedValues) {
                // The CDev and RDev numbers are only meaningful within one device.
                if (1 != devices.size()) {
                    throw new WBEMException("Found " + devices.size() + " managed devices, expected 1: " + op);
                }

                Integer iCDevNum = (Integer) expectedValues.get("CDevNum");
                if (null != iCDevNum) {
                    expCDevNum = iCDevNum;
                }

                Integer iRDevNum = (Integer) expectedValues.get("RDevNum");
                if (null != iRDevNum) {
                    expRDevNum = iRDevNum;
                }
            }

            for (RMIObjectMapping device : devices) {

                CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
                PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, expCDevNum, expRDevNum);
                LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
                callback = null;

                PDEVInfoEntry pdev;
                // poll drains the list, so each entry is released once it has been emitted.
                while (null != (pdev = pdevs.poll())) {
                    // A reference request takes precedence over isObjectPath.
                    if (null != refInfo) {
                        refInfo.addReference(iter, generateObjectPath(op, pdev));
                    } else if (isObjectPath) {
                        iter.add(generateObjectPath(op, pdev));
                    } else {
                        iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, pdev));
                    }
                }
            }

        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception during enum operation: "
                    + th, null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // Error paths have already closed iter, so done() only marks normal completion.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Generates an instance of the class <tt>HITACHI_DiskExtent</tt> from one
     * <tt>PDEVInfoEntry</tt>. The whole drive is one primordial extent of 512-byte blocks.
     */
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propList, Object... o)
            throws Exception {

        // The path is built (and o validated) before the cast.
        CIMObjectPath retOP = generateObjectPath(op, o);
        PDEVInfoEntry infoEntry = (PDEVInfoEntry) o[0];

        try {

            String deviceID = infoEntry.getDeviceID();
            // Location, CDev and RDev joined with colons, as for the disk drive: "A1:2:7".
            String elementName = infoEntry.getHddLocation() + ":" +
                                 infoEntry.getCdev() + ":" +
                                 infoEntry.getRdev();

            UnsignedInteger64 blockSize = ProviderConstants.UINT64_512;
            UnsignedInteger64 numBlocks = new UnsignedInteger64(
                    infoEntry.getHDDCapaInBytes().divide(BigInteger.valueOf(512L)));

            // The indexes below rely on getKeys returning the four keys in the order
            // generateObjectPath builds them.
            CIMProperty<?>[] keys = retOP.getKeys();
            CIMProperty<?> retProps[] = {
                    keys[0], //CreationClassName //Key
                    keys[1], //DeviceID //Key
                    keys[2], //SystemCreationClassName //Key
                    keys[3], //SystemName //Key
                    new CIMProperty<String>("Name", CIMDataType.STRING_T, deviceID, false),
                    new CIMProperty<UnsignedInteger64>("BlockSize", CIMDataType.UINT64_T, blockSize, false),
                    new CIMProperty<UnsignedInteger64>("NumberOfBlocks", CIMDataType.UINT64_T, numBlocks, false),
                    new CIMProperty<UnsignedInteger64>("ConsumableBlocks", CIMDataType.UINT64_T, numBlocks, false),
                    new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),
                    new CIMProperty<Boolean>("IsBasedOnUnderlyingRedundancy", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
                    new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
                    new CIMProperty<Boolean>("SequentialAccess", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
                    new CIMProperty<UnsignedInteger16>("DataRedundancy", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
                    new CIMProperty<UnsignedInteger16>("PackageRedundancy", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                    new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
                    new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
                    new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                    new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
                    new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false),
                    new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
                    new CIMProperty<String>("Caption", CIMDataType.STRING_T, elementName, false),
                    new CIMProperty<String>("Description", CIMDataType.STRING_T, elementName, false),
                    new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "DiskExtent:" + elementName, false)
            };

            return new CIMInstance(retOP, retProps).filterProperties(propList);

        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    /**
     * Create an CIM object path for the class <tt>HITACHI_DiskExtent</tt>
     * from one <tt>PDEVInfoEntry</tt>.
     */
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
            throws Exception {

        ProviderLibs.validateVARArgs(new Class[] { PDEVInfoEntry.class }, o, "HITACHI_DiskExtent");

        PDEVInfoEntry infoEntry = (PDEVInfoEntry) o[0];

        // SystemName is taken from the device mapping for the entry's serial number.
        String systemName = RMIObjectMapping.getRMIObjectMapping(infoEntry.getSerialNumber()).getStorageSystemName();
        String deviceID = infoEntry.getDeviceID();

        CIMProperty<?> keys[] = {
                new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_DiskExtent", true),
                new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, deviceID, true),
                new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
                new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true)
        };

        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                "HITACHI_DiskExtent", keys, op.getXmlSchemaName());
    }

    /**
     * Finds the drive named by the DeviceID ("cdev.rdev") of the storage system named by
     * SystemName.
     */
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String propertyList[])
            throws WBEMException {

        // The device is resolved from the SystemName key before any other key is examined.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

        try {
            CIMProperty<?> cpDeviceID = op.getKey("DeviceID");
            String cvDeviceID = (cpDeviceID != null ? (String) cpDeviceID.getValue() : null);

            CIMProperty<?> cpSystemName = op.getKey("SystemName");
            String cvSystemName = (cpSystemName != null ? (String) cpSystemName.getValue() : null);

            if ((null != cvDeviceID) && (null != cvSystemName)
                    && cvSystemName.equals(device.getStorageSystemName())) {

                // index 0 is the CDev and index 1 the RDev; null when the DeviceID can not be
                // parsed.
                int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(cvDeviceID);

                if (null != deviceIDValues) {
                    PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0],
                            deviceIDValues[1]);
                    if (null != infoEntry) {
                        return generateInstance(op, localOnly, includeClassOrigin, propertyList, infoEntry);
                    }
                }
            }

        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op != null ? op.toString() : null);
    }
}
