package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_StorageCapabilitiesOfPrimordialPool,
 * extends {@link StorageCapabilitiesInstrumentation}.
 * <p>
 * One instance exists per managed storage system. Its only key is InstanceID, the system name,
 * the separator and "Primordial" (StorageCapabilitiesIMPL.getInstanceID), which is what
 * CreateSetting (inherited) resolves back to the primordial capabilities.
 */
public class StorageCapabilitiesOfPrimordialPoolInstrumentation extends
        StorageCapabilitiesInstrumentation {

    /**
     * @return the CIM class name of the generated paths and instances
     */
    protected String getCIMClassName() {
        return "HITACHI_StorageCapabilitiesOfPrimordialPool";
    }

    /**
     * @param systemName - the storage system name (model.serial)
     * @return the capabilities reported for that system
     */
    protected StorageCapabilitiesIMPL getCapabilities(String systemName) {
        return StorageCapabilitiesIMPL.getPrimordialCaps(systemName);
    }

    /**
     * The primordial pool holds the disks of open and mainframe array groups alike.
     */
    protected UnsignedInteger16[] getSupportedTypes() {
        return new UnsignedInteger16[] {
                ProviderConstants.UINT16_TWO,
                ProviderConstants.UINT16_FOUR };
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
     * No single array group stands behind the primordial capabilities, so the answers are those
     * of the base class without an array group: rotated parity (3) and no fixed stripe length.
     */
    @Override
    protected Object GetSupportedParityLengthsHelper(CIMObjectPath op,
            CIMArgument<?>[] outArgs, boolean doParity) throws WBEMException {
        if (doParity) {
            outArgs[0] = new CIMArgument<UnsignedInteger16[]>(ARG_PARITY_LAYOUT,
                    CIMDataType.UINT16_ARRAY_T,
                    new UnsignedInteger16[] { ProviderConstants.UINT16_THREE });
        } else {
            outArgs[0] = new CIMArgument<UnsignedInteger16[]>(ARG_STRIPE_LENGTHS,
                    CIMDataType.UINT16_ARRAY_T,
                    new UnsignedInteger16[] {});
        }
        return ProviderConstants.UINT32_ZED;
    }

    /**
     * @param o - a single RMIObjectCache of the device
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propList, Object... o)
            throws Exception {
        // generateObjectPath validates o before the cast below.
        final CIMObjectPath retOP = generateObjectPath(op, o);
        final RMIObjectCache rmiObj = (RMIObjectCache) o[0];
        final StorageCapabilitiesIMPL caps =
                getCapabilities(rmiObj.getSMISMappingContainer().getStorageSystemName());
        final CIMProperty<?>[] keys = retOP.getKeys();
        // "StorageCapabilitiesOfPrimordialPool" for ElementName, Caption and Description.
        final String name = getCIMClassName().substring("HITACHI_".length());
        final UnsignedInteger16[] types = getSupportedTypes();

        final CIMProperty<?>[] props = {
                keys[0],
                new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, caps.getElementType(), false),
                new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.valueOf(caps.isNoSinglePointOfFailure()), false),
                new CIMProperty<Boolean>("NoSinglePointOfFailureDefault", CIMDataType.BOOLEAN_T, Boolean.valueOf(caps.isNoSinglePointOfFailure()), false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T, caps.getDataRedunMax(), false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T, caps.getDataRedunMin(), false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyDefault", CIMDataType.UINT16_T, caps.getDataRedun(), false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T, caps.getPkgRedunMax(), false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T, caps.getPkgRedunMin(), false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyDefault", CIMDataType.UINT16_T, caps.getPkgRedun(), false),
                new CIMProperty<UnsignedInteger16>("DeltaReservationMax", CIMDataType.UINT16_T, caps.getDeltaReservationMax(), false),
                new CIMProperty<UnsignedInteger16>("DeltaReservationMin", CIMDataType.UINT16_T, caps.getDeltaReservationMin(), false),
                new CIMProperty<UnsignedInteger16>("DeltaReservationDefault", CIMDataType.UINT16_T, caps.getDeltaReservation(), false),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLengthDefault", CIMDataType.UINT16_T, caps.getExtentStripLength(), false),
                new CIMProperty<UnsignedInteger16>("ParityLayoutDefault", CIMDataType.UINT16_T, caps.getParityLayout(), false),
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false),
                new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false),
                new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false),
                new CIMProperty<UnsignedInteger16[]>("SupportedDataOrganizations", CIMDataType.UINT16_ARRAY_T, types, false),
                new CIMProperty<UnsignedInteger16[]>("SupportedExtentTypes", CIMDataType.UINT16_ARRAY_T, types, false),
        };

        return new CIMInstance(retOP, props).filterProperties(propList);
    }

    /**
     * @param o - a single RMIObjectCache of the device
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
            throws WBEMException {
        ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, o,
                getCIMClassName());
        final RMIObjectCache rmiObj = (RMIObjectCache) o[0];
        final String instID =
                getCapabilities(rmiObj.getSMISMappingContainer().getStorageSystemName()).getInstanceID();

        final CIMProperty<?>[] keys = {
                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true) };

        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                op.getNamespace(), getCIMClassName(), keys, op.getXmlSchemaName());
    }

    /**
     * The InstanceID must be the one this device's capabilities have; any other value, or a path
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
            if (null != instID
                    && instID.equals(getCapabilities(device.getStorageSystemName()).getInstanceID())) {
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
