/*
 * Turns cache changes to ports and protocol controllers into creation and deletion indications for
 * the association between SCSI protocol endpoints and SCSI protocol controllers.
 * processIndicationFilter sets listen flags as filters start and stop. When overall listening goes
 * from off to on, the class registers itself with CacheUpdater for port and port-host-group
 * callbacks, and it unregisters on the reverse change. Each add or delete callback builds an
 * instance for the changed object through one side's instrumentation, then enumerates through the
 * other side's instrumentation. It delivers one indication per returned instance. The two
 * search-property methods turn a key on one side into properties used to find the other side.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The following class is provider code for class HITACHI_SCSIProtocolEndpointAvailableForProtocolController.
 */
public class SCSIProtocolEndpointAvailableForProtocolControllerInstrumentation
		extends
		BaseAssocInstrumentation implements CacheUpdateNotifier {

	/** ProtocolController filter queries that are currently active, in upper case. */
	private final Set<String> mActivePCFilters = new HashSet<String>();

	/**
	 * Reference 1 is the endpoint in the AvailableSAP role and reference 2 is the controller in
	 * the ManagedElement role, each served by the instrumentation instance looked up by class
	 * name.
	 */
	protected SCSIProtocolEndpointAvailableForProtocolControllerInstrumentation() {
		super("HITACHI_SCSIProtocolEndpointAvailableForProtocolController", "HITACHI_SCSIProtocolEndpoint", "AvailableSAP", getInstrumentationInstance(SCSIProtocolEndpointInstrumentation.class.getName()),
    		"HITACHI_SCSIProtocolController", "ManagedElement", getInstrumentationInstance(SCSIProtocolControllerInstrumentation.class.getName()));
	}

	/**
	 * Any Throwable is logged and not rethrown, so a failure while building indications does not
	 * reach the cache updater that called in.
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// When no filter is active, the added item is ignored.
		if (isListening()) {
			try {
				handleCacheModifyEvent(pObj, true);
			} catch(Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a " +
							"HITACHI_SCSIProtocolEndpointAvailableForProtocolController" +
							" added indication instance", t);
			}
		}
	}

	/**
	 * Modifications of cached items produce no indication for this association.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {

		// ie. do/did nothing
	}

	/**
	 * Mirrors cacheItemAdded, but produces deletion indications.
	 */
	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if (isListening()) {
			try {
				handleCacheModifyEvent(pObj, false);
			} catch(Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a " +
							"HITACHI_SCSIProtocolEndpointAvailableForProtocolController" +
							" deleted indication instance", t);
			}
		}
	}

	/**
	 * For an FC port change, the path is an endpoint, so the search targets the controller class
	 * (reference 2) with reference 2 search properties. For any other change, it targets the
	 * endpoint class (reference 1). The copied path fills only its own side's slot in
	 * ReferenceInfo, and the other slot is null.
	 */
	private void enumOtherEndpt(CustomCloseableIterator<CIMInstance> iter, boolean isFCPort, CIMObjectPath objectName, BaseInstrumentation inst) throws WBEMException {
		Hashtable<String, Object> refSearchProps;
		CIMObjectPath opReference;
		if (isFCPort) {
			refSearchProps = getReference2SearchProperties(objectName);
			opReference = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), getReference2ClassName(), null);
		} else {
			refSearchProps = getReference1SearchProperties(objectName);
			opReference = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), getReference1ClassName(), null);
		}
		// Copies the changed object's path with its keys and XML schema name, so ReferenceInfo
		// gets a separate object rather than the instance's own path.
		CIMObjectPath opObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
		ReferenceInfo refInfo = new ReferenceInfo((isFCPort) ? opObjectName : null, (!isFCPort) ? opObjectName : null, getReference1PropertyName(), getReference2PropertyName(), false, true, null, false, this);
		// Results are added to iter, which the caller drains.
		inst.enumerate(iter, opReference, false, true, new String[0], null, null, true, true, refSearchProps, refInfo);
	}

	/**
	 * Maps a controller path to endpoint search properties. The DeviceID key, reduced by
	 * getAllButEndString, is parsed as a short port number and resolved to an open FC port on the
	 * managed device. Returns an empty table when there is no DeviceID key.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opSCSIProtocolController) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		CIMProperty<?> cpDeviceID = opSCSIProtocolController.getKey("DeviceID");
		String cvDeviceID = (null != cpDeviceID) ? (String) cpDeviceID.getValue() : null;
		if (null != cvDeviceID) {
			// Any exception, such as a value that parseShort rejects, is swallowed. The table
			// keeps only the entries added before the failure, so it is empty if the failure comes
			// before Name is put.
			try {
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opSCSIProtocolController, "SystemName");
				short expSPort = Short.parseShort(ProviderLibs.getAllButEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR));
				FCPort fcPort = FCPort.find(expSPort, FCPort.PortTypeRequested.OPEN, device.getRMIObject());
				hTable.put("Name", fcPort.getPortWWN());
				hTable.put("ElementName", device.getStorageSystemName());
			} catch(Exception e) {
			}
		}
		
		return hTable;
	}

	/**
	 * Maps an endpoint path to controller search properties by finding the open FC port named by
	 * the Name key. Only WBEMException is caught here, and any other exception propagates.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opSCSIProtocolEndpoint) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		CIMProperty<?> cpName = opSCSIProtocolEndpoint.getKey("Name");
		String cvName = (null != cpName) ? (String) cpName.getValue() : null;
		if (null != cvName) {
			try {
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opSCSIProtocolEndpoint, "SystemName");
				FCPort fcPort = FCPort.find(cvName, FCPort.PortTypeRequested.OPEN, device.getRMIObject());
				// PortID is added only when the port is found, while ElementName is added either
				// way.
				if (null != fcPort) {
					// The port number is stored as its decimal string, so port 3 becomes "3".
					hTable.put("PortID", String.valueOf(fcPort.getPort()));
				}
				hTable.put("ElementName", device.getStorageSystemName());
			} catch(WBEMException we) {
			}
		}
		
		return hTable;
	}

	/**
	 * An FCPort is treated as an endpoint built through reference 1. Any other object, including
	 * port-host-group items, is treated as a controller built through reference 2. The keyless
	 * path op carries host, namespace, class and schema and serves as the template for
	 * generateInstance.
	 */
	private <T extends Serializable> void handleCacheModifyEvent(T pObj, boolean isCreateInst) throws Exception {
		CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_SCSIProtocolEndpointAvailableForProtocolController", null,  "http://schemas.vendor.example/wbem/wsman/1/vsp");
		CIMInstance instSCSIProtocolEndPt = null;
		CIMInstance instSCSIProtocolController = null;
		CIMObjectPath objectName;
		boolean isFCPort;
		BaseInstrumentation otherInstrumentation;
		CustomCloseableIterator<CIMInstance> iter = new CustomCloseableIterator<CIMInstance>();

		if (pObj instanceof FCPort) {
			instSCSIProtocolEndPt = getReference1Instrumentation().generateInstance(op, false, true, null, pObj);
			objectName = instSCSIProtocolEndPt.getObjectPath();
			isFCPort = true;
			otherInstrumentation = getReference2Instrumentation();
		} else {
			instSCSIProtocolController =
			getReference2Instrumentation().generateInstance(op, false, true, null, pObj);
			objectName = instSCSIProtocolController.getObjectPath();
			isFCPort = false;
			otherInstrumentation = getReference1Instrumentation();
		}
		enumOtherEndpt(iter, isFCPort, objectName, otherInstrumentation);
		while (iter.hasNext()) {
		final CIMInstance sourceInstance = iter.next();
		// A fresh IndicationHelper is built around mHandle for each instance.
		final IndicationHelper helper = new IndicationHelper(mHandle);
		final CIMInstance indication;
		
		// isCreateInst chooses a creation indication for additions and a deletion indication for
		// removals.
		if (isCreateInst) {
			indication = helper.createInstCreationInstance(sourceInstance);
		} else {
			indication = helper.createInstDeletionInstance(sourceInstance);
		}
		mHandle.deliverEvent(indication, null);
		}
	}

    /**
     * Each query is compared case-insensitively against seven fixed strings, and an unmatched
     * query changes no flag. The two SAPAvailableForElement queries set the add and delete flags
     * directly.
     */
    @Override
    public void processIndicationFilter(final String query,
            final boolean startListening) {
        // Capturing the state before the change means only real transitions register or
        // unregister. A second filter that starts while listening is already on registers nothing
        // again.
        final boolean oldListenState = isListening();
        if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SAPAvailableForElement"
                .equalsIgnoreCase(query)) {
            setListen4InstAdd(startListening);
        } else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SAPAvailableForElement"
                .equalsIgnoreCase(query)) {
            setListen4InstDel(startListening);
        } else if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolController"
            .equalsIgnoreCase(query)) {
            // The ProtocolController-related filters keep the modification flag set while any
            // of them is active; only the SAPAvailableForElement filters use the add and delete
            // flags.
            setListen4InstModWhileAnyActive(mActivePCFilters, query, startListening);
        } else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolController"
                .equalsIgnoreCase(query)) {
            setListen4InstModWhileAnyActive(mActivePCFilters, query, startListening);
        } else if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIProtocolController".
                equalsIgnoreCase(query)) {
            setListen4InstModWhileAnyActive(mActivePCFilters, query, startListening);
        } else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIProtocolController".
                equalsIgnoreCase(query)) {
            setListen4InstModWhileAnyActive(mActivePCFilters, query, startListening);
        } else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIProtocolController".
                equalsIgnoreCase(query)) {
            setListen4InstModWhileAnyActive(mActivePCFilters, query, startListening);
        }

        // Port and port-host-group callbacks are always registered and unregistered as a pair.
        if (!oldListenState && isListening()) {
            CacheUpdater.registerUpdateCallback
                (CacheUpdater.CallBackType.PORT, this, null);
            CacheUpdater.registerUpdateCallback
                (CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
        } else if (oldListenState && !isListening()) {
            CacheUpdater.unregisterUpdateCallback
                (CacheUpdater.CallBackType.PORT, this, null);
            CacheUpdater.unregisterUpdateCallback
            (CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
        }
    }

}
