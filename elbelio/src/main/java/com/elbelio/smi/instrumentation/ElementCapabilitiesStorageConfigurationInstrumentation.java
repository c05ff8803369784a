/*
 * Serves one association class that links a storage configuration service to its storage
 * configuration capabilities, handling association, reference and full enumeration requests. Each
 * request finds a managed device mapping, from a key of the queried path or by walking all
 * registered mappings, and has the two end instrumentations build the paths or instances. The
 * capabilities end is always produced from the device's storage system name, while the service end
 * is produced from the device's RMI object. Results go to the caller's CustomCloseableIterator,
 * which is finished with done() on success, or is given the WBEMException and closed on failure.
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

public class ElementCapabilitiesStorageConfigurationInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Reference 1 is the service end under role ManagedElement and reference 2 is the capabilities
	 * end under role Capabilities; role checks compare against these names ignoring case.
	 */
	protected ElementCapabilitiesStorageConfigurationInstrumentation() {
		super(
				"HITACHI_ElementCapabilitiesStorageConfiguration",
				"HITACHI_StorageConfigurationService",
				"ManagedElement",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationServiceInstrumentation"),
				"HITACHI_StorageConfigurationCapabilities",
				"Capabilities",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesInstrumentation"));
	}
	
	/**
	 * Returns the opposite end of objectName as a path or an instance and adds at most one result.
	 * A different association name, an objectName of neither end class, a role or resultRole
	 * naming the wrong end, or an object that does not exist all leave the iterator with nothing
	 * added.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		try {
				if( (null != assocName) &&
					"HITACHI_ElementCapabilitiesStorageConfiguration".equalsIgnoreCase(assocName.getObjectName()) ) {

					// Service side: the device is taken from the SystemName key of the service
					// path, and the capabilities end is built from that device's storage system
					// name.
					if( objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
							(null==role || role.equalsIgnoreCase(getReference1PropertyName())) &&
							(null==resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())) &&
							getReference1Instrumentation().instanceExists(objectName)) {
						// Is a valid association for StorageConfigurationService
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						if(isObjectPath) {
							iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getStorageSystemName()));
						}
						else {
							iter.add( getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getStorageSystemName() ) );
						}
					}
					else if( objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
							(null==role || role.equalsIgnoreCase(getReference2PropertyName())) &&
							(null==resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())) &&
							getReference2Instrumentation().instanceExists(objectName)) {
						// Is a valid association for StorageConfigurationCapabilities
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						// Capabilities side: the device is found through the InstanceID key, and
						// the service end is built from the device's RMI object.
						if(isObjectPath) {
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						}
						else {
							iter.add( getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject() ) );
						}
					}
				}
				// done() sits inside the try, so if it throws, the catch blocks below record the
				// error on the iterator and close it; it is also called when nothing matched.
				if( null != iter ) {
					iter.done();
				}
		}
		catch(WBEMException we) {
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			// Non-WBEM failures, for example a NullPointerException when objectName is null,
			// become CIM_ERR_FAILED with the original as cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	/**
	 * Emits one association per registered device mapping, each pairing the service path built
	 * from the device's RMI object with the capabilities path built from its storage system name.
	 * With no mappings, only done() is called.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath ref,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		CIMObjectPath opStorageConfigurationService = null;
		CIMObjectPath opStorageConfigurationCapabilities = null;

		try {
			// The mappings are fetched inside the try, so a failure here is also recorded on the
			// iterator before it propagates.
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			for (RMIObjectMapping device : devices) {
				opStorageConfigurationCapabilities = getReference2Instrumentation().generateObjectPath(ref, device.getStorageSystemName());
				opStorageConfigurationService = getReference1Instrumentation().generateObjectPath(ref, device.getRMIObject());
				if( isObjectPath ) {
					iter.add(generateObjectPath(ref, opStorageConfigurationService, opStorageConfigurationCapabilities));
				}
				else {
					iter.add(generateInstance( ref, localOnly, includeClassOrigin, propertyList, opStorageConfigurationService, opStorageConfigurationCapabilities));
				}
			}
			if( null != iter ) {
				iter.done();
			}
		}
		catch(WBEMException we) {
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch( Throwable th ) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} 
	}
	
	/**
	 * Returns the single association that references objectName, whichever end it is on; role,
	 * when given, must name that end.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		try {
				if( (null != assocName) &&
					"HITACHI_ElementCapabilitiesStorageConfiguration".equalsIgnoreCase(assocName.getObjectName()) ) {
					// Chooses the key used to locate the device: SystemName for a service path,
					// InstanceID for a capabilities path.
					boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());
					if( (isObjectNameRef1 && (null==role || role.equalsIgnoreCase(getReference1PropertyName())) &&
					getReference1Instrumentation().instanceExists(objectName)) ||
					(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
							(null==role || role.equalsIgnoreCase(getReference2PropertyName())) &&
							getReference2Instrumentation().instanceExists(objectName)) ) {
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,(isObjectNameRef1) ? "SystemName":"InstanceID");
							// Both ends are rebuilt from the device, the capabilities end from the
							// storage system name and the service end from the RMI object,
							// matching how enumerate pairs them.
							CIMObjectPath opStorageConfigurationCapabilities = getReference2Instrumentation().generateObjectPath(objectName, device.getStorageSystemName());
							CIMObjectPath opStorageConfigurationService = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
							
							if(isObjectPath) {
								iter.add(generateObjectPath(objectName, opStorageConfigurationService, opStorageConfigurationCapabilities));
							}
							else {
								iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, opStorageConfigurationService, opStorageConfigurationCapabilities));
							}
						}
				}
				// As in assocEnumerate, done() is called even when nothing matched, and it sits
				// inside the try so that a failure of done() itself closes the iterator with the
				// error.
				if( null != iter ) {
					iter.done();
				}
		}
		catch(WBEMException we) {
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
