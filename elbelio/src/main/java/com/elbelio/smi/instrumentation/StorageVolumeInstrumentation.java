/*
 * Serves storage volumes of managed arrays as CIM instances and reports their changes as
 * indications. getInstance and modifyInstance resolve the array from the SystemName key and find
 * the DeviceNumber in that array's cache. They build instances through generateInstance, which
 * joins generateObjectPath with getProperties. enumerate instead hands a callback handler, given
 * this object, to DeviceNumber queries and merges one iterator per array. processIndicationFilter
 * switches listen flags and, when the overall listening state flips, registers or unregisters this
 * object and one shared nickname listener with CacheUpdater. The cache then calls the cacheItem
 * methods, which build instances and deliver creation, deletion or modification indications
 * through mHandle, logging failures instead of throwing them.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.jserver.soma.HitachiAuthService;
import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageVolumeCallbackHandler;
import com.elbelio.smi.common.VolumeTypeEnum;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

/**
 * Answers requests for the storage volume CIM class and, as a CacheUpdateNotifier registered for
 * LDEV cache changes, turns volume additions, deletions and modifications into indications.
 */
public class StorageVolumeInstrumentation extends BaseInstrumentation
    implements CacheUpdateNotifier
{

    /**
     * Listener for nick name change.
     */
    private class NicknameChanged     implements CacheUpdateNotifier
    {

        /**
         * Nickname additions and deletions produce no indication; only a changed nickname is
         * reported, through cacheItemModified below.
         */
        @Override
        public <T extends Serializable> void cacheItemAdded(T pObj)
        {
            // not used
        }

        @Override
        public <T extends Serializable> void cacheItemDeleted(T pObj)
        {
            // not used
        }

        @Override
        public <T extends Serializable> void cacheItemModified(T pObj)
        {
            // The check goes through the outer instrumentation object, so a nickname change is
            // reported only while that object's isListening() is true.
            if (StorageVolumeInstrumentation.this.isListening())
            {
                // pObj should be an LDevNickname.
                LDevNickname nick = (LDevNickname) pObj;
                try {

                    // The nickname carries the array serial number and device number, which are
                    // resolved back to the live DeviceNumber so the full volume instance can be
                    // rebuilt; a null result makes generateInstance throw, and that lands in the
                    // catch below.
                    DeviceNumber dn = getDNFromNickname(nick);
                    // The path carries only host and namespace, with no keys; generateInstance
                    // builds the keyed path itself from the device number.
                    CIMObjectPath op =
                        new CIMObjectPath(null, JServerProperties.getServerHost(), null,
                            ProviderLibs.getImplementationNamespace(),
                            "HITACHI_StorageVolume", null,
                            "http://schemas.vendor.example/wbem/wsman/1/vsp");
                    // With a null property list every property is present, and Label holds
                    // whatever getVolumeLabel finds for the volume at this moment.
                    CIMInstance newInst = StorageVolumeInstrumentation.this.generateInstance(op, false, true, null, dn);
                    // The second instance is the first with only Label replaced by the nickname
                    // text carried in the cache item, so the two instances paired in the
                    // indication differ at most in Label.
                    CIMProperty[] oldLabel = { new CIMProperty("Label",
                        CIMDataType.STRING_T, nick.getNickname(), false) };
                    CIMInstance prevInst = newInst.deriveInstance(oldLabel);
                    if (newInst != null) {
                        // IndicationHelper wraps the pair into a modification indication, which
                        // mHandle delivers with a null second argument, as the other cache
                        // callbacks do.
                        IndicationHelper helper = new IndicationHelper(mHandle);
                        CIMInstance indication =
                            helper.createInstModificationInstance(newInst, prevInst);
                        mHandle.deliverEvent(indication, null);
                    }
                } catch (Throwable t) {
                    // Every failure, a missing device mapping included, is logged and swallowed,
                    // so it never propagates to the caller of this callback.
                    mLogger.log(Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_StorageVolume modified indication instance", t);
                }
            }

        }

        /**
         * Finds the DeviceNumber associated with a nickname.
         *
         * @param nick - nickname whose DeviceNumber is to be found.
         * @return - found DeviceNumber.
         * @throws WBEMException - if exception occurs.
         */
        private DeviceNumber getDNFromNickname(LDevNickname nick)   throws WBEMException
        {

            // Throws when no device mapping exists for the serial number, but a failure inside
            // DeviceNumber.find is only logged and turns into a null return, which the caller
            // passes on.
            DeviceNumber dn = null;
            String serialNumber = nick.getSerialNumber();
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);

            if (null == device) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Could not get RMIMapping for device with serial number: " + serialNumber);
            }
            try {
                dn =
                    DeviceNumber.find(nick.getDeviceNumber(), device.getRMIObject());
                if (dn == null) {
                    mLogger.severe("Unable to find a volume that with Device ID: "
                        + nick.getDeviceNumber());
                }
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                    "Caught exception trying to generate a HITACHI_StorageVolume modified indication instance", t);
            }
            return dn;
        }

    }

    /** Listens for LDEV nick name changes. */
    private static StorageVolumeInstrumentation.NicknameChanged nickNameListener = null;

    /**
     * This and the constants that follow are the same for every volume; getProperties places each
     * into its like-named property (DeltaReservation, EnabledDefault, EnabledState, ExtentStatus,
     * HealthState, OperationalStatus, Primordial, RequestedState, SequentialAccess,
     * StatusDescriptions), and the array fields are shared by all generated instances.
     */
    protected static final UnsignedInteger8 deltaReservation = ProviderConstants.UINT8_100;

    private static final UnsignedInteger16 enabledDefault = ProviderConstants.UINT16_TWO;

    private static final UnsignedInteger16 enabledState = ProviderConstants.UINT16_FIVE;

    protected static final UnsignedInteger16[] extentStatus =
    { ProviderConstants.UINT16_SIX };

    private static final UnsignedInteger16 healthState = ProviderConstants.UINT16_FIVE;

    protected static final UnsignedInteger16[] opStatus =
    { ProviderConstants.UINT16_TWO };

    private static final Boolean primordial = new Boolean(false);

    private static final UnsignedInteger16 requestedState =
        ProviderConstants.UINT16_TWELVE;

    private static final Boolean sequentialAccess = new Boolean(false);

    /**
     * Holds the single description looked up for the OK status index, one entry to match the
     * one-entry opStatus array.
     */
    private static final String[] statusDescs = { ProviderConstants
        .getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) };

    /**
     * Maps a volume's Usage value to its ExtentDiscriminator strings: a value equal to UINT16_TWO
     * or UINT16_32768 yields only "SNIA:Allocated", and every other value yields "SNIA:Reserved"
     * then "SNIA:Allocated". A null usage throws NullPointerException at the first compareTo.
     */
    protected static String[] getExtentDiscriminator(UnsignedInteger16 usageVal)
    {
        String[] extentDiscriminator = null;

        if (usageVal.compareTo(ProviderConstants.UINT16_TWO) == 0
            || usageVal.compareTo(ProviderConstants.UINT16_32768) == 0) {
            extentDiscriminator = new String[]
            { "SNIA:Allocated" };
        } else if (usageVal.compareTo(ProviderConstants.UINT16_32769) == 0) {
            extentDiscriminator = new String[]
            { "SNIA:Reserved", "SNIA:Allocated" };
        } else {
            if (usageVal.compareTo(ProviderConstants.UINT16_ONE) == 0) {
                extentDiscriminator = new String[]
                { "SNIA:Reserved", "SNIA:Allocated" };
            } else {
                extentDiscriminator = new String[]
                { "SNIA:Reserved", "SNIA:Allocated" };
            }
        }

        return extentDiscriminator;
    }

    /**
     * Builds the volume Name from the array serial number, CU and LDEV. It picks one of three
     * layouts by the host mode of the volume's first LUN port and by the device's system type, and
     * throws when the serial number has no device mapping.
     */
    private static String getStorageVolumeName(DeviceNumber dn)
        throws WBEMException
    {
        // Get storage system serial number
        String serialNumber = dn.getSerialNumber();
        RMIObjectMapping device =
            RMIObjectMapping.getRMIObjectMapping(serialNumber);
        if (null == device) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                "Could not get RMIMapping for device with serial number: " + serialNumber);
        }
        // -1 means no host mode is known. It stays -1 when the volume has no LUN port (first port
        // -1), when the lookup returns no entries, or when the lookup fails, and -1 always leads
        // to one of the first two layouts below.
        short hostMode = -1;
        if (dn.getFirstLUNPort() != -1) {
            try {
                CommonClassAsList<PortandHostGroupInfo> callback =
                    new CommonClassAsList<PortandHostGroupInfo>();
                // Queries port and host group information filtered by the first LUN port number
                // passed as a decimal string, e.g. port 3 becomes "3"; only the first returned
                // entry's host mode is used.
                PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(),
                    callback, null, null, Short.toString(dn.getFirstLUNPort()),
                    null, null, false, null, true);
                List<PortandHostGroupInfo> phgis = callback.getReturnValue();
                callback = null;
                if (phgis != null && phgis.size() > 0) {
                    PortandHostGroupInfo phgi = phgis.get(0);
                    hostMode = phgi.getHostMode().shortValue();
                }
            } catch (Throwable we) {
                // Will use default host mode of -1 if this occurs.
                mLogger.log(Level.SEVERE, "Exception occurred getting hostMode for DeviceNumber: "
                    + dn + " using default for Host Mode", we);
                hostMode = -1;
            }
        }
        // The mapping's serial number is parsed as a decimal int and reused by every layout;
        // wherever CU and LDEV appear, each is rendered as two hex digits.
        int serial = Integer.parseInt(device.getSerialNumber());
        short cu = dn.getCu();
        short ldev = dn.getLdev();
        String t;
        StringBuilder ret;
        // Host modes 5 and 7 take the last branch; any other value, -1 included, takes one of the
        // first two according to the device's system-type test.
        if (hostMode != 5 && hostMode != 7) {
            // Example for this layout: serial 12345, cu 1 and ldev 42 give the fixed prefix, a
            // space and "503", then "%05X" of 12345 = "03039", then "01" and "2A", so the name
            // ends in "50303039012A".
            if (device.isHitachiSystem()) {
                ret = new StringBuilder("HITACHI");
                ret.append(' ');
                ret.append("503");
                try {
                    t = String.format("%05X", serial);
                    // trimFromLeft keeps only the last five characters, so a serial above five hex
                    // digits loses its high digits: 1234567 formats as "12D687" and becomes
                    // "2D687".
                    ret.append(trimFromLeft(t, 5));
                } catch (NumberFormatException e) {
                    mLogger.log(Level.SEVERE, "Unable to get serial number, using 0's", e);
                    ret.append(String.format("%05X", 0));
                }
                t = String.format("%02X", cu);
                ret.append(trimFromLeft(t, 2));
                t = String.format("%02X", ldev);
                ret.append(trimFromLeft(t, 2));
            } else {
                // This layout appends the serial as five decimal digits, a literal 0, the
                // five-digit decimal of encodeCULDEVNumber(cu, ldev) and a trailing space, e.g.
                // serial 12345 contributes "12345" right after "003".
                ret = new StringBuilder("R500");
                ret.append(' ');
                ret.append("003");
                t = String.format("%05d", serial);
                ret.append(trimFromLeft(t, 5));
                ret.append(0);
                int encoded = ProviderLibs.encodeCULDEVNumber(cu, ldev);
                t = String.format("%05d", encoded);
                ret.append(trimFromLeft(t, 5));
                ret.append(' ');
            }
        } else {
            // Formatting as five digits and parsing back yields the serial unchanged, so the digit
            // placed after the fixed prefix is 0 for serials 1 through 65534 and 1 otherwise, e.g.
            // 12345 gives 0 and 70000 gives 1.
            String sn5Str = String.format("%05d", serial);
            int sn5 = Integer.parseInt(sn5Str);
            String VMS_TRU64 =
                String.format("60060E80%1d7", (1 <= sn5 && sn5 < 65535) ? 0 : 1);
            ret = new StringBuilder(VMS_TRU64);
            ret.append('7');
            t = String.format("%04X", serial);
            // Host mode 5 adds "00003" here and "0000" after the serial; mode 7 adds "00000900"
            // and nothing after. Either way five hex serial digits follow, then CU and LDEV as two
            // hex digits each, e.g. mode 7, serial 12345, cu 1, ldev 42 ends in "7000009000303901"
            // then "2A".
            if (5 == hostMode) {
                ret.append("00003");
            } else {
                ret.append("00000900");
            }
            t = String.format("%05X", serial);
            ret.append(trimFromLeft(t, 5));
            if (5 == hostMode) {
                ret.append("0000");
            }
            t = String.format("%02X", cu);
            ret.append(trimFromLeft(t, 2));
            t = String.format("%02X", ldev);
            ret.append(trimFromLeft(t, 2));
        }

        return ret.toString();
    }

    /**
     * Returns the rightmost maxChars characters, or the string unchanged when it is no longer than
     * that, e.g. ("03039", 5) stays "03039" and ("12D687", 5) gives "2D687".
     */
    private static String trimFromLeft(String origStr, int maxChars)
    {
        String ret = origStr;

        if (ret.length() > maxChars) {
            ret = ret.substring(ret.length() - maxChars);
        }
        return ret;
    }

    /**
     * Called for each LDEV added to the cache; pObj must be a DeviceNumber, because
     * generateInstance casts its first argument to that type. All properties are built, a creation
     * indication is delivered, and failures are logged but never thrown.
     */
    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj)
    {
        if (isListening()) {
            try {
                CIMObjectPath op =
                    new CIMObjectPath(null, JServerProperties.getServerHost(), null,
                        ProviderLibs.getImplementationNamespace(),
                        "HITACHI_StorageVolume", null,
                        "http://schemas.vendor.example/wbem/wsman/1/vsp");
                CIMInstance sourceInstance =
                    generateInstance(op, true, true, null, pObj);
                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication =
                    helper.createInstCreationInstance(sourceInstance);
                mHandle.deliverEvent(indication, null);
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                    "Caught exception trying to generate a HITACHI_StorageVolume added indication instance", t);
            }
        }
    }

    /**
     * Works like additions but sends a deletion indication; the instance is built from the removed
     * DeviceNumber object itself, so the device mapping for its serial number must still exist, or
     * the failure is only logged.
     */
    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj)
    {
        if (isListening()) {
            try {
                CIMObjectPath op =
                    new CIMObjectPath(null, JServerProperties.getServerHost(), null,
                        ProviderLibs.getImplementationNamespace(),
                        "HITACHI_StorageVolume", null,
                        "http://schemas.vendor.example/wbem/wsman/1/vsp");
                CIMInstance sourceInstance =
                    generateInstance(op, true, true, null, pObj);
                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication =
                    helper.createInstDeletionInstance(sourceInstance);
                mHandle.deliverEvent(indication, null);
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                    "Caught exception trying to generate a HITACHI_StorageVolume deleted indication instance", t);
            }
        }
    }

    /**
     * The instance built from pObj is sent as the previous instance; the volume is then looked up
     * again by its device-number string in the live cache, and the fresh instance becomes the
     * indication's source.
     */
    @Override
    public <T extends Serializable> void cacheItemModified(T pObj)
    {
        if (isListening()) {
            try {
                CIMObjectPath op =
                    new CIMObjectPath(null, JServerProperties.getServerHost(), null,
                        ProviderLibs.getImplementationNamespace(),
                        "HITACHI_StorageVolume", null,
                        "http://schemas.vendor.example/wbem/wsman/1/vsp");
                CIMInstance prevInstance =
                    generateInstance(op, false, true, null, pObj);
                DeviceNumber dn = (DeviceNumber) pObj;
                String serialNumber = dn.getSerialNumber();
                RMIObjectMapping device =
                    RMIObjectMapping.getRMIObjectMapping(serialNumber);

                if (null == device) {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Could not get RMIMapping for device with serial number: " + serialNumber);
                }
                // When the volume can no longer be found under that ID, no indication is sent and
                // only a log line records it.
                DeviceNumber newInst =
                    DeviceNumber.find(dn.getDNAsString(), device.getRMIObject());
                if (newInst != null ) {
                    CIMInstance sourceInstance =
                        generateInstance(op, true, true, null, newInst);
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication =
                        helper.createInstModificationInstance(sourceInstance,
                            prevInstance);
                    mHandle.deliverEvent(indication, null);
                } else {
                    mLogger.severe("Unable to find a volume that with Device ID: "
                        + dn.getDNAsString());
                }
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                    "Caught exception trying to generate a HITACHI_StorageVolume modified indication instance", t);
            }
        }

    }

    /**
     * Fills iter with volume instances or paths. Managed devices are chosen by SystemName and
     * InstanceID from op and expectedValues. Each chosen device gets its own iterator, filled
     * through a StorageVolumeCallbackHandler, and all of them are merged into iter at the end.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
        boolean localOnly, boolean includeClassOrigin, String[] propertyList,
        String filterQueryLanguage, String filterQuery, boolean continueOnError,
        boolean isObjectPath, Hashtable<String, Object> expectedValues,
        ReferenceInfo refInfo)
        throws WBEMException
    {

        RMIObjectMapping device;
        Collection<RMIObjectMapping> devices =
            ProviderLibs.getManagedDevices(op,
                "SystemName", expectedValues,
                new String[]
                { "SystemName",
                    "InstanceID" });
        List<CustomCloseableIterator<?>> iterList =
            new ArrayList<CustomCloseableIterator<?>>(devices.size());

        try {
            String expSysName = null;
            String expInstID = null;
            String refInstID = null;
            String expDeviceID = null;
            String expPoolID = null;
            UnsignedInteger16 expUsage = null;
            Integer fb4 = null;
            Integer pg = null;
            // Non-null expectedValues marks an association traversal, which needs exactly one
            // device; with none or several, the caller's iterator is finished empty and nothing is
            // thrown.
            if (null != expectedValues) {
                if (1 != devices.size()) {
                    mLogger.log(Level.SEVERE,
                        "{0} called with parameters for an association call, no device info"
                            + "available. expValues: {1}, devices found: {2}",
                        new Object[]
                        { "HITACHI_StorageVolume",
                            expectedValues, devices.size() });
                    if (null != iter) {
                        iter.done();
                    }
                    return;
                }
                // Every key is optional and read with an unchecked cast, so a value of the wrong
                // type fails with ClassCastException, which the Throwable handler wraps as
                // CIM_ERR_FAILED.
                expSysName =
                    (String) expectedValues.get("SystemName");
                expInstID = (String) expectedValues.get("InstanceID");
                refInstID =
                    (String) expectedValues.get("HITACHI_StorageVolume");
                expDeviceID = (String) expectedValues.get("DeviceID");
                expPoolID = (String)expectedValues.get("PoolID");
                expUsage = (UnsignedInteger16)expectedValues.get("Usage");
                fb4 = (Integer) expectedValues.get("fb4");
                pg = (Integer) expectedValues.get("pg");
            }

            for (Iterator<RMIObjectMapping> it = devices.iterator(); it.hasNext();) {

                device = it.next();
                RMIObjectCache rmiObj = device.getRMIObject();
                String systemName = device.getStorageSystemName();
                // Devices whose system name differs from the expected one, ignoring case,
                // contribute no iterator at all.
                if (null != expSysName
                    && !expSysName.equalsIgnoreCase(systemName)) {
                    continue;
                }
                ChassisArrayGroup cag = null;

                // InstanceID names a storage pool: it is split into chassis and array group
                // numbers (ret[0], ret[1]), and that array group must exist on the device,
                // otherwise the whole request fails.
                if (null != expInstID) {
                    Integer[] ret =
                        ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
                    cag =
                        ChassisArrayGroup.find(rmiObj, null, ret[0], ret[1],
                            isObjectPath);
                    if(null == cag) {
                        // Fail the whole request rather than silently returning no volumes.
                        throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                            "unable to locate required array group: " + expInstID);
                    }
                } else if (null != refInstID) {
                    // Only the text after the last '.' of the referenced volume ID is kept, e.g.
                    // "a.b.0012" becomes "0012"; with no '.' lastIndexOf returns -1 and the whole
                    // string is kept. refInstID is set only when expectedValues is non-null, which
                    // also forces a single device, so this trim runs at most once.
                    int dnIdx = refInstID.lastIndexOf(".");
                    refInstID = refInstID.substring(dnIdx + 1);
                }

                // Each per-device iterator holds paths or instances according to the same
                // isReturnIteratorForObjectPath test later passed to processMultipleIterators, so
                // the merge sees one element type.
                CustomCloseableIterator<?> deviceIter =
                    (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
                        ? new CustomCloseableIterator<CIMObjectPath>()
                        : new CustomCloseableIterator<CIMInstance>();
                iterList.add(deviceIter);

                // The handler receives the DeviceID, InstanceID, Usage and array-group filters,
                // VolumeTypeEnum.ALL and this object; it is then passed to the DeviceNumber.getDNs
                // call chosen below.
                StorageVolumeCallbackHandler<DeviceNumber> callback =
                    new StorageVolumeCallbackHandler<DeviceNumber>(deviceIter,
                        isObjectPath, refInfo, op, localOnly,
                        includeClassOrigin, propertyList, expDeviceID,
                        expInstID, expUsage, cag, VolumeTypeEnum.ALL, this);

                // There are three query shapes. With no PoolID but an fb4 value, volumes are
                // fetched by fb4, with pg defaulting to -1. With neither, they are fetched by the
                // referenced ID, and the boolean passed is false only for an empty property list.
                // With a PoolID, only AOUVOL_OR_QSVVOL volumes of that thin pool are requested.
                if (expPoolID == null) {
                    if (fb4 != null) {
                        DeviceNumber.getDNs(rmiObj, callback, isObjectPath, true, null, fb4.intValue(), pg == null ? -1 : pg.intValue(), -1);
                    }
                    else {
                        DeviceNumber.getDNs(rmiObj, callback, isObjectPath,
                            null == propertyList || propertyList.length > 0,
                            refInstID, true);
                    }
                } else {
                    // A PoolID that is not a valid short number throws NumberFormatException,
                    // which is reported as CIM_ERR_FAILED.
                    short thinPoolID = Short.parseShort(expPoolID);
                    DeviceNumber.getDNs(rmiObj, callback, thinPoolID, true, VolumeTypeEnum.AOUVOL_OR_QSVVOL);
                }

            }

            // The per-device iterators are merged into the caller's iterator only after every
            // device has been queried.
            ProviderLibs.processMultipleIterators(iter, iterList,
                ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we =
                new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        finally {
            // On every exit, the association early return included, an iterator that is still open
            // is marked done.
            if (null != iter && ! iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Builds one instance: generateObjectPath makes the keyed path, the serial number must have a
     * device mapping, getProperties computes every property, and filterProperties trims the result
     * to propertyList. Any failure after the mapping check, a WBEMException from getProperties
     * included, is rethrown as CIM_ERR_FAILED.
     */
    @Override
    @SuppressWarnings("synthetic-access")
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
        boolean includeClassOrigin, String[] propertyList, Object ... o)
        throws WBEMException
    {

        CIMObjectPath dnOP = generateObjectPath(op, o);

        // generateObjectPath is given BaseDeviceNumber as the expected type, while this cast needs
        // DeviceNumber, so an argument of another BaseDeviceNumber type fails here with
        // ClassCastException.
        DeviceNumber devNum = (DeviceNumber) o[0];
        String serialNumber = devNum.getSerialNumber();
        RMIObjectMapping device =
            RMIObjectMapping.getRMIObjectMapping(serialNumber);

        if (null == device) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                "Could not get RMIMapping for device with serial number: " + serialNumber);
        }


        try {
            CIMProperty<?>[] retProps =
                getProperties(propertyList, dnOP.getKeys(), devNum);
            CIMInstance ret =
                new CIMInstance(dnOP, (CIMProperty[]) retProps);
            return ret.filterProperties(propertyList);

        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                null, th);
        }
    }

    /**
     * Builds the keyed path: both class names are fixed, SystemName comes from the device mapping
     * for the serial number, and DeviceID is the device-number string. Scheme, host, port and
     * namespace are copied from op, so a volume gets the same keys whichever path reached it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object ... o)
        throws WBEMException
    {
        ProviderLibs
            .validateVARArgs(new Class[]
                { BaseDeviceNumber.class }, o,
                "HITACHI_StorageVolume");
        BaseDeviceNumber deviceNum = (BaseDeviceNumber) o[0];
        CIMObjectPath ret = null;
        String systemName =
            RMIObjectMapping.getRMIObjectMapping(deviceNum.getSerialNumber())
                .getStorageSystemName();
        CIMProperty[] keys =
        { new CIMProperty(
            "CreationClassName",
            CIMDataType.STRING_T,
            "HITACHI_StorageVolume", true),
            new CIMProperty(
                "SystemCreationClassName",
                CIMDataType.STRING_T,
                "HITACHI_StorageSystem", true),
            new CIMProperty(
                "SystemName",
                CIMDataType.STRING_T, systemName, true),
            new CIMProperty(
                "DeviceID",
                CIMDataType.STRING_T, deviceNum.getDNAsString(), true) };
        ret =
            new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op
                .getNamespace(), "HITACHI_StorageVolume",
                keys, "http://schemas.vendor.example/wbem/wsman/1/vsp");

        return ret;

    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
        boolean includeClassOrigin, String[] propertyList)
        throws WBEMException
    {

        // The SystemName key selects the managed device; this lookup sits before the try, so its
        // WBEMException reaches the caller unchanged.
        RMIObjectMapping device =
            ProviderLibs.getManagedDeviceFromObjectPath(op,
                "SystemName");
        try {

            String ccName = (null != op.getKey("CreationClassName")) ? (String) op
                .getKey("CreationClassName").getValue() : null;
            String sccName =
                (null != op.getKey("SystemCreationClassName")) ? (String) op
                    .getKey("SystemCreationClassName")
                    .getValue()
                    : null;
            String deviceIDKeyVal =
                (null != op.getKey("DeviceID")) ? (String) op
                    .getKey("DeviceID").getValue()
                    : null;
            // DeviceID must be present and both class names must match, ignoring case; any other
            // path, like one of another class, falls through to CIM_ERR_NOT_FOUND, as does a
            // DeviceID with no volume.
            if (null != deviceIDKeyVal
                && "HITACHI_StorageVolume"
                    .equalsIgnoreCase(ccName)
                && "HITACHI_StorageSystem"
                    .equalsIgnoreCase(sccName)) {

                RMIObjectCache rmiObj = device.getRMIObject();
                DeviceNumber dn =
                    DeviceNumber.find(deviceIDKeyVal, true, rmiObj);
                if (dn != null) {
                    return generateInstance(op, localOnly, includeClassOrigin,
                        propertyList, dn);
                }
            }

        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Gets listener for LDEV nick name changes.
     *
     * @return - listener.
     */
    private synchronized StorageVolumeInstrumentation.NicknameChanged getNicknameListener()
    {

        // Creates the nickname listener in the static field on first use and returns that same
        // object on every later call, which lets processIndicationFilter unregister exactly what
        // it registered; because the field is static, every instrumentation object gets the
        // listener created by the first caller.
        if (nickNameListener == null) {
            nickNameListener = new StorageVolumeInstrumentation.NicknameChanged();
        }
        return nickNameListener;

    }

    /**
     * Computes every volume property for dn in a fixed order, keys first; generateInstance applies
     * the propertyList filter afterwards. Throws when the serial number has no device mapping,
     * when the Name cannot be built, or when the storage system name cannot be read.
     */
    @SuppressWarnings("unchecked")
    CIMProperty<?>[] getProperties(String[] propertyList, CIMProperty<?>[] keys, DeviceNumber dn)
        throws WBEMException
    {

        String serialNumber = dn.getSerialNumber();
        RMIObjectMapping device =
            RMIObjectMapping.getRMIObjectMapping(serialNumber);

        if (null == device) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                "Could not get RMIMapping for device with serial number: " + serialNumber);
        }

        ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        // The usage value is reported as Usage and also chooses the ExtentDiscriminator strings at
        // the end.
        UnsignedInteger16 usage = dn.getUsageValue();

        ProviderLibs.addKeysToProperties(keys, props);
        props.add(new CIMProperty("Usage",
            CIMDataType.UINT16_T, usage, false));
        props.add(new CIMProperty("IsComposite",
            CIMDataType.BOOLEAN_T, false, false));
        // A failure reading ConsistsOf is only logged; the property is still added, with a null
        // value.
        UnsignedInteger16 valConsistsOf = null;
        try {

            valConsistsOf = dn.getConsistsOf(null);
        } catch (Exception e) {
            mLogger.log(Level.WARNING, "Error getting data", e);
        }
        props.add(new CIMProperty("ConsistsOf",
            CIMDataType.UINT16_T, valConsistsOf, false));
        props.add(new CIMProperty("Consumed",
            CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger
                .valueOf(dn.getSpaceConsumed())), false));
        props.add(new CIMProperty("LDKCNumber",
            CIMDataType.UINT16_T, new UnsignedInteger16(dn.getLdkc()), false));
        // Volumes whose volume flag is 1 are named by the CU in decimal, "+" and the device-number
        // string, e.g. cu 3 gives "3+" followed by that string; all others use the formatted name
        // from getStorageVolumeName, which can itself throw.
        props.add(new CIMProperty("Name",
            CIMDataType.STRING_T,
            (dn.getVolumeFlag() == 1 ? String.valueOf(dn.getCu()) + "+" + dn.getDNAsString()
                : getStorageVolumeName(dn)), false ));
        props.add(new CIMProperty("NameFormat",
            CIMDataType.UINT16_T, ProviderLibs.getNameFormat(dn.getVolumeFlag()), false ));
        props.add(new CIMProperty("NameNamespace",
            CIMDataType.UINT16_T, ProviderLibs.getNameNameSpace(device, dn.getVolumeFlag()), false ));
        props.add(new CIMProperty("DataOrganization",
            CIMDataType.UINT16_T, dn.getDataOrganization(), false ));
        props.add(new CIMProperty("OtherIdentifyingInfo",
            CIMDataType.STRING_ARRAY_T, ProviderLibs.getOtherIdentifyingInfo(dn), false ));
        props.add(new CIMProperty("IdentifyingDescriptions",
            CIMDataType.STRING_ARRAY_T, ProviderLibs.getIdentifyingDescriptions(dn), false ));
        props.add(new CIMProperty("OtherNameFormat",
            CIMDataType.STRING_T, ProviderLibs.getOtherNameFormat(dn), false ));
        props.add(new CIMProperty("OtherNameNamespace",
            CIMDataType.STRING_T, "VPD83Type3", false ));
        String purpose = null;
        if (dn.isBLUPathCmdDev()) {
            purpose = "CommandDevice";
        }
        props.add(new CIMProperty("Purpose",
            CIMDataType.STRING_T, purpose, false ) );
        props.add(new CIMProperty("ErrorMethodology",
            CIMDataType.STRING_T,
            dn.getRaidLevel(), false ));
        props.add(new CIMProperty("BlockSize",
            CIMDataType.UINT64_T, dn.getBlockSize(), false ));
        props.add(new CIMProperty("NumberOfBlocks",
            CIMDataType.UINT64_T, dn.getNumOfBlocks(), false ));
        // ConsumableBlocks repeats NumberOfBlocks, so the whole volume counts as consumable.
        props.add(new CIMProperty("ConsumableBlocks",
            CIMDataType.UINT64_T, dn.getNumOfBlocks(), false ));

        // One parsed RAID level drives both IsBasedOnUnderlyingRedundancy and
        // NoSinglePointOfFailure: each is true unless the level is RAID0 or UNKNOWN.
        ProviderConstants.RAID_Level raidLevel = ProviderLibs.getRaidLevelFromString(dn.getRaidLevel());
        props.add(new CIMProperty("IsBasedOnUnderlyingRedundancy",
            CIMDataType.BOOLEAN_T,
            (raidLevel != ProviderConstants.RAID_Level.RAID0
                && raidLevel != ProviderConstants.RAID_Level.UNKNOWN), false ));
        props.add(new CIMProperty("SequentialAccess",
            CIMDataType.BOOLEAN_T,
                StorageVolumeInstrumentation.sequentialAccess, false));
        props.add(new CIMProperty("ExtentStatus",
            CIMDataType.UINT16_ARRAY_T,
                StorageVolumeInstrumentation.extentStatus, false));
        // Based on the RAID level of the volume.
        props.add(new CIMProperty("NoSinglePointOfFailure",
            CIMDataType.BOOLEAN_T, (raidLevel != ProviderConstants.RAID_Level.RAID0
                && raidLevel != ProviderConstants.RAID_Level.UNKNOWN), false));
        UnsignedInteger16 valDataRedendancy  = new UnsignedInteger16(ProviderLibs.getDataRedudancy(dn.getRaidLevel()));
        props.add(new CIMProperty("DataRedundancy",
            CIMDataType.UINT16_T,
                valDataRedendancy, false));
        UnsignedInteger16 valPackageRedundancy = new UnsignedInteger16(ProviderLibs.getPackageRedudancy(dn.getRaidLevel()));
        props.add(new CIMProperty("PackageRedundancy",
            CIMDataType.UINT16_T,
                valPackageRedundancy, false));
        props.add(new CIMProperty("DeltaReservation",
            CIMDataType.UINT8_T, deltaReservation, false));
        props.add(new CIMProperty("Primordial",
            CIMDataType.BOOLEAN_T, StorageVolumeInstrumentation.primordial, false));
        props.add(new CIMProperty("EnabledState",
            CIMDataType.UINT16_T,
                StorageVolumeInstrumentation.enabledState, false));
        props.add(new CIMProperty("RequestedState",
            CIMDataType.UINT16_T,
                StorageVolumeInstrumentation.requestedState, false));
        props.add(new CIMProperty("EnabledDefault",
            CIMDataType.UINT16_T,
                StorageVolumeInstrumentation.enabledDefault, false));
        props.add(new CIMProperty("OperationalStatus",
            CIMDataType.UINT16_ARRAY_T, StorageVolumeInstrumentation.opStatus, false));
        props.add(new CIMProperty("StatusDescriptions",
            CIMDataType.STRING_ARRAY_T, StorageVolumeInstrumentation.statusDescs, false));
        props.add(new CIMProperty("HealthState",
            CIMDataType.UINT16_T,
                StorageVolumeInstrumentation.healthState, false));
        // Caption and Description share "StorageVolume:" + system name + "." + LDEV ID string; a
        // failure other than WBEMException while reading the system name becomes CIM_ERR_FAILED.
        StringBuilder caption = new StringBuilder("StorageVolume:");
        try {
            caption = caption.append(device.getStorageSystemName());
        } catch (WBEMException we) {
            throw we;
        } catch (Exception e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get system name",
                null, e);
        }
        caption = caption.append(".");
        caption = caption.append(dn.getLDEVIDString());
        String value = caption.toString();
        // The label is the LDEV nickname or null. ElementName uses it when it is non-empty and
        // otherwise falls back to the caption text, while Label reports the raw value, null
        // included.
        String label = getVolumeLabel(dn);
        props.add(new CIMProperty("Caption",
            CIMDataType.STRING_T, value, false));
        props.add(new CIMProperty("Description",
            CIMDataType.STRING_T, value, false));
        props.add(new CIMProperty("ElementName",
            CIMDataType.STRING_T,
                (null != label && 0 != label.length()) ? label : value, false));
        props.add(new CIMProperty("CUImage",
            CIMDataType.STRING_T,
                ProviderLibs.getCUImage(dn), false));
        props.add(new CIMProperty("SubsystemID",
            CIMDataType.STRING_T,
                ProviderLibs.getSubSystemIDString(dn), false));
        props.add(new CIMProperty("EmulatedDevice",
            CIMDataType.STRING_T,
                ProviderLibs.getEmulatedDevice(dn), false));
        props.add(new CIMProperty("CanDelete",
            CIMDataType.BOOLEAN_T, true, false));
        props.add(new CIMProperty("ThinlyProvisioned",
            CIMDataType.BOOLEAN_T, dn.isAOUVol(), false ));
        props.add(new CIMProperty("ExtentType",
            CIMDataType.UINT16_T, ProviderLibs.getExtentType(dn), false));
        props.add(new CIMProperty("Label",
            CIMDataType.STRING_T, label, false));
        String[] extentDiscriminator = getExtentDiscriminator(usage);
            props.add(new CIMProperty("ExtentDiscriminator",
                CIMDataType.STRING_ARRAY_T, extentDiscriminator, false));

        return (CIMProperty[]) props.toArray(new CIMProperty<?>[props.size()]);

    }

    /**
     * Returns the LDEV nickname for dn, or null when none exists or the lookup throws
     * WBEMException, which is logged rather than propagated.
     */
    private String getVolumeLabel(DeviceNumber dn)
    {
        String ret = null;
        try {
            LDevNickname nickName = LDevNickname.find(dn);
            if (nickName != null) {
                ret = nickName.getNickname();
            }
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "Error trying to get LDEV Label: " + e, e);
        }
        return ret;
    }


    /**
     * Only ElementName can be changed: propertyList must hold exactly one entry naming it,
     * ignoring case. A null list fails too, because propName becomes null and the comparison
     * rejects it.
     */
    @Override
    public void modifyInstance(CIMInstance modifiedInst, String[] propertyList)
        throws WBEMException
    {
        String strDevID = null;
        if (null != propertyList && 1 != propertyList.length) {
            throw GenericOperationErrors.getOtherFailureException(
                modifiedInst.getObjectPath(), "Can only modify ElementName",
                "ModifyInstance", "ModifyInstance");
        }
        String propName = (null == propertyList) ? null : propertyList[0];
        if (!"ElementName".equalsIgnoreCase(propName)) {
            throw GenericOperationErrors.getOtherFailureException(
                modifiedInst.getObjectPath(), "can not modify " + propName,
                "ModifyInstance", "ModifyInstance");
        }

        // A missing SystemName or DeviceID key and an unmanaged device all surface as
        // instance-not-found, while the original WBEMException is only logged.
        RMIObjectMapping device;
        try {
            CIMObjectPath curOp =  modifiedInst.getObjectPath();
            device =
                ProviderLibs.getManagedDeviceFromObjectPath(curOp,
                    "SystemName");
            strDevID = (String) curOp.getKeyValue("DeviceID");
        } catch (WBEMException we) {
            mLogger.log(Level.SEVERE, we.getMessage(), we);
            device = null;
        }
        if (null == device|| null == strDevID) {
            throw GenericOperationErrors.getInstanceNotFoundException(
                modifiedInst.getObjectPath(),
                "ModifyInstance", "ModifyInstance");
        }
        // A DeviceID that matches no volume ends the call with no change and no error.
        DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());

        if (dn != null) {
            CIMInstance currentInst;
            try {
                // The current instance is limited to propertyList, that is ElementName, and is
                // handed to modifyElementName together with the requested instance, the caller's
                // user name and host, and the two association class names.
                currentInst =
                    generateInstance(modifiedInst.getObjectPath(), false, false,
                        propertyList, dn);
            } catch (Throwable t) {
                if (t instanceof WBEMException) {
                    throw (WBEMException) t;
                }
                throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Error generating instance for modification", null, t);
            }
            ProviderLibs.modifyElementName(currentInst, modifiedInst,
                dn, HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                "HITACHI_AffectedJobElementStorageVolume",
                "HITACHI_StorageCSOwningJobElement");
        }
    }

    /**
     * processIndicationFilter implements CIMInstrumentation interface for
     * processing an indication filter. startListening is true for creating a
     * filter and false for deleting a filter.
     *
     * @param query
     *            The query (select statement) string from filter object
     * @param startListening
     *            True for creating a filter and false for deleting a filter.
     */
    @Override
    public void processIndicationFilter(String query, boolean startListening)
    {
        // Recognises six fixed queries, ignoring case: creation, deletion and modification for the
        // standard and the vendor storage volume classes, each pair switching one of the three
        // listen flags; any other query changes no flag.
        boolean oldListenState = isListening();
        if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume"
            .equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstAdd(true);
            } else {
                setListen4InstAdd(false);
            }
        } else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageVolume"
            .equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstDel(true);
            } else {
                setListen4InstDel(false);
            }
        } else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume"
            .equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstMod(true);
            } else {
                setListen4InstMod(false);
            }
        } else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_StorageVolume"
            .equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstMod(true);
            } else {
                setListen4InstMod(false);
            }
        } else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_StorageVolume"
            .equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstDel(true);
            } else {
                setListen4InstDel(false);
            }
        } else if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_StorageVolume"
            .equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstAdd(true);
            } else {
                setListen4InstAdd(false);
            }
        }

        // Registration follows only flips of isListening(). From false to true, this object is
        // registered for LDEV changes and the nickname listener for LDEVNICKNAME changes; from
        // true to false, both are removed. Adding a second filter or removing one of several
        // therefore registers or unregisters nothing.
        if (!oldListenState && isListening()) {
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV,
                this, null);
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEVNICKNAME,
               getNicknameListener(), null);
        } else if (oldListenState && !isListening()) {
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LDEV,
                this, null);
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LDEVNICKNAME,
                getNicknameListener(), null);
        }
    }

}
