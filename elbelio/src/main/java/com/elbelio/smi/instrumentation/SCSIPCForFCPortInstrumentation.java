/*
 * Serves the HITACHI_SCSIPCForFCPort association between SCSI protocol controllers (reference 1,
 * Antecedent) and FC ports (reference 2, Dependent) by delegating to the two endpoint
 * instrumentations. A controller and a port are matched on a shared port ID: from a controller it
 * comes from its DeviceID key, and from a port it is the PortNumber property. Both lookups also
 * pass the SystemName key of the starting path as an expected value. enumerate pairs each port
 * that has a PortNumber with its controllers, while assocEnumerate and refEnumerate start from one
 * endpoint and hand the caller's iterator to the other endpoint's enumerate. Each public method
 * either leaves finishing the iterator to that delegate or calls done itself, and on failure
 * records the exception on the iterator and closes it before rethrowing.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Association HITACHI_SCSIPCForFCPort between HITACHI_SCSIProtocolController
 * (Antecedent) and HITACHI_FCPort (Dependent).
 */
public class SCSIPCForFCPortInstrumentation extends BaseAssocInstrumentation {

    /**
     * Constructor.
     */
    protected SCSIPCForFCPortInstrumentation() {
        super("HITACHI_SCSIPCForFCPort",
              "HITACHI_SCSIProtocolController", "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"), // $NON-NLS
              "HITACHI_FCPort", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortInstrumentation")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#assocEnumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String, java.lang.String, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, boolean)
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter
            , CIMObjectPath assocName
            , CIMObjectPath objectName
            , String resultClass
            , String role
            , String resultRole
            , boolean includeClassOrigin
            , String[] propertyList
            , String filterQueryLanguage
            , String filterQuery
            , boolean continueOnError
            , boolean isObjectPath
            , boolean shouldTestInst) throws WBEMException {
        // Every outcome must finish the iterator exactly once. A delegate may finish it, this
        // method may call done, or the catch blocks may mark it failed and close it. A consumer
        // reading the iterator depends on one of these happening.
        try {
            // This stays true until a branch hands the iterator to another instrumentation's
            // enumerate. Otherwise this method must mark the iterator done itself.
            boolean needToCloseIter = true;
            // Class and role names come from the base class, which the constructor configured, so
            // the role checks below compare against "Antecedent" and "Dependent".
            String cnSCSIPC = getReference1ClassName();
            String cnFCPort = getReference2ClassName();
            String pnSCSIPC = getReference1PropertyName();
            String pnFCPort = getReference2PropertyName();
            // A null association name or any other association falls through every branch, so the
            // caller gets an empty, completed iterator rather than an error.
            if (null != assocName && "HITACHI_SCSIPCForFCPort".equalsIgnoreCase(assocName.getObjectName())) {
                // Role and resultRole are compared case-insensitively, and null matches either
                // role. For example, a controller path with role "antecedent" and resultRole null
                // takes this branch. A controller path with role "Dependent" matches neither
                // branch and yields nothing.
                if (objectName.getObjectName().equalsIgnoreCase(cnSCSIPC)
                        && (null == role || role.equalsIgnoreCase(pnSCSIPC))
                        && (null == resultRole || resultRole.equalsIgnoreCase(pnFCPort))) {
                    // the object name is a SCSIPC
                    if (shouldTestInst && getReference1Instrumentation().instanceExists(objectName)) {
                        // When shouldTestInst is false, or the controller does not exist, nothing
                        // is enumerated from the controller side. The iterator is then simply
                        // completed at the end.
                        CIMProperty<?> propDeviceID = objectName.getKey("DeviceID");
                        if (null != propDeviceID) {
                            // The port ID is whatever ProviderLibs.getAllButEndString returns for
                            // the DeviceID string and the ID separator character. A non-String
                            // DeviceID value throws ClassCastException here, which the Throwable
                            // handler reports as CIM_ERR_FAILED.
                            String portID = ProviderLibs.getAllButEndString((String)propDeviceID.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            // An empty port ID means the controller cannot be tied to a port, so
                            // no delegation happens and the iterator is completed empty.
                            if (portID.length() > 0) {
                                // These hold SystemName from the controller's path. Hashtable
                                // rejects null values, so a path without a SystemName key ends in
                                // NullPointerException and a CIM_ERR_FAILED result.
                                Hashtable<String, Object> FCPortSearchProps = getReference2SearchProperties(objectName);
                                // jump to the FCports
                                FCPortSearchProps.put("PortID", portID);
                                // The port path reuses the controller path's scheme, host,
                                // namespace and keys, changing only the class name. The FCPort
                                // side then filters on the expected values in FCPortSearchProps.
                                CIMObjectPath opFCPort = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                        objectName.getNamespace(), cnFCPort, objectName.getKeys(), objectName.getXmlSchemaName());
                                // The caller's iterator, property list, filter and isObjectPath
                                // flag go straight to the port enumeration, so its results are
                                // ports matching the expected values rather than association
                                // instances.
                                getReference2Instrumentation().enumerate(iter, opFCPort, //object path
                                                                     false, //localOnly, 
                                                                     includeClassOrigin,
                                                                     propertyList, //propertyList, 
                                                                     filterQueryLanguage,
                                                                     filterQuery, //filterQuery,
                                                                     continueOnError,
                                                                     isObjectPath,
                                                                     FCPortSearchProps,
                                                                     null);
                                // the iter was passed in and will be closed by the recursive call
                                needToCloseIter = false;
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(cnFCPort)
                        && (null == role || role.equalsIgnoreCase(pnFCPort))
                        && (null == resultRole || resultRole.equalsIgnoreCase(pnSCSIPC))) {
                    // the object name is a FCPort
                    if (shouldTestInst) {
                        // If getInstance throws a WBEMException, that exception is swallowed and
                        // instFCPort stays null. A missing port therefore yields an empty,
                        // completed result instead of an error.
                        CIMInstance instFCPort = null;
                        try {
                            instFCPort = getReference2Instrumentation().getInstance(objectName, false, false, null);
                        } catch (WBEMException we) {
                            //if the object doesn't exist
                        }
                        if (null != instFCPort) {
                            // PortNumber must be an UnsignedInteger16, and any other type fails
                            // the cast. A null PortNumber skips delegation, so the iterator is
                            // completed empty.
                            UnsignedInteger16 portID = (UnsignedInteger16)instFCPort.getPropertyValue("PortNumber");
                            if (null != portID) {
                                // The expected values carry ElementName, set from the port path's
                                // SystemName, plus PortID. For example, a port with SystemName
                                // "S1" and PortNumber 3 looks for controllers with ElementName
                                // "S1" and PortID "3".
                                Hashtable<String, Object> SCSIPCSearchProps = getReference1SearchProperties(objectName);
                                // jump to the scsi pcs
                                SCSIPCSearchProps.put("PortID", String.valueOf(portID.intValue()));
                                // The controller path keeps the port path's keys with only the
                                // class name swapped. Matching relies on the expected values
                                // rather than on these keys.
                                CIMObjectPath opSCSIPC = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
                                        cnSCSIPC, objectName.getKeys(), objectName.getXmlSchemaName());
                                // This is the mirror of the controller-side jump. The caller's
                                // iterator receives controller results filtered by
                                // SCSIPCSearchProps.
                                getReference1Instrumentation().enumerate(iter, opSCSIPC, //object path
                                                                     false, //localOnly, 
                                                                     includeClassOrigin,
                                                                     propertyList, //propertyList, 
                                                                     filterQueryLanguage,
                                                                     filterQuery, //filterQuery,
                                                                     continueOnError,
                                                                     isObjectPath,
                                                                     SCSIPCSearchProps, //expectedValues,
                                                                     null);
                                // the iter was passed in and will be closed by the recursive call
                                needToCloseIter = false;
                            } 
                        }
                    }
                }
            }
            // This covers every path that did not delegate, such as a wrong association, failed
            // role checks, a missing instance or an empty port ID. Calling done tells the consumer
            // the result is complete and empty.
            if (null != iter && needToCloseIter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // A WBEMException keeps its original status. It is recorded on the iterator so the
            // consumer sees the failure, and it is still rethrown to this method's caller.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other failure, including ClassCastException or NullPointerException from the
            // steps above, is wrapped as CIM_ERR_FAILED. The wrapper uses the throwable's toString
            // as its message and keeps the throwable as its cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Enumerates the associations by pairing each FC port with the SCSI
     * protocol controllers on that port.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter
            , CIMObjectPath objectName
            , boolean localOnly
            , boolean includeClassOrigin
            , String[] propertyList
            , String filterQueryLanguage
            , String filterQuery
            , boolean continueOnError
            , boolean isObjectPath
            , java.util.Hashtable<String, Object> expectedValues
            , ReferenceInfo refInfo)
            throws WBEMException {
        // This builds the whole association set as a nested loop. One port enumeration runs first,
        // then one controller enumeration for each port that has a PortNumber. The cost therefore
        // grows with the number of ports.
        try {
            // enumerate the ports
            CustomCloseableIterator<CIMInstance> iterFCPorts = new CustomCloseableIterator<CIMInstance>();
            // The port path takes scheme, host, namespace and keys from the association path and
            // only switches the class to the FC port class.
            CIMObjectPath opFCPort = new CIMObjectPath(objectName.getScheme(), 
                                                       objectName.getHost(), 
                                                       objectName.getPort(),
                                                       objectName.getNamespace(), 
                                                       getReference2ClassName(), 
                                                       objectName.getKeys(), 
                                                       objectName.getXmlSchemaName());
            // isObjectPath is forced to false so that full instances are returned, because
            // PortNumber is read from each instance below. No expected values are passed, so every
            // port visible under this path is enumerated.
            getReference2Instrumentation().enumerate(iterFCPorts, opFCPort, //object path
                                                 false, //localOnly, 
                                                 includeClassOrigin,
                                                 propertyList, //propertyList, 
                                                 filterQueryLanguage,
                                                 filterQuery, //filterQuery,
                                                 continueOnError,
                                                 false, //isObjectPath),
                                                 null,
                                                 null);

            // enumerate the scsi pcs
            CIMObjectPath opSCSIPC = new CIMObjectPath(objectName.getScheme(), 
                                                       objectName.getHost(), 
                                                       objectName.getPort(),
                                                       objectName.getNamespace(), 
                                                       getReference1ClassName(), 
                                                       objectName.getKeys(), 
                                                       objectName.getXmlSchemaName());
            // enumerate the FCPorts
            while (iterFCPorts.hasNext()) {
                // Ports are taken from the private iterator filled above, not from the caller's
                // iterator.
                CIMInstance instFCPort = iterFCPorts.next();
                // A port with a null PortNumber cannot be matched to controllers and is skipped. A
                // value that is not an UnsignedInteger16 fails the cast and aborts the whole
                // enumeration.
                UnsignedInteger16 portID = (UnsignedInteger16)instFCPort.getPropertyValue("PortNumber");
                if (null == portID) continue;
                // The controller search is keyed on the port's own path. Its SystemName becomes
                // the expected ElementName, and PortNumber becomes the PortID string, so
                // PortNumber 12 is expected as "12".
                Hashtable<String, Object> expValues = this.getReference1SearchProperties(instFCPort.getObjectPath());
                expValues.put("PortID", String.valueOf(portID.intValue()));
                // enumerate the SCSI PCs
                CustomCloseableIterator<CIMObjectPath> iterSCSIPC = new CustomCloseableIterator<CIMObjectPath>();
                // Only controller object paths are needed to build association references, so the
                // search asks for paths, with no properties and no filter. The caller's filter
                // applies only to the port enumeration.
                getReference1Instrumentation().enumerate(iterSCSIPC, opSCSIPC, //object path 
                                                     false, //localOnly, 
                                                     true, //includeClassOrigin,
                                                     new String[0], //propertyList, 
                                                     null, //filterQueryLanguage,
                                                     null, //filterQuery,
                                                     continueOnError,
                                                     true, //isObjectPath),
                                                     expValues, //expectedValues,
                                                     null); //refInfo);
                // Each controller path found is paired with the current port. A port with no
                // matching controllers contributes nothing.
                while (iterSCSIPC.hasNext()) {
                    // The caller's isObjectPath decides whether association paths or full
                    // association instances go into the caller's iterator.
                    if (isObjectPath) {
                        // The association path is built from the controller path (Antecedent) and
                        // the port's object path (Dependent), using the scheme taken from
                        // objectName.
                        iter.add(this.generateObjectPath(objectName, //the scheme
                                                         iterSCSIPC.next(), //the SCSIPC
                                                         instFCPort.getObjectPath())); //the Port
                    } else {
                        // The association instance is generated with the caller's localOnly,
                        // includeClassOrigin and property list, plus the controller and port
                        // references.
                        CIMInstance instAssoc = this.generateInstance(objectName, //the scheme
                                                                      localOnly, //localOnly
                                                                      includeClassOrigin, //include class origins?
                                                                      propertyList, //the properties
                                                                      iterSCSIPC.next(), //the SCSI PC
                                                                      instFCPort.getObjectPath()); //the Port
                        // A null from generateInstance drops that pair without failing the
                        // enumeration.
                        if (null != instAssoc) {
                            // The result is filtered again by propertyList before being added, so
                            // the caller sees only the requested properties.
                            iter.add(instAssoc.filterProperties(propertyList));
                        }
                    }
                }
            }
            // Unlike the delegating methods, this one always finishes the caller's iterator
            // itself, because the iterator is only ever filled directly here.
            if (null != iter) iter.done();
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Failure handling matches assocEnumerate: the caller's iterator is marked failed and
            // closed. The private iterators created above are not touched here.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getAdditionalProperties()
     */
    @Override
    public CIMProperty<?>[] getAdditionalProperties() {
        // the only additional property is the AccessPriority
        return new CIMProperty[] { new CIMProperty<UnsignedInteger16>("AccessPriority", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false) };
    }

    /**
     * This gives the expected values for a controller search. ElementName is taken from the
     * SystemName key of the given path, which may be a controller or a port path. A null path or a
     * missing SystemName gives a null value, which Hashtable rejects with NullPointerException.
     * Callers add PortID to the returned table.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String name = (null != objectName && null != objectName.getKey("SystemName"))
                        ? (String)objectName.getKey("SystemName").getValue()
                        : null;
        hTable.put("ElementName", name);
        return hTable;
    }
    
    /**
     * This gives the expected values for a port search: SystemName copied from the given path. The
     * same null behaviour applies, since Hashtable does not accept null values. Callers add PortID
     * to the returned table.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String sysName = (null != objectName && null != objectName.getKey("SystemName"))
                        ? (String)objectName.getKey("SystemName").getValue()
                        : null;
        // FC ports are looked up by the system name of the given path
        hTable.put("SystemName", sysName);
        return hTable;
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#refEnumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean)
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter
            , CIMObjectPath assocName
            , CIMObjectPath objectName
            , String role
            , boolean includeClassOrigin
            , String[] propertyList
            , String filterQueryLanguage
            , String filterQuery
            , boolean continueOnError
            , boolean isObjectPath) throws WBEMException {
        // Unlike assocEnumerate, this has no resultRole or shouldTestInst. The other endpoint is
        // implied by the role, and the starting instance is always checked or fetched. Results are
        // built by the delegate using the ReferenceInfo passed to it.
        try {
            boolean needToCloseIter = true;
            String cnSCSIPC = getReference1ClassName();
            String cnFCPort = getReference2ClassName();
            String pnSCSIPC = getReference1PropertyName();
            String pnFCPort = getReference2PropertyName();
            // A missing or different association name leaves the iterator to be completed empty at
            // the end.
            if (null != assocName && "HITACHI_SCSIPCForFCPort".equalsIgnoreCase(assocName.getObjectName())) {
                // Only the role is checked. Null matches either endpoint, with the controller
                // class tried first, then the port class.
                if (objectName.getObjectName().equalsIgnoreCase(cnSCSIPC)
                        && (null == role || role.equalsIgnoreCase(pnSCSIPC))) {
                    // the object name is a SCSIPC
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        CIMProperty<?> propDeviceID = objectName.getKey("DeviceID");
                        if (null != propDeviceID) {
                            String portID = ProviderLibs.getAllButEndString((String)propDeviceID.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            if (portID.length() > 0) {
                                // As in assocEnumerate, the ports are found by SystemName plus the
                                // PortID derived from the controller's DeviceID.
                                Hashtable<String, Object> FCPortSearchProps = getReference2SearchProperties(objectName);
                                // jump to the FCports
                                FCPortSearchProps.put("PortID", portID);
                                // This copies the controller path unchanged, so the ReferenceInfo
                                // holds the exact fixed endpoint of each reference.
                                CIMObjectPath opSCSIPC = new CIMObjectPath(objectName.getScheme(),
                                                                             objectName.getHost(),
                                                                             objectName.getPort(),
                                                                             objectName.getNamespace(),
                                                                             objectName.getObjectName(),
                                                                             objectName.getKeys(),
                                                                             objectName.getXmlSchemaName());
                                // The port path carries no keys, so the port enumeration selects
                                // ports only through FCPortSearchProps.
                                CIMObjectPath opFCPort = new CIMObjectPath(objectName.getScheme(),
                                                                 objectName.getHost(),
                                                                 objectName.getPort(),
                                                                 objectName.getNamespace(),
                                                                 cnFCPort,
                                                                 null, //no keys
                                                                 objectName.getXmlSchemaName());
                                // The controller is given as the fixed Antecedent, the Dependent
                                // slot is left null, both role names are passed, and this
                                // instrumentation is passed along with the caller's property list
                                // and isObjectPath flag.
                                ReferenceInfo refInfo = new ReferenceInfo(opSCSIPC,
                                                null,
                                                pnSCSIPC,
                                                pnFCPort,
                                                false, //binary resultClass,
                                                includeClassOrigin,
                                                propertyList,
                                                isObjectPath,
                                                this);
                                // The port enumeration is asked for paths only, with no filter.
                                // The caller's iterator and the refInfo are handed over, so the
                                // port side produces the reference results and finishes the
                                // iterator.
                                getReference2Instrumentation().enumerate(iter, opFCPort, //object path
                                                                     false, //localOnly, 
                                                                     true, //includeClassOrigin,
                                                                     new String[0], //propertyList, 
                                                                     null, //filterQueryLanguage,
                                                                     null, //filterQuery,
                                                                     continueOnError,
                                                                     true, //isObjectPath),
                                                                     FCPortSearchProps, //expectedValues,
                                                                     refInfo);
                                // the iter was passed in and will be closed by the recursive call
                                needToCloseIter = false;
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(cnFCPort)
                        && (null == role || role.equalsIgnoreCase(pnFCPort))) {
                    // the object name is a FCPort
                    CIMInstance instFCPort = null;
                    // A lookup failure is swallowed, so an unknown port gives an empty, completed
                    // result.
                    try {
                        instFCPort = getReference2Instrumentation().getInstance(objectName, false, false, null);
                    } catch (WBEMException we) {
                        //if the object doesn't exist
                    }
                    // A null PortNumber also ends with no delegation and an empty result.
                    if (null != instFCPort) {
                        UnsignedInteger16 portID = (UnsignedInteger16)instFCPort.getPropertyValue("PortNumber");
                        if (null != portID) {
                            Hashtable<String, Object> SCSIPCSearchProps = getReference1SearchProperties(objectName);
                            // jump to the scsi pcs
                            SCSIPCSearchProps.put("PortID", String.valueOf(portID.intValue()));
                            // The controller path has no keys. Controllers are selected only by
                            // ElementName (the port path's SystemName) and PortID.
                            CIMObjectPath opSCSIPC = new CIMObjectPath(objectName.getScheme(),
                                                             objectName.getHost(),
                                                             objectName.getPort(),
                                                             objectName.getNamespace(),
                                                             cnSCSIPC,
                                                             null, //no keys
                                                             objectName.getXmlSchemaName());
                            // This is an unchanged copy of the starting port path, used as the
                            // fixed Dependent end in the ReferenceInfo.
                            CIMObjectPath opFCPort = new CIMObjectPath(objectName.getScheme(),
                                                             objectName.getHost(),
                                                             objectName.getPort(),
                                                             objectName.getNamespace(),
                                                             objectName.getObjectName(),
                                                             objectName.getKeys(),
                                                             objectName.getXmlSchemaName());
                            // This mirrors the controller case: the Antecedent slot is null and
                            // the port fills the Dependent slot.
                            ReferenceInfo refInfo = new ReferenceInfo(null,
                                    opFCPort,
                                    pnSCSIPC,
                                    pnFCPort,
                                    false, //binary resultClass,
                                    includeClassOrigin,
                                    propertyList,
                                    isObjectPath,
                                    this);
                            // The controller enumeration receives the caller's iterator and
                            // refInfo and takes over finishing that iterator.
                            getReference1Instrumentation().enumerate(iter, opSCSIPC, //object path
                                                                 false, //localOnly, 
                                                                 true, //includeClassOrigin,
                                                                 new String[0], //propertyList, 
                                                                 null, //filterQueryLanguage,
                                                                 null, //filterQuery,
                                                                 continueOnError,
                                                                 true, //isObjectPath),
                                                                 SCSIPCSearchProps, //expectedValues,
                                                                 refInfo);
                            // the iter was passed in and will be closed by the recursive call
                            needToCloseIter = false;
                        } 
                    }
                }
            }
            // As in assocEnumerate, done is called only when no delegate received the iterator.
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
            // Only this method logs unexpected failures, at SEVERE with the full stack trace,
            // before wrapping them as CIM_ERR_FAILED.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
