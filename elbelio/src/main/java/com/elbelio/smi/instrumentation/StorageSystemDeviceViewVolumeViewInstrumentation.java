/*
 * Serves an association between storage-system objects and volume-view objects, linking each
 * managed device to the volume views whose system name matches it. The constructor gives the base
 * association class the class and role names and the two endpoint instrumentations, and every
 * method reaches those through getReference1Instrumentation and getReference2Instrumentation.
 * Going from a storage system delegates to the volume-view instrumentation, narrowed by expected
 * values from createExpectedVals. Going from a volume view resolves its one owning storage system
 * directly. Each streaming method either marks the iterator done, leaves that to a delegated
 * enumerate, or, on failure, records the error on the iterator, closes it and rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSystemDeviceViewVolumeViewInstrumentation extends
        BaseAssocInstrumentation {

    /**
     * These constants drive the request checks below and hold the same strings the constructor
     * passes to the base class.
     */
    private static final String ASSOCIATION_NAME = "HITACHI_StorageSystemDeviceViewVolumeView";
    private static final String REFERENCE1_CLASS_NAME = "HITACHI_StorageSystem";
    private static final String REFERENCE1_PROPERTY_NAME = "GroupComponent";
    private static final String REFERENCE2_CLASS_NAME = "HITACHI_VolumeView";
    private static final String REFERENCE2_PROPERTY_NAME = "PartComponent";
    
    /**
     * Endpoint 1 is the storage system under the GroupComponent role, and endpoint 2 is the volume
     * view under PartComponent; both endpoint instrumentations are looked up by class name through
     * BaseInstrumentation.getInstrumentationInstance.
     */
    protected StorageSystemDeviceViewVolumeViewInstrumentation() {
        super("HITACHI_StorageSystemDeviceViewVolumeView",
                "HITACHI_StorageSystem",
                "GroupComponent",
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
                "HITACHI_VolumeView",
                "PartComponent",
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.VolumeViewInstrumentation"));
    }

    /**
     * Answers associator requests for this association. A request naming another association, or
     * whose role and resultRole fit neither direction, gives an empty result that is only marked
     * done. A null role or resultRole matches either role.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
            String role, String resultRole, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError,
            boolean isObjectPath) throws WBEMException {
        
        try {
            boolean needToCloseIter = true;
            if(null != assocName && ASSOCIATION_NAME.equalsIgnoreCase(
                    assocName.getObjectName())) {
                // From a storage system, role must be GroupComponent and resultRole must be
                // PartComponent, or either may be null.
                if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
                        (null == role || role.equalsIgnoreCase(REFERENCE1_PROPERTY_NAME)) &&
                        (null == resultRole || resultRole.equalsIgnoreCase(REFERENCE2_PROPERTY_NAME))) {
                    
                    // A storage-system path that doesn't resolve to an existing instance yields
                    // nothing.
                    if(getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                objectName, "Name");                    
                        // The volume-view enumerate receives expected values that map SystemName
                        // to this device's storage-system name, to narrow results to this device.
                        // Its refInfo is null, so results go straight into iter as paths or
                        // instances, per isObjectPath.
                        getReference2Instrumentation().enumerate(iter, objectName, false,
                                includeClassOrigin, propertyList, filterQueryLanguage,
                                filterQuery, continueOnError, isObjectPath,
                                createExpectedVals(device), null);
                        // Finishing iter is left to the delegated enumerate, so the done call
                        // below is skipped.
                        needToCloseIter = false;
                    }
                } else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                        (null == role || role.equalsIgnoreCase(REFERENCE2_PROPERTY_NAME)) && 
                        (null == resultRole || resultRole.equalsIgnoreCase(REFERENCE1_PROPERTY_NAME))) {
                    
                    if(getReference2Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                objectName, "SVSystemName");
                        
                        // Exactly one storage system is added, and the flag stays true so done
                        // follows.
                        if(isObjectPath) {
                            iter.add(getReference1Instrumentation().generateObjectPath(
                                    objectName, device.getRMIObject()));
                        } else {
                            iter.add(getReference1Instrumentation().generateInstance(
                                    objectName, false, includeClassOrigin,
                                    propertyList, device.getRMIObject()));
                        }
                    }
                }
            }
            
            // This is reached by the volume-view branch and by every request that matched nothing.
            if(null != iter && needToCloseIter) iter.done();            
        } catch (WBEMException we) {
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
    
    /**
     * Builds the single filter entry SystemName, set to the storage-system name. Hashtable rejects
     * null values, so a device with a null name raises NullPointerException here, and the callers'
     * handlers turn that into CIM_ERR_FAILED.
     */
    private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device) throws WBEMException {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        ret.put("SystemName", device.getStorageSystemName());
        
        return ret;
    }
    
    /**
     * Enumerates association objects across all known devices. For each device, the volume-view
     * instrumentation is asked for that device's volume views and passes them, along with the
     * device's storage-system path, to newRefInfo.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {
        
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        // Each device's volume views go into their own iterator, merged into iter after the loop.
        List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
        try {
            for(RMIObjectMapping device : devices) {
                // The delegate adds paths or instances as newRefInfo's isObjectPath says.
                CustomCloseableIterator<?> deviceIter;
                if(isObjectPath) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                // The storage-system endpoint path is generated from the device, so it carries the
                // same keys that generateObjectPath gives it elsewhere.
                CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(
                        op, device.getRMIObject());
                // This class-only path has no keys, so the delegate enumerates the volume-view
                // class in the caller's scheme, host, port and namespace.
                CIMObjectPath opLDEVExtent = new CIMObjectPath(op.getScheme(),
                        op.getHost(), op.getPort(), op.getNamespace(),
                        REFERENCE2_CLASS_NAME, null);
                
                // newRefInfo keeps the caller's localOnly, includeClassOrigin, propertyList and
                // isObjectPath for the association objects. The delegate itself is called with
                // isObjectPath true and an empty property list, so it works from volume-view
                // paths.
                ReferenceInfo newRefInfo = new ReferenceInfo(
                        opStorageSystem, null, REFERENCE1_PROPERTY_NAME,
                        REFERENCE2_PROPERTY_NAME, localOnly, includeClassOrigin,
                        propertyList, isObjectPath, this);
                getReference2Instrumentation().enumerate(deviceIter,
                        opLDEVExtent, false, true, new String[0], null,
                        null, continueOnError, true,
                        createExpectedVals(device), newRefInfo);
            }
            // Per-device results are merged into iter only after every device has been queried, so
            // a failure on any device reaches the catch blocks before anything is merged.
            ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
            // Also finishes the iterator when there are no devices.
            if(null != iter && !iter.isClosed()) iter.done();
        } catch (WBEMException we) {
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Resolves one association object from its two reference keys. It exists only if both
     * references are present, the storage system's Name equals the volume view's SVSystemName
     * ignoring case (abc and ABC match), and the volume view exists; otherwise the result is
     * CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        
        try {
            String cpnStorageSystem = getReference1PropertyName();
            CIMObjectPath opStorageSystem = (null != op.getKey(cpnStorageSystem)) ?
                    (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
            
            String cpnVolumeView = getReference2PropertyName();
            CIMObjectPath opVolumeView = (null != op.getKey(cpnVolumeView)) ?
                    (CIMObjectPath)op.getKey(cpnVolumeView).getValue() : null;
            
            if(null != opVolumeView && null != opStorageSystem) {
                // A missing Name key and a null key value both leave ssName null, which ends in
                // not found.
                String ssName = (null != opStorageSystem.getKey("Name")) &&
                        (null != opStorageSystem.getKey("Name").getValue()) ?
                                (String)opStorageSystem.getKey("Name").getValue() : null;
                
                if(null != ssName) {
                    String ssVolumeView = (null != opVolumeView.getKey("SVSystemName")) &&
                            (null != opVolumeView.getKey("SVSystemName").getValue()) ?
                                    (String)opVolumeView.getKey("SVSystemName").getValue() : null;
                    
                    if(ssName.equalsIgnoreCase(ssVolumeView)) {
                        CIMInstance instVolumeView = null;
                        // A not-found error from the volume-view lookup is swallowed so the call
                        // falls through to the single NOT_FOUND at the end; any other error
                        // propagates.
                        try {
                            instVolumeView = getReference2Instrumentation().getInstance(opVolumeView, false, false, null);
                        } catch(WBEMException we) {
                            if(we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                                throw we;
                            }
                        }
                        
                        if(null != instVolumeView) {
                            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                    opStorageSystem, "Name");
                            // The storage-system reference is regenerated from the device rather
                            // than reused from the request, while the volume-view reference comes
                            // from the fetched instance.
                            opStorageSystem = getReference1Instrumentation().generateObjectPath(
                                    opStorageSystem, device.getRMIObject());
                            return generateInstance(op, localOnly,
                                    includeClassOrigin, propertyList, opStorageSystem,
                                    instVolumeView.getObjectPath());
                        }
                    }
                }
            }
        } catch(WBEMException we) {
            // Rethrown unchanged so the Throwable handler below doesn't rewrap it as
            // CIM_ERR_FAILED.
            throw we;
        } catch(Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
        }
        
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
    

    /**
     * Answers reference requests by returning the association objects themselves, not the far
     * endpoints. There is no resultRole, so only role is checked, and the existence check is part
     * of each branch condition.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String role,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        
        try {
            boolean needToCloseIter = true;
            if(null != assocName && ASSOCIATION_NAME.equalsIgnoreCase(
                    assocName.getObjectName())) {
                if(objectName.getObjectName().equalsIgnoreCase(REFERENCE1_CLASS_NAME) && 
                        (null == role || role.equalsIgnoreCase(REFERENCE1_PROPERTY_NAME)) &&
                        getReference1Instrumentation().instanceExists(objectName)) {
                    
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                            objectName, "Name");
                    
                    // As in enumerate, a keyless volume-view class path and the storage-system
                    // path go to the delegate together with newRefInfo, which receives each volume
                    // view.
                    CIMObjectPath opLDEVExtent = new CIMObjectPath(objectName.getScheme(),
                            objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
                            REFERENCE2_CLASS_NAME, null);
                    CIMObjectPath opStorageSystem = new CIMObjectPath(
                            objectName.getScheme(), objectName.getHost(),
                            objectName.getPort(), objectName.getNamespace(),
                            objectName.getObjectName(), objectName.getKeys(),
                            objectName.getXmlSchemaName());
                    
                    // localOnly is fixed at false because refEnumerate has no such parameter.
                    ReferenceInfo newRefInfo = new ReferenceInfo(
                            opStorageSystem, null, REFERENCE1_PROPERTY_NAME,
                            REFERENCE2_PROPERTY_NAME, false,
                            includeClassOrigin, propertyList, isObjectPath, this);
                    getReference2Instrumentation().enumerate(iter,
                            opLDEVExtent, false, true, new String[0],
                            null, null, continueOnError, true,
                            createExpectedVals(device), newRefInfo);
                    needToCloseIter = false;
                } else if(objectName.getObjectName().equalsIgnoreCase(REFERENCE2_CLASS_NAME) &&
                        (null == role || role.equalsIgnoreCase(REFERENCE2_PROPERTY_NAME)) &&
                        getReference2Instrumentation().instanceExists(objectName)) {
                    
                    // From a volume view there is exactly one association object. It is built from
                    // the owning storage system's generated path and a path with the requested
                    // volume view's keys, and done follows because the flag stays true.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                            objectName, "SVSystemName");
                    CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(
                            objectName, device.getRMIObject());
                    
                    CIMObjectPath opLDEVExtent = new CIMObjectPath(objectName.getScheme(),
                            objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
                            objectName.getObjectName(), objectName.getKeys(),
                            objectName.getXmlSchemaName());
                    
                    if(isObjectPath) {
                        iter.add(generateObjectPath(opLDEVExtent, opStorageSystem, opLDEVExtent));
                    } else {
                        iter.add(generateInstance(opLDEVExtent, false, includeClassOrigin,
                                propertyList, opStorageSystem, opLDEVExtent));
                    }
                }
            }
            
            if(null != iter && needToCloseIter) iter.done();
        } catch (WBEMException we) {
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
