/*
 * Enumerates the association between storage processor systems and SCSI protocol endpoints over
 * every managed device, and supplies the key lookups for walking it from either end. enumerate
 * gives each device its own result iterator and an FCPortCallbackHandler, hands it to
 * FCPort.getFCPorts, and merges the per-device iterators into the caller's iterator. The handler
 * is set up for open ports and given this instrumentation. Errors are stored on the caller's
 * iterator, which is then closed, and rethrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageProcessorSystemDeviceSCSIPEInstrumentation extends
		BaseAssocInstrumentation  {
		
	protected StorageProcessorSystemDeviceSCSIPEInstrumentation() {
		super("HITACHI_StorageProcessorSystemDeviceSCSIProtocolEndpoint", 
				"HITACHI_StorageProcessorSystem",
				"GroupComponent", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"), 
				"HITACHI_SCSIProtocolEndpoint",
				"PartComponent", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation"));
	}

	/**
	 * Enumerate
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		
		try {
			// The device lookup is inside the try, so a failure here is also reported on the
			// caller's iterator before being rethrown.
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			
			for (RMIObjectMapping device : devices) {

				CustomCloseableIterator<?> deviceIter;
				if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				
				// Only OPEN ports are requested, and the callback receives this association
				// instrumentation together with the caller's output settings.
				FCPortCallbackHandler<FCPort> callback = new FCPortCallbackHandler<FCPort>(deviceIter,
						isObjectPath, refInfo, op, localOnly,
						includeClassOrigin, propertyList, FCPort.PortTypeRequested.OPEN,
						this);

				// The fourth argument is true only for a non-empty property list; a null or empty
				// array gives false.
				FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, (null != propertyList && 0 != propertyList.length), null, null);
			}
			// Per-device results are merged into the caller's iterator using the same choice
			// between path and instance as each device iterator.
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
			// done() is reached with an open iterator only on success, because both catch branches
			// have already closed it.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
			

	}

	/**
	 * reference1 is StorageProcessorSystem
	 * Returns all the props required to search Reference1
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath opSCSIPE) {
		
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		
		// An endpoint's SystemName equals its processor system's Name, so the value is offered as
		// both Name and SystemName; a null path or missing key leaves the table empty.
		CIMProperty<?> cpSystemName = null != opSCSIPE ? opSCSIPE.getKey("SystemName") : null;
		String cvSystemName = null != cpSystemName ? (String)cpSystemName.getValue() : null;
		
		if (null != cvSystemName) {
			hTable.put("Name", cvSystemName); //StorageProcessorSystem's Name == SCSIPE's SystemName
			hTable.put("SystemName", cvSystemName);
		}
		return hTable;
	}

	/**
	 * reference2 is ScsiProtocolEndpoint (PartComponent)
	 * Return all the props to search reference2
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath opStorageProcessorSystem) {
		
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		
		// Endpoints are searched by SystemName alone, taken from the processor system's Name key;
		// the table is empty when the path or key is absent.
		CIMProperty<?> cpName = null != opStorageProcessorSystem ? opStorageProcessorSystem.getKey("Name") : null;
		String cvName = null != cpName ? (String) cpName.getValue() : null;
		
		if (null != cvName) {
			hTable.put("SystemName", cvName);
		}
		
		return hTable;
	}

}
