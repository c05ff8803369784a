/*
 * Publishes the mainframe (SB) Fibre Channel ports of managed storage arrays as
 * HITACHI_SBProtocolEndpoint CIM instances. enumerate picks managed devices by SystemName, has
 * FCPort.getFCPorts feed each device's ports into a per-device iterator through a callback handler
 * that is given this instrumentation, and then merges those iterators into the caller's.
 * generateObjectPath builds the four keys from the port's WWN and a system name made of the
 * storage system name and the port's control ID. generateInstance adds fixed status and protocol
 * properties to those keys. getInstance checks the incoming keys, looks up one port and rebuilds
 * its instance only when the WWN and system name match exactly.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.FindMethodCallbackHandler;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.providers.constants.snia.SNIA_SBProtocolEndpointConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class SBProtocolEndpointInstrumentation extends
        BaseInstrumentation {
    /**
     * ConnectionType value two, written unchanged into every generated instance.
     */
    public static final UnsignedInteger16 CPV_CONNECTIONTYPE =
            ProviderConstants.UINT16_TWO;
    /**
     * Builds the system name from the storage system name and the port's control ID.
     */
    protected static String createSystemName(FCPort port) throws Exception {
        // The device is found through the port's serial number, so the name is the array's storage
        // system name, a dot, then the control ID; for example, storage name "ARR" and control ID
        // "CL1" give "ARR.CL1".
        RMIObjectMapping device =
                RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
        return device.getStorageSystemName() +
                "."+port.getControlID();
    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {

        // Only devices that fit the SystemName in the request path or in expectedValues are
        // walked.
        List<RMIObjectMapping> devices =
                ProviderLibs.getManagedDevices(op,
                        "SystemName",
                        expectedValues);
        // One iterator per device, collected so they can be merged after all devices are queried.
        List<CustomCloseableIterator<?>> iterList =
                new ArrayList<CustomCloseableIterator<?>>(devices.size());
        try {
            // Expected SystemName and Name are passed to getFCPorts to narrow the search; both are
            // null when no expected values are given.
            String expSysName = null != expectedValues ?
                    (String) expectedValues
                            .get("SystemName")
                            : null;
            String expName = null != expectedValues ? (String) expectedValues
                    .get("Name") : null;
            for (RMIObjectMapping device : devices) {
                CustomCloseableIterator<?> deviceIter;
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath,
                        refInfo)) {
                    deviceIter = new CustomCloseableIterator<>();
                } else {
                    deviceIter = new CustomCloseableIterator<>();
                }
                iterList.add(deviceIter);
                // Each callback writes into its own device iterator and asks for mainframe ports
                // only.
                FCPortCallbackHandler<FCPort> callback =
                        new FCPortCallbackHandler<FCPort>(deviceIter,
                                isObjectPath, refInfo, op, localOnly,
                                includeClassOrigin, propertyList,
                                FCPort.PortTypeRequested.MAINFRAME, this);
                // The fourth argument is true only when a property list with at least one entry
                // was supplied.
                FCPort.getFCPorts(
                        device.getRMIObject(),
                        callback,
                        isObjectPath,
                        !(null == propertyList || propertyList.length == 0),
                        expName, expSysName);

            }
            // Merges all per-device iterators into the caller's iterator; the last flag picks
            // object-path mode, which is the same test used above.
            ProviderLibs
                    .processMultipleIterators(iter, iterList, ProviderLibs
				    .isReturnIteratorForObjectPath(	isObjectPath, refInfo));
        } catch (WBEMException we) {
            // The caller's iterator records the error and is closed before the rethrow, so a
            // consumer reading it sees the failure.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other failure becomes CIM_ERR_FAILED, with the original throwable kept as the
            // cause.
            WBEMException we =
                    new WBEMException(WBEMException.CIM_ERR_FAILED, th
                            .toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // done() is only called when no error path has closed the iterator, so a failed
            // enumeration is never also marked done.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath pOP,
            boolean localOnly, boolean includeClassOrigin,
            String[] propList, Object... o) throws Exception {
        // generateObjectPath runs first and checks that o holds an FCPort, which the cast on the
        // next line relies on.
        CIMObjectPath retOP = generateObjectPath(pOP, o);
        FCPort port = (FCPort) o[0];
        CIMInstance ret = null;
        try {
            if (null != pOP) {
                // The WWN text is reused for Description, Caption and ElementName.
                String portWWNStr = new String(port.getPortWWN());
                ArrayList<CIMProperty<?>> props =
                        new ArrayList<CIMProperty<?>>();
                CIMProperty<?>[] keys = retOP.getKeys();
                // Key values are copied into the property list, so the instance carries its keys
                // as properties too.
                ProviderLibs.addKeysToProperties(keys, props);
                props
                        .add(new CIMProperty<UnsignedInteger16>(
                                SNIA_SBProtocolEndpointConstants.CPN_CONNECTIONTYPE,
                                CIMDataType.UINT16_T, CPV_CONNECTIONTYPE,
                                false));
                // Role is the only property here taken from the port besides the WWN; the
                // remaining values are constants.
                UnsignedInteger16 role = port.getPortRole();

                props
                        .add(new CIMProperty<UnsignedInteger16>(
                                SNIA_SBProtocolEndpointConstants.CPN_ROLE,
                                CIMDataType.UINT16_T, role, false));
                props.add(new CIMProperty<String>(
                        "Description",
                        CIMDataType.STRING_T, portWWNStr, false));
                // OperationalStatus two is paired with the OK text in StatusDescriptions below;
                // neither depends on the port's state.
                props.add(new CIMProperty<UnsignedInteger16[]>(
                        "OperationalStatus",
                        CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{
                        ProviderConstants.UINT16_TWO}, false));
                props
                        .add(new CIMProperty<UnsignedInteger16>(
                                "EnabledState",
                                CIMDataType.UINT16_T,
                                ProviderConstants.UINT16_FIVE, false));
                props.add(new CIMProperty<String>(
                        "NameFormat",
                        CIMDataType.STRING_T, "WWN", false));
                props.add(new CIMProperty<UnsignedInteger16>(
                        "ProtocolType",
                        CIMDataType.UINT16_T, new UnsignedInteger16(18),
                        false));
                props.add(new CIMProperty<UnsignedInteger16>(
                        "ProtocolIFType",
                        CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE,
                        false));
                // The SB label goes into OtherTypeDescription alongside the fixed ProtocolType and
                // ProtocolIFType values.
                props.add(new CIMProperty<String>(
                        "OtherTypeDescription",
                        CIMDataType.STRING_T, "SB", false));
                props.add(new CIMProperty<UnsignedInteger16>(
                        "RequestedState",
                        CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_TWELVE, false));
                props.add(new CIMProperty<UnsignedInteger16>(
                        "EnabledDefault",
                        CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO,
                        false));
                props
                        .add(new CIMProperty<String[]>(
                                "StatusDescriptions",
                                CIMDataType.STRING_ARRAY_T,
                                new String[]{ProviderConstants
                                        .getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)},
                                false));
                props.add(new CIMProperty<UnsignedInteger16>(
                        "HealthState",
                        CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE,
                        false));
                props
                        .add(new CIMProperty<String>(
                                "Caption",
                                CIMDataType.STRING_T, portWWNStr, false));
                props.add(new CIMProperty<String>(
                        "ElementName",
                        CIMDataType.STRING_T, portWWNStr, false));

                // filterProperties trims the full property set down to the requested list.
                ret =
                        new CIMInstance(retOP, props
                                .toArray(new CIMProperty[props.size()]))
                                .filterProperties(propList);
            }
        } catch (Throwable th) {
            // Any failure while building properties is reported as CIM_ERR_FAILED with the cause
            // attached.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
                    .toString(), null, th);
        }
        return ret;
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath pOP,
            Object... o) throws Exception {
        // Checks o against the single expected FCPort type before the cast below.
        ProviderLibs.validateVARArgs(new Class<?>[]{FCPort.class}, o,
                "HITACHI_SBProtocolEndpoint");
        FCPort port = (FCPort) o[0];
        CIMObjectPath ret = null;
        try {
            String portWWN = port.getPortWWN();
            // createSystemName can throw while looking up the device mapping; that is wrapped
            // below as CIM_ERR_FAILED.
            String systemName = createSystemName(port);
            CIMProperty<?>[] keys =
                    new CIMProperty<?>[]{
                            new CIMProperty<String>(
                                    "CreationClassName",
                                    CIMDataType.STRING_T,
                                    "HITACHI_SBProtocolEndpoint",
                                    true),
                                    new CIMProperty<String>(
                                            "Name",
                                            CIMDataType.STRING_T, portWWN, true),
                                            new CIMProperty<String>(
                                                    "SystemCreationClassName",
                                                    CIMDataType.STRING_T,
                                                    "HITACHI_StorageProcessorSystem",
                                                    true),
                                                    new CIMProperty<String>(
                                                            "SystemName",
                                                            CIMDataType.STRING_T,
                                                            systemName, true)};
            // Scheme, host, port, namespace and XML schema name come from the request path, so the
            // result addresses the same server and namespace.
            ret =
                    new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP
                            .getPort(), pOP.getNamespace(),
                            "HITACHI_SBProtocolEndpoint",
                            keys, pOP.getXmlSchemaName());
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
                    .toString(), null, th);
        }
        return ret;
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // The device is resolved from the SystemName key outside the try block, so exceptions from
        // this lookup propagate without being wrapped.
        RMIObjectMapping device =
                ProviderLibs.getManagedDeviceFromObjectPath(op,
                        "SystemName");
        try {
            // Each key is read null-safe; a missing key yields null, which the check below turns
            // into CIM_ERR_NOT_FOUND.
            String ccName = null != op.getKey("CreationClassName") ?
                    (String) op.getKey("CreationClassName").getValue()
                    : null;
            String sccName = null != op
                    .getKey("SystemCreationClassName") ? (String) op
                    .getKey("SystemCreationClassName").getValue()
                            : null;
            String nameKeyVal =
                    null != op.getKey("Name") ?
                            (String) op.getKey("Name").getValue()
                            : null;
            String sysNameKeyVal =
                    null != op.getKey("SystemName") ? (String) op
                            .getKey("SystemName").getValue()
                            : null;

                    // A missing key or a wrong class name ends with CIM_ERR_NOT_FOUND before any
                    // port query is made.
                    if ((null == nameKeyVal)
                            || (null == sysNameKeyVal)
                            || (null == ccName)
                            || !ccName
                            .equals("HITACHI_SBProtocolEndpoint")
                            || (null == sccName)
                            || !sccName
                            .equals("HITACHI_StorageProcessorSystem")) {
                        throw new WBEMException(
                                WBEMException.CIM_ERR_NOT_FOUND, op
                                .toString());
                    } else {
                        // Prefix in the same format createSystemName produces, so the check below
                        // compares against the same names that enumerate emits.
                        String partialSysName = device.getStorageSystemName() + ".";
                        // This handler hands back a single port through getReturnValue, or null
                        // when none was found.
                        FindMethodCallbackHandler<FCPort> callback =
                                new FindMethodCallbackHandler<FCPort>();
                        // The lookup is narrowed by the Name and SystemName key values.
                        FCPort.getFCPorts(device.getRMIObject(), callback, false, true, nameKeyVal,
                                sysNameKeyVal);
                        FCPort port = callback.getReturnValue();
                        if (null != port) {
                            // port kinds 1 and 3 are the mainframe port types
                            if (1 == port.getByPortKindNo()
                                    || 3 == port.getByPortKindNo()) {
                                String systemName = partialSysName +
                                        port.getControlID();
                                // Exact match required on both keys; for example, a Name key equal
                                // to the port WWN and a SystemName of "ARR.CL1" for storage name
                                // "ARR" and control ID "CL1".
                                if (nameKeyVal.equals(port.getPortWWN()) &&
                                        sysNameKeyVal.equals(systemName)) {
                                    return generateInstance(op, localOnly,
                                            includeClassOrigin, propertyList,
                                            port);
                                }
                            }
                        }
                    }
        } catch (WBEMException we) {
            // Rethrown as is, so CIM_ERR_NOT_FOUND is not rewrapped as CIM_ERR_FAILED by the
            // handler below.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
                    .toString(), null, th);
        }
        // Reached when no port was returned, its kind is not 1 or 3, or its WWN or system name
        // differs from the keys.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op
                .toString());
    }
}
