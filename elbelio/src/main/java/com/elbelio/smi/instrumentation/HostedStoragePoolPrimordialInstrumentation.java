/*
 * Serves the association between a storage system and its primordial storage pools, with the same
 * three request kinds: following the association from one end, listing every instance over all
 * managed devices, and listing the instances that reference one object. Incoming paths are mapped
 * to managed devices through ProviderLibs. The work is delegated to the storage system and
 * primordial pool instrumentations set up in the constructor, with a SystemName filter that keeps
 * each device's pools with their own system. The result iterator is shared with nested
 * enumerations. On error it is given the exception and closed before rethrowing; otherwise it is
 * completed here or by the nested call.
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

public class HostedStoragePoolPrimordialInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * Class name of the primordial pool end. It is used for the constructor's second end, for
	 * matching incoming paths, and for the unkeyed pool paths built for nested enumerations.
	 */
	private static final String CN_STORAGE_POOL_PRIMORDIAL = "HITACHI_StoragePoolPrimordial";
	
    /**
     * Registers the association with the storage system as the GroupComponent end and the
     * primordial pool as the PartComponent end, and looks up each instrumentation by its fully
     * qualified class name.
     */
    protected HostedStoragePoolPrimordialInstrumentation()
    {
        super("HITACHI_HostedStoragePoolPrimordial", "HITACHI_StorageSystem", "GroupComponent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
                CN_STORAGE_POOL_PRIMORDIAL, "PartComponent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolPrimordialInstrumentation"));
    }
    
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
                    throws WBEMException
    {
        // Stays true unless iter is handed to the primordial pool enumeration, so the finally
        // block completes iter only while this method still owns it.
        boolean closeIter = true;
        
        try
        {
            // A null or different association name adds nothing, and the finally block then
            // completes iter with no entries.
            if(null != assocName && "HITACHI_HostedStoragePoolPrimordial".equalsIgnoreCase(assocName.getObjectName()))
            {                
                // From a storage system, the path class, role and resultRole must all fit the
                // system-to-pool direction; a null role or resultRole skips that check.
                if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
                        (null == role || role.equalsIgnoreCase("GroupComponent")) &&
                            (null == resultRole || resultRole.equalsIgnoreCase("PartComponent")))
                {                                        
                    if(getReference1Instrumentation().instanceExists(objectName))
                    {
                    	// The system path's Name key locates the device, and its storage system
                    	// name then filters the pool enumeration to that system's primordial
                    	// pools.
                    	RMIObjectMapping device =  ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                    	Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
                        expectedVals.put("SystemName", device.getStorageSystemName());
                        // the nested enumeration completes the iterator itself
                        closeIter = false;
                        // The caller's filters and isObjectPath pass straight through and no
                        // reference info is given, so the associated pools or their paths
                        // themselves are returned.
                        getReference2Instrumentation().enumerate(iter, objectName, false,
                                includeClassOrigin, propertyList, filterQueryLanguage,
                                filterQuery, continueOnError, isObjectPath, expectedVals, null);
                    }
                }                
                else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
                    (null == role || role.equalsIgnoreCase("PartComponent")) &&
                        (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent")))
                {                    
                    // From a primordial pool with the roles reversed; a pool that does not exist
                    // yields an empty result.
                    if(getReference2Instrumentation().instanceExists(objectName))
                    {
                    	// The pool path's InstanceID key gives the device, and the device's RMI
                    	// object yields its one owning storage system, added as a path or as an
                    	// instance.
                    	RMIObjectMapping device =  ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        if(isObjectPath)
                            iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                        else
                            iter.add(getReference1Instrumentation().generateInstance(objectName, false,
                                    includeClassOrigin, propertyList, device.getRMIObject()));
                        // This branch completes iter itself; the finally block then finds it done
                        // and does nothing more.
                        if(null != iter)
                            iter.done();
                    }
                }
            }
        }
        catch(WBEMException we)
        {
            // The exception is recorded on iter and iter is closed before rethrowing, so readers
            // of iter see the failure too.
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            
            throw we;
        }
        catch(Throwable th)
        {
        	// Any other failure is wrapped as CIM_ERR_FAILED with its text and cause and reported
        	// through iter in the same way.
        	WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            
            throw we;
        }
        finally
        {
            // Completes iter only when this method still owns it and nothing has completed it yet,
            // for example after a non-matching request.
            if(closeIter && null != iter && !iter.isDone())
                iter.done();
        }
    }
    
    /**
     * Lists every association instance, one primordial pool enumeration per managed device, each
     * into its own iterator. They are merged into iter, which is completed here on success, also
     * when there are no mappings.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, 
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
                    throws WBEMException
    {
        // With 2 mappings, 2 per-device iterators are filled and merged into iter. With none,
        // iterList stays empty and iter is only completed.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try
        {            
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
            for(RMIObjectMapping device: devices)
            {                
                CustomCloseableIterator<?> deviceIter;
                if(isObjectPath)
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                else
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                iterList.add(deviceIter);
                // This device's storage system path is the GroupComponent end recorded in
                // newRefInfo.
                CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                // An unkeyed primordial pool class path in the request's scheme, host, port and
                // namespace, standing for the whole class.
                CIMObjectPath sppOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                        op.getNamespace(), CN_STORAGE_POOL_PRIMORDIAL, null);
                // The caller's localOnly, includeClassOrigin, propertyList and isObjectPath are
                // carried by newRefInfo, while the nested call itself asks only for paths with an
                // empty property list.
                ReferenceInfo newRefInfo = new ReferenceInfo(ssOP, null, "GroupComponent",
                        "PartComponent", localOnly, includeClassOrigin, propertyList,
                        isObjectPath, this);
                Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
                // SystemName limits each nested enumeration to this device's primordial pools.
                expectedVals.put("SystemName", device.getStorageSystemName());
                getReference2Instrumentation().enumerate(deviceIter, sppOP, false, true, new String[0],
                        null, null, continueOnError, true, expectedVals, newRefInfo);
            }
            ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
            // done is applied only if iter is still open after merging.
            if(null != iter && !iter.isClosed())
                iter.done();
        }
        catch(WBEMException we)
        {
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            
            throw we;
        }
        catch(Throwable th)
        {
        	WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            
            throw we;
        }
    }
    
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String role, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException 
    {
        try
        {
            if(null != assocName && "HITACHI_HostedStoragePoolPrimordial".equalsIgnoreCase(assocName.getObjectName()))
            {                
                // From a storage system, the class, a null or GroupComponent role, and the
                // system's existence must all match.
                if(objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem") &&
                        (null == role || role.equalsIgnoreCase("GroupComponent")) &&
                            getReference1Instrumentation().instanceExists(objectName))
                {
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                    CIMObjectPath sppOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                            objectName.getPort(), objectName.getNamespace(), CN_STORAGE_POOL_PRIMORDIAL, null);                
                    // Here the GroupComponent end is regenerated from the device's RMI object
                    // rather than copied from the incoming path.
                    ReferenceInfo newRefInfo = new ReferenceInfo(getReference1Instrumentation().generateObjectPath(
                            objectName, device.getRMIObject()), null, "GroupComponent",
                            "PartComponent", false, includeClassOrigin, propertyList,
                            isObjectPath, this);
                    Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
                    expectedVals.put("SystemName", device.getStorageSystemName());
                    // The primordial pool enumeration writes straight into iter, and no done call
                    // follows in this branch.
                    getReference2Instrumentation().enumerate(iter, sppOP, false, true, new String[0],
                            null, null, continueOnError, true, expectedVals, newRefInfo);
                }
                else if(objectName.getObjectName().equalsIgnoreCase(
                        CN_STORAGE_POOL_PRIMORDIAL) && (null == role || 
                                role.equalsIgnoreCase("PartComponent")) &&
                                    getReference2Instrumentation().instanceExists(objectName))
                {                    
                    // From a primordial pool, exactly one row is built from the owning system's
                    // path and a copy of the incoming pool path with all its keys and XML schema
                    // name.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                    CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(
                            objectName, device.getRMIObject());
                    CIMObjectPath newOP = new CIMObjectPath(objectName.getScheme(),
                            objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
                            objectName.getObjectName(), objectName.getKeys(),
                            objectName.getXmlSchemaName());
                    // isObjectPath picks either the association path or the full association
                    // instance built with the caller's includeClassOrigin and propertyList.
                    if(isObjectPath)
                        iter.add(generateObjectPath(objectName, ssOP, newOP));
                    else
                        iter.add(generateInstance(objectName, false, includeClassOrigin,
                                propertyList, ssOP, newOP));
                    if(null != iter)
                        iter.done();
                }
                else
                {
                    // A wrong class, a wrong role or a missing instance gives an empty, completed
                    // result.
                    if(null != iter)
                        iter.done();
                }
            }
            else
            {
                // Any other association name, or a null one, gives an empty, completed result.
                if(null != iter)
                    iter.done();
            }
        }
        catch(WBEMException we)
        {
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            
            throw we;
        }
        catch(Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            
            throw we;
        }
    }
}
