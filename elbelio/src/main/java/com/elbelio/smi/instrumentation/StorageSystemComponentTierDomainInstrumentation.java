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

/**
 * Association from HITACHI_StorageSystem (reference 1, role GroupComponent) to HITACHI_TierDomain
 * (reference 2, role PartComponent). Lookups of either end go to the instrumentations handed to
 * the base constructor.
 */
public final class StorageSystemComponentTierDomainInstrumentation extends BaseAssocInstrumentation {

    /**
     * The role names and class names given here are also written as literals in assocEnumerate,
     * enumerate and refEnumerate. A change here has to be made there as well.
     */
    protected StorageSystemComponentTierDomainInstrumentation() {
        super("HITACHI_StorageSystemComponentTierDomain", "HITACHI_StorageSystem", "GroupComponent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
                "HITACHI_TierDomain", "PartComponent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.TierDomainInstrumentation"));
    }
    /* 
     * @param    assocname                 Specified assocName
     * @param    objectname                Specified objectName.
     * @param    resultclass               If not null, all objects returned 
     *                                     must be instances of this class (or a 
     *                                     subclass) or one of its subclasses.
     * @param    role                      If not null, all objects returned must 
     *                                     be associated with the source object 
     *                                     via an association in which the 
     *                                     source object plays the specified 
     *                                     role (i.e. the name of the property 
     *                                     in the association class that refers 
     *                                     to the source object has to match 
     *                                     with this parameter). 
     * @param    resultrole                If not null, all objects returned must 
     *                                     be associated with the source object 
     *                                     via an association in which the 
     *                                     returned object plays the specified 
     *                                     role (i.e., he name of the property 
     *                                     in the association class that refers 
     *                                     to the returned object has to match 
     *                                     with this parameter). 
     * @param    includeClassOrigin        Indicates whether ClassOrigin 
     *                                     attribute should be present on all 
     *                                     appropriate elements of the returned 
     *                                     objects.
     * @param    propertyList              If not null and if 
     *                                     <em>includeClassOrigin</em> is false, 
     *                                     must be an array of zero or more 
     *                                     strings each of which defines the 
     *                                     name of a property to be included. If
     *                                     not null and if <em>includeClassOrigin
     *                                     </em> is true, must be an array of 
     *                                     any number of lower-case strings. If 
     *                                     being a non-empty array each string
     *                                     defines the name of a property to 
     *                                     be included; if an empty array,no 
     *                                     properties are returned. If 
     *                                     <em>propertyList</em> is an array of 
     *                                     length zero, no properties are 
     *                                     returned. If <em>propertyList</em> 
     *                                     contains non-existent properties with
     *                                     respect to the elements to be 
     *                                     returned, these are ignored. 
     * @throws   WBEMException Thrown when an error occurs.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, 
                               CIMObjectPath objectName, String resultClass, String role, 
                               String resultRole, boolean includeClassOrigin, 
                               String propertyList[], String filterQueryLanguage,
                               String filterQuery, boolean continueOnError,
                               boolean isObjectPath) throws WBEMException {

        try {
            // needToCloseIter stays true on every path except the hand-off to the TierDomain
            // enumerate. On those paths iter.done() below ends the result here. A request that
            // matches nothing therefore gets an empty result, not an error.
            boolean needToCloseIter = true;
            // Validate for right association instrumentation
            if(null!=assocName 
            		&& "HITACHI_StorageSystemComponentTierDomain".equalsIgnoreCase(assocName.getObjectName()))  {
            	
                // objectName must be non-null, since a null source path raises
                // NullPointerException, which is reported below as CIM_ERR_FAILED. A null role or
                // resultRole matches either side, and names compare case-insensitively. A source
                // of another class, or with the wrong role, gets an empty result.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
                		(null == role || role.equalsIgnoreCase("GroupComponent")) &&
                		(null == resultRole || resultRole.equalsIgnoreCase("PartComponent"))) {
                    
                    // A StorageSystem that does not exist yields an empty result, not NOT_FOUND.
                    // Otherwise every TierDomain whose SystemName equals the device's storage
                    // system name is written straight into iter.
                    if(getReference1Instrumentation().instanceExists(objectName)) {
                        // Get the device identifier
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                        // Find all HITACHI_TierDomain of the identified HITACHI_StorageSystem
                        getReference2Instrumentation( ).enumerate(iter, objectName, false, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, createExpectedVals(device), null);
                        // iter was passed on to the TierDomain enumerate, so this method does not
                        // call done() on it.
                        needToCloseIter = false;
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                           (null == role || role.equalsIgnoreCase("PartComponent")) &&
                           (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent"))) {
                    // From a TierDomain there is at most one StorageSystem: the one belonging to
                    // the managed device that the TierDomain's Name key resolves to.
                    if(getReference2Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                        // isObjectPath chooses between adding only the StorageSystem path and
                        // adding a full instance built with the caller's includeClassOrigin and
                        // propertyList. localOnly is always false here.
                        if(isObjectPath)
                            iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject( )));
                        else
                            iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject( )));
                    }
                }                        	
        	}

            // A null iter is skipped here and in both handlers.
            if (null != iter && needToCloseIter) {
                  iter.done();
            }
        } catch (WBEMException we) {
            // The exception is stored in iter and iter is closed before rethrowing, so a consumer
            // reading iter sees the failure as well as the caller.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) { 
            // Any non-WBEM failure, runtime exceptions included, is wrapped as CIM_ERR_FAILED with
            // th.toString() as the message and th as the cause. Every method of this class follows
            // this pattern.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);    
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
    /**
     * Generate the expected values for search
     * @param device RMIObjectMapping instance of the referenced StorageSystem
     * @return Hashtable<String, Object> for search with all the expected values
     * @throws WBEMException
     */
    private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device) throws WBEMException {
        // The expected values are matched against TierDomain properties: SystemName must equal the
        // device's storage system name. Example: a device whose getStorageSystemName() is "SS1"
        // gives {SystemName=SS1}.
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        ret.put("SystemName", device.getStorageSystemName());
        return ret;
    }
    /*
     * @param    iter                      to add the results of this operation.
     * @param    op                        Specified objectName pattern.
     * @param    includeClassOrigin        Indicates whether ClassOrigin 
     *                                     attribute should be present on all 
     *                                     appropriate elements of the returned 
     *                                     objects.
     * @param    propertyList              If not null and if 
     *                                     <em>includeClassOrigin</em> is false, 
     *                                     must be an array of zero or more 
     *                                     strings each of which defines the 
     *                                     name of a property to be included. If
     *                                     not null and if <em>includeClassOrigin
     *                                     </em> is true, must be an array of 
     *                                     any number of lower-case strings. If 
     *                                     being a non-empty array each string
     *                                     defines the name of a property to 
     *                                     be included; if an empty array,no 
     *                                     properties are returned. If 
     *                                     <em>propertyList</em> is an array of 
     *                                     length zero, no properties are 
     *                                     returned. If <em>propertyList</em> 
     *                                     contains non-existent properties with
     *                                     respect to the elements to be 
     *                                     returned, these are ignored. 
     * @param    filterQueryLanguage       The name of the filter query 
     *                                     language used in the subsequent 
     *                                     <em>filterQuery</em> parameter, or 
     *                                     null if <em>filterQuery</em> is null.
     * @param    filterQuery               If not null must be a filter query 
     *                                     string in the query language defined 
     *                                     by <em>filterQueryLanguage</em>, 
     *                                     defining a filter to be applied to 
     *                                     the objects returned, such that only 
     *                                     objects satisfying the query are 
     *                                     included. 
     * @param    continueOnError           If true, continue to process objects 
     *                                     if an error is encountered during
     *                                     enumeration. If false, stop 
     *                                     processing if an error is 
     *                                     encountered.
     * @throws   WBEMException Thrown when an error occurs.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, 
                          boolean localOnly, boolean includeClassOrigin, 
                          String propertyList[], String filterQueryLanguage,
                          String filterQuery, boolean continueOnError,
                          boolean isObjectPath, Hashtable<String, Object> expectedValues,
                          ReferenceInfo refInfo) throws WBEMException {
        // Enumerates the association across all managed devices, each device contributing its own
        // TierDomains into its own iterator; these are merged into iter after the loop. With no
        // devices iter is finished empty.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
        try {
            for(RMIObjectMapping device : devices) {
                // The delegate adds paths or instances as newRefInfo's isObjectPath says.
                CustomCloseableIterator<?> deviceIter;
                if (isObjectPath) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                // Built by the StorageSystem instrumentation from op and the device. It becomes
                // the GroupComponent side carried in newRefInfo.
                CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                
                // Keyless HITACHI_TierDomain path in op's scheme, host, port and namespace. It
                // selects the whole class, and the per-device restriction comes only from
                // createExpectedVals.
                CIMObjectPath opStorageDomain = new CIMObjectPath(op.getScheme(), op.getHost( ), op.getPort( ), 
                                                                 op.getNamespace( ), "HITACHI_TierDomain", null);
                
                // newRefInfo holds the StorageSystem path, both role names, the caller's
                // localOnly, includeClassOrigin, propertyList and isObjectPath, and this
                // instrumentation.
                ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", 
                                                              localOnly, includeClassOrigin,
                                                              propertyList, isObjectPath, this);
                
                // The TierDomain lookup runs with fixed options: paths only, an empty property
                // list and no filter. The caller's choices reach the output only through
                // newRefInfo.
                getReference2Instrumentation().enumerate(deviceIter, opStorageDomain, false, true, new String[0], null,
                                                         null, continueOnError, true, createExpectedVals(device), newRefInfo);
            }
            ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
            if (null != iter && !iter.isClosed()) {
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
    /*
     * Get a specific <em>CIMInstance</em> of an association <em>CIMClass</em> 
     * using the corresponding <em>CIMObjectPath</em>.
     *
     * @param    op                        The name of the associationinstance 
     *                                     to enumerate.
     * @param    localOnly                 If true, the set of properties in 
     *                                     each returned instance may be 
     *                                     limited to elements introduced or 
     *                                     overridden by the definition of the 
     *                                     defining CIM class or any of its 
     *                                     ancestors; if false, all properties 
     *                                     defined for the instance must be 
     *                                     supplied.
     * @param    includeClassOrigin        Indicates whether ClassOrigin 
     *                                     attribute should be present on all 
     *                                     appropriate elements of the returned 
     *                                     objects.
     * @param    propertyList              If not null and if
     *                                     <em>includeClassOrigin</em> is false, 
     *                                     must be an array of zero or more 
     *                                     strings each of which defines the 
     *                                     name of a property to be included. If
     *                                     not null and if
     *                                     <em>includeClassOrigin</em> is true, 
     *                                     must be an array of any number of 
     *                                     strings. If being a non-empty array 
     *                                     each string defines the name of a 
     *                                     property to be included; if an empty 
     *                                     array no properties are returned. If
     *                                     <em>propertyList</em> is an array of 
     *                                     length zero, no properties are 
     *                                     returned. If <em>propertyList</em> 
     *                                     contains non-existent properties with
     *                                     respect to the elements to be 
     *                                     returned, these are ignored. 
     * 
     * return <em>CIMInstance</em> representing the CIM association Instance.
     * @throws   WBEMException Thrown when an error occurs.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeClassOrigin,
                                   String propertyList[]) throws WBEMException {
        // op must carry the reference-1 and reference-2 property keys holding object paths. A
        // missing key ends in NOT_FOUND. A key value that is not a CIMObjectPath raises
        // ClassCastException, which is reported as CIM_ERR_FAILED.
        try {
            String cpnStorageSystem = getReference1PropertyName();
            CIMObjectPath opStorageSystem = (op.getKey(cpnStorageSystem) != null)?
                    (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
            String cpnTierDomain = getReference2PropertyName();
            CIMObjectPath opTierDomain= (op.getKey(cpnTierDomain) != null) ?
                    (CIMObjectPath)op.getKey(cpnTierDomain).getValue() : null;
            if (null != opTierDomain && null != opStorageSystem) {
              String ssName = (opStorageSystem.getKey("Name") != null &&
                                opStorageSystem.getKey("Name").getValue() != null) ?
                                (String) opStorageSystem.getKey("Name").getValue() : null;
              if (null != ssName) { // See whether opTierDomain belong to the StorageSystem
                String ssNameTierDomain = (opTierDomain.getKey("Name") != null &&
                                       opTierDomain.getKey("Name").getValue() != null) ?
                                       (String) opTierDomain.getKey( "Name").getValue() : null;
                // Ownership is a case-sensitive prefix test on the TierDomain Name key. Example:
                // storage system Name "SS1" accepts a TierDomain Name "SS1-0" but not "ss1-0".
                if(null != ssNameTierDomain && ssNameTierDomain.startsWith(ssName)) {
                    // Get the actual specified HITACHI_TierDomain from specified name
                    CIMInstance instTierDomain = null;
                    // Only NOT_FOUND from the TierDomain lookup is absorbed, so a reference to a
                    // missing TierDomain ends in NOT_FOUND for the association path itself. Every
                    // other error propagates.
                    try {
                        instTierDomain = getReference2Instrumentation().getInstance(opTierDomain, 
                                                                               false, false, null);
                    } catch (WBEMException we) {
                        if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND)
                            throw we;
                    }
                    // The StorageSystem lookup is not guarded this way, so its NOT_FOUND
                    // propagates unchanged. The new instance refers to the object paths returned
                    // by the two lookups, not to the paths taken from op.
                    if (null != instTierDomain) {
                        // Get the actual specified HITACHI_StorageSystem from specified name
                        CIMInstance instStorageSystem = getReference1Instrumentation().getInstance(opStorageSystem,
                                false, false, null);
                        // Construct a HITACHI_StorageSystemComponentTierDomain instance using specified properties
                        return generateInstance(op, localOnly, includeClassOrigin, propertyList,
                                                instStorageSystem.getObjectPath( ), instTierDomain.getObjectPath( ));
                    }                    
                 }
               }
            }
        } catch (WBEMException we) {
           throw we;
        } catch (Throwable th) { 
           throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached whenever a check above fails: a missing key, a missing name, a prefix mismatch,
        // or a TierDomain that is not found.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /* 
     * @param    assocname                 Specified assocName
     * @param    objectname                Specified objectName.
     * @param    role                      If not null, all objects returned 
     *                                     must be associated with the source 
     *                                     object via an association in which 
     *                                     the source object plays the 
     *                                     specified role (i.e. the name of the 
     *                                     property in the association class 
     *                                     that refers to the source object has 
     *                                     to match with this parameter). 
     * @param    includeClassOrigin        Indicates whether ClassOrigin 
     *                                     attribute should be present on all 
     *                                     appropriate elements of the returned 
     *                                     objects.
     * @param    propertyList              If not null and if 
     *                                     <em>includeClassOrigin</em> is false, 
     *                                     must be an array of zero or more 
     *                                     strings each of which defines the 
     *                                     name of a property to be included. If
     *                                     not null and if <em>includeClassOrigin
     *                                     </em> is true, must be an array of 
     *                                     any number of lower-case strings. If 
     *                                     being a non-empty array each string
     *                                     defines the name of a property to 
     *                                     be included; if an empty array,no 
     *                                     properties are returned. If 
     *                                     <em>propertyList</em> is an array of 
     *                                     length zero, no properties are 
     *                                     returned. If <em>propertyList</em> 
     *                                     contains non-existent properties with
     *                                     respect to the elements to be 
     *                                     returned, these are ignored. 
     * @throws   WBEMException Thrown when an error occurs.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, 
                             CIMObjectPath objectName, String role, 
                             boolean includeClassOrigin, String[] propertyList,
                             String filterQueryLanguage, String filterQuery,
                             boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Returns the association instances or paths that touch objectName, not the objects at the
        // far end. Unlike assocEnumerate there is no resultRole check, and the class names are
        // literals.
        try {
            boolean needToCloseIter = true;
            // Validate for right association instrumentation
            if(null!=assocName 
            		&& "HITACHI_StorageSystemComponentTierDomain".equalsIgnoreCase(assocName.getObjectName()))  {
                // A null role matches and the comparison is case-insensitive. An unknown
                // StorageSystem yields an empty result.
                if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem") && 
                		(null == role || role.equalsIgnoreCase("GroupComponent"))) {
                    if(getReference1Instrumentation().instanceExists(objectName)) {
                        // Get the device identifier
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                        CIMObjectPath opTierDomain = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), 
                                objectName.getNamespace(), "HITACHI_TierDomain", null);
                        // Copy of objectName, keeping scheme, host, port, namespace, class, keys
                        // and XML schema name. It is used as the GroupComponent reference.
                        CIMObjectPath opStorageSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), 
                                objectName.getNamespace(), objectName.getObjectName( ), objectName.getKeys( ), objectName.getXmlSchemaName( ));
                        ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent",
                                                                       false, includeClassOrigin, propertyList, isObjectPath, this);
                        // Same hand-off as in enumerate, limited to this one device. localOnly in
                        // newRefInfo is fixed to false.
                        getReference2Instrumentation().enumerate(iter, opTierDomain, false, true, new String[0],
                                                                  null, null, continueOnError, true,
                                                                  createExpectedVals(device), newRefInfo);
                        needToCloseIter = false;
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_TierDomain") &&
                           (null == role || role.equalsIgnoreCase("PartComponent"))) { //retrieved from specific class
                    // From a TierDomain exactly one association is added. Its StorageSystem
                    // reference is generated from the device, and its TierDomain reference is a
                    // copy of objectName.
                    if(getReference2Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                        CIMObjectPath opStorageSystem = getReference1Instrumentation( ).generateObjectPath(objectName, device.getRMIObject( ));
                        CIMObjectPath opTierDomain = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), 
                                objectName.getNamespace(), objectName.getObjectName( ), objectName.getKeys( ), objectName.getXmlSchemaName( ));
                        if(isObjectPath) 
                            iter.add(generateObjectPath(objectName, opStorageSystem, opTierDomain));
                        else
                            iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, opStorageSystem, opTierDomain));
                    }
                }                        	
            }
            // Ends the result on every path except the hand-off above, including when nothing
            // matched.
            if (null != iter && needToCloseIter) {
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
}
