/*
 * Serves a CIM association that links a snapshot-target resource collection (reference 1, role
 * Collection) to the storage volumes that are secondary volumes of its snapshot pairs (reference
 * 2, role Member). Each entry point resolves the managed device from a path key: InstanceID on the
 * collection side and SystemName on the volume side. It then has SnapshotInfo fill a
 * CommonClassAsList callback and drains the resulting queue into paths or instances, built by the
 * two reference instrumentations or by this class's own generate methods. Streaming methods fill
 * the caller's CustomCloseableIterator and finish it with done() on success, or set the exception
 * on it and close it on failure, wrapping any non-WBEM throwable as CIM_ERR_FAILED. getInstance
 * instead returns a single instance or throws CIM_ERR_NOT_FOUND.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Queue;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The class represents a relationship between the Snapshot Target Volume collection
 * with the corresponding Instance Id and the Storage Volumes underneath it.
 * 
 */
public class MemberOfSnapshotTargetVolumeCollectionInstrumentation extends BaseAssocInstrumentation {

    /**
     * Constructor
     */
    protected MemberOfSnapshotTargetVolumeCollectionInstrumentation() {
        // The arguments give the association class name, then the class, role and instrumentation
        // for each end, Collection first and Member second; the getReference1 and getReference2
        // accessors used below answer with these.
        super("HITACHI_MemberOfSnapshotTargetVolumeCollection",
              "HITACHI_AllocatedSnapshotTargetResources",
              "Collection",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedSnapshotTargetResourcesInstrumentation"),
              "HITACHI_StorageVolume",
              "Member",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    /**
     * Enumerates object paths or instances associated to a source object according to the 
     * target assocName object.<br>
     * 
     * @see BaseInstrumentation#assocEnumerate(CustomCloseableIterator, CIMObjectPath, CIMObjectPath, String, String, String, boolean, String[], String, String, boolean, boolean)
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter,
                               CIMObjectPath assocName,
                               CIMObjectPath objectName,
                               String resultClass,
                               String role,
                               String resultRole,
                               boolean includeClassOrigin,
                               String[] propertyList,
                               String filterQueryLanguage,
                               String filterQuery,
                               boolean continueOnError,
                               boolean isObjectPath) throws WBEMException {
        
        Queue<SnapshotInfo> pairDataList = null;
        String deviceNum = null;
        CIMProperty<?> cpDeviceID = null;
        RMIObjectMapping device = null;
        
        // The callback collects SnapshotInfo results, and getReturnValue hands back a queue that
        // the loops below empty with poll.
        CommonClassAsList<SnapshotInfo> callback = null;
        
        try {
            // A null or different association name adds nothing, but iter is still marked done
            // below, so the caller receives an empty result rather than an error.
            if (null != assocName && "HITACHI_MemberOfSnapshotTargetVolumeCollection".equalsIgnoreCase(assocName.getObjectName())) {
                // Collection to Member: role and resultRole each match when null or when equal,
                // ignoring case, to the expected role. If neither this branch nor the else-if
                // matches, nothing is added.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                  && (null == role || role.equalsIgnoreCase("Collection"))
                  && (null == resultRole || resultRole.equalsIgnoreCase("Member"))) {
                    
                    // A collection path that does not resolve to an existing instance gives an
                    // empty result, not an error.
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        // On the collection side the device is identified by the InstanceID key.
                        device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                             "InstanceID");
                        callback = new CommonClassAsList<SnapshotInfo>();
                        // Fetches every snapshot pair of the device, and each pair's secondary
                        // volume becomes one associated volume. For example, a device with three
                        // pairs yields three entries, with no duplicate removal.
                        SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(), callback);
                        pairDataList = callback.getReturnValue();
                        SnapshotInfo pairData = null;
                        // poll removes each pair as it is read, and the loop ends once poll
                        // returns null on the emptied queue.
                        while((pairData = pairDataList.poll()) != null) {
                            DeviceNumber sVolDN = pairData.getSVol();
                            if (isObjectPath) {
                                iter.add(getReference2Instrumentation().generateObjectPath(objectName,
                                                                                           sVolDN));
                            } else {
                                iter.add(getReference2Instrumentation().generateInstance(objectName,
                                                                                         false,
                                                                                         includeClassOrigin,
                                                                                         propertyList,
                                                                                         sVolDN));
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                        && (null == role || role.equalsIgnoreCase("Member")) 
                        && (null == resultRole || resultRole.equalsIgnoreCase("Collection"))) {
                    
                    // Member to Collection: the volume must exist, and its device is identified by
                    // the SystemName key.
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                             "SystemName");
                        // Without a DeviceID key this branch adds nothing.
                        cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID) {
                            deviceNum = (String)cpDeviceID.getValue();
                            callback = new CommonClassAsList<SnapshotInfo>();
                            // Looks up pairs for just this volume number. A non-empty result adds
                            // exactly one collection path or instance, built from the device,
                            // however many pairs were found.
                            SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback,
                                                         deviceNum, true);
                            pairDataList = callback.getReturnValue();
                            if (!pairDataList.isEmpty()) {
                                pairDataList = null;
                                if (isObjectPath) {
                                    iter.add(getReference1Instrumentation().generateObjectPath(objectName,
                                                                                               device.getRMIObject()));
                                } else {
                                    iter.add(getReference1Instrumentation().generateInstance(objectName,
                                                                                             false,
                                                                                             includeClassOrigin,
                                                                                             propertyList,
                                                                                             device.getRMIObject()));
                                }
                            }
                        }
                    }
                }
            }
            
            // done runs only after the try body completes, whichever branch was taken.
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // On a WBEM failure the iterator carries the exception and is closed before the
            // rethrow, so the error reaches both the iterator's reader and the caller.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            
            throw we;
        } catch (Throwable th) {
            // Any other throwable, runtime errors included, is wrapped as CIM_ERR_FAILED with its
            // text and original cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                                 th.toString(),
                                                 null,
                                                 th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            
            throw we;
        }
    }
    
    /**
     * Enumerates object paths or instances associated with the Snapshot Target Volume collection
     * with the corresponding Instance Id and the Storage Volumes underneath it.
     * 
     * @see BaseAssocInstrumentation#enumerate(CustomCloseableIterator, CIMObjectPath, boolean, boolean, String[], String, String, boolean, boolean, Hashtable, ReferenceInfo)
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
                          CIMObjectPath op,
                          boolean localOnly,
                          boolean includeClassOrigin,
                          String[] propertyList,
                          String filterQueryLanguage,
                          String filterQuery,
                          boolean continueOnError,
                          boolean isObjectPath,
                          Hashtable<String, Object> expectedValues,
                          ReferenceInfo refInfo) throws WBEMException {
        
        Queue<SnapshotInfo> pairDataList = null;
        RMIObjectMapping device = null;
        
        // Walks every managed device; with no devices, iter receives nothing but the done call at
        // the end.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        
        CommonClassAsList<SnapshotInfo> callback = null;
        
        try {
            for (RMIObjectMapping rv : devices) {
                device = rv;
                // One collection path per device, reused as the Collection reference for every
                // pair of that device.
                CIMObjectPath opSnapshotTargetResource = getReference1Instrumentation().generateObjectPath(op,
                                                                                                           device.getRMIObject());
                callback = new CommonClassAsList<SnapshotInfo>();
                SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(), callback);
                pairDataList = callback.getReturnValue();
                SnapshotInfo pairData = null;
                while((pairData = pairDataList.poll()) != null) {
                    DeviceNumber sVolDN = pairData.getSVol();
                    // The Member reference is the secondary volume of the pair, turned into a
                    // volume path.
                    CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(op,
                                                                                                      sVolDN);
                    if (isObjectPath) {
                        // The association path or instance is built here from both reference
                        // paths, whereas assocEnumerate returns the far-end objects instead.
                        iter.add(generateObjectPath(op,
                                                    opSnapshotTargetResource,
                                                    opStorageVolume));
                    } else {
                        iter.add(generateInstance(op,
                                                  false,
                                                  includeClassOrigin,
                                                  propertyList,
                                                  opSnapshotTargetResource,
                                                  opStorageVolume));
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
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                                 th.toString(),
                                                 null,
                                                 th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            
            throw we;
        }
        
        // Sits outside the try: both catch branches have already closed iter and rethrown, so this
        // runs only on success.
        if (null != iter) {
            iter.done();
        }
    }

    /**
     * Returns the association instance for the given path if both referenced instances
     * exist and the storage volume is part of a snapshot pair.
     * 
     * @throws WBEMException
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName,
                                   boolean localOnly,
                                   boolean includeClassOrigin,
                                   String[] propertyList) throws WBEMException {
        
        CIMObjectPath opStorageVolume = null;
        CIMObjectPath opSnapshotTargetResource = null;
        String cpvDeviceID = null;

        RMIObjectMapping device = null;
        
        Queue<SnapshotInfo> pairDataList = null;
        CommonClassAsList<SnapshotInfo> callback = null;
        
        CIMInstance instStorageVolume = null;
        CIMInstance instSnapshotTargetResource = null;
        
        String pnStorageVolume = null;
        String pnSnapshotTargetResource = null;
        
        try {
            // Reads the Member reference from the requested association path; if the key is
            // absent, opStorageVolume stays null.
            pnStorageVolume = getReference2PropertyName();
            opStorageVolume = (CIMObjectPath) (null != opObjectName.getKey(pnStorageVolume) ? 
                                               opObjectName.getKey(pnStorageVolume).getValue() : null);
                                               
            instStorageVolume = null;
            
            // A failed volume lookup is swallowed, so a missing volume ends in CIM_ERR_NOT_FOUND
            // below instead of surfacing its own error.
            try {
                instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume,
                                                                               false, true, null);
            } catch (WBEMException we) {
                // ignore
            }
            
            // The device is resolved before the existence check, so an exception raised here is
            // rethrown or wrapped as CIM_ERR_FAILED rather than turning into NOT_FOUND.
            device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume,
                                                                 "SystemName");
            
            if (null != instStorageVolume) {
                
                pnSnapshotTargetResource = getReference1PropertyName();
                // The Collection reference is read from the association path in the same way,
                // staying null when the key is absent.
                opSnapshotTargetResource = (CIMObjectPath) (null != opObjectName.getKey(pnSnapshotTargetResource) ? 
                                                   opObjectName.getKey(pnSnapshotTargetResource).getValue() : null);
                instSnapshotTargetResource = null;
                
                try {
                    // An empty property list asks for no properties, since only the instance's
                    // object path is used from it.
                    instSnapshotTargetResource = getReference1Instrumentation().getInstance(opSnapshotTargetResource,
                                                                                            false, true, new String[]{});
                } catch (WBEMException we) {
                    // ignore
                }
                
                if (null != instSnapshotTargetResource) {   
                    // The volume path is replaced by the path of the fetched instance, so the
                    // returned association carries the provider's own path rather than the key
                    // exactly as the client sent it.
                    opStorageVolume = instStorageVolume.getObjectPath();
                    
                    // DeviceID is taken from the fetched instance, not from the request path.
                    cpvDeviceID = (String)instStorageVolume.getPropertyValue("DeviceID");
                    
                    callback = new CommonClassAsList<SnapshotInfo>();
                    
                    SnapshotInfo.getSnapshotInfo(device.getRMIObject(),
                                                  callback,
                                                  cpvDeviceID,
                                                  true);
                    pairDataList = callback.getReturnValue();
                    
                    // The association is returned only when the volume belongs to at least one
                    // pair. Otherwise control falls through to NOT_FOUND.
                    if (!pairDataList.isEmpty()) {
                        return generateInstance(opObjectName,
                                                false,
                                                includeClassOrigin,
                                                propertyList,
                                                instSnapshotTargetResource.getObjectPath(),
                                                opStorageVolume);
                    }
                }
            }
        } catch (WBEMException we) {
            // WBEM errors, including any from generateInstance, pass through unchanged.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    th.toString(),
                                    null,
                                    th);
        }
        
        // Reached when either reference is missing or unreadable, or when the volume has no
        // snapshot pair.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }
    
    /**
     * Enumerates the association objects that refer to the given source object.
     * 
     * @see BaseAssocInstrumentation#refEnumerate(CustomCloseableIterator, CIMObjectPath, CIMObjectPath, String, boolean, String[], String, String, boolean, boolean)
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath assocName,
                             CIMObjectPath objectName,
                             String role,
                             boolean includeClassOrigin,
                             String[] propertyList,
                             String filterQueryLanguage,
                             String filterQuery,
                             boolean continueOnError,
                             boolean isObjectPath) throws WBEMException {
        
        RMIObjectMapping device = null;
        CIMProperty<?> cpDeviceID = null;
        String deviceNum = null;
        DeviceNumber dn = null;
        
        CommonClassAsList<SnapshotInfo> callback = null;
        Queue<SnapshotInfo> pairDataList = null;
        
        try {
            // Unlike assocEnumerate, only role is checked: the results are association objects, so
            // there is no result role to match.
            if (null != assocName && "HITACHI_MemberOfSnapshotTargetVolumeCollection".equalsIgnoreCase(assocName.getObjectName())) { 
                if (objectName.getObjectName().equalsIgnoreCase("HITACHI_AllocatedSnapshotTargetResources")
                     && (null == role || role.equalsIgnoreCase("Collection"))) {
                    
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                             "InstanceID");
                        // Built once per call and shared as the Collection reference of every
                        // association produced in the loop.
                        CIMObjectPath opSnapshotTargetResource = getReference1Instrumentation().generateObjectPath(objectName,
                                                                                                                   device.getRMIObject());
                        
                        callback = new CommonClassAsList<SnapshotInfo>();
                        SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(), callback);
                        pairDataList = callback.getReturnValue();
                        SnapshotInfo pairData = null;
                        // Each pair yields one association whose Member is the pair's secondary
                        // volume, so a collection with N pairs produces N associations.
                        while((pairData = pairDataList.poll()) != null) {
                            DeviceNumber sVolDN = pairData.getSVol();
                            CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName,
                                                                                                              sVolDN);
                            if (isObjectPath) {
                                iter.add(generateObjectPath(objectName,
                                                            opSnapshotTargetResource,
                                                            opStorageVolume));
                            } else {
                                iter.add(generateInstance(objectName,
                                                          false, 
                                                          includeClassOrigin,
                                                          propertyList,
                                                          opSnapshotTargetResource,
                                                          opStorageVolume));
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume")
                           && (null == role || role.equalsIgnoreCase("Member"))) {
                
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                             "SystemName");
                        cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID) {
                            deviceNum = (String)cpDeviceID.getValue();
                            
                            callback = new CommonClassAsList<SnapshotInfo>();
                            // Looks up the pairs of this volume number alone, just as
                            // assocEnumerate does on its Member side.
                            SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback,
                                                           deviceNum, true);
                            
                            pairDataList = callback.getReturnValue();
                            if (!pairDataList.isEmpty()) {
                                // Only the first pair is used, so at most one association is
                                // returned per volume. Its Member reference is built from that
                                // pair's secondary volume rather than copied from objectName.
                                dn = pairDataList.poll().getSVol();
                                pairDataList = null;
                                CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName,
                                                                                                                  dn);
                                // The Collection reference is rebuilt from the volume's device,
                                // the same path that the collection-side branch creates.
                                CIMObjectPath opSnapshotTargetResource = getReference1Instrumentation().generateObjectPath(objectName,
                                                                                                                           device.getRMIObject());
                                if (isObjectPath) {
                                    iter.add(generateObjectPath(objectName,
                                                                opSnapshotTargetResource,
                                                                opStorageVolume));
                                } else {
                                    iter.add(generateInstance(objectName,
                                                              false,
                                                              includeClassOrigin,
                                                              propertyList,
                                                              opSnapshotTargetResource,
                                                              opStorageVolume));
                                }
                            }
                        }
                    }
                }
            }
            
            // Marks completion even when no branch matched, giving the caller an empty result.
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
                                                 th.toString(),
                                                 null,
                                                 th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            
            throw we;
        }
    }
}
