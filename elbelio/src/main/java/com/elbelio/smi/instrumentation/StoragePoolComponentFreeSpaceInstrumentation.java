package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * HITACHI_StoragePoolComponentFreeSpace Instrumentation
 *
 */
public final class StoragePoolComponentFreeSpaceInstrumentation
		extends
		BaseAssocInstrumentation {

	/**
	 * Associates storage pools (group component) with free space (part component).
	 */
	protected StoragePoolComponentFreeSpaceInstrumentation() {
		// Reference1 is the pool (GroupComponent) and reference2 the free space (PartComponent).
		// Generated instances and paths take them in that order.
		super(
				"HITACHI_StoragePoolComponentFreeSpace",

						// Build reference1, classname, and info.
						"HITACHI_StoragePool",
						"GroupComponent",
						BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),

						// Build reference2, classname, and info.
						"HITACHI_FreeSpace",
						"PartComponent",
						BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FreeSpaceInstrumentation"));
	}

	/**
	 * Enumerates all objects associated with the given Object Path.
	 *
	 * @param it The iterator to hold the result.(outparam)
	 * @param op The CIMObjectPath to search from.
	 * @param localOnly Control flag for if the returned values must only be
	 *            local.
	 * @param includeClassOrigin Control flag for if the returned instances must
	 *            contain class origins.
	 * @param propertyList The list of property names to search against
	 *            regardless of search value.
	 * @param filterQueryLanguage Filtering query language.
	 * @param filterQuery Filtering query.
	 * @param continueOnError A hint to the provider that if possible, it should
	 *            continue to return data when an error occurs.
	 * @param isObjectPath Control flag for if object paths must be enumerated.
	 * @param expectedValues HashTable of the expected values.
	 * @param refInfo Reference Info object.
	 * @throws WBEMException
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> it, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		try {
			CustomCloseableIterator<?> deps;
			// The element type follows isObjectPath, since getObjPath and getInstance cast each
			// element to match.
			if (true == isObjectPath) {
				deps = new CustomCloseableIterator<CIMObjectPath>();
			}
			else {
				deps = new CustomCloseableIterator<CIMInstance>();
			}

			// The walk starts from the free-space side. expectedValues and refInfo are passed
			// through, so any narrowing applies to the free-space enumeration, while no property
			// list is passed.
			this.getReference2Instrumentation().enumerate(deps,
					new CIMObjectPath(op.getScheme(), op.getHost(),
							op.getPort(), op.getNamespace(),
							this.getReference2ClassName(), null),
					localOnly, includeClassOrigin, null, filterQueryLanguage,
					filterQuery, continueOnError, isObjectPath, expectedValues, refInfo);

			if (true == isObjectPath) {
				getObjPath(deps, localOnly, includeClassOrigin, continueOnError,
						op, it);
			}
			else {
				getInstance(deps, localOnly, includeClassOrigin, continueOnError,
						op, propertyList, it);
			}

		}
		catch (WBEMException we) {
			if (null != it) {
				// If there is any WBEMException set it in the iterator and close the iterator.
				it.setException(we);
				it.close();
			}
			throw we;
		}
		catch (Throwable th) {
			if (null != it) {
				// Wrap any other exceptions that occur in a WBEMException.
				WBEMException we = new WBEMException(
						WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				it.setException(we);
				it.close();
				throw we;
			}
		}
		// This is reached only if no exception escaped the try block. On failure the iterator has
		// already been closed with the exception set.
		if (null != it) {
			// If the iterator handed in, complete the iterator.
			// Otherwise it is up to the caller to mark the iterator as done.
			it.done();
		}
	}

	/**
	 * Retrieves the CIMInstance objects for the given associations.
	 *
	 * @param deps CustomCloseableIterator of CIMInstances for dependent
	 *            classes.
	 * @param localOnly Control flag for if the returned values must only be
	 *            local.
	 * @param includeClassOrigin Control flag for if the returned instances must
	 *            contain class origins.
	 * @param continueOnError A hint to the provider that if possible, it should
	 *            continue to return data when an error occurs.
	 * @param op The CIMObjectPath to search from.
	 * @param propertyList The list of property names to search against
	 *            regardless of search value.
	 * @param result CustomCloseableIterator to be populated with resulting
	 *            CIMInstances.(outparam).
	 * @throws Exception
	 */
	private void getInstance(CustomCloseableIterator<?> deps,
			boolean localOnly, boolean includeClassOrigin,
			boolean continueOnError, CIMObjectPath op, String[] propertyList,
			CustomCloseableIterator<?> result) throws Exception {
		CIMInstance inst;

		while (deps.hasNext()) {
			inst = (CIMInstance) deps.next();

			CustomCloseableIterator<CIMInstance> ants = new CustomCloseableIterator<CIMInstance>();
			// For each free-space instance, the pools it belongs to are collected into ants. The
			// next-to-last flag is false because full instances are wanted.
			this.assocEnumerate(ants, op, inst.getObjectPath(), null, null,
					null, true, null, null, null, true, false, false);

			while (ants.hasNext()) {
				// The pool path still goes first and the free-space path second, even though the
				// walk starts from free space, to match the constructor's reference order.
				CIMInstance ant = ants.next();

				// Build the instance.
				CIMInstance ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, ant.getObjectPath(), inst.getObjectPath());
				// add instance to the result .
				if (null != ret) {
					result.add(ret);
				}
			}
		}

	}

	/**
	 * Retrieves the CIMObjectPath objects for the given associations.
	 *
	 * @param deps CustomCloseableIterator of CIMObjectPaths for dependent
	 *            classes.
	 * @param localOnly Control flag for if the returned values must only be
	 *            local.
	 * @param includeClassOrigin Control flag for if the returned instances must
	 *            contain class origins.
	 * @param continueOnError A hint to the provider that if possible, it should
	 *            continue to return data when an error occurs.
	 * @param op The CIMObjectPath to search from.
	 * @param result CustomCloseableIterator to be populated with resulting
	 *            CIMObjectPaths.(outparam).
	 * @throws Exception
	 */

	private void getObjPath(CustomCloseableIterator<?> deps,
			boolean localOnly, boolean includeClassOrigin,
			boolean continueOnError, CIMObjectPath op,
			CustomCloseableIterator<?> result) throws Exception {
		CIMObjectPath depObj;

		while (deps.hasNext()) {
			depObj = (CIMObjectPath) deps.next();
			CustomCloseableIterator<CIMObjectPath> ants = new CustomCloseableIterator<CIMObjectPath>();
			// This is the same walk as in getInstance, but with the next-to-last flag true, so
			// ants holds object paths.
			this.assocEnumerate(ants, op, depObj, null, null, null, true, null,
					null, null, true, true, false);

			while (ants.hasNext()) {
				CIMObjectPath ant = ants.next();

				// Build the object path
				CIMObjectPath retOP = generateObjectPath(op, ant, depObj);
				// add object path to the result.
				if (null != retOP) {
					result.add(retOP);
				}
			}
		}
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		String[] propNames = {"SystemName", "DeviceID"};
		String val;

		for (String propName : propNames) {
			// SystemName and DeviceID are copied under their own names, unlike the array-group
			// association, which searches DeviceID as InstanceID.
			val = (null != objectName && null != objectName.getKey(propName)) ? (String) objectName.getKey(propName).getValue() : null;
			hTable.put(propName, val);
		}

		return hTable;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// Only the InstanceID key of the given path is used as a search property.
		String instanceId = (null != objectName && null != objectName.getKey("InstanceID")) ?  (String) objectName.getKey("InstanceID").getValue() : null;

		hTable.put("InstanceID", instanceId);

		return hTable;
	}

}
