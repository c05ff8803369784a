/*
 * Serves the AllocatedFromStoragePool CIM association, which links a storage pool (the first
 * reference) to a storage volume allocated from it (the second reference). Results are pushed into
 * a CustomCloseableIterator, either as association object paths or as full instances. enumerate
 * walks every pool through the pool instrumentation and asks the inherited assocEnumerate for the
 * volumes of each pool. getInstance checks that both referenced objects exist before building one
 * instance. refEnumerate starts from one end and enumerates the other end, filtered by keys taken
 * from the starting path. On failure the public methods record the error on the iterator, close it
 * and rethrow, so a caller reading the iterator sees the error too.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Association instrumentation whose two ends are served by separate instrumentation objects; the
 * inherited base class holds those ends and supplies generateObjectPath and assocEnumerate.
 */
public final class AllocatedFromStoragePoolInstrumentation
        extends BaseAssocInstrumentation {

    protected AllocatedFromStoragePoolInstrumentation() {
        // Arguments are the association class name, then class name, role property name and
        // instrumentation for each end: the pool end first, as "Antecedent", and the volume end
        // second, as "Dependent". Each instrumentation is looked up by its fully qualified class
        // name.
        super("HITACHI_AllocatedFromStoragePool",
              "HITACHI_StoragePool",
              "Antecedent",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),
              "HITACHI_StorageVolume",
              "Dependent",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }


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
        // The body runs once when any mapping exists. With no mappings, nothing is enumerated and iter is
        // just marked done.
        final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try {
            if (!devices.isEmpty()) {
                // The two branches differ only in the element type of the intermediate iterator,
                // which must match what the pool instrumentation writes when isObjectPath is set.
                if (isObjectPath) {
                    final CustomCloseableIterator<CIMObjectPath> ant = new CustomCloseableIterator<CIMObjectPath>();
                    // Collects every pool into ant, using a class-level path (no keys) in op's
                    // namespace and location. null is passed instead of propertyList, so the
                    // caller's property filter is left to generateInstance and is not applied to
                    // the pools.
                    getReference1Instrumentation().
                            enumerate(ant,
                                      new CIMObjectPath(op.getScheme(),
                                                        op.getHost(),
                                                        op.getPort(),
                                                        op.getNamespace(),
                                                        getReference1ClassName(),
                                                        null),
                                      localOnly,
                                      includeClassOrigin,
                                      null,
                                      filterQueryLanguage,
                                      filterQuery,
                                      continueOnError,
                                      isObjectPath,
                                      expectedValues,
                                      refInfo);
                    // Turns each pool path into association paths, one per associated volume path.
                    getObjPath(ant,
                               localOnly,
                               includeClassOrigin,
                                continueOnError,
                                op,
                                iter);
                } else {
                    final CustomCloseableIterator<CIMInstance> ant = new CustomCloseableIterator<CIMInstance>();
                    getReference1Instrumentation().
                            enumerate(ant,
                                      new CIMObjectPath(op.getScheme(),
                                                        op.getHost(),
                                                        op.getPort(),
                                                        op.getNamespace(),
                                                        getReference1ClassName(),
                                                        null),
                                      localOnly,
                                      includeClassOrigin,
                                      null,
                                      filterQueryLanguage,
                                      filterQuery,
                                      continueOnError,
                                      isObjectPath,
                                      expectedValues,
                                      refInfo);
                    // Turns each pool instance into association instances, one per associated
                    // volume, filtered to propertyList.
                    getInstance(ant,
                            localOnly,
                            includeClassOrigin,
                               continueOnError,
                            op,
                            propertyList,
                            iter);
                }
            }
        } catch (WBEMException we) {
            // Records the error on the caller's iterator and closes it before rethrowing, so a
            // consumer blocked on iter gets the failure instead of waiting.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            if (null != iter) {
                // Any other failure is wrapped as CIM_ERR_FAILED, keeping the original throwable
                // as cause and its text as the message.
                final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                                           th.toString(),
                                                           null,
                                                           th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        }
        // Marks the result stream complete; the closed check keeps done from being called on an
        // iterator that has already been closed.
        if (null != iter && !iter.isClosed()) {
            iter.done();
        }
    }


    // ASSOCIATION INSTRUMENTATION BASE CLASS OVERRIDES.


    public CIMInstance generateInstance(CIMObjectPath opObjectName,
                                        boolean localOnly,
                                        boolean includeClassorigin,
                                        String[] propList,
                                        Object... o) throws Exception {
        // Expects o[0] to be the pool's object path and o[1] to be the volume's CIMInstance. The
        // association path built from them supplies the two reference keys, taken as keys[0] and
        // keys[1].
        if (null != o && o.length >= 2) {
            final CIMInstance instStorageVolume = (CIMInstance)o[1];
            final CIMObjectPath opAssoc = this.generateObjectPath(opObjectName,
                o[0],
                instStorageVolume.getObjectPath());
            final CIMProperty<?>[] keys = opAssoc.getKeys();
            CIMProperty<?> spaceConsumed = null;
            // SpaceConsumed defaults to the provider's zero constant when the volume has no
            // "Consumed" property; when the property exists, its value is copied as is, even if
            // that value is null.
            UnsignedInteger64 value = ProviderConstants.UINT64_ZED;
            spaceConsumed = instStorageVolume.getProperty("Consumed");
            if ( spaceConsumed != null ) {
                value = (UnsignedInteger64) spaceConsumed.getValue();
            }

            final CIMProperty<?>[] props = {
                keys[0],
                keys[1],
                new CIMProperty<UnsignedInteger64>(
                    "SpaceConsumed",
                    CIMDataType.UINT64_T,
                    value,
                    false)
            };
            // The instance carries only the two reference keys plus SpaceConsumed, and is then cut
            // down to propList.
            return new CIMInstance(opAssoc, props).filterProperties(propList);
        } else {
            // Fewer than two arguments, or a null varargs array, is rejected with the shared
            // message constant followed by the association class name.
            throw new IllegalArgumentException(
                new StringBuilder().append(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT)
                    .append(" ").append("HITACHI_AllocatedFromStoragePool").toString());
        }
    }
    public CIMInstance getInstance(CIMObjectPath opObjectName,
            boolean localOnly,
            boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {
        try {
            // Retrieve Reference1 objectpath
            final String pnReference1 = getReference1PropertyName(); // StoragePool
            // Reads the pool reference out of the requested association path; a missing key leaves
            // it null, and the lookup below then finds nothing.
            CIMObjectPath opReference1 = (opObjectName.getKey(pnReference1)!=null)
                    ? (CIMObjectPath)opObjectName.getKey(pnReference1).getValue()
                    : null;
            // Validate object path
            CIMInstance instReference1 = null;
            try {
                // Confirms that the pool exists. A WBEMException from the lookup is swallowed, so
                // a missing or unreadable pool ends in the CIM_ERR_NOT_FOUND at the end of the
                // method, not in the lookup's own error.
                instReference1 = getReference1Instrumentation().
                        getInstance(opReference1, false, true, new String[]{});
            } catch (WBEMException we) {
                // No action
            }
            if (null != instReference1) {
                // Validate second reference
                final String pnReference2 = getReference2PropertyName(); // StorageVolume
                // Same check for the volume reference, done only after the pool has been found.
                CIMObjectPath opReference2 = (opObjectName.getKey(pnReference2)!=null)
                        ? (CIMObjectPath)opObjectName.getKey(pnReference2).getValue()
                        : null;
                // Validate object path
                CIMInstance instReference2 = null;
                try {
                    instReference2 = getReference2Instrumentation().
                            getInstance(opReference2, false, true, new String[]{});
                } catch (WBEMException we) {
                    // No action
                }
                if (null != instReference2) {
                    opReference1 = instReference1.getObjectPath();

                    // The pool path passed here comes from the fetched instance rather than from
                    // the request, so the returned keys reflect what the pool instrumentation
                    // reports.
                    final CIMInstance instReturn = generateInstance(opObjectName, localOnly, includeClassOrigin, propertyList,
                            instReference1.getObjectPath(), instReference2);

                    return instReturn.filterProperties(propertyList);
                }
            }
        } catch (WBEMException we) {
            // A WBEMException raised while building the instance passes through unchanged; other
            // throwables are wrapped as CIM_ERR_FAILED.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
        }
        // Reached only when either referenced object could not be found; the requested path's text
        // becomes the error description.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
            opObjectName.toString());
    }

    private void getInstance(final CustomCloseableIterator<CIMInstance> ants,
                             final boolean localOnly,
                             final boolean includeClassOrigin,
                             final boolean continueOnError,
                             final CIMObjectPath op,
                             final String[] propertyList,
                             final CustomCloseableIterator<?> result) throws Exception {
        // For each pool, a fresh iterator receives the volumes associated with that pool from the
        // inherited assocEnumerate, with no role, filter or property limits. Each pool/volume pair
        // then becomes one association instance in result.
        while (ants.hasNext()) {
            final CIMInstance inst = ants.next();
            final CustomCloseableIterator<CIMInstance> deps = new CustomCloseableIterator<CIMInstance>();
            assocEnumerate(deps,
                           op,
                           inst.getObjectPath(),
                           null,  // role
                           null,  // resultRole
                           null,  // Filter query language
                           true,  // localOnly
                           null,  // Filter query
                           null,  // Property list
                           null,  // keys
                           true,  // continueOnError
                           false, // isObjectPath
                           false);
            while (deps.hasNext()) {
                final CIMInstance dep = deps.next();
                // localOnly is passed as false here whatever the caller asked for; the pool's own
                // path is used as the first reference.
                final CIMInstance ret = generateInstance(op,
                                                         false,
                                                         includeClassOrigin,
                                                         propertyList,
                                                         inst.getObjectPath(),
                                                         dep);
                result.add(ret);
            }
        }
    }


    private void getObjPath(final CustomCloseableIterator<CIMObjectPath> ants,
                            final boolean localOnly,
                            final boolean includeClassOrigin,
                            final boolean continueOnError,
                            final CIMObjectPath op,
                            final CustomCloseableIterator<?> result) throws Exception {
        // Path-only counterpart of the instance walk above: each pool path is paired with every
        // associated volume path.
        while (ants.hasNext()) {
            final CIMObjectPath antObj = ants.next();
            final CustomCloseableIterator<CIMObjectPath> deps = new CustomCloseableIterator<CIMObjectPath>();
            assocEnumerate(deps,
                           op,
                           antObj,
                           null,  // role
                           null,  // resultRole
                           null,  // Filter query language
                           true,  // localOnly
                           null,  // Filter query
                           null,  // Property list
                           null,  // Keys
                           true,  // continueOnError
                           true,  // isObjectPath
                           false);
            while (deps.hasNext()) {
                final CIMObjectPath depObj = deps.next();
                final CIMObjectPath retOP = generateObjectPath(op, antObj, depObj);
                // A null from generateObjectPath means no association path could be formed for the
                // pair, and the pair is skipped.
                if ( retOP != null ) {
                    result.add(retOP);
                }
            }
        }
    }


    public Hashtable<String, Object> getReference1SearchProperties(
        CIMObjectPath opStorageVolume) {
        // Builds the filter used when going from a volume to its pool, copying the volume path's
        // SystemName and DeviceID keys when present. For example, a path with only DeviceID set
        // gives a one-entry table, and a null path gives an empty table.
        final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        final String[] props = { "SystemName", "DeviceID" };
        for (String prop : props) {
            final String val = (null != opStorageVolume && null != opStorageVolume.getKey(prop))
                    ? (String) opStorageVolume.getKey(prop).getValue() : null;
            if (val != null) {
                hTable.put(prop, val);
            }
        }
        return hTable;
    }

    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStoragePool) {
        // Builds the filter used when going from a pool to its volumes: the pool path's InstanceID
        // key, or an empty table when the key or the path is absent.
        final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        final String name = (null != opStoragePool && null != opStoragePool.getKey("InstanceID"))
                ? (String) opStoragePool.getKey("InstanceID").getValue() : null;
        // Hashtable rejects null values
        if (name != null) {
            hTable.put("InstanceID", name);
        }
        return hTable;
    }

    public void refEnumerate(CustomCloseableIterator<?> iter,
            final CIMObjectPath assocName,
            final CIMObjectPath objectName,
            final String role,
            final boolean includeClassOrigin,
            final String[] propertyList,
            final String filterQueryLanguage,
            final String filterQuery,
            final boolean continueOnError,
            final boolean isObjectPath) throws WBEMException {
        try {
            boolean needToCloseIter = true;
            // Acts only when asked about this association (class name compared without case); for
            // any other association the iterator is just marked done with no results.
            if (null != assocName && "HITACHI_AllocatedFromStoragePool".equalsIgnoreCase(assocName.getObjectName())) {
                // The class of objectName picks the direction. A non-null role must name the end
                // that objectName plays, compared without case.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                        && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
                    CIMInstance inst = null;
                    try {
                        // Checks that the source pool exists; a WBEMException here counts as "no
                        // such pool", so nothing is added and the iterator still completes
                        // normally.
                        inst = getReference1Instrumentation().
                                getInstance(objectName, false, true, null);
                    } catch (WBEMException e) {
                        inst = null;
                    }
                    if (null != inst) {
                        // enumerate local second reference using the map
                        final Hashtable<String, Object> ref2SearchProps = this.getReference2SearchProperties(objectName);
                        final CIMObjectPath opReference2 = new CIMObjectPath(
                                objectName.getScheme(),
                                objectName.getHost(),
                                objectName.getPort(),
                                objectName.getNamespace(),
                                getReference2ClassName(),
                                null);
                        CustomCloseableIterator<?> ref2Iter = null;
                        if (isObjectPath) {
                            ref2Iter = new CustomCloseableIterator<CIMObjectPath>();
                        } else {
                            ref2Iter = new CustomCloseableIterator<CIMInstance>();
                        }
                        // Fills ref2Iter with volume paths or instances, as isObjectPath selects;
                        // the element type created above must match that choice for the casts
                        // below.
                        getReference2Instrumentation().enumerate(
                                ref2Iter,
                                opReference2,
                                false, // localOnly
                                true, // includeClassOrigin
                                null,
                                null, // filterQueryLanguage
                                null, // filterQuery
                                continueOnError,
                                isObjectPath,
                                ref2SearchProps,
                                null); // ReferenceInfo;
                        if (isObjectPath) {
                            while (ref2Iter.hasNext()) {
                                final CIMObjectPath dep = (CIMObjectPath)ref2Iter.next();
                                // The association path uses the fetched pool's own path as the
                                // first reference and each volume path as the second.
                                iter.add(generateObjectPath(objectName, inst.getObjectPath(), dep));
                            }
                        } else {
                            while (ref2Iter.hasNext()) {
                                final CIMInstance dep = (CIMInstance)ref2Iter.next();
                                // Each volume instance becomes one association instance, with
                                // SpaceConsumed read from that volume.
                                iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList,
                                        inst.getObjectPath(), dep));
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                        && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
                    CIMInstance inst = null;
                    try {
                        // Checks that the source volume exists; a lookup failure is treated as no
                        // results, as in the pool branch.
                        inst = getReference2Instrumentation().
                                getInstance(objectName, false, true, null);
                    } catch (WBEMException e) {
                        inst = null;
                    }
                    if (null != inst) {
                        // enumerate local first reference using the map
                        final Hashtable<String, Object> ref1SearchProps = this.getReference1SearchProperties(objectName);
                        final CIMObjectPath opReference1 = new CIMObjectPath(
                                objectName.getScheme(),
                                objectName.getHost(),
                                objectName.getPort(),
                                objectName.getNamespace(),
                                getReference1ClassName(),
                                null);
                        CustomCloseableIterator<?> ref1Iter = null;
                        if (isObjectPath) {
                            ref1Iter = new CustomCloseableIterator<CIMObjectPath>();
                        } else {
                            ref1Iter = new CustomCloseableIterator<CIMInstance>();
                        }
                        // The pools are requested with an empty property array, and the
                        // association is still built from each pool's object path.
                        getReference1Instrumentation().enumerate(
                                ref1Iter,
                                opReference1,
                                false, // localOnly
                                true, // includeClassOrigin
                                new String[]{},
                                null, // filterQueryLanguage
                                null, // filterQuery
                                continueOnError,
                                isObjectPath,
                                ref1SearchProps,
                                null); // ReferenceInfo;
                        if (isObjectPath) {
                            while (ref1Iter.hasNext()) {
                                final CIMObjectPath ant = (CIMObjectPath)ref1Iter.next();
                                // The argument order stays pool then volume, so the reference keys
                                // come out the same way whichever end the query starts from.
                                iter.add(generateObjectPath(objectName, ant, inst.getObjectPath()));
                            }
                        } else {
                            while (ref1Iter.hasNext()) {
                                final CIMInstance ant = (CIMInstance)ref1Iter.next();
                                iter.add(generateInstance(objectName, false, includeClassOrigin,
                                        propertyList, ant.getObjectPath(), inst));
                            }
                        }
                    }
                }
            }
            // Reached after any branch, including those that added nothing, so the caller always
            // gets a finished iterator when no exception occurred.
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // Errors from either end's lookup or enumeration land here; the iterator is closed
            // with the error before it is rethrown.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            // Unexpected throwables are logged at SEVERE with their stack trace before being
            // wrapped as CIM_ERR_FAILED and set on the iterator.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
