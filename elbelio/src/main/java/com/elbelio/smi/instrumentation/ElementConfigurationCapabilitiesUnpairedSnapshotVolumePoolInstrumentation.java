/*
 * Links each unpaired snapshot volume pool to its storage configuration capabilities, one pair per
 * managed device, and answers enumerate, associator and reference requests for that link. No pool
 * listing is done: both ends are generated directly from a device's RMI object, and the device is
 * located from an object path's InstanceID key. All three methods record a failure on the caller's
 * iterator and close it before rethrowing, and call done() after a normal finish.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public final class ElementConfigurationCapabilitiesUnpairedSnapshotVolumePoolInstrumentation extends BaseAssocInstrumentation {

	protected ElementConfigurationCapabilitiesUnpairedSnapshotVolumePoolInstrumentation() {
		super(
			"HITACHI_ElementConfigurationCapabilitiesUnpairedSnapshotVolumePool",// Class Name
			"HITACHI_UnpairedSnapshotVolumePool",// Ref1 Class Name
			"ManagedElement",// Ref1 Property Name
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolInstrumentation"),
			"HITACHI_StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool",// Ref2 Class Name
			"Capabilities",//Ref2 Property Name
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation"));

	}

	/**
	 * Custom assocEnumerate: the counterpart of the given
	 * UnpairedSnapshotVolumePool or Storage Configuration Capabilities
	 * instance is generated from the managed device of that instance.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			// Requests naming any other association class produce no results, but still end with
			// done().
			if ((null != assocName) && ("HITACHI_ElementConfigurationCapabilitiesUnpairedSnapshotVolumePool".equalsIgnoreCase(assocName.getObjectName()))) {
				// This branch handles a pool path: role must be null or the reference 1 role,
				// resultRole null or the reference 2 role, and the pool instrumentation must
				// confirm the instance exists. The result is the capabilities path or instance for
				// the same device.
				if ((objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName())) &&
					(((null == role) ? true : role.equalsIgnoreCase(this.getReference1PropertyName()))) &&
					((null == resultRole) ? true : resultRole.equalsIgnoreCase(this.getReference2PropertyName())) &&
					(getReference1Instrumentation().instanceExists(objectName))) {
						final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						if (isObjectPath) {	
							iter.add(this.getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						} else {
							// assocEnumerate has no localOnly argument, so false is passed to
							// generateInstance.
							iter.add(this.getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
						}
				} else if ((objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName())) &&
						(((null == role) ? true : role.equalsIgnoreCase(this.getReference2PropertyName())))   &&
						((null == resultRole) ? true : resultRole.equalsIgnoreCase(this.getReference1PropertyName())) &&
						(getReference2Instrumentation().instanceExists(objectName))) {
							// The mirrored branch takes a capabilities path with the roles swapped
							// and returns the pool end for that device.
							final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
							if(isObjectPath) {
								iter.add(this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
							} else {
								iter.add(this.getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
							}
				}
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

		// Reached only without an exception, including when no branch matched, so the caller gets
		// a completed result that may be empty.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * Custom enumerate: one association between the
	 * UnpairedSnapshotVolumePool and its StorageConfigurationCapabilities
	 * is created for each managed device.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

		// One mapping per managed device; with none, the loop adds nothing and the iterator is
		// only marked done.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try {

			for(final RMIObjectMapping device : devices) {
				// Both ends come from op and the same device's RMI object, so each iteration adds
				// exactly one association: three mappings give three results.
				final CIMObjectPath opUnpairedSnapshotVolumePool = this.getReference1Instrumentation().generateObjectPath(op,
				device.getRMIObject());

				final CIMObjectPath opStorageConfigurationCapabilities = this.getReference2Instrumentation().generateObjectPath(op,
				device.getRMIObject());

				if (isObjectPath) {
					iter.add(generateObjectPath(op, opUnpairedSnapshotVolumePool, opStorageConfigurationCapabilities));
				} else {
					iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, opUnpairedSnapshotVolumePool, opStorageConfigurationCapabilities));
				}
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

		if (null != iter) {
			iter.done();
		}

	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#refEnumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean)
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			 throws WBEMException {
		 try {
			 if ((null != assocName) && 
					 ("HITACHI_ElementConfigurationCapabilitiesUnpairedSnapshotVolumePool".equalsIgnoreCase(assocName.getObjectName()))) {
				// Unlike assocEnumerate there is no resultRole. Either end qualifies when role is
				// null or matches that end's property name, and its instrumentation confirms the
				// instance exists.
				if (((objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName()))
				&& (((null == role) ? true : role.equalsIgnoreCase(this.getReference1PropertyName())))
				&& (getReference1Instrumentation().instanceExists(objectName))) 
				|| ((objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName())) 
				&& (((null == role) ? true : role.equalsIgnoreCase(this.getReference2PropertyName())))
				&& (getReference2Instrumentation().instanceExists(objectName)))) {
					// Object name will be either the Ref1 or the Ref2 ObjectPath
					// Find the managed device from this and use it to construct the associations
					final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
					// Both ends are rebuilt from the device, whichever end objectName named, and
					// objectName is the base path for the generated association.
					final CIMObjectPath opUnpairedSnapshotVolumePool = this.getReference1Instrumentation().generateObjectPath(objectName,
							device.getRMIObject());
					final CIMObjectPath opStorageConfigurationCapabilities = this.getReference2Instrumentation().generateObjectPath(objectName,
							device.getRMIObject());
					if(isObjectPath) {
						iter.add(generateObjectPath(objectName, opUnpairedSnapshotVolumePool, opStorageConfigurationCapabilities));
					} else {
						iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, opUnpairedSnapshotVolumePool, opStorageConfigurationCapabilities));
					}
					}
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

		// Called after a normal finish, including when objectName matched neither end and nothing
		// was added.
		if (null != iter) {
			iter.done();
		}
	}
}
