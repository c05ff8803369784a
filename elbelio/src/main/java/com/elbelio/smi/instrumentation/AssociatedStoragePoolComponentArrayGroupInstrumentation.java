/*
 * Builds the association between storage pools and array groups. enumerate collects the storage
 * pool paths or instances returned by the storage pool instrumentation into a local iterator.
 * getObjPath or getInstance then asks the inherited assocEnumerate for the array groups of each
 * pool, and turns each pool and array group pair into an association path or instance. Results go
 * into the caller's iterator, which is marked done on success; when that iterator is present, a
 * failure is stored on it, the iterator is closed and the exception is rethrown. The two
 * search-property methods copy key values out of a given path into lookup tables.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Enumerate instances and get an instance for this class
 * 
 * HITACHI_AssociatedStoragePoolComponentArrayGroup
 * 
 */
public final class AssociatedStoragePoolComponentArrayGroupInstrumentation extends BaseAssocInstrumentation {
	/**
	 * Constructor:
	 */
	protected AssociatedStoragePoolComponentArrayGroupInstrumentation() {
		super("HITACHI_AssociatedStoragePoolComponentArrayGroup", "HITACHI_StoragePool",
				"GroupComponent", BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),
				"HITACHI_ArrayGroup", "PartComponent",
				BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"));
	}

	/**
	 * This method performs the actual enumerateInstance/enumerateInstanceNames
	 * of the desired object.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
		//get all devices
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		// Start to build the Instances
		try {
			// With no managed devices nothing is enumerated, and the iterator is only marked done
			// below, giving an empty result.
			if (!devices.isEmpty()) {
				// enumerate the storage pools, then the array groups associated with each of them
				if (isObjectPath) {
					CustomCloseableIterator<CIMObjectPath> ant = new CustomCloseableIterator<CIMObjectPath> ();
					// Pools are enumerated against a path built from op's scheme, host, port and
					// namespace, with the pool class name and no keys, passing no property list,
					// expected values or reference info.
					getReference1Instrumentation().enumerate(ant,
						new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), 
								getReference1ClassName(), null),
						localOnly,
						includeClassOrigin,
						null ,
						filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null
					);
					getObjPath(ant, localOnly, includeClassOrigin, continueOnError, op, iter);
				} else {
					CustomCloseableIterator<CIMInstance> ant = new CustomCloseableIterator<CIMInstance> ();
					getReference1Instrumentation().enumerate(ant,
						new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), 
								getReference1ClassName(), null),
						localOnly,
						includeClassOrigin,
						null ,
						filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null
					);
					getInstance(ant, localOnly, includeClassOrigin, continueOnError, op, propertyList, iter);
				}
			}
		} catch (WBEMException we) {
			// The exception is stored on the caller's iterator and the iterator is closed before
			// rethrowing, so whoever reads the iterator sees the failure too.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw(we);
		} catch (Throwable th) {
			if (null != iter) {
				// Any other failure is wrapped as CIM_ERR_FAILED, keeping the original as the
				// cause.
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				iter.setException(we);
				iter.close();
				throw(we);
			}
		}
		// Mark iterator as closed
		if (null != iter && !iter.isClosed()) {
			// Reached after success; done is skipped when a failure has already closed the
			// iterator.
			iter.done();
		}
	}

	private void getInstance(CustomCloseableIterator<CIMInstance> ants, boolean localOnly, boolean includeClassOrigin,
			boolean continueOnError, CIMObjectPath op, String[] propertyList, CustomCloseableIterator<?> result
			) throws Exception
	{
		// Nested loop: each pool gets a fresh iterator for its array groups, and each pool and
		// array group pair yields at most one association instance; a null from generateInstance
		// is dropped.
		while (ants.hasNext()) {
			CIMInstance inst= ants.next();
			CustomCloseableIterator<CIMInstance> deps = new CustomCloseableIterator<CIMInstance> ();
			// The pool's path is the object name and op is the association name; this call differs
			// from the one in getObjPath only in the second-to-last flag, which is false here and
			// true there.
			assocEnumerate(deps,
				op, inst.getObjectPath(), null, null, null, true, null, null, null, true, false, false);
			while (deps.hasNext()) {
				CIMInstance dep= deps.next();
				CIMInstance ret= generateInstance(op, localOnly, includeClassOrigin, propertyList, inst.getObjectPath(),
						dep.getObjectPath());
				if (ret != null) {
					result.add(ret);
				}
			}
		}
	}

	private void getObjPath(CustomCloseableIterator<CIMObjectPath> ants, boolean localOnly, boolean includeClassOrigin,
			boolean continueOnError, CIMObjectPath op, CustomCloseableIterator<?> result
			) throws Exception
	{
		while (ants.hasNext()) {
			CIMObjectPath antObj= ants.next();
			CustomCloseableIterator<CIMObjectPath> deps = new CustomCloseableIterator<CIMObjectPath> ();
			assocEnumerate(deps,
				op, antObj, null, null, null, true, null, null, null, true, true, false);
			while (deps.hasNext()) {
				CIMObjectPath depObj= deps.next();
				// The pool path is passed before the array group path, the same order as the
				// references given to the constructor.
				CIMObjectPath retOP= generateObjectPath(op, antObj, depObj);
				if (retOP != null) {
					result.add(retOP);
				}
			}
		}
	}

	/**
	 * Parse relevant search properties out of the passed CIMObjectPath
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opArrayGrp) {
		// Load Array Group Properties, update expectedVals accordingly
		Hashtable<String,Object> hTable= new Hashtable<String,Object> ();
		// The value of the DeviceID key is stored under the name InstanceID, while SystemName
		// below keeps its own name.
		CIMProperty<?> cpSearchKey = opArrayGrp.getKey ("DeviceID");
		String name= (null != cpSearchKey)? (String )cpSearchKey.getValue() : null;
		hTable.put("InstanceID", name);

		cpSearchKey = opArrayGrp.getKey ("SystemName");
		String sysName= (null != cpSearchKey)? (String) cpSearchKey.getValue() : null;
		hTable.put("SystemName", sysName);
		return hTable;
	}

	/**
	 * Parse relevant search properties out of the passed CIMObjectPath
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStorPool) {
		// Load Storage Pool Properties, update expectedVals accordingly
		Hashtable<String, Object> hTable= new Hashtable<String, Object>();
		// Only the InstanceID key of the given path is copied, under the same name.
		CIMProperty<?> cpSearchKey = opStorPool.getKey ("InstanceID");
		String sysName= (null != cpSearchKey)? (String) cpSearchKey.getValue() : null;
		hTable.put("InstanceID", sysName);
		return hTable;
	}
}
