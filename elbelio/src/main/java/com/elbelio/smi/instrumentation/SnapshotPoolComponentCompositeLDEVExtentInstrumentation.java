/*
 * Serves the CIM association that links snapshot pools to the composite LDEV extents they contain,
 * for association, reference and plain enumeration requests. Each public entry point checks the
 * association class, the source class and the role names, resolves the managed device from the
 * given object path, and then either walks a pool's LDEV numbers through
 * getCompositeLDEVsFromSnapshotPool or looks up the single QS thin pool that owns an extent.
 * Results are added to the caller's iterator, which is finished with done() on success. On failure
 * it is given the exception and closed before the error is rethrown.
 */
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

public final class SnapshotPoolComponentCompositeLDEVExtentInstrumentation
		extends BaseAssocInstrumentation {

	/**
	 * Reference 1 is the snapshot pool under the GroupComponent role and reference 2 is the
	 * composite LDEV extent under PartComponent; both instrumentations are looked up by class
	 * name, and the helper methods use them to build endpoint paths and instances.
	 */
	protected SnapshotPoolComponentCompositeLDEVExtentInstrumentation() {
		super(
				"HITACHI_SnapshotPoolComponentCompositeLDEVExtent",
				"HITACHI_SnapshotPool",
				"GroupComponent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"),
				"HITACHI_CompositeLDEVExtent", "PartComponent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation"));
	}

	/**
	 * Returns the objects at the far end of the association rather than the association objects
	 * themselves: extents for a pool, or the owning pool for an extent.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			boolean shouldTestInst) throws WBEMException {

		try {
			boolean needToCloseIter = true;
			// Any other association name falls through with nothing added, but the iterator is
			// still completed below.
			if ((null != assocName && "HITACHI_SnapshotPoolComponentCompositeLDEVExtent"
					.equalsIgnoreCase(assocName.getObjectName()))) {
				// The source must be a snapshot pool, and any role or resultRole given must match
				// the GroupComponent and PartComponent names respectively.
				if ((objectName.getObjectName()
						.equalsIgnoreCase(getReference1ClassName()))
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference2PropertyName()))) {
					// The existence check is skipped when the caller has already validated the
					// instance.
					if (!shouldTestInst
							|| getReference1Instrumentation().instanceExists(
									objectName)) {
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"InstanceID");

						CIMProperty<?> cpPoolID = objectName
								.getKey("InstanceID");
						String strPoolID = (String) cpPoolID.getValue();
						// The pool number is the end segment of InstanceID that
						// ProviderLibs.getEndString returns after the ID separator, parsed as a
						// short. A non-numeric or out-of-range segment throws
						// NumberFormatException, which the Throwable handler turns into
						// CIM_ERR_FAILED.
						short poolID = Short
								.parseShort(ProviderLibs.getEndString(strPoolID,
										ProviderConstants.ID_SEPERATOR_AS_CHAR));

						// With isAssocCall set, the helper yields the extents themselves instead
						// of association objects.
						getCompositeLDEVsFromSnapshotPool(device.getRMIObject(),
								iter, objectName, false, includeClassOrigin,
								propertyList, isObjectPath, poolID, true);
					}

				} else if ((objectName.getObjectName()
						.equalsIgnoreCase(getReference2ClassName()))
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference1PropertyName()))) {
					// This is the mirror case, where the source is an extent and the result is the
					// snapshot pool that holds it.
					if (!shouldTestInst
							|| getReference2Instrumentation().instanceExists(
									objectName)) {
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"SystemName");
						CIMProperty<?> cpDevID = objectName
								.getKey("DeviceID");
						String strDevID = (String) cpDevID.getValue();

						// DeviceID is parsed as a decimal long and looked up among QS thin pools
						// only. A null result means the extent belongs to no such pool, and
						// nothing is added.
						ThinPool tp = ThinPool.find(device.getRMIObject(),
								Long.valueOf(strDevID).longValue(),
								ThinPool.ThinPoolType.QS);
						if (tp != null) {
							if (isObjectPath) {
								CIMObjectPath retOP = getReference1Instrumentation()
										.generateObjectPath(objectName, tp);
								if (retOP != null) {
									iter.add(retOP);
								}
							} else {
								CIMInstance ret = getReference1Instrumentation()
										.generateInstance(objectName, false,
												includeClassOrigin, propertyList,
												tp);
								if (ret != null) {
									iter.add(ret);
								}
							}
						}
					}
				}
			}

			/* Automatically close the Iterator */
			if (null != iter) {
				// Signals normal completion to the consumer. The catch blocks instead attach the
				// exception and close the iterator, so exactly one of these paths ends it.
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any non-WBEM failure, such as a parse error or a null key, is wrapped as
			// CIM_ERR_FAILED with the original kept as the cause.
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
	 * Lists every association instance by walking all thin pools of every mapped device.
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
			for (RMIObjectMapping device : devices) {
				// The value -1 is passed instead of a specific pool number, and isAssocCall is
				// false, so association objects are produced.
				getCompositeLDEVsFromSnapshotPool(device.getRMIObject(), iter, op,
						localOnly, includeClassOrigin, propertyList,
						isObjectPath, (short) -1, false);
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			if (null != iter) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
						th.toString(), null, th);

				iter.setException(we);
				iter.close();
				throw we;
			}
		}

		/* Automatically close the Iterator */
		if (null != iter) {
			iter.done();
		}
	}

	/*
	 * When isAssocCall is set, the associated CompositeLDEVExtent objects are
	 * returned instead of the association objects.
	 */
	private void getCompositeLDEVsFromSnapshotPool(RMIObjectCache objCache,
			CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, boolean isObjectPath, short tPoolID,
			boolean isAssocCall) throws Exception {
		// The callback collects the pools that ThinPool.getThinPools finds into a list, which is
		// read back and then released.
		CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
		ThinPool.getThinPools(objCache, callback, tPoolID, false);
		LinkedList<ThinPool> tPools = callback.getReturnValue();

		callback = null;

		// poll() drains the list, so each pool is visited once and dropped from the list as it is
		// processed.
		for (ThinPool tp = tPools.poll(); tp != null; tp = tPools.poll()) {
			// The pool's path is built once and shared as the GroupComponent end for every extent
			// in that pool.
			CIMObjectPath antObj = getReference1Instrumentation()
					.generateObjectPath(op, tp);

			Set<String> containedDNs = tp.getContainingLDEVs();
			for (String DN : containedDNs) {
				// An LDEV number with no DeviceNumber in the cache is skipped, so a pool may yield
				// fewer results than it has numbers.
				DeviceNumber data = DeviceNumber.find(DN, true, objCache);
				if (data != null) {
					CIMObjectPath depObj = getReference2Instrumentation()
							.generateObjectPath(op, data);
					// isObjectPath decides between adding paths and full instances; isAssocCall
					// decides whether they describe the association or the extent.
					if (isObjectPath) {

						CIMObjectPath retOP;
						if (!isAssocCall) {
							retOP = generateObjectPath(op, antObj, depObj);
						} else {
							retOP = depObj;
						}

						if (retOP != null) {
							iter.add(retOP);
						}
					} else {
						CIMInstance ret;
						if (!isAssocCall) {
							ret = generateInstance(op, localOnly, includeClassOrigin,
									propertyList, antObj, depObj);
						} else {
							// The extent instance is built from the DeviceNumber data itself, not
							// from its path.
							ret = getReference2Instrumentation().generateInstance(
									op, localOnly, includeClassOrigin, propertyList, data);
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
	 * Returns the association objects that reference the given pool or extent. Unlike
	 * assocEnumerate, there is no resultRole filter here, and the existence check is always made.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try {
			boolean needToCloseIter = true;
			if ((null != assocName && "HITACHI_SnapshotPoolComponentCompositeLDEVExtent"
					.equalsIgnoreCase(assocName.getObjectName()))) {

				if ((objectName.getObjectName()
						.equalsIgnoreCase(getReference1ClassName()))
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))) {
					if (getReference1Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"InstanceID");

						CIMProperty<?> cpPoolID = objectName
								.getKey("InstanceID");
						String strPoolID = (String) cpPoolID.getValue();
						short poolID = Short
								.parseShort(ProviderLibs.getEndString(strPoolID,
										ProviderConstants.ID_SEPERATOR_AS_CHAR));

						// isAssocCall is false here, so each contained extent produces an
						// association object whose GroupComponent is this pool.
						getCompositeLDEVsFromSnapshotPool(device.getRMIObject(),
								iter, objectName, false, includeClassOrigin,
								propertyList, isObjectPath, poolID, false);
					}
				} else if ((objectName.getObjectName()
						.equalsIgnoreCase(getReference2ClassName()))
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))) {
					if (getReference2Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"SystemName");

						CIMProperty<?> cpDevID = objectName
								.getKey("DeviceID");
						String strDevID = (String) cpDevID.getValue();

						ThinPool tp = ThinPool.find(device.getRMIObject(),
								Long.valueOf(strDevID).longValue(),
								ThinPool.ThinPoolType.QS);

						if (tp != null) {
							// A new path is built from every component of the request path, and it
							// serves as the PartComponent reference of the result.
							CIMObjectPath depOp = new CIMObjectPath(
									objectName.getScheme(), objectName.getHost(),
									objectName.getPort(), objectName.getNamespace(),
									objectName.getObjectName(), objectName.getKeys(),
									objectName.getXmlSchemaName());

							// The owning pool's path becomes the GroupComponent end.
							CIMObjectPath antObj = getReference1Instrumentation()
									.generateObjectPath(objectName, tp);

							if (isObjectPath) {
								CIMObjectPath retOP = generateObjectPath(objectName,
										antObj, depOp);
								if (retOP != null) {
									iter.add(retOP);
								}
							} else {
								CIMInstance ret = generateInstance(objectName, false,
										includeClassOrigin, propertyList, antObj,
										depOp);
								if (ret != null) {
									iter.add(ret);
								}
							}
						}
					}
				}
			}

			/* Automatically close the Iterator */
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
			// This handler alone logs the failure at SEVERE before wrapping it as CIM_ERR_FAILED.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
