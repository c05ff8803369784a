/*
 * Serves the association between primordial storage pools and disk extents, answering associator,
 * reference, enumerate and get-instance requests by delegating to the two endpoint
 * instrumentations given to the constructor. Requests that start from a pool hand the caller's
 * iterator to the extent instrumentation, along with a search table built from the pool's
 * InstanceID. Requests that start from an extent find the managed device through the extent's
 * SystemName key and build that device's pool. Each iterator-based method reports failure by
 * setting the exception on the iterator, closing it and rethrowing a WBEMException.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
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

public class StoragePoolPrimordialComponentDiskExtentInstrumentation extends
		BaseAssocInstrumentation {

	/**
	 * Constructor for StoragePoolPrimordialComponentDiskExtentInstrumentation.
	 */
	protected StoragePoolPrimordialComponentDiskExtentInstrumentation() {
		// The first class, role and instrumentation form reference 1, the pool side with role
		// GroupComponent, and the second set forms reference 2, the extent side with role
		// PartComponent; the direction checks below depend on this order.
		super("HITACHI_StoragePoolPrimordialComponentDiskExtent",
				"HITACHI_StoragePoolPrimordial", "GroupComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolPrimordialInstrumentation"),
				"HITACHI_DiskExtent", "PartComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskExtentInstrumentation"));
	}

	/**
	 * Returns the objects at the far end of the association from objectName, as paths or as
	 * instances depending on isObjectPath. resultClass is never read. A wrong association name, a
	 * class from neither end, or a rejected role gives an empty result that is marked done.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String propertyList[],
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			// Set to false only when iter is handed to the extent instrumentation, which is then
			// left to finish it.
			boolean needToCloseIter = true;

			if (null != assocName
					&& "HITACHI_StoragePoolPrimordialComponentDiskExtent"
							.equalsIgnoreCase(assocName.getObjectName())) {
				// The role and resultRole filters each pass when null or when they name the
				// expected side. For example, role GroupComponent with resultRole PartComponent
				// passes here, while role PartComponent fails this branch and the next one too,
				// because the class differs.
				if ((objectName.getObjectName()
						.equalsIgnoreCase(getReference1ClassName()))
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference2PropertyName()))) {
					// objectName is a StoragePoolPrimordial
					if (getReference1Instrumentation().instanceExists(
							objectName)) {
						// The extents are filtered by a table whose SystemName entry is the pool's
						// whole InstanceID. A pool that does not exist triggers no enumeration, so
						// the result is empty.
						Hashtable<String, Object> expectedValues = getReference2SearchProperties(objectName);
						getReference2Instrumentation().enumerate(iter,
								objectName, false, includeClassOrigin,
								propertyList, filterQueryLanguage, filterQuery,
								continueOnError, isObjectPath, expectedValues,
								null);
						needToCloseIter = false;
					}
				} else if ((objectName.getObjectName()
						.equalsIgnoreCase(getReference2ClassName()))
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference2Instrumentation().instanceExists(
								objectName)) {
					// objectName is a DiskExtent
					RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									"SystemName");
					// The device comes from the extent's SystemName key, and the pool is generated
					// from that device's RMI object, so each extent yields one pool.
					if (isObjectPath) {
						iter.add(getReference1Instrumentation()
								.generateObjectPath(objectName,
										device.getRMIObject()));
					} else {
						CIMInstance instStoragePoolPrimordial = getReference1Instrumentation()
								.generateInstance(objectName, false,
										includeClassOrigin, propertyList,
										device.getRMIObject());
						iter.add(instStoragePoolPrimordial);
					}
				}
			}
			// Runs for every outcome that did not hand the iterator on, including no match.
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
			// Any other failure is wrapped as CIM_ERR_FAILED with the original as its cause, so
			// callers only receive WBEMException.
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Lists associations across all device mappings. Each device gets its own iterator, filled by
	 * the extent instrumentation with the extents of that device's pool, and
	 * processMultipleIterators then merges these iterators into iter. expectedValues and the
	 * filter query are not used.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String propertyList[], String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		Collection<RMIObjectMapping> devices = RMIObjectMapping
				.getAllRMIObjectMappings();
		try {
			CIMObjectPath deOP = new CIMObjectPath(op.getScheme(), op.getHost(),
					op.getPort(), op.getNamespace(),
					getReference2ClassName(), null);
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(
					devices.size());

			// no matter if isObjectPath is true, we need to pass in extra
			// information through a reference
			for (RMIObjectMapping device : devices) {
				CIMObjectPath sppOP = getReference1Instrumentation()
						.generateObjectPath(op, device.getRMIObject());
				ReferenceInfo newRefInfo = new ReferenceInfo(sppOP,
						null, getReference1PropertyName(),
						getReference2PropertyName(), localOnly,
						includeClassOrigin, propertyList, isObjectPath, this);
				CustomCloseableIterator<?> deviceIter;
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath,
						refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				// The delegate is asked for paths with an empty property list, whatever the caller
				// requested. The caller's localOnly, includeClassOrigin, propertyList and
				// isObjectPath travel in newRefInfo instead.
				getReference2Instrumentation().enumerate(deviceIter, deOP,
						false, true, new String[0], null, null,
						continueOnError, true,
						getReference2SearchProperties(sppOP), newRefInfo);
			}
			ProviderLibs.processMultipleIterators(
					iter,
					iterList,
					ProviderLibs.isReturnIteratorForObjectPath(isObjectPath,
							refInfo));
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			if (null != iter && !iter.isClosed())
				iter.done();
		}
	}

	/**
	 * Returns the association named by op's two reference keys only when the pool and the extent
	 * belong together. A missing key or any mismatch ends in CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String propertyList[])
			throws WBEMException {
		try {
			String sppPropName = getReference1PropertyName();
			CIMObjectPath sppOP = (op.getKey(sppPropName) != null) ? (CIMObjectPath) op
					.getKey(sppPropName).getValue()
					: null;

			String dePropName = getReference2PropertyName();
			CIMObjectPath deOP = (op.getKey(dePropName) != null) ? (CIMObjectPath) op
					.getKey(dePropName).getValue()
					: null;

			if (null != deOP && null != sppOP) {
				CIMInstance sppInst = null;
				CIMInstance deInst = null;

				try {
					sppInst = getReference1Instrumentation().getInstance(
							sppOP, false, false, new String[0]);
					sppOP = sppInst.getObjectPath();
					deInst = getReference2Instrumentation().getInstance(deOP,
							false, false, new String[0]);
					deOP = deInst.getObjectPath();
				} catch (WBEMException we) {
					// A NOT_FOUND is reworded to name the endpoint that failed: the pool if
					// sppInst is still null, otherwise the extent. Other errors pass through
					// unchanged.
					if (we.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
						throw new WBEMException(we.getID(),
								"Unable to located endpoint: "
										+ ((null == sppInst) ? sppOP : deOP)
										+ " for op: " + op);
					}
					throw we;
				}
				deInst = null;
				sppInst = null;

				RMIObjectMapping device = ProviderLibs
						.getManagedDeviceFromObjectPath(deOP, "SystemName");

				// now we need to parse instance id
				CIMProperty<?> sppInstIDProp = sppOP.getKey("InstanceID");
				// The pool's InstanceID is split at ID_SEPERATOR_AS_CHAR into a leading part,
				// compared as the system name below, and an end part.
				String sppSysNameName = ProviderLibs.getAllButEndString(
						(String) sppInstIDProp.getValue(),
						ProviderConstants.ID_SEPERATOR_AS_CHAR);
				String sppPrimordial = ProviderLibs.getEndString(
						(String) sppInstIDProp.getValue(),
						ProviderConstants.ID_SEPERATOR_AS_CHAR);

				CIMProperty<?> deSysNameProp = deOP.getKey("SystemName");
				String deSysName = (deSysNameProp != null) ? (String) deSysNameProp
						.getValue()
						: null;

				// All of these must hold: the end part is exactly "Primordial" (case-sensitive),
				// and the leading part equals both the extent's SystemName and the device's
				// storage system name. A pool from another system falls through to NOT_FOUND.
				if ("Primordial".equals(sppPrimordial) && null != sppSysNameName
						&& null != deSysName
						&& sppSysNameName.equals(deSysName)
						&& sppSysNameName.equals(device.getStorageSystemName())) {
					return generateInstance(op, localOnly, includeClassOrigin,
							propertyList, sppOP, deOP);
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Stores the pool's whole InstanceID under SystemName as the extent filter. A pool path with
	 * no InstanceID key, or with a null value, gives an empty table.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath opRef1) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpInstID = opRef1.getKey("InstanceID");
		if (null != cpInstID) {
			String instID = (String) cpInstID.getValue();
			if (null != instID) {
				ret.put("SystemName", instID);
			}
		}
		return ret;
	}

	/**
	 * Like assocEnumerate, but returns the association objects themselves rather than the far
	 * endpoints, and it has no resultRole filter.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String propertyList[],
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			boolean needToCloseIter = true;

			if (null != assocName
					&& "HITACHI_StoragePoolPrimordialComponentDiskExtent"
							.equalsIgnoreCase(assocName.getObjectName())) {
				if ((objectName.getObjectName()
						.equalsIgnoreCase(getReference1ClassName()))
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference1Instrumentation().instanceExists(
								objectName)) {
					// Starting from a pool, the extents are enumerated straight into iter. This
					// instrumentation and the pool path go into the ReferenceInfo, and finishing
					// the iterator is left to that call.
					CIMObjectPath deOP = new CIMObjectPath(
							objectName.getScheme(), objectName.getHost(),
							objectName.getPort(), objectName.getNamespace(),
							getReference2ClassName(), null);
					CIMObjectPath newOP = new CIMObjectPath(
							objectName.getScheme(), objectName.getHost(),
							objectName.getPort(), objectName.getNamespace(),
							objectName.getObjectName(), objectName.getKeys(),
							objectName.getXmlSchemaName());
					ReferenceInfo newRefInfo = new ReferenceInfo(newOP,
							null, getReference1PropertyName(),
							getReference2PropertyName(), false,
							includeClassOrigin, propertyList, isObjectPath, this);
					getReference2Instrumentation().enumerate(iter, deOP, false,
							true, new String[0], null, null, continueOnError,
							true, getReference2SearchProperties(newOP),
							newRefInfo);
					needToCloseIter = false;
				} else if ((objectName.getObjectName()
						.equalsIgnoreCase(getReference2ClassName()))
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& getReference2Instrumentation().instanceExists(
								objectName)) {
					RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									"SystemName");
					// Starting from an extent, exactly one association is added, pointing at the
					// pool of the extent's device and at a new copy of the extent path.
					CIMObjectPath sppOP = getReference1Instrumentation()
							.generateObjectPath(objectName,
									device.getRMIObject());
					CIMObjectPath newOP = new CIMObjectPath(
							objectName.getScheme(), objectName.getHost(),
							objectName.getPort(), objectName.getNamespace(),
							objectName.getObjectName(), objectName.getKeys(),
							objectName.getXmlSchemaName());
					if (isObjectPath) {
						iter.add(generateObjectPath(objectName, sppOP, newOP));
					} else {
						iter.add(generateInstance(objectName, false,
								includeClassOrigin, propertyList, sppOP, newOP));
					}
				}
			}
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
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
