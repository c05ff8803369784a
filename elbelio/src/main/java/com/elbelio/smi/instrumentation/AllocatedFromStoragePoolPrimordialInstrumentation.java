/*
 * Serves a CIM association that links each device's primordial pool (Antecedent) to the storage
 * pools allocated from it (Dependent), and answers associator, reference, enumerate and
 * get-instance requests. Both sides are resolved through the two instrumentations handed to the
 * base class. Pools are found by copying the primordial path's InstanceID key into a pool path,
 * enumerating the pool instrumentation with it, and then keeping or dropping each pool by its
 * ConsistsOf value. Each association instance carries the two reference keys plus a SpaceConsumed
 * value computed from the PGInfo record that matches the pool. Streaming methods fill the caller's
 * iterator and finish it with done(); on failure they attach the exception, close the iterator and
 * rethrow.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PGInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class AllocatedFromStoragePoolPrimordialInstrumentation extends BaseAssocInstrumentation {
    /**
     * The Antecedent role is the primordial pool class and the Dependent role is the storage pool
     * class; both instrumentations are looked up by fully qualified class name.
     */
    protected AllocatedFromStoragePoolPrimordialInstrumentation() {
        super("HITACHI_AllocatedFromStoragePoolPrimordial",
                "HITACHI_StoragePoolPrimordial", "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolPrimordialInstrumentation"),
                "HITACHI_StoragePool", "Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"));
    }

    /**
     * Returns the objects on the far side of the association from objectName. Only requests that
     * name this association class are served; any other assocName yields an empty, completed
     * iterator. A null role or resultRole places no restriction. Otherwise role must match the
     * property name of objectName's side and resultRole must match the opposite side, compared
     * case-insensitively.
     */
    @Override
    public void assocEnumerate(
            CustomCloseableIterator<?> iter,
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
            boolean isObjectPath,
            boolean shouldTestInst) throws WBEMException {
        try {
            if ((null != assocName) &&
                    "HITACHI_AllocatedFromStoragePoolPrimordial".equalsIgnoreCase(assocName.getObjectName())) {
                // Primordial-to-pool direction: objectName must be of the primordial class, with
                // role Antecedent and resultRole Dependent when given.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                        && ((null == role) ? true : role.equalsIgnoreCase(getReference1PropertyName()))
                        && ((null == resultRole) ? true : resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
                    CIMInstance instStoragePoolPrimordial = null;

                    // A failed primordial lookup is treated as absent, so the request ends with an
                    // empty result rather than an error.
                    try {
                        instStoragePoolPrimordial
                                = getReference1Instrumentation().getInstance(
                                objectName,
                                false,
                                includeClassOrigin,
                                null);
                    } catch (WBEMException we) {
                    }
                    if (null != instStoragePoolPrimordial) {
                        // The pool path reuses the primordial path's scheme, host, port, namespace
                        // and InstanceID key and switches only the class name, so the pool
                        // instrumentation receives the same device identifier.
                        CIMObjectPath opStoragePool = new CIMObjectPath(
                                objectName.getScheme(),
                                objectName.getHost(),
                                objectName.getPort(),
                                objectName.getNamespace(),
                                getReference2ClassName(),
                                new CIMProperty[]{
                                        objectName.getKey("InstanceID")
                                }
                        );
                        CustomCloseableIterator<CIMInstance> iterStoragePool
                                = new CustomCloseableIterator<CIMInstance>();

                        // The pool enumeration always returns full instances, because each pool's
                        // ConsistsOf value must be read before it can be kept.
                        getReference2Instrumentation().enumerate(
                                iterStoragePool,
                                opStoragePool,
                                false,// localOnly
                                false,// includeClassOrigin
                                null,
                                null,
                                null,
                                false,// continueOnError
                                false,// isObjectPath
                                null,// expectedValues
                                null); // refInfo

                        while (iterStoragePool.hasNext()) {
                            CIMInstance instStoragePool = iterStoragePool.next();

                            // Only pools whose ConsistsOf equals UINT16_ONE are returned; pools
                            // with any other value or no value are skipped.
                            if (ProviderConstants.UINT16_ONE.equals(instStoragePool.getPropertyValue("ConsistsOf"))) {
                                if (isObjectPath) {
                                    iter.add(instStoragePool.getObjectPath());
                                } else {
                                    // Full instances are trimmed to propertyList before they are
                                    // added.
                                    iter.add(instStoragePool.filterProperties(propertyList));
                                }
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                        && ((null == role) ? true : role.equalsIgnoreCase(getReference2PropertyName()))
                        && ((null == resultRole) ? true : resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
                    CIMInstance instStoragePool = null;

                    try {
                        instStoragePool
                                = getReference2Instrumentation().getInstance(
                                objectName,
                                false,
                                false,
                                null);
                    } catch (WBEMException we) {
                    }
                    if (null != instStoragePool) {
                        // The same ConsistsOf rule applies as in the other direction, so a pool
                        // that fails it has no primordial associator.
                        if (ProviderConstants.UINT16_ONE.equals(instStoragePool.getPropertyValue("ConsistsOf"))) {
                            // The managed device is resolved from the fetched pool's InstanceID.
                            // Its RMI object is what the primordial instrumentation builds the
                            // path or instance from, with objectName serving as the path template.
                            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                    instStoragePool.getObjectPath(), "InstanceID");

                            if (isObjectPath) {
                                iter.add(getReference1Instrumentation().generateObjectPath(
                                        objectName,
                                        device.getRMIObject()));
                            } else {
                                iter.add(getReference1Instrumentation().generateInstance(
                                        objectName,
                                        false,
                                        includeClassOrigin,
                                        propertyList,
                                        device.getRMIObject()));
                            }
                        }
                    }
                }
            }

            // Reached on every normal return, including requests that matched no branch, so
            // consumers always see the iterator finish.
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // The exception is recorded on the iterator before it is closed, so a consumer reading
            // the iterator sees the failure; the same exception then propagates.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        } catch (Throwable t) {
            // Any other throwable is wrapped as CIM_ERR_FAILED with the original as its cause, so
            // callers only receive WBEMException.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);

            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
    }

    /**
     * Lists every association instance across all mapped devices. For each device it generates a
     * primordial path, then enumerates pools using a pool path that carries that path's InstanceID
     * key. The filter query, continueOnError and includeClassOrigin are forwarded to the pool
     * enumeration.
     */
    @Override
    public void enumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath objectName,
            boolean localOnly,
            boolean includeClassOrigin,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath,
            Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {
        // Devices come from the shared mapping registry; with no mappings the loop is skipped and
        // the iterator completes empty.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try {
            for (RMIObjectMapping device : devices) {
                CIMObjectPath opStoragePoolPrimordial = getReference1Instrumentation().generateObjectPath(
                        objectName,
                        device.getRMIObject());
                CustomCloseableIterator<CIMInstance> iterStoragePool
                        = new CustomCloseableIterator<CIMInstance>();
                CIMObjectPath opStoragePool = new CIMObjectPath(
                        objectName.getScheme(),
                        objectName.getHost(),
                        objectName.getPort(),
                        objectName.getNamespace(),
                        getReference2ClassName(),
                        new CIMProperty[]{
                                opStoragePoolPrimordial.getKey("InstanceID")
                        }
                );

                getReference2Instrumentation().enumerate(
                        iterStoragePool,
                        opStoragePool,
                        false,// localOnly
                        includeClassOrigin,
                        null,
                        filterQueryLanguage,
                        filterQuery,
                        continueOnError,
                        false,// isObjectPath
                        null,// expectedValues
                        null); // refInfo

                while (iterStoragePool.hasNext()) {
                    CIMInstance instStoragePool = iterStoragePool.next();
                    CIMProperty<?> cpConsistsOf = instStoragePool.getProperty("ConsistsOf");
                    // A pool is excluded only when ConsistsOf is present and equals UINT16_TWO, so
                    // a missing property counts as included. By contrast, assocEnumerate and
                    // refEnumerate keep only pools whose value equals UINT16_ONE.
                    boolean isExternal = ((null != cpConsistsOf)
                            ? (ProviderConstants.UINT16_TWO.equals(cpConsistsOf.getValue()))
                            : (false));

                    if (!isExternal) {

                        if (isObjectPath) {
                            // The primordial path goes first and the pool path second;
                            // generateInstance relies on this order because it reads args[1] as
                            // the pool path.
                            iter.add(generateObjectPath(objectName, opStoragePoolPrimordial, instStoragePool.getObjectPath()));
                        } else {
                            iter.add(generateInstance(objectName, localOnly, includeClassOrigin, propertyList,
                                    opStoragePoolPrimordial, instStoragePool.getObjectPath()));
                        }
                    }
                }
            }

            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        } catch (Throwable t) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);

            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
    }

    /**
     * Builds one association instance from args[0], the primordial path, and args[1], the pool
     * path. The two keys come from the generated association path. SpaceConsumed is computed from
     * the PGInfo record reached through the pool's ChassisArrayGroup.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath opObjectName,
                                        boolean localOnly,
                                        boolean includeClassorigin,
                                        String[] propList,
                                        Object... args)
            throws Exception {
        CIMObjectPath opAssoc = generateObjectPath(opObjectName, args);
        CIMObjectPath opStoragePool = (CIMObjectPath) args[1];

        try {
            CIMProperty<?> key1 = opAssoc.getKey(getReference1PropertyName());
            CIMProperty<?> key2 = opAssoc.getKey(getReference2PropertyName());
            CIMProperty<?>[] props = new CIMProperty<?>[3];
            props[0] = key1;
            props[1] = key2;

            CIMProperty<?> instID = opStoragePool.getKey("InstanceID");
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStoragePool, "InstanceID");

            // The pool's InstanceID string selects the ChassisArrayGroup on the pool's device; if
            // none matches, a WBEMException names the pool path.
            ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, (String) instID.getValue());

            if (cag == null)
                throw (new WBEMException("Unable to find a matching CAG for pool: " + opStoragePool));

            long result = 0L;
            // The group's getFb4() and getPg() values select the PGInfo record; a missing record
            // raises a WBEMException that names both values joined by a dot.
            PGInfo pg = PGInfo.find(device.getRMIObject(), cag.getFb4(), cag.getPg());

            if (pg == null)
                throw (new WBEMException("Unable to match ChassisArrayGroup, " + cag.getFb4() + "." + cag.getPg() + ", to PGInfo"));

            // Multiplies the LPDEVSize value by 512 and then by the SPDEVCount. The 512L literal
            // makes the arithmetic long even if the getter returns int. For example, an LPDEVSize
            // of 2,000,000 with an SPDEVCount of 4 gives 2,000,000 × 512 × 4 = 4,096,000,000.
            long pgSize = (pg.getLPDEVSize() * 512L) * pg.getSPDEVCount();
            // result starts at zero and receives only this one addition, so it equals pgSize.
            result += pgSize;

            // Set SpaceConsumed
            UnsignedInteger64 value = new UnsignedInteger64(BigInteger.valueOf(result));
            props[2] = new CIMProperty<UnsignedInteger64>("SpaceConsumed", CIMDataType.UINT64_T,
                    value, false);

            // The instance holds the two keys plus SpaceConsumed and is trimmed to propList.
            return (new CIMInstance(opAssoc, props)).filterProperties(propList);
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            // Failures inside the lookup and build other than WBEMException are wrapped as
            // CIM_ERR_FAILED, with the original as the cause.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
        }
    }

    /**
     * Resolves an association path by reading its Antecedent and Dependent keys as object paths
     * and fetching each through its instrumentation. A lookup that throws is treated as absent.
     * When either side is absent, the method ends with CIM_ERR_NOT_FOUND naming the requested
     * path.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName, boolean localOnly,
                                   boolean includeClassOrigin,
                                   String[] propertyList) throws WBEMException {
        try {
            String pnReference1 = getReference1PropertyName();
            // A missing key leaves this path null, and the lookup result alone decides whether the
            // request can be found.
            CIMObjectPath opReference1
                    = ((null != opObjectName.getKey(pnReference1)) ? (CIMObjectPath) opObjectName.getKey(pnReference1).getValue() : (null));
            CIMInstance instReference1 = null;

            try {
                instReference1
                        = getReference1Instrumentation().getInstance(
                        opReference1,
                        false, // localOnly
                        true, // includeClassOrigin
                        new String[0]);
            } catch (WBEMException we) {
            }

            if (null != instReference1) {
                String pnReference2 = getReference2PropertyName();
                CIMObjectPath opReference2
                        = ((null != opObjectName.getKey(pnReference2)) ? (CIMObjectPath) opObjectName.getKey(pnReference2).getValue() : (null));
                CIMInstance instReference2 = null;

                try {
                    instReference2
                            = getReference2Instrumentation().getInstance(
                            opReference2,
                            false, // localOnly
                            true, // includeClassOrigin
                            null);
                } catch (WBEMException we) {
                }

                if (null != instReference2) {
                    // The instance is built from the fetched objects' own paths rather than from
                    // the request's key values, so SpaceConsumed is computed from the pool path
                    // that the pool instrumentation returned.
                    CIMInstance instReturn
                            = generateInstance(
                            opObjectName,
                            localOnly,
                            includeClassOrigin,
                            propertyList,
                            instReference1.getObjectPath(),
                            instReference2.getObjectPath()
                    );

                    // propertyList is applied again here, after generateInstance has already
                    // applied it.
                    return instReturn.filterProperties(propertyList);
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
        }

        // Reached only when one of the two sides was not found.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    /**
     * Returns the association instances or paths that reference objectName. It follows the same
     * role check and ConsistsOf rule as assocEnumerate but has no resultRole, and it uses the same
     * completion and error handling.
     */
    @Override
    public void refEnumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath assocName,
            CIMObjectPath objectName,
            String role,
            boolean includeClassOrigin,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath) throws WBEMException {
        try {
            if ((null != assocName) &&
                    "HITACHI_AllocatedFromStoragePoolPrimordial".equalsIgnoreCase(assocName.getObjectName())) {
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                        && ((null == role) ? true : role.equalsIgnoreCase(getReference1PropertyName()))) {
                    CIMInstance instStoragePoolPrimordial = null;

                    // The primordial is fetched with an empty property list because only its path
                    // is used afterwards.
                    try {
                        instStoragePoolPrimordial
                                = getReference1Instrumentation().getInstance(
                                objectName,
                                false,
                                false,
                                new String[0]);
                    } catch (WBEMException we) {
                    }
                    if (null != instStoragePoolPrimordial) {
                        CIMObjectPath opStoragePool = new CIMObjectPath(
                                objectName.getScheme(),
                                objectName.getHost(),
                                objectName.getPort(),
                                objectName.getNamespace(),
                                getReference2ClassName(),
                                new CIMProperty[]{
                                        objectName.getKey("InstanceID")
                                }
                        );
                        CustomCloseableIterator<CIMInstance> iterStoragePool
                                = new CustomCloseableIterator<CIMInstance>();

                        getReference2Instrumentation().enumerate(
                                iterStoragePool,
                                opStoragePool,
                                false,// localOnly
                                false,// includeClassOrigin
                                null,
                                null,
                                null,
                                false,// continueOnError
                                false,// isObjectPath
                                null,// expectedValues
                                null); // refInfo

                        while (iterStoragePool.hasNext()) {
                            CIMInstance instStoragePool = iterStoragePool.next();

                            if (ProviderConstants.UINT16_ONE.equals(instStoragePool.getPropertyValue("ConsistsOf"))) {
                                if (isObjectPath) {
                                    // Each kept pool yields one association that pairs the
                                    // primordial's path with the pool's path.
                                    iter.add(generateObjectPath(
                                            objectName,
                                            instStoragePoolPrimordial.getObjectPath(),
                                            instStoragePool.getObjectPath()));
                                } else {
                                    iter.add(generateInstance(
                                            objectName, false, includeClassOrigin, propertyList,
                                            instStoragePoolPrimordial.getObjectPath(), instStoragePool.getObjectPath()));
                                }
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                        && ((null == role) ? true : role.equalsIgnoreCase(getReference2PropertyName()))) {
                    CIMInstance instStoragePool = null;

                    try {
                        instStoragePool
                                = getReference2Instrumentation().getInstance(
                                objectName,
                                false,
                                false,
                                null);
                    } catch (WBEMException we) {
                    }
                    // A pool that is missing or whose ConsistsOf is not UINT16_ONE yields no
                    // reference, and the iterator still completes normally.
                    if ((null != instStoragePool) && (ProviderConstants.UINT16_ONE.equals(instStoragePool.getPropertyValue("ConsistsOf")))) {
                        // Here the device is resolved from the requested path's InstanceID, not
                        // from the fetched pool's path as in assocEnumerate, and the primordial
                        // path is generated from that device.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");

                        if (isObjectPath) {
                            iter.add(generateObjectPath(
                                    objectName,
                                    getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()),
                                    instStoragePool.getObjectPath()));
                        } else {
                            iter.add(generateInstance(
                                    objectName, false, includeClassOrigin, propertyList,
                                    getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()),
                                    instStoragePool.getObjectPath()));
                        }
                    }
                }
            }

            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        } catch (Throwable t) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);

            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
    }
}
