/*
 * Keeps and serves an association between storage hardware ID instances, which are keyed by a host
 * WWN, and storage client setting data instances, linked through a host mode value. Two in-memory
 * tables hold the links: WWN to host mode, and host mode to a list of WWNs.
 * addAssociatedHardwareID and removeAssociatedHardwareID change both tables, which are then
 * written to two serialized files in the data directory; the constructor reads them back. The
 * association queries turn the key of one endpoint into search properties built from those tables
 * and pass them to the other endpoint's enumerate. Results go into a CustomCloseableIterator,
 * which is marked done on success or given the exception and closed on failure.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Reference 1 is the storage hardware ID side and reference 2 is the client setting data side, as
 * wired in the constructor. Both lookup tables belong to this single object, and every public
 * query reads them.
 */
public class ElementStorageClientSettingDataStorageHardwareIDInstrumentation extends BaseAssocInstrumentation{
    /**
     * File names are joined to the data directory in mAssocDataFiles. The order there decides
     * which table each file holds.
     */
    private static final String IDSBYWWNS_SER = "idsbywwns.ser"; // NOI18N
    private static final String IDSBYCLIENT_SER = "idsbyclient.ser"; // NOI18N
    
    //We need to keep track of WWN->ClientType and ClientType->Collection of WWNs
    private Hashtable<String,UnsignedInteger16> mAssociatedIDsByWWN=null;
    /**
     * Inverse of mAssociatedIDsByWWN, kept in step by addAssociatedHardwareID: after an add, a WWN
     * is listed under its current host mode and removed from the list of its previous one.
     */
    private Hashtable<UnsignedInteger16,ArrayList<String>> mAssociatedIDsByClient=null;
    /**
     * Used only to turn a client type number into a host mode through getHostModeFromClientType.
     */
    private final StorageClientSettingDataInstrumentation clientInst;

    /**
     * Index 0 holds the client-keyed table and index 1 the WWN-keyed table. persistAssociationData
     * and restoreAssociationData both choose the table by this index, so reordering the array
     * would swap the tables on disk.
     */
    private static String[] mAssocDataFiles=new String[] {
        ProviderConstants.getDatDirectory()+IDSBYCLIENT_SER,
        ProviderConstants.getDatDirectory()+IDSBYWWNS_SER};
    
    /**Creates a new instance of ElementStorageClientSettingDataStorageHardwareIDInstrumentation */
    protected ElementStorageClientSettingDataStorageHardwareIDInstrumentation() {
        //Reference1 is ManagedElement, reference2 is SettingData
        super("HITACHI_ElementStorageClientSettingDataStorageHardwareID","HITACHI_StorageHardwareID","ManagedElement"  // NOI18N
                ,BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation")  // NOI18N
                ,"HITACHI_StorageClientSettingData","SettingData" // NOI18N
        , BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageClientSettingDataInstrumentation")); // NOI18N
        // Fetches the same instrumentation that is passed as reference 2, cast to its concrete
        // type so getHostModeFromClientType can be called.
        this.clientInst = (StorageClientSettingDataInstrumentation)
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageClientSettingDataInstrumentation"); // NOI18N
        // The explicit null initializers of the table fields have already run before the
        // constructor body, so the values restored here are not overwritten.
        restoreAssociationData();
        
        // If either table failed to load or its file was absent, both are replaced with empty
        // tables. A half-restored pair is discarded so the two tables stay consistent.
        if (mAssociatedIDsByClient==null || mAssociatedIDsByWWN==null) {
            mAssociatedIDsByWWN = new Hashtable<String,UnsignedInteger16>();
            mAssociatedIDsByClient=new Hashtable<UnsignedInteger16,ArrayList<String>>();
        }
    }
    
    /**
     * Records which host mode a WWN belongs to. The trailing part of the client setting instance
     * ID, taken by ProviderLibs.getEndString, must parse as an int client type. clientInst maps
     * that client type to a host mode. Null arguments do nothing.
     */
    protected void addAssociatedHardwareID(RMIObjectCache rmiObj,String pHostWWN,String pClientSettingInstID) {
        if (null!=pHostWWN && null!=pClientSettingInstID) {
            String clientVal = ProviderLibs.getEndString(pClientSettingInstID);
            try {
                // A non-numeric trailing part throws NumberFormatException, which is logged below
                // and leaves both tables unchanged.
                int hostVal = clientInst.getHostModeFromClientType(rmiObj, Integer.parseInt(clientVal));
                // A host mode of 0 stores nothing and does not persist.
                if (0!=hostVal) {
                    UnsignedInteger16 hostType = new UnsignedInteger16(hostVal);
                    //1.  Add the wwn->clienttype mapping
                    UnsignedInteger16 oldType = mAssociatedIDsByWWN.put(pHostWWN, hostType);
                    // When the WWN moves to a different host mode, it is dropped from the old
                    // mode's list. Example: a WWN recorded under mode 5 that is now added under
                    // mode 7 leaves the list for 5, and the code below appends it to the list for
                    // 7. removeAll with a singleton removes every copy.
                    if (null!=oldType && !oldType.equals(hostType)) {
                        ArrayList<String> oldVals = mAssociatedIDsByClient.get(oldType);
                        if (null!=oldVals) {
                            oldVals.removeAll(Collections.singleton(pHostWWN));
                        }
                    }

                    //2.  Add the clienttype->wwn mapping
                    ArrayList<String> vals = mAssociatedIDsByClient.get(hostType);
                    //If no values previously, create a new one, otherwise use the existing one
                    if (null==vals) {
                        vals =  new ArrayList<String>();
                    }

                    //Add the wwn to this list of values
                    vals.add(pHostWWN);

                    //Put this list of values back in the lookup by hosttype
                    mAssociatedIDsByClient.put(hostType, vals);

                    // Both files are rewritten after every successful add. A write failure is only
                    // logged and does not undo the in-memory change.
                    persistAssociationData();
                }
            }
            catch (NumberFormatException nfe) {
                mLogger.log(Level.SEVERE, "Could not convert " + clientVal + " to an integer", nfe); //NOI18N
            }
        }
    }
    
    /**
     * Answers associator queries. Given an object on one side, it enumerates the matching objects
     * on the other side. A null role or resultRole matches anything; otherwise each is compared
     * case-insensitively with the reference property names. An unknown association name, a
     * non-matching class or role, or a source that does not exist yields an empty, completed
     * iterator.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter,CIMObjectPath assocName,CIMObjectPath objectName, String resultClass,String role,
            String resultRole, boolean includeClassOrigin,String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError,boolean isObjectPath) throws WBEMException {
        try {
            // When the work is handed to a reference instrumentation, that call receives iter
            // itself, so done is skipped here. Otherwise done is called below so the consumer is
            // not left waiting.
            boolean needToCloseIter=true;
            if (null!=assocName && ("HITACHI_ElementStorageClientSettingDataStorageHardwareID".equalsIgnoreCase(assocName.getObjectName()))) { // NOI18N
                if ((objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) && (null==role || (role.equalsIgnoreCase(getReference1PropertyName()))) &&
                        (null==resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        // The hardware ID's search properties carry the WWN's recorded host mode.
                        // The client setting enumeration receives them as its expected values.
                        Hashtable<String,Object> hostType = getReference2SearchProperties(objectName);
                        this.getReference2Instrumentation().enumerate(iter,objectName,false,includeClassOrigin,
                                propertyList,filterQueryLanguage,filterQuery,continueOnError,isObjectPath,hostType,
                                null);
                        needToCloseIter=false;
                    }
                }
                else if ((objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) && (null==role ||
                        (role.equalsIgnoreCase(getReference2PropertyName()))) &&
                        (null==resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        // Reverse direction: the client setting's search properties name the WWNs
                        // to include or exclude for the hardware ID enumeration.
                        Hashtable<String,Object> expectValues = getReference1SearchProperties(objectName);
                        getReference1Instrumentation().enumerate(iter, objectName,false, includeClassOrigin,propertyList,
                                filterQueryLanguage, filterQuery, continueOnError,isObjectPath, expectValues,
                                null);
                        needToCloseIter=false;
                    }
                }
            }
            if (null!=iter && needToCloseIter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // The consumer receives the exception through the iterator, and the iterator is
            // closed, before the exception is rethrown to the caller.
            if (null!=iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other failure, including runtime exceptions from the search property builders,
            // is wrapped as CIM_ERR_FAILED.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(), null, th);
            if (null!=iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
    
    /**
     * Lists every association pair. For each device mapping it enumerates hardware ID paths, using
     * the storage system name as the InstanceID key. For each of those paths it enumerates the
     * client setting data matching that WWN's host mode and emits one result per pair. The
     * expectedValues and refInfo parameters are not consulted.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath,Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try {
            for(RMIObjectMapping device:devices) {
                // A fresh iterator is used per device. It is filled with object paths
                // (isObjectPath true), so next yields CIMObjectPath values.
                CustomCloseableIterator<CIMObjectPath> iterStorageHardwareID = new CustomCloseableIterator<CIMObjectPath>();
                CIMObjectPath opStorageHardwareID =
                        new CIMObjectPath(op.getScheme(), op.getHost(),op.getPort(), op.getNamespace(), getReference1ClassName(),
                        new CIMProperty[] {new CIMProperty("InstanceID",CIMDataType.STRING_T,device.getStorageSystemName()) }); // NOI18N
                this.getReference1Instrumentation().enumerate(iterStorageHardwareID,opStorageHardwareID,false,includeClassOrigin,
                        propertyList,filterQueryLanguage,filterQuery,continueOnError,true, null,null);
                // A keyless path for the client setting class. The filtering is done entirely by
                // the hostType search properties.
                CIMObjectPath opStorageClientSettingData = new CIMObjectPath( op.getScheme(),op.getHost(), op.getPort(),op.getNamespace(),
                        this.getReference2ClassName(),null);
                while(iterStorageHardwareID.hasNext()) {
                    //Enumerate all the StorageHardwareID objects
                    opStorageHardwareID = iterStorageHardwareID.next();

                    Hashtable<String,Object> hostType = getReference2SearchProperties(opStorageHardwareID);
                    CustomCloseableIterator<CIMInstance> iterStorageClientSettingData = new CustomCloseableIterator<CIMInstance>();
                    this.getReference2Instrumentation().enumerate(iterStorageClientSettingData,opStorageClientSettingData,false, includeClassOrigin,
                            propertyList,filterQueryLanguage,filterQuery,continueOnError,false, hostType,null);
                    while(iterStorageClientSettingData.hasNext()) {
                        //Then enumerate all the ClientSetting objects remaining
                        CIMInstance instStorageClientSettingData = iterStorageClientSettingData.next();
                        // isObjectPath selects between emitting only the association path and
                        // building the full instance.
                        if (isObjectPath)
                            iter.add(generateObjectPath(op,opStorageHardwareID,instStorageClientSettingData.getObjectPath()));
                        else
                            iter.add(generateInstance(op,localOnly,includeClassOrigin,
                                    propertyList,opStorageHardwareID,instStorageClientSettingData));
                    }
                }
            }
            // Reached only after every device has been processed. A failure in any device aborts
            // the whole enumeration through the catch blocks.
            if (null!=iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            if (null!=iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(), null, th);
            if (null!=iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
    
    /**
     * Expects exactly a hardware ID object path and then a client setting instance in o, which
     * validateVARArgs checks. The association path is rebuilt from these two endpoints, so the op
     * argument only supplies its scheme, host, port and namespace to generateObjectPath.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op,boolean localOnly, 
            boolean includeClassOrigin,String[] propList, 
            Object... o) throws Exception {

        ProviderLibs.validateVARArgs(new Class[]{CIMObjectPath.class,CIMInstance.class},
                o, "HITACHI_ElementStorageClientSettingDataStorageHardwareID"); // NOI18N
        CIMObjectPath opStorageHardwareIDInstrumentation = (CIMObjectPath) o[0];
        CIMInstance instStorageClientSettingData = (CIMInstance) o[1];

        CIMObjectPath opAssoc = generateObjectPath(op, opStorageHardwareIDInstrumentation, instStorageClientSettingData.getObjectPath()); // NOI18N

        // The two reference keys are copied from the generated association path so the instance
        // carries the same references as its path.
        CIMProperty<?> key1 = (CIMProperty<?>) opAssoc.getKey(this.getReference1PropertyName());
        CIMProperty<?> key2 = (CIMProperty<?>) opAssoc.getKey(this.getReference2PropertyName());

        // ClientTypes may be absent, in which case null is passed to valueExist.
        UnsignedInteger16[] clientTypes =  null!=instStorageClientSettingData.getPropertyValue("ClientTypes") ?
            (UnsignedInteger16[]) instStorageClientSettingData.getPropertyValue("ClientTypes") : null; // NOI18N
        
        // Example: ClientTypes containing 2 gives isDefault 1 and therefore IsDefault UINT16_ONE.
        // Any other array, or null, gives UINT16_TWO. IsCurrent is always UINT16_ONE.
        int isDefault = (ProviderLibs.valueExist(clientTypes ,2) ? 1:2);

        CIMProperty[] props = new CIMProperty[] {
            key1,
            key2,
            new CIMProperty("IsDefault", CIMDataType.UINT16_T,  // NOI18N
                (isDefault==1 ? ProviderConstants.UINT16_ONE : ProviderConstants.UINT16_TWO), false),
            new CIMProperty("IsCurrent",CIMDataType.UINT16_T,  // NOI18N
                ProviderConstants.UINT16_ONE, false) };

        // The full instance is built first and then trimmed to the requested properties.
        return (new CIMInstance(opAssoc,props)).filterProperties(propList);
    }
    
    /**
     * Both reference keys must be present and both endpoints must exist. Otherwise the result is
     * CIM_ERR_NOT_FOUND, thrown after the try so it is not rewrapped. Any non-WBEM failure becomes
     * CIM_ERR_FAILED.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op,boolean localOnly,boolean includeClassOrigin,String[]propertyList)
            throws WBEMException {
        try {
            String cpnStorageHardwareID = this.getReference1PropertyName();
            // A missing key leaves the path null, which leads to not-found instead of a cast or
            // null failure.
            CIMObjectPath opStorageHardwareID = (null!=op.getKey(cpnStorageHardwareID) ? (CIMObjectPath)op.getKey(cpnStorageHardwareID).getValue() : null);
            String cpnStorageClientSettingData = this.getReference2PropertyName();
            CIMObjectPath opStorageClientSettingData = (null!=op.getKey(cpnStorageClientSettingData) ? (CIMObjectPath)op.getKey(cpnStorageClientSettingData).getValue() : null);
            if (null!=opStorageHardwareID && null!=opStorageClientSettingData) {
                try {
                    CIMInstance instStorageHardwareID =  this.getReference1Instrumentation().getInstance(opStorageHardwareID, false, false, null);
                    CIMInstance instStorageClientSettingData = this.getReference2Instrumentation().getInstance(opStorageClientSettingData, false, false, null);
                    // The endpoint instances are fetched only to prove that they exist. A
                    // WBEMException from either lookup is swallowed so that control falls through
                    // to the not-found exception.
                    return generateInstance(op,localOnly,includeClassOrigin,propertyList,instStorageHardwareID.getObjectPath(),instStorageClientSettingData);
                } catch (WBEMException we) {/*Reference1 or reference2 does not exist*/}
            }
        }  catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(), null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,op.toString());
    }
    
    /**
     * Builds the hardware ID filter for one client setting path. SystemName is the full
     * InstanceID. The client type is the segment after the last separator; the serial taken from
     * the same ID selects the device whose rmi object maps the client type to a host mode. A
     * missing key or value yields an empty table.
     */
    @Override
    public Hashtable<String,Object> 
            getReference1SearchProperties(CIMObjectPath opClientSettingData) {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        if (null!=opClientSettingData) {
            CIMProperty<?> cvInstID = opClientSettingData.getKey("InstanceID"); // NOI18N
            if (null!=cvInstID) {
                String instID = (String) cvInstID.getValue();
                if (null!=instID) {
                    ret.put("SystemName", instID);
                    //ClientType is right after the last separator in the instanceID
                    String clientType=ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    // The device mapping is looked up by serial. A lookup failure or a non-numeric
                    // client type surfaces as a runtime exception, which the query methods wrap as
                    // CIM_ERR_FAILED.
                    String serial = ProviderLibs.getSerialFromString(instID); 
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
                    RMIObjectCache rmiObj;
                    try {
                        rmiObj = device.getRMIObject();
                    }
                    catch (WBEMException we) {
                        // The checked exception is rethrown unchecked because this overridden
                        // method declares no exceptions.
                        throw new RuntimeException(device + " has no associated rmi object", we); // NOI18N
                    }
                    int hostVal = clientInst.getHostModeFromClientType(rmiObj, Integer.parseInt(clientType));
                    
                    //Now, get all the hostwwns associated with this client type and
                    //add them to the return hashtable
                    if (0!=hostVal) {
                        // A nonzero host mode restricts the results to WWNs recorded under that
                        // mode. The stored list object itself is placed in the table.
                        ArrayList<String> hostWWNs = mAssociatedIDsByClient.get(new UnsignedInteger16(hostVal));
                        if (hostWWNs!=null) {
                            ret.put("Included", hostWWNs);
                        }
                        else {
                            // An empty Included list is still supplied when no WWN has this host
                            // mode, instead of leaving the key out.
                            hostWWNs = new ArrayList<String>(0);
                            ret.put("Included", hostWWNs);
                        }
                    }
                    else {
                        //No host mode: exclude every WWN that is associated with a client type
                        ArrayList<String> excluded = new ArrayList<String>(mAssociatedIDsByWWN.keySet());
                        // Takes a copy of the key set, so every WWN that has any recorded host
                        // mode is excluded.
                        ret.put("Excluded",excluded);
                    }
                }
            }
        }
        return(ret);
    }
    
    /**
     * Builds the client setting filter for one hardware ID path. ElementName is the full
     * InstanceID, and HostMode is the mode recorded for the WWN after the last separator. A WWN
     * with no record gets UINT16_ZED. A missing key or value yields an empty table.
     */
    @Override
    public Hashtable<String,Object> 
            getReference2SearchProperties(CIMObjectPath opStorageHardwareID) {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        if (null!=opStorageHardwareID) {
            CIMProperty<?> cvInstID = opStorageHardwareID.getKey("InstanceID");  // NOI18N
            if (null!=cvInstID) {
                String instID = (String) cvInstID.getValue();
                if (null!=instID) {
                    ret.put("ElementName", instID);
                    //Host WWN is right after the last separator in the instanceID
                    String hostWWN=ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    UnsignedInteger16 value=mAssociatedIDsByWWN.get(hostWWN);
                    if (null==value)
                        value=ProviderConstants.UINT16_ZED;
                    ret.put("HostMode", value); // NOI18N
                }
            }
        }
        return(ret);
    }
    
    /**
     * Writes the client-keyed table to file 0 and the WWN-keyed table to file 1, replacing earlier
     * contents. Nothing is written while the client-keyed table is empty. An IOException stops the
     * loop and is only logged, so a failure on the first file leaves the second file unwritten.
     */
    private void persistAssociationData() {
        mLogger.info("Persisting ClientSettingDataStorageHardwareID data"); // NOI18N
        if (!mAssociatedIDsByClient.isEmpty()) {
            String fileName=null;
            try {
                for (int x=0;x<mAssocDataFiles.length;x++) {
                    fileName=mAssocDataFiles[x];
                    // Opening the stream truncates any existing file before the table is
                    // serialized into it.
                    FileOutputStream fos = new FileOutputStream(fileName);
                    ObjectOutputStream out = null;
                    try {
                    out = new ObjectOutputStream(fos);
                    if (0==x) {
                        out.writeObject(mAssociatedIDsByClient);
                        mLogger.info("Wrote data for IDs by Client"); // NOI18N
                    }
                    else if (1==x) {
                        out.writeObject(mAssociatedIDsByWWN);
                        mLogger.info("Wrote data for IDs by WWNs"); // NOI18N
                    }
                    else {
                        mLogger.severe("Don't know how to save data for file # " + x + " with name: "
                                + fileName);  // NOI18N
                    }
                    // Closing the object stream also closes the file stream. Nulling both tells
                    // the finally block that nothing remains open. If the ObjectOutputStream
                    // constructor throws, out stays null and finally closes fos instead.
                    out.close();
                    out=null;
                    fos=null;
                    }
                    finally {
                        if (null!=out) {
                            out.close();
                        } else if (null!=fos) {
                            fos.close();
                        }
                    }
                }
            }
            catch (IOException ex) {
                mLogger.log(Level.SEVERE, "Error trying to persist Association data", ex);  // NOI18N
            }
        }
        mLogger.info("Persisting ClientSettingDataStorageHardwareID done"); // NOI18N
    }
    
    /**
     * Returns the association objects that reference the given object; there is no result role.
     * The given endpoint is fetched first, and a missing one yields an empty result instead of an
     * error. The opposite side is enumerated with the search properties into a local iterator, so
     * iter is always completed here on success.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,CIMObjectPath assocName,CIMObjectPath objectName, String role,
            boolean includeClassOrigin,String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError,boolean isObjectPath) throws WBEMException {
        try {
            if (null!=assocName && ("HITACHI_ElementStorageClientSettingDataStorageHardwareID".equalsIgnoreCase(assocName.getObjectName()))) { // NOI18N
                if ((objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) &&
                        (null==role || (role.equalsIgnoreCase(getReference1PropertyName())))) {
                    CIMInstance instStorageHardwareID = null;
                    try {
                        // A WBEMException is swallowed so that an endpoint that does not exist
                        // simply produces no references.
                        instStorageHardwareID = this.getReference1Instrumentation().getInstance(objectName, false, true, null);
                    } catch (WBEMException we) {}
                    if (null!=instStorageHardwareID) {
                        CIMObjectPath opStorageClientSettingData = new CIMObjectPath(
                                objectName.getScheme(),objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
                                this.getReference2ClassName(),null);
                        
                        Hashtable<String,Object> hostType = getReference2SearchProperties(objectName);
                        CustomCloseableIterator<CIMInstance> iterStorageClientSettingData = new CustomCloseableIterator<CIMInstance>();
                        // No property list or filter is passed to the delegated enumeration. The
                        // caller's propertyList and includeClassOrigin are applied only when each
                        // association instance is built.
                        this.getReference2Instrumentation().enumerate(iterStorageClientSettingData,opStorageClientSettingData,false, false,
                                null,null,null,continueOnError,false, hostType,null);
                        while(iterStorageClientSettingData.hasNext()) {
                            CIMInstance instStorageClientSettingData = iterStorageClientSettingData.next();
                            // Null entries from the delegated iterator are skipped.
                            if (null!=instStorageClientSettingData) {
                                if (isObjectPath)
                                    iter.add(generateObjectPath(objectName,instStorageHardwareID.getObjectPath(),instStorageClientSettingData.getObjectPath()));
                                else
                                    iter.add(generateInstance(objectName, false, includeClassOrigin,
                                            propertyList,instStorageHardwareID.getObjectPath(),instStorageClientSettingData));
                            }
                        }
                    }
                }
                else if ((objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) &&
                        (null==role || (role.equalsIgnoreCase(getReference2PropertyName())))) {
                    CIMInstance instStorageClientSettingData = null;
                    try {
                        instStorageClientSettingData = this.getReference2Instrumentation().getInstance(objectName, false, true, null);
                    } catch (WBEMException we) {}
                    if (null!=instStorageClientSettingData) {
                        CIMObjectPath opStorageHardwareID = new CIMObjectPath(
                                objectName.getScheme(),objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
                                this.getReference1ClassName(),null);
                        // The search properties come from the client setting path and list the
                        // WWNs to include or exclude for its host mode.
                        Hashtable<String,Object> expectValues = getReference1SearchProperties(objectName);
                        CustomCloseableIterator<CIMInstance> iterStorageHardwareID = new CustomCloseableIterator<CIMInstance>();
                        this.getReference1Instrumentation().enumerate(iterStorageHardwareID, opStorageHardwareID,false, false,
                                null,null,null,continueOnError,false, expectValues,null);
                        while(iterStorageHardwareID.hasNext()) {
                            CIMInstance instStorageHardwareID = iterStorageHardwareID.next();
                            if (null!=instStorageHardwareID) {
                                if (isObjectPath)
                                    iter.add(generateObjectPath(objectName,instStorageHardwareID.getObjectPath(),instStorageClientSettingData.getObjectPath()));
                                else
                                    iter.add(generateInstance(objectName, false, includeClassOrigin,
                                            propertyList,instStorageHardwareID.getObjectPath(),instStorageClientSettingData));
                            }
                        }
                    }
                }
            }
            // Called only when no exception escaped, and also when nothing matched.
            if (null!=iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            if (null!=iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(), null, th);
            if (null!=iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
    
    /**
     * Drops a WWN from both tables and reports whether it was found in either one. The scan of the
     * client-keyed lists stops at the first list that held the WWN, and the files are rewritten
     * only in that case. Removal from the WWN table alone changes memory only.
     */
    protected boolean removeAssociatedHardwareID(String pHostWWN) {
        boolean ret = false;
        if (pHostWWN != null) {
            if (mAssociatedIDsByWWN.remove(pHostWWN) != null) {
                ret = true;
            }
            // Only the lists are modified during this scan, never the table's keys, so the key
            // enumeration stays valid.
            Enumeration<UnsignedInteger16> keys = mAssociatedIDsByClient.keys();
            ArrayList<String> hostWWNs = null;
            while (keys.hasMoreElements()) {
                UnsignedInteger16 key = keys.nextElement();
                hostWWNs = mAssociatedIDsByClient.get(key);
                if (hostWWNs != null && hostWWNs.remove(pHostWWN)) {
                    ret = true;
                    persistAssociationData();
                    break;
                }
            }
        }
        return ret;
    }
    
    /**
     * Reads the files in mAssocDataFiles order into the two table fields. A missing or empty file
     * (EOFException) leaves its field as it was, which is null when called from the constructor. A
     * ClassNotFoundException or any IOException sets both fields to null, and the first of these
     * also stops the loop.
     */
    @SuppressWarnings("unchecked") // NOI18N
    private void restoreAssociationData() {
        mLogger.info("Restoring ClientSettingDataStorageHardwareID data"); // NOI18N
        String fileName=null;
        try {
            boolean errOccurred=false;
            for (int x=0;x<mAssocDataFiles.length && !errOccurred;x++) {
                fileName=mAssocDataFiles[x];
                File test = new File(fileName);
                if (test.exists()) {
                    // If the stream header cannot be read, fin is closed before rethrowing,
                    // because the finally block below has not been entered yet.
                    FileInputStream fin = new FileInputStream(test);
                    ObjectInputStream in;
                    try {
                        in = new ObjectInputStream(fin);
                    } catch (IOException ioe) {
                        fin.close();
                        throw ioe;
                    }
                    try {
                        if (0==x) {
                            // The cast checks only that the object is a Hashtable. Its key and
                            // element types are not verified here.
                            mAssociatedIDsByClient = (Hashtable<UnsignedInteger16,ArrayList<String>>) in.readObject();
                            mLogger.info("Read data for IDs by Client"); // NOI18N
                        }
                        else if (1==x) {
                            mAssociatedIDsByWWN = (Hashtable<String,UnsignedInteger16>) in.readObject();
                            mLogger.info("Read data for IDs by WWNs"); // NOI18N
                        }
                        else {
                            mLogger.severe("Don't know how to restore file # " + x + " with name: "
                                    + fileName); // NOI18N
                        }
                    }
                    catch (EOFException eof) {
                        //No stored object in the file, nothing to restore
                    }
                    catch (ClassNotFoundException cnfe) {
                        mLogger.log(Level.SEVERE, "Exception attempting to read " + fileName + " for Association data", cnfe);  // NOI18N
                        mAssociatedIDsByClient=null;
                        mAssociatedIDsByWWN=null;
                        errOccurred=true;
                    } finally {
                        // Closing the object stream also closes fin. This runs after every read
                        // outcome, including the caught exceptions.
                        in.close();
                    }
                }
                else {
                    // The table for this file keeps its current value.
                    mLogger.finest(fileName + " doesn't exist, no stored Association data restored");
                }
            }
        }
        catch (IOException ex) {
            // After this point the constructor sees null tables and starts both of them empty.
            mLogger.log(Level.SEVERE, "Error trying to restore " + fileName, ex);  // NOI18N
            mAssociatedIDsByClient=null;
            mAssociatedIDsByWWN=null;
        }
        mLogger.info("Restoring ClientSettingDataStorageHardwareID done"); // NOI18N
    }
}
