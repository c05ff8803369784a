/*
 * Maps the association between primordial storage pools and disk extents in both directions.
 * assocEnumerate and refEnumerate first check the association name and which side the object path
 * belongs to. From a pool, they hand the caller's iterator to the disk extent enumeration,
 * filtered by the system name taken from the pool's InstanceID. From a disk extent, they build the
 * single pool of its device directly. enumerate repeats the pool-side lookup for each managed
 * device into its own iterator and merges the results, and getInstance checks that both referenced
 * objects exist and belong to the same storage system; the iterator-based methods record failures
 * on the iterator, close it and rethrow.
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

/**
 * Enumerate instances and get an instance for this class
 * 
 * HITACHI_AssociatedStoragePoolPrimordialComponentDiskExtent
 * 
 */
public class AssociatedStoragePoolPrimordialComponentDiskExtentInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Reference 1 is the primordial storage pool under GroupComponent and reference 2 is the disk
	 * extent under PartComponent; the role checks and search-property methods below depend on this
	 * order.
	 */
	protected AssociatedStoragePoolPrimordialComponentDiskExtentInstrumentation() {
		super("HITACHI_AssociatedStoragePoolPrimordialComponentDiskExtent",
				"HITACHI_StoragePoolPrimordial", "GroupComponent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolPrimordialInstrumentation"),
				"HITACHI_DiskExtent", "PartComponent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskExtentInstrumentation"));
	}

	/**
	 * 
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#assocEnumerate(com.elbelio.smi.common.CustomCloseableIterator, 
	 * javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String, java.lang.String, boolean, 
	 * java.lang.String[], java.lang.String, java.lang.String, boolean, boolean)
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		try {
			// Cleared only when the iterator has been handed to the disk extent enumeration, so
			// this method does not mark it done itself; every other path, including an unmatched
			// association name or object class, ends with done.
			boolean needToCloseIter = true;
			
			if (null != assocName
					&& "HITACHI_AssociatedStoragePoolPrimordialComponentDiskExtent".equalsIgnoreCase(assocName.getObjectName())) {
				// A null role or resultRole matches either side; otherwise they must name this
				// side's and the other side's reference property, compared without regard to case.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
					// Check that this pool is valid.
					if (getReference1Instrumentation().instanceExists(objectName)) {
						// populate expected values for search on the disk extents
						Hashtable<String, Object> expectedVals = getReference2SearchProperties(objectName);
						// The pool path goes to the disk extent enumeration as op, with localOnly
						// false and expected values holding the pool's system name, and the
						// results go straight into the caller's iterator.
						getReference2Instrumentation().enumerate(iter, objectName, false, includeClassOrigin, propertyList,
								filterQueryLanguage, filterQuery, continueOnError, isObjectPath, expectedVals, null);
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference2Instrumentation().instanceExists(objectName)) {
					// The disk extent's SystemName key picks the managed device, and the pool path
					// or instance is built from that device's RMI object, so one disk extent
					// yields one pool.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
							"SystemName");
					if (isObjectPath) {
						iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					} else {
						CIMInstance instStoragePoolPrimordial = getReference1Instrumentation().generateInstance(objectName,
								false, includeClassOrigin, propertyList, device.getRMIObject());
						iter.add(instStoragePoolPrimordial.filterProperties(propertyList));
					}
				}
			}
			// Mark iterator as closed
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw (we);
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw (we);
		}
	}

	/**
	 * This method performs the actual enumerateInstance/enumerateInstanceNames
	 * of the desired object.
	 * 
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, 
	 * javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, 
	 * boolean, java.util.Hashtable,
	 * com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
		//get all devices
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {
			// One sub-iterator per device, collected in order; with no devices the list is empty
			// and processMultipleIterators gets nothing to merge.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			// Start to build the Instances
			for (RMIObjectMapping device : devices) {
				// enumerate a list of disk extents attached to the primordial
				// storage pool
				CustomCloseableIterator<?> deviceIter;
				// The element type follows ProviderLibs.isReturnIteratorForObjectPath on
				// isObjectPath and refInfo, the same test used for the merge below, so the
				// sub-iterators and the merge agree.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				// The pool path is generated from op and the device's RMI object; its InstanceID
				// feeds getReference2SearchProperties, which limits the disk extents to that
				// device's system name.
				CIMObjectPath sppOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				CIMObjectPath deOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
						getReference2ClassName(), null);
				// The caller's localOnly, includeClassOrigin, propertyList and isObjectPath travel
				// in this ReferenceInfo, together with this instrumentation and the pool path as
				// first reference; the disk extent call itself uses localOnly false,
				// includeClassOrigin true, an empty property list, no filter and the path flag
				// set.
				ReferenceInfo newRefInfo = new ReferenceInfo(sppOP, null, getReference1PropertyName(),
						getReference2PropertyName(), localOnly, includeClassOrigin, propertyList, isObjectPath, this);
				getReference2Instrumentation().enumerate(deviceIter, deOP, false, true, new String[0], null, null,
						continueOnError, true, getReference2SearchProperties(sppOP), newRefInfo);
			}
			// The per-device iterators are combined into the caller's iterator only after every
			// device has been enumerated.
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(
					isObjectPath, refInfo));
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw (we);
		} catch (Throwable th) {
			WBEMException we = new WBEMException(
									WBEMException.CIM_ERR_FAILED,
									th.toString(),
									null,
									th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw (we);
		} finally {
			// Mark iterator as closed
			if (null != iter && !iter.isClosed()) {
				// Runs on every exit; done is skipped when an error path has already closed the
				// iterator.
				iter.done();
			}
		}
	}

	/**
	 * This method performs the actual getInstance of the desired object.
	 * 
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getInstance(javax.cim.CIMObjectPath,
	 * boolean, boolean, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		try {
			CIMObjectPath sppOP = null;
			CIMObjectPath deOP = null;
			// Extract storage pool
			String sppPropName = getReference1PropertyName();
			// Each reference key holds an object path as its value; a missing key leaves that side
			// null, which ends in CIM_ERR_NOT_FOUND below.
			sppOP = (null != op.getKey(sppPropName)) ? (CIMObjectPath) op.getKey(sppPropName).getValue() : null;
			// Extract disk extent
			String dePropName = getReference2PropertyName();
			deOP = (null != op.getKey(dePropName)) ? (CIMObjectPath) op.getKey(dePropName).getValue() : null;

			// Verify if the primordial pool is for the storage system that the
			// disk extent is on as well
			if (null != deOP && null != sppOP && getReference1Instrumentation().instanceExists(sppOP)
					&& getReference2Instrumentation().instanceExists(deOP)) {
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(deOP,
						"SystemName");
				CIMProperty<?> sppInstIDProp = sppOP.getKey("InstanceID");
				// The pool's InstanceID is split at the ID separator into a system-name part and
				// an end part.
				String sppSysNameName= ProviderLibs.getAllButEndString((String )sppInstIDProp.getValue(),
						ProviderConstants.ID_SEPERATOR_AS_CHAR);
				String sppPrimordial = ProviderLibs.getEndString((String )sppInstIDProp.getValue(),
						ProviderConstants.ID_SEPERATOR_AS_CHAR);
				CIMProperty<?> deSysNameProp = deOP.getKey("SystemName");
				String deSysName= deSysNameProp != null ? (String) deSysNameProp.getValue() : null;
				// Example: an end part of Primordial, a system-name part equal to the disk
				// extent's SystemName, and that name also equal to the device's storage system
				// name returns the association instance; any mismatch falls through to not found.
				if ("Primordial".equals(sppPrimordial)
						&& null != sppSysNameName
						&& null != deSysName
						&& sppSysNameName.equals(deSysName)
						&& sppSysNameName.equals(device.getStorageSystemName())) {
					// primordial pool found, and matches the disk extent's
					// storage system
					return generateInstance(op, localOnly, includeClassOrigin, propertyList, sppOP, deOP);
				}
			}
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch (WBEMException we) {
			throw (we);
		} catch (Throwable th) {
			// Not-found and other WBEM errors pass through unchanged; anything else is wrapped as
			// CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference1SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
		// Only a non-null SystemName value is copied, so a path without it gives an empty table.
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpSysName = opRef2.getKey("SystemName");
		if (null != cpSysName) {
			String sysName = (String) cpSysName.getValue();
			if (null != sysName) {
				ret.put("SystemName", sysName);
			}
		}
		return ret;
	}

	/**
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpInstID = opRef1.getKey("InstanceID");
		if (null != cpInstID) {
			String instID = (String) cpInstID.getValue();
			// The system name is the InstanceID with its end part removed by getAllButEndString; a
			// missing InstanceID or a null result leaves the table empty.
			String sysName = (null != instID)
					? ProviderLibs.getAllButEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR) : null;
			if (null != sysName) {
				ret.put("SystemName", sysName);
			}
		}
		return ret;
	}

	/**
	 * 
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#refEnumerate(com.elbelio.smi.common.CustomCloseableIterator, 
	 * javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, boolean, java.lang.String[], java.lang.String, 
	 * java.lang.String, boolean, boolean)
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try {
			boolean needToCloseIter = true;
			// Same dispatch as assocEnumerate, but with only a role to match; on the disk extent
			// side the results are this association's own paths or instances.
			if (null != assocName
					&& "HITACHI_AssociatedStoragePoolPrimordialComponentDiskExtent"
							.equalsIgnoreCase(assocName.getObjectName())) {
				// We first attempt to recognize the passed objectName - either
				// a disk extent, or a StoragePoolPrimordial
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference1Instrumentation().instanceExists(objectName)) {

					CIMObjectPath deOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName
											.getPort(), objectName.getNamespace(), getReference2ClassName(), null);
					// A separate path with the same scheme, host, port, namespace, class, keys and
					// XML schema name is built to serve as the first reference in the
					// ReferenceInfo.
					CIMObjectPath opObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
						objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName
									.getKeys(), objectName.getXmlSchemaName());
					ReferenceInfo newRefInfo = new ReferenceInfo(opObjectName, null, getReference1PropertyName(),
												getReference2PropertyName(), false, includeClassOrigin, propertyList,
												isObjectPath, this);
					// As in enumerate, the disk extent call asks for paths with an empty property
					// list and carries the caller's includeClassOrigin, propertyList and
					// isObjectPath in newRefInfo, with localOnly fixed to false there.
					getReference2Instrumentation().enumerate(iter, deOP, false, true, new String[0], null, null,
												continueOnError, true, getReference2SearchProperties(objectName),
												newRefInfo);
					needToCloseIter = false;
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
						&& getReference2Instrumentation().instanceExists(objectName)) {
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
										"SystemName");
					CIMObjectPath sppOP = getReference1Instrumentation().generateObjectPath(objectName,
							device.getRMIObject());
					CIMObjectPath opObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
										objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(),
										objectName.getKeys(), objectName.getXmlSchemaName());
					if (isObjectPath) {
						// The association is built with the generated pool path first and the
						// copied disk extent path second.
						iter.add(generateObjectPath(objectName, sppOP, opObjectName));
					} else {
						iter.add(generateInstance(objectName, false, includeClassOrigin,
								propertyList, sppOP, opObjectName));
					}
				}
			}
			// Mark iterator as closed
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw (we);
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw (we);
		}
	}

}
