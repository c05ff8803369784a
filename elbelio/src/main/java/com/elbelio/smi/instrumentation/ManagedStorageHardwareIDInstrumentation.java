/*
 * Serves the HITACHI_ManagedStorageHardwareID association, which links a
 * HITACHI_StorageHardwareIDManagementService (reference 1, role Antecedent) to the
 * HITACHI_StorageHardwareID entries (reference 2, role Dependent) of the same storage system. A
 * walk that starts from the service side is delegated to the hardware ID instrumentation's
 * enumerate. That call is narrowed by the service path's SystemName and, for reference listings,
 * gets a ReferenceInfo describing the association. A walk that starts from the hardware ID side
 * resolves the managed device from InstanceID and builds the single service-side result here. Each
 * enumerating method records any failure on the iterator, closes it and rethrows it as a
 * WBEMException.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Holds no state of its own; the class names, role names and both endpoint instrumentations are
 * fixed by the constructor and read back through the getReference1 and getReference2 accessors.
 */
public class ManagedStorageHardwareIDInstrumentation extends
		BaseAssocInstrumentation {

	/**
	 * The endpoint instrumentations are looked up by fully qualified class name string, so
	 * renaming either class breaks this lookup.
	 */
	protected ManagedStorageHardwareIDInstrumentation() {
		super("HITACHI_ManagedStorageHardwareID",
				"HITACHI_StorageHardwareIDManagementService",
				"Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDManagementServiceInstrumentation"),
				"HITACHI_StorageHardwareID",
				"Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation"));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			// Stays true unless the work is handed to the hardware ID enumerate, which then owns
			// finishing the iterator; otherwise the iterator is completed below, empty when
			// nothing matched.
			boolean closeIter = true;
			// Requests that name another association class, or none, fall through to an empty,
			// completed result.
			if (null != assocName
					&& "HITACHI_ManagedStorageHardwareID".equalsIgnoreCase(assocName.getObjectName())) {
				// Service-side walk: the object must be a management service, and any given role
				// and resultRole must name Antecedent and Dependent; a null role or resultRole
				// matches either.
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference2PropertyName()))) {
					// A service path that names no existing instance yields an empty result rather
					// than an error.
					if (getReference1Instrumentation().instanceExists(
							objectName)) {
						closeIter = false;
						// Passes the service's SystemName as the expected values and forces
						// localOnly to false.
						getReference2Instrumentation().enumerate(
								iter,
								objectName,
								false,
								includeClassOrigin,
								propertyList,
								filterQueryLanguage,
								filterQuery,
								continueOnError,
								isObjectPath,
								getReference2SearchProperties(objectName), null);
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference1PropertyName()))) {

					// Hardware-ID-side walk: the owning device is found from the hardware ID's
					// InstanceID key, and its management service is returned as a path or a full
					// instance depending on isObjectPath.
					if (getReference2Instrumentation().instanceExists(
							objectName)) {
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

			// Skipped for a delegated walk and when the iterator is already closed, so done is
			// called at most once here.
			if (closeIter && null != iter && !iter.isClosed()) {
				iter.done();
			}

		} catch (WBEMException we) {
			// Records the error on the iterator for its consumer and closes it before the
			// exception is rethrown.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other failure, such as a runtime exception from a lookup, is wrapped as
			// CIM_ERR_FAILED with the original as its cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Lists every instance of the association: for each managed device, the matching hardware IDs
	 * are enumerated with a ReferenceInfo built around that device's service path.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

		Collection<RMIObjectMapping> devices = RMIObjectMapping
				.getAllRMIObjectMappings();

		try {
			// With no devices no delegate runs, so the iterator must be finished here; otherwise
			// finishing it is left to the delegated enumerate calls.
			if (devices.isEmpty() && null != iter) {
				iter.done();
			}
			for (RMIObjectMapping device : devices) {
				CIMObjectPath opStorageHardwareIDManagementService = getReference1Instrumentation()
						.generateObjectPath(op, device.getRMIObject());
				// A keyless class path for the hardware ID class, on the caller's scheme, host,
				// port and namespace, is the enumeration target.
				CIMObjectPath opStorageHardwareID = new CIMObjectPath(
						op.getScheme(), op.getHost(), op.getPort(),
						op.getNamespace(), getReference2ClassName(), null);
				// Carries the caller's localOnly, includeClassOrigin, propertyList and
				// isObjectPath, because the delegate itself is called with isObjectPath true and
				// an empty property list.
				ReferenceInfo newRefInfo = new ReferenceInfo(
						opStorageHardwareIDManagementService, null,
						getReference1PropertyName(),
						getReference2PropertyName(), localOnly,
						includeClassOrigin, propertyList, isObjectPath, this);

				getReference2Instrumentation().enumerate(
						iter,
						opStorageHardwareID,
						false,
						true,
						new String[0],
						null,
						null,
						continueOnError,
						true,
						getReference2SearchProperties(opStorageHardwareIDManagementService),
						newRefInfo);
			}

		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		try {
			String cpnStorageHardwareIDManagementService = getReference1PropertyName();
			// A reference key whose value is not an object path throws ClassCastException, which
			// is reported as CIM_ERR_FAILED.
			CIMObjectPath opStorageHardwareIDManagementService = (null != op
					.getKey(cpnStorageHardwareIDManagementService) ? ((CIMObjectPath) op
					.getKey(cpnStorageHardwareIDManagementService).getValue())
					: null);

			String cpnStorageHardwareID = getReference2PropertyName();
			CIMObjectPath opStorageHardwareID = (null != op
					.getKey(cpnStorageHardwareID) ? ((CIMObjectPath) op.getKey(
					cpnStorageHardwareID).getValue()) : null);

			// A missing reference key, or a service that does not exist, ends in
			// CIM_ERR_NOT_FOUND.
			if (null != opStorageHardwareID
					&& null != opStorageHardwareIDManagementService
					&& getReference1Instrumentation().instanceExists(
							opStorageHardwareIDManagementService)) {
				// Unlike the enumerations, the device here is resolved through the service path's
				// SystemName key.
				RMIObjectMapping device = ProviderLibs
						.getManagedDeviceFromObjectPath(
								opStorageHardwareIDManagementService,
								"SystemName");
				String sysNameStorageHardwareIDManagementService = (null != opStorageHardwareIDManagementService
						.getKey("SystemName") && null != opStorageHardwareIDManagementService
						.getKey("SystemName")
						.getValue() ? (String) opStorageHardwareIDManagementService
						.getKey("SystemName")
						.getValue() : null);
				String shiInstName = (null != opStorageHardwareID
						.getKey("InstanceID") && null != opStorageHardwareID
						.getKey("InstanceID")
						.getValue() ? (String) opStorageHardwareID.getKey(
						"InstanceID").getValue()
						: null);

				// The system part of the hardware ID is derived from its InstanceID with the ID
				// separator; the pair is linked only when this equals both the service's
				// SystemName and the device's storage system name.
				String sysNameStorageHardwareID = ProviderLibs
						.getAllButEndString(shiInstName,
								ProviderConstants.ID_SEPERATOR_AS_CHAR);

				if (null != sysNameStorageHardwareIDManagementService
						&& null != sysNameStorageHardwareID
						&& sysNameStorageHardwareIDManagementService
								.equals(sysNameStorageHardwareID)
						&& sysNameStorageHardwareIDManagementService.equals(device.getStorageSystemName())) {
					// Fetching the hardware ID instance checks that it exists (a missing one
					// throws from this call) and supplies its full object path, which replaces the
					// caller's reference; the instance itself is then dropped.
					CIMInstance ci = getReference2Instrumentation().getInstance(
							opStorageHardwareID, false, false, new String[0]);
					opStorageHardwareID = ci.getObjectPath();
					ci = null;
					// The service path is likewise regenerated from the device, so both references
					// in the result come from their own instrumentations.
					opStorageHardwareIDManagementService = getReference1Instrumentation()
							.generateObjectPath(
									opStorageHardwareIDManagementService,
									(device.getRMIObject()));

					return generateInstance(op, localOnly, includeClassOrigin,
							propertyList,
							opStorageHardwareIDManagementService,
							opStorageHardwareID);
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}

		// Reached whenever any check above fails.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath opRef1) {
		// Yields at most one entry, SystemName, from the reference 1 path; an absent or null key
		// gives an empty table, and the null check matters because Hashtable rejects null values.
		Hashtable<String, Object> ret = new Hashtable<String, Object>();

		CIMProperty<?> cpSysName = opRef1
				.getKey("SystemName");
		if (null != cpSysName) {
			String sysName = (String) cpSysName.getValue();
			if (null != sysName) {
				ret.put("SystemName", sysName);
			}
		}

		return ret;
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try {
			// Other association names produce an empty, completed result.
			if (null != assocName
					&& "HITACHI_ManagedStorageHardwareID".equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))) {
					if (getReference1Instrumentation().instanceExists(
							objectName)) {
						// Service side: the target is a keyless hardware ID class path, and the
						// ReferenceInfo is anchored on a copy of objectName with its keys and
						// schema.
						CIMObjectPath opStorageHardwareID = new CIMObjectPath(
								objectName.getScheme(), objectName.getHost(),
								objectName.getPort(), objectName.getNamespace(),
								getReference2ClassName(), null);
						CIMObjectPath opStorageHardwareIDManagementService = new CIMObjectPath(
								objectName.getScheme(), objectName.getHost(),
								objectName.getPort(), objectName.getNamespace(),
								objectName.getObjectName(), objectName.getKeys(),
								objectName.getXmlSchemaName());
						
						ReferenceInfo newRefInfo = new ReferenceInfo(
								opStorageHardwareIDManagementService, null,
								getReference1PropertyName(),
								getReference2PropertyName(), false,
								includeClassOrigin, propertyList, isObjectPath,
								this);
						
						Hashtable<String, Object> expectedValues = getReference2SearchProperties(objectName);
						
						getReference2Instrumentation().enumerate(iter,
							opStorageHardwareID, false, true, new String[0],
							null, null, continueOnError, true,
							expectedValues, newRefInfo);
						return;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))) {
					
					if (getReference2Instrumentation().instanceExists(
							objectName)) {
						// Hardware ID side: the device is found from InstanceID, its service path
						// is generated, and one association result is built from that path and a
						// copy of objectName.
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"InstanceID");

						CIMObjectPath opStorageHardwareIDManagementService = getReference1Instrumentation()
								.generateObjectPath(objectName,
										(device.getRMIObject()));
						CIMObjectPath opStorageHardwareID = new CIMObjectPath(
								objectName.getScheme(), objectName.getHost(),
								objectName.getPort(), objectName.getNamespace(),
								objectName.getObjectName(), objectName.getKeys(),
								objectName.getXmlSchemaName());

						if (isObjectPath) {
							iter.add(generateObjectPath(objectName,
									opStorageHardwareIDManagementService,
									opStorageHardwareID));
						} else {
							iter.add(generateInstance(objectName, false,
									includeClassOrigin, propertyList,
									opStorageHardwareIDManagementService,
									opStorageHardwareID));
						}
					}
				}
			}
			// The service branch leaves done() to the delegated enumerate; every other request
			// ends here, a non-matching one with no result.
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
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
