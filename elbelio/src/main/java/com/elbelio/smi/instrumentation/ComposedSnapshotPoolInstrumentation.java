package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Association of HITACHI_StorageVolume LDEVs (Antecedent) with the HITACHI_SnapshotPool that
 * contains them (Dependent). From the volume side, only QS-type ThinPools are considered.
 */
public final class ComposedSnapshotPoolInstrumentation extends BaseAssocInstrumentation {

	protected ComposedSnapshotPoolInstrumentation() {
		super("HITACHI_ComposedSnapshotPool", "HITACHI_StorageVolume", "Antecedent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"),
				"HITACHI_SnapshotPool", "Dependent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"));
	}

	/**
	 * Lists the objects associated with the given object name through the
	 * 'HITACHI_ComposedSnapshotPool' association, using the role and result role filters. The object
	 * name is either a 'HITACHI_StorageVolume' or a 'HITACHI_SnapshotPool'.
	 *
	 * @param iter iterator to receive returned data
	 * @param assocName association class/path specifying association to be enumerated
	 * @param objectName object (path or class) over which to find associations
	 * @param resultClass filter specifying to return only if either source (target) or targets
	 *            (source) are of this class
	 * @param role source (target) filter: return only targets whose sources have this role
	 *            [optional]
	 * @param resultRole target (source) filter: return only sources whose targets have this role
	 *            [optional]
	 * @param includeClassOrigin whether or not to include class origin data in instances
	 * @param propertyList properties to include in instances
	 * @param filterQueryLanguage filter query language to use [optional]
	 * @param filterQuery filter query string [optional]
	 * @param continueOnError continue in presence of errors
	 * @param isObjectPath if object paths are to be returned
	 * @param shouldTestInst if it should be tested if the object name corresponds to an existing
	 *            instance
	 * @throws WBEMException any errors or failures
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, // HITACHI_StorageVolume or HITACHI_SnapshotPool
			String resultClass, String role, // Antecedent or Dependent
			String resultRole, // the opposite role
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {

		try {
			boolean needToCloseIter = true;

			// Any other association name produces no results, but done is still called.
			if (null != assocName
					&& "HITACHI_ComposedSnapshotPool".equalsIgnoreCase(assocName.getObjectName())) {

				// Pool side. When role or resultRole are given, they must be Dependent and
				// Antecedent respectively.
				if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {

					if (!shouldTestInst || getReference2Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
								"InstanceID");

						CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
						String strPoolID = (String) cpPoolID.getValue();
						// The part of InstanceID after ID_SEPERATOR_AS_CHAR must parse as a short.
						// A non-numeric or out-of-range value throws NumberFormatException, which
						// is reported as CIM_ERR_FAILED.
						short poolID = Short.parseShort(
								ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

						// Passing isAssocCall true makes the helper emit the StorageVolume paths
						// or instances themselves rather than association objects.
						getStorageVolumesFromSnapshotPool(device.getRMIObject(), iter, objectName, false,
								includeClassOrigin, propertyList, isObjectPath, poolID, true);
					}

				} else if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))
						&& (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName))) {
					// Volume side. DeviceID must parse as a long. At most one QS pool is returned;
					// when there is none, the result is empty but completed.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

					CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
					String strDevID = (String) cpDevID.getValue();
					ThinPool tp = ThinPool.find(device.getRMIObject(), Long.valueOf(strDevID).longValue(),
							ThinPool.ThinPoolType.QS);

					if (tp != null) {
						if (isObjectPath) {
							CIMObjectPath retOP = getReference2Instrumentation().generateObjectPath(objectName, tp);

							if (retOP != null) {
								iter.add(retOP);
							}
						} else {
							CIMInstance ret = getReference2Instrumentation().generateInstance(objectName, false,
									includeClassOrigin, propertyList, tp);

							if (ret != null) {
								iter.add(ret);
							}
						}
					}
				}
			}

			// Reached only when nothing threw, so an unmatched request still ends with done.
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
	 * The enumerate method returns the entire contents of the association between the relevant
	 * instances from 'HITACHI_StorageVolume' and from 'HITACHI_SnapshotPool'.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {

		// This lookup is outside the try, so its failures leave the iterator untouched.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try {
			for (RMIObjectMapping device : devices) {
				// Passing isAssocCall false emits association objects pairing each volume with its
				// pool.
				getStorageVolumesFromSnapshotPool(device.getRMIObject(), iter, op, localOnly, includeClassOrigin,
						propertyList, isObjectPath, (short) -1, false);
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			if (null != iter) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				iter.setException(we);
				iter.close();
				throw we;
			}
		}

		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * The getInstance method loads the relevant instance of the 'HITACHI_ComposedSnapshotPool'
	 * association and returns its value.
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath opObjectName, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {

		try {
			String pnReference2 = getReference2PropertyName(); // Dependent
			// A missing reference key yields a null path, which is passed on to the reference's
			// getInstance.
			CIMObjectPath opReference2 = ((opObjectName.getKey(pnReference2) != null)
					? (CIMObjectPath) opObjectName.getKey(pnReference2).getValue()
					: null);

			CIMInstance instReference2 = null;

			// Lookup errors are swallowed. A Dependent or Antecedent that cannot be loaded
			// therefore ends in CIM_ERR_NOT_FOUND rather than CIM_ERR_FAILED.
			try {
				instReference2 = getReference2Instrumentation().getInstance(opReference2, false, true, new String[] {});
			} catch (WBEMException we) {
			} // success means the instance DID exists

			if (null != instReference2) {
				String pnReference1 = getReference1PropertyName(); // Antecedent
				CIMObjectPath opReference1 = ((opObjectName.getKey(pnReference1) != null)
						? (CIMObjectPath) opObjectName.getKey(pnReference1).getValue()
						: null);

				CIMInstance instReference1 = null;

				try {
					instReference1 = getReference1Instrumentation().getInstance(opReference1, false, true,
							new String[] {});
				} catch (WBEMException we) {
				} // success means the instance DID exist

				if (null != instReference1) {
					opReference2 = instReference2.getObjectPath();

					// The result is built from the paths returned by the references' own
					// getInstance, not from the paths in the request.
					CIMInstance instReturn = generateInstance(opObjectName, localOnly, includeClassOrigin, propertyList,
							instReference1.getObjectPath(), // Antecedent
							instReference2.getObjectPath());

					return instReturn.filterProperties(propertyList);
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}

	/**
	 * Emits results for the pools that getThinPools returns for tPoolID. isAssocCall false emits
	 * association objects built from both paths. isAssocCall true emits only the StorageVolume
	 * side.
	 */
	private void getStorageVolumesFromSnapshotPool(RMIObjectCache objCache, CustomCloseableIterator<?> iter,
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, boolean isObjectPath,
			short tPoolID, boolean isAssocCall) throws Exception {

		// Get Snapshot Pools
		CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
		ThinPool.getThinPools(objCache, callback, tPoolID, false);
		LinkedList<ThinPool> tPools = callback.getReturnValue();
		callback = null;

		// poll drains the list while iterating.
		for (ThinPool tp = tPools.poll(); tp != null; tp = tPools.poll()) {

			// Dependent
			CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(op, tp);

			// Antecedent (contained DNs)
			Set<String> containedDNs = tp.getContainingLDEVs();

			for (String DN : containedDNs) {
				// LDEVs for which DeviceNumber.find returns null produce no output.
				DeviceNumber data = DeviceNumber.find(DN, true, objCache);

				CIMObjectPath antObj = getReference1Instrumentation().generateObjectPath(op, data);

				if (data != null) {

					if (isObjectPath) {
						// Generate object path
						CIMObjectPath retOP;
						if (!isAssocCall) {
							retOP = generateObjectPath(op, antObj, depObj);
						} else {
							// In this case, we need to return StorageVolume object paths
							retOP = antObj;
						}

						if (retOP != null) {
							iter.add(retOP);
						}
					} else {
						// Generate instance
						CIMInstance ret;
						if (!isAssocCall) {
							ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, antObj, depObj);
						} else {
							// In this case, we need to return StorageVolume instances
							ret = getReference1Instrumentation().generateInstance(op, localOnly, includeClassOrigin,
									propertyList, data);
						}

						if (ret != null) {
							iter.add(ret);
						}
					}
				}
			}
		}
	}

	/**
	 * Lists every 'HITACHI_ComposedSnapshotPool' instance that references the given object name,
	 * which is either a 'HITACHI_StorageVolume' or a 'HITACHI_SnapshotPool'.
	 *
	 * @param iter iterator to receive returned data
	 * @param assocName association class/path specifying association to be enumerated
	 * @param objectName object (path or class) over which to find associations
	 * @param role source (target) filter: return only targets whose sources have this role
	 *            [optional]
	 * @param includeClassOrigin whether or not to include class origin data in instances
	 * @param propertyList properties to include in instances
	 * @param filterQueryLanguage filter query language to use [optional]
	 * @param filterQuery filter query string [optional]
	 * @param continueOnError continue in presence of errors
	 * @param isObjectPath if object paths are to be returned
	 * @throws WBEMException any errors or failures
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException {
		try {
			boolean needToCloseIter = true;

			if (null != assocName
					&& "HITACHI_ComposedSnapshotPool".equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {

					// Unlike assocEnumerate, existence of the source object is always checked
					// here.
					if (getReference2Instrumentation().instanceExists(objectName)) {

						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
								"InstanceID");

						CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
						String strPoolID = (String) cpPoolID.getValue();
						short poolID = Short.parseShort(
								ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

						// Passing isAssocCall false makes this return association objects, which
						// refEnumerate requires, instead of volumes.
						getStorageVolumesFromSnapshotPool(device.getRMIObject(), iter, objectName, false,
								includeClassOrigin, propertyList, isObjectPath, poolID, false);
					}

				} else if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference1Instrumentation().instanceExists(objectName)) {

					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

					CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
					String strDevID = (String) cpDevID.getValue();
					ThinPool tp = ThinPool.find(device.getRMIObject(), Long.valueOf(strDevID).longValue(),
							ThinPool.ThinPoolType.QS);

					if (tp != null) {
						// Dependent
						CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(objectName, tp);

						// Antecedent
						CIMObjectPath antOp = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
								objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(),
								objectName.getKeys(), "http://schemas.vendor.example/wbem/wsman/1/vsp");

						if (isObjectPath) {
							// Generate object path
							CIMObjectPath retOP = generateObjectPath(objectName, antOp, depObj);

							if (retOP != null) {
								iter.add(retOP);
							}
						} else {
							// Generate instance
							CIMInstance ret = generateInstance(objectName, false, includeClassOrigin, propertyList,
									antOp, depObj);

							if (ret != null) {
								iter.add(ret);
							}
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
			// Only failures that are not WBEMExceptions are logged before being wrapped as
			// CIM_ERR_FAILED.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}
}
