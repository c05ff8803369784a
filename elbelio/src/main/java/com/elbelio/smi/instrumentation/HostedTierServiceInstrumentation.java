/*
 * Answers CIM association queries for the link between a storage system and its tier service. Both
 * ends are derived from the same managed-device mapping, not read from stored association data.
 * Each query resolves a device from a key property of the given path, asks the two endpoint
 * instrumentations to build paths or instances, and writes the results to a caller-supplied
 * iterator. enumerate yields one association per known device, assocEnumerate returns the opposite
 * endpoint, refEnumerate returns the association itself, and getInstance checks both referenced
 * ends before building the association. Each iterator-based method ends by marking the iterator
 * done or by recording an exception and closing it.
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

public final class HostedTierServiceInstrumentation extends BaseAssocInstrumentation {

    /**
     * The arguments form two triples, one per end of the association: the endpoint class name, the
     * reference property that holds it, and the instrumentation that checks, paths and builds that
     * end. The storage system sits under "Antecedent" and the tier service under "Dependent".
     */
    protected HostedTierServiceInstrumentation() {
        super(
                "HITACHI_HostedTierService",
                "HITACHI_StorageSystem",
                "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
                "HITACHI_TierService",
                "Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.TierServiceInstrumentation")
        );
    }

    /**
     * Given a path to one end, adds the opposite end to the iterator, as a path or a full instance
     * depending on isObjectPath. A null role or resultRole skips that filter, and a role naming
     * the wrong side yields nothing. For example, a storage-system path with role "Antecedent"
     * adds one tier service; the same path with role "Dependent" adds none, and the iterator is
     * only marked done.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {
        try {
            // Requests for any other association class add nothing and leave the iterator empty
            // but finished.
            if (null != assocName && "HITACHI_HostedTierService".equalsIgnoreCase(assocName.getObjectName())) {
                if (objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName())) {
                    if ((null == role || role.equalsIgnoreCase(this.getReference1PropertyName()))
                            && (null == resultRole || resultRole.equalsIgnoreCase(this.getReference2PropertyName()))) {
                        // Check the instance exists
                        if (this.getReference1Instrumentation().instanceExists(objectName)) {
                            // The storage system finds its device through its "Name" key, and the
                            // tier-service branch below uses "SystemName", so both directions
                            // reach the same device mapping.
                            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                            if (isObjectPath) {
                                iter.add(this.getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                            } else {
                                iter.add(this.getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName())) {
                    if ((null == role || role.equalsIgnoreCase(this.getReference2PropertyName()))
                            && (null == resultRole || resultRole.equalsIgnoreCase(this.getReference1PropertyName()))) {
                        // Check the instance exists
                        if (this.getReference2Instrumentation().instanceExists(objectName)) {
                            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                            if (isObjectPath) {
                                iter.add(this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                            } else {
                                iter.add(this.getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
                            }
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            // The exception is recorded on the iterator and the iterator is closed before
            // rethrowing, so a consumer reading from it sees the failure instead of waiting for
            // more results.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other Throwable is wrapped as CIM_ERR_FAILED with the original as its cause, so
            // callers only see WBEMException.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // On the error paths the iterator is already closed, so done is signalled only after a
            // normal finish, including one that added nothing.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Produces one association per device known to RMIObjectMapping, pairing that device's storage
     * system with its tier service. With no devices, the iterator is simply marked done and stays
     * empty.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {
        CIMObjectPath ssOP, tsOP;
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try {
            for (RMIObjectMapping device : devices) {
                // Both endpoint paths come from the same device object, which is what makes each
                // pair belong together.
                ssOP = this.getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                tsOP = this.getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
                if (isObjectPath) {
                    iter.add(this.generateObjectPath(op, ssOP, tsOP));
                } else {
                    iter.add(this.generateInstance(op, localOnly, includeClassOrigin, propertyList, ssOP, tsOP));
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
        } finally {
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Rebuilds an association instance from its two reference keys after confirming that both ends
     * exist. A missing key gives a null endpoint path, and a lookup that throws WBEMException is
     * swallowed and treated as not found. The tier service is checked only after the storage
     * system is found, and each miss is logged at finest level before ending in CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        try {
            CIMObjectPath opStorageSystem = ((opObjectName.getKey("Antecedent") != null) ? (CIMObjectPath) opObjectName.getKey("Antecedent").getValue() : null);
            CIMObjectPath opTierService = ((opObjectName.getKey("Dependent") != null) ? (CIMObjectPath) opObjectName.getKey("Dependent").getValue() : null);
            CIMInstance instStorageSystem = null;
            try {
                instStorageSystem = this.getReference1Instrumentation().getInstance(opStorageSystem, false, true, new String[0]);
            } catch (WBEMException we) {
            }
            if (null != instStorageSystem) {
                CIMInstance instTierService = null;
                try {
                    instTierService = this.getReference2Instrumentation().getInstance(opTierService, false, true, new String[0]);
                } catch (WBEMException we) {
                }
                if (null != instTierService) {
                    return this.generateInstance(opObjectName, localOnly, includeClassOrigin, propertyList, instStorageSystem.getObjectPath(), instTierService.getObjectPath());
                } else {
                    mLogger.finest("Unable to find instance: " + opTierService);
                }
            } else {
                mLogger.finest("Unable to find instance: " + opStorageSystem);
            }
        } catch (Throwable th) {
            // Anything thrown inside the try, including a WBEMException from generateInstance,
            // becomes CIM_ERR_FAILED. The NOT_FOUND below lies outside the try, so it keeps its
            // own code.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    /**
     * Given a path to either end, adds the single association that links it to its counterpart.
     * The path must name one of the two endpoint classes, match that side's property when a role
     * is given, and refer to an existing instance; otherwise nothing is added.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            if (null != assocName && "HITACHI_HostedTierService".equalsIgnoreCase(assocName.getObjectName())) {
                boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName());
                if ((isObjectNameRef1
                        && (null == role || role.equalsIgnoreCase(this.getReference1PropertyName()))
                        && this.getReference1Instrumentation().instanceExists(objectName))
                        || (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName())
                        && (null == role || role.equalsIgnoreCase(this.getReference2PropertyName()))
                        && this.getReference2Instrumentation().instanceExists(objectName))) {
                    CIMObjectPath ssOP, tsOP;
                    // The device lookup key follows the end that was passed: "Name" for a storage
                    // system, "SystemName" for a tier service.
                    String prop2Examine = isObjectNameRef1 ? "Name" : "SystemName";
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);
                    // Both ends are regenerated from the device, even the supplied one, so the
                    // association carries paths in the endpoint instrumentations' own form.
                    ssOP = this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                    tsOP = this.getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                    if (isObjectPath) {
                        iter.add(this.generateObjectPath(objectName, ssOP, tsOP));
                    } else {
                        iter.add(this.generateInstance(objectName, false, includeClassOrigin, propertyList, ssOP, tsOP));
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
        } finally {
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }
}
