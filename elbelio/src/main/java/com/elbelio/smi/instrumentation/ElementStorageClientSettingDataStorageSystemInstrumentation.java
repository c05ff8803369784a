/*
 * Implements a CIM association that links a storage system to the client setting data that belongs
 * to it, on top of BaseAssocInstrumentation. Reference 1 is the storage system end, with role
 * ManagedElement, and reference 2 is the setting data end, with role SettingData. assocEnumerate
 * and refEnumerate walk from one given endpoint to the other. enumerate pairs every managed
 * device's storage system path with the setting-data instances whose ElementName is that device's
 * storage system name. getInstance checks that both key references name the same storage system.
 * Results are added to a CustomCloseableIterator and finished with done(); on failure the
 * exception is recorded, the iterator is closed and the exception is rethrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class ElementStorageClientSettingDataStorageSystemInstrumentation extends
		BaseAssocInstrumentation {

	protected ElementStorageClientSettingDataStorageSystemInstrumentation() {
		super("HITACHI_ElementStorageClientSettingDataStorageSystem",
				"HITACHI_StorageSystem",
				"ManagedElement",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_StorageClientSettingData",
				"SettingData",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageClientSettingDataInstrumentation"));
	}

	/**
	 * Returns the far endpoints, not association objects. Starting from a storage system, it hands
	 * iter straight to the setting-data enumerate. Starting from setting data, it adds the single
	 * storage system path or instance, found through the device that the InstanceID key maps to.
	 */
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			// Cleared once iter has been handed to the reference 2 enumerate call, so done() is
			// not called a second time here.
			boolean needToCloseIter = true;

			// An unknown association name, an objectName of neither end class, or a
			// role/resultRole mismatch adds nothing, so the caller gets an empty but finished
			// iterator rather than an error.
			if (null != assocName
					&& "HITACHI_ElementStorageClientSettingDataStorageSystem"
							.equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference2PropertyName()))) {
					// get the StorageSystem Device Information
					if (getReference1Instrumentation()
							.instanceExists(objectName)) {
						// The device is looked up from the storage system's Name key; its storage
						// system name becomes the ElementName filter value.
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"Name");

						// get the ClientSettingData information
						getReference2Instrumentation().enumerate(iter,
								objectName, false, includeClassOrigin,
								propertyList, filterQueryLanguage, filterQuery,
								continueOnError, isObjectPath,
								createExpectedValues(device), null);
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference1PropertyName()))) {
					if (getReference2Instrumentation().instanceExists(
							objectName)) {
						// On this end the device is located from the setting data's InstanceID key
						// instead of Name.
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"InstanceID");

						if (isObjectPath) {
							iter.add(getReference1Instrumentation()
									.generateObjectPath(objectName,
											device.getRMIObject()));
						} else {
							iter.add(getReference1Instrumentation()
									.generateInstance(objectName, false,
											includeClassOrigin, propertyList,
											device.getRMIObject()));
						}
					}
				}
			}

			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// The consumer of iter must see the failure, so the exception is attached and the
			// iterator closed before rethrowing.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			// Any non-WBEM failure is wrapped as CIM_ERR_FAILED with the original throwable kept
			// as the cause.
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
	 * Builds the single-entry map passed as expectedValues to the setting-data enumerate, keyed by
	 * ElementName with the device's storage system name.
	 */
	private Hashtable<String, Object> createExpectedValues(RMIObjectMapping device) throws WBEMException{
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		
		ret.put("ElementName"  , device.getStorageSystemName());
		
		return ret;
	}
	
	/**
	 * The expectedValues and refInfo arguments are not used. An empty device collection produces
	 * an empty, finished iterator.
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
			for (RMIObjectMapping device : devices) {
				CIMObjectPath opStorageSystem = getReference1Instrumentation()
						.generateObjectPath(op, device.getRMIObject());

				// Null keys give a class-level path in the same scheme, host, port and namespace
				// as op, so the setting-data enumerate covers the whole class rather than one
				// instance.
				CIMObjectPath opStorageClientSettingData = new CIMObjectPath(
						op.getScheme(), 
						op.getHost(),
						op.getPort(),
						op.getNamespace(), 
						getReference2ClassName(), null);
				CustomCloseableIterator<CIMInstance> instIter = new CustomCloseableIterator<CIMInstance>();

				// Only ClientTypes is requested because generateInstance needs nothing else from
				// the setting data. isObjectPath is false here so that full instances come back.
				getReference2Instrumentation().enumerate(instIter,
						opStorageClientSettingData, false, false, new String[] {"ClientTypes"} /*propertyList*/,
						null /* filterQueryLanguage */,
						null /* filterQuery */, 
						continueOnError, false, createExpectedValues(device), null);

				CIMInstance instStorageClientSetttingData = null;
				while (instIter.hasNext()) {
					instStorageClientSetttingData = instIter.next();
					// Null entries from the local iterator are skipped rather than turned into
					// associations.
					if (null != instStorageClientSetttingData) {
						if (isObjectPath) {
							// Use the opStorageSystem to generate the Assoc
							// ObjectPath
							iter.add(generateObjectPath(op,
									opStorageSystem, instStorageClientSetttingData.getObjectPath()));
						} else {
							iter.add(generateInstance(
									op, localOnly, includeClassOrigin, propertyList,
									opStorageSystem,
									instStorageClientSetttingData));
						}
					}
				}
			}

			if (null != iter) {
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
	 * The varargs are expected as exactly (storage system path, setting-data instance) in that
	 * order. The two keys are copied from the association path, and IsCurrent is always set to
	 * UINT16_ZED. localOnly and includeClassOrigin do not affect the result.
	 */
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object ... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class<?>[] { CIMObjectPath.class, CIMInstance.class }, o, "HITACHI_ElementStorageClientSettingDataStorageSystem");
		
		CIMObjectPath opStorageSystem = (CIMObjectPath)o[0];
		CIMInstance instStorageClientSettingData = (CIMInstance)o[1];
		
		CIMObjectPath opAssoc = generateObjectPath(op, opStorageSystem, instStorageClientSettingData.getObjectPath());
		
		CIMProperty<?> key1 = opAssoc.getKey(getReference1PropertyName());
		CIMProperty<?> key2 = opAssoc.getKey(getReference2PropertyName());
		
		UnsignedInteger16[] clientTypes = (null != instStorageClientSettingData.getPropertyValue("ClientTypes")) ?
							(UnsignedInteger16[])instStorageClientSettingData.getPropertyValue("ClientTypes") :
							null;
		
		// IsDefault is 1 when ClientTypes contains 2 and 2 otherwise. For example, ClientTypes {2,
		// 3} gives 1 and {3} gives 2.
		int isDefault = (ProviderLibs.valueExist(clientTypes, 2)) ? 1 : 2;
						
		CIMProperty<?>[] props = new CIMProperty[] {
				key1,
				key2,
				new CIMProperty<UnsignedInteger16>("IsDefault", CIMDataType.UINT16_T, (isDefault == 1) ? ProviderConstants.UINT16_ONE : ProviderConstants.UINT16_TWO, false),
				new CIMProperty<UnsignedInteger16>("IsCurrent", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false)
				};
		
		// propList trims the four built properties down to the ones the caller asked for.
		return new CIMInstance(opAssoc, props).filterProperties(propList);
	}

	/**
	 * Resolves an association path only when both reference keys are present and consistent;
	 * otherwise it throws CIM_ERR_NOT_FOUND with the path as the message.
	 */
	public CIMInstance getInstance(CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		try {
			String cpnStorageSystem = getReference1PropertyName();
			@SuppressWarnings("unchecked")
			CIMObjectPath opStorageSystem = (op.getKey(cpnStorageSystem) != null) ? (CIMObjectPath) op.getKey(cpnStorageSystem)
					.getValue()
					: null;

			String cpnStorageClientSettingData = getReference2PropertyName();
			@SuppressWarnings("unchecked")
			CIMObjectPath opStorageClientSettingData = (op.getKey(cpnStorageClientSettingData) != null) ? (CIMObjectPath) op.getKey(cpnStorageClientSettingData).getValue() : null;

			if (null != opStorageClientSettingData && null != opStorageSystem) {
				String nameStorageSystem = (opStorageSystem.getKey("Name") != null && opStorageSystem.getKey("Name").getValue() != null) ? (String) opStorageSystem.getKey("Name").getValue() : null;					

				String instIDStorageClientSettingData = (opStorageClientSettingData.getKey("InstanceID") != null && opStorageClientSettingData.getKey("InstanceID").getValue() != null) ? (String)opStorageClientSettingData.getKey("InstanceID").getValue() : null;					
				// The string derived here from the InstanceID and ID_SEPERATOR_AS_CHAR must equal
				// the storage system Name for the pair to be accepted.
				String ssNameStorageClientSettingData = ProviderLibs.getAllButEndString(instIDStorageClientSettingData, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				
				if (null != nameStorageSystem && null != instIDStorageClientSettingData) {
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
					// Both checks are needed: the setting data must name this storage system, and
					// the device found by Name must report that same storage system name. For
					// example, if Name is "SS1", both the derived InstanceID string and
					// device.getStorageSystemName() must be "SS1".
					if (nameStorageSystem.equals(ssNameStorageClientSettingData) && nameStorageSystem.equals(device.getStorageSystemName())) {
						// It is fetched with a null property list so that ClientTypes is available
						// for IsDefault.
						CIMInstance instStorageClientSettingData = getReference2Instrumentation().getInstance(opStorageClientSettingData, false, false, null);
						return generateInstance(op, localOnly, includeClassOrigin, propertyList,
											opStorageSystem,
											instStorageClientSettingData);
					}
				}
			}
				
			// Reached when a key is missing, a key value is null, or a name comparison fails.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

		} catch (WBEMException we) {
			// A WBEMException is rethrown unchanged so that NOT_FOUND keeps its code; any other
			// throwable becomes CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}
	}

	/**
	 * Unlike assocEnumerate, this returns the association objects (paths or instances) that
	 * reference objectName, so both ends are always needed to build each result.
	 */
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			if (null != assocName
					&& "HITACHI_ElementStorageClientSettingDataStorageSystem"
							.equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))) {
					if (getReference1Instrumentation()
							.instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"Name");
						CIMObjectPath opStorageSystem = getReference1Instrumentation()
								.generateObjectPath(objectName,
										device.getRMIObject());

						// The same per-device pattern as enumerate, limited to the single device
						// named by objectName.
						CIMObjectPath opStorageClientSettingData = new CIMObjectPath(
								objectName.getScheme(), 
								objectName.getHost(),
								objectName.getPort(),
								objectName.getNamespace(), 
								getReference2ClassName(), null);

						CustomCloseableIterator<CIMInstance> instIter = new CustomCloseableIterator<CIMInstance>();
						getReference2Instrumentation().enumerate(instIter,
								opStorageClientSettingData, false, false, new String[] {"ClientTypes"} /*propertyList*/,
								null /* filterQueryLanguage */,
								null /* filterQuery */, 
								continueOnError, false, createExpectedValues(device), null);

						CIMInstance instStorageClientSetttingData = null;
						while (instIter.hasNext()) {
							instStorageClientSetttingData = instIter.next();
							if (isObjectPath) {
								// Use the opStorageSystem to generate the Assoc ObjectPath 
								iter.add(generateObjectPath(objectName,
										opStorageSystem, instStorageClientSetttingData.getObjectPath()));
							} else {
								iter.add(generateInstance(
										objectName, false, includeClassOrigin, propertyList,
										opStorageSystem,
										instStorageClientSetttingData));
							}
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))) {

					// The full setting-data instance is fetched first, so a path that does not
					// resolve makes the call fail through the catch blocks below.
					CIMInstance instStorageClientSettingData = getReference2Instrumentation().getInstance(objectName, false, false, null);
					
					RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									"InstanceID");
					CIMObjectPath opStorageSystem = getReference1Instrumentation()
							.generateObjectPath(objectName,
									device.getRMIObject());

					if (isObjectPath) {
						iter.add(generateObjectPath(objectName,
								opStorageSystem, instStorageClientSettingData.getObjectPath()));
					} else {
						iter.add(generateInstance(
								objectName, false, includeClassOrigin, propertyList,
								opStorageSystem,
								instStorageClientSettingData));
					}
				}
			}

			// done() is called even when nothing matched, so an unknown association or role yields
			// an empty result.
			if (null != iter) {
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
