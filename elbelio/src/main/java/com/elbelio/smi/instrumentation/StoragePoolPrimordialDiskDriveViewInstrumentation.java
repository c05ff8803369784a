/*
 * Serves the association between primordial storage pools and disk drive views, answering
 * associator, reference, enumerate and get-instance requests through the pool and drive-view
 * instrumentations passed to the constructor. Starting from a pool, the caller's iterator goes to
 * the drive-view instrumentation with a search table built from the pool's InstanceID. Starting
 * from a drive view, the managed device is found through the DDSystemName key and its pool is
 * built. In each iterator-based method a failure is set on the iterator, the iterator is closed,
 * and the failure is rethrown as a WBEMException.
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

public class StoragePoolPrimordialDiskDriveViewInstrumentation extends
		BaseAssocInstrumentation {

	/**
	 * Constructor for StoragePoolPrimordialDiskDriveViewInstrumentation.
	 */
	protected StoragePoolPrimordialDiskDriveViewInstrumentation() {
		// Reference 1 is the pool class with role GroupComponent, and reference 2 is the
		// drive-view class with role PartComponent; every role and class check below relies on
		// this order.
		super("HITACHI_StoragePoolPrimordialDiskDriveView",
				"HITACHI_StoragePoolPrimordial", "GroupComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolPrimordialInstrumentation"),
				"HITACHI_DiskDriveView", "PartComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation"));
	}

	/**
	 * Returns the far endpoints of the association for objectName, ignoring resultClass. Anything
	 * that fails the name, class or role checks leaves an empty iterator that is marked done.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String propertyList[],
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			// Cleared when the iterator is passed to the drive-view instrumentation, so that it is
			// not marked done here as well.
			boolean needToCloseIter = true;

			if (null != assocName
					&& "HITACHI_StoragePoolPrimordialDiskDriveView"
							.equalsIgnoreCase(assocName.getObjectName())) {
				// Each role filter is skipped when null. For example, a pool with role
				// GroupComponent and no resultRole enters this branch, but a resultRole of
				// GroupComponent does not.
				if ((objectName.getObjectName()
						.equalsIgnoreCase(getReference1ClassName()))
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference2PropertyName()))) {
					// objectName is a StoragePoolPrimordial
					if (getReference1Instrumentation().instanceExists(
							objectName)) {
						// A pool that does not exist leads to no enumeration and an empty,
						// finished result.
						getReference2Instrumentation().enumerate(iter,
								objectName, false, includeClassOrigin,
								propertyList, filterQueryLanguage, filterQuery,
								continueOnError, isObjectPath,
								getReference2SearchProperties(objectName), null);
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
					// objectName is a DiskDriveView
					RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									"DDSystemName");
					if (isObjectPath) {
						iter.add(getReference1Instrumentation()
								.generateObjectPath(objectName,
										device.getRMIObject()));
					} else {
						CIMInstance instStoragePoolPrimordial = getReference1Instrumentation()
								.generateInstance(objectName, false,
										includeClassOrigin, propertyList,
										device.getRMIObject());
						// Unlike the path case, the generated pool instance is cut down to
						// propertyList before it is added.
						iter.add(instStoragePoolPrimordial
								.filterProperties(propertyList));
					}
				}
			}
			// Finishes the iterator for every outcome that did not delegate it, including no
			// match.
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
			// Non-WBEM failures become CIM_ERR_FAILED with the original kept as the cause.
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
	 * Builds the full list of associations. For each device mapping, a fresh iterator gathers the
	 * drive views of that device's pool, and processMultipleIterators merges all of these
	 * iterators into iter. expectedValues and the filter query are ignored.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String propertyList[], String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		try {
			Collection<RMIObjectMapping> devices = RMIObjectMapping
					.getAllRMIObjectMappings();
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(
					devices.size());

			// no matter if isObjectPath is true, we need to pass in extra
			// information through a reference
			for (RMIObjectMapping device : devices) {
				CustomCloseableIterator<?> deviceIter;
				// The iterator's element type comes from isReturnIteratorForObjectPath, the same
				// test the merge below receives, so producers and merger agree.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath,
						refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				CIMObjectPath sppOP = getReference1Instrumentation()
						.generateObjectPath(op, device.getRMIObject());
				CIMObjectPath ddvOP = new CIMObjectPath(op.getScheme(),
						op.getHost(), op.getPort(), op.getNamespace(),
						getReference2ClassName(), null);
				ReferenceInfo newRefInfo = new ReferenceInfo(sppOP,
						null, getReference1PropertyName(),
						getReference2PropertyName(), localOnly,
						includeClassOrigin, propertyList, isObjectPath, this);
				// The delegate always returns paths with an empty property list, while the
				// caller's output options ride along in newRefInfo together with this
				// instrumentation.
				getReference2Instrumentation().enumerate(deviceIter, ddvOP,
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
			// Skipped when an error has already closed the iterator.
			if (null != iter && !iter.isClosed())
				iter.done();
		}
	}

	/**
	 * Resolves the association named by op's two reference keys and returns it only when the pool
	 * and the drive view share a system. If a key is missing or a check fails, CIM_ERR_NOT_FOUND
	 * is thrown with op as the message.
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

			String ddvPropName = getReference2PropertyName();
			CIMObjectPath ddvOP = (op.getKey(ddvPropName) != null) ? (CIMObjectPath) op
					.getKey(ddvPropName).getValue()
					: null;

			if (null != ddvOP && null != sppOP) {
				CIMInstance sppInst = null;
				CIMInstance ddvInst = null;

				// Each endpoint is fetched through its own instrumentation, and its path is
				// replaced by the path of the returned instance.
				try {
					sppInst = getReference1Instrumentation().getInstance(
							sppOP, false, false, new String[0]);
					sppOP = sppInst.getObjectPath();
					ddvInst = getReference2Instrumentation().getInstance(ddvOP,
							false, false, new String[0]);
					ddvOP = ddvInst.getObjectPath();
				} catch (WBEMException we) {
					// The reworded NOT_FOUND names the pool if sppInst is still null, and
					// otherwise the drive view.
					if (we.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
						throw new WBEMException(we.getID(),
								"Unable to located endpoint: "
										+ ((null == sppInst) ? sppOP : ddvOP)
										+ " for op: " + op);
					}
					throw we;
				}
				ddvInst = null;
				sppInst = null;

				// Here the device is looked up from the pool path's InstanceID key, whereas the
				// list and reference methods use the drive view's DDSystemName.
				RMIObjectMapping device = ProviderLibs
						.getManagedDeviceFromObjectPath(sppOP, "InstanceID");
				CIMProperty<?> sppInstIDProp = sppOP.getKey("InstanceID");
				// The InstanceID is divided at ID_SEPERATOR_AS_CHAR into a leading system part and
				// an end part.
				String sppSysNameName = ProviderLibs.getAllButEndString(
						(String) sppInstIDProp.getValue(),
						ProviderConstants.ID_SEPERATOR_AS_CHAR);
				String sppPrimordial = ProviderLibs.getEndString(
						(String) sppInstIDProp.getValue(),
						ProviderConstants.ID_SEPERATOR_AS_CHAR);

				CIMProperty<?> ddvSysNameProp = ddvOP.getKey("DDSystemName");
				String ddvSysName = (ddvSysNameProp != null) ? (String) ddvSysNameProp
						.getValue()
						: null;

				// A match needs all three: an end part exactly equal to "Primordial", a
				// DDSystemName equal to the leading part, and a device storage system name equal
				// to that same part.
				if ("Primordial".equals(sppPrimordial) && null != sppSysNameName
						&& null != ddvSysName
						&& sppSysNameName.equals(ddvSysName)
						&& sppSysNameName.equals(device.getStorageSystemName())) {
					return generateInstance(op, localOnly, includeClassOrigin,
							propertyList, sppOP, ddvOP);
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
	 * The drive-view filter maps SystemName to the pool's whole InstanceID. It is empty when that
	 * key or its value is null.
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
	 * Returns association objects instead of endpoints, checking only role, because there is no
	 * resultRole here.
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
					&& "HITACHI_StoragePoolPrimordialDiskDriveView"
							.equalsIgnoreCase(assocName.getObjectName())) {
				if ((objectName.getObjectName()
						.equalsIgnoreCase(getReference1ClassName()))
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference1Instrumentation().instanceExists(
								objectName)) {
					// From a pool, drive views are enumerated straight into iter with a class-only
					// path, and that call is left to finish the iterator.
					CIMObjectPath ddvOP = new CIMObjectPath(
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
					getReference2Instrumentation().enumerate(iter, ddvOP, false,
							true, new String[0], null, null, continueOnError,
							true, getReference2SearchProperties(objectName),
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
									"DDSystemName");
					// From a drive view, a single association is added, pointing at its device's
					// pool and at a new path with the drive view's parts.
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
