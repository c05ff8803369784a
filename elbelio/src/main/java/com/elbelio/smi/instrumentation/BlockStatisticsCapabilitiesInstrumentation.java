/*
 * Serves one block-statistics capabilities instance per managed storage system, both by
 * enumeration and by single-instance lookup. enumerate and getInstance each resolve the devices
 * from the request's object path and pass a device's RMIObjectCache to generateInstance.
 * generateInstance gets the InstanceID key from generateObjectPath, then adds fixed capability
 * values and filters them by the property list. Errors that are not already a WBEMException are
 * wrapped as CIM_ERR_FAILED, and enumerate also hands the error to the result iterator.
 */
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
 * Serves one capabilities instance per managed storage system. Its InstanceID is the bare system
 * name.
 */
public class BlockStatisticsCapabilitiesInstrumentation extends BaseInstrumentation {

    /**
     * The filter query, expectedValues and continueOnError are not consulted, and the catch blocks
     * sit outside the loop, so an exception for one device ends the enumeration for every later
     * device.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {

        try {
            // Devices are resolved from the InstanceID key of op, so one path can yield several
            // systems, each giving one instance.
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevicesFromObjectPath(op, "InstanceID");

            for (RMIObjectMapping device : devices) {
                // The RMIObjectCache is the single argument that generateObjectPath validates and
                // reads the system name from.
                CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
                // With refInfo, the path is recorded as a reference. Otherwise isObjectPath
                // chooses between adding the path and adding the full instance.
                if (null != refInfo)
                    refInfo.addReference(iter, ci.getObjectPath());
                else if (isObjectPath)
                    iter.add(ci.getObjectPath());
                else
                    iter.add(ci);
            }
        } catch (WBEMException we) {
            // On failure the iterator carries the exception and is closed before rethrowing.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // The original Throwable is kept as the cause, with its toString as the message.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // done is skipped for an iterator already closed by a failure.
            if (null != iter && !iter.isClosed())
                iter.done();
        }
    }

    /**
     * generateObjectPath runs before the try, so its argument-validation and system-name errors
     * reach the caller unwrapped.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, Object... args)
            throws WBEMException {
        CIMObjectPath retOP = generateObjectPath(op, args);

        try {
            // SynchronousMethodsSupported reports exactly one value, UINT16_32768.
            UnsignedInteger16[] syncMeths = new UnsignedInteger16[1];
            syncMeths[0] = ProviderConstants.UINT16_32768;
            CIMProperty<?>[] keys = retOP.getKeys();
            // keys[0] is the only key, InstanceID, taken from generateObjectPath.
            CIMProperty<?>[] props = {
                    keys[0],
                    new CIMProperty<UnsignedInteger16[]>("ElementTypesSupported", CIMDataType.UINT16_ARRAY_T,
                            ProviderConstants.BLOCKSTATISTICS_SUPPORTED, false),
                    new CIMProperty<UnsignedInteger16[]>("SynchronousMethodsSupported", CIMDataType.UINT16_ARRAY_T, syncMeths, false),
                    new CIMProperty<UnsignedInteger64>("ClockTickInterval", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
                    new CIMProperty<String>("Caption", CIMDataType.STRING_T, "HITACHI_BlockStatisticsCapabilities", false),
                    new CIMProperty<String>("Description", CIMDataType.STRING_T, "HITACHI_BlockStatisticsCapabilities", false),
                    new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "HITACHI_BlockStatisticsCapabilities", false) };

            // All seven properties are always built, and filterProperties then drops those not in
            // propertyList.
            return new CIMInstance(retOP, (CIMProperty[]) props).filterProperties(propertyList);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws WBEMException {
        // Exactly one argument of type RMIObjectCache is expected, and the class name is passed
        // with it.
        ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, args, "HITACHI_BlockStatisticsCapabilities");

        RMIObjectCache rmiObj = (RMIObjectCache) args[0];

        String name = null;
        try {
            // The InstanceID is the system name with no suffix, unlike the manifest collection's
            // "<SystemName>.0".
            name = rmiObj.getSMISMappingContainer().getStorageSystemName();
        } catch (Exception e) {
            // Any Exception from the mapping lookup, such as a missing mapping container, is
            // reported as CIM_ERR_FAILED with the cause attached.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get storage system name!", null, e);
        }

        CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, name, true) };

        // Scheme, host, port, namespace and schema name are copied from op, so only the class name
        // and the key differ from the request path.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_BlockStatisticsCapabilities",
                (CIMProperty[]) keys, op.getXmlSchemaName());
    }

    /**
     * The device lookup is outside the try, so its WBEMException is not rewrapped.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // This is outside the try, so anything it throws is not wrapped by the catch blocks below.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
        try {
            String name = device.getStorageSystemName();

            CIMProperty<?> cpInstID = op.getKey("InstanceID");
            String instIDVal = null != cpInstID ? (String) cpInstID.getValue() : null;
            // The key must equal the system name exactly. A missing key or any other value is not
            // found.
            if (null == instIDVal || !instIDVal.equals(name))
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op != null ? op.toString() : null);

            // Passing the same device's RMIObjectCache makes generateObjectPath rebuild the
            // InstanceID that was just matched, so the returned path equals the requested key.
            return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            // Unexpected failures such as a non-String key value causing a ClassCastException
            // surface as CIM_ERR_FAILED, not NOT_FOUND.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }
}
