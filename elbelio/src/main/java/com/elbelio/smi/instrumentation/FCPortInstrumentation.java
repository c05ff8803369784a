/*
 * Serves HITACHI_FCPort CIM instances, object paths and lifecycle indications, built from FCPort
 * records read from the managed storage devices. enumerate and getInstance find ports per device,
 * and both build their results through generateInstance, which takes its four key properties from
 * generateObjectPath. processIndicationFilter turns listen flags on and off for a fixed set of
 * queries. When the overall listening state changes, it registers or unregisters this object with
 * CacheUpdater for PORT changes. The cache then calls the three cacheItem methods, which build
 * source instances and deliver creation, deletion or modification indications through mHandle.
 * mActiveModFilters is the state shared by the modification-filter calls.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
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

public class FCPortInstrumentation
        extends BaseInstrumentation
        implements CacheUpdateNotifier {

    /** The modification filter queries now active, in upper case. */
    private final Set<String> mActiveModFilters = new HashSet<String>();

    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj) {
        // The indication is built and sent only when the base class reports that some indication
        // filter is active; otherwise the callback does nothing.
        if (isListening()) {
            try {
                // The path has no keys. generateInstance rebuilds it through generateObjectPath,
                // which keeps only its scheme, host, port, namespace and XML schema name and
                // supplies the class name and the four keys.
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_FCPort", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
                CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                mHandle.deliverEvent(indication, null);
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_FCPort added indication instance", t);
            }
        }
    }

    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj) {
        if (isListening()) {
            try {
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_FCPort", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
                // The deleted port is rendered from the object the cache passes in, since the
                // cache supplies that object for the port that has gone.
                CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
                mHandle.deliverEvent(indication, null);
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_FCPort deleted indication instance", t);
            }
        }
    }

    @Override
    public <T extends Serializable> void cacheItemModified(T pObj) {
        if (isListening()) {
            try {
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_FCPort", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
                // The previous instance comes from the object the cache passes in, here with
                // localOnly false. The current state is read fresh from the device below, so the
                // indication pairs old and new values.
                CIMInstance prevInstance = generateInstance(op, false, true, null, pObj);

                FCPort port = (FCPort) pObj;
                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
                // The port is looked up again by its WWN on the device that owns its serial
                // number. If that lookup returns null, a log line is written and no indication is
                // sent.
                FCPort newInst = FCPort.find(port.getPortWWN(), FCPort.PortTypeRequested.ALL, device.getRMIObject());
                if (null != newInst) {
                    CIMInstance sourceInstance = generateInstance(op, true, true, null, newInst);
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);

                    mHandle.deliverEvent(indication, null);
                } else {
                    mLogger.severe("Unable to find a fort that with WWN of: " + port.getPortWWN());
                }
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_FCPort modified indication instance", t);
            }
        }
    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        // Candidate devices are chosen from the SystemName key of op, narrowed by expectedValues
        // when an association call supplies them.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
        List<CustomCloseableIterator<?>> iterList = new ArrayList<>(devices.size());

        try {
            Short expPort = null;
            String expWWN = null;
            // PortID takes precedence over HostWWN. A PortID can only be honoured when exactly one
            // device matched, because a port number alone cannot pick a device. With several
            // devices the caller's iterator is finished empty and the method returns.
            if (null != expectedValues) {
                String val = (String) expectedValues.get("PortID");
                if (null != val) {
                    if (1 == devices.size()) {
                        try {
                            // The PortID text must parse as a Java short. For example, "3" gives
                            // port 3, while "abc" or "70000" raises CIM_ERR_FAILED, which the
                            // catch below records on iter.
                            expPort = new Short((String) expectedValues.get("PortID"));
                        } catch (NumberFormatException e) {
                            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Invalid short value for FCPort port Property");
                        }
                    } else {
                        mLogger.log(Level.SEVERE, "{0} called with parameters for an association call, device infoinvalid. expValues: {1}, devices found: {2}", new Object[]{"HITACHI_FCPort", expectedValues, devices.size()});
                        if (null != iter) {
                            iter.done();
                        }
                        return;
                    }
                } else if (null != (val = (String) expectedValues.get("HostWWN"))) {
                    expWWN = val;
                } else {
                    mLogger.warning("ExpectedValues does not contain any recognizable values: " + expectedValues.toString());
                }
            }

            for (RMIObjectMapping device : devices) {
                CustomCloseableIterator<?> deviceIter = null;
                // The per-device iterator carries paths or instances according to what the caller
                // asked for. The same test is repeated when the iterators are merged, so the two
                // choices agree.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);

                // Each device gets its own callback and iterator, so the ports of one device are
                // collected apart from the others before the merge.
                @SuppressWarnings("unchecked")
                FCPortCallbackHandler<FCPort> callback = new FCPortCallbackHandler(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, FCPort.PortTypeRequested.ALL, this);
                // The boolean is false only for an empty propertyList, meaning no properties were
                // requested. A null list or a non-empty list gives true. expWWN and expPort stay
                // null unless expectedValues set them.
                FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, (null == propertyList || propertyList.length > 0), expWWN, null, expPort);

            }

            // The per-device results are merged into the caller's iterator.
            ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));

        } catch (WBEMException we) {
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
        } finally {
            // done() is called only when no error path has closed iter, which marks normal
            // completion after the merge.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath pOP, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... o)
            throws Exception {
        // generateObjectPath validates the varargs first, so the cast of o[0] to FCPort below
        // follows that check.
        CIMObjectPath retOP = generateObjectPath(pOP, o);
        FCPort pInfo = (FCPort) o[0];
        CIMInstance ret = null;

        if ((null != pInfo) && (null != pOP)) {
            try {
                // The key properties of the built path become the first four properties of the
                // instance.
                CIMProperty<?>[] keys = retOP.getKeys();
                UnsignedInteger16[] FC4Types;
                Byte portKind = pInfo.getPortkind();
                // getPortkind returns a Byte that is unboxed here. Port kinds 7 and 8 report 28 as
                // their only FC4 type, and every other kind reports UINT16_EIGHT. The same array
                // fills both SupportedFC4Types and ActiveFC4Types.
                if (portKind == 7 || portKind == 8) {
                    FC4Types = new UnsignedInteger16[]{new UnsignedInteger16(28)};
                } else {
                    FC4Types = new UnsignedInteger16[]{ProviderConstants.UINT16_EIGHT};
                }

                // Most values are fixed constants. Name, Caption, ElementName and Description all
                // carry the port display name, and NetworkAddresses holds the fibre address as a
                // single string.
                CIMProperty<?>[] props = {keys[0],
                    keys[1],
                    keys[2],
                    keys[3],
                    new CIMProperty<Serializable>("PortType", CIMDataType.UINT16_T, pInfo.getPortType(), false),
                    new CIMProperty<Serializable>("OtherPortType", CIMDataType.STRING_T, pInfo.getOtherPortType(), false),
                    new CIMProperty<Serializable>("SupportedFC4Types", CIMDataType.UINT16_ARRAY_T, FC4Types, false),
                    new CIMProperty<Serializable>("ActiveFC4Types", CIMDataType.UINT16_ARRAY_T, FC4Types, false),
                    new CIMProperty<Serializable>("PortDiscriminator", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}, false),
                    new CIMProperty<Serializable>("Speed", CIMDataType.UINT64_T, pInfo.getByDKCChannelSpeedAsUInt64(), false),
                    new CIMProperty<Serializable>("PortNumber", CIMDataType.UINT16_T, new UnsignedInteger16(pInfo.getPort()), false),
                    new CIMProperty<Serializable>("LinkTechnology", CIMDataType.UINT16_T, ProviderConstants.UINT16_FOUR, false), // value of '4' is for Fibre Channel
                    new CIMProperty<Serializable>("PermanentAddress", CIMDataType.STRING_T, pInfo.getPortWWN(), false),
                    new CIMProperty<Serializable>("NetworkAddresses", CIMDataType.STRING_ARRAY_T, new String[]{String.valueOf(pInfo.getPortFibreAddress())}, false),
                    new CIMProperty<Serializable>("SupportedMaximumTransmissionUnit", CIMDataType.UINT64_T, new UnsignedInteger64("2112"), false),
                    new CIMProperty<Serializable>("MaxSpeed", CIMDataType.UINT64_T, pInfo.getPortSpeed(), false),
                    new CIMProperty<Serializable>("UsageRestriction", CIMDataType.UINT16_T, pInfo.getPortRestriction(), false),
                    new CIMProperty<Serializable>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false), // value of '5' for "Not Applicable"
                    new CIMProperty<Serializable>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false), // value of '12' for "Not Applicable"
                    new CIMProperty<Serializable>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false), // value of '2' for "Enabled"
                    new CIMProperty<Serializable>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}, false), // value of '2' if OK
                    new CIMProperty<Serializable>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false),
                    new CIMProperty<Serializable>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false), // value of '5' if "OK"
                    new CIMProperty<Serializable>("Name", CIMDataType.STRING_T, pInfo.getStrPortDisplayName(), false),
                    new CIMProperty<Serializable>("Caption", CIMDataType.STRING_T, pInfo.getStrPortDisplayName(), false),
                    new CIMProperty<Serializable>("ElementName", CIMDataType.STRING_T, pInfo.getStrPortDisplayName(), false),
                    new CIMProperty<Serializable>("Description", CIMDataType.STRING_T, pInfo.getStrPortDisplayName(), false),};

                // The full instance is built first and then trimmed to the properties named in
                // propList.
                ret = new CIMInstance(retOP, props).filterProperties(propList);
            } catch (Throwable th) {
                // Any failure while reading port fields or building properties surfaces as
                // CIM_ERR_FAILED, with the cause attached.
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            }
        }
        return ret;
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
            throws Exception {
        // The varargs must hold a single FCPort before the cast below.
        ProviderLibs.validateVARArgs(new Class<?>[]{FCPort.class}, o, "HITACHI_FCPort");
        FCPort pInfo = (FCPort) o[0];

        // The owning device is found from the port's serial number, and its storage system name
        // prefixes the SystemName key.
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(pInfo.getSerialNumber());
        // For example, storage system name "SYS1" and control ID 0 give the SystemName "SYS1.0".
        // getInstance passes this same form to getManagedDeviceFromObjectPath.
        String systemName = device.getStorageSystemName() + "." + pInfo.getControlID();
        // DeviceID is the port WWN, which is also the value getInstance and cacheItemModified use
        // to find the port again.
        CIMProperty<?>[] keys = {new CIMProperty<Serializable>("CreationClassName", CIMDataType.STRING_T, "HITACHI_FCPort", true),
            new CIMProperty<Serializable>("DeviceID", CIMDataType.STRING_T, pInfo.getPortWWN(), true),
            new CIMProperty<Serializable>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageProcessorSystem", true),
            new CIMProperty<Serializable>("SystemName", CIMDataType.STRING_T, systemName, true)
        };

        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_FCPort", keys,
                op.getXmlSchemaName());
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // The target device is resolved from the SystemName key before any other key is checked.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

        try {
            // Each key is read only when present, so a missing key becomes null rather than an
            // exception here.
            String ccName = null != op.getKey("CreationClassName") ? (String) op.getKey("CreationClassName").getValue() : null;
            String sccName = null != op.getKey("SystemCreationClassName") ? (String) op.getKey("SystemCreationClassName").getValue() : null;
            String deviceIDKeyVal = null != op.getKey("DeviceID") ? (String) op.getKey("DeviceID").getValue() : null;
            String sysNameKeyVal = null != op.getKey("SystemName") ? (String) op.getKey("SystemName").getValue() : null;

            // All four keys must be present, and both class names must match exactly, case
            // included. Anything else falls through to CIM_ERR_NOT_FOUND.
            if ((null != deviceIDKeyVal) && (null != sysNameKeyVal) && (null != ccName) && ccName.equals("HITACHI_FCPort") && (null != sccName) && sccName.equals("HITACHI_StorageProcessorSystem")) {

                FCPort fcPort = FCPort.find(deviceIDKeyVal, FCPort.PortTypeRequested.ALL, device.getRMIObject());
                if (fcPort != null) {
                    // The request path is passed on, but generateInstance rebuilds the keys from
                    // the found port.
                    return generateInstance(op, localOnly, includeClassOrigin, propertyList, fcPort);
                }
            }
        } catch (WBEMException we) {
            // A WBEMException is rethrown unchanged so its error code survives. Any other
            // throwable becomes CIM_ERR_FAILED.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // This is reached when the keys fail the check above or no port has the given WWN.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    @Override
    public void processIndicationFilter(String query, boolean startListening) {
        // The state before the change is kept so that registration with CacheUpdater happens only
        // on a transition.
        boolean oldListenState = isListening();
        // Queries are compared case-insensitively against fixed texts, and a query that matches
        // none of them changes no flag.
        if (("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_FCPort").equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstAdd(true);
            } else {
                setListen4InstAdd(false);
            }
        } else if (("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_FCPort").equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstDel(true);
            } else {
                setListen4InstDel(false);
            }
        } else if (("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_FCPort AND SourceInstance.CIM_FCPort::NetworkAddresses <> PreviousInstance.CIM_FCPort::NetworkAddresses").equalsIgnoreCase(query)) {
            // Both modification queries share mActiveModFilters, which is handed to the base class
            // with the query and the start or stop flag.
            setListen4InstModWhileAnyActive(mActiveModFilters, query, startListening);
        } else if (("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_FCPort AND SourceInstance.Speed <> PreviousInstance.Speed").equalsIgnoreCase(query)) {
            setListen4InstModWhileAnyActive(mActiveModFilters, query, startListening);
        }

        // Registration happens only on a transition, so a second filter that arrives while
        // listening is already on adds no second registration. Unregistering waits until
        // isListening() turns false.
        if (!oldListenState && isListening()) {
            // Only register for notification if previously we were told not to
            // listen at all, and now we are supposed to listen for something
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
        } else if (oldListenState && !isListening()) {
            // Unregister
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
        }
    }
}
