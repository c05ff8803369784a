/*
 * Answers CIM association requests that link a thin provisioning pool (the group side) to the
 * composite LDEV extents it holds (the part side). The constructor gives the base association
 * class the association name, the reference class and property names, and an instrumentation for
 * each end; after that, every getReference1* call refers to the pool and every getReference2* call
 * to the extent. enumerate walks all managed devices, while assocEnumerate and refEnumerate start
 * from one object path and resolve the other end. Pool-side lookups all go through
 * getCompositeLDEVsFromThinPool, which writes straight into the caller's iterator. The three
 * public methods finish the iterator with done on success, or record the exception and close it
 * before rethrowing.
 */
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * AssociatedThinProvisioningPoolComponentCompositeLDEVExtentInstrumentation
 *
 * Instrumentation class for the association between a thin provisioning pool
 * and the composite LDEV extents it contains.
 *
 */
public final class AssociatedThinProvisioningPoolComponentCompositeLDEVExtentInstrumentation
        extends BaseAssocInstrumentation {

    /**
     * Compared case-insensitively with the requested association name in assocEnumerate and
     * refEnumerate; any other name skips all lookups and only completes the iterator, giving an
     * empty result.
     */
    private static final String CCN_HITACHI_ASSOCIATEDTHINPROVISIONINGPOOLCOMPONENTCOMPOSITELDEVEXTENT =
            "HITACHI_AssociatedThinProvisioningPoolComponentCompositeLDEVExtent";

    /**
     * Pool class name, registered with the base class as reference 1.
     */
    private static final String CCN_GROUPCOMPONENT =
            "HITACHI_ThinProvisioningPool";
    
    private static final String CPN_GROUPCOMPONENT = "GroupComponent";

    /**
     * Extent class name, registered as reference 2; its DeviceID key is parsed as a long when
     * looking up the owning pool.
     */
    private static final String CCN_PARTCOMPONENT =
            "HITACHI_CompositeLDEVExtent";
    
    private static final String CPN_PARTCOMPONENT = "PartComponent";

    /**
     * Constructor
     */
    protected AssociatedThinProvisioningPoolComponentCompositeLDEVExtentInstrumentation() {
        // The argument order fixes the pool as reference 1 and the extent as reference 2, and
        // every getReference1/getReference2 call below relies on that. Both end instrumentations
        // are looked up by fully qualified class name.
        super(CCN_HITACHI_ASSOCIATEDTHINPROVISIONINGPOOLCOMPONENTCOMPOSITELDEVEXTENT,
                CCN_GROUPCOMPONENT, CPN_GROUPCOMPONENT,
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"),
                CCN_PARTCOMPONENT, CPN_PARTCOMPONENT,
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation"));
    }

    /**
     * This method enumerates the association for the provided class name
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath,
            boolean shouldTestInst) throws WBEMException {
        try {
            boolean needToCloseIter = true;
            if (null != assocName
                    && CCN_HITACHI_ASSOCIATEDTHINPROVISIONINGPOOLCOMPONENTCOMPOSITELDEVEXTENT
                            .equalsIgnoreCase(assocName.getObjectName())) {
                // Pool-side branch: the source path is a pool, and role and resultRole are each
                // either absent or equal to GroupComponent and PartComponent, so the results are
                // that pool's extents.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                        && (null == role || role
                                .equalsIgnoreCase(getReference1PropertyName()))
                        && (null == resultRole || resultRole
                                .equalsIgnoreCase(getReference2PropertyName()))) {
                    // When shouldTestInst is false, the existence check is skipped and the pool
                    // keys are used as given.
                    if (!shouldTestInst
                            || getReference1Instrumentation().instanceExists(
                            objectName)) {
                        RMIObjectMapping device = ProviderLibs.
                                getManagedDeviceFromObjectPath(objectName,"InstanceID");
                        // The pool number is the piece of InstanceID that getEndString returns for
                        // the ID separator, parsed as a short; a non-numeric or out-of-range piece
                        // throws NumberFormatException, which the Throwable handler reports as
                        // CIM_ERR_FAILED.
                        CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
                        String strPoolID = (String)cpPoolID.getValue();
                        short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID,
                                ProviderConstants.ID_SEPERATOR_AS_CHAR));
                        // Passing true for isAssocCall makes the helper emit the extent objects
                        // themselves rather than association objects, which is what an associators
                        // request expects.
                        getCompositeLDEVsFromThinPool(device.getRMIObject(), iter, objectName,
                            false, includeClassOrigin, propertyList, isObjectPath, poolID, true);
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                        && (null == role || role
                                .equalsIgnoreCase(getReference2PropertyName()))
                        && (null == resultRole || resultRole
                                .equalsIgnoreCase(getReference1PropertyName()))
                        && (!shouldTestInst || getReference2Instrumentation()
                                    .instanceExists(objectName))) {
                    // Extent-side branch: the source is an extent, its device is resolved from the
                    // SystemName key, and the result is at most the one pool that owns the extent.
                    RMIObjectMapping device = ProviderLibs.
                            getManagedDeviceFromObjectPath(objectName,"SystemName");
                    // DeviceID must hold a decimal number, because Long.valueOf throws otherwise
                    // and the error surfaces as CIM_ERR_FAILED.
                    CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
                    String strDevID = (String)cpDevID.getValue();

                    // The lookup is limited to the AOU pool type; a null result adds nothing, but
                    // the iterator is still marked done below.
                    ThinPool tp = ThinPool.find(device.getRMIObject(),
                                                    Long.valueOf(strDevID), ThinPool.ThinPoolType.AOU);
                    if(tp != null) {
                        // isObjectPath selects a path or a full pool instance; a null from the
                        // pool instrumentation is skipped instead of being added.
                        if(isObjectPath) {
                            CIMObjectPath retOP = getReference1Instrumentation().generateObjectPath(objectName, tp);
                            if(null != retOP) {
                                iter.add(retOP);
                            }
                        } else {
                            CIMInstance ret = getReference1Instrumentation().generateInstance(objectName,
                                                                                                false, includeClassOrigin, propertyList, tp);
                            if(null != ret) {
                                iter.add(ret);
                            }
                        }
                    }
                }
            }
            // This is also reached when the association name or source class did not match, so a
            // request that matched nothing still completes with an empty result.
            if(null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // A WBEMException is passed on unchanged once the iterator has recorded it and been
            // closed.
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other failure, such as a NumberFormatException or a missing key, is wrapped as
            // CIM_ERR_FAILED with the original as its cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * This method enumerates all instances of the association over all managed devices
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo)
            throws WBEMException {
        // Passes -1 as the pool number instead of one pool's ID, and false for isAssocCall, so
        // each result is an association path or instance made from a pool and one of its extents.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try {
            // Devices are handled one after another, so an exception on one device ends the loop
            // and the remaining devices are not visited.
            for (RMIObjectMapping device : devices) {
                getCompositeLDEVsFromThinPool(device.getRMIObject(), iter, op, 
                    localOnly, includeClassOrigin, propertyList, isObjectPath, (short)-1, false);
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            if (null != iter) {
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        }
        // done is called only after every device has added its results.
        if (null != iter) {
            iter.done();
        }
    }


    /**
     * This method will retrieve the entire LDEV for a specific thin pool
     * or for all thin pools.
     *
     * @param objCache The rmi adapater
     * @param iter The custom iterator
     * @param op The base object path
     * @param localOnly true if only local properties should be returned
     * @param includeClassOrigin true if the class origin should be included
     * @param propertyList The list of properties to perform a filter with
     * @param isObjectPath true if generating an object path
     * @param tPoolID the thin pool id to search thin pools for
     * @param isAssocCall true if this is for associators on the pool
     * @throws Exception if retrieving the pools or LDEVs fails
     */
    private void getCompositeLDEVsFromThinPool(RMIObjectCache objCache, CustomCloseableIterator<?> iter,
                                               CIMObjectPath op, boolean localOnly,
                                               boolean includeClassOrigin, String[] propertyList,
                                               boolean isObjectPath, short tPoolID, boolean isAssocCall)
                                                                                    throws Exception {
        // The callback collects the pools into a linked list, which is drained with poll, so it
        // shrinks as each pool is processed.
        CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
        ThinPool.getThinPools(objCache, callback, tPoolID, true);
        LinkedList<ThinPool> tPools = callback.getReturnValue();
        callback = null;
        ThinPool tp = tPools.poll();
        while(tp != null) {
            // The pool path is built once per pool and reused as the GroupComponent reference for
            // each of its extents.
            CIMObjectPath antObj = getReference1Instrumentation().generateObjectPath(op, tp);
            // Each entry is a device number string; entries for which DeviceNumber.find returns
            // null are skipped without error.
            Set<String> containedDNs = tp.getContainingLDEVs();
            Iterator<String> i = containedDNs.iterator();
            while(i.hasNext()) {
                String DN = i.next();
                DeviceNumber data = DeviceNumber.find(DN, true, objCache);
                if(data != null) {
                    CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(op, data);
                    // Four outcomes come from isObjectPath and isAssocCall: an association path,
                    // the extent path alone, an association instance, or the extent instance
                    // alone.
                    if(isObjectPath) {
                        CIMObjectPath retOP = null;
                        // For example, assocEnumerate from pool 5 with isObjectPath true adds the
                        // bare extent path for each of the pool's extents, while refEnumerate from
                        // the same pool adds association paths that carry both the pool path and
                        // the extent path.
                        if(!isAssocCall) {
                            retOP = generateObjectPath(op, antObj, depObj);
                        } else {
                            retOP = depObj;
                        }
                        if(retOP != null) {
                            iter.add(retOP);
                        }
                    } else {
                        CIMInstance ret = null;
                        if(!isAssocCall) {
                            ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, antObj, depObj);
                        } else {
                            // In the associator case, the extent instance is built from the
                            // DeviceNumber data rather than from depObj, so it carries properties
                            // and not just keys.
                            ret = getReference2Instrumentation().generateInstance(op, localOnly, includeClassOrigin, propertyList, data);
                        }
                        if(ret != null) {
                            iter.add(ret);
                        }
                    }
                }
            }
            // Takes the next pool; the loop ends when poll returns null on an empty list.
            tp = tPools.poll();
        }
    }

    /**
     * This method enumerates the references associated with this association class
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String role, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Follows assocEnumerate, but always checks that the source instance exists and only ever
        // returns association objects, never the far end alone.
        try {
            boolean needToCloseIter = true;
            if (null != assocName
                    && CCN_HITACHI_ASSOCIATEDTHINPROVISIONINGPOOLCOMPONENTCOMPOSITELDEVEXTENT
                            .equalsIgnoreCase(assocName.getObjectName())) {
                // Only role is checked here, because a references request has no resultRole.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                        && (null == role || role
                                .equalsIgnoreCase(getReference1PropertyName()))) {
                    if (getReference1Instrumentation().instanceExists(
                            objectName)) {

                        RMIObjectMapping device = ProviderLibs.
                                getManagedDeviceFromObjectPath(objectName,"InstanceID");
                        CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
                        String strPoolID = (String)cpPoolID.getValue();
                        short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID,
                                ProviderConstants.ID_SEPERATOR_AS_CHAR));

                        // isAssocCall is false, so each extent of the pool yields an association
                        // path or instance that holds both references.
                        getCompositeLDEVsFromThinPool(device.getRMIObject(), iter, objectName,
                            false, includeClassOrigin, propertyList, isObjectPath, poolID, false);
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                        && (null == role || role
                                .equalsIgnoreCase(getReference2PropertyName()))
                        && getReference2Instrumentation().instanceExists(
                                objectName)) {
                    // Extent side: the owning pool is found the same way as in assocEnumerate,
                    // using SystemName and a numeric DeviceID.
                    RMIObjectMapping device = ProviderLibs.
                            getManagedDeviceFromObjectPath(objectName,"SystemName");
                    CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
                    String strDevID = (String)cpDevID.getValue();
                    ThinPool tp = ThinPool.find(device.getRMIObject(),
                            Long.valueOf(strDevID),
                            ThinPool.ThinPoolType.AOU);
                    if(tp != null) {
                        CIMObjectPath opGroup = getReference1Instrumentation().generateObjectPath(objectName, tp);
                        // Rebuilt field by field from the source path (scheme, host, port,
                        // namespace, class, keys, schema name), so the PartComponent reference
                        // carries exactly the keys the caller sent.
                        CIMObjectPath opPart = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                                objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(),
                                objectName.getKeys(), objectName.getXmlSchemaName());
                        // The association object pairs the pool path (GroupComponent) with the
                        // copied extent path (PartComponent); a null result is skipped.
                        if (isObjectPath) {
                            CIMObjectPath retOP = generateObjectPath(objectName,
                                    opGroup, opPart);
                            if (null != retOP) {
                                iter.add(retOP);
                            }
                        } else {
                            CIMInstance ret = generateInstance(objectName, false, includeClassOrigin,
                                                                propertyList, opGroup, opPart);
                            if (null != ret) {
                                iter.add(ret);
                            }
                        }
                    }
                }
            }
            // Also reached when nothing matched, which completes the references request with an
            // empty result.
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
            // Unlike the other handlers in this class, this one also logs the failure at SEVERE
            // before wrapping it as CIM_ERR_FAILED.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

}
