/*
 * Serves the association between each storage device's protection service and its protection
 * capabilities, with both ends generated directly from the device's RMI object. enumerate walks
 * every managed device and emits one association for each. assocEnumerate and refEnumerate start
 * from the path of one end and find its device through a key of that path. assocEnumerate then
 * returns the opposite end, and refEnumerate returns the linking association. A request naming
 * another association, a role that does not match, or a path whose instance does not exist yields
 * nothing, and the iterator is still marked done.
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

/**
 * Class to instrument the "HITACHI_ElementCapabilitiesStorageProtection" class
 *
 */

public class ElementCapabilitiesStorageProtectionInstrumentation extends BaseAssocInstrumentation {

	/**
	 * The ends are the protection service in the ManagedElement role and the protection
	 * capabilities in the Capabilities role, each with its producing instrumentation.
	 */
	protected ElementCapabilitiesStorageProtectionInstrumentation() {
        super("HITACHI_ElementCapabilitiesStorageProtection",
              "HITACHI_StorageProtectionService",
              "ManagedElement",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProtectionServiceInstrumentation"),
              "HITACHI_StorageProtectionCapabilities",
              "Capabilities",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProtectionCapabilitiesInstrumentation"));
     }

	/**
	 * Returns the object at the opposite end from objectName: the capabilities for a service path,
	 * or the service for a capabilities path. A null role or resultRole matches either side, and
	 * instances are always generated with localOnly false.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {


			// A null assocName yields no results but still reaches done below instead of failing.
			if(null == assocName ||
					!("HITACHI_ElementCapabilitiesStorageProtection".equalsIgnoreCase(assocName.getObjectName()))){
				// other association: the iterator stays empty
			} else {
				// The existence check comes last, so the instance lookup runs only once the class
				// and roles match; a null objectName throws here and is reported as
				// CIM_ERR_FAILED.
				if((objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) &&
						(null == role||role.equalsIgnoreCase(getReference1PropertyName())) &&
						(null == resultRole||resultRole.equalsIgnoreCase(getReference2PropertyName())) && getReference1Instrumentation().instanceExists(objectName)){
					// On the service side, the SystemName key of the path identifies the device.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					if(isObjectPath){
						// Exactly one object is added: the capabilities end generated from the
						// device's RMI object.
						iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					}
					else {
						iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));

					}
				}  else if((objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) &&
						(null == role||role.equalsIgnoreCase(getReference2PropertyName())) &&
						(null == resultRole||resultRole.equalsIgnoreCase(getReference1PropertyName())) && getReference2Instrumentation().instanceExists(objectName)) {
					// On the capabilities side, the device is taken from the InstanceID key
					// instead.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
					if(isObjectPath){
						iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					}
					else {
						iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
					}
				}
			}

			if(null!= iter){
				iter.done();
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

	}

	/**
	 * Emits one association per managed device, pairing the service and capabilities paths
	 * generated from the same RMI object; the filter arguments, expectedValues and refInfo are not
	 * used.
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
			final   boolean               localOnly,
			final   boolean               includeClassOrigin,
			final   String[]              propertyList,
			final   String                filterQueryLanguage,
			final   String                filterQuery,
			final   boolean               continueOnError,
			final   boolean               isObjectPath,
			final   Hashtable<String,Object>expectedValues,
			final   ReferenceInfo          refInfo)
					throws WBEMException {

		try {
			final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

			for(final RMIObjectMapping device : devices){
				final CIMObjectPath  opStorageProtectionCapabilities =  getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
				final CIMObjectPath opStorageProtectionService =  getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				if(isObjectPath){
					// The service end is passed before the capabilities end, matching reference 1
					// and reference 2 from the constructor.
					iter.add(generateObjectPath(op, opStorageProtectionService,opStorageProtectionCapabilities));
				}
				else {
					iter.add(generateInstance(op,localOnly, includeClassOrigin,propertyList,opStorageProtectionService,  opStorageProtectionCapabilities));

				}
			}

			if(null!= iter){
				iter.done();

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
	}

	/**
	 * Returns the association that references objectName. Both ends are rebuilt from the device,
	 * so either side yields the same association, and only role is checked, since there is no
	 * result role.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try {


			if(null == assocName ||
					!("HITACHI_ElementCapabilitiesStorageProtection".equalsIgnoreCase(assocName.getObjectName()))){
				// other association: the iterator stays empty
			} else {
				// This flag also picks the key for the device lookup below: SystemName for a
				// service path, InstanceID for a capabilities path.
				boolean isObjectNameRef1 = (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()));
				// Because && binds tighter than ||, this reads as a service path with a matching
				// role and an existing instance, or a capabilities path with the same. For
				// example, a service path with role Capabilities fails the first test on role and
				// the second on class name, so nothing is added.
				if((isObjectNameRef1 && 
						(null == role||role.equalsIgnoreCase(getReference1PropertyName()))&& getReference1Instrumentation().instanceExists(objectName)) ||
						(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) &&
						(null == role||role.equalsIgnoreCase(getReference2PropertyName()))&& getReference2Instrumentation().instanceExists(objectName)){
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, isObjectNameRef1? "SystemName" : "InstanceID");
					final CIMObjectPath  opStorageProtectionCapabilities =  getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					final CIMObjectPath opStorageProtectionService =  getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					if(isObjectPath){
						iter.add(generateObjectPath(objectName, opStorageProtectionService,opStorageProtectionCapabilities));
					}
					else {
						// localOnly is fixed to false here, as in assocEnumerate.
						iter.add(generateInstance(objectName,false, includeClassOrigin,propertyList,opStorageProtectionService,  opStorageProtectionCapabilities));

					}
				}
			}
			if(null!= iter){
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Non-WBEM failures, such as a null objectName or a failed device lookup, are reported
			// as CIM_ERR_FAILED with the original as cause.
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

	}

}
