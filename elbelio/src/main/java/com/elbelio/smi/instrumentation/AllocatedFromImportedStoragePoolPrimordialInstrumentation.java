/*
 * Serves an association between imported primordial pools and storage pools. It lists every link,
 * finds the pools on one end from an object on the other end, and rebuilds a single link from its
 * two keys. Each path turns a primordial-pool InstanceID into a SystemName filter and enumerates
 * the storage-pool provider with that filter. It keeps only pools whose ConsistsOf equals the
 * constant for 2, then emits either an object path or an instance whose SpaceConsumed is copied
 * from the pool's TotalManagedSpace. Results go into a caller-supplied iterator: done() is called
 * on success, and on failure setException() and close() are called before the exception is
 * rethrown.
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
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Pairs the primordial-pool instrumentation (reference 1) with the storage-pool instrumentation
 * (reference 2) and filters the pools they produce down to the ConsistsOf subset.
 */
public class AllocatedFromImportedStoragePoolPrimordialInstrumentation
		extends BaseAssocInstrumentation {

	/**
	 * Reference 1 is the imported primordial pool in the Antecedent role and reference 2 is the
	 * storage pool in the Dependent role; both collaborators are looked up by class name when the
	 * instance is constructed.
	 */
	protected AllocatedFromImportedStoragePoolPrimordialInstrumentation() {
		super("HITACHI_AllocatedFromImportedStoragePoolPrimordial",
				"HITACHI_ImportedStoragePoolPrimordial", "Antecedent",
				BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.ImportedStoragePoolPrimordialInstrumentation"),
				"HITACHI_StoragePool", "Dependent",
				BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.StoragePoolInstrumentation"));
	}

	/**
	 * Resolves the far end of the association from objectName; a role or resultRole that does not
	 * match either direction, or an unknown association class, leaves the iterator empty but still
	 * marks it done.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			boolean shouldTestInst) throws WBEMException {

		try {
			// if wrong class, simply return the iterator without any results
			if ((null != assocName)
					&& "HITACHI_AllocatedFromImportedStoragePoolPrimordial"
							.equalsIgnoreCase(assocName.getObjectName())) {
				// Direction is picked by the source object's class; role must name the source's
				// property and resultRole the target's, and a null role or resultRole matches
				// anything.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& ((null == role) || role.equalsIgnoreCase(getReference1PropertyName()))
						&& ((null == resultRole) || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
					// firstly try to retrieve this instance
					CIMInstance instImportedStoragePoolPrimordial = null;
					// A lookup failure is swallowed so that an unknown source object yields zero
					// results rather than an error.
					try {
						instImportedStoragePoolPrimordial = getReference1Instrumentation().getInstance(objectName, false,
								false, new String[] {});
					} catch (WBEMException we) {
						// unable to find the specified object
					}

					if (null != instImportedStoragePoolPrimordial) {
						// now enumerate the StoragePools of the system and keep only the external ones
						CIMObjectPath opStoragePool = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
								objectName.getPort(), objectName.getNamespace(), getReference2ClassName(), null);
						CustomCloseableIterator<CIMInstance> iterStoragePool = new CustomCloseableIterator<CIMInstance>();
						// The source path's InstanceID key becomes a SystemName filter, so only
						// pools of the same system are enumerated; with no InstanceID key the
						// table is empty and no filter is applied.
						Hashtable<String, Object> expectedVals = getReference1SearchProperties(objectName);

						// The pool provider is called with isObjectPath false, so each item
						// returned is a full instance whose ConsistsOf property can be tested
						// below.
						getReference2Instrumentation().enumerate(iterStoragePool, opStoragePool, false, false, null,
								null, null, false, false, expectedVals, null);

						while (iterStoragePool.hasNext()) {
							CIMInstance instStoragePool = iterStoragePool.next();
							// The filter is an equals check on the boxed value, so a pool with no
							// ConsistsOf value is skipped rather than failing.
							if (ProviderConstants.UINT16_TWO.equals(instStoragePool
									.getPropertyValue("ConsistsOf"))) {
								if (isObjectPath) {
									iter.add(instStoragePool.getObjectPath());
								} else {
									// In this direction the associated storage pool itself is
									// returned, not the association object.
									iter.add(instStoragePool.filterProperties(propertyList));
								}
							}
						}
					}

				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& ((null == role) || role.equalsIgnoreCase(getReference2PropertyName()))
						&& ((null == resultRole) || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {

					// firstly try to retrieve this instance
					CIMInstance instStoragePool = null;
					try {
						instStoragePool = getReference2Instrumentation().getInstance(objectName, false, false, null);
					} catch (WBEMException we) {
						// unable to find the specified object
					}

					// A pool that exists but has a different ConsistsOf value yields no
					// associator, matching the filter used in the other direction.
					if ((null != instStoragePool) && (ProviderConstants.UINT16_TWO
							.equals(instStoragePool.getPropertyValue("ConsistsOf")))) {

						// The managed device is recovered from the pool path's InstanceID key and
						// used to regenerate the single primordial pool that belongs to it.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(instStoragePool.getObjectPath(),
								"InstanceID");

						if (isObjectPath) {
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						} else {
							// The generated instance is built with propertyList and is filtered
							// again before it is added.
							CIMInstance instImportedStoragePoolPrimordial = getReference1Instrumentation()
									.generateInstance(objectName, false, includeClassOrigin, propertyList,
											device.getRMIObject());
							iter.add(instImportedStoragePoolPrimordial.filterProperties(propertyList));
						}
					}

				}
			}

			// done() signals the consumer that no more items will arrive; an iterator given as
			// null is tolerated.
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// The consumer is told of the failure through the iterator and the iterator is closed,
			// and the exception is also rethrown to the direct caller.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any non-WBEM failure, such as a ClassCastException or a NullPointerException, is
			// wrapped as CIM_ERR_FAILED with the cause kept.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Lists every association instance across all device mappings; the expectedValues and refInfo
	 * arguments are not consulted.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {

		// One primordial pool is assumed per device mapping; for example, two mappings with pools
		// whose ConsistsOf values are {2, 1, 2} and {1} produce two associations.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try {
			for (RMIObjectMapping device : devices) {

				// The primordial pool path is generated, not fetched, so its InstanceID key is
				// available for the SystemName filter without a lookup.
				CIMObjectPath opImportedStoragePoolPrimordial = getReference1Instrumentation()
						.generateObjectPath(objectName, device.getRMIObject());
				// first enumerate the associated Storage Pools
				CustomCloseableIterator<CIMInstance> iterStoragePool = new CustomCloseableIterator<CIMInstance>();

				// prepare the ObjectPath
				CIMObjectPath opStoragePool = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
						objectName.getPort(), objectName.getNamespace(), getReference2ClassName(), null);

				// prepare the filter parameters
				String spPropList[] = { "TotalManagedSpace", "ConsistsOf" };
				Hashtable<String, Object> expectedVals = getReference1SearchProperties(opImportedStoragePoolPrimordial);

				// Only TotalManagedSpace and ConsistsOf are requested, which are the only pool
				// properties read below and in generateInstance; the caller's filter query is
				// passed through to the pool provider.
				getReference2Instrumentation().enumerate(iterStoragePool, opStoragePool, false, includeClassOrigin,
						spPropList, filterQueryLanguage, filterQuery, continueOnError, false, expectedVals, null);

				while (iterStoragePool.hasNext()) {
					CIMInstance instStoragePool = iterStoragePool.next();
					// if the StoragePool is external, create the associated instance
					CIMProperty<?> cpConsistsOf = instStoragePool.getProperty("ConsistsOf");
					// A pool that lacks the ConsistsOf property is treated as not matching instead
					// of throwing.
					boolean isExternal = (null != cpConsistsOf)
							? ProviderConstants.UINT16_TWO.equals(cpConsistsOf.getValue()) : false;

					if (isExternal) {
						if (isObjectPath) {
							// Builds only the association path from the two reference paths, with
							// no instance properties.
							iter.add(generateObjectPath(objectName, opImportedStoragePoolPrimordial,
									instStoragePool.getObjectPath()));
						} else {
							iter.add(generateInstance(objectName, localOnly, includeClassOrigin, propertyList,
									opImportedStoragePoolPrimordial, instStoragePool));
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
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Expects args[0] to be the primordial pool path and args[1] to be the storage pool instance;
	 * anything shorter throws IllegalArgumentException, and wrong types fail the casts.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath objectName, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, Object... args) throws Exception {

		if ((null != args) && (args.length >= 2)) {
			CIMObjectPath primordialPool = (CIMObjectPath) args[0];
			CIMInstance instStoragePool = (CIMInstance) args[1];

			// build the object path of the association
			CIMObjectPath opAssoc = generateObjectPath(objectName, primordialPool, instStoragePool.getObjectPath());

			// assign the keys
			CIMProperty<?> key1 = opAssoc.getKey(getReference1PropertyName());
			// The two keys are taken back from the generated path so that the instance's key
			// properties match its object path exactly.
			CIMProperty<?> key2 = opAssoc.getKey(getReference2PropertyName());

			// SpaceConsumed is the TotalManagedSpace of the StoragePool
			UnsignedInteger64 value = null;
			// If the pool has no TotalManagedSpace property, SpaceConsumed is still added but with
			// a null value.
			if (null != instStoragePool) {
				CIMProperty<?> cpTotalManagedSpace = instStoragePool
						.getProperty("TotalManagedSpace");
				if (cpTotalManagedSpace != null) {
					value = (UnsignedInteger64) cpTotalManagedSpace.getValue();
				}
			}

			// The instance holds exactly three properties: the Antecedent and Dependent references
			// and SpaceConsumed as uint64.
			CIMProperty<?> property[] = new CIMProperty[] { key1, key2,
					new CIMProperty<>("SpaceConsumed", CIMDataType.UINT64_T, value, false) };

			// create the instance
			CIMInstance ci = new CIMInstance(opAssoc, property);

			// filter the required properties
			return ci.filterProperties(propertyList);

		}

		// Reached when args is null or has fewer than two elements.
		throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " "
				+ "HITACHI_AllocatedFromImportedStoragePoolPrimordial");
	}

	/**
	 * Rebuilds a single association from the two reference keys in opObjectName; a missing or
	 * unresolvable end, or a pool that fails the checks, ends in CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		try {
			// Extract reference1 instance
			String pnReference1 = getReference1PropertyName();
			CIMObjectPath opReference1;
			// A missing key gives a null path, which is passed on to the lookup; any WBEMException
			// from that lookup is swallowed, and the missing end is reported as not found.
			opReference1 = (opObjectName.getKey(pnReference1) != null)
					? (CIMObjectPath) opObjectName.getKey(pnReference1).getValue() : null;

			CIMInstance instReference1 = null;
			try {
				instReference1 = getReference1Instrumentation().getInstance(opReference1, false, true, null);
			} catch (WBEMException we) {
				// unable to find the specified instance
			}
	
			if (null != instReference1) {
				// Extract reference2 instance
				String pnReference2 = getReference2PropertyName();
				CIMObjectPath opReference2;
				opReference2 = (opObjectName.getKey(pnReference2) != null)
						? (CIMObjectPath) opObjectName.getKey(pnReference2).getValue() : null;
				
				CIMInstance instReference2 = null;
				try {
					instReference2 = getReference2Instrumentation().getInstance(opReference2, false, true, null);
				} catch (WBEMException we) {
					// unable to find the specified instance
				}
		
				// Three conditions must hold: the pool exists, it has the required ConsistsOf
				// value, and both ends resolve through their InstanceID keys to the same managed
				// device, so a primordial pool cannot be paired with another system's pool.
				if ((null != instReference2)
						&& ProviderConstants.UINT16_TWO.equals(instReference2.getPropertyValue("ConsistsOf"))
						&& ProviderLibs.getManagedDeviceFromObjectPath(instReference1.getObjectPath(), "InstanceID")
								.equals(ProviderLibs.getManagedDeviceFromObjectPath(instReference2.getObjectPath(), "InstanceID"))) {
					CIMInstance instReturn = generateInstance(opObjectName, localOnly, includeClassOrigin, propertyList,
							instReference1.getObjectPath(), instReference2);
	
					// The result is filtered once in generateInstance and again here.
					return instReturn.filterProperties(propertyList);
				}
		
				mLogger.finest("Unable to find instance: " + opReference2);
			} else {
				mLogger.finest("Unable to find instance: " + opReference1);
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Only reached after a logged miss; errors raised inside the try leave through the catch
		// blocks instead.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}

	/**
	 * Builds the storage-pool filter used in enumerate and assocEnumerate; despite the parameter
	 * name, it reads the primordial pool's path.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {

		Hashtable<String, Object> ret = new Hashtable<String, Object>();

		// The InstanceID key value is copied unchanged into SystemName, so a primordial pool's
		// InstanceID is expected to equal its pools' SystemName.
		CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
		if ((null != cpInstID)) {
			String instID = (String) cpInstID.getValue();
			if ((null != instID)) {
				// Only a non-null String value is added; a non-String key value would fail the
				// cast above.
				ret.put("SystemName", instID);
			}
		}

		return ret;
	}

	/**
	 * Has the same body as getReference1SearchProperties and is the variant called by
	 * refEnumerate.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {

		Hashtable<String, Object> ret = new Hashtable<String, Object>();

		CIMProperty<?> cpInstID = opRef1.getKey("InstanceID");
		if ((null != cpInstID)) {
			String instID = (String) cpInstID.getValue();
			if ((null != instID)) {
				ret.put("SystemName", instID);
			}
		}

		return ret;
	}

	/**
	 * Returns association objects, not far-end objects, for a given end; only role is checked
	 * because references have no result role.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try {
			// if wrong class, simply return the iterator without any results
			if ((null != assocName)
					&& "HITACHI_AllocatedFromImportedStoragePoolPrimordial"
							.equalsIgnoreCase(assocName.getObjectName())) {
				// The source object is the primordial pool, so every matching pool of its system
				// becomes one association.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& ((null == role) || role.equalsIgnoreCase(getReference1PropertyName()))) {

					// firstly try to retrieve this instance
					CIMInstance instImportedStoragePoolPrimordial = null;
					try {
						instImportedStoragePoolPrimordial = getReference1Instrumentation().getInstance(objectName, false,
								false, new String[] {});
					} catch (WBEMException we) {
						// unable to find the specified object
					}

					if (null != instImportedStoragePoolPrimordial) {
						// now enumerate the StoragePools of the system and keep only the external ones
						CIMObjectPath opStoragePool = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
								objectName.getPort(), objectName.getNamespace(), getReference2ClassName(), null);
						CustomCloseableIterator<CIMInstance> iterStoragePool = new CustomCloseableIterator<CIMInstance>();
						// Built from the source primordial pool path in the same way as in
						// assocEnumerate, yielding the same SystemName filter.
						Hashtable<String, Object> expectedVals = getReference2SearchProperties(objectName);

						getReference2Instrumentation().enumerate(iterStoragePool, opStoragePool, false, false, null,
								null, null, false, false, expectedVals, null);

						while (iterStoragePool.hasNext()) {
							CIMInstance instStoragePool = iterStoragePool.next();
							if (ProviderConstants.UINT16_TWO.equals(instStoragePool.getPropertyValue("ConsistsOf"))){
								if (isObjectPath) {
									// The association is built from the retrieved primordial
									// pool's own path together with the pool's path.
									iter.add(generateObjectPath(objectName,
											instImportedStoragePoolPrimordial.getObjectPath(),
											instStoragePool.getObjectPath()));
								} else {
									CIMInstance ci = generateInstance(objectName, false, includeClassOrigin, propertyList,
											instImportedStoragePoolPrimordial.getObjectPath(), instStoragePool);
									iter.add(ci);
								}
							}
						}
					}

				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& ((null == role) || role.equalsIgnoreCase(getReference2PropertyName()))) {

					// firstly try to retrieve this instance
					CIMInstance instStoragePool = null;
					try {
						instStoragePool = getReference2Instrumentation().getInstance(objectName, false, false, null);
					} catch (WBEMException we) {
						// unable to find the specified object
					}

					if ((null != instStoragePool) && (ProviderConstants.UINT16_TWO
							.equals(instStoragePool.getPropertyValue("ConsistsOf")))) {
						// Here the device comes from objectName, the pool path as given by the
						// caller, rather than from the retrieved instance's path.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						if (isObjectPath) {
							// The primordial end is regenerated from the device mapping instead of
							// being looked up, so no extra provider call is made.
							iter.add(generateObjectPath(objectName,
									getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()),
									instStoragePool.getObjectPath()));
						} else {
							CIMInstance ci = generateInstance(objectName, false, includeClassOrigin, propertyList,
									getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()),
									instStoragePool);
							iter.add(ci);
						}
					}
				}
			}

			// The same completion and failure protocol as in the other enumerators applies, so
			// consumers see the same behaviour on every path.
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
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
