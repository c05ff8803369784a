/*
 * Enumerates the association between storage processor systems and SCSI protocol controllers on
 * every managed device, and supplies the key lookups used to walk it from either end. enumerate
 * gives each device its own result iterator and a CallbackHandler, passes that callback to
 * PortandHostGroupInfo for the device, and then merges the per-device iterators into the caller's
 * iterator. For each port and host group entry, the callback builds two paths: the processor
 * system path from the controller's CHAInfo, and the controller path from the entry. It then emits
 * the association path or instance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * StorageProcessorSystemDeviceSCSIPC instrumentation class
 */
public class StorageProcessorSystemDeviceSCSIPCInstrumentation extends BaseAssocInstrumentation  {
	
	/**
	 * Constructor
	 */
	protected StorageProcessorSystemDeviceSCSIPCInstrumentation() {
		super("HITACHI_StorageProcessorSystemDeviceSCSIPC", 
				"HITACHI_StorageProcessorSystem",
				"GroupComponent", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"), 
				"HITACHI_SCSIProtocolController",
				"PartComponent", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"));
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			// Each device's results are gathered in an iterator of its own, and
			// processMultipleIterators merges them at the end.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			
			try {
				for (RMIObjectMapping device : devices) {
					
					CustomCloseableIterator<?> deviceIter;
					// The element type depends on refInfo as well as isObjectPath, so it may not
					// match isObjectPath alone.
					if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
						deviceIter = new CustomCloseableIterator<CIMObjectPath>();
					} else {
						deviceIter = new CustomCloseableIterator<CIMInstance>();
					}
					iterList.add(deviceIter);

					// The expected system name and device ID are both null, so the callback
					// filters nothing and emits every entry of every device.
					CallbackHandler<PortandHostGroupInfo> callback = new CallbackHandler<PortandHostGroupInfo>(deviceIter,
							isObjectPath, refInfo, op, localOnly,
							includeClassOrigin, propertyList, null, null);
					PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, device.getStorageSystemName(), false, continueOnError);
				}
				ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
				
			} catch (WBEMException we) {
				// The error is stored on the iterator before it is closed so that its consumer
				// sees the failure; the exception is still rethrown.
				if (null != iter) {
					iter.setException(we);
					iter.close();
				}
				throw we;
			} catch (Throwable th) {
				// Any other failure, including runtime errors, is wrapped as CIM_ERR_FAILED with
				// the cause kept.
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				if (null != iter) {
					iter.setException(we);
					iter.close();
				}
				throw we;
			} finally {
				// Only the success path reaches done() with an open iterator, because both catch
				// branches have already closed it.
				if (null != iter && !iter.isClosed()) {
					iter.done();
				}
			}
	}

	/**
	 * Class to handle Callbacks
	 *
	 * @param <E>
	 */
	private class CallbackHandler<E extends PortandHostGroupInfo> extends IteratorCallbackIMPL<E> {

		/**
		 * When non-null, these limit output to entries whose composed device ID or system name
		 * matches, ignoring case.
		 */
		String expDeviceID = null;
		private String expSysName = null;

		protected CallbackHandler(CustomCloseableIterator<?> iter,
				boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
				boolean localOnly, boolean includeClassOrigin,
				String[] propertyList, String expSysName, String expDeviceID) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin,
					propertyList);
			this.expSysName = expSysName;
			this.expDeviceID = expDeviceID;
		}

		@Override
		public boolean returnItem(E item) {

			boolean ret = true;
			// A closed iterator, closed by the consumer or by an earlier failure, makes this
			// return false to stop delivery.
			if(!mIter.isClosed()) {

				try {

					PortandHostGroupInfo phgi = item;
					// For example, port "1A" with host group "5" gives device ID "1A.5", and
					// system "S1" with controller 3 gives "S1.3".
					String spcDeviceID = phgi.getPortID() + "." + phgi.getHostgroupID();
					String spcSysName = phgi.getSystemName() + "."
							+ phgi.getCtrlID(); // StorageProcessorSystem key
												// Name suffix

					if (null != expDeviceID && !expDeviceID.equalsIgnoreCase(spcDeviceID)) {
						// A skipped entry still returns true so that enumeration goes on.
						return ret;
					}

					if (null != expSysName && !expSysName.equalsIgnoreCase(spcSysName)) {
						return ret;
					}
					
					// The serial number leads back to the device mapping, whose RMI object is
					// needed to look up the CHAInfo of the entry's controller.
					RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(phgi.getSerialNumber());
					CHAInfo chaInfo = CHAInfo.find(phgi.getCtrlID(), device.getRMIObject());
					device = null;
					
					//get storage processor system object path
					CIMObjectPath opStorageProcessorSystem = getReference1Instrumentation().generateObjectPath(mOP, chaInfo);
					chaInfo = null;
					
					//get SCSIPC object path
					CIMObjectPath opSCSIProtocolController = getReference2Instrumentation().generateObjectPath(mOP, phgi);
					
					if (mIsObjectPath) {
						mIter.add(generateObjectPath(mOP, opStorageProcessorSystem, opSCSIProtocolController));
						return ret;
					} else {
						mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, opStorageProcessorSystem, opSCSIProtocolController));
						return ret;
					}

				} catch (Throwable thrown) {
					// A failing entry closes the iterator instead of propagating; this call
					// returns true, and the next call returns false because the iterator is
					// closed.
					WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
				
			} else {
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * Return the search props for StorageProcessorSystem.
	 * Name is extracted from the SystemName key value of SCSIPC.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath opSCSIPC) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// For SCSIPC SystemName "ARRAY.2", the search becomes Name and ElementName "ARRAY.2". A
		// null path or missing key gives an empty table.
		String name = opSCSIPC !=null && opSCSIPC.getKey("SystemName")!=null ? (String) opSCSIPC.getKey("SystemName").getValue() : null;
		
		if (name != null) {
			hTable.put("Name", name);
			
			hTable.put("ElementName", name);
		}
		return hTable;
	}

	/**
	 * Return the search props for SCSIProtocolController, taken from the
	 * Name key value of StorageProcessorSystem.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath opStorageProcessorSystem) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// The processor system's Name is reused as both ElementName and SystemName for the
		// controller search; a null path or missing key gives an empty table.
		String sysName = opStorageProcessorSystem !=null && opStorageProcessorSystem.getKey("Name")!=null ? (String) opStorageProcessorSystem.getKey("Name").getValue() : null;
		if (sysName != null) {
			hTable.put("ElementName", sysName);
			hTable.put("SystemName", sysName);
		}
		return hTable;
	}

}
