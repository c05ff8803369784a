package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * HITACHI_StoragePoolComponentArrayGroup instrumentation
 *
 */
public final class StoragePoolComponentArrayGroupInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Associates storage pools (group component) with array groups (part component).
	 */
	protected StoragePoolComponentArrayGroupInstrumentation() {
		// Reference order matters. Reference1 is the pool side (GroupComponent) and reference2 the
		// array-group side (PartComponent). generateInstance and generateObjectPath receive paths
		// in this same order.
		super("HITACHI_StoragePoolComponentArrayGroup",

				// Build reference1, classname, and info.
				"HITACHI_StoragePool", "GroupComponent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),

				// Build reference2, classname, and info.
				"HITACHI_ArrayGroup", "PartComponent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"));
	}

	/**
	 * Enumerates all objects associated with the given Object Path.
	 *
	 * @param it                  The iterator to hold the result.(outparam)
	 * @param op                  The CIMObjectPath to search from.
	 * @param localOnly           Control flag for if the returned values must only be local.
	 * @param includeClassOrigin  Control flag for if the returned instances must contain class origins.
	 * @param propertyList        The list of property names to search against regardless of search value.
	 * @param filterQueryLanguage Filtering query language.
	 * @param filterQuery         Filtering query.
	 * @param continueOnError     A hint to the provider that if possible, it should continue to return data when an error occurs.
	 * @param isObjectPath        Control flag for if object paths must be enumerated.
	 * @param expectedValues      HashTable of the expected values.
	 * @param refInfo             Reference Info object.
	 * @throws WBEMException
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> it, CIMObjectPath op,boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// Initialize device instances.
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

			for (int x = 0; x < devices.size(); x++) {

				// The element type follows isObjectPath, because getObjPath and getInstance cast
				// every element to CIMObjectPath or CIMInstance respectively.
				CustomCloseableIterator<?> ant;
				if (true == isObjectPath) {
					ant = new CustomCloseableIterator<CIMObjectPath>();
				}
				else {
					ant = new CustomCloseableIterator<CIMInstance>();
				}

				// Pools are listed with no property list, expected values or reference helper, so
				// the walk starts from every pool in the namespace, not a filtered subset.
				this.getReference1Instrumentation().enumerate(ant,
						new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
								this.getReference1ClassName(),null),
								localOnly,
								includeClassOrigin,
								null,
								filterQueryLanguage,
								filterQuery,
								continueOnError,
								isObjectPath,
								null,null);
				// Execute the enumeration.
				if (true == isObjectPath) {
					getObjPath(ant,localOnly, includeClassOrigin, continueOnError, op,it);
				}
				else {
					getInstance(ant,localOnly, includeClassOrigin, continueOnError, op,propertyList,it);
				}
				// One pass already covers every pool, whatever the number of devices.
				break;
			}
			// This is reached only when every pass completed. On an error the iterator is closed
			// with the exception set instead.
			if (null != it) {
				// If the iterator handed in, complete the iterator.
				// Otherwise it is up to the caller to mark the iterator as done.
				it.done();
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
			// Wrap any other exceptions that occur in a WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != it) {
				it.setException(we);
				it.close();
			}
			throw we;
		}
	}

	/**
	 * Retrieves the CIMInstance objects for the given associations.
	 * 
	 * @param ants                CustomCloseableIterator of CIMInstances for antecedent classes.
	 * @param localOnly           Control flag for if the returned values must only be local.
	 * @param includeClassOrigin  Control flag for if the returned instances must contain class origins.
	 * @param continueOnError     A hint to the provider that if possible, it should continue to return data when an error occurs.
	 * @param op                  The CIMObjectPath to search from.
	 * @param propertyList        The list of property names to search against regardless of search value.
	 * @param result              CustomCloseableIterator to be populated with resulting CIMInstances.(outparam).
	 * @throws Exception
	 */
	private void getInstance(CustomCloseableIterator<?> ants, boolean localOnly,
			boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, String[] propertyList,
			CustomCloseableIterator<?> result) throws Exception {

		CIMInstance inst;

		while (ants.hasNext()) {
			inst = (CIMInstance)ants.next();

			CustomCloseableIterator<CIMInstance> deps = new CustomCloseableIterator<CIMInstance>();
			// For each pool, the array groups linked to it are collected into deps. The
			// next-to-last flag is false here because full instances are wanted.
			this.assocEnumerate(deps,op,inst.getObjectPath(),null,
					null,null,true,null,null,null,true,false,false);

			while (deps.hasNext()) {

				// The pool path goes first and the array-group path second, matching the reference
				// order set in the constructor.
				CIMInstance dep = deps.next();

				// Build the instance.
				CIMInstance ret = generateInstance(op,localOnly, includeClassOrigin, propertyList,inst.getObjectPath(),dep.getObjectPath());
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
	 * @param ants                   CustomCloseableIterator of CIMObjectPaths for antecedent classes.
	 * @param localOnly              Control flag for if the returned values must only be local.
	 * @param includeClassOrigin     Control flag for if the returned instances must contain class origins.
	 * @param continueOnError        A hint to the provider that if possible, it should continue to return data when an error occurs.
	 * @param op                     The CIMObjectPath to search from.
	 * @param result                 CustomCloseableIterator to be populated with resulting CIMObjectPaths.(outparam).
	 * @throws Exception
	 */

	private void getObjPath(CustomCloseableIterator<?> ants,
			boolean localOnly, boolean includeClassOrigin, boolean continueOnError,
			CIMObjectPath op, CustomCloseableIterator<?> result) throws Exception {
		CIMObjectPath antObj;

		while (ants.hasNext()) {
			antObj = (CIMObjectPath)ants.next();
			CustomCloseableIterator<CIMObjectPath> deps = new CustomCloseableIterator<CIMObjectPath>();
			// This is the same walk as in getInstance, but with the next-to-last flag true, so
			// deps holds object paths.
			this.assocEnumerate(deps,op,antObj,null,null,null,true,null,null,null,true,true,false);

			while (deps.hasNext()) {
				CIMObjectPath depObj = deps.next();

				// Build the object path.
				CIMObjectPath retOP = generateObjectPath(op, antObj, depObj);
				// add object path to the result .
				if (null != retOP) {
					result.add(retOP);
				}
			}
			
		}

	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opArrayGrp) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		// Both DeviceID and SystemName keys must be present on the given path. The DeviceID value
		// is searched as InstanceID, while SystemName keeps its own name.
		String devID = (String) opArrayGrp.getKey("DeviceID").getValue();
		String sysName = (String) opArrayGrp.getKey("SystemName").getValue();

		hTable.put("InstanceID", devID); 
		hTable.put("SystemName", sysName);

		return hTable;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStorePool) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// Only the InstanceID key of the given path becomes a search property.
		String instanceId = (null != opStorePool && null != opStorePool.getKey("InstanceID")) ?  (String) opStorePool.getKey("InstanceID").getValue() : null;

		hTable.put("InstanceID", instanceId);

		return hTable;
	}

}
