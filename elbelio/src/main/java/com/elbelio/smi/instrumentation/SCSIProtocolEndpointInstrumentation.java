/*
 * Serves CIM SCSI protocol endpoint data built from open Fibre Channel ports. enumerate and
 * getInstance read ports from managed devices through FCPort callbacks, and generateObjectPath and
 * generateInstance turn one FCPort into a keyed path and a mostly fixed set of property values.
 * The SystemName key joins the device's storage system name and the port's control ID, and
 * getInstance rebuilds it the same way to confirm a match. processIndicationFilter sets per-kind
 * listening flags from known query strings and registers this object with CacheUpdater for port
 * changes while isListening reports true. The cache callbacks then deliver creation, deletion or
 * modification indications through mHandle.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.FindMethodCallbackHandler;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * mHandle, mLogger, isListening and the setListen4Inst flags are not declared here and come from
 * BaseInstrumentation.
 */
public class SCSIProtocolEndpointInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {

	/**
	 * Fixed values copied into every generated instance by generateInstance.
	 */
	public static final UnsignedInteger16 CPV_CONNECTIONTYPE = ProviderConstants.UINT16_TWO;
    public static final String CPV_OTHERTYPEDESCRIPTION = "SCSI";
    public static final UnsignedInteger16 CPV_PROTOCOLIFTYPE = ProviderConstants.UINT16_ONE;
    
    /**
     * Builds the SystemName key as the storage system name, a dot, then the control ID, so a
     * device named S1 with control ID 3 gives S1.3. getInstance composes the same string inline,
     * so both must change together.
     */
    protected static String createSystemName(FCPort port) throws Exception {
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
        return device.getStorageSystemName() + "." + port.getControlID();
    }
    
    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemAdded(java.io.Serializable)
     */
    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj) {
        // Builds an indication only while listening; any failure is logged and swallowed, so no
        // exception reaches the caller of this callback.
        if(this.isListening()) {
            try {
                // Template path carrying server host and implementation namespace;
                // generateObjectPath copies its scheme, host, port, namespace and schema name into
                // the keyed path.
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, 
                        ProviderLibs.getImplementationNamespace(), "HITACHI_SCSIProtocolEndpoint", null, 
                        "http://schemas.vendor.example/wbem/wsman/1/vsp");
                // The added port is passed as the single vararg that generateObjectPath validates
                // as an FCPort.
                CIMInstance sourceInstance = this.generateInstance(op, true, true, null, pObj);

                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                mHandle.deliverEvent(indication, null);
            } catch (Throwable t) {
                this.mLogger.log(Level.SEVERE, 
                        "Caught exception trying to generate a HITACHI_SCSIProtocolEndpoint added indication instance", t);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemDeleted(java.io.Serializable)
     */
    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj) {
        // Same flow as cacheItemAdded, but builds a deletion indication from the port object
        // handed in by the cache.
        if(this.isListening()) {
            try {
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, 
                        ProviderLibs.getImplementationNamespace(), "HITACHI_SCSIProtocolEndpoint", null, 
                        "http://schemas.vendor.example/wbem/wsman/1/vsp");
                CIMInstance sourceInstance = this.generateInstance(op, true, true, null, pObj);

                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
                mHandle.deliverEvent(indication, null);
            } catch (Throwable t) {
                this.mLogger.log(Level.SEVERE, 
                        "Caught exception trying to generate a HITACHI_SCSIProtocolEndpoint deleted indication instance", t);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemModified(java.io.Serializable)
     */
    @Override
    public <T extends Serializable> void cacheItemModified(T pObj) {
        if(this.isListening()) {
            try {
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, 
                        ProviderLibs.getImplementationNamespace(), "HITACHI_SCSIProtocolEndpoint", null, 
                        "http://schemas.vendor.example/wbem/wsman/1/vsp");
                // The previous state comes from the port handed in by the cache; localOnly is
                // false here, but generateInstance never reads that flag.
                CIMInstance prevInstance = this.generateInstance(op, false, true, null, pObj);
                FCPort port = (FCPort) pObj;
                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());

                // The current state is read again from the device by WWN, limited to OPEN ports,
                // and the new instance is built from this lookup rather than from pObj.
                FCPort newInst = FCPort.find(port.getPortWWN(), FCPort.PortTypeRequested.OPEN, device.getRMIObject());
                if(null != newInst) {
                    CIMInstance sourceInstance = this.generateInstance(op, true, true, null, newInst);
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
                    mHandle.deliverEvent(indication, null);
                } else {
                    // When no port is found, no modification indication is sent; only this log
                    // entry is written.
                    this.mLogger.severe("Unable to find a fort that with WWN of: " + port.getPortWWN());
                }
            } catch (Throwable t) {
                this.mLogger.log(Level.SEVERE, 
                        "Caught exception trying to generate a HITACHI_SCSIProtocolEndpoint modified indication instance", t);
            }
        }
    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, 
            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, 
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        // The devices to walk come from ProviderLibs, based on the path and on the expected
        // SystemName value.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues, 
                new String[] { "ElementName", "SystemName" });
        // One iterator per device is filled separately and merged into iter after the loop.
        List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
        try {
            // Both stay null when no expected values are given and are passed to getFCPorts as
            // they are.
            String expSysName = null != expectedValues ? (String) expectedValues.get("SystemName") : null;
            String expName = null != expectedValues ? (String) expectedValues.get("Name") : null;
            for(RMIObjectMapping device : devices) {

                CustomCloseableIterator<?> deviceIter = null;
                // The same call decides below whether processMultipleIterators merges paths or
                // instances, so the element type here must match it.
                if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                FCPortCallbackHandler<FCPort> callback = new FCPortCallbackHandler<FCPort>(deviceIter, isObjectPath, refInfo, 
                        op, localOnly, includeClassOrigin, propertyList, FCPort.PortTypeRequested.OPEN, this);
                // The fourth argument is true only for a non-empty property list; the callback
                // receives each OPEN port and uses this object to build paths or instances.
                FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, (null != propertyList && 0 != propertyList.length), 
                		expName, expSysName);
            }
            ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        } catch (WBEMException we) {
            // On failure the caller's iterator carries the exception and is closed before the
            // rethrow.
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other error is wrapped as CIM_ERR_FAILED, keeping the original as its cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // On success iter is still open and is marked done; the error paths have already
            // closed it.
            if((null != iter) && (!iter.isClosed())) {
                iter.done();
            }
        }
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath pOP, boolean localOnly, boolean includeClassOrigin, String[] propList, 
            Object... o) throws Exception {

        // The path is built first and outside the try, so its own exceptions pass through without
        // being wrapped.
        CIMObjectPath retOP = this.generateObjectPath(pOP, o);

        FCPort port = (FCPort) o[0];
        CIMInstance ret = null;
        try {
            if(null != pOP) {
                String portWWNStr = new String(port.getPortWWN());

                ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
                CIMProperty<?>[] keys = retOP.getKeys();
                // Key properties are copied from the path first, so the instance carries the same
                // keys as its path.
                ProviderLibs.addKeysToProperties(keys, props);

                // Most values below are the same for every port; only Role comes from the port,
                // and Description, Caption and ElementName repeat the WWN.
                props.add(new CIMProperty<UnsignedInteger16>("ConnectionType", CIMDataType.UINT16_T, CPV_CONNECTIONTYPE, false));
                UnsignedInteger16 role = port.getPortRole();
                props.add(new CIMProperty<UnsignedInteger16>("Role", CIMDataType.UINT16_T, role, false));
                props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, portWWNStr, false));
                props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, 
                        new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false));
                props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
                props.add(new CIMProperty<String>("NameFormat", CIMDataType.STRING_T, "WWN", false));
                props.add(new CIMProperty<UnsignedInteger16>("ProtocolType", CIMDataType.UINT16_T, new UnsignedInteger16(18), 
                        false));
                props.add(new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T, CPV_PROTOCOLIFTYPE, false));
                props.add(new CIMProperty<String>("OtherTypeDescription", CIMDataType.STRING_T, 
                        CPV_OTHERTYPEDESCRIPTION, false));
                props.add(new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false));
                props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
                props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, 
                        new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false));
                props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
                props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, portWWNStr, false));
                props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, portWWNStr, false));

                // filterProperties applies the requested property list to the full instance.
                ret = new CIMInstance(retOP, props.toArray(new CIMProperty[props.size()])).filterProperties(propList);
            }

            return ret;
        } catch(Throwable th) {
            // Failures while reading the port or building properties become CIM_ERR_FAILED with
            // the cause attached.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath pOP, Object... o) throws Exception {
        // Checks that the varargs hold an FCPort before the cast below; it runs outside the try,
        // so whatever it throws is not wrapped.
        ProviderLibs.validateVARArgs(new Class<?>[] { FCPort.class }, o, "HITACHI_SCSIProtocolEndpoint");
        FCPort port = (FCPort) o[0];
        CIMObjectPath ret = null;
        try {
            String portWWN = port.getPortWWN();
            String systemName = createSystemName(port);

            // Four keys: both class names are fixed, Name is the WWN and SystemName comes from
            // createSystemName; getInstance checks the same four.
            CIMProperty<?>[] keys = new CIMProperty[] {

            new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_SCSIProtocolEndpoint", 
                    true),
                    new CIMProperty<String>("Name", CIMDataType.STRING_T, portWWN, true),
                    new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, 
                            "HITACHI_StorageProcessorSystem", true),
                    new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true) };

            // Scheme, host, port, namespace and schema name come from the incoming path; only the
            // class name and keys are set here.
            ret = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), 
                    "HITACHI_SCSIProtocolEndpoint", keys, pOP.getXmlSchemaName());

            return ret;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) 
            throws WBEMException {
        // The device is resolved from the SystemName key before the try, so its exceptions are not
        // rewrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
        try {
            String ccName = (null != op.getKey("CreationClassName")) ? 
                    (String) op.getKey("CreationClassName").getValue() : null;
            String sccName = (null != op.getKey("SystemCreationClassName")) ? 
                    (String) op.getKey("SystemCreationClassName").getValue() : null;
            String nameKeyVal = (null != op.getKey("Name")) ? (String) op.getKey("Name").getValue() : null;
            String sysNameKeyVal = (null != op.getKey("SystemName")) ? (String) op.getKey("SystemName").getValue() : null;
            // Every key must be present and both class names must match exactly; otherwise the
            // path names no instance here.
            if(null == nameKeyVal || null == sysNameKeyVal || null == ccName || 
                    !ccName.equals("HITACHI_SCSIProtocolEndpoint") ||
                    null == sccName || !sccName.equals("HITACHI_StorageProcessorSystem")) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }
                        
            // Prefix for rebuilding SystemName the same way createSystemName does.
            String partialSysName = device.getStorageSystemName() + ".";
            
			FindMethodCallbackHandler<FCPort> callback = new FindMethodCallbackHandler<FCPort>();
			// Searches with the Name and SystemName key values; FindMethodCallbackHandler keeps
			// the port that is found.
			FCPort.getFCPorts(device.getRMIObject(), callback, false, true, nameKeyVal, sysNameKeyVal);
            
            FCPort port = callback.getReturnValue();
            if(null == port) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }
            String systemName = partialSysName + port.getControlID();

            // The search result is checked again: the WWN must equal Name, and storage name plus
            // control ID must equal SystemName. For example, storage name S1 with control ID 3
            // must match S1.3; any mismatch falls through to CIM_ERR_NOT_FOUND.
            if(nameKeyVal.equals(port.getPortWWN()) && sysNameKeyVal.equals(systemName)) {
                return this.generateInstance(op, localOnly, includeClassOrigin, propertyList, port);
            }
        } catch(WBEMException we) {
            // Rethrown unchanged so a NOT_FOUND result is not turned into CIM_ERR_FAILED by the
            // next catch.
            throw we;
        } catch(Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
    
    @Override
    public void processIndicationFilter(String query, boolean startListening) {
        // Listening state before this call, compared at the end to detect a change.
        boolean oldListenState = this.isListening();
        
		// Queries match only in full, ignoring case, and each one turns a single flag on or off as
		// startListening says.
		if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint"
				.equalsIgnoreCase(query)) {
            if(startListening) {
                this.setListen4InstAdd(true);
            } else {
                this.setListen4InstAdd(false);
            }
		} else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint"
				.equalsIgnoreCase(query)) {
            if(startListening) {
                this.setListen4InstDel(true);
            } else {
                this.setListen4InstDel(false);
            }
		} else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus"
				.equalsIgnoreCase(query)) {
            if(startListening) {
                this.setListen4InstMod(true);
            } else {
                this.setListen4InstMod(false);
            }
        } else {
            // A second spelling of the modification query, with class-qualified property names,
            // drives the same flag; any other query leaves every flag as it was.
            if(("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint AND " +
                    "SourceInstance.CIM_SCSIProtocolEndpoint::OperationalStatus <> " + 
            		"PreviousInstance.CIM_SCSIProtocolEndpoint::OperationalStatus").equalsIgnoreCase(query)) {
	            if(startListening) {
	                this.setListen4InstMod(true);
	            } else {
	                this.setListen4InstMod(false);
	            }
            }
        }
            
        // Registers for port callbacks only when listening goes from off to on, and unregisters
        // only on the reverse, so filters for further kinds do not register this object twice.
        if(!oldListenState && this.isListening()) {
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
        } else if(oldListenState && !this.isListening()) {
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
        }
    }
}
