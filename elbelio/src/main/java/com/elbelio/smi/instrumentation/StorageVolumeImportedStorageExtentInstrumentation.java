/*
 * Serves a CIM association that links imported storage extents (the Antecedent, reference1) to
 * storage volumes (the Dependent, reference2), answering enumerate, single-instance and reference
 * queries. Enumeration lists every antecedent through the reference1 instrumentation, then calls
 * the inherited assocEnumerate for each one to find its dependents, and adds one association path
 * or instance per pair to the caller's iterator. getInstance resolves both key references and
 * builds the association only when both endpoints can be fetched. refEnumerate starts from one
 * endpoint and derives search keys from its path to enumerate the opposite class. The caller's
 * iterator gets done() on success, or is given the exception and closed on failure.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * CIM<br>
 *
 * <table>
 * <tr><td>(1) Class Name                      </td><td>:HITACHI_StorageVolumeImportedStorageExtent         </td></tr>
 * <tr><td>(2) Assoc Class1                    </td><td>:HITACHI_ImportedStorageExtent                </td></tr>
 * <tr><td>(3) Class1 Role                     </td><td>:Antecedent                    </td></tr>
 * <tr><td>(4) Assoc Class2                    </td><td>:HITACHI_StorageVolume                 </td></tr>
 * <tr><td>(5) Class2 Role                     </td><td>:Dependent                  </td></tr>
 * </table>
 */
public final class StorageVolumeImportedStorageExtentInstrumentation extends BaseAssocInstrumentation {
    /** 
     * Constructor for <code>StorageVolumeImportedStorageExtentInstrumentation</code>.
     */
    protected StorageVolumeImportedStorageExtentInstrumentation() {
        // The argument order fixes what the inherited getters return: the getReference1* methods
        // refer to the imported extent and its Antecedent role, and the getReference2* methods to
        // the volume and its Dependent role. Both endpoint instrumentations are looked up by fully
        // qualified class name.
        super(
                "HITACHI_StorageVolumeImportedStorageExtent",
                "HITACHI_ImportedStorageExtent",
                "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStorageExtentInstrumentation"),
                "HITACHI_StorageVolume",
                "Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    /**
     * Enumerates the instances or object paths of this association.
     * 
     * @throws WBEMException 
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        try {
            // isObjectPath selects whether the intermediate and result iterators carry
            // CIMObjectPath or CIMInstance values. Both branches follow the same two-stage flow.
            if (isObjectPath) {
                CustomCloseableIterator<CIMObjectPath> ant = new CustomCloseableIterator<CIMObjectPath>();
                // The antecedent query reuses the request's scheme, host, port and namespace, but
                // names the reference1 class with no keys. It forwards the filter and expected
                // values but passes a null property list instead of the caller's.
                getReference1Instrumentation().enumerate(ant, new CIMObjectPath(
                        op.getScheme(),
                        op.getHost(),
                        op.getPort(),
                        op.getNamespace(),
                        getReference1ClassName(),
                        null),
                        localOnly, includeClassOrigin, null, filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
                        expectedValues, refInfo);

                // The intermediate iterator must already be filled by the enumerate call above,
                // because getObjPath drains it.
                getObjPath(ant, localOnly, includeClassOrigin, continueOnError, op, iter);

            } else {
                CustomCloseableIterator<CIMInstance> ant = new CustomCloseableIterator<CIMInstance>();
                getReference1Instrumentation().enumerate(ant, new CIMObjectPath(
                        op.getScheme(),
                        op.getHost(),
                        op.getPort(),
                        op.getNamespace(),
                        getReference1ClassName(),
                        null),
                        localOnly, includeClassOrigin, null, filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
                        expectedValues, refInfo);

                // The caller's property list is forwarded here so each generated association
                // instance can be built from it.
                getInstance(ant, localOnly, includeClassOrigin, continueOnError, op, propertyList, iter);
            }
        } catch (WBEMException we) {
            // The iterator records the exception and is closed, so a consumer reading it sees the
            // failure, and the exception is still rethrown to the caller.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            if (null != iter) {
                // Any other error is wrapped as CIM_ERR_FAILED, with the original kept as the
                // cause.
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        }
        // Reached only when no exception was thrown. done() marks the end of the results for the
        // consumer.
        if (null != iter) {
            iter.done();
        }
    }

    /**
     * Gets a single instance of this association.
     * 
     * @return HITACHI_StorageVolumeImportedStorageExtent instance 
     * @throws WBEMException 
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
    throws WBEMException {
        try {
            // get the reference1 objectPath from the key properties
            String pnReference1 = getReference1PropertyName();
            // The key value is cast to CIMObjectPath. A missing key leaves it null, and that null
            // is passed on to the reference1 lookup.
            CIMObjectPath opReference1 = null == opObjectName.getKey(pnReference1) ? null : (CIMObjectPath) opObjectName.getKey(pnReference1).getValue();
    
            // check the existence of reference1 instance
            CIMInstance instReference1 = null;
            try {
                // An empty property list is requested because only existence matters. A lookup
                // error is swallowed, so a missing endpoint ends in CIM_ERR_NOT_FOUND instead of
                // the lookup's own error.
                instReference1 = getReference1Instrumentation().getInstance(opReference1, false, true, new String[0]);
            } catch (WBEMException we) {
                // ignore
            }
    
            // if reference1 exists
            if (null != instReference1) {
                // get the reference2 objectPath from the key properties
                String pnReference2 = getReference2PropertyName();
                // This is read only after reference1 was found, so a request with a bad antecedent
                // never queries reference2.
                CIMObjectPath opReference2 = null == opObjectName.getKey(pnReference2) ? null : (CIMObjectPath) opObjectName.getKey(pnReference2).getValue();

                // check the existence of reference2 instance
                CIMInstance instReference2 = null;
                try {
                    // Same existence check for the dependent. A WBEMException here also falls
                    // through to CIM_ERR_NOT_FOUND.
                    instReference2 = getReference2Instrumentation().getInstance(opReference2, false, true, new String[0]);
                } catch (WBEMException we) {
                    // ignore
                }

                // if reference2 exists
                if (null != instReference2) {
                    opReference1 = instReference1.getObjectPath();
                    // The association is built from the endpoint paths returned by their
                    // instrumentations, not from the key values in the request.
                    CIMInstance instReturn = generateInstance(
                            opObjectName,
                            localOnly,
                            includeClassOrigin,
                            propertyList,
                            instReference1.getObjectPath(),
                            instReference2.getObjectPath());
                    // The generated instance is trimmed to the caller's property list before it is
                    // returned.
                    return instReturn.filterProperties(propertyList);
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            // Unexpected errors become CIM_ERR_FAILED, while WBEMExceptions pass through unchanged
            // above.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // not found if either referenced instance does not exist
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    /**
     * For each antecedent instance, asks the inherited assocEnumerate for its dependents and adds
     * one association instance per antecedent-dependent pair to the result. With two extents of
     * three and zero volumes, three instances are added.
     */
    private void getInstance(CustomCloseableIterator<CIMInstance> ants, boolean localOnly, boolean includeClassOrigin,
            boolean continueOnError, CIMObjectPath op, String[] propertyList,
            CustomCloseableIterator<?> result) throws Exception {
        // for each instance of reference1
        while (ants.hasNext()) {
            // get the next result of reference1
            CIMInstance inst = ants.next();

            // enumerate the referenced instances
            CustomCloseableIterator<CIMInstance> deps = new CustomCloseableIterator<CIMInstance>();
            // The only argument that differs from the call in getObjPath is the second-to-last
            // boolean: false here and true there, matching the iterator's element type.
            assocEnumerate(deps, op, inst.getObjectPath(), null, null, null, true, null, null, null, true, false, false);

            // for each instance of reference2
            while (deps.hasNext()) {
                // generateInstance below is called with localOnly fixed to false, whatever the
                // caller asked for.
                CIMInstance dep = deps.next();

                // create an instance in order to return it
                CIMInstance ret = generateInstance(op, false, includeClassOrigin, propertyList, inst.getObjectPath(), dep.getObjectPath());
                
                // The result is typed with a wildcard, so callers must pass an iterator whose
                // element type matches CIMInstance.
                result.add(ret);
            }
        }
    }

    /**
     * The path-only counterpart of the private getInstance. It pairs each antecedent path with
     * each dependent path and adds the generated association paths.
     */
    private void getObjPath(CustomCloseableIterator<CIMObjectPath> ants, boolean localOnly, boolean includeClassOrigin,
            boolean continueOnError, CIMObjectPath op, CustomCloseableIterator<?> result)
            throws Exception {
        // for each objectPath of reference1
        while (ants.hasNext()) {
            // get the next result of reference1
            CIMObjectPath antObj = ants.next();

            // enumerate the reference2 objectPaths
            CustomCloseableIterator<CIMObjectPath> deps = new CustomCloseableIterator<CIMObjectPath>();
            // The antecedent path itself is the source of the association walk, so no instance of
            // it is fetched in this mode.
            assocEnumerate(deps, op, antObj, null, null, null, true, null, null, null, true, true, false);

            // for each objectPath of reference2
            while (deps.hasNext()) {
                CIMObjectPath depObj = deps.next();

                // create an objectPath in order to return it
                CIMObjectPath retOP = generateObjectPath(op, antObj, depObj);
                // generateObjectPath can return null, and such pairs are skipped rather than
                // added.
                if(retOP != null){
                    result.add(retOP);
                }
            }
        }
    }

    /**
     * Get search properties of reference1.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opStorageVolume) {
        // Copies the SystemName and DeviceID keys of the given path, casting each to String, and
        // skips any key that is absent or null. A null path gives an empty table. For example,
        // SystemName S1 with no DeviceID gives {SystemName=S1}. refEnumerate uses this table to
        // find the extents behind a given volume.
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        
        String[] props = new String[] {
                "SystemName",
                "DeviceID"};
        for (String prop : props) {
            String val = null != opStorageVolume && null != opStorageVolume.getKey(prop)
                ? (String) opStorageVolume.getKey(prop).getValue()
                : null;
            if (val != null) {
                hTable.put(prop, val);
            }
        }
        return hTable;
    }

    /**
     * Get search properties of reference2.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStorageVolume) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        
        // Maps the source path's DeviceID onto the InstanceID search key while copying SystemName
        // unchanged. For example, SystemName S1 and DeviceID D7 give {SystemName=S1,
        // InstanceID=D7}, which refEnumerate passes as expected values when enumerating volumes.
        String sysName = (String)opStorageVolume.getKeyValue("SystemName");
        hTable.put("SystemName", sysName);
        String instID = (String)opStorageVolume.getKeyValue("DeviceID");
        hTable.put("InstanceID", instID);
        
        return hTable;
    }

    // CHECKSTYLE:OFF
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
            String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // CHECKSTYLE:ON
        try {
            boolean needToCloseIter = true;
            // Only requests naming this association class, compared case-insensitively, produce
            // results. Any other association name adds nothing, but the iterator is still marked
            // done.
            if (
                    null != assocName
                    && "HITACHI_StorageVolumeImportedStorageExtent".equalsIgnoreCase(assocName.getObjectName())) {
                // Taken when the source object is of the reference1 class and the role is either
                // unspecified or the reference1 role. The else-if handles the mirror case for
                // reference2.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                        && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
                    CIMInstance inst = null;
                    try {
                        // A lookup failure counts as a missing source, which yields an empty
                        // result instead of an error.
                        inst = getReference1Instrumentation().getInstance(objectName,
                                false, true, null);
                    } catch (WBEMException e) {
                        inst = null;
                    }
                    if (null != inst) {
                        Hashtable<String, Object> ref2SearchProps = getReference2SearchProperties(objectName);
                        // A keyless path of the opposite class in the source's namespace.
                        // Narrowing to related objects relies on the search properties passed as
                        // expected values.
                        CIMObjectPath opReference2 = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                objectName.getNamespace(), getReference2ClassName(), null);
                        // Enumerate reference2
                        CustomCloseableIterator<?> ref2Iter = null;
                        if (isObjectPath) {
                            ref2Iter = new CustomCloseableIterator<CIMObjectPath>();
                        } else {
                            ref2Iter = new CustomCloseableIterator<CIMInstance>();
                        }
                        // The source path objectName, not the association name, is later passed as
                        // the first argument of generateObjectPath and generateInstance.
                        getReference2Instrumentation().enumerate(ref2Iter, opReference2, false, true, null, null, null,
                                 continueOnError, isObjectPath, ref2SearchProps, null);
                        while (ref2Iter.hasNext()) {
                            if (isObjectPath) {
                                CIMObjectPath dep = (CIMObjectPath) ref2Iter.next();
                                iter.add(generateObjectPath(objectName, inst.getObjectPath(), dep));
                            } else {
                                CIMInstance dep = (CIMInstance) ref2Iter.next();
                                iter.add(
                                        generateInstance(objectName, false, includeClassOrigin, propertyList,
                                                inst.getObjectPath(), dep.getObjectPath()));
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                        && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
                    // Mirror of the reference1 branch. Here the source is the dependent, so it
                    // fills the Dependent side of each generated pair.
                    CIMInstance inst = null;
                    try {
                        inst = getReference2Instrumentation().getInstance(objectName, false,
                                true, null);
                    } catch (WBEMException e) {
                        inst = null;
                    }
                    if (null != inst) {
                        Hashtable<String, Object> ref1SearchProps = getReference1SearchProperties(objectName);
                        CIMObjectPath opReference1 = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                objectName.getNamespace(), getReference1ClassName(), null);
                        // Enumerate reference1
                        CustomCloseableIterator<?> ref1Iter = null;
                        if (isObjectPath) {
                            ref1Iter = new CustomCloseableIterator<CIMObjectPath>();
                        } else {
                            ref1Iter = new CustomCloseableIterator<CIMInstance>();
                        }
                        // Unlike the reference2 enumeration, this call passes an empty property
                        // list rather than null.
                        getReference1Instrumentation().enumerate(ref1Iter, opReference1, false, true, new String[0], null, null,
                                continueOnError, isObjectPath, ref1SearchProps, null);
                        while (ref1Iter.hasNext()) {
                            if (isObjectPath) {
                                CIMObjectPath ant = (CIMObjectPath) ref1Iter.next();
                                iter.add(generateObjectPath(objectName, ant, inst.getObjectPath()));
                            } else {
                                CIMInstance ant = (CIMInstance) ref1Iter.next();
                                iter.add(
                                        generateInstance(objectName, false,
                                                includeClassOrigin, propertyList,
                                                ant.getObjectPath(), inst.getObjectPath()));
                            }
                        }
                     }
                }
            }
            // done() is called only after the whole branch completes without throwing, including
            // when no branch matched.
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
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            // Unlike enumerate, unexpected errors are logged at SEVERE before being wrapped and
            // set on the iterator.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
