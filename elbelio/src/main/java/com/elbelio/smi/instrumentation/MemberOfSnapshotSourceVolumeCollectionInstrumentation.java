package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Queue;
import java.util.Set;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Association between HITACHI_AllocatedSnapshotSourceResources in role Collection and
 * HITACHI_StorageVolume in role Member. A volume is a member when it is the PVOL of at least one
 * snapshot pair on its device.
 */
public class MemberOfSnapshotSourceVolumeCollectionInstrumentation extends
        BaseAssocInstrumentation {

    /**
     * The two referenced instrumentations are looked up by fully qualified class name strings.
     * These strings must be kept in step if those classes are moved or renamed.
     */
    protected MemberOfSnapshotSourceVolumeCollectionInstrumentation() {
        super(
                "HITACHI_MemberOfSnapshotSourceVolumeCollection",
                "HITACHI_AllocatedSnapshotSourceResources",
                "Collection",
                getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedSnapshotSourceResourcesInstrumentation"),
                "HITACHI_StorageVolume", "Member",
                getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    /**
     * Returns the objects on the other side of this association from objectName. The result is
     * empty, not an error, when assocName is null or names another class, when objectName is of
     * neither reference class, when role or resultRole does not match its side, or when the source
     * instance does not exist.
     */
    @Override
    public void assocEnumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath assocName,
            CIMObjectPath objectName,
            String resultClass,
            String role,
            String resultRole,
            boolean includeClassOrigin,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError, // we don't support continueOnError
            boolean isObjectPath)
            throws WBEMException {
        try {

            // we need to check if the assocName is passed in and if it is
            // valid, we
            // need to do some more verification.
            if (null != assocName
                    && "HITACHI_MemberOfSnapshotSourceVolumeCollection".equalsIgnoreCase(assocName.getObjectName())) {

                // if the objectName belongs to Reference1Class and the
                // role(if passed in) equals "Collection"
                // and the resultRole(if passed in) equals "Member"
                if (objectName.getObjectName().equalsIgnoreCase(
                        getReference1ClassName())
                        && (null == role || role.equalsIgnoreCase("Collection"))
                        && (null == resultRole || resultRole.equalsIgnoreCase("Member"))) {

                    // check if the instance of the object path exists
                    if (getReference1Instrumentation().instanceExists(
                            objectName)) {

                        // get the particular device to which this object path
                        // belongs to
                        RMIObjectMapping device = ProviderLibs
                                .getManagedDeviceFromObjectPath(objectName,
                                "InstanceID");

                        // get all snapshots and place it in a collection
                        Set<String> sourceSet = new HashSet<String>();

                        CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                        SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(),
                                callback);
                        Queue<SnapshotInfo> pairDataList = callback.getReturnValue();

                        // Iterate through every available SnapshotInfo objects
                        // and get the DeviceNumber of PVOL from each
                        SnapshotInfo pairData;
                        // poll() drains the queue, so each pair is visited once and the queue is
                        // empty after the loop.
                        while ((pairData = pairDataList.poll()) != null) {
                            DeviceNumber pVolDN = pairData.getPVol();

                            // The deduplication key is the device number's string form. A volume
                            // that is the PVOL of several snapshot pairs therefore becomes one
                            // member, not one per pair.
                            if (!sourceSet.contains(pVolDN.getDNAsString())) {
                                sourceSet.add(pVolDN.getDNAsString());

                                // isObjectPath selects between returning bare object paths and
                                // full instances built with the caller's property list.
                                if (isObjectPath) {

                                    // adding the created object path to the
                                    // list of
                                    // ObjectPaths
                                    iter.add(getReference2Instrumentation().generateObjectPath(
                                            objectName, pVolDN));
                                } else {

                                    // adding the instance of Reference2
                                    iter.add(getReference2Instrumentation()
                                            .generateInstance(objectName, false,
                                            includeClassOrigin, propertyList,
                                            pVolDN));
                                }
                            }
                        } // while ends
                    }
                }
                // if the objectName belongs to Reference2Class and the
                // role(if passed in) equals "Member"
                // and the resultRole(if passed in) equals "Collection"
                else if (objectName.getObjectName().equalsIgnoreCase(
                        getReference2ClassName())
                        && (null == role || role.equalsIgnoreCase("Member"))
                        && (null == resultRole || resultRole.equalsIgnoreCase("Collection"))) {

                    // check if the instance of the object path exists
                    if (getReference2Instrumentation().instanceExists(
                            objectName)) {

                        // get the particular device to which this object path
                        // belongs to
                        RMIObjectMapping device = ProviderLibs
                                .getManagedDeviceFromObjectPath(objectName,
                                "SystemName");

                        // get the value of device number from the object path
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        // A volume path without a DeviceID key yields no result rather than an
                        // error.
                        if (null != cpDeviceID) {

                            // get the cpDeviceID value as string from the
                            // instance
                            String deviceNum = (String) cpDeviceID.getValue();
                            CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                            SnapshotInfo.getSnapshotInfo(
                                    device.getRMIObject(), callback, deviceNum,
                                    false);
                            Queue<SnapshotInfo> pairDataList = callback.getReturnValue();

                            // check for any source volumes for the particular
                            // snapshot
                            if (!pairDataList.isEmpty()) {
                                pairDataList = null;
                                if (isObjectPath) {

                                    // adding the object path to the list of
                                    // ObjectPaths
                                    iter.add(getReference1Instrumentation().generateObjectPath(
                                            objectName,
                                            device.getRMIObject()));
                                } else {

                                    // adding the instance of Reference1
                                    iter.add(getReference1Instrumentation().generateInstance(
                                            objectName, false,
                                            includeClassOrigin, propertyList,
                                            device.getRMIObject()));
                                }
                            }
                        }
                    }
                }
            }
            // done() is reached only when no exception was thrown. A call that matches nothing
            // still ends here, so the caller sees an empty, completed result rather than an error.
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // On failure the exception is attached to the iterator and the iterator is closed
            // before rethrowing. The consumer then sees the error, not a silently truncated
            // result.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other throwable is wrapped as CIM_ERR_FAILED, and the original is kept as the
            // cause.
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
     * Lists every association on every managed device. Each device contributes one collection,
     * paired with each distinct PVOL found among its snapshot pairs. A device with no snapshot
     * pairs contributes nothing.
     */
    @Override
    public void enumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath op,
            boolean localOnly,
            boolean includeClassOrigin,
            String[] propertyList,
            String filterQueryLanguage, // not implemented
            String filterQuery, // not implemented
            boolean continueOnError,
            boolean isObjectPath,
            Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {

        // get a collection of Managed Devices
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try {

            // iterate through each Managed Device in the collection
            for (RMIObjectMapping device : devices) {

                // make an object path of Reference1Class i.e.,
                // HITACHI_AllocatedSnapshotSourceResources using the object path
                // passed in
                CIMObjectPath opSnapShotSourceResource = getReference1Instrumentation().generateObjectPath(
                        op, device.getRMIObject());

                // get all snapshots and place it in a collection
                Set<String> sourceSet = new HashSet<String>();

                CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(), callback);
                Queue<SnapshotInfo> pairDataList = callback.getReturnValue();

                /**
                 * Iterate through every available SnapshotInfo objects and get
                 * the DeviceNumber of PVOL from each
                 */
                SnapshotInfo pairData;
                while ((pairData = pairDataList.poll()) != null) {
                    DeviceNumber pVolDN = pairData.getPVol();

                    if (!sourceSet.contains(pVolDN.getDNAsString())) {
                        sourceSet.add(pVolDN.getDNAsString());

                        // make an object path of Reference2Class i.e.,
                        // HITACHI_StorageVolume using the object path passed in
                        CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(
                                op,
                                pVolDN);
                        if (isObjectPath) {

                            // adding the object path to the list of
                            // ObjectPaths
                            iter.add(generateObjectPath(op,
                                    opSnapShotSourceResource, opStorageVolume));
                        } else {

                            // adding the instance of this MemberOf association
                            iter.add(generateInstance(op, false,
                                    includeClassOrigin, propertyList,
                                    opSnapShotSourceResource, opStorageVolume));
                        }
                    }
                } // while ends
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
        // done() runs only after every device has been walked without an exception. It sits
        // outside the try, so nothing it throws is wrapped or attached to the iterator.
        if (null != iter) {
            iter.done();
        }
    }

    /**
     * Builds the association instance only when both referenced objects can be fetched and the
     * volume has a snapshot pair. Otherwise it throws CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(
            CIMObjectPath opObjectName,
            boolean localOnly,
            boolean includeClassOrigin,
            String[] propertyList)
            throws WBEMException {

        try {
            // get the property in the association instance that contains the
            // CIM object path of Reference2Class
            String pnStorageVolume = getReference2PropertyName();
            // get the cim object path for this reference
            CIMObjectPath opStorageVolume = opObjectName.getKey(pnStorageVolume) != null ? (CIMObjectPath) opObjectName.getKey(
                    pnStorageVolume).getValue() : null;

            // get the particular device to which this object path belongs to
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                    opStorageVolume, "SystemName");

            // get the cim instance of this cim object path
            CIMInstance instStorageVolume = null;
            // A failed lookup is swallowed on purpose. A missing volume leaves the instance null
            // and ends in CIM_ERR_NOT_FOUND below, not in a propagated error.
            try {
                instStorageVolume = getReference2Instrumentation().getInstance(
                        opStorageVolume, false, true, null);

            } catch (WBEMException we) {

                // we need not do anything
            }

            // check if we got a cim instance for this object path
            if (null != instStorageVolume) {

                // if we have just the reference, check whether the other
                // reference exists or not
                // get the property in the association instance that contains the
                // CIM object path of Reference1Class
                String pnSnapshotSourceResource = getReference1PropertyName();

                // get the cim object path for this reference
                CIMObjectPath opSnapshotSourceResource = opObjectName.getKey(pnSnapshotSourceResource) != null ? (CIMObjectPath) opObjectName.getKey(
                        pnSnapshotSourceResource).getValue() : null;

                // get the cim instance of this cim object path
                CIMInstance instSnapshotSourceResource = null;
                // Failures are swallowed here for the same reason: a missing collection must end
                // in CIM_ERR_NOT_FOUND.
                try {
                    instSnapshotSourceResource = getReference1Instrumentation().getInstance(
                            opSnapshotSourceResource, false, true,
                            new String[0]);
                } catch (WBEMException we) {

                    // we need not do anything
                }

                // check if we got a cim instance for this object path
                if (null != instSnapshotSourceResource) {

                    // The path read back from the fetched volume instance replaces the caller's
                    // key value, so the returned association carries the volume's own path.
                    opStorageVolume = instStorageVolume.getObjectPath();
                    String cpvDeviceID = (String) instStorageVolume.getPropertyValue("DeviceID");

                    // get the snapshot pairs for this volume
                    CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                    SnapshotInfo.getSnapshotInfo(device.getRMIObject(),
                            callback, cpvDeviceID, false);
                    Queue<SnapshotInfo> pairDataList = callback.getReturnValue();

                    // Both references exist, but the association is reported only if the volume
                    // has at least one snapshot pair. With none, control falls through to
                    // CIM_ERR_NOT_FOUND.
                    if (!pairDataList.isEmpty()) {
                        return generateInstance(opObjectName, false,
                                includeClassOrigin, propertyList,
                                instSnapshotSourceResource.getObjectPath(),
                                opStorageVolume);
                    }
                }
            }

        } catch (WBEMException we) {
            // WBEMExceptions are rethrown unchanged so their CIM error codes survive. Only other
            // throwables are turned into CIM_ERR_FAILED.
            throw we;
        } catch (Throwable th) {

            // if some exception occurred then throw wbem exception with
            // internal server error
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
        }
        // Reached when either reference cannot be fetched or the volume has no snapshot pairs.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                opObjectName.toString());
    }

    /**
     * Returns the association objects themselves, not the far-side objects. Only role is checked
     * here; there is no resultRole. A non-matching assocName, class or role gives an empty,
     * completed result.
     */
    @Override
    public void refEnumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath assocName,
            CIMObjectPath objectName,
            String role,
            boolean includeClassOrigin,
            String[] propertyList,
            String filterQueryLanguage, // not implemented
            String filterQuery, // not implemented
            boolean continueOnError,
            boolean isObjectPath)
            throws WBEMException {
        try {

            // we need to check if the assocName is passed in and if it is
            // valid, we
            // need to do some more verification.
            if (null != assocName
                    && "HITACHI_MemberOfSnapshotSourceVolumeCollection".equalsIgnoreCase(assocName.getObjectName())) {

                // if the objectName belongs to Reference1Class and the
                // role(if passed in) equals "Collection"
                if (objectName.getObjectName().equalsIgnoreCase(
                        "HITACHI_AllocatedSnapshotSourceResources")
                        && (null == role || role.equalsIgnoreCase("Collection"))) {

                    // check if the instance of the object path exists
                    if (getReference1Instrumentation().instanceExists(
                            objectName)) {

                        // get the particular device to which this object path
                        // belongs to
                        RMIObjectMapping device = ProviderLibs
                                .getManagedDeviceFromObjectPath(objectName,
                                "InstanceID");

                        // Built once and shared by every association produced for this collection.
                        CIMObjectPath opSnapshotSourceResource = getReference1Instrumentation().generateObjectPath(
                                objectName,
                                device.getRMIObject());

                        // get all snapshots and place it in a collection
                        Set<String> sourceSet = new HashSet<String>();

                        CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                        SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(),
                                callback);
                        Queue<SnapshotInfo> pairDataList = callback.getReturnValue();

                        // Iterate through every available SnapshotInfo objects
                        // and get the DeviceNumber of PVOL from each
                        SnapshotInfo pairData;
                        while ((pairData = pairDataList.poll()) != null) {
                            DeviceNumber pVolDN = pairData.getPVol();

                            if (!sourceSet.contains(pVolDN.getDNAsString())) {
                                sourceSet.add(pVolDN.getDNAsString());

                                // make an object path of Reference2Class
                                // i.e.,HITACHI_StorageVolume using the object
                                // path passed in
                                CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(
                                        objectName,
                                        pVolDN);

                                if (isObjectPath) {

                                    // adding the created object path to the
                                    // list of
                                    // ObjectPaths
                                    iter.add(generateObjectPath(objectName,
                                            opSnapshotSourceResource,
                                            opStorageVolume));
                                } else {

                                    // adding the instance of
                                    // MemberOfSnapshotSourceVolumeCollection
                                    // association
                                    iter.add(generateInstance(objectName, false,
                                            includeClassOrigin, propertyList,
                                            opSnapshotSourceResource,
                                            opStorageVolume));
                                }
                            }
                        } // while ends
                    }
                }

                // if the objectName belongs to Reference2Class and the
                // role(if passed in) equals "Member"
                else if (objectName.getObjectName().equalsIgnoreCase(
                        "HITACHI_StorageVolume")
                        && (null == role || role.equalsIgnoreCase("Member"))) {

                    // check if the instance of the object path exists
                    if (getReference2Instrumentation().instanceExists(
                            objectName)) {

                        // get the particular device to which this object path
                        // belongs to
                        RMIObjectMapping map = ProviderLibs.getManagedDeviceFromObjectPath(
                                objectName,
                                "SystemName");

                        // get the value of device number from the object path
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        // A volume path without a DeviceID key yields no result rather than an
                        // error.
                        if (null != cpDeviceID) {

                            // get the cpDeviceID value as string from the
                            // instance
                            String deviceNum = (String) cpDeviceID.getValue();
                            CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                            SnapshotInfo.getSnapshotInfo(map.getRMIObject(),
                                    callback, deviceNum, false);
                            Queue<SnapshotInfo> pairDataList = callback.getReturnValue();

                            // check for any source volumes for the particular
                            // snapshot
                            if (!pairDataList.isEmpty()) {
                                // Only the PVOL of the first queued pair is used, so at most one
                                // association is returned. This code gives each device a single
                                // collection, so the volume has at most one collection to point
                                // at.
                                DeviceNumber dn = pairDataList.poll().getPVol();
                                pairDataList = null;

                                // make an object path of Reference2Class i.e.,
                                // HITACHI_StorageVolume using the object path
                                // passed in
                                CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(
                                        objectName,
                                        dn);

                                // make an object path of Reference1Class i.e.,
                                // HITACHI_AllocatedSnapshotSourceResources using
                                // the
                                // object
                                // path passed in
                                CIMObjectPath opSnapshotSourceResource = getReference1Instrumentation().generateObjectPath(
                                        objectName,
                                        map.getRMIObject());

                                // Paths or full instances are returned, as in assocEnumerate, but
                                // here they describe the association itself.
                                if (isObjectPath) {

                                    // adding the created object path to the
                                    // list of
                                    // ObjectPaths
                                    iter.add(generateObjectPath(objectName,
                                            opSnapshotSourceResource,
                                            opStorageVolume));

                                } else {

                                    // adding the instance of this
                                    // MemberOfSnapshotSourceVolumeCollection
                                    // association
                                    iter.add(generateInstance(objectName, false,
                                            includeClassOrigin, propertyList,
                                            opSnapshotSourceResource,
                                            opStorageVolume));
                                }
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
