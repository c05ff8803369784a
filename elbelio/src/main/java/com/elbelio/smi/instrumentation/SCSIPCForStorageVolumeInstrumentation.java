package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * SCSIPCForStorageVolumeInstrumentation.java
 *
 * This is the Instrumentation Class for the HITACHI_SCSIPCForStorageVolume 
 * association. This association defines the relationship between a
 * HITACHI_SCSIProtocolController instance and a HITACHI_StorageVolume instance.
 * The Antecedent reference is pointing to HITACHI_SCSIProtocolController and
 * the Dependent reference is pointing to HITACHI_StorageVolume instance.
 */
public class SCSIPCForStorageVolumeInstrumentation extends BaseAssocInstrumentation  implements CacheUpdateNotifier
{
    /**
     * Value used for the DeviceAccess property of the association instances.
     */
    public static final UnsignedInteger16 DEVICEACCESS= ProviderConstants.UINT16_TWO;
    
    /**
     * This method calls the constructor of the superclass. The resulting 
     * instrumentation object is designed to handle the 
     * <code>HITACHI_SCSIPCForStorageVolume</code> class. The reference naming 
     * conventions it uses with its super are that the first reference is called 
     * <code>Antecedent</code> and points to an instance of 
     * <code>HITACHI_SCSIProtocolController</code> while the second reference is 
     * called <code>Dependent</code> and points to an instance of
     * <code>HITACHI_StorageVolume</code>.
     */
    protected SCSIPCForStorageVolumeInstrumentation()
    {
        // Reference 1 is the SCSIProtocolController (Antecedent) and reference 2 is the
        // StorageVolume (Dependent). Every getReference1 and getReference2 call in this class
        // relies on this order. The endpoint instrumentations are found by class-name strings, so
        // renaming those classes breaks this lookup without any compile error.
        super("HITACHI_SCSIPCForStorageVolume", 
              "HITACHI_SCSIProtocolController", 
              "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"),
                "HITACHI_StorageVolume",
                "Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    /**
     * Enumerations of instances for this instrumentation.
     * 
     * This method collects the objects associated with the input object name
     * through the HITACHI_SCSIPCForStorageVolume association. The collected 
     * elements may be <code>CIMObjectPath</code>s or <code>CIMInstance</code>s 
     * depending on what is expected by the caller of this method. If the input 
     * object name is of type <code>HITACHI_SCSIProtocolController</code>, then 
     * the <code>HITACHI_StorageVolume</code> elements exposed by the given SCSI
     * Protocol Controller will be collected. Similarly, if the input object 
     * name is of type <code>HITACHI_StorageVolume</code> then the 
     * <code>HITACHI_SCSIProtocolController</code> elements exposing the given 
     * StorageVolume will be found.
     * 
     * @param iter the data structure used to hold all instances or object paths
     * of the qualifying objects.
     * @param assocName the CIM Class the input association name must resemble,
     * namely <code>HITACHI_SCSIPCForStorageVolume</code>.
     * @param objectName the end-point of the association being expanded upon.
     * @param resultClass currently ignored.
     * @param role the reference property which must point to the input object
     * name, or null.
     * @param resultRole the reference property which must point to the 
     * returned objects, or null.
     * @param includeClassOrigin passed on to the enumeration of SCSI protocol
     * controllers.
     * @param propertyList passed on to the enumeration of SCSI protocol
     * controllers.
     * @param filterQueryLanguage currently ignored.
     * @param filterQuery currently ignored.
     * @param continueOnError passed on to the enumeration of SCSI protocol
     * controllers.
     * @param isObjectPath true if object paths are to be returned or false if
     * instances are to be returned.
     * @param shouldTestInst should test that input object path (or at least a 
     * key portion) actually exists prior to returning matching objects.
     * 
     * @throws WBEMException general exception field.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter,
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
                                boolean shouldTestInst)
                            throws WBEMException
    {
        try {
            // getting various string values used during the enumeration 
            // process.
            String cnSCSIPC = getReference1ClassName();
            String cnStorageVolume = getReference2ClassName();
            String pnSCSIPC = getReference1PropertyName();
            String pnStorageVolume = getReference2PropertyName();

            // A null or different association name adds nothing, but iter is still marked done
            // below.
            if( (null != assocName) && 
                ("HITACHI_SCSIPCForStorageVolume".equalsIgnoreCase(assocName.getObjectName())) )
            {
                // A null role or resultRole accepts either side. Names are compared ignoring case.
                // Only the SCSIPC endpoint is tested for existence in this branch, and only when
                // shouldTestInst is set.
                if( (objectName.getObjectName().equalsIgnoreCase(cnSCSIPC)) &&
                    ( (null == role) || (role.equalsIgnoreCase(pnSCSIPC)) ) &&
                    ( (null == resultRole) || (resultRole.equalsIgnoreCase(pnStorageVolume)) ) )
                {
                    // if the input object path should be tested as actually
                    // existing then test it
                    if( (!shouldTestInst) || 
                        (getReference1Instrumentation().instanceExists(objectName)) )
                    {
                        // the system name should be for a HITACHI device
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

                        // -1 marks "not parsed" for the check before the LUPath lookup.
                        short sPortID = -1, sHostGroupID = -1;

                        // the device ID for the input object name should be 
                        // the port ID and the host group ID joined by the ID
                        // separator, which represents the SCSI protocol 
                        // controller.
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        
                        if(null != cpDeviceID)
                        {
                            String cvDeviceID = (String) cpDeviceID.getValue();

                            String portID = ProviderLibs.getAllButEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            String hostGroup = ProviderLibs.getEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);

                            try {
                                // Short.parseShort throws NumberFormatException, a subclass of
                                // IllegalArgumentException, when a part is not a number or does
                                // not fit in a short. The IDs then keep the -1 marker and the
                                // check below returns nothing. If the port parses but the host
                                // group does not, sPortID is set while sHostGroupID stays -1, so
                                // the check still skips. A DeviceID whose parts really are -1
                                // looks the same as one that failed to parse.
                                sPortID = Short.parseShort(portID);
                                sHostGroupID = Short.parseShort(hostGroup);
                            } catch( IllegalArgumentException e ) {
                                // no need to do anything here since the 
                                // exception means that the input DeviceID 
                                // did not contain seperate integers
                            }
                        }

                        // determine all LUPath objects associated with the
                        // given host group.
                        if( (-1 != sPortID) && (-1 != sHostGroupID) )
                        {
                            CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                            // LUPaths are fetched by port only. The host group filter is applied
                            // to each path in the loop below, so every path on the port is read
                            // and most may be dropped.
                            LUPathObject.getLUPaths(device.getRMIObject(),
                                                    callback,
                                                    sPortID);
                            // poll() below drains this list, so it is empty after the loop.
                            LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                            callback = null;

                            // process each LUPath object and determine if it
                            // is associated with the port and host group
                            for( LUPathObject luPath = luPaths.poll();
                                 luPath != null;
                                 luPath = luPaths.poll() )
                            {
                                // This keeps only the LUPaths of the requested host group on this
                                // port.
                                if( sHostGroupID == luPath.getSHostGrp() )
                                {
                                    // compute the long device number for the
                                    // LUPath object
                                    short ldkc = luPath.getDKC();
                                    short cu = luPath.getCU();
                                    short ldev = luPath.getLDEV();

                                    // The long device number is built from DKC, CU and LDEV.
                                    // getInstance, refEnumerate and CallbackHandler build it the
                                    // same way. Its decimal string must keep matching the
                                    // StorageVolume DeviceID, or these paths stop linking to their
                                    // volumes.
                                    long bdn = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev);

                                    // The volume is looked up by the decimal string of the long
                                    // device number on this device.
                                    DeviceNumber dn = DeviceNumber.find(Long.toString(bdn), device.getRMIObject());

                                    if( isObjectPath )
                                    {
                                        // The input SCSIPC path is the base path for each
                                        // generated volume path.
                                        CIMObjectPath op = getReference2Instrumentation().generateObjectPath(objectName, dn);
                                        iter.add(op);
                                    }
                                    else
                                    {
                                        // The volume instance is built on the input SCSIPC path as
                                        // its base.
                                        CIMInstance inst = getReference2Instrumentation().generateInstance(objectName, false, true, null, dn);
                                        iter.add(inst);
                                    }
                                }
                            }
                        }
                    }
                }
                else if( (objectName.getObjectName().equalsIgnoreCase(cnStorageVolume)) &&
                         ( (null == role) || (role.equalsIgnoreCase(pnStorageVolume)) ) &&
                         ( (null == resultRole) || (resultRole.equalsIgnoreCase(pnSCSIPC)) ) &&
                         ( (!shouldTestInst) ||
                           (getReference2Instrumentation().instanceExists(objectName)) ) )
                {
                    // the system name should be for a HITACHI device
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                    
                    // the device ID for the input object name should be the
                    // long device number which represents the storage 
                    // volume
                    CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                    
                    if(null != cpDeviceID)
                    {
                        String deviceID = (String) cpDeviceID.getValue();
                        
                        if(null != deviceID)
                        {
                        	// The DeviceID is split into three parts, and -1 marks a part that
                        	// could not be read. All three must be present before the LUPath
                        	// lookup.
                        	short[] deviceIDValues = BaseDeviceNumber.getDevIdStringValues(deviceID);
                        	
                            if( (-1 != deviceIDValues[0]) && (-1 != deviceIDValues[1]) && (-1 != deviceIDValues[2]) )
                            {
                                // get all LUPath objects associated with the
                                // given long device number
                                CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                                LUPathObject.getLUPaths(device.getRMIObject(),
                                                        callback,
                                                        deviceIDValues[0], deviceIDValues[1], deviceIDValues[2]);
                                LinkedList<LUPathObject> luPaths = callback.getReturnValue();

                                for( LUPathObject luPath = luPaths.poll();
                                     luPath != null;
                                     luPath = luPaths.poll() )
                                {                                
                                    short portID = luPath.getSPort();
                                    short domainID = luPath.getSHostGrp();
                                    // The controller ID is derived from the port and the device
                                    // serial number. It only feeds the ElementName suffix used to
                                    // pick the matching controller.
                                    short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(portID, device.getSerialNumber());

                                    // This is the expected SCSIPC DeviceID: port, a literal ".",
                                    // then host group. For example, port 3 and host group 12 give
                                    // "3.12". The DeviceID parsing in this class splits on
                                    // ProviderConstants.ID_SEPERATOR_AS_CHAR, so the two must
                                    // agree for a round trip.
                                    String spcDeviceID = portID + "." + domainID;
                                    // The expected ElementName is the storage system name, ".",
                                    // then the controller ID. For example, system name S and
                                    // controller 1 give "S.1".
                                    String spcSystemName = device.getStorageSystemName() + "." + ctrID;

                                    // These values narrow the SCSIPC enumeration to the controller
                                    // for this LUPath's port and host group.
                                    Hashtable<String, Object> expectedValues = new Hashtable<String, Object>();
                                    expectedValues.put("DeviceID", spcDeviceID);
                                    expectedValues.put("ElementName", spcSystemName);

                                    CustomCloseableIterator<?> iterSCSIPC = null; 

                                    // The iterator's element type follows isObjectPath, so the
                                    // casts in the copy loop below hold.
                                    if( isObjectPath )
                                    {
                                        iterSCSIPC = new CustomCloseableIterator<CIMObjectPath>();
                                    }
                                    else
                                    {
                                        iterSCSIPC = new CustomCloseableIterator<CIMInstance>();
                                    }

                                    // includeClassOrigin, propertyList and continueOnError pass
                                    // through to the controller enumeration. The input volume path
                                    // is the base.
                                    getReference1Instrumentation().enumerate(iterSCSIPC, 
                                                                             objectName,
                                                                             false,
                                                                             includeClassOrigin,
                                                                             propertyList,
                                                                             null,
                                                                             null,
                                                                             continueOnError,
                                                                             isObjectPath,
                                                                             expectedValues,
                                                                             null);

                                    // Every matching controller is copied across, not just the
                                    // first.
                                    while(iterSCSIPC.hasNext())
                                    {
                                        if(isObjectPath)
                                        {
                                            iter.add((CIMObjectPath) iterSCSIPC.next());
                                        }
                                        else
                                        {
                                            iter.add((CIMInstance) iterSCSIPC.next());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // ALWAYS call the done method of the input iterator
            if(null != iter)
            {
                // done is reached on normal completion even when no branch matched. The caller
                // then gets an ended, possibly empty, result.
                iter.done();
            }
        } catch (WBEMException we) {
            // The iterator carries the exception and is closed, not marked done, before the
            // rethrow.
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other Throwable is wrapped as a WBEMException with code 1. The cause is kept,
            // then the same close and rethrow applies.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Enables or disables listening for the indication kind named by the 
     * input filter query, and registers or unregisters this object for LUPath 
     * cache updates when the overall listening state changes.
     * @param query the indication filter query.
     * @param startListening true to start listening, false to stop.
     */
    @Override
    public void processIndicationFilter(String query, boolean startListening)
    {
        //determine if the listening state is the same
        boolean oldListenState = isListening();
        
        // Queries must match one of these exact texts, ignoring case. Any other query changes no
        // flag, leaves the listening state as it was, and so neither registers nor unregisters.
        if( "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolControllerForUnit".equalsIgnoreCase(query) )
        {
            // Starting sets the creation flag and stopping clears it. The overall state is checked
            // after the last branch.
            if (startListening) {
                setListen4InstAdd(true);
            }else{
                setListen4InstAdd(false);
            }
        }
        else if( "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolControllerForUnit".equalsIgnoreCase(query) )
        {
            if (startListening) {
                setListen4InstDel(true);
            }else{
                setListen4InstDel(false);
            }
        }
        else if( "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolControllerForUnit".equalsIgnoreCase(query) )
        {
            if (startListening) {
                setListen4InstMod(true);
            }else{
                setListen4InstMod(false);
            }
        }
        else if( "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIPCForStorageVolume".equalsIgnoreCase(query) )
        {
            if (startListening) {
                setListen4InstAdd(true);
            }else{
                setListen4InstAdd(false);
            }
        }
        else if( "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIPCForStorageVolume".equalsIgnoreCase(query) )
        {
            if (startListening) {
                setListen4InstDel(true);
            }else{
                setListen4InstDel(false);
            }
        }
        else if( "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIPCForStorageVolume".equalsIgnoreCase(query) )
        {
            if (startListening) {
                setListen4InstMod(true);
            }else{
                setListen4InstMod(false);
            }
        }        

        //determine if the listening state should change
        if( (!oldListenState) && (isListening()) )
        {
            // Callbacks are registered only when the overall state goes from not listening to
            // listening, and unregistered only when the last flag is cleared. Several filters
            // therefore share one LUPath registration. oldListenState must be read before any flag
            // is changed, or the transition cannot be seen.
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LUPATH, this, null);
        }
        else if( (oldListenState) && (!isListening()) )
        {
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LUPATH, this, null);
        }
    }
    
    /**
     * Method is called when a LUPath is added to the cache.
     * @param pObj
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> void cacheItemAdded(T pObj)
    {
        //first, check if indication support is enabled
        if(isListening())
        {
            //processing a LUPath
            try
            {
                LUPathObject luPath = (LUPathObject) pObj;

                DeviceNumber dn = luPath.getDeviceNumber();

                // A LUPath with no device number produces no indication.
                if(null != dn)
                {
                    // This path holds only the implementation namespace and an empty class name.
                    // It is the base for the generated reference paths.
                    CIMObjectPath opNamespace = new CIMObjectPath(null, null, null, ProviderLibs.getImplementationNamespace(), "", null);
                    // The controller ID comes from the LUPath's own port and serial number, since
                    // no device mapping is looked up here.
                    short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(luPath.getSPort(), luPath.getSerialNumber());
                    PortandHostGroupInfo pghi = ProviderLibs.checkForPortNHostGrp(ctrID, luPath);
                    CIMObjectPath opSCSIPC = getReference1Instrumentation().generateObjectPath(opNamespace, pghi);
                    CIMObjectPath opSCSIArbitraryLU = getReference2Instrumentation().generateObjectPath(opNamespace, dn);
                    // The source instance comes from the same generateInstance used by
                    // enumeration, so the indication's properties match enumerated instances.
                    CIMInstance sourceInstance = this.generateInstance(opNamespace, opSCSIPC, opSCSIArbitraryLU, luPath.getLunString());
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                    mHandle.deliverEvent(indication, null);
                }
            }catch (Throwable t)
            {
                // Every failure, including a ClassCastException when pObj is not an LUPathObject,
                // is logged at SEVERE and not rethrown. The cache caller never sees it, and the
                // indication is simply lost.
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIPCForStorageVolume added indication: " + pObj, t);
            }
        }
    }

    /**
     * Method is called when a LUPath is deleted from the cache.
     * @param pObj
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> void cacheItemDeleted(T pObj)
    {
        //first, check if indication support is enabled
        if(isListening())
        {
            //processing a deleting LUPath
            try
            {
                LUPathObject luPath = (LUPathObject) pObj;

                DeviceNumber dn = luPath.getDeviceNumber();

                if(null != dn)
                {
                    CIMObjectPath opNamespace = new CIMObjectPath(null, null, null, ProviderLibs.getImplementationNamespace(), "", null);
                    short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(luPath.getSPort(), luPath.getSerialNumber());
                    PortandHostGroupInfo pghi = ProviderLibs.checkForPortNHostGrp(ctrID, luPath);
                    CIMObjectPath opSCSIPC = getReference1Instrumentation().generateObjectPath(opNamespace, pghi);
                    CIMObjectPath opSCSIArbitraryLU = getReference2Instrumentation().generateObjectPath(opNamespace, dn);
                    CIMInstance sourceInstance = this.generateInstance(opNamespace, opSCSIPC, opSCSIArbitraryLU, luPath.getLunString());
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    // This mirrors cacheItemAdded except for the deletion indication. The LUPath
                    // object must still carry its device number, or no indication is sent.
                    CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
                    mHandle.deliverEvent(indication, null);
                }
            }catch (Throwable t)
            {
                // Every failure is logged and not rethrown, as in cacheItemAdded.
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIPCForStorageVolume deleted indication: " + pObj, t);
            }
        }
    }

    /**
     * Method is called when a LUPath is modified in the cache. Modifications
     * are ignored.
     * @param pObj
     */
    @Override
    public <T extends Serializable> void cacheItemModified(T pObj)
    {
    }    
    
    /**
     * Enumeration of instances for this instrumentation class.
     * 
     * This method enumerates all objects of type 
     * <code>HITACHI_SCSIPCForStorageVolume</code>. For each managed device the
     * port and host group information (instances of 
     * <code>HITACHI_SCSIProtocolController</code>) is retrieved through 
     * {@link PortandHostGroupInfo PortandHostGroupInfo's 
     * <code>getPortandHostGroupInfo</code>} method, and the callback handler
     * pairs each port and host group with the storage volumes of its LUPath 
     * objects, obtained from {@link DeviceNumber DeviceNumber's find} method
     * using the long device number of the LUPath.
     * 
     * The collected instances may be of type 
     * <code>CIMObjectPath</code> or <code>CIMInstance</code>. One iterator is
     * used per device and the results are merged into the input iterator.
     * 
     * @param iter the output variable of resulting instances to be returned to 
     * the caller.
     * @param op the object path used as the base for the generated elements.
     * @param localOnly passed on to the callback handler.
     * @param includeClassOrigin passed on to the callback handler.
     * @param propertyList the desired properties of the returned instances.
     * @param filterQueryLanguage currently ignored.
     * @param filterQuery currently ignored.
     * @param continueOnError passed on to the port and host group retrieval.
     * @param isObjectPath specifies whether the returned elements should be 
     * object paths or instances. If isObjectPath is true, only object paths are 
     * returned. If it is false, only instances are returned.
     * @param expectedValues currently ignored.
     * @param refInfo miscellaneous association information.
     * 
     * @throws WBEMException general exception field.
     */
    @Override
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
                          ReferenceInfo refInfo)
                        throws WBEMException
    {
        // obtain all RMI objects representing managed devices
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        // getAllRMIObjectMappings runs before this try, so a failure there reaches the caller
        // without setting an exception on iter.
        try {
            // create a new data structure to hold a list of iterators (one per
            // device)
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());

            // process each device
            for( RMIObjectMapping device : devices )
            {
                // create iterator to hold instances for the given device
                CustomCloseableIterator<?> deviceIter = null;
                // The element type depends on both isObjectPath and refInfo. The same call is
                // passed to processMultipleIterators below, so the per-device iterators and the
                // merge agree on type.
                if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath,
                                                              refInfo))
                {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                }
                else
                {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                // The iterator is listed before the host group lookup runs, so a device with no
                // host groups still adds an empty iterator to the merge.
                iterList.add(deviceIter);

                // getting the full system name of the device
                String systemName = device.getStorageSystemName();

                CallbackHandler<PortandHostGroupInfo> callback = new CallbackHandler<PortandHostGroupInfo>(deviceIter, isObjectPath, refInfo, op, propertyList, localOnly, includeClassOrigin);

                PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, systemName, false, continueOnError);
            }

            /* The call to the processMultipleIterators method should always be called 
             * from inside the try block so the thrown exception can be 
             * processed 
             */
            ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        } catch (WBEMException we) {
            // On failure, iter carries the exception and is closed rather than marked done, then
            // the exception is rethrown.
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            if(null != iter)
            {
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        } finally {
            // ALWAYS call the done method of the top level input iterator
            if( (null != iter) &&
                (!iter.isClosed()) )
            {
                // done is called only when no error path closed iter, so a closed iterator is
                // never also marked done.
                iter.done();
            }
        }
    }


    
   

    /**
     * Generates a HITACHI_SCSIPCForStorageVolume association instance.
     * 
     * This method creates a new CIMInstance object and assigns it with the 
     * HITACHI_SCSIPCForStorageVolume object information namely the reference 
     * properties as well as the following non-reference properties:
     * DeviceAccess={@link #DEVICEACCESS} and DeviceNumber=the input LUN string.
     * 
     * @param opObjectName the name of the instance being requested. Although
     * only keys are tested against this isn't truly a key-only object path.
     * @param opSCSIPC the SCSI protocol controller object path which will be
     * used as the targeted key value for the first reference property.
     * @param opStorageVolume the storage volume object path which will be used 
     * as the targeted key value for the second reference property.
     * @param lunDN the LUN string used as the DeviceNumber property.
     * 
     * @return a newly created CIMInstace object.
     * 
     * @throws Exception general exception field.
     */
    public CIMInstance generateInstance(CIMObjectPath opObjectName,
                                        CIMObjectPath opSCSIPC,
                                        CIMObjectPath opStorageVolume,
                                        String lunDN)
                        throws Exception
    {
        // The reference properties are read back from the generated association path, so the
        // instance's reference values always equal the keys of its own path.
        CIMObjectPath opAssoc = generateObjectPath(opObjectName, opSCSIPC, opStorageVolume);
        CIMProperty<?> cpOpSCSIPC = opAssoc.getKey(getReference1PropertyName());
        CIMProperty<?> cpOpStorageVolume = opAssoc.getKey(getReference2PropertyName());
        // DeviceAccess is always DEVICEACCESS. DeviceNumber carries the LUN string as given.
        CIMProperty<?>[] props = { cpOpSCSIPC,
                                   cpOpStorageVolume,
                                   new CIMProperty("DeviceAccess", CIMDataType.UINT16_T, DEVICEACCESS, false),
                                   new CIMProperty("DeviceNumber", CIMDataType.STRING_T, lunDN, false) };
        return new CIMInstance(opAssoc, props);
    }

    /**
     * Retrieves the requested CIMInstance of this association.
     * 
     * This instance provides a SCSI protocol controller which is represented by 
     * a port and host group and a LUN string which maps to a storage volume. 
     * 
     * @param opObjectName the object path of the requested instance, which 
     * must contain both reference key values.
     *
     * @param localOnly ignored. 
     * @param includeClassOrigin ignored.
     * @param propertyList the desired properties of the object.
     * 
     * @return the requested instance of HITACHI_SCSIPCForStorageVolume.
     * 
     * @throws WBEMException general exception field.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName,
                                   boolean localOnly,
                                   boolean includeClassOrigin,
                                   String[] propertyList)
                        throws WBEMException
    {
        try {
            // getting first reference information from the object path
            String pnSCSIPC = getReference1PropertyName();
            // Either reference key may be missing from the input. It then stays null, and the
            // request ends as not found.
            CIMObjectPath opSCSIPC = (null != opObjectName.getKey(pnSCSIPC)) ?
                                     (CIMObjectPath) opObjectName.getKey(pnSCSIPC).getValue() :
                                     null;

            // getting second reference information from the object path           
            String pnStorageVolume = getReference2PropertyName();
            CIMObjectPath opStorageVolume = (null != opObjectName.getKey(pnStorageVolume)) ?
                                            (CIMObjectPath) opObjectName.getKey(pnStorageVolume).getValue() :
                                            null;

            if( (null != opSCSIPC) && (null != opStorageVolume) )
            {
                // -1 marks a part that did not parse. The LUPath lookup is skipped unless both
                // parts parsed.
                short sPort = -1, sHostGroup = -1;

                // retrieving the first reference information by using the 
                // SCSI protocol controller instrumentation class
                CIMInstance instSCSIPC = getReference1Instrumentation().getInstance(opSCSIPC, false, false, null);
                
                // retrieving the second reference information by using the 
                // StorageVolumeInstrumentation class 
                CIMInstance instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, false, false, null);
              
                //verify object paths
                        CIMProperty<?> cpSCSIPCDeviceID = opSCSIPC.getKey("DeviceID");
                        // The SCSIPC SystemName key only has to be present; its value is not used.
                        // The device is taken from the storage volume's SystemName instead.
                        CIMProperty<?> cpSCSIPCSystemName = opSCSIPC.getKey("SystemName");
                        
                        CIMProperty<?> cpStorageVolumeDeviceID = opStorageVolume.getKey("DeviceID");
                        // A missing volume DeviceID leaves null here. The comparison below then
                        // never matches.
                        String cvStorageVolumeDeviceID = (null != cpStorageVolumeDeviceID) ? 
                                                         (String) cpStorageVolumeDeviceID.getValue() :
                                                         null;
                        
                        if( (null != cpSCSIPCDeviceID) && (null != cpSCSIPCSystemName) )
                        {
                            String cvSCSIPCDeviceID = (String) cpSCSIPCDeviceID.getValue();
                            
                            String port = ProviderLibs.getAllButEndString(cvSCSIPCDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            String hostGroup = ProviderLibs.getEndString(cvSCSIPCDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            
                            try {
                                sPort = Short.parseShort(port);
                                sHostGroup = Short.parseShort(hostGroup);
                            } catch( IllegalArgumentException e ) {
                                // no need to do anything here since the 
                                // exception means that the input DeviceID 
                                // did not contain seperate integers
                            }
                        }
                           
              
                      
                                if( (-1 != sPort)  && (-1 != sHostGroup) )
                                {
                                	 // LUPaths are read from the device named by the storage
                                	 // volume's SystemName key.
                                	 RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume, "SystemName");
                                	 
                                	 CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                                     LUPathObject.getLUPaths(device.getRMIObject(),
                                                             callback,
                                                             sPort);
                                     LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                                	 
                                	 callback = null;

                                     // process each LUPath object and determine
                                     // if it is associated with the port and 
                                     // host group
                                     for( LUPathObject luPath = luPaths.poll();
                                          luPath != null;
                                          luPath = luPaths.poll() )
                                     {
                                         if( sHostGroup == luPath.getSHostGrp() )
                                         {
                                             // compute the long device number for the
                                             // LUPath object
                                             short ldkc = luPath.getDKC();
                                             short cu = luPath.getCU();
                                             short ldev = luPath.getLDEV();

                                             // The match is an exact String.equals on the decimal
                                             // form of the long device number, so a DeviceID with
                                             // different formatting never matches. When the
                                             // DeviceID key is missing, cvStorageVolumeDeviceID is
                                             // null, nothing matches, and the result is not found.
                                             String dn = String.valueOf(BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev));
                                             
                                             // the LUPath must lead to the requested storage volume
                                             if( dn.equals( cvStorageVolumeDeviceID) )
                                             {
                                                 String lunDN = luPath.getLunString(); 
                                                 
                                                 // generate the CIMInstance object to be returned to the caller of this method
                                                 CIMInstance instAssoc = generateInstance(opObjectName, 
                                                 		                                  instSCSIPC.getObjectPath(), 
                                                 		                                  instStorageVolume.getObjectPath(), 
                                                 		                                  lunDN);
                                                                                          
                                                 // The first LUPath linking this host group to the
                                                 // volume wins; later ones are not looked at.
                                                 return instAssoc.filterProperties(propertyList);
                                             }
                                         }
                                     }
                                     // getting here means that there was no LUPath
                                     // object linking the SCSI protocol controller
                                     // and the storage volume
                                }                          
              
            }

            // if the code reaches this point then the input object name 
            // doesn't correspond to an available instance of this class
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
        } catch (WBEMException we) {
            // Every not-found (code 6) is rethrown naming the requested association path. This
            // includes one raised while fetching either endpoint, so the caller sees this
            // association as not found.
            if(we.getID() == WBEMException.CIM_ERR_NOT_FOUND)
            {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
            }
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }
    
    /**
     * Reference enumerations of instances or association paths are collected 
     * and returned by this method.
     * 
     * This method collects the association instance or object paths which have 
     * the the input object name as either the value of the antecedent or 
     * dependent reference properties (as specified by the input role property).
     * The collected data may be instances or object paths.
     * 
     * If the input object name is of type 
     * <code>HITACHI_SCSIProtocolController</code> or 
     * <code>HITACHI_StorageVolume</code> then 
     * <code>HITACHI_SCSIPCForStorageVolume</code> instance data will be 
     * collected.
     * 
     * @param iter the data structure used to hold the collected data.
     * @param assocName the CIM Class the input association name must resemble,
     * namely <code>HITACHI_SCSIPCForStorageVolume</code>.
     * @param objectName the conforming object name expected to be found in this 
     * method.
     * @param role the desired reference property which must point to the input
     * object, or null.
     * @param includeClassOrigin passed on to the enumeration of the other 
     * end-point.
     * @param propertyList the desired properties of the returned instances.
     * @param filterQueryLanguage currently ignored.
     * @param filterQuery currently ignored.
     * @param continueOnError passed on to the enumeration of the other 
     * end-point.
     * @param isObjectPath true if object paths are to be returned or false if
     * instances are to be returned.
     * 
     * @throws WBEMException general exception field.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, 
                             CIMObjectPath assocName, 
                             CIMObjectPath objectName, 
                             String role, 
                             boolean includeClassOrigin, 
                             String[] propertyList, 
                             String filterQueryLanguage, 
                             String filterQuery,
                             boolean continueOnError, 
                             boolean isObjectPath)
                       throws WBEMException
    {
        try 
        {
            // getting various string values used during the enumeration 
            // process.
            String cnSCSIPC = getReference1ClassName();
            String cnStorageVolume = getReference2ClassName();
            String pnSCSIPC = getReference1PropertyName();
            String pnStorageVolume = getReference2PropertyName();

            if( (null != assocName) &&
                ("HITACHI_SCSIPCForStorageVolume".equalsIgnoreCase(assocName.getObjectName())) )
            {
                if( (objectName.getObjectName().equalsIgnoreCase(cnSCSIPC)) &&
                    ( (null == role) || (role.equalsIgnoreCase(pnSCSIPC)) ) )
                {
                    // first getting the instance of the input object name 
                    // which is used to determine if the input value exists.
                    CIMInstance instSCSIPC = null;
                    try {
                        // Any WBEMException from the lookup counts as "does not exist". The method
                        // then adds nothing and still marks iter done.
                        instSCSIPC = getReference1Instrumentation().getInstance(objectName, false, true, null);
                    } catch (WBEMException e) {
                        instSCSIPC = null;
                    }
                                        
                    if(null != instSCSIPC)
                    {
                        // -1 marks a part that did not parse. Parsing happens only after the
                        // controller is known to exist.
                        short sPortID = -1, sHostGroupID = -1;

                        // the device ID for the input object name should be 
                        // the port ID and the host group ID joined by the ID
                        // separator
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        
                        if(null != cpDeviceID)
                        {
                            String cvDeviceID = (String) cpDeviceID.getValue();

                            String portID = ProviderLibs.getAllButEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            String hostGroup = ProviderLibs.getEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);

                            try {
                                sPortID = Short.parseShort(portID);
                                sHostGroupID = Short.parseShort(hostGroup);
                            } catch( IllegalArgumentException e ) {
                                // no need to do anything here since the 
                                // exception means that the input DeviceID 
                                // key value did not contain seperate integers
                            }
                        }

                        if( (-1 != sPortID) && (-1 != sHostGroupID) )
                        {
                            // the system name should be for a HITACHI device
                            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

                            CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                            LUPathObject.getLUPaths(device.getRMIObject(),
                                                    callback,
                                                    sPortID);
                            LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                            callback = null;

                            // process each LUPath object and determine if it
                            // is associated with the port and host group
                            for( LUPathObject luPath = luPaths.poll();
                                 luPath != null;
                                 luPath = luPaths.poll() )
                            {
                                if( sHostGroupID == luPath.getSHostGrp() )
                                {
                                    // compute the long device number for the
                                    // LUPath object
                                    short ldkc = luPath.getDKC();
                                    short cu = luPath.getCU();
                                    short ldev = luPath.getLDEV();

                                    // The long device number uses the same rule as the other
                                    // LUPath loops in this class.
                                    long dn = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev);
                                    
                                    String lunDN = luPath.getLunString();

                                    // now get the list of elements of type 
                                    // StorageVolume whose device ID matches 
                                    // the long device number and whose system
                                    // name matches the device.
                                    Hashtable<String, Object> expectedValues = new Hashtable<String, Object>();
                                    String deviceID = String.valueOf(dn);

                                    expectedValues.put("DeviceID", deviceID);
                                    // DeviceID together with SystemName limits the match to the
                                    // volume on this device.
                                    expectedValues.put("SystemName", device.getStorageSystemName());

                                    // although this is called with a custom
                                    // iterator in all likelihood there will 
                                    // only be one StorageVolume instance to be
                                    // found
                                    CustomCloseableIterator<CIMObjectPath> iterStorageVolume = new CustomCloseableIterator<CIMObjectPath>();
                                    // Object paths are always requested here (true), whatever
                                    // isObjectPath says. Each result is used as the Dependent
                                    // reference, and the iterator is typed for CIMObjectPath.
                                    getReference2Instrumentation().enumerate(iterStorageVolume, 
                                                                             objectName,
                                                                             false,
                                                                             includeClassOrigin,
                                                                             propertyList,
                                                                             null,
                                                                             null,
                                                                             continueOnError,
                                                                             true,
                                                                             expectedValues,
                                                                             null);

                                    while(iterStorageVolume.hasNext())
                                    {
                                        if(isObjectPath)
                                        {
                                            // Only the association path is added here, so the LUN
                                            // string is not used.
                                            iter.add(generateObjectPath(objectName, instSCSIPC.getObjectPath(), iterStorageVolume.next()));
                                        }
                                        else
                                        {
                                            // generate the CIMInstance object to be returned to the caller of this method
                                            CIMInstance instAssoc = generateInstance(objectName, 
                                                                                     instSCSIPC.getObjectPath(), 
                                                                                     iterStorageVolume.next(),
                                                                                     lunDN);
                                            // propertyList is applied to each association instance
                                            // before it is added.
                                            iter.add(instAssoc.filterProperties(propertyList));
                                        }
                                    }
                                }
                            }
                        }
                        // else if the input elements don't contain integer 
                        // values for the port and host group then there are no
                        // objects to return
                    }
                    // else there is no matching element to return
                }
                else if( (objectName.getObjectName().equalsIgnoreCase(cnStorageVolume)) &&
                         ( (null == role) || (role.equalsIgnoreCase(pnStorageVolume)) ) )
                {
                    // first getting the instance of the input object name 
                    // which is used to determine if the input value exists.
                    CIMInstance instStorageVolume = null;
                    try {
                        // Any WBEMException from the lookup counts as "does not exist". The result
                        // is then empty, not an error.
                        instStorageVolume = getReference2Instrumentation().getInstance(objectName, false, true, null);
                    } catch (WBEMException e) {
                        instStorageVolume = null;
                    }
                    
                    if(null != instStorageVolume)
                    {
                    	// the system name should be for a HITACHI device
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        
                        // the device ID for the input object name should be the
						// long device number
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        
                        if(null != cpDeviceID)
                        {
                        	String deviceID = (String) cpDeviceID.getValue();
                            if(null != deviceID )
                            {
                            	short[] deviceIDValues = BaseDeviceNumber.getDevIdStringValues(deviceID);
                            	
                            	// All three DeviceID parts must be readable, or nothing is
                            	// returned.
                            	if( (-1 != deviceIDValues[0]) && (-1 != deviceIDValues[1]) && (-1 != deviceIDValues[2]) )
                                {
                            		// get all LUPath objects associated with the
                                    // given long device number
                                    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                                    LUPathObject.getLUPaths(device.getRMIObject(),
                                                            callback,
                                                            deviceIDValues[0],deviceIDValues[1],deviceIDValues[2]);
                                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                            		
                		            for( LUPathObject luPath = luPaths.poll();
                                         luPath != null;
                                         luPath = luPaths.poll() )
                                    {
                                    	short portID = luPath.getSPort();
                                        short domainID = luPath.getSHostGrp();
                                        short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(portID, device.getSerialNumber());
                                        // This LUN string becomes the DeviceNumber of each
                                        // association built from this path.
                                        String lunDN = luPath.getLunString();
                                        
                                        String spcDeviceID = portID + "." + domainID;
                                        String spcSystemName = device.getStorageSystemName() + "." + ctrID;
                                        
                                        Hashtable<String, Object> expectedValues = new Hashtable<String, Object>();
                                        expectedValues.put("DeviceID", spcDeviceID);
                                        expectedValues.put("ElementName", spcSystemName);
                                        
                                        // although this is called with a custom
                                        // iterator in all likelihood there will 
                                        // only be one element to be found
                                        CustomCloseableIterator<CIMObjectPath> iterSCSIPC = new CustomCloseableIterator<CIMObjectPath>();
                                        // Object paths are always requested here, whatever
                                        // isObjectPath says. Each result becomes the Antecedent
                                        // reference.
                                        getReference1Instrumentation().enumerate(iterSCSIPC, 
                                                                                 objectName,
                                                                                 false,
                                                                                 includeClassOrigin,
                                                                                 propertyList,
                                                                                 null,
                                                                                 null,
                                                                                 continueOnError,
                                                                                 true,
                                                                                 expectedValues,
                                                                                 null);
                                        while (iterSCSIPC.hasNext()) {
                                            if (isObjectPath) {
                                                    // Each controller path found becomes the Antecedent,
                                                    // and the existing volume becomes the Dependent.
                                                    iter.add(generateObjectPath(objectName, iterSCSIPC.next(),instStorageVolume.getObjectPath()));
                                            }else{
                                                    // generate the CIMInstance object to be returned to the caller of this method
                                                    CIMInstance instAssoc = generateInstance(objectName, 
                                                                                             iterSCSIPC.next(), 
                                                                                             instStorageVolume.getObjectPath(), 
                                                                                             lunDN);
                                                    iter.add(instAssoc.filterProperties(propertyList));
                                            }
                                        }            
                                    }
                                }
                            }
                        } //else the input object name has no DeviceID key.
                    } //else the input instance of Storage Volume does not exist.
                } //else the request is not defined for this instrumentation
            }
            
            // ALWAYS call the done method of the top level input iterator
            if(null != iter)
            {
                iter.done();
            }
        } 
        catch (WBEMException we) {
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } 
        catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            // Unlike the WBEMException path, other failures are logged at SEVERE before the
            // iterator is closed.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);

            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
        
    /**
     * Private helper class derived directly from IteratorCallbackIMPL which 
     * collects the instance or object path of the association represented by 
     * this class. This class uses the service provided by the 
     * PortandHostGroupInfo and pairs each port and host group with the storage
     * volumes of its LUPath objects.
     */
    private class CallbackHandler <E extends PortandHostGroupInfo> extends IteratorCallbackIMPL<E>
    {
        protected CallbackHandler(CustomCloseableIterator<?> iter, 
                                  boolean isObjectPath, 
                                  ReferenceInfo refInfo, 
                                  CIMObjectPath op,
                                  String[] propertyList, 
                                  boolean localOnly, 
                                  boolean includeClassOrigin)
        {
            // The superclass takes localOnly and includeClassOrigin before propertyList, unlike
            // this constructor's order.
            super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
        }

        /**
         * Adds an association element to the iterator for each LUPath object
         * of the given port and host group.
         * 
         * @param item the port and host group information.
         * 
         * @return true if there are further possible enumerated objects,
         * false, otherwise.
         */
        @Override
        public boolean returnItem(E item)
        {
            // true asks the producer for more items. false is returned only when mIter has already
            // been closed.
            boolean ret = true;
            
            // once the iterator within this callback has been closed no 
            // further enumeration should occur.
            if(!mIter.isClosed())
            {
                try {
                    PortandHostGroupInfo hostGroupInfo = item;
                    
                    short port = hostGroupInfo.getPortID();
                    short hostGroup = hostGroupInfo.getHostgroupID();
                    
                    // the serial number of the host group identifies the 
                    // device needed to retrieve the LUPath objects
                    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                    // The device is found from the host group's own serial number, not from the
                    // device loop in enumerate.
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(hostGroupInfo.getSerialNumber());
                    LUPathObject.getLUPaths(device.getRMIObject(), callback, port);
                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                    callback = null;
                    
                    for( LUPathObject luPath = luPaths.poll();
                            (luPath != null);
                            luPath = luPaths.poll() )
                    {
                       // This keeps only the LUPaths of this host group; the query above was by
                       // port only.
                       if(hostGroup == luPath.getSHostGrp())
                        {
                            short ldkc = luPath.getDKC();
                            short cu = luPath.getCU();
                            short ldev = luPath.getLDEV();
                            String lunDN = luPath.getLunString ();
                            // The long device number uses the same rule as the other LUPath loops
                            // in this class.
                            long deviceID = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev );
                         
                            DeviceNumber dn = DeviceNumber.find(Long.toString(deviceID),device.getRMIObject());
                            
                            // mOP is the op passed to enumerate. It is the base path for both
                            // references.
                            CIMObjectPath opStorageVolume = SCSIPCForStorageVolumeInstrumentation.this.getReference2Instrumentation().generateObjectPath(mOP,dn);
                            CIMObjectPath opSCSIPC = SCSIPCForStorageVolumeInstrumentation.this.getReference1Instrumentation().generateObjectPath(mOP, hostGroupInfo);
                            
                            if(mIsObjectPath)
                            {
                                mIter.add(SCSIPCForStorageVolumeInstrumentation.this.generateObjectPath(mOP, opSCSIPC, opStorageVolume));
                            }
                            else
                            {
                                // propertyList from enumerate is applied to each instance before
                                // it is added.
                                CIMInstance ci = SCSIPCForStorageVolumeInstrumentation.this.generateInstance(mOP, opSCSIPC, opStorageVolume,lunDN);
                                mIter.add(ci.filterProperties(mPropertyList));
                            }
                        }
                    }
                } catch (Throwable thrown) {
                    // A failure closes mIter with the exception set. This call still returns true,
                    // and every later call returns false because the iterator is closed.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            }
            else
            {
                ret = false;
            }

            return ret;
        }
    }
}
