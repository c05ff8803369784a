/*
 * Answers CIM association queries that link a storage system to its unpaired snapshot volume pool,
 * deriving both ends from the managed-device mapping. Each query resolves a device from a key
 * property, asks the endpoint instrumentations for paths or instances, and writes them to a
 * caller-supplied iterator. On success it finishes the iterator with done; on error it records the
 * exception and closes the iterator.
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

public final class HostedUnpairedSnapshotVolumePoolInstrumentation extends BaseAssocInstrumentation {

    protected HostedUnpairedSnapshotVolumePoolInstrumentation() {
        // The storage system is the "GroupComponent" end and the pool is the "PartComponent" end.
        // Each class name is paired with its reference property and with the instrumentation that
        // serves that end.
        super("HITACHI_HostedUnpairedSnapshotVolumePool",
                "HITACHI_StorageSystem",
                "GroupComponent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
                "HITACHI_UnpairedSnapshotVolumePool",
                "PartComponent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolInstrumentation"));
    }

    /**
     * For a path to either end, adds the opposite end as a path or an instance. Role and
     * resultRole are compared with the literal property names, and a null value skips that check.
     * A role that names the wrong side, such as "PartComponent" for a storage-system path, adds
     * nothing.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String resultClass,
            String role, String resultRole, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            if (null != assocName && "HITACHI_HostedUnpairedSnapshotVolumePool".equalsIgnoreCase(assocName.getObjectName())) {
                if (objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName())
                        && (null == role || role.equalsIgnoreCase("GroupComponent"))
                        && (null == resultRole || resultRole.equalsIgnoreCase("PartComponent"))) {
                    if (this.getReference1Instrumentation().instanceExists(objectName)) {
                        // A storage system is matched to its device by its "Name" key.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                        if (isObjectPath) {
                            iter.add(this.getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                        } else {
                            iter.add(this.getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName())
                        && (null == role || role.equalsIgnoreCase("PartComponent"))
                        && (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent"))) {
                    if (this.getReference2Instrumentation().instanceExists(objectName)) {
                        // A pool path is matched to its device by its "InstanceID" key rather than
                        // by a system-name key.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        if (isObjectPath) {
                            iter.add(this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                        } else {
                            iter.add(this.getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            // The failure is stored on the iterator and the iterator is closed before rethrowing,
            // so a consumer stops waiting and sees the cause.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Failures that are not WBEMException are wrapped as CIM_ERR_FAILED, so the iterator
            // and the caller see one exception type.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // done is signalled here unless the iterator already reports itself done.
            if (null != iter && !iter.isDone()) {
                iter.done();
            }
        }
    }

    /**
     * Emits one association per device in RMIObjectMapping, each pairing the device's
     * storage-system path with its pool path. An empty mapping yields a finished, empty iterator.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        CIMObjectPath ssOP, usvpOP;
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try {
            for (RMIObjectMapping device : devices) {
                // Both endpoint paths come from the same device object, which is what ties each
                // pair together.
                ssOP = this.getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                usvpOP = this.getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
                if (isObjectPath) {
                    iter.add(this.generateObjectPath(op, ssOP, usvpOP));
                } else {
                    iter.add(this.generateInstance(op, localOnly, includeClassOrigin, propertyList, ssOP, usvpOP));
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
     * Adds the one association that links the given endpoint to its counterpart. This happens only
     * when the path's class matches one end, any given role matches that end's property, and the
     * instance exists.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String role, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            if (null != assocName && "HITACHI_HostedUnpairedSnapshotVolumePool".equalsIgnoreCase(assocName.getObjectName())) {
                boolean isObjectnameRef1 = objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName());
                if ((isObjectnameRef1
                        && (null == role || role.equalsIgnoreCase(this.getReference1PropertyName()))
                        && this.getReference1Instrumentation().instanceExists(objectName))
                        || (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName())
                        && (null == role || role.equalsIgnoreCase(this.getReference2PropertyName()))
                        && this.getReference2Instrumentation().instanceExists(objectName))) {
                    CIMObjectPath ssOP, usvpOP;
                    // The device lookup key follows the supplied end: "Name" for the storage
                    // system, "InstanceID" for the pool.
                    String prop2Examine = isObjectnameRef1 ? "Name" : "InstanceID";
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);
                    // Both endpoints are rebuilt from the device, even the one that was passed in,
                    // so the association holds paths in the instrumentations' own form.
                    ssOP = this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                    usvpOP = this.getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                    if (isObjectPath) {
                        iter.add(this.generateObjectPath(objectName, ssOP, usvpOP));
                    } else {
                        iter.add(this.generateInstance(objectName, false, includeClassOrigin, propertyList, ssOP, usvpOP));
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
        // With no finally block, this point is reached only when the try completes normally. Both
        // catch branches have already closed the iterator and rethrown.
        if (null != iter) {
            iter.done();
        }
    }
}
