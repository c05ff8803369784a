package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Instrumentation implementation of the class
 * <tt>HITACHI_DiskDrive</tt>.
 */
public class DiskDriveInstrumentation extends BaseInstrumentation implements
        CacheUpdateNotifier {

    /**
     * Values for HITACHI_DiskDrive<br>
     * CapabilityDescriptions property
     */
    private static final String CPV_RANDOM_ACCESS = "Random Access";
    /**
     * These descriptions pair by position with the Capabilities values three and four set in
     * generateInstance. Keep both arrays in the same order.
     */
    private static final String CPV_SUPPORTS_WRITING = "Supports Writing";

    /** Indication filter queries that are currently active, in upper case. */
    private final Set<String> mActiveFilters = new HashSet<String>();

    /**
     * A drive type of 5 maps to 3 and any other drive type maps to 2; for example, 5 gives 3 and 1
     * gives 2.
     */
    protected static UnsignedInteger16 getDiskTypeAsUINT16(PDEVInfoEntry infoEntry) {
        int diskType = (infoEntry.getDriveType() == PDEVInfoEntry.SSDDRIVE ? 3 : 2);
        return new UnsignedInteger16(diskType);
    }

    /**
     * Always returns zero whatever the entry holds, so every instance reports the same Encryption
     * value.
     */
    protected static UnsignedInteger16 getEncryptionAsUINT16(PDEVInfoEntry infoEntry) {
        //have no way of getting this information.
        return ProviderConstants.UINT16_ZED;
    }

    /**
     * Always returns zero whatever the entry holds, so every instance reports the same FormFactor
     * value.
     */
    protected static UnsignedInteger16 getFormFactorAsUINT16(PDEVInfoEntry infoEntry) {
        //have no way of getting this information.
        return ProviderConstants.UINT16_ZED;
    }

    /*
     * <p> This is the overridden callback method that the Cache Updater will
     * invoke for every cache change event handler that was registered with the
     * provider. This callback will generate the corresponding indication
     * instance and deliver it using the handle.
     *
     * <p> The pObj here will be the updated object itself
     */
    public <T extends Serializable> void cacheItemAdded(T pObj) {

        // we should listen only if the provider is active
        if (isListening()) {
            // Any Throwable is logged here and never reaches the CacheUpdater, so one bad entry
            // cannot break delivery to other callbacks.
            try {

                //CIM object path of the instance
                CIMObjectPath op = new CIMObjectPath(null,
                            JServerProperties.getServerHost(), null,
                            ProviderLibs.getImplementationNamespace(),
                            "HITACHI_DiskDrive", null,
                            "http://schemas.vendor.example/wbem/wsman/1/vsp");

                //generate dummy instance
                CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);

                //generate indication instance
                IndicationHelper helper = new IndicationHelper(mHandle);
                // The source instance is built with a null property list, so the indication
                // carries every property.
                CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                mHandle.deliverEvent(indication, null);
            } catch (Throwable t) {
                mLogger.log(
                        Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_DiskDrive added indication "
                                + "instance", t);
            }

        }
    }

    /*
     * <p> This is the overridden callback method that the Cache Updater will
     * invoke for every cache change event handler that was registered with the
     * provider. This callback will generate the corresponding indication
     * instance and deliver it using the handle.
     *
     * <p> The passed object here will be the updated object
     */
    public <T extends Serializable> void cacheItemDeleted(T pObj) {

        // we should listen only if the provider is active
        if (isListening()) {
        // Any Throwable is logged here and never reaches the CacheUpdater that invoked this
        // callback.
        try {

                //CIM object path of the instance
                CIMObjectPath op = new CIMObjectPath(null,
                            JServerProperties.getServerHost(), null,
                            ProviderLibs.getImplementationNamespace(),
                            "HITACHI_DiskDrive", null,
                            "http://schemas.vendor.example/wbem/wsman/1/vsp");

                //generate dummy instance
                CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);

                //generate indication instance
                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);

                mHandle.deliverEvent(indication, null);
        } catch (Throwable t) {
            mLogger.log(
                        Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_DiskDrive deleted indication "
                                + "instance", t);
            }
        }
    }

    /*
     * <p> This is the overridden callback method that the Cache Updater will
     * invoke for every cache change event handler that was registered with the
     * provider. This callback will generate the corresponding indication
     * instance and deliver it using the handle.
     *
     * <p> The pObj here will be the previous object; the current state is
     * looked up again from the device
     */
    public <T extends Serializable> void cacheItemModified(T pObj) {

        // we should listen only if the provider is active
        if (isListening()) {
            // Any Throwable, including a ClassCastException if pObj is not a PDEVInfoEntry, is
            // logged and never reaches the CacheUpdater.
            try {

                //CIM object path of the instance
                CIMObjectPath op = new CIMObjectPath(null,
                            JServerProperties.getServerHost(), null,
                            ProviderLibs.getImplementationNamespace(),
                            "HITACHI_DiskDrive", null,
                            "http://schemas.vendor.example/wbem/wsman/1/vsp");

                //generate dummy instance
                CIMInstance prevInstance = generateInstance(op, true, true, null, pObj);

                //generate new dummy instance
                PDEVInfoEntry oldInfoEntry = (PDEVInfoEntry) pObj;
                // The current state is looked up by serial number, CDev and RDev, the same
                // identity the previous entry carries.
                PDEVInfoEntry newInfoEntry = PDEVInfoEntry.find(
                        RMIObjectMapping.getRMIObjectMapping(oldInfoEntry.getSerialNumber()).getRMIObject(),
                        oldInfoEntry.getCdev(), oldInfoEntry.getRdev());
                // If the drive can no longer be found, no modification indication is sent at all.
                if (newInfoEntry != null) {

                    CIMInstance newInstance = generateInstance(op, false, true, null, newInfoEntry);

                    //generate indication instance
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    // The new instance comes first and the previous instance second.
                    CIMInstance indication = helper.createInstModificationInstance(newInstance,prevInstance);

                    mHandle.deliverEvent(indication, null);

                }
            } catch (Throwable t) {
                mLogger.log(
                        Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_DiskDrive deleted indication "
                                + "instance", t);

            }
        }

    }

    /**
     * Streams the matching drives into iter. On failure it attaches the exception and closes the
     * iterator instead of throwing, so the caller sees errors only through iter.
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
    ReferenceInfo refInfo /*
                            * ReferenceNames==!null References ==null Or type
                            * Info
                            */
    ) throws WBEMException {
        // The managed devices are narrowed by the SystemName key when one is expected.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName",
                expectedValues);

        try {

            // -1 is passed on to the lookup whenever the request does not give a CDevNum or
            // RDevNum.
            int expCDevNum = -1;
            int expRDevNum = -1;

            if (null != expectedValues) {
                // A keyed lookup must resolve to exactly one storage system, because the CDev and
                // RDev numbers are only meaningful within one device.
                if (1 != devices.size()) {
                    throw new WBEMException("Found " + devices.size() + " managed devices, expected 1: " + op);
                }

                // A value that is not an Integer throws ClassCastException here. The Throwable
                // handler below turns that into CIM_ERR_FAILED.
                Integer iCDevNum = (null != expectedValues ? (Integer)expectedValues.get("CDevNum") : null);
                if (null != iCDevNum) {
                    expCDevNum = iCDevNum;
                }

                Integer iRDevNum = (null != expectedValues ? (Integer)expectedValues.get("RDevNum") : null);
                if (null != iRDevNum) {
                    expRDevNum = iRDevNum;
                }

            }

            for (RMIObjectMapping device : devices) {

                CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
                PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, expCDevNum, expRDevNum);
                LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
                // Dropping the callback leaves the polled list as the only holder of the entries.
                callback = null;

                PDEVInfoEntry pdev;
                // poll drains the list, so each entry is released once it has been emitted.
                while (null != (pdev = pdevs.poll())) {

                    // A reference request takes precedence over isObjectPath. Only paths are
                    // handed to refInfo, never full instances.
                    if (null != refInfo) {
                        CIMObjectPath retOP = generateObjectPath(op, pdev);
                        refInfo.addReference(iter, retOP);
                    } else {
                        if (isObjectPath) {
                            CIMObjectPath retOP = generateObjectPath(op, pdev);
                            iter.add(retOP);

                        } else {
                            iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, pdev));
                        }
                    }
                }

            }

        } catch (WBEMException we) {
            // The exception is attached before closing, so the consumer sees why the iteration
            // ended.
            iter.setException(we);
            iter.close();
            return;
        } catch(Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception during enum operation: "
                    + th, null, th);
            iter.setException(we);
            iter.close();
            return;
        } finally {

            // This runs on success and after both error paths, so done is signalled once unless
            // the iterator already reports it.
            if(iter != null && !iter.isDone()) iter.done();
        }

        return;
    }

    /**
     * Generates an instance of the class <tt>HITACHI_DiskDrive</tt> based on the
     * passed info.
     *
     * @param op - represents the request, its properties should be honoured if
     *            they are applicable
     * @param localOnly - localOnly flag, if true no 'Origin' properties should
     *            be returned
     * @param includeClassOrigin - to generate the CLASSORIGIN properties or not
     * @param propList - list of property names to be returned,
     *        null==all,zeroLength==objectPath
     * @param o - One more arguments in runtime context. These objects are
     *            basically used to browse down the object hierarchy and in this
     *            case one object of the class <tt>PDEVInfoEntry</tt>
     * @return returns the instance of the class
     *         <tt>HITACHI_DiskDrive</tt>.
     */
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propList, Object... o)
            throws Exception {

        // The path is built and o[0] is cast before the try. Failures here propagate as thrown
        // rather than being wrapped in CIM_ERR_FAILED.
        CIMObjectPath retOP = generateObjectPath(op, o);
        PDEVInfoEntry infoEntry = (PDEVInfoEntry)o[0];

        try {

            String deviceID = infoEntry.getDeviceID();
            // The result joins location, CDev and RDev with colons; for example, location "A1",
            // CDev 2 and RDev 7 give "A1:2:7".
            String elementName = infoEntry.getHddLocation() + ":" +
                                 infoEntry.getCdev() + ":" +
                                 infoEntry.getRdev();

            // The indexes below rely on getKeys returning the four keys in the order
            // generateObjectPath builds them.
            CIMProperty<?>[] keys = retOP.getKeys();
            // EnabledState, RequestedState, EnabledDefault, OperationalStatus and HealthState are
            // fixed constants. They do not vary per drive.
            CIMProperty<?> retProps[] = { //
                    keys[0], //CreationClassName //Key
                    keys[1], //DeviceID //Key
                    keys[2], //SystemCreationClassName //Key
                    keys[3], //SystemName //Key
                    new CIMProperty<String>("CDevNumber",CIMDataType.STRING_T,String.valueOf(infoEntry.getCdev()),false),
                    new CIMProperty<String>("RDevNumber",CIMDataType.STRING_T,String.valueOf(infoEntry.getRdev()),false),
                    new CIMProperty<String>("Location",CIMDataType.STRING_T,infoEntry.getHddLocation(),false),
                    new CIMProperty<UnsignedInteger16>("DiskType",CIMDataType.UINT16_T,getDiskTypeAsUINT16(infoEntry),false),
                    new CIMProperty<UnsignedInteger16>("FormFactor",CIMDataType.UINT16_T,getFormFactorAsUINT16(infoEntry),false),
                    new CIMProperty<UnsignedInteger16>("Encryption",CIMDataType.UINT16_T,getEncryptionAsUINT16(infoEntry),false),
                    new CIMProperty<UnsignedInteger16[]>("Capabilities",CIMDataType.UINT16_ARRAY_T,new UnsignedInteger16[] { ProviderConstants.UINT16_THREE,  ProviderConstants.UINT16_FOUR },false),
                    new CIMProperty<String[]>("CapabilityDescriptions",CIMDataType.STRING_ARRAY_T,new String[] { CPV_RANDOM_ACCESS, CPV_SUPPORTS_WRITING },false),
                    new CIMProperty<UnsignedInteger64>("MaxMediaSize",CIMDataType.UINT64_T,new UnsignedInteger64(infoEntry.getHDDCapaInKBytes()),false),
                    new CIMProperty<UnsignedInteger64>("MountCount",CIMDataType.UINT64_T,ProviderConstants.UINT64_ZED,false),
                    new CIMProperty<UnsignedInteger64>("TotalMountTime",CIMDataType.UINT64_T,ProviderConstants.UINT64_ZED,false),
                    new CIMProperty<UnsignedInteger16>("EnabledState",CIMDataType.UINT16_T,ProviderConstants.UINT16_FIVE,false),
                    new CIMProperty<UnsignedInteger16>("RequestedState",CIMDataType.UINT16_T,ProviderConstants.UINT16_TWELVE,false),
                    new CIMProperty<UnsignedInteger16>("EnabledDefault",CIMDataType.UINT16_T,ProviderConstants.UINT16_TWO,false),
                    new CIMProperty<String>("Name",CIMDataType.STRING_T,deviceID,false),
                    new CIMProperty<UnsignedInteger16[]>("OperationalStatus",CIMDataType.UINT16_ARRAY_T,new UnsignedInteger16[]{ProviderConstants.UINT16_TWO},false),
                    new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false),
                    new CIMProperty<UnsignedInteger16>("HealthState",CIMDataType.UINT16_T,ProviderConstants.UINT16_FIVE,false),
                    new CIMProperty<String>("Caption", CIMDataType.STRING_T, elementName, false), // elementName == Caption
                    new CIMProperty<String>("Description", CIMDataType.STRING_T, elementName, false), // elementName == Description
                    new CIMProperty<String>("ElementName", CIMDataType.STRING_T, infoEntry.getFb4() + "." + infoEntry.getPg(), false)

            };

            // Per the contract above, a null propList keeps all properties and an empty one leaves
            // only the path.
            return new CIMInstance(retOP,retProps).filterProperties(propList);

        } catch (Throwable th) {
            // Any failure while building properties, such as a null entry, is reported as
            // CIM_ERR_FAILED with the cause attached.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

    }

    /**
     * Create an CIM object path for the class <tt>HITACHI_DiskDrive</tt>
     * based on the passed info.
     *
     * @param op - represents the request, its properties should be honoured if
     *            they are applicable
     * @param o -One more arguments in runtime context. These objects are
     *            basically used to browse down the object hierarchy and in this
     *            case one object of the class <tt>PDEVInfoEntry</tt>
     * @return returns the CIM object path of the class
     *         <tt>HITACHI_DiskDrive</tt>.
     */
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
            throws Exception {

        // The argument types are checked before the unchecked cast below.
        ProviderLibs.validateVARArgs(new Class[] { PDEVInfoEntry.class }, o, "HITACHI_DiskDrive");

        PDEVInfoEntry infoEntry = (PDEVInfoEntry) o[0];

        // SystemName is taken from the device mapping for the entry's serial number, not from the
        // request path.
        String systemName = RMIObjectMapping.getRMIObjectMapping(infoEntry.getSerialNumber()).getStorageSystemName();
        String deviceID = infoEntry.getDeviceID();

        CIMProperty<?> keys[] = { //
                new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_DiskDrive", true),
                new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, deviceID, true),
                new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
                new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true) //
        };

        // Scheme, host, port, namespace and schema come from the request, so the returned path
        // addresses the same server as the query.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                "HITACHI_DiskDrive", keys, op.getXmlSchemaName());
    }

    /**
     * An implementation for ((CIMProvider2)
     * getInstance(CIMObjectPath,boolean,boolean,String[])
     *
     * @param op the <tt>CIMObjectPath</tt> identifies the instance of the
     *            HITACHI_DiskDrive for which this method is invoked.
     * @param localOnly to indicate whether only local properties are to be
     *            returned or not
     * @param includeClassOrigin whether include class origin elements
     * @param propertyList the list of properties to be returned
     * @return returns the corresponding instance
     * @throws javax.wbem.WBEMException if there is an error in obtaining values
     *             for any of the properties
     */
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String propertyList[])
            throws WBEMException {

        // The device is resolved from the SystemName key before any other key is examined.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

        try {

            @SuppressWarnings("unchecked")
            CIMProperty<String> cpDeviceID = (CIMProperty<String>) op.getKey("DeviceID");
            String cvDeviceID = (cpDeviceID != null ? cpDeviceID.getValue() : null);

            @SuppressWarnings("unchecked")
            CIMProperty<String> cpCCN = (CIMProperty<String>) op.getKey("CreationClassName");
            String cvCCN = (cpCCN != null ? cpCCN.getValue() : null);

            @SuppressWarnings("unchecked")
            CIMProperty<String> cpSCCN = (CIMProperty<String>) op.getKey("SystemCreationClassName");
            String cvSCCN = (cpSCCN != null ? cpSCCN.getValue() : null);

            @SuppressWarnings("unchecked")
            CIMProperty<String> cpSystemName = (CIMProperty<String>) op.getKey("SystemName");
            String cvSystemName = (cpSystemName != null ? cpSystemName.getValue() : null);

            // All four keys must be present. CreationClassName and SystemCreationClassName are
            // only tested for presence, and their values are never compared.
            if ((null != cvDeviceID) && (null != cvCCN) && (null != cvSCCN) && (null != cvSystemName)) {

                String ssName = device.getStorageSystemName();

                // A path whose SystemName differs from the resolved device falls through to
                // CIM_ERR_NOT_FOUND.
                if (cvSystemName.equals(ssName)) {

                    // A DeviceID that cannot be parsed yields null and ends in CIM_ERR_NOT_FOUND.
                    // Otherwise index 0 is the CDev and index 1 the RDev passed to find.
                    int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(cvDeviceID);

                    if (null != deviceIDValues) {

                        PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0],
                                deviceIDValues[1]);
                        if (null != infoEntry) {
                            return generateInstance(op, localOnly, includeClassOrigin, propertyList, infoEntry);
                        }

                    }

                }

            }

        } catch (WBEMException we) {
            // WBEMExceptions are rethrown unchanged so their status codes survive. Everything else
            // becomes CIM_ERR_FAILED.
            throw we;

        } catch (Throwable th) {

            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

        }

        // Reached whenever any key check fails, so a malformed path is reported as not found
        // rather than invalid.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op != null ? op.toString() : null);
    }

    /**
     * Overridden of the superclass {@link BaseInstrumentation} method invoked
     * whenever the adapter gets a subscription or unsubscription operation.
     *
     * @param query the query string of the indication subscription. Should be a
     *            query to get the object of the <tt>HITACHI_DiskDrive</tt>
     * @param startListening <tt>true</tt> if there is a new subscriber or
     *            <tt>false</tt> if an existing subscriber cancels the
     *            subscription.
     */
    public void processIndicationFilter(String query, boolean startListening) {

        // The state before the change is kept so the cache callback is registered only on the
        // transition into listening and unregistered only when listening stops entirely.
        boolean oldListenState = isListening();

        //identify which query was hit: every one of them keeps listening while any is active
        if (("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_DiskDrive").equalsIgnoreCase(query)
                || ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_DiskDrive").equalsIgnoreCase(query)
                || ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_DiskDrive").equalsIgnoreCase(query)
                || ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_DiskDrive").equalsIgnoreCase(query)
                || ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_DiskDrive").equalsIgnoreCase(query)) {

            setListen4InstModWhileAnyActive(mActiveFilters, query, startListening);

        }

        // The match is case-insensitive but otherwise exact text. An unrecognised query changes no
        // flag, so neither branch fires.
        if (!oldListenState && isListening()) {
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PG, this, null);

        } else if (oldListenState && !isListening()) {
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PG, this, null);

        }

    }
}
