/*
 * Publishes per-volume block I/O statistics as CIM instances whose single key is an InstanceID of
 * the form "<system name>.<device number>". enumerate picks the managed devices and can narrow
 * them by association values. It then has DeviceNumber.getDNs feed a StorageVolumeCallbackHandler
 * that fills one iterator per device, and merges those iterators into the caller's iterator.
 * generateObjectPath builds the key from the device's serial-number mapping, and generateInstance
 * adds counters read from an LDEVStats snapshot. getInstance parses the key back into a device
 * number and reuses generateInstance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.LDEVStats;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageVolumeCallbackHandler;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class BlockStatisticalDataStorageVolumeInstrumentation extends BaseInstrumentation {

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

        try {
            // Devices are selected from the path's InstanceID and the expected values; each
            // selected device gets its own result iterator below.
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
                    new String[] { "SystemName", "InstanceID" });

            String expInstID = null != expectedValues ? (String) expectedValues.get("InstanceID") : null;
            // refInstID keeps only the text after the last dot, e.g. "SYS1.123" becomes "123";
            // with no dot, lastIndexOf gives -1 and substring(0) keeps the whole string.
            String refInstID = null != expectedValues ? (String) expectedValues.get("HITACHI_BlockStatisticalDataStorageVolume") : null;
            if (null != refInstID) {// strip the instance id to just the device number.
                int dnIdx = refInstID.lastIndexOf(".");
                refInstID = refInstID.substring(dnIdx + 1);
            }

            String expDeviceID = null != expectedValues ? (String) expectedValues.get("DeviceID") : null;
            ChassisArrayGroup cag = null;
            // An expected InstanceID is split into chassis and array group numbers (ret[0],
            // ret[1]), and the group is looked up in one device's cache, so exactly one device is
            // required here.
            if (null != expInstID) {
                if (devices.size() != 1)
                    throw new WBEMException("Association data passed but incorrect number of devices: " + devices.size());

                RMIObjectCache rmiObj = devices.get(0).getRMIObject();
                Integer[] ret = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
                cag = ChassisArrayGroup.find(rmiObj, null, ret[0], ret[1], isObjectPath);
                if (null == cag)
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, "unable to locate required array group: " + expInstID);
            }

            // Sized to the device count, since each loop pass adds exactly one iterator.
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());

            for (RMIObjectMapping device : devices) {
                RMIObjectCache rmiObj = device.getRMIObject();
                CustomCloseableIterator<?> deviceIter = null;

                // The element type uses the same isReturnIteratorForObjectPath test that is later
                // passed to processMultipleIterators, so the merged iterators agree with the
                // result type.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                else
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                iterList.add(deviceIter);
                // The handler receives the filters gathered above (expected DeviceID, InstanceID
                // and array group) and VolumeTypeEnum.ALL, and writes its results into deviceIter.
                StorageVolumeCallbackHandler<DeviceNumber> callback = new StorageVolumeCallbackHandler<DeviceNumber>(deviceIter, isObjectPath,
                        refInfo, op, localOnly, includeClassOrigin, propertyList, expDeviceID, expInstID, null, cag, VolumeTypeEnum.ALL, this);
                // The fourth argument is false only for a non-null, empty property list; a null
                // list or one with names gives true. A non-null refInstID narrows the walk to that
                // one device number.
                DeviceNumber.getDNs(rmiObj, callback, isObjectPath, null == propertyList || propertyList.length > 0, refInstID, true);
            }

            // merge the per-device iterators into the single result iterator
            ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        } catch (WBEMException we) {
            // The failure is recorded on the caller's iterator and the iterator is closed before
            // rethrowing, so the consumer sees the error rather than a short result.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Non-WBEM failures are wrapped as CIM_ERR_FAILED, and the original throwable is kept
            // as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // done() runs only when the iterator was not closed, so the error paths, which close
            // it, never also mark it finished.
            if (null != iter && !iter.isClosed())
                iter.done();
        }
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, Object... args)
            throws WBEMException {
        // The path is built before the try, so argument-validation errors from generateObjectPath
        // reach the caller unwrapped.
        CIMObjectPath retOP = generateObjectPath(op, args);
        DeviceNumber devNum = (DeviceNumber) args[0];
        try {
            ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
            // Copies the key properties so the instance carries its InstanceID.
            ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
            props.add(new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, ProviderConstants.UINT16_EIGHT, false));
            // Every counter below is read from this one snapshot of the device's statistics.
            LDEVStats stats = new LDEVStats(devNum);
            props.add(new CIMProperty<UnsignedInteger64>("TotalIOs", CIMDataType.UINT64_T, stats.getGetTotalIOs(), false));
            // Read and write transfer values are summed as BigInteger and then rewrapped, e.g. 100
            // + 250 gives 350; a sum beyond the unsigned 64-bit range makes UnsignedInteger64
            // throw, which the catch turns into CIM_ERR_FAILED.
            props.add(new CIMProperty<UnsignedInteger64>("KBytesTransferred", CIMDataType.UINT64_T, new UnsignedInteger64(
                    stats.getReadTransRateStatistic().bigIntegerValue().add(stats.getWriteTransRateStatistic().bigIntegerValue())), false));
            props.add(new CIMProperty<UnsignedInteger64>("ReadIOs", CIMDataType.UINT64_T, stats.getReadIOStatistic(), false));
            props.add(new CIMProperty<UnsignedInteger64>("ReadHitIOs", CIMDataType.UINT64_T, stats.getReadHitStatistic(), false));
            props.add(new CIMProperty<UnsignedInteger64>("WriteIOs", CIMDataType.UINT64_T, stats.getWriteIOStatistic(), false));
            props.add(new CIMProperty<UnsignedInteger64>("WriteHitIOs", CIMDataType.UINT64_T, stats.getWriteHitStatistic(), false));
            // The statistics' target time is converted through a Calendar in the JVM's default
            // time zone.
            Calendar cal = Calendar.getInstance();
            cal.setTime(stats.getTargetTime());
            props.add(new CIMProperty<CIMDateTimeAbsolute>("StatisticTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(cal), false));
            props.add(new CIMProperty<CIMDateTimeInterval>("SampleInterval", CIMDataType.DATETIME_T, new CIMDateTimeInterval(
                    "00000000000500.000000:000"), false));
            props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
                    "HITACHI_BlockStatisticalDataStorageVolume", false));
            props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataStorageVolume", false));
            props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T,
                    "HITACHI_BlockStatisticalDataStorageVolume", false));
            // All properties are built first and then trimmed to propertyList.
            return new CIMInstance(retOP, props.toArray(new CIMProperty[props.size()])).filterProperties(propertyList);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws WBEMException {
        // The arguments are checked against the DeviceNumber type before the cast below.
        ProviderLibs.validateVARArgs(new Class<?>[] { DeviceNumber.class }, args, "CIM_BlockStorageStatisticalData");

        DeviceNumber dn = (DeviceNumber) args[0];
        CIMObjectPath ret = null;
        // A null op or null device number yields a null path.
        if (null != op && null != dn) {
            String systemName;
            try {
                systemName = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getStorageSystemName();
            } catch (Throwable th) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            }
            // For example, system name "SYS1" and device number "123" give InstanceID "SYS1.123".
            String name = systemName + "." + dn.getDNAsString();
            CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, name, true) };
            ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_BlockStatisticalDataStorageVolume",
                    (CIMProperty[]) keys, op.getXmlSchemaName());
        }
        return ret;
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // InstanceID of HITACHI_BlockStatisticalDataStorageVolume looks like the following
        // <SystemName>.<DevNum>
        try {
            // A missing InstanceID key is reported as CIM_ERR_NOT_FOUND instead of failing later.
            String deviceIDKeyVal = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;
            if (null == deviceIDKeyVal)
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            // Keeps the trailing device-number part of the "<SystemName>.<DevNum>" key.
            deviceIDKeyVal = ProviderLibs.getEndString(deviceIDKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);

            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
            RMIObjectCache rmiObj = device.getRMIObject();
            DeviceNumber dn = DeviceNumber.find(deviceIDKeyVal, true, rmiObj);
            // When no device number matches, control falls through to the CIM_ERR_NOT_FOUND at the
            // end of the method.
            if (dn != null) {
                return generateInstance(op, localOnly, includeClassOrigin, propertyList, dn);
            }
        } catch (WBEMException we) {
            // WBEMExceptions are rethrown as they are, so NOT_FOUND is not wrapped into
            // CIM_ERR_FAILED.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
}
