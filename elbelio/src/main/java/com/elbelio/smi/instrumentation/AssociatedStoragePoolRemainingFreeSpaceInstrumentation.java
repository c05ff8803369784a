package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Associates HITACHI_StoragePool as GroupComponent with HITACHI_FreeSpace as PartComponent.
 * Enumeration starts from the free space side and looks up each free space's pool.
 */
public final class AssociatedStoragePoolRemainingFreeSpaceInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Constructor.
	 */
	protected AssociatedStoragePoolRemainingFreeSpaceInstrumentation() {
		super("HITACHI_AssociatedStoragePoolRemainingFreeSpace",
				"HITACHI_StoragePool", "GroupComponent",
				BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),
				"HITACHI_FreeSpace", "PartComponent",
				BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.FreeSpaceInstrumentation"));
	}

	/**
	 * Enumerates the remaining free space of each storage pool on a storage
	 * system on the associator side
	 *
	 * @param iter CustomCloseableIterator for returning results
	 * @param op CIMObjectPath - return values matching this value; for
	 *  example, a storage system
	 * @param localOnly If true, only enumerate the properties that are outlined in
     *        the MOF's of this class; otherwise, enumerate all properties.
	 * @param includeClassOrigin If true, include the CLASSORIGIN attribute for each
     *        property in the MOF's of this class.
	 * @param propertyList Array of Strings with property names; enumerate only
     *        properties in this list. The call can filter the primitive or
     *        constructed properties of a class.  Note that if a constructed
     *        property is null, it is removed from the result.
	 * @param filterQueryLanguage Query Language of FilterQueryString
	 * @param filterQuery Query Conditions on instance's properties
	 * @param continueOnError If TRUE, continue in the face of errors.
	 * @param isObjectPath Set to true if this is an enumerateInstanceNames call
	 * @param expectedValues expected values to search for
	 * @param refInfo information from an EnumerateInstanceNames, EnumerateInstances,
     *        ReferenceNames, or References Request of a different instrumentation
	 * @throws WBEMException WBEMException
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
		// Start to build the Instances
		try {
			// expectedValues and refInfo are forwarded to the free space enumeration, so they
			// narrow the starting set. A null property list fetches all properties.
			if (isObjectPath) {
				CustomCloseableIterator<CIMObjectPath> deps = new CustomCloseableIterator<CIMObjectPath> ();
				// Step 1: enumerate the instances of the HITACHI_FreeSpace class
				getReference2Instrumentation().enumerate(deps,
						new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
								getReference2ClassName(), null),
						localOnly,
						includeClassOrigin,
						null,
						filterQueryLanguage,
						filterQuery,
						continueOnError, isObjectPath, expectedValues, refInfo);

				// Step 2: For each of the enumerated free spaces, find the associated storage pools.
				getObjPath(deps, localOnly, includeClassOrigin, continueOnError, op, iter);
			} else {
				CustomCloseableIterator<CIMInstance> deps = new CustomCloseableIterator<CIMInstance> ();
				// Step 1: enumerate the instances of the HITACHI_FreeSpace class
				getReference2Instrumentation().enumerate(deps,
						new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
								getReference2ClassName(), null),
						localOnly,
						includeClassOrigin,
						null,
						filterQueryLanguage,
						filterQuery,
						continueOnError, isObjectPath, expectedValues, refInfo);

				// Step 2: For each of the enumerated free spaces, find the associated storage pools.
				getInstance(deps, localOnly, includeClassOrigin, continueOnError, op, propertyList, iter);
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw (we);
		} catch (Throwable th) {
			if (null != iter) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				iter.setException(we);
				iter.close();
				throw (we);
			}
		}

		// Mark iterator as closed
		if (null != iter) {
			// This is reached only after a normal run, because both catch blocks close iter and
			// rethrow when iter is set.
			iter.done();
		}
	}

	/**
	 * For each free space, fetches its pools as instances and builds one association instance per
	 * pair, skipping pairs where generateInstance returns null.
	 */
	private void getInstance(CustomCloseableIterator<CIMInstance> deps, boolean localOnly, boolean includeClassOrigin,
			boolean continueOnError, CIMObjectPath op, String[] propertyList, CustomCloseableIterator<?> result
			) throws Exception
	{
		while (deps.hasNext()) {
			CIMInstance depInst= deps.next();
			CustomCloseableIterator<CIMInstance> ants = new CustomCloseableIterator<CIMInstance> ();
			assocEnumerate(ants,
				op, depInst.getObjectPath(), null, null, null, true, null, null, null, true, false, false);
			while (ants.hasNext()) {
				CIMInstance antInst= ants.next();
				CIMInstance ret= generateInstance(op, localOnly, includeClassOrigin, propertyList, antInst.getObjectPath(),
						depInst.getObjectPath());
				if (ret != null) {
					result.add(ret);
				}
			}
		}
	}

	/**
	 * This is the object-path counterpart of getInstance. Each association path is built from the
	 * pool path and the free space path, and null paths are skipped.
	 */
	private void getObjPath(CustomCloseableIterator<CIMObjectPath> deps, boolean localOnly, boolean includeClassOrigin,
			boolean continueOnError, CIMObjectPath op, CustomCloseableIterator<?> result
			) throws Exception
	{
		while (deps.hasNext()) {
			CIMObjectPath depObj= deps.next();
			CustomCloseableIterator<CIMObjectPath> ants = new CustomCloseableIterator<CIMObjectPath> ();
			assocEnumerate(ants,
				op, depObj, null, null, null, true, null, null, null, true, true, false);
			while (ants.hasNext()) {
				CIMObjectPath antObj= ants.next();
				CIMObjectPath retOP= generateObjectPath(op, antObj, depObj);
				if (retOP != null) {
					result.add(retOP);
				}
			}
		}
	}

	/**
	 * The get search properties on the first reference
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {
		Hashtable<String, Object> hTable= new Hashtable<String, Object>();
		// Both SystemName and DeviceID are read from the given path, and a missing key is left
		// out of the table.
		String[] propNames= {"SystemName", "DeviceID"};
		for (String propName : propNames) {
			String val= ((objectName != null) && (objectName.getKey(propName) != null)) ?
					(String) objectName.getKey(propName).getValue() : null;
			if (val != null) {
				hTable.put(propName, val);
			}
		}
		return hTable;
	}

	/**
	 * Get the search properties on the remaining freespace object
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
		Hashtable<String, Object> hTable= new Hashtable<String, Object>();
		CIMProperty<?> cpSearchKey = (objectName != null) ? objectName.getKey ("InstanceID") : null;
		String sysName= ((objectName != null) && (cpSearchKey != null)) ?
				(String) cpSearchKey.getValue() : null;
		if (sysName != null) {
			hTable.put("InstanceID", sysName);
		}
		return hTable;
	}
}
