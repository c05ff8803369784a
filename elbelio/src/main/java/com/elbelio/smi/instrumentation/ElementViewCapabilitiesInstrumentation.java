/*
 * Answers CIM association requests that link a storage system to its view capabilities, with the
 * storage system as ManagedElement and the view capabilities as Capabilities. Each entry point
 * checks which end the given object path names. From the storage system end, the work goes to the
 * ViewCapabilities instrumentation's enumerate, filtered by SystemName, and that call often takes
 * over the caller's iterator. From the capabilities end, the device is found through InstanceID
 * and one result is added directly. Whichever method ends up holding the iterator finishes it. On
 * failure the error is set on the iterator, the iterator is closed and the error is rethrown, with
 * non-WBEM errors wrapped as CIM_ERR_FAILED.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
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
 * Association between a HITACHI_StorageSystem (ManagedElement) and the HITACHI_ViewCapabilities
 * (Capabilities) whose SystemName equals its storage system name.
 */
public class ElementViewCapabilitiesInstrumentation extends BaseAssocInstrumentation {

	protected ElementViewCapabilitiesInstrumentation() {
		// Reference 1 is the StorageSystem end and reference 2 the ViewCapabilities end. Each
		// end's instrumentation is looked up by its fully qualified class name.
		super(
				"HITACHI_ElementViewCapabilities",
				"HITACHI_StorageSystem",
				"ManagedElement",
				BaseInstrumentation
					.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_ViewCapabilities",
				"Capabilities",
				BaseInstrumentation
					.getInstrumentationInstance("com.elbelio.smi.instrumentation.ViewCapabilitiesInstrumentation"));
		}

	/**
	 * Returns the objects at the far end, not association objects: ViewCapabilities for a
	 * StorageSystem path, or the single StorageSystem for a ViewCapabilities path.
	 */
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		
		try {
			boolean needToCloseIter = true;

			// A null assocName or another association name adds nothing and skips to the done call
			// below.
			if (null != assocName
					&& "HITACHI_ElementViewCapabilities"
							.equalsIgnoreCase(assocName.getObjectName())) {
				// Role names are literals here rather than the reference property getters, so they
				// must stay in step with the constructor arguments.
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase("ManagedElement"))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase("Capabilities"))) {
					if (getReference1Instrumentation()
							.instanceExists(objectName)) {
						// The StorageSystem path resolves to its device through the Name key.
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"Name");
						// get the ViewCapabilities information
						Hashtable<String, Object> expectedValues = createExpectedValues(device);
						
						// The caller's property list, filter and isObjectPath are passed on, and
						// refInfo is null, so the results are plain ViewCapabilities objects
						// restricted to this device's SystemName.
						getReference2Instrumentation().enumerate(iter,
								objectName, false, includeClassOrigin,
								propertyList, filterQueryLanguage, filterQuery, continueOnError,
								isObjectPath, expectedValues, null);
						// The ViewCapabilities enumerate now owns the caller's iterator, so it is
						// not finished here.
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase("Capabilities"))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase("ManagedElement"))) {
					if (getReference2Instrumentation().instanceExists(
							objectName)) {
						// On the capabilities end the device is resolved through the InstanceID
						// key.
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"InstanceID");

						// isObjectPath decides whether the StorageSystem path or its full
						// instance, limited to propertyList, is added.
						if (isObjectPath) {
							iter.add(getReference1Instrumentation()
									.generateObjectPath(objectName,
											device.getRMIObject()));
						} else {
							iter.add(getReference1Instrumentation()
									.generateInstance(objectName, false, includeClassOrigin, propertyList,
											device.getRMIObject()));
						}
					}
				}
			}

			// Reached with nothing added when the association, role or instance does not match,
			// giving an empty, finished result.
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// The failure is recorded on the iterator before it is closed, so a consumer sees the
			// error as well as the caller.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			// Any other throwable becomes CIM_ERR_FAILED, with its toString as the message and the
			// original kept as the cause.
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

	/**
	 * Filter for the ViewCapabilities enumerate: only capabilities whose SystemName equals the
	 * device's storage system name are expected back.
	 */
	private Hashtable<String, Object> createExpectedValues(RMIObjectMapping device) throws WBEMException{
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		String cpn = "SystemName";
		
		ret.put(cpn  , device.getStorageSystemName());
		
		return ret;
	}
	
	/**
	 * Lists every association across every known device. expectedValues and refInfo from the
	 * caller are not consulted.
	 */
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

		try {
			// get all devices
			Collection<RMIObjectMapping> devices = RMIObjectMapping
					.getAllRMIObjectMappings();
			// Each device's capabilities go into their own iterator; they are merged into the
			// caller's iterator, which is then finished, also when there is no device.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices) {
				CustomCloseableIterator<?> deviceIter;
				// The per-device iterator's element type follows isObjectPath, so its contents
				// match what the caller's iterator receives.
				if (isObjectPath) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				CIMObjectPath opStorageSystem = getReference1Instrumentation()
						.generateObjectPath(op, device.getRMIObject());

				// A keyless ViewCapabilities class path on the same scheme, host, port and
				// namespace as op, used only to scope the nested enumeration.
				CIMObjectPath opViewCaps = new CIMObjectPath(
						op.getScheme(), 
						op.getHost(),
						op.getPort(),
						op.getNamespace(), 
						"HITACHI_ViewCapabilities", null);
				// the ViewCapabilities enumeration builds the associations and finishes the device iterator
				ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "ManagedElement", "Capabilities", 
						localOnly, includeClassOrigin, propertyList, isObjectPath, this);
				
				// The nested call gets an empty property list and isObjectPath true. The caller's
				// localOnly, includeClassOrigin, propertyList and isObjectPath travel in
				// newRefInfo instead.
				getReference2Instrumentation().enumerate(deviceIter,
						opViewCaps, false, true, new String[] {} /*propertyList*/,
						null /* filterQueryLanguage */,
						null /* filterQuery */, 
						continueOnError, true, 
						createExpectedValues(device), newRefInfo);
			}
			ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
			// done is skipped when the iterator is already closed by the time the merge returns.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

	/**
	 * Unlike assocEnumerate, yields association objects that hold both references. resultRole is
	 * not a parameter, so only role narrows the match.
	 */
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, 
			String role, boolean includeClassOrigin, String[] propertyList, 
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		
		try {
			boolean needToCloseIter = true;
			if (null != assocName
					&& "HITACHI_ElementViewCapabilities"
							.equalsIgnoreCase(assocName.getObjectName())) {
				// The existence check is part of this condition. A StorageSystem path with no
				// instance fails here, also fails the ViewCapabilities test below, and ends as an
				// empty, finished result.
				if (objectName.getObjectName().equalsIgnoreCase(
						"HITACHI_StorageSystem")
						&& (null == role || role
								.equalsIgnoreCase("ManagedElement"))
						&& getReference1Instrumentation().instanceExists(objectName)){
					// Resolved through Name, matching the StorageSystem key used in
					// assocEnumerate.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Name");
					
			    	CIMObjectPath opViewCaps = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
					objectName.getPort(), objectName.getNamespace(),						
					"HITACHI_ViewCapabilities", null);
					
			    	// Copy of the caller's StorageSystem path, keys included, used as the
			    	// ManagedElement reference.
			    	CIMObjectPath opStorageSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
			    			objectName.getPort(), objectName.getNamespace(), 
			    			objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
			    	
			    	// localOnly is fixed to false here, whereas enumerate forwards its own
			    	// localOnly.
			    	ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "ManagedElement", "Capabilities", 
							false, includeClassOrigin, propertyList, isObjectPath, this);
					getReference2Instrumentation().enumerate(iter,
							opViewCaps, false, true, new String[] {} ,
							null, null, continueOnError, true,
							createExpectedValues(device), newRefInfo);
					
					// done is left to the ViewCapabilities enumerate, which received the caller's
					// iterator.
					needToCloseIter = false;
				} else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_ViewCapabilities") 
						&& (null == role || role
								.equalsIgnoreCase("Capabilities"))) {   	
					
					// A ViewCapabilities path with no instance adds nothing, and the iterator is
					// still finished below.
					if (getReference2Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						
						// The StorageSystem reference is rebuilt from the device rather than taken
						// from any request key.
						CIMObjectPath opStorageSystem = getReference1Instrumentation()
								.generateObjectPath(objectName,
										device.getRMIObject());
						CIMObjectPath opViewCaps = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
								objectName.getPort(), objectName.getNamespace(), 
								objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

						if (isObjectPath) {
							// The same ViewCapabilities path serves as both the base path and the
							// Capabilities reference.
							iter.add(generateObjectPath(opViewCaps,
									opStorageSystem, opViewCaps));
						} else {
							// The two trailing arguments are the ManagedElement and Capabilities
							// reference paths, in that order.
							iter.add(generateInstance(opViewCaps, false, includeClassOrigin, propertyList,											
										opStorageSystem, opViewCaps));
						}						
					}

				}
			}

			// Finished here in every case except the StorageSystem branch, whose iterator went to
			// the ViewCapabilities enumerate.
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}
}
