/*
 * Publishes the association between a storage system (Antecedent) and its storage protection
 * service (Dependent), with one pair per managed device. assocEnumerate returns the object at the
 * other end. refEnumerate returns the association itself. enumerate builds one association for
 * each device mapping, and getInstance checks a supplied pair before rebuilding it. Each end is
 * resolved to its device with ProviderLibs.getManagedDeviceFromObjectPath, using Name for the
 * storage system and SystemName for the service. On success every iterator-filling method marks
 * the iterator done. On failure it records the exception, closes the iterator and rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class HostedStorageProtectionServiceInstrumentation extends BaseAssocInstrumentation  {

    protected HostedStorageProtectionServiceInstrumentation() {
        super("HITACHI_HostedStorageProtectionService", "HITACHI_StorageSystem", "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"), "HITACHI_StorageProtectionService",
                "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProtectionServiceInstrumentation"));
    }

    /**
     * Adds at most one object. Either the request starts from a storage system and yields its
     * protection service, or it starts from a service and yields its storage system. When neither
     * branch matches, iter is still marked done with nothing in it.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role,
            String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath) throws WBEMException {
        try {
            // The association name is compared without regard to case; a null or different name
            // skips straight to done.
            if ((null != assocName) && "HITACHI_HostedStorageProtectionService".equalsIgnoreCase(assocName.getObjectName())) {

                // Each role filter passes when it is null or names the expected end. The existence
                // check runs last, so the lookup is only attempted after the cheap string tests
                // pass.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                   (null == role  || role.equalsIgnoreCase(getReference1PropertyName())) &&
                   (null == resultRole  || resultRole.equalsIgnoreCase(getReference2PropertyName())) &&
                   getReference1Instrumentation().instanceExists(objectName)) {
                    // A storage system identifies its device by its Name key.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                              objectName, "Name");
                    // isObjectPath picks between returning only the related path and returning the
                    // full related instance built with propertyList.
                    if (isObjectPath) {
                       iter.add(getReference2Instrumentation().generateObjectPath(objectName,
                                                                     device.getRMIObject()));
                    } else {
                       iter.add(getReference2Instrumentation().generateInstance(objectName,
                                                 false, includeClassOrigin, propertyList,
                                                 device.getRMIObject()));
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                           (null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
                           (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())) &&
                           getReference2Instrumentation().instanceExists(objectName)){
                    // A protection service identifies its device by its SystemName key, which
                    // holds the owning storage system's name.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                              "SystemName");
                    if (isObjectPath) {
                       iter.add(getReference1Instrumentation().generateObjectPath(objectName,
                                                              device.getRMIObject()));
                    } else {
                       iter.add(getReference1Instrumentation().generateInstance(objectName,
                                                              false, includeClassOrigin, propertyList,
                                                              device.getRMIObject()));
                    }

                }

           }

           // Reached whether or not a branch added a result, so an empty answer is still reported
           // as finished.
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
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {
        // The device list is fetched before the try, so a failure here propagates without touching
        // iter.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try {
            for (RMIObjectMapping device : devices) {

                // Both end paths are generated from op and the same device's RMI object, which
                // pairs each storage system with the service of that same device.
                CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                CIMObjectPath opStorageProtectionService = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
                if (isObjectPath) {
                    iter.add(generateObjectPath(op, opStorageSystem, opStorageProtectionService));
                } else {
                    CIMInstance instAssoc = generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem,
                            opStorageProtectionService);
                    // The instance is trimmed to propertyList before being added.
                    iter.add(instAssoc.filterProperties(propertyList));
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
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Requires both reference keys to be present and the two names to agree with each other and
     * with the device found by the storage system's Name. For example, Name "S1", SystemName "S1"
     * and a device named "S1" produce an instance, while SystemName "S2" falls through to
     * CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        try {

            // Retrieve objectpaths
            String ssPropName = getReference1PropertyName();
            // Reference keys hold object paths, so the key value is cast to CIMObjectPath; a
            // missing key yields null.
            CIMObjectPath opStorageSystem = (op.getKey(ssPropName) != null ? (CIMObjectPath) op.getKey(ssPropName).getValue() : null);
            String cpnStorageProtectionService = getReference2PropertyName();
            CIMObjectPath opStorageProtectionService = (op.getKey(cpnStorageProtectionService) != null ? (CIMObjectPath) op.getKey(cpnStorageProtectionService)
                    .getValue() : null);
            if ((null != opStorageProtectionService) && (null != opStorageSystem)) {
                // Map storage system Name to device
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
                // Set comparison vals
                String ssName = ((opStorageSystem.getKey("Name") != null) && (opStorageSystem.getKey("Name").getValue() != null) ? (String) opStorageSystem
                        .getKey("Name").getValue() : null);
                String sysNameStorageProtectionService = ((opStorageProtectionService.getKey("SystemName") != null)
                        && (opStorageProtectionService.getKey("SystemName").getValue() != null) ? (String) opStorageProtectionService.getKey("SystemName")
                        .getValue() : null);
                if ((null != ssName) && (null != sysNameStorageProtectionService) && ssName.equals(sysNameStorageProtectionService)
                        && ssName.equals(device.getStorageSystemName())) {
                    // The caller's reference paths are replaced with paths generated from the
                    // device, so the returned instance carries provider-built references rather
                    // than echoing the request.
                    opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                    opStorageProtectionService = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
                    CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, opStorageProtectionService);
                    return ci.filterProperties(propertyList);
                }

            }
        } catch (WBEMException we) {
            // A WBEMException is rethrown unchanged so its status code is kept; only other
            // throwables become CIM_ERR_FAILED.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached when either key is missing or any of the three names differ.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Accepts either end as objectName, subject to the role filter and an existence check. It then
     * regenerates both end paths from the device and adds a single association object or instance.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            if ((null != assocName) && "HITACHI_HostedStorageProtectionService".equalsIgnoreCase(assocName.getObjectName())) {
               boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());
               if ((isObjectNameRef1 &&
                  (null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
                  getReference1Instrumentation().instanceExists(objectName)) ||
                  (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                   && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
                   getReference2Instrumentation().instanceExists(objectName))) {
                    // The key used for the device lookup follows the class of objectName: Name for
                    // a storage system, SystemName for a protection service.
                    String prop2Examine = (isObjectNameRef1 ? "Name" : "SystemName");
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                              objectName, prop2Examine);

                    // objectName serves as the template for both generated paths, so they take its
                    // namespace and host details.
                    CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                    CIMObjectPath opStorageProtectionService = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                    if (isObjectPath) {
                        iter.add(generateObjectPath(objectName, opStorageSystem, opStorageProtectionService));
                    } else {
                        CIMInstance instAssoc = generateInstance(objectName, false, includeClassOrigin,
                                           propertyList, opStorageSystem,
                                           opStorageProtectionService);
                        iter.add(instAssoc.filterProperties(propertyList));
                    }

               }

            }

            // Marks iter done even when objectName matched neither end, giving an empty result.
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
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
