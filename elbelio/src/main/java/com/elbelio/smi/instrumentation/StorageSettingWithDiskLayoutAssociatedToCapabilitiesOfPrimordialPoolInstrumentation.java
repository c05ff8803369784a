/*
 * Serves the association between primordial-pool capabilities (Antecedent) and primordial-pool
 * settings with disk layout (Dependent), one capabilities object per managed device. enumerate
 * visits every device mapping and has the setting instrumentation fill a per-device iterator,
 * narrowed by that device's capabilities InstanceID. ProviderLibs.processMultipleIterators then
 * merges these iterators into the caller's. assocEnumerate and refEnumerate resolve one side from
 * the other: from the capabilities side they delegate to the setting enumerate, and from a setting
 * they derive the single capabilities path from its device. getInstance accepts a path only when
 * names embedded in both InstanceIDs agree.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class  StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPoolInstrumentation extends BaseAssocInstrumentation
{
    /**
     * Constructor which passes the required data to super class.
     */
    protected StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPoolInstrumentation()
    {
        // Reference1 is the primordial-pool capabilities class in the Antecedent role and
        // Reference2 is the primordial-pool setting class in the Dependent role; each side's
        // instrumentation is fetched by its fully qualified class name.
        super("HITACHI_StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPool",
                "HITACHI_StorageCapabilitiesOfPrimordialPool",
                "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfPrimordialPoolInstrumentation"),
                "HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool",
                "Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingWithDiskLayoutOfPrimordialPoolInstrumentation"));
    }

    /**
     * This method performs the AssocEnumerate operation for this association.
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
                               boolean isObjectPath)
            throws WBEMException
    {
        try
        {
            // needToCloseIter starts true, so any path that fills iter itself, or fills nothing
            // because the association, class, role or existence checks fail, ends with done. It is
            // cleared only when iter is handed to the Reference2 enumerate, and this method then
            // leaves completion to that call.
            boolean needToCloseIter = true;
            if(null != assocName && "HITACHI_StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPool".equalsIgnoreCase(assocName.getObjectName()))
            {
                // From the capabilities side, a null role or resultRole accepts anything;
                // otherwise they must be Antecedent and Dependent, compared ignoring case.
                if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                        (null == role || role.equalsIgnoreCase("Antecedent")) &&
                        (null == resultRole || resultRole.equalsIgnoreCase("Dependent")))
                {
                    if(getReference1Instrumentation().instanceExists(objectName))
                    {
                        // The capabilities InstanceID is passed unchanged as the expected value,
                        // and localOnly is forced to false.
                        Hashtable<String, Object> searchProps = getReference2SearchProperties(objectName);
                        getReference2Instrumentation().enumerate(iter,
                                                                 objectName,
                                                                 false,
                                                                 includeClassOrigin,
                                                                 propertyList,
                                                                 filterQueryLanguage,
                                                                 filterQuery,
                                                                 continueOnError,
                                                                 isObjectPath,
                                                                 searchProps,
                                                                 null);
                        needToCloseIter = false;
                    }
                }
                else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()))
                {
                    // From the setting side the roles are reversed and the setting must exist. The
                    // answer is a single capabilities object, derived from the device found
                    // through the setting's InstanceID rather than by searching.
                    if((null == role || role.equalsIgnoreCase("Dependent")) &&
                            (null == resultRole || resultRole.equalsIgnoreCase("Antecedent")) &&
                            getReference2Instrumentation().instanceExists(objectName))
                    {
                        RMIObjectMapping device =
                                ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID",
                                                                            ".",
                                                                            2);
                        // isObjectPath chooses between a generated path and a generated instance;
                        // localOnly is again forced to false.
                        if(isObjectPath)
                        {
                            iter.add(getReference1Instrumentation().generateObjectPath(objectName,
                                                                                       device.getRMIObject()));
                        }
                        else
                        {
                            iter.add(getReference1Instrumentation().generateInstance(objectName,
                                                                                     false,
                                                                                     includeClassOrigin,
                                                                                     propertyList,
                                                                                     device.getRMIObject()));
                        }
                    }
                }
            }
            // Also reached when nothing matched, so the caller gets an empty but finished result.
            if(null != iter && needToCloseIter)
            {
                iter.done();
            }
        }
        catch(WBEMException we)
        {
            // The error is recorded on iter and iter is closed before rethrowing, even if iter was
            // already handed to the delegate.
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
            // Throwables other than WBEMException become CIM_ERR_FAILED, with the original kept as
            // the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * This method overrides the main enumerate method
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
                          ReferenceInfo refInfo)
            throws WBEMException
    {
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        // The capacity equals the device count because exactly one iterator is added per device;
        // with no devices, iterList stays empty.
        List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
        try
        {
            // For each managed device, the settings enumerated are those matching that device's
            // capabilities InstanceID. Each device writes into its own iterator, and these are
            // merged into iter after the loop.
            for (RMIObjectMapping device : devices)
            {
                // The delegate adds paths or instances as newRefInfo's isObjectPath says.
                CustomCloseableIterator<?> deviceIter;
                if (isObjectPath)
                {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                }
                else
                {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                // This device's capabilities path is produced by the Reference1 instrumentation
                // from op and the device's RMI object.
                CIMObjectPath opSCPP = getReference1Instrumentation().generateObjectPath(op,
                                                                                         device.getRMIObject());
                // Keyless path naming the setting class; the delegate's results are narrowed by
                // searchProps rather than by keys.
                CIMObjectPath opSSWDLPP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                                                            op.getNamespace(),
                                                            "HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool",
                                                            null);
                // newRefInfo carries the capabilities path as the other end, the Antecedent and
                // Dependent roles, the caller's localOnly, includeClassOrigin, propertyList and
                // isObjectPath, and this instrumentation. The delegate call itself uses fixed
                // values: localOnly false, includeClassOrigin true, an empty property list and
                // isObjectPath true.
                ReferenceInfo newRefInfo = new ReferenceInfo(opSCPP,
                                                             null,
                                                             "Antecedent",
                                                             "Dependent",
                                                             localOnly,
                                                             includeClassOrigin,
                                                             propertyList,
                                                             isObjectPath,
                                                             this);
                    // The capabilities InstanceID, unchanged, becomes the expected InstanceID for
                    // the settings of this device.
                    Hashtable<String, Object> searchProps = getReference2SearchProperties(opSCPP);
                getReference2Instrumentation().enumerate(deviceIter,
                                                         opSSWDLPP,
                                                         false,
                                                         true,
                                                         new String[0],
                                                         null,
                                                         null,
                                                         continueOnError,
                                                         true,
                                                         searchProps,
                                                         newRefInfo);
            }
            // Merging happens after every device has been processed, with the caller's
            // isObjectPath describing the element type held by the per-device iterators.
            ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
            // done is skipped when iter is already closed, so an iterator that was closed during
            // merging is not completed a second time.
            if (null != iter && !iter.isClosed())
            {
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

    /**
     * This method provides properties specifc to a Reference class for a Custom reference having all of its properties as service.
     */
    @Override
    public CIMProperty<?>[] getAdditionalProperties()
    {
        return new CIMProperty[]{
                new CIMProperty("DefaultSetting", CIMDataType.BOOLEAN_T,
                                Boolean.FALSE, false)
        };
    }

    /**
     * This getInstance method is overridden to provide the instance for the given input object path.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
            throws WBEMException
    {
        try
        {
            // Both references are read from op's keys under the Reference1 and Reference2 property
            // names; a missing key leaves null, which leads to NOT_FOUND below.
            String cpnStorageCapabilities = getReference1PropertyName();
            CIMObjectPath opStorageCapabilities =
                    op.getKey(cpnStorageCapabilities) != null ? (CIMObjectPath)op.getKey(
                            cpnStorageCapabilities).getValue() : null;
            String cpnSSWithDiskLayout = getReference2PropertyName();
            CIMObjectPath opSSWithDiskLayout =
                    op.getKey(cpnSSWithDiskLayout) != null ? (CIMObjectPath)op.getKey(
                            cpnSSWithDiskLayout).getValue() : null;

            // Only the capabilities are checked for existence here; the setting is checked later
            // by fetching it.
            if(null != opSSWithDiskLayout && null != opStorageCapabilities && getReference1Instrumentation().instanceExists(opStorageCapabilities))
            {
                // The device is taken from the capabilities InstanceID and is later used to
                // regenerate the capabilities path.
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageCapabilities,
                                                                                      "InstanceID");
                String StorageCapabilitesInstanceID = opStorageCapabilities.getKey(
                        "InstanceID") != null &&
                                                      opStorageCapabilities.getKey(
                                                              "InstanceID").getValue() != null ? (String)opStorageCapabilities.getKey(
                        "InstanceID").getValue() : null;
                // The capabilities-side name is the InstanceID without its last
                // separator-delimited part, as computed by getAllButEndString. It is compared,
                // ignoring case, with a token of the setting InstanceID split on '.'.
                String ssNameStorageCapabilities = ProviderLibs.getAllButEndString(StorageCapabilitesInstanceID,
                                                                                   ProviderConstants.ID_SEPERATOR_AS_CHAR);
                if(null != ssNameStorageCapabilities)
                {
                    String instanceIDSSWithDiskLayout = opSSWithDiskLayout.getKey(
                            "InstanceID") != null &&
                                                        opSSWithDiskLayout.getKey(
                                                                "InstanceID").getValue() != null ? (String)opSSWithDiskLayout.getKey(
                            "InstanceID").getValue() : null;
                    if(null != instanceIDSSWithDiskLayout)
                    {
                        String ssNameSSWithDiskLayout =
                                ProviderLibs.getTokenString(instanceIDSSWithDiskLayout, ".", 1, 2);
                        if(ssNameStorageCapabilities.equalsIgnoreCase(ssNameSSWithDiskLayout))
                        {
                            CIMInstance instSSWithDiskLayout = null;
                            try
                            {
                                instSSWithDiskLayout = getReference2Instrumentation().getInstance(opSSWithDiskLayout,
                                                                                                  false,
                                                                                                  false,
                                                                                                  null);
                            }
                            catch(WBEMException we)
                            {
                                // A CIM_ERR_NOT_FOUND from the setting lookup is swallowed so the
                                // method falls through to its own NOT_FOUND; any other WBEM error
                                // is rethrown.
                                if(we.getID() != WBEMException.CIM_ERR_NOT_FOUND)
                                {
                                    throw we;
                                }
                            }
                            if(null != instSSWithDiskLayout)
                            {
                                // The capabilities reference in the result is regenerated from the
                                // device object instead of being taken as the client sent it.
                                opStorageCapabilities = getReference1Instrumentation().generateObjectPath(opStorageCapabilities,
                                                                                                          device.getRMIObject());
                                return generateInstance(op, localOnly, includeClassOrigin, propertyList,
                                                        opStorageCapabilities,
                                                        instSSWithDiskLayout.getObjectPath());
                            }
                        }
                    }
                }
            }
        }
        catch(WBEMException we)
        {
            // WBEMExceptions, including the rethrown lookup error, pass through unchanged.
            throw we;
        }
        catch(Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached when a key is missing, the capabilities do not exist, the names differ or the
        // setting is not found; the message is op's string form.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * This method provide the way to get the search properties on Object Name / Path for Reference1 class.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String name =
            null != opRef2 && null != opRef2.getKey("InstanceID") ? (String)opRef2.getKey(
                    "InstanceID").getValue() : null;
        // Everything before and including the first '.' is dropped, so 'a.b.c' gives 'b.c'. With
        // no '.', indexOf returns -1, the start index becomes 0 and the InstanceID is kept whole.
        hTable.put("InstanceID",
                   name.substring(name.indexOf(".") + 1));
        return hTable;
    }

    /**
     * This method provide the way to search properties on Object Name / Path for Reference2 class.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String name =
            null != opRef1 && null != opRef1.getKey("InstanceID") ? (String)opRef1.getKey(
                    "InstanceID").getValue() : null;
        // The InstanceID passes unchanged, so the setting lookup expects the full capabilities
        // InstanceID; enumerate, assocEnumerate and refEnumerate all build their search keys
        // through this method.
        hTable.put("InstanceID", name);
        return hTable;
    }
    
    /**
     * Returns the association objects themselves that refer to objectName, mirroring
     * assocEnumerate but with no resultRole. From the capabilities side it hands iter to the
     * Reference2 enumerate with a ReferenceInfo naming the capabilities. From the setting side it
     * builds one association from the device-derived capabilities path and a copy of the setting
     * path.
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
                             boolean isObjectPath) throws WBEMException
    {
       try
       {
           boolean needToCloseIter = true;
           if(null != assocName && "HITACHI_StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPool".equalsIgnoreCase(assocName.getObjectName()))
           {
               if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                   (null == role || role.equalsIgnoreCase("Antecedent")) && 
                   getReference1Instrumentation().instanceExists(objectName))
               {
                   // Keyless path for the setting class, which is the target of the delegated
                   // enumerate.
                   CIMObjectPath opDiskExtent = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                                                                  objectName.getPort(), objectName.getNamespace(),
                                                                  "HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool",
                                                                  null);
                   // A copy of objectName, keys and XML schema name included, used as the
                   // capabilities end inside newRefInfo.
                   CIMObjectPath opStorageSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                                                                     objectName.getPort(), objectName.getNamespace(),
                                                                     objectName.getObjectName(),
                                                                     objectName.getKeys(),
                                                                     objectName.getXmlSchemaName());
                   ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem,
                                                                null,
                                                                "Antecedent",
                                                                "Dependent",
                                                                false,
                                                                includeClassOrigin,
                                                                propertyList,
                                                                isObjectPath,
                                                                this);
                   Hashtable<String, Object> searchProps = getReference2SearchProperties(objectName);
                   getReference2Instrumentation().enumerate(iter,
                                                            opDiskExtent,
                                                            false,
                                                            true,
                                                            new String[0],
                                                            null,
                                                            null,
                                                            continueOnError,
                                                            true,
                                                            searchProps,
                                                            newRefInfo);
                   // iter now goes to the delegated enumerate, so done is not called below.
                   needToCloseIter = false;
               }
               else if(objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool") && 
                       (null == role || role.equalsIgnoreCase("Dependent")) && 
                       getReference2Instrumentation().instanceExists(objectName))
               {
                   // The device found from the setting's InstanceID yields the capabilities path,
                   // so exactly one association is produced for this setting.
                   RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                                         "InstanceID",
                                                                                         ".",
                                                                                         2);
                   CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName,
                                                                                                     device.getRMIObject());
                   // The setting end is a copy of objectName carrying its keys and XML schema
                   // name.
                   CIMObjectPath opDiskExtent = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                                                                  objectName.getPort(), objectName.getNamespace(),
                                                                  objectName.getObjectName(),
                                                                  objectName.getKeys(),
                                                                  objectName.getXmlSchemaName());
                   if(isObjectPath)
                   {
                       iter.add(generateObjectPath(objectName, opStorageSystem, opDiskExtent));
                   }
                   else
                   {
                       // Instances are generated with localOnly false regardless of the request.
                       iter.add(generateInstance(objectName,
                                                 false,
                                                 includeClassOrigin,
                                                 propertyList,
                                                 opStorageSystem,
                                                 opDiskExtent));
                   }   
               }
           }
           // done runs whenever iter was not delegated, including when no branch matched.
           if(null != iter && needToCloseIter)
           {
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
