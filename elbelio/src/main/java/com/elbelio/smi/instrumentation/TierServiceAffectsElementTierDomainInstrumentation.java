/*
 * Serves the CIM association that links a TierService, in the AffectingElement role, to the
 * TierDomains of the same storage system, in the AffectedElement role. The constructor binds each
 * end to the instrumentation object returned by getInstrumentationInstance for its class, and the
 * query methods reach them through getReference1Instrumentation and getReference2Instrumentation.
 * assocEnumerate returns the object at the far end, refEnumerate returns association paths or
 * instances, enumerate walks every mapped device, and getInstance checks one association path.
 * Each method given an iterator either completes it with done(), or hands it to a TierDomain
 * enumerate call that does, or on failure stores the exception in it and closes it before
 * rethrowing.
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

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * <p>
 * <em>Project:</em> SMI-S 
 * </p>
 * <p>
 * <em>Description:</em> This class is the instrumentation object for the
 * HITACHI_TierServiceAffectsElementTierDomain class in the repository. This class
 * instantiates an association relationship between a TierService and a
 * TierDomain.
 * </p>
 */
public final class TierServiceAffectsElementTierDomainInstrumentation extends
        BaseAssocInstrumentation
{
    /** [See superclass methods for documentation] */
    protected TierServiceAffectsElementTierDomainInstrumentation() {
        // The argument order fixes which end is reference 1 (TierService, AffectingElement) and
        // which is reference 2 (TierDomain, AffectedElement); the methods below rely on that
        // numbering for their role checks and lookups, so swapping the two groups would swap every
        // branch.
        super("HITACHI_TierServiceAffectsElementTierDomain",
              "HITACHI_TierService", "AffectingElement",
              BaseInstrumentation.getInstrumentationInstance(
                      "com.elbelio.smi.instrumentation.TierServiceInstrumentation"),
              "HITACHI_TierDomain", "AffectedElement",
              BaseInstrumentation.getInstrumentationInstance(
                      "com.elbelio.smi.instrumentation.TierDomainInstrumentation"));
    }


    /** [See superclass methods for documentation] */
    public void assocEnumerate (CustomCloseableIterator<?>   iter,              CIMObjectPath        assocName,
                                CIMObjectPath        objectName,            String               resultClass,
                                String               role,                  String               resultRole,
                                boolean              includeClassOrigin,    String[]             propertyList,
                                String               filterQueryLanguage,   String               filterQuery,
                                boolean              continueOnError,       boolean              isObjectPath)
        throws WBEMException
    {
        // Returns the objects associated with objectName: from a TierService it yields that
        // system's TierDomains, and from a TierDomain it yields the one TierService of its device.
        // A request naming another association, another source class, a role or resultRole that
        // does not fit the source's end, or a source that no longer exists adds nothing and just
        // completes iter. A null objectName fails in getObjectName and is reported as
        // CIM_ERR_FAILED.
        try {
            // Stays true unless the work is delegated to a TierDomain enumerate call, which
            // completes iter itself, so the final done() below is skipped only on that path.
            boolean needToCloseIter = true;

            if (null != assocName &&
                    "HITACHI_TierServiceAffectsElementTierDomain".equalsIgnoreCase(assocName.getObjectName())) {
                // by algorithm, callable with either reference object path
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                        (null == role || role.equalsIgnoreCase("AffectingElement")) &&
                        (null == resultRole || resultRole.equalsIgnoreCase("AffectedElement"))) {
                    // Checking existence first means a stale TierService path yields an empty
                    // result instead of the domains of its system.
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        // The device is found from the TierService's SystemName key; the
                        // TierDomain branch below looks it up from the Name key instead.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                                      "SystemName");

                        // known key(s) -- filter the actual search
                        Hashtable<String,Object> depSearchProps = new Hashtable<String,Object>();
                        // The storage system name goes in as an expected SystemName value, so the
                        // TierDomain enumerate is limited to this device's system rather than
                        // every system.
                        depSearchProps.put("SystemName", device.getStorageSystemName());

                        // The TierService path is passed as op and refInfo is null, so the
                        // TierDomain instrumentation writes TierDomain paths or instances, chosen
                        // by isObjectPath, directly into the caller's iter.
                        getReference2Instrumentation().enumerate(iter,              objectName,         false,
                                                                 includeClassOrigin,  propertyList,       filterQueryLanguage,
                                                                 filterQuery,         continueOnError,    isObjectPath,
                                                                 depSearchProps,      null);

                        // iter is closed by the enumerate() called above
                        needToCloseIter = false;
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                        (null == role || role.equalsIgnoreCase("AffectedElement")) &&
                        (null == resultRole || resultRole.equalsIgnoreCase("AffectingElement")) &&
                        getReference2Instrumentation().instanceExists(objectName)) {
                    // Each device yields a single TierService path from its RMI object, so the far
                    // end is generated here rather than enumerated.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                                  "Name");

                    // isObjectPath picks a bare path or a full instance with includeClassOrigin
                    // and propertyList applied; localOnly is always passed as false.
                    if (isObjectPath) {
                        iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                    }
                    else {
                        iter.add(getReference1Instrumentation().generateInstance(objectName, false,
                                                                         includeClassOrigin, propertyList,
                                                                         device.getRMIObject()));
                    }
                }
            }

            // nothing should make it here except on completion
            if (null != iter && needToCloseIter) {
                // Completing iter here also covers every no-match case, so such requests end with
                // an empty, finished result.
                iter.done();
            }

        }
        catch (WBEMException we) {
            // A WBEMException keeps its own status code; iter receives the same exception before
            // closing so its consumer sees the failure.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        catch (Throwable th) {
            // Any other failure, such as a NullPointerException from a missing path or key, is
            // wrapped as CIM_ERR_FAILED with the original kept as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
    }


    /** [See superclass methods for documentation] */
    public void enumerate (CustomCloseableIterator<?>        iter,              CIMObjectPath             op,
                           boolean                   localOnly,         boolean                   includeClassOrigin,
                           String[]                  propertyList,      String                    filterQueryLanguage,
                           String                    filterQuery,       boolean                   continueOnError,
                           boolean                   isObjectPath,      Hashtable<String,Object>  expectedValues,
                           ReferenceInfo             refInfo)
        throws WBEMException
    {
        // Lists every instance of the association by walking all mapped devices: for each one the
        // TierService path is generated and the TierDomain instrumentation is asked for that
        // system's domains, tagged with a ReferenceInfo for this association. Results land in one
        // sub-iterator per device, which processMultipleIterators then merges into iter.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        // Sized to the device count because exactly one sub-iterator is added per device.
        List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());

        try {
            for (RMIObjectMapping device : devices) {
                CustomCloseableIterator<?> deviceIter;
                // The sub-iterator's element type follows the same isObjectPath/refInfo decision
                // later given to processMultipleIterators, so both agree on whether paths or
                // instances flow through.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                }
                else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);

                // The TierService end comes from the device's RMI object, with op as the base
                // path.
                CIMObjectPath opTierService = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                // keyless TierDomain path; the TierDomains are narrowed down by the
                // search properties passed to enumerate() below
                CIMObjectPath opTierDomain = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                        op.getNamespace(), "HITACHI_TierDomain", null,
                        op.getXmlSchemaName());

                // newRefInfo pairs opTierService with each TierDomain found and carries the
                // caller's localOnly, includeClassOrigin, propertyList and isObjectPath, because
                // the inner call itself asks only for names with an empty property list. In the
                // pattern shown by the capabilities enumerate below, a non-null refInfo sends each
                // found path to refInfo.addReference instead of iter.add.
                ReferenceInfo newRefInfo = new ReferenceInfo(opTierService,
                                                             null,
                                                             "AffectingElement",
                                                             "AffectedElement",
                                                             localOnly,
                                                             includeClassOrigin,
                                                             propertyList,
                                                             isObjectPath,
                                                             this);

                // enumerate the TierDomains whose Name matches this device's StorageSystemName
                Hashtable<String,Object> depSearchProps = new Hashtable<String,Object>();
                // Unlike assocEnumerate and refEnumerate, which match TierDomains by SystemName,
                // this search matches the Name property against the device's storage system name.
                depSearchProps.put("Name", device.getStorageSystemName());
                getReference2Instrumentation().enumerate(deviceIter,         opTierDomain,       false,
                                                         true /* get key & non-key properties */, new String[] {},
                                                         null /* no filter */,                   null /* no filter */,
                                                         continueOnError,    true /* return instance names */, depSearchProps,
                                                         newRefInfo);
            }

            // Merging runs only after every device has been queued; with no devices the loop adds
            // nothing and iterList stays empty.
            ProviderLibs.processMultipleIterators(iter, iterList,
                                          ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        }
        catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        finally {
            // Completes iter on the success path; after a failure the catch blocks have already
            // closed it, so done() is skipped.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }


    /** [See superclass methods for documentation] */
    public CIMInstance getInstance (CIMObjectPath op,              boolean  localOnly,
                                    boolean   includeClassOrigin,  String[] propertyList)
    throws WBEMException
    {
        // Confirms one association path by reading both reference keys, which must hold
        // CIMObjectPath values; any other value type throws ClassCastException and surfaces as
        // CIM_ERR_FAILED. The pair is accepted only when the TierService's storage system name
        // equals, case-sensitively, the string getAllButEndString extracts from the TierDomain's
        // Name, and the TierDomain still exists.
        try {
            String cpnTierService = getReference1PropertyName();
            CIMObjectPath opTierService = (null != op.getKey(cpnTierService))
                    ? (CIMObjectPath)op.getKey(cpnTierService).getValue() : null;
            String cpnTierDomain = getReference2PropertyName();
            CIMObjectPath opTierDomain = (null != op.getKey(cpnTierDomain))
                    ? (CIMObjectPath)op.getKey(cpnTierDomain).getValue() : null;

            // If either reference key is absent, control falls through to CIM_ERR_NOT_FOUND.
            if (null != opTierDomain && null != opTierService) {
                // 1. get device SystemName from path
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opTierService,
                                                                              "SystemName");
                String systemNameTierService = device.getStorageSystemName();

                // 2. compare against the system part of the TierDomain Name
                String nameTierDomain = (opTierDomain.getKey("Name") != null &&
                        opTierDomain.getKey("Name").getValue() != null) ?
                        (String)opTierDomain.getKey("Name").getValue() : null;

                // A missing or null Name leaves this null, which fails the test below and so also
                // ends in CIM_ERR_NOT_FOUND.
                String systemNameTierDomain = (null != nameTierDomain) ?
                        ProviderLibs.getAllButEndString(nameTierDomain,
                                                  ProviderConstants.ID_SEPERATOR_AS_CHAR) : null;

                if (null != systemNameTierService && null != systemNameTierDomain &&
                        systemNameTierService.equals(systemNameTierDomain) &&
                        getReference2Instrumentation().instanceExists(opTierDomain)) {
                    // The instance is built from op and the two reference paths read from its
                    // keys.
                    return generateInstance(op, localOnly, includeClassOrigin, propertyList, opTierService, opTierDomain);
                }
            }

            // didn't find anything so respond appropriately:
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        }
        catch (WBEMException we) {
            // Rethrowing here stops the NOT_FOUND above from being rewrapped as CIM_ERR_FAILED by
            // the catch below.
            throw we;
        }
        catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }


    /** [See superclass methods for documentation] */
    public void refEnumerate (CustomCloseableIterator<?>  iter,              CIMObjectPath        assocName,
                              CIMObjectPath       objectName,            String               role,
                              boolean             includeClassOrigin,    String[]             propertyList,
                              String              filterQueryLanguage,   String               filterQuery,
                              boolean             continueOnError,       boolean              isObjectPath)
        throws WBEMException
    {
        // Returns the association itself for objectName: from a TierService, one reference per
        // TierDomain of its system, produced by the TierDomain enumerate through a ReferenceInfo;
        // from a TierDomain, the single reference to its device's TierService. There is no
        // resultRole here, and the source class is matched by literal class name rather than
        // through getReference1ClassName.
        try {
            boolean needToCloseIter = true;

            if (null != assocName &&
                    "HITACHI_TierServiceAffectsElementTierDomain".equalsIgnoreCase(assocName.getObjectName())) {
                // by algorithm, callable with either reference object path
                if (objectName.getObjectName().equalsIgnoreCase("HITACHI_TierService") &&
                        (null == role || role.equalsIgnoreCase("AffectingElement")) &&
                        getReference1Instrumentation().instanceExists(objectName)) {
                    // keyless TierDomain path; the TierDomains are narrowed down by the
                    // search properties passed to enumerate() below
                    CIMObjectPath opTierDomain = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                            objectName.getNamespace(), "HITACHI_TierDomain", null,
                            objectName.getXmlSchemaName());
                    // opTierService is a new path built from objectName's parts and keys; it
                    // becomes the AffectingElement value held by newRefInfo.
                    CIMObjectPath opTierService = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                            objectName.getNamespace(), objectName.getObjectName(),
                            objectName.getKeys(), objectName.getXmlSchemaName());

                    // localOnly is fixed to false since refEnumerate takes no localOnly argument.
                    ReferenceInfo newRefInfo = new ReferenceInfo(opTierService,
                                                                 null,
                                                                 "AffectingElement",
                                                                 "AffectedElement",
                                                                 false,
                                                                 includeClassOrigin,
                                                                 propertyList,
                                                                 isObjectPath,
                                                                 this);

                    // 1. get device SystemName
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                                  "SystemName");
                    // 2. enumerate the HITACHI_TierDomains of that system
                    Hashtable<String,Object> depSearchProps = new Hashtable<String,Object>();
                    // TierDomains are narrowed by SystemName here, the same key assocEnumerate
                    // uses.
                    depSearchProps.put("SystemName", device.getStorageSystemName());
                    // Names with an empty property list are enough because each TierDomain path
                    // only feeds a reference; the caller's output options travel in newRefInfo.
                    getReference2Instrumentation().enumerate(iter,               opTierDomain,       false,
                                                             true /* get key & non-key properties */, new String[] {},
                                                             null /* no filter */,                   null /* no filter */,
                                                             continueOnError,    true /* return instance names */, depSearchProps,
                                                             newRefInfo);

                    // iter is closed by the enumerate() called above
                    needToCloseIter = false;
                }
                else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_TierDomain") &&
                        (null == role || role.equalsIgnoreCase("AffectedElement")) &&
                        getReference2Instrumentation().instanceExists(objectName)) {
                    // The device is read from the TierDomain's Name key, and the TierService of
                    // that device is generated from its RMI object, not enumerated.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                                  "Name");
                    CIMObjectPath opTierService = getReference1Instrumentation().generateObjectPath(objectName,
                                                                                            device.getRMIObject());
                    CIMObjectPath opTierDomain = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                            objectName.getNamespace(), objectName.getObjectName(),
                            objectName.getKeys(), objectName.getXmlSchemaName());

                    // These are this association's own generateObjectPath and generateInstance,
                    // taking both reference paths, so the result is a reference rather than the
                    // TierService itself.
                    if (isObjectPath) {
                        iter.add(generateObjectPath(objectName, opTierService, opTierDomain));
                    }
                    else {
                        iter.add(generateInstance(objectName, false, includeClassOrigin,
                                                  propertyList, opTierService, opTierDomain));
                    }
                }
            }

            // nothing should make it here except on completion
            if (null != iter && needToCloseIter) {
                // No-match requests still end here with an empty, completed iter.
                iter.done();
            }
        }
        catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
    }
}
