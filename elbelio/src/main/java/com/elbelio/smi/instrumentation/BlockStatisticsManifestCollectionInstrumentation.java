/*
 * Exposes one default statistics manifest collection instance per managed storage system, keyed by
 * an InstanceID built from the system name plus ".0". enumerate builds this instance for each
 * selected device and hands the iterator a reference, a path or the full instance. getInstance
 * accepts a path only if its InstanceID equals the value computed for its device, then builds the
 * instance the same way.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class BlockStatisticsManifestCollectionInstrumentation extends BaseInstrumentation {

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {

        try {
            // Devices are selected from the path's InstanceID and the expected values.
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);

            for (RMIObjectMapping device : devices) {
                // Each device yields exactly one collection instance.
                CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
                // Reference info takes precedence over isObjectPath: when it is set, only a
                // reference is recorded.
                if (null != refInfo)
                    refInfo.addReference(iter, ci.getObjectPath());
                else if (isObjectPath)
                    iter.add(ci.getObjectPath());
                else
                    iter.add(ci);
            }
        } catch (WBEMException we) {
            // The error is recorded on the iterator and the iterator is closed, so consumers see
            // the failure before it is rethrown.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        // Reached only when the loop completes, because both catch paths rethrow after closing the
        // iterator.
        if (null != iter)
            iter.done();
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, Object... args)
            throws WBEMException {
        try {
            CIMObjectPath retOP = generateObjectPath(op, args);
            // keys[0] is the InstanceID key, the only key that generateObjectPath creates.
            CIMProperty<?>[] keys = retOP.getKeys();
            CIMProperty<?>[] props = {
                    keys[0],
                    new CIMProperty<Boolean>("IsDefault", CIMDataType.BOOLEAN_T, true, false),
                    new CIMProperty<String>("Caption", CIMDataType.STRING_T, "HITACHI_BlockStatisticsManifestCollection", false),
                    new CIMProperty<String>("Description", CIMDataType.STRING_T, "HITACHI_BlockStatisticsManifestCollection", false),
                    new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "HITACHI_BlockStatisticsManifestCollection", false) };
            return new CIMInstance(retOP, (CIMProperty[]) props).filterProperties(propertyList);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws WBEMException {
        ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, args, "HITACHI_BlockStatisticsManifestCollection");

        // Safe to cast because validateVARArgs has just checked the argument types.
        RMIObjectCache rmiObj = (RMIObjectCache) args[0];

        String name = null;
        try {
            // Any failure while reading the system name is wrapped as CIM_ERR_FAILED.
            name = getInstanceID(rmiObj);
        } catch (Exception e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get storage system name!", null, e);
        }

        CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, name, true) };

        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_BlockStatisticsManifestCollection",
                (CIMProperty[]) keys, op.getXmlSchemaName());
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // The device lookup happens outside the try, so its exceptions propagate unwrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
        try {
            String name = getInstanceID(device.getRMIObject());

            CIMProperty<?> cpInstID = op.getKey("InstanceID");
            String instIDVal = null != cpInstID ? (String) cpInstID.getValue() : null;
            // Exact string match: for system "SYS1", "SYS1.0" is accepted, while "SYS1.1" or a
            // missing key gives CIM_ERR_NOT_FOUND.
            if (null == instIDVal || !instIDVal.equals(name))
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op != null ? op.toString() : null);

            return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    // InstanceID is <SystemName>.0
    private String getInstanceID(RMIObjectCache rmiObj) throws Exception {
        // Reads the name through the device's mapping container; failures surface as exceptions
        // that the callers convert to WBEMException.
        StringBuilder ret = new StringBuilder(rmiObj.getSMISMappingContainer().getStorageSystemName());
        ret.append(".");
        ret.append("0");
        return ret.toString();
    }
}
