package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * CIM association class.
 */
public final class ComposedThinProvisioningPoolInstrumentation
    extends BaseAssocInstrumentation {

    /**
     * class name for this class.
     */
    private static final String CCN_HITACHI_COMPOSEDTHINPROVISIONINGPOOL =
    "HITACHI_ComposedThinProvisioningPool";
    /**
     * Reference 1 class name for this class.
     */
    private static final String CCN_ANTECEDENT = "HITACHI_StorageVolume";
    /**
     * Reference 2 class name for this class.
     */
    private static final String CCN_DEPENDENT = "HITACHI_ThinProvisioningPool";

    /**
     * Protected constructor preventing construction outside of package.
     */
    protected ComposedThinProvisioningPoolInstrumentation() {
        // Reference 1 is the storage volume in the Antecedent role and reference 2 is the thin
        // pool in the Dependent role. The instrumentations are found by fully qualified class
        // name, so renaming or moving those classes breaks this association.
        super(CCN_HITACHI_COMPOSEDTHINPROVISIONINGPOOL,
            // reference 1
            CCN_ANTECEDENT,
            "Antecedent",
            BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation" +
                ".StorageVolumeInstrumentation"),
            // reference 2
            CCN_DEPENDENT,
            "Dependent",
            BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation" +
                ".ThinProvisioningPoolInstrumentation"));
    }

    /**
     * Enumerate instances from the references based on supplied input.
     * <br>
     * This method is required when the object is a CIMAssociation.
     * @param   iter                iterator to build
     * @param   assocName           object path for the association
     * @param   objectName          source instance or class object path
     * @param   resultClass         class of instance to return
     * @param   role                role for the source object
     * @param   resultRole          role of the desired object
     * @param   includeClassOrigin  the includeClassOrigin
     *                              parameter on the request
     * @param   propertyList        the propertyList parameter
     *                              on the request
     * @param   filterQueryLanguage the filter query's query language
     * @param   filterQuery         the filter query to apply to the
     *                              enumeration
     * @param   continueOnError     whether or not to continue when
     *                              an error occurs
     * @param   isObjectPath        <code>true</code> if the call
     *                              is associatorNames
     *                              <code>false</code> if the call is
     *                              associators
     * @param   shouldTestInst      whether to check that the source
     *                              instance exists first
     * @throws  WBEMException  any error
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter,
        CIMObjectPath assocName, CIMObjectPath objectName,
        String resultClass, String role, String resultRole,
        boolean includeClassOrigin, String[] propertyList,
        String filterQueryLanguage, String filterQuery,
        boolean continueOnError, boolean isObjectPath,
        boolean shouldTestInst)
    throws WBEMException {
        try {
            boolean needToCloseIter = true;

            // The association name is matched case-insensitively. Any other name, or a null one,
            // adds nothing, but done() below is still called, so the caller sees an empty result.
            if ((null != assocName) && "HITACHI_ComposedThinProvisioningPool".equalsIgnoreCase(assocName.getObjectName())) {
                // is object the association/reference 2 (thin pool)?
                
                //              is it instance of class or subclass 
                //    of ref 2?
                if ((objectName.getObjectName().equalsIgnoreCase(
                                                                 getReference2ClassName())) &&
                    // is it specifying that role or without role?
                    ((null == role) ||
                     role.equalsIgnoreCase(getReference2PropertyName())) &&
                    // is results role without role or equal to this role?
                    ((null == resultRole) ||
                     resultRole.equalsIgnoreCase(
                                                 getReference1PropertyName()))) {
                    // is the reference 2 instance existing
                    if (!shouldTestInst ||
                        getReference2Instrumentation().instanceExists(objectName)) {
                        // For a pool, the managed device is resolved from the InstanceID key.
                        RMIObjectMapping device =
                            ProviderLibs.getManagedDeviceFromObjectPath
                            (objectName,"InstanceID");
                        // The key value is cast to String. A missing key or a non-string value
                        // fails here and surfaces as CIM_ERR_FAILED.
                        CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
                        String strPoolID = (String) cpPoolID.getValue();
                        // The pool number is the part of InstanceID that getEndString returns for
                        // ID_SEPERATOR_AS_CHAR, parsed as a short. For example, "5" gives pool 5,
                        // while "40000" is outside -32768..32767 and throws NumberFormatException,
                        // which the catch below reports as CIM_ERR_FAILED.
                        short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));
                        // return reference 1 instances/object paths
                        getStorageVolumesFromThinPool(device.getRMIObject(), iter,
                                                      objectName, false, includeClassOrigin,
                                                      propertyList, isObjectPath, poolID, true);
                    }
                    
                    // is object the association/reference 1 (deviceNumber/LDEV)?
                    
                    //              is it instance of class or subclass 
                    //    of ref 1?
                } else if ((objectName.getObjectName().equalsIgnoreCase(
                                                                        getReference1ClassName())) &&
                    // is it specifying that role or without role?
                    ((null == role) ||
                     (role.equalsIgnoreCase(getReference1PropertyName()))) &&
                    // is results role without role or equal to this role?
                    ((null == resultRole) ||
                     (resultRole.equalsIgnoreCase(getReference2PropertyName()))) &&
                    // is the reference 1 instance existing
                    (!shouldTestInst ||
                     getReference1Instrumentation().instanceExists(objectName)) ) {
                    // For a volume, the managed device is resolved from the SystemName key
                    // instead.
                    RMIObjectMapping device =
                        ProviderLibs.getManagedDeviceFromObjectPath
                        (objectName,"SystemName");
                    CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
                    String strDevID = (String) cpDevID.getValue();
                    // DeviceID must be a decimal number, because Long.valueOf throws otherwise.
                    // Only a pool of type AOU is looked up, and a null result simply means no
                    // associated pool is returned.
                    ThinPool tp = ThinPool.find(device.getRMIObject(),
                                                Long.valueOf(strDevID).longValue(), ThinPool.ThinPoolType.AOU);
                    if (tp != null) {
                        // return reference 2 instances/object paths
                        if (isObjectPath) {
                            // The pool path is derived with the volume's path as template, so it
                            // shares the request's scheme, host and namespace.
                            CIMObjectPath retOP = getReference2Instrumentation().generateObjectPath
                                (objectName, tp);
                            if (retOP != null) {
                                iter.add(retOP);
                            }
                        } else {
                            CIMInstance ret = getReference2Instrumentation().generateInstance(
                                                                                              objectName, false, includeClassOrigin, propertyList, tp);
                            if (ret != null) {
                                iter.add(ret);
                            }
                        }
                    }
                }
            }

            // when finished, call done() to indicate we are finished with filling in
            // the iterator
            if (null != iter) {
                // done() is reached on every non-exceptional path, including when nothing matched.
                // It is what signals the consumer that no more elements will arrive.
                iter.done();
            }
        } catch (WBEMException we) {
            // if exception thrown, call setException and close()
            if (null != iter) {
                // The exception is set before close() so the consumer reading the iterator sees
                // the failure rather than a short result. It is then rethrown to the caller as
                // well.
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // if exception thrown, call setException and close()
            WBEMException we = new WBEMException(
                                                 WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            // Any other Throwable is wrapped as CIM_ERR_FAILED with the original as cause, and it
            // reaches the iterator the same way.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Enumerates or enumerates the names of instances for the given class.
     *
     * @param   iter                iterator to build
     * @param   op                  the object path - either the class name
     *                              for enumerating instance names, or an
     *                              instance name for enumerating instances
     * @param   localOnly           indicates whether or not only the local
     *                              properties for the returned instances
     *                              should be filled in, including only local
     *                              arrays
     * @param   includeClassOrigin  indicates whether or not the class origin
     *                              propety should be filled in for the
     *                              elements in the returned instances
     * @param   propertyList        contains the list of property names that
     *                              should be filled in for each element of
     *                              the returned instances
     * @param   filterQueryLanguage the query language used with the
     *                              filterQuery parameter
     * @param   filterQuery         the query statement the should be used to
     *                              specify which elements should be return
     *                              from the requested enumeration
     * @param   continueOnError     indicates whether or not the operation
     *                              should continue when an error occurs
     * @param   isObjectPath        <code>true</code> if this method was called
     *                              for an enumerateElementNames() call
     *                              <code>false</code> if this method was called
     *                              for an enumerateInstances() call.
     * @param   expectedValues      array of key/values that must be true
     *                              in order for an instance to be returned
     * @param   refInfo             reference information for the request
     * @throws  WBEMException  any error
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
        boolean localOnly, boolean includeClassOrigin, String [] propertyList,
        String filterQueryLanguage, String filterQuery,
        boolean continueOnError, boolean isObjectPath,
        Hashtable<String, Object> expectedValues,
        ReferenceInfo refInfo)
    throws WBEMException {
        // get all managed devices
        Collection<RMIObjectMapping> devices =
            RMIObjectMapping.getAllRMIObjectMappings();
        // Every managed device is walked with pool -1, meaning all of its pools, and association
        // objects rather than volumes are added. done() is called only after all devices have been
        // processed.
        try {
            // go through all devices and their thin pools
            for (RMIObjectMapping device : devices) {
                // return association instances/object paths
                getStorageVolumesFromThinPool
                    (device.getRMIObject(), iter, op, localOnly, includeClassOrigin,
                     propertyList, isObjectPath, (short)-1, false);
            }
        } catch (WBEMException we) {
            // if exception thrown, call setException and close()
            if (null != iter) {
                // A failure on any device stops the whole enumeration; results already added
                // remain in the iterator.
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // if exception thrown, call setException and close()
            WBEMException we = new WBEMException(
                                                 WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
                throw we;
            }
        }

        // when finished, call done() to indicate we are finished with filling in
        // the iterator
        if (null != iter) {
            iter.done();
        }
    }

    /**
     * Get an instance from the repository.
     *
     * @param   opObjectName        the object name of the instance
     * @param   localOnly           indicates whether not only the local
     *                              properties for the returned instances
     *                              should be filled in, therby excluding
     *                              arrays that are not local
     * @param   includeClassOrigin  indicates whether or not the class
     *                              origin property should be filled in
     * @param   propertyList        contains the list of property names
     *                              that should be filled in for each
     *                              element of the returned instances
     * @return  the CIMInstance specified by <code>objectName</code>
     * @throws  WBEMException  any error
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName,
        boolean localOnly, boolean includeClassOrigin,
        String [] propertyList)
    throws WBEMException {
        // The instance is returned only when both referenced objects resolve. Every other outcome
        // falls through to CIM_ERR_NOT_FOUND at the end.
        try {
            // get the Reference 2 info (ThinProvisioningPool)
            String pnReference2 = getReference2PropertyName();
            // A missing Dependent key leaves the path null; it is still handed to getInstance, and
            // any WBEMException from that is swallowed below.
            CIMObjectPath opReference2 =
            (opObjectName.getKey(pnReference2) != null ?
             (CIMObjectPath)opObjectName.getKey(pnReference2).getValue() :
             null);

            // go get it if specified
            CIMInstance instReference2 = null;
            // An empty property list is passed because only the object paths of the references are
            // needed.
            try {
                // not looking for these properties, just keys
                String [] propertyListLocal = new String[0];

                // get the object if it exists
                instReference2 = getReference2Instrumentation().getInstance(
					opReference2, false, true, propertyListLocal);
            } catch (WBEMException we) {
                // this can be RC_NOT_FOUND, RC_INVALID_NAMESPACE
                //    RC_INVALID_LOGIN or very rare RC_NOT_SUPPORTED
                // consume all errors
            }

            // if it exists
            if (null != instReference2) {

                // get the Reference 1 info (LDEV)
                String pnReference1 = getReference1PropertyName();
                // A missing Antecedent key is handled the same way as the Dependent key.
                CIMObjectPath opReference1 =
                    (opObjectName.getKey(pnReference1) != null ?
                     (CIMObjectPath)opObjectName.getKey(pnReference1).getValue() :
                     null);

                // go get it if specified
                CIMInstance instReference1 = null;
                try {
                    // not looking for these properties, just keys
                    String [] propertyListLocal = new String[0];

                    // get the object if it exists
                    instReference1 = getReference1Instrumentation().getInstance(
						  opReference1, false, true, propertyListLocal);
                } catch (WBEMException we) {
                    // this can be RC_NOT_FOUND, RC_INVALID_NAMESPACE
                    //    RC_INVALID_LOGIN or very rare RC_NOT_SUPPORTED
                    // consume all errors
                }

                // if it exists
                if (null != instReference1) {

                    // set to the Reference 2's value
                    opReference2 = instReference2.getObjectPath();
                    // build the instance
                    CIMInstance instReturn = generateInstance(opObjectName, localOnly,
                                                              includeClassOrigin, propertyList, instReference2.getObjectPath
                                                              (), instReference1.getObjectPath());
                    // Properties are filtered again by the caller's propertyList before return.
                    return instReturn.filterProperties(propertyList);
                }
            }
        } catch (WBEMException we) {
            // WBEMExceptions from building the instance keep their own status code; only other
            // Throwables become CIM_ERR_FAILED.
            throw we;
        } catch (Throwable th) {
            // throw any exceptions used thru the way
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // reference object doesn't exist - throw exception
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
				opObjectName.toString());
    }

    /**
     * Adds the storage volumes contained in the thin pools of a device to
     * the iterator, either as association instances/object paths or, for
     * association calls, as the storage volumes themselves.
     * 
     * @param objCache RMI object cache
     * @param iter iterator to add to
     * @param op object path of the request
     * @param localOnly the localOnly parameter on the request
     * @param includeClassOrigin the includeClassOrigin parameter on the request
     * @param propertyList the propertyList parameter on the request
     * @param isObjectPath <code>true</code> to add object paths,
     *                     <code>false</code> to add instances
     * @param tPoolID ID of the thin pool, or -1 for all thin pools
     * @param isAssocCall <code>true</code> to add the storage volumes
     *                    instead of the association
     * @throws Exception any error
     */
    private void getStorageVolumesFromThinPool(RMIObjectCache objCache,
        CustomCloseableIterator<?> iter, CIMObjectPath op,
        boolean localOnly, boolean includeClassOrigin, String[] propertyList,
        boolean isObjectPath, short tPoolID, boolean isAssocCall) throws Exception {
    	
    	// The callback collects the pools of this device. A tPoolID of -1 asks for every pool; any
    	// other value narrows the lookup to that pool number.
    	CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
    	ThinPool.getThinPools(objCache, callback, tPoolID, true);
    	
        LinkedList<ThinPool> tPools = callback.getReturnValue();
        callback = null;    	// Allow GC to clean up the unused object immediately
        
        // poll() drains the list, so each pool is handled once and the list is empty afterwards.
        for (ThinPool tp = tPools.poll(); tp != null; tp = tPools.poll()) {
        	
    	    // The pool path is built once per pool and shared by every volume in it.
    	    CIMObjectPath depObj =
               getReference2Instrumentation().generateObjectPath(op, tp);
            
        	Set<String> containedDNs = tp.getContainingLDEVs();
        	for(String DN : containedDNs) {
        		// Each LDEV name in the pool's set is resolved against the same device cache. A
        		// null result is skipped below, so that volume is left out rather than failing the
        		// whole enumeration.
        		DeviceNumber data = DeviceNumber.find(DN, true, objCache);
        		CIMObjectPath antObj =
           			getReference1Instrumentation().generateObjectPath(op, data);
           		
           		if (data != null) {
           			if (isObjectPath) {
           				CIMObjectPath retOP;
           				// For reference enumeration and plain enumeration the association path is
           				// returned. For associator calls the volume path itself is returned.
           				if(!isAssocCall) {
           					retOP =
           						generateObjectPath(op, antObj, depObj);
           				} else {
           					retOP = antObj;
           				}
           				// Null paths are dropped silently, so a volume whose path cannot be built
           				// is omitted.
           				if (retOP != null) {
           					iter.add(retOP);
           				}
           			} else {
           				CIMInstance ret;
           				if(!isAssocCall) {
           					ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, antObj, depObj);
           				} else {
           					// Associator instances are built from the DeviceNumber itself, not
           					// from antObj, so they carry volume properties rather than association
           					// properties.
           					ret = getReference1Instrumentation().generateInstance(op, localOnly, includeClassOrigin, propertyList, data);
           				}
           				if (ret != null) {
           					iter.add(ret);
           				}
           			}
           		}
           	}
        }
    }
    
    /**
     * Enumerate references.
     *
     * @param   iter                <code>Iterator</code> to add to
     * @param   assocName           name of association class
     * @param   objectName          source instance or class object path
     * @param   role                role for the source object
     * @param   includeClassOrigin  the includeClassOrigin
     *                              parameter on the request
     * @param   propertyList        the propertyList
     *                              parameter on the request
     * @param   filterQueryLanguage the filter query's query language
     * @param   filterQuery         the filter query to apply to the enumeration
     * @param   continueOnError     whether or not to continue when an error occurs
     * @param   isObjectPath        <code>true</code> if the call is
     *                              associatorNames <code>false</code>
     *                              if the call is associators
     * @throws  WBEMException  any error
     */

    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
        CIMObjectPath assocName, CIMObjectPath objectName, String role,
        boolean includeClassOrigin, String [] propertyList,
        String filterQueryLanguage, String filterQuery,
        boolean continueOnError, boolean isObjectPath)
    throws WBEMException {
        try {
            // Unlike assocEnumerate, there is no shouldTestInst flag here, so the source
            // instance's existence is always checked.
            boolean needToCloseIter = true;

            // Only this association's own name produces results; anything else ends with an empty,
            // completed iterator.
            if ((null != assocName) && "HITACHI_ComposedThinProvisioningPool".equalsIgnoreCase(assocName.getObjectName())) {
                // is object the association/reference 2 (thin pool)?
                
                //              is it instance of class or subclass 
                //    of ref 2?
                if ((objectName.getObjectName().equalsIgnoreCase(
                                                                 getReference2ClassName())) &&
                    // is it specifying that role or without role?
                    ((null == role) ||
                     role.equalsIgnoreCase(getReference2PropertyName()))) {
                    // is the reference 2 instance existing
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        // A pool source yields one association per volume in that pool.
                        RMIObjectMapping device =
                            ProviderLibs.getManagedDeviceFromObjectPath
                            (objectName,"InstanceID");
                        CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
                        String strPoolID = (String) cpPoolID.getValue();
                        // Same parse as in assocEnumerate. A non-numeric or out-of-range pool
                        // number ends the call with CIM_ERR_FAILED instead of an empty result.
                        short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR)); 
                        // return association instances/object paths
                        getStorageVolumesFromThinPool(device.getRMIObject(), iter, objectName,
                                                      false, includeClassOrigin, propertyList, isObjectPath, poolID, false);
                    }
                    
                    // is object the association/reference 1 (deviceNumber)?
                    
                    //              is it instance of class or subclass 
                    //    of ref 1?
                } else if ((objectName.getObjectName().equalsIgnoreCase(
                                                                        getReference1ClassName())) &&
                    // is it specifying that role or without role?
                    ((null == role) ||
                     (role.equalsIgnoreCase(getReference1PropertyName()))) &&
                    // is the reference 1 instance existing
                    (getReference1Instrumentation().instanceExists(objectName)) ) {
                    // A volume source resolves its device from SystemName and yields at most one
                    // association, to its AOU pool.
                    RMIObjectMapping device =
                        ProviderLibs.getManagedDeviceFromObjectPath
                        (objectName,"SystemName");
                    CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
                    String strDevID = (String) cpDevID.getValue();
                    // Lookup of the AOU thin pool for the volume's numeric DeviceID. Null adds
                    // nothing, so a volume yields at most one reference.
                    ThinPool tp = ThinPool.find(device.getRMIObject(),
                                                Long.valueOf(strDevID).longValue(), ThinPool.ThinPoolType.AOU);
                    if (tp != null) {
                        // common to both reference 1 and reference 2
                        CIMObjectPath depObj =
                            getReference2Instrumentation().generateObjectPath(
                                                                              objectName, tp);
                        // reference 1
                        // create object path from input
                        CIMObjectPath antOp =
                            new CIMObjectPath(objectName.getScheme(),
                                              objectName.getHost(), objectName.getPort(),
                                              objectName.getNamespace(), objectName.
                                              getObjectName(), objectName.getKeys(),
                                              "http://schemas.vendor.example/wbem/wsman/1/vsp");
                        
                        // return association instances/object paths
                        if (isObjectPath) {
                            // The Antecedent path is a copy of the request's volume path with the
                            // same keys, not one regenerated from the device.
                            CIMObjectPath retOP = generateObjectPath(objectName,
                                                                     antOp, depObj);
                            if (retOP != null) {
                                iter.add(retOP);
                            }
                        } else {
                            CIMInstance ret = generateInstance(objectName,
                                                               false, includeClassOrigin, propertyList, antOp,depObj);
                            if (ret != null) {
                                iter.add(ret);
                            }
                        }
                    }
                }
            }

            // when finished, call done() to indicate we are finished with filling in
            // the iterator and return
            if (null != iter) {
                iter.done();
            }

        } catch (WBEMException we) {
            if (null != iter) {
                // The error is set on the iterator before closing it, so its reader sees the
                // failure.
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(
                                                 WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            // Only this method logs unexpected failures before wrapping them as CIM_ERR_FAILED.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
