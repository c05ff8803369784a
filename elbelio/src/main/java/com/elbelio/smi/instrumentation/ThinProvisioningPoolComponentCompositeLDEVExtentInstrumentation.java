/*
 * Serves the CIM association that links thin provisioning pool instances (GroupComponent) to
 * composite LDEV extent instances (PartComponent), answering enumerate, associator and reference
 * requests by adding results to a CustomCloseableIterator. Each request resolves the managed
 * device from an object path, reads that device's thin pools, and walks each pool's contained LDEV
 * numbers to build pool and extent paths through the two instrumentations given to the base class.
 * The shared helper getCompositeLDEVsFromThinPool emits either the association objects themselves
 * or, for associator calls, only the extent objects on the far side. Each public entry point ends
 * by calling done on a non-null iterator; on failure it stores a WBEMException on the iterator and
 * closes it.
 */
package com.elbelio.smi.instrumentation;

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
 * The Class ThinProvisioningPoolComponentCompositeLDEVExtentInstrumentation.
 */
public final class ThinProvisioningPoolComponentCompositeLDEVExtentInstrumentation extends
        BaseAssocInstrumentation {

    /** "HITACHI_ThinProvisioningPoolComponentCompositeLDEVExtent". */
    private static final String CCN_HITACHI_THINPROVISIONINGPOOLCOMPONENTCOMPOSITELDEVEXTENT = "HITACHI_ThinProvisioningPoolComponentCompositeLDEVExtent";

    /** "HITACHI_ThinProvisioningPool". */
    private static final String CCN_GROUPCOMPONENT = "HITACHI_ThinProvisioningPool";

    /** "GroupComponent". */
    private static final String CPN_GROUPCOMPONENT = "GroupComponent";

    /** "HITACHI_CompositeLDEVExtent". */
    private static final String CCN_PARTCOMPONENT = "HITACHI_CompositeLDEVExtent";

    /** "PartComponent". */
    private static final String CPN_PARTCOMPONENT = "PartComponent";

    /**
     * Instantiates a new thin provisioning pool component composite ldev extent instrumentation.
     */
    protected ThinProvisioningPoolComponentCompositeLDEVExtentInstrumentation() {
        // Passes the association class, then the pool class, its GroupComponent role and the pool
        // instrumentation, then the extent class, its PartComponent role and the extent
        // instrumentation; the code below reads these as reference 1 and reference 2.
        super("HITACHI_ThinProvisioningPoolComponentCompositeLDEVExtent",
                "HITACHI_ThinProvisioningPool",
                "GroupComponent",
                BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"),
                "HITACHI_CompositeLDEVExtent",
                "PartComponent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation") );
    }

    /**
     * Returns the objects on the other end of the association from objectName: extents for a pool,
     * or the owning pool for an extent. Results are added to iter as paths or full instances,
     * depending on isObjectPath.
     */
    @Override
    public void assocEnumerate(
            final CustomCloseableIterator<?> iter,
            final CIMObjectPath assocName, final CIMObjectPath objectName,
            final String resultClass, final String role,
            final String resultRole, final boolean includeClassOrigin,
            final String[] propertyList, final String filterQueryLanguage,
            final String filterQuery, final boolean continueOnError,
            final boolean isObjectPath, final boolean shouldTestInst)
        throws WBEMException {

        // Any failure, including a NumberFormatException from ID parsing, is routed to the catch
        // blocks below so the iterator is never left open without an error.
        try {
            boolean needToCloseIter = true;

            // Requests naming a different association class fall through to done with no results.
            if (null != assocName &&
                    CCN_HITACHI_THINPROVISIONINGPOOLCOMPONENTCOMPOSITELDEVEXTENT.equalsIgnoreCase(assocName.getObjectName())) {

                // Pool side: role must be unset or GroupComponent, and resultRole must be unset or
                // PartComponent; otherwise nothing is returned.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                            (null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
                            (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
                    // The existence check runs only when shouldTestInst is set, which saves a
                    // device lookup when the caller already knows the pool exists.
                    if (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        final CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
                        final String strPoolID = (String) cpPoolID.getValue();
                        // The pool ID is the text ProviderLibs.getEndString takes from the
                        // InstanceID after the separator; a trailing 12 gives pool ID 12.
                        // Non-numeric text, or a value above 32767, throws and ends as
                        // CIM_ERR_FAILED.
                        final short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

                        // isAssocCall true makes the helper emit the extent paths or instances
                        // rather than association objects.
                        getCompositeLDEVsFromThinPool(device, iter, objectName,
                                false, includeClassOrigin, propertyList,
                                isObjectPath, poolID, true);
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                            (null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
                           (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())) &&
                           (!shouldTestInst || getReference2Instrumentation().instanceExists(objectName))) {

                        // Extent side: the device is resolved from SystemName rather than
                        // InstanceID, because extent paths carry SystemName.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        final CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
                        final String strDevID = (String)cpDevID.getValue();
                        // Looks up a single AOU-type pool by the extent's DeviceID parsed as a
                        // long; if no pool is found, nothing is added.
                        ThinPool tp = ThinPool.find(device.getRMIObject(), Long.valueOf(strDevID), ThinPool.ThinPoolType.AOU);

                        if (tp != null) {
                            // The pool is rendered by the pool instrumentation, so the result is a
                            // pool object, not an association object.
                            if (isObjectPath) {
                                final CIMObjectPath retOP = getReference1Instrumentation().generateObjectPath(objectName, tp);
                                if (null != retOP) {
                                    iter.add(retOP);
                                }
                            } else {
                                final CIMInstance ret = getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, tp);

                                if (null != ret) {
                                    iter.add(ret);
                                }
                            }
                        }
                }
            }

            // done is called only after the result branch has finished, so a consumer sees the end
            // of results only once everything has been added.
            if (null != iter) {
                iter.done();
            }
        } catch (final WBEMException we) {

            // Attaches the original error, closes the iterator so readers stop waiting, and
            // rethrows it unchanged to the caller.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            // Non-WBEM failures such as NullPointerException or NumberFormatException are wrapped
            // as CIM_ERR_FAILED, with the original throwable kept as the cause.
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Lists every association object across all managed devices by walking every pool of every
     * device and pairing it with each of its extents.
     */
    @Override
    public void enumerate(
            final CustomCloseableIterator<?> iter, final CIMObjectPath op,
            final boolean localOnly, final boolean includeClassOrigin,
            final String[] propertyList, final String filterQueryLanguage,
            final String filterQuery, final boolean continueOnError,
            final boolean isObjectPath,
            final Hashtable<String, Object> expectedValues,
            final ReferenceInfo refInfo) throws WBEMException {

        // The device collection is fetched before the try block, so a failure here propagates
        // without setting an exception on the iterator.
        final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try {
            for (RMIObjectMapping device : devices) {
                // Passes pool ID -1 and isAssocCall false, so the helper emits association paths
                // or instances.
                getCompositeLDEVsFromThinPool(device, iter, op, localOnly,
                        includeClassOrigin, propertyList, isObjectPath,
                        (short) -1, false);
            }

        } catch (final WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            // The wrapped error is stored and rethrown only when an iterator exists; with a null
            // iterator, the failure is not rethrown.
            if (null != iter) {
                final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        }
        // Reached after normal completion; also reached when a non-WBEM failure occurred with a
        // null iterator.
        if (null != iter) {
            iter.done();
        }

    }

    /**
     * Adds the composite LDEVs of the thin pools to the iterator.
     *
     * @param device the device
     * @param iter the iter
     * @param op the op
     * @param localOnly the local only
     * @param includeClassOrigin the include class origin
     * @param propertyList the property list
     * @param isObjectPath the is object path
     * @param tPoolID the t pool id
     * @param isAssocCall the is assoc call
     * @throws Exception the exception
     */
    private void getCompositeLDEVsFromThinPool(RMIObjectMapping device,
            final CustomCloseableIterator<?> iter, final CIMObjectPath op,
            final boolean localOnly, final boolean includeClassOrigin,
            final String[] propertyList, final boolean isObjectPath,
            final short tPoolID, boolean isAssocCall) throws Exception {
        // ThinPool.getThinPools fills this callback list for the given device and pool ID, and
        // getReturnValue then hands back the collected pools.
        CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
        ThinPool.getThinPools(device.getRMIObject(), callback, tPoolID, true);

        LinkedList<ThinPool> tPools = callback.getReturnValue();
        // Drops the callback reference once its list has been taken, since only tPools is used
        // from here on.
        callback = null;


        // poll removes each pool from the head of the list as it is handled, so the list is empty
        // when the loop ends.
        for (ThinPool tp = tPools.poll(); tp != null; tp = tPools.poll()) {
            // The pool path is built once per pool and reused as the GroupComponent for every
            // extent in that pool.
            final CIMObjectPath antObj = getReference1Instrumentation().generateObjectPath(op, tp);
            final Set<String> containedDNs = tp.getContainingLDEVs();
            // An empty set of contained LDEV numbers yields no results for that pool.
            for (String DN : containedDNs) {
                // LDEV numbers that DeviceNumber.find cannot resolve on this device are skipped
                // silently.
                DeviceNumber data = DeviceNumber.find(DN, true, device.getRMIObject());
                if (data != null) {
                    final CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(op, data);

                    // Four outcomes: association path, extent path, association instance, or
                    // extent instance, chosen by isObjectPath and isAssocCall.
                    if (isObjectPath) {
                        CIMObjectPath retOP;
                        // Non-associator calls wrap the pool and extent paths into an association
                        // path; associator calls return the extent path alone.
                        if (!isAssocCall) {
                            retOP = generateObjectPath(op, antObj, depObj);
                        } else {
                            retOP = depObj;
                        }

                        if (null != retOP) {
                            iter.add(retOP);
                        }
                    } else {
                        CIMInstance ret;
                        // For associator calls, the full extent instance comes from the extent
                        // instrumentation, which builds it from the DeviceNumber data rather than
                        // from the path.
                        if (!isAssocCall) {
                            ret = generateInstance(op, localOnly,
                                    includeClassOrigin, propertyList, antObj,
                                    depObj);
                        } else {
                            ret = getReference2Instrumentation().generateInstance(
                                    op, localOnly, includeClassOrigin, propertyList, data);
                        }

                        if (null != ret) {
                            iter.add(ret);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the association objects that reference objectName, in either role. Unlike
     * assocEnumerate, it checks for the instance unconditionally and ignores any result role.
     */
    @Override
    public void refEnumerate(
            final CustomCloseableIterator<?> iter,
            final CIMObjectPath assocName, final CIMObjectPath objectName,
            final String role, final boolean includeClassOrigin,
            final String[] propertyList, final String filterQueryLanguage,
            final String filterQuery, final boolean continueOnError,
            final boolean isObjectPath) throws WBEMException {

        try {
            boolean needToCloseIter = true;

            // A mismatched association class yields an empty, completed result.
            if (null != assocName && CCN_HITACHI_THINPROVISIONINGPOOLCOMPONENTCOMPOSITELDEVEXTENT.equalsIgnoreCase(assocName.getObjectName()) ){
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                            (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
                    // An unknown pool gives an empty result instead of an error.
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        final CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
                        final String strPoolID = (String) cpPoolID.getValue();
                        // Parsed the same way as in assocEnumerate; a trailing 7 in the InstanceID
                        // gives pool 7.
                        final short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

                        // isAssocCall false makes the helper emit association paths or instances
                        // pairing this pool with each of its extents.
                        getCompositeLDEVsFromThinPool(device, iter, objectName,
                                false, includeClassOrigin, propertyList,
                                isObjectPath, poolID, false);
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                            (null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
                            getReference2Instrumentation().instanceExists(objectName)) {

                    // Extent side: finds the AOU pool for this extent and returns a single
                    // association object.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                    final CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
                    final String strDevID = (String)cpDevID.getValue();
                    ThinPool tp = ThinPool.find(device.getRMIObject(), Long.valueOf(strDevID), ThinPool.ThinPoolType.AOU);

                    if (tp != null) {
                        // Rebuilds the extent path from objectName's own scheme, host, port,
                        // namespace, class, keys and schema, and uses it as the PartComponent
                        // reference.
                        final CIMObjectPath depOp = new CIMObjectPath(
                                                objectName.getScheme(),
                                                objectName.getHost(),
                                                objectName.getPort(),
                                                objectName.getNamespace(),
                                                objectName.getObjectName(), objectName.getKeys(),
                                                objectName.getXmlSchemaName());

                        // The pool path is derived from objectName and the found pool, and becomes
                        // the GroupComponent reference.
                        final CIMObjectPath antObj = getReference1Instrumentation().generateObjectPath(objectName, tp);

                        // Here assocName, not objectName, is passed as the base path for building
                        // the association object.
                        if (isObjectPath) {
                            final CIMObjectPath retOP = generateObjectPath(
                                    assocName, antObj, depOp);
                            if (null != retOP) {
                                iter.add(retOP);
                            }
                        } else {
                            final CIMInstance ret = generateInstance(
                                    assocName, false,
                                    includeClassOrigin, propertyList, antObj,
                                    depOp);
                            if (null != ret) {
                                iter.add(ret);
                            }
                        }
                    }
                }
            }

            // Marks the end of results after whichever branch ran, including when no branch
            // matched.
            if (null != iter) {
                iter.done();
            }
        } catch (final WBEMException we) {

            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            // Only this catch logs the failure at SEVERE before wrapping it as CIM_ERR_FAILED; the
            // other catch blocks do not log.
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);

            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

    }

}
