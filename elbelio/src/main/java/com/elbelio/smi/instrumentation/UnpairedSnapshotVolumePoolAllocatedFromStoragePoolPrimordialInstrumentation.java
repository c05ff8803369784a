/*
 * Serves an association linking a primordial storage pool, in the Antecedent role, to an unpaired
 * snapshot volume pool, in the Dependent role. Endpoint paths and instances come from the two
 * instrumentations named in the constructor. assocEnumerate returns the far endpoint for a given
 * endpoint, while refEnumerate builds the association itself from both endpoint paths. Both locate
 * the device from the InstanceID key of the given path. Failures are recorded on the iterator,
 * which is then closed before rethrowing; otherwise iter is marked done.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public final class UnpairedSnapshotVolumePoolAllocatedFromStoragePoolPrimordialInstrumentation extends BaseAssocInstrumentation {

	protected UnpairedSnapshotVolumePoolAllocatedFromStoragePoolPrimordialInstrumentation() {
		// The arguments are, in order: the association class, then the class, role and
		// instrumentation of reference 1, then those of reference 2; the getReference1 and
		// getReference2 accessors used below return these.
		super(
				"HITACHI_UnpairedSnapshotVolumePoolAllocatedFromStoragePoolPrimordial",
		        "HITACHI_StoragePoolPrimordial",
		        "Antecedent",
		        getInstrumentationInstance(
		                "com.elbelio.smi.instrumentation.StoragePoolPrimordialInstrumentation"),
		        "HITACHI_UnpairedSnapshotVolumePool",
		        "Dependent",
		        getInstrumentationInstance(
		                "com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolInstrumentation"));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {
		try {
			// When assocName is null or names another class, nothing is added, but iter is still
			// marked done at the end.
			if (null != assocName && "HITACHI_UnpairedSnapshotVolumePoolAllocatedFromStoragePoolPrimordial".equalsIgnoreCase(assocName.getObjectName())) {
				// A null role or resultRole acts as a wildcard; for example, objectName of class
				// StoragePoolPrimordial with role "Antecedent" and resultRole "Dependent" returns
				// the snapshot volume pool.
				if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StoragePoolPrimordial") && (null == role || role.equalsIgnoreCase("Antecedent")) && (null == resultRole || resultRole.equalsIgnoreCase("Dependent"))) {
					// If the given endpoint does not exist, the result is empty rather than an
					// error.
					if (getReference1Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						if (isObjectPath) {
							CIMObjectPath op2 = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
							iter.add(op2);
						} else {
							CIMInstance ci2 = getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject());
							iter.add(ci2);
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_UnpairedSnapshotVolumePool") && (null == role || role.equalsIgnoreCase("Dependent")) && (null == resultRole || resultRole.equalsIgnoreCase("Antecedent"))) {
					if (getReference2Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						if (isObjectPath) {
							CIMObjectPath op1 = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
							iter.add(op1);
						} else {
							CIMInstance ci1 = getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject());
							iter.add(ci1);
						}
					}
				}
			}
		} catch (final Throwable th) {
			// WBEMExceptions are caught here too and rewrapped as CIM_ERR_FAILED, and the
			// Throwable's own text is used without unwrapping its cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only on the normal path, because every failure path above rethrows after closing
		// iter.
		if (null != iter) {
			iter.done();
		}
	}

	@Override
	public CIMProperty<?>[] getAdditionalProperties() {
		CIMProperty<?> props[] = new CIMProperty<?>[1];
		// The association always reports SpaceConsumed as ProviderConstants.UINT64_ZED, regardless
		// of the pools involved.
		props[0] = new CIMProperty<UnsignedInteger64>("SpaceConsumed", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false);
		return props;
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		// The other end's InstanceID value is reused as SystemName, so InstanceID "X" yields
		// {SystemName="X"}; a missing key or null value yields an empty table, and the null check
		// matters because Hashtable rejects null values.
		CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
		if (null != cpInstID) {
			String instID = (String)cpInstID.getValue();
			if (null != instID) {
				ret.put("SystemName", instID);
			}
		}
		return ret;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		// This mirrors getReference1SearchProperties exactly; both directions map InstanceID to
		// SystemName.
		CIMProperty<?> cpInstID = opRef1.getKey("InstanceID");
		if (null != cpInstID) {
			String instID = (String)cpInstID.getValue();
			if (null != instID) {
				ret.put("SystemName", instID);
			}
		}
		return ret;
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			// Because && binds tighter than ||, the parenthesised condition holds when either end
			// matches its class and role (a null role acts as a wildcard) and also exists.
			if (null != assocName && "HITACHI_UnpairedSnapshotVolumePoolAllocatedFromStoragePoolPrimordial".equalsIgnoreCase(assocName.getObjectName()) &&
					(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && getReference1Instrumentation().instanceExists(objectName) ||
					objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && getReference2Instrumentation().instanceExists(objectName))
					){
				// Both endpoint paths are derived from the same device, whichever end was given.
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
				CIMObjectPath sppOP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
				CIMObjectPath usvpOP = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
				if (isObjectPath) {
					// The two paths are passed in reference 1, reference 2 order, matching the
					// order in which the constructor registers the endpoints.
					CIMObjectPath allocOP = generateObjectPath(objectName, sppOP, usvpOP);
					iter.add(allocOP);
				} else {
					CIMInstance allocCI = generateInstance(objectName, false, includeClassOrigin, propertyList, sppOP, usvpOP);
					iter.add(allocCI);
				}
			}
		} catch (WBEMException we) {
			// WBEMExceptions keep their code; any other Throwable is wrapped as CIM_ERR_FAILED and
			// also logged at SEVERE.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final Throwable th) {
			WBEMException wrapped = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(wrapped);
				iter.close();
			}
			throw wrapped;
		}
		if (null != iter) {
			iter.done();
		}
	}

}
