package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_StorageCapabilitiesOfUnpairedSnapshotVolumePool.
 * <p>
 * One instance exists per managed storage system, like the HITACHI_UnpairedSnapshotVolumePool
 * it belongs to. Its only key is InstanceID: the system name, the separator and
 * "StorageCapabilitiesOfUnpairedSnapshotVolumePool", so the serial is the second token. Every
 * other property is fixed and matches HITACHI_UnpairedSnapshotVolumePoolSetting. The methods
 * (CreateSetting not supported, the parity and stripe queries) are those of
 * {@link StorageCapabilitiesOfSnapshotPoolInstrumentation}.
 */
public class StorageCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation extends
        StorageCapabilitiesOfSnapshotPoolInstrumentation {

    private static final String CCN_NAME = "HITACHI_StorageCapabilitiesOfUnpairedSnapshotVolumePool";

    /**
     * Delta reservation, the same for Max, Min and Default.
     */
    private static final UnsignedInteger16 UINT16_100 = new UnsignedInteger16(100);

    /**
     * Format is system name, separator, then the class name without "HITACHI_". getInstance
     * compares keys with this exact string.
     */
    private String createInstanceID(RMIObjectMapping device) throws WBEMException {
        StringBuilder ret = new StringBuilder(device.getStorageSystemName());
        ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
        ret.append(CCN_NAME.substring("HITACHI_".length()));
        return ret.toString();
    }

    /**
     * Adds the one instance (or path, or reference) of each managed device to iter. With expected
     * values the device is the one named by their SystemName or InstanceID.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {
        try {
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
                    "InstanceID", expectedValues,
                    new String[] { "SystemName", "InstanceID" });
            for (RMIObjectMapping device : devices) {
                // A reference request takes precedence over isObjectPath.
                if (null != refInfo) {
                    refInfo.addReference(iter,
                            generateObjectPath(op, device.getRMIObject()));
                } else if (isObjectPath) {
                    iter.add(generateObjectPath(op, device.getRMIObject()));
                } else {
                    iter.add(generateInstance(op, localOnly, includeClassOrigin,
                            propertyList, device.getRMIObject()));
                }
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        // Reached only when every device was added.
        if (null != iter && !iter.isClosed()) {
            iter.done();
        }
    }

    /**
     * @param o - a single RMIObjectCache of the device
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propList, Object... o)
            throws Exception {
        // generateObjectPath validates o.
        final CIMObjectPath retOP = generateObjectPath(op, o);
        final CIMProperty<?>[] keys = retOP.getKeys();
        final String name = CCN_NAME.substring("HITACHI_".length());

        // Unpaired snapshot volumes have no redundancy, stripe or parity of their own.
        final CIMProperty<?>[] props = {
                keys[0],
                new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
                new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
                new CIMProperty<Boolean>("NoSinglePointOfFailureDefault", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                new CIMProperty<UnsignedInteger16>("DeltaReservationMax", CIMDataType.UINT16_T, UINT16_100, false),
                new CIMProperty<UnsignedInteger16>("DeltaReservationMin", CIMDataType.UINT16_T, UINT16_100, false),
                new CIMProperty<UnsignedInteger16>("DeltaReservationDefault", CIMDataType.UINT16_T, UINT16_100, false),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLengthDefault", CIMDataType.UINT16_T, null, false),
                new CIMProperty<UnsignedInteger64>("UserDataStripeDepthDefault", CIMDataType.UINT64_T, null, false),
                new CIMProperty<UnsignedInteger16>("ParityLayoutDefault", CIMDataType.UINT16_T, null, false),
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false),
                new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false),
                new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false),
                new CIMProperty<UnsignedInteger16[]>("SupportedDataOrganizations", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
                new CIMProperty<UnsignedInteger16[]>("SupportedExtentTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
        };

        return new CIMInstance(retOP, props).filterProperties(propList);
    }

    /**
     * @param o - a single RMIObjectCache of the device
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
            throws WBEMException {
        ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, o, CCN_NAME);
        final RMIObjectCache rmiObj = (RMIObjectCache) o[0];

        final CIMProperty<?>[] keys = {
                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
                        createInstanceID(rmiObj.getSMISMappingContainer()), true) };

        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                op.getNamespace(), CCN_NAME, keys, op.getXmlSchemaName());
    }

    /**
     * The InstanceID must be the one of the device the path names; any other value, or a path
     * without it, is not found.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // Resolved outside the try, so its exceptions reach the caller unwrapped.
        RMIObjectMapping device =
                ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
        try {
            final String instID = (null != op.getKey("InstanceID"))
                    ? (String) op.getKey("InstanceID").getValue() : null;
            if (null != instID && instID.equals(createInstanceID(device))) {
                return generateInstance(op, localOnly, includeClassOrigin,
                        propertyList, device.getRMIObject());
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                    null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
}
