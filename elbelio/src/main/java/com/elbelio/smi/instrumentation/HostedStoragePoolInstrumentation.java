/*
 * Serves the association between a storage system and the storage pools it hosts, answering three
 * kinds of request against one shared result iterator. assocEnumerate walks from one end to the
 * objects at the other end. enumerate lists every association instance across all managed devices,
 * and refEnumerate returns the association instances that touch one given object. Each method maps
 * an incoming path to a managed device through ProviderLibs and delegates to the storage system or
 * storage pool instrumentation named in the constructor. On failure the iterator is given the
 * exception and closed before the exception is rethrown; otherwise it is marked done, either here
 * or by a nested enumeration.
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

public class HostedStoragePoolInstrumentation extends BaseAssocInstrumentation
{
    /**
     * Registers the association class with the storage system as the GroupComponent end and the
     * storage pool as the PartComponent end, and looks up each end's instrumentation by its fully
     * qualified class name.
     */
    protected HostedStoragePoolInstrumentation()
    {
        super("HITACHI_HostedStoragePool", "HITACHI_StorageSystem", "GroupComponent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
                "HITACHI_StoragePool", "PartComponent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"));
    }
    
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
                    throws WBEMException
    {
        // Stays true unless iter is handed to a nested enumeration, so the finally block completes
        // iter only while this method still owns it.
        boolean closeIter = true;
        try
        {
            // Any other association name, including a null one, adds nothing; the finally block
            // then marks iter done, which gives an empty result.
            if(null != assocName && "HITACHI_HostedStoragePool".equalsIgnoreCase(assocName.getObjectName()))
            {                
                // Storage system to pools direction: the path must be of the first end's class,
                // and any given role and resultRole must name the system side and the pool side
                // respectively. A null role or resultRole skips that check.
                if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
                        (null == role || role.equalsIgnoreCase("GroupComponent")) &&
                        (null == resultRole || resultRole.equalsIgnoreCase("PartComponent")))
                {                    
                    // A storage system that does not exist yields an empty result rather than an
                    // error.
                    if(getReference1Instrumentation().instanceExists(objectName))
                    {
                    	// The device is found by the system path's Name key. Its storage system
                    	// name becomes the SystemName filter, so the pool enumeration returns only
                    	// that system's pools.
                    	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                        Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
                        expectedVals.put("SystemName", device.getStorageSystemName());
                        // the nested enumeration completes the iterator itself
                        closeIter = false;
                        // The caller's filters, output options and isObjectPath pass through
                        // unchanged and no reference info is given, so the associated pools or
                        // their paths are what land in iter.
                        getReference2Instrumentation().enumerate(iter, objectName, false,
                                includeClassOrigin, propertyList, filterQueryLanguage,
                                filterQuery, continueOnError, isObjectPath, expectedVals, null);
                    }
                }                
                else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
                		(null == role || role.equalsIgnoreCase("PartComponent")) &&
                		(null == resultRole || resultRole.equalsIgnoreCase("GroupComponent")))
                {                   
                    // Pool to storage system direction, taken when the path is of the second end's
                    // class and the roles are reversed; a pool that does not exist yields an empty
                    // result.
                    if(getReference2Instrumentation().instanceExists(objectName))
                    {                    	
                    	// The pool path's InstanceID key identifies the owning device. Its one
                    	// storage system is generated directly from the device's RMI object
                    	// instead of through an enumeration, so exactly one object is added.
                    	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        // isObjectPath chooses between adding only the system path and adding the
                        // full instance built with the caller's includeClassOrigin and
                        // propertyList.
                        if(isObjectPath)
                            iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                        else
                            iter.add(getReference1Instrumentation().generateInstance(objectName, false,
                                    includeClassOrigin, propertyList, device.getRMIObject()));
                    }
                }
            }
        }
        catch(WBEMException we)
        {
            // The exception is recorded on iter and iter is closed before rethrowing, so whoever
            // reads iter sees the failure as well as the caller.
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            
            throw we;
        }
        catch(Throwable th)
        {
        	// Any other failure, including runtime errors, is wrapped as CIM_ERR_FAILED with the
        	// original text and cause, then reported through iter in the same way.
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
            // Completes iter on every path where this method still owns it and it is not already
            // done, which covers the empty-result cases and the pool-to-system branch.
            if(closeIter && null != iter && !iter.isDone())
                iter.done();
        }
    }
    
    /**
     * Lists every association instance by asking the pool instrumentation, once per managed
     * device, for that device's pools, each into its own iterator. They are merged into iter,
     * which is completed on success, also when there are no device mappings.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, 
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
                    throws WBEMException
    {
        // With N mappings, N per-device iterators are created and filled one after another. For
        // example, 3 devices mean 3 pool enumerations whose 3 iterators are merged into iter; 0
        // devices leave iterList empty, so iter is only completed.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try
        {   
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
            for(RMIObjectMapping device: devices)
            {                
                CustomCloseableIterator<?> deviceIter;
                // Each per-device iterator holds the element type the caller asked for, either
                // paths or instances.
                if(isObjectPath)
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                else
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                iterList.add(deviceIter);
                // This device's storage system path becomes the GroupComponent end carried in the
                // reference info.
                CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                // An unkeyed pool class path with the request's scheme, host, port and namespace
                // stands for the whole pool class in the nested enumeration.
                CIMObjectPath spOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                        op.getNamespace(), "HITACHI_StoragePool", null);
                // The nested call itself asks only for paths with an empty property list. The
                // caller's localOnly, includeClassOrigin, propertyList and isObjectPath travel
                // inside newRefInfo instead, together with this association and both role names.
                ReferenceInfo newRefInfo = new ReferenceInfo(ssOP, null, "GroupComponent",
                        "PartComponent", localOnly, includeClassOrigin, propertyList,
                        isObjectPath, this);
                Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
                // SystemName restricts each nested enumeration to this device's own pools, so no
                // pool is paired with another device's system.
                expectedVals.put("SystemName", device.getStorageSystemName());
                getReference2Instrumentation().enumerate(deviceIter, spOP, false, true, new String[0],
                        null, null, continueOnError, true, expectedVals, newRefInfo);
            }
            ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
            // done is called only when iter is not null and not closed, so an iter that was closed
            // during merging is left as it is.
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
            if(null != assocName && "HITACHI_HostedStoragePool".equalsIgnoreCase(assocName.getObjectName()))
            {
                // A copy of the incoming path with all its keys and its XML schema name. It serves
                // as the given object's end in the association rows built below.
                CIMObjectPath opRef = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
                        objectName.getPort(), objectName.getNamespace(),
                        objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());                
                // Starting from a storage system, the class name, a null or GroupComponent role,
                // and the system's existence must all hold; otherwise the next branches are tried.
                if(objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem") &&
                        (null == role || role.equalsIgnoreCase("GroupComponent")) && 
                            getReference1Instrumentation().instanceExists(objectName))
                {
                    
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                    CIMObjectPath spOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                            objectName.getPort(), objectName.getNamespace(), "HITACHI_StoragePool", null);                
                    ReferenceInfo newRefInfo = new ReferenceInfo(opRef, null, "GroupComponent",
                            "PartComponent", false, includeClassOrigin, propertyList,
                            isObjectPath, this);
                    Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
                    expectedVals.put("SystemName", device.getStorageSystemName());
                    // The pool enumeration writes straight into iter, and this branch makes no
                    // done call of its own.
                    getReference2Instrumentation().enumerate(iter, spOP, false, true, new String[0],
                            null, null, continueOnError, true, expectedVals, newRefInfo);
                }
                else if(objectName.getObjectName().equalsIgnoreCase("HITACHI_StoragePool") && 
                        (null == role || role.equalsIgnoreCase("PartComponent")) &&
                            getReference2Instrumentation().instanceExists(objectName))
                {                    
                        // Starting from a pool, exactly one association row is produced. It pairs
                        // the owning device's storage system path with the copied pool path.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                        if(isObjectPath)
                            iter.add(generateObjectPath(objectName, ssOP, opRef));
                        else
                            iter.add(generateInstance(objectName, false, includeClassOrigin,
                                    propertyList, ssOP, opRef));
                        if(null != iter)
                            iter.done();
                }
                else
                {
                    // Any other class, a role naming the wrong side, or a missing instance gives
                    // an empty but completed result.
                    if(null != iter)
                        iter.done();
                }
            }
            else
            {
                // An association name other than this class, or a null one, also completes iter
                // with no entries.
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
