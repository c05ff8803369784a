/*
 * Serves CIM enumeration, single-instance lookup and change indications for
 * HITACHI_SCSIProtocolControllerMaintenance, one instance per port and host group record of a
 * managed storage system. enumerate turns expected association values into controller, port and
 * domain filters and has PortandHostGroupInfo stream matching records into one CallbackHandler per
 * device, whose iterators are merged into the caller's iterator. generateObjectPath and
 * generateInstance build every path and instance, adding resource group and FC-SP authentication
 * data to the record. processIndicationFilter registers this object for port/host group cache
 * updates only while listening, which is what drives the cacheItem methods.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.AuthUserInfoFCSP;
import com.elbelio.smi.maintenance.common.ResourceGroupInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Provides Instance management for HITACHI_SCSIProtocolControllerMaintenance
 */
public class SCSIProtocolControllerMaintenanceInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier
{
    /** The indication filter queries now active, in upper case. */
    private final Set<String> mActiveFilters = new HashSet<String>();

    /**
     * Receives port/host group records for one device and appends each to that device's iterator
     * as a reference, an object path or a full instance, depending on how the handler was built.
     */
    private class CallbackHandler<E extends PortandHostGroupInfo> extends IteratorCallbackIMPL<E>
    {
        /**
         * See IteratorCallbackIMPL
         */
        protected CallbackHandler(CustomCloseableIterator<?> iter,
                                  boolean isObjectPath,
                                  ReferenceInfo refInfo,
                                  CIMObjectPath op,
                                  boolean localOnly,
                                  boolean includeClassOrigin,
                                  String[] propertyList)
        {
            super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
        }
        
        public boolean returnItem(E item)
        {
            // The result is true while the iterator is open, including the call in which a failure
            // closes it, so only later calls return false.
            boolean ret=true;
            if (!mIter.isClosed())
            {
                // Exceptions are handed to the iterator
                try
                {
                    // A null record is skipped without touching the iterator.
                    PortandHostGroupInfo phgi = (PortandHostGroupInfo)item;
                    if (null != phgi)
                    {
                        // Reference info takes precedence: when it is set, only the object path is
                        // recorded, even if full instances were requested.
                        if (null != mRefInfo)
                        {
                            mRefInfo.addReference(mIter, generateObjectPath(mOP, phgi));
                        }
                        else if (mIsObjectPath)
                        {
                            mIter.add(generateObjectPath(mOP, phgi));
                        }
                        else
                        {
                            mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin,
                                                       mPropertyList, phgi));
                        }
                    }
                }
                catch (Throwable thrown)
                {
                    // Any failure, checked or not, becomes a CIM_ERR_FAILED exception stored on
                    // the iterator, and closing the iterator makes every later call return false.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                                         thrown.toString(),
                                                         null, thrown);
                    mIter.setException(we);
                    mIter.close(); // Cancel any other requests on the iterator
                }
            }
            else
            {
                ret=false;
            }
            return ret;
        }
    }
    
    /**
     * Creates a SCSIProtocolControllerMaintenance instance ID from the provided 
     * port/host group info.
     *
     * @param rmiobj        - The storage system RMI interface
     * @param phgi          - Hostgroup and port information
     *
     * @return InstanceID of a SCSIProtocolControllerMaintenance
     */
    static public String createInstanceID(RMIObjectMapping rmiobj,
                                          PortandHostGroupInfo phgi)
        throws Exception
    {
        // Builds six dot-separated parts, for example port 5, host group 3, system name A.12345
        // and controller 0 give
        // "HITACHI_SCSIProtocolControllerMaintenance.5.3.HITACHI_StorageProcessorSystem.A.12345.0";
        // a system name that contains dots adds more tokens.
        return "HITACHI_SCSIProtocolControllerMaintenance." + phgi.getPortID() + "." +
           phgi.getHostgroupID() + "." + "HITACHI_StorageProcessorSystem" + "."+
           rmiobj.getStorageSystemName()+ "." + phgi.getCtrlID();
    }
    
    /**
     * Parses an SCSIProtocolControllerMaintenance instance ID into its component
     * parts.
     *
     * @param instanceID    SCSIProtocolControllerMaintenance instanceID
     *
     * @return array of Strings
     *         [0] - Port ID
     *         [1] - Host group ID
     *         [2] - Controller ID
     *         [3] - Serial number
     * @exception WBEMException  If the InstanceID is null or malformed
     */
    static public String[] parseInstanceID(String instanceID)
        throws WBEMException
    {
        String[] ret=null;
        if (null != instanceID)
        {
            StringTokenizer tokenizer = new StringTokenizer(instanceID, ".");
            int tokCount = tokenizer.countTokens();
            // Exactly seven tokens are accepted, which means the storage system name must split
            // into exactly two dot-separated parts; the second part is returned as the serial
            // number, and the controller ID comes last even though it sits at index 2 of the
            // result.
            if (7 == tokCount)
            {
                ret = new String[4];
                // skip HITACHI_SCSIProtocolControllerMaintenance
                tokenizer.nextToken();
                // Port ID
                ret[0] = tokenizer.nextToken();
                // host group id
                ret[1] = tokenizer.nextToken();
                // skip HITACHI_StorageProcessorSystem
                tokenizer.nextToken();
                // skip first part of the storage system name
                tokenizer.nextToken();
                // Serial number
                ret[3] = tokenizer.nextToken();
                // Controller ID
                ret[2] = tokenizer.nextToken();
            }
        }
        // Null input and any token count other than seven both end up here.
        if (null == ret)
        {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
                                    "Invalid instanceID value for " +
                                    "HITACHI_SCSIProtocolControllerMaintenance" +
                                    ": " + instanceID);
        }
        return ret;
    }
    
    
    /* If listening, delivers an instance creation indication */
    public <T extends Serializable> void cacheItemAdded(T obj)
    {
        if (isListening())
        {
            try
            {
                // The path carries only host, namespace, class name and schema, with no keys;
                // generateInstance derives the InstanceID key from the record itself.
                CIMObjectPath op = new CIMObjectPath(null,
                                               JServerProperties.getServerHost(), null,
                                               ProviderLibs.getImplementationNamespace(),
                                               "HITACHI_SCSIProtocolControllerMaintenance", null,
                                               "http://schemas.elbelio.com/wbem/wsman/1/vsp");
                // obj must be a PortandHostGroupInfo, because generateInstance casts its first
                // argument; any failure is only logged, so a cache update never fails on account
                // of an indication.
                CIMInstance sourceInstance = generateInstance(op, true, true, null, obj);
                 
                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication = helper.createInstCreationInstance(
                                             sourceInstance);
                mHandle.deliverEvent(indication, null);
            }
            catch (Throwable t)
            {
                mLogger.log(Level.SEVERE,
                            "Caught exception trying to generate a HITACHI_SCSIProtocolControllerMaintenance added indication instance", 
                            t);
            }
        }
        
        return;
    }
 
    /* If listening, delivers an instance deletion indication */
    public <T extends Serializable> void cacheItemDeleted(T obj)
    {
        if (isListening())
        {
            try
            {
                CIMObjectPath op = new CIMObjectPath(null, 
                                               JServerProperties.getServerHost(), null,
                                               ProviderLibs.getImplementationNamespace(),
                                               "HITACHI_SCSIProtocolControllerMaintenance", null,
                                               "http://schemas.elbelio.com/wbem/wsman/1/vsp");
                // Built from the deleted record as passed in, since it can no longer be looked up.
                CIMInstance sourceInstance = generateInstance(op, true, true, null, obj);
                
                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication = helper.createInstDeletionInstance(
                                             sourceInstance);
                mHandle.deliverEvent(indication, null);
            }
            catch (Throwable t)
            {
                mLogger.log(Level.SEVERE,
                            "Caught exception trying to generate a HITACHI_SCSIProtocolControllerMaintenance deleted indication instance", 
                            t);
            }
        }
        
        return;
    }
 
    /* If listening, delivers an instance modification indication */
    public <T extends Serializable> void cacheItemModified(T obj)  
    {
        if (isListening())
        {
            try
            {
                CIMObjectPath op = new CIMObjectPath(null, 
                                               JServerProperties.getServerHost(), null,
                                               ProviderLibs.getImplementationNamespace(),
                                               "HITACHI_SCSIProtocolControllerMaintenance", null,
                                               "http://schemas.elbelio.com/wbem/wsman/1/vsp");
                // The record passed in supplies the previous state of the instance.
                CIMInstance prevInstance = generateInstance(op, false, true, null, obj);
                
                // Look up the current PortandHostGroupInfo to build the new instance
                PortandHostGroupInfo port = (PortandHostGroupInfo)obj;
                // The current state is read again using the same serial, system, controller, port
                // and host group IDs, so the indication compares old and new values of one
                // port/host group.
                PortandHostGroupInfo newInst = PortandHostGroupInfo.find(port.getSerialNumber(),
                                                               port.getSystemName(),
                                                               String.valueOf(port.getCtrlID()),
                                                               String.valueOf(port.getPortID()),
                                                               String.valueOf(port.getHostgroupID()), null, false, null);
                if (null != newInst)
                {
                    CIMInstance sourceInstance = generateInstance(op, true, true, null, newInst);
                    
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication = helper.createInstModificationInstance(
                                                 sourceInstance, prevInstance);
                    mHandle.deliverEvent(indication, null);
                }
                else
                {
                    // Without a current record no modification indication is sent at all.
                    mLogger.severe("Unable to find a port that that matches: " + port.toString());
                }
            }
            catch (Throwable t)
            {
                mLogger.log(Level.SEVERE,
                            "Caught exception trying to generate a HITACHI_SCSIProtocolControllerMaintenance modified indication instance", 
                            t);
            }
        }
        
        return;
    }
    
    /**
     * Streams every matching port/host group instance or path into iter, or into refInfo for
     * association calls, and marks iter done unless an error closed it.
     */
    public void enumerate(CustomCloseableIterator<?> iter, // May be null if only getting ref and associators are desired.  
                          CIMObjectPath op,
                          boolean localOnly,
                          boolean includeClassOrigin,
                          String[] propertyList,
                          String filterQueryLanguage,
                          String filterQuery,
                          boolean continueOnError,
                          boolean isObjectPath,
                          Hashtable<String, Object> expectedValues, // Expected values for this enumeration, null means no expected values
                          ReferenceInfo refInfo) throws WBEMException // If Reference or Associators is specified by the caller reference/association info is stored here, NULL if no references should be needed
    
    {
        // Restrictions on the enumeration taken from the expectedValues
        String expCtrID=null;
        String expPortID=null;
        String expDomainID=null;
        String expClientType=null;
        
        // Obtain the managed devices for the caller
        List<RMIObjectMapping> devices;
        try
        {
            // Selects the storage systems the caller may see, using the InstanceID key and any
            // expected values.
            devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);
            if (null != expectedValues)
            {
                // An association call has to resolve to exactly one device; otherwise the caller
                // receives an empty, finished result instead of an error.
                if (1 !=devices.size())
                {
                    mLogger.log(Level.SEVERE, "{0} called with parameters for an association call, no device info"+
                                "available. expValues: {1}, devices found: {2}",
                                new Object[] {"HITACHI_StorageVolume", expectedValues, devices.size()});
                    if (null != iter)
                    {
                        iter.done();
                    }
                    return;
                }
                
                /* To determine if the input fits this enumerate call set the expCtrID, expPortID and/or 
                 * expDomainID values to a non-null value. 
                 * 
                 * First check if SystemName is not null, if it is not null parse the SystemName
                 * and set the expCtrID
                 * 
                 * Next check if DeviceID is not null, if so set the expPortID and expDomainID
                 * 
                 * Both of the above should restrict the enumeration of the iterators
                 * according to the above constraints.
                 *
                 * If DeviceID is null, also check if PortID and or DomainID
                 * are set. When they are set that also constrains the enumeration, so set
                 * the expPortID and/or expDomainID to these values.
                 */
                String expSysName = (String)expectedValues.get("SystemName");
                // The controller filter is the text after the last ID separator of SystemName, as
                // returned by ProviderLibs.getEndString.
                if (null != expSysName)
                {
                    expCtrID = ProviderLibs.getEndString(expSysName,
                                                         ProviderConstants.ID_SEPERATOR_AS_CHAR);
                }
                
                // Client type restriction from the InstanceID
                expClientType = (String)expectedValues.get("InstanceID");
                
                // Now check if DeviceID is not null
                String expDeviceID = (String)expectedValues.get("DeviceID");
                // DeviceID is split at the ID separator into port (the part before) and domain
                // (the part after); when it is present, separate PortID and DomainID values are
                // ignored.
                if (null != expDeviceID)
                {
                    expPortID = ProviderLibs.getAllButEndString(expDeviceID,
                                                                ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    expDomainID = ProviderLibs.getEndString(expDeviceID,
                                                            ProviderConstants.ID_SEPERATOR_AS_CHAR);
                }
                else
                {
                    String strPortID = (String)expectedValues.get("PortID");
                    if (null != strPortID)
                    {
                        expPortID = strPortID;
                    }
                    String strDomainID = (String)expectedValues.get("DomainID");
                    if (null != strDomainID)
                    {
                        expDomainID = strDomainID;
                    }
                }
            }
        
            // One private iterator per device is collected here; after the loop,
            // ProviderLibs.processMultipleIterators merges them into iter.
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
            for (RMIObjectMapping device:devices)
            {
                CustomCloseableIterator<?> deviceIter;
                // Per-device iterators hold object paths only for a plain path enumeration;
                // reference calls and instance calls use the instance type.
                if (isObjectPath && null == refInfo) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                }
                else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                
                // Add the iterator to the iterList
                iterList.add(deviceIter);

                CallbackHandler<PortandHostGroupInfo> callback = 
                        new CallbackHandler<PortandHostGroupInfo>(deviceIter,
                                                                  isObjectPath,
                                                                  refInfo,
                                                                  op,
                                                                  localOnly,
                                                                  includeClassOrigin,
                                                                  propertyList);
                
                // Null filters leave that dimension unrestricted; the InstanceID expected value is
                // passed on as the last filter argument together with continueOnError.
                PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(),
                                                             callback,
                                                             device.getStorageSystemName(),
                                                             expCtrID,
                                                             expPortID,
                                                             expDomainID,
                                                             null,
                                                             false,
                                                             expClientType, continueOnError);
                
            }
            
            // Process the multiple iterators 
            ProviderLibs.processMultipleIterators(
                                          iter, iterList,
                                          ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        } catch (WBEMException we) {
            // Record and throw the exception
            if (null != iter) 
            {
                // The caller's iterator receives the error and is closed before the exception is
                // rethrown, so the finally block does not mark it done.
                iter.setException(we);
                iter.close();
            }

            throw we;
        } catch (Throwable th) {
            // Non-WBEM failures are wrapped as CIM_ERR_FAILED and handled in the same way.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            // Record and throw the exception
            if (null != iter) 
            {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }finally {
            // done is only signalled on an iterator that is still open, which covers normal
            // completion and the early return for an ambiguous association call.
            if (null != iter && !iter.isClosed()) 
            {
                iter.done();
            }
        } 
        
        return;
    }
    
    /**
     * Builds the full instance for the PortandHostGroupInfo in args[0]. Missing resource group or
     * FC-SP data leaves the matching properties null and only logs a warning; property filtering
     * is left to callers such as getInstance.
     */
    public CIMInstance generateInstance(final CIMObjectPath path,
                                        boolean localOnly,
                                        boolean includeClassOrigin,
                                        String[] propList,
                                        Object ... args) throws Exception 
    {
        // Validates args and supplies the InstanceID key; validation failures propagate before the
        // try block and are not wrapped.
        CIMObjectPath op = generateObjectPath(path, args);
        PortandHostGroupInfo phgi = (PortandHostGroupInfo)args[0];
        CIMInstance ret=null;
        try
        {
            UnsignedInteger64 rsgID = null;
            String rsgName = null;
            
            // ResourceGroupID is converted through BigInteger to CIM uint64.
            ResourceGroupInfo rsg = ResourceGroupInfo.find(phgi);
            if (null != rsg) {
                rsgID = new UnsignedInteger64(BigInteger.valueOf(rsg.getId()));
                rsgName = rsg.getNickName();
            }
            else {
                mLogger.warning("Unable to find ResourceGroupinfo for: " + phgi);
            }
            
            String[] fcspInitiatorUsername = null;
                
            String fcspTargetUsername = null;
            Boolean fcspAuthenticationOfGroup = null;
                    
            // FC-SP authentication data is looked up by port ID, and then the target entry within
            // it by host group ID.
            AuthUserInfoFCSP fcsp = AuthUserInfoFCSP.find(phgi.getPortID());
            if (null!=fcsp) 
            {
                fcspInitiatorUsername = parseInitiatorName(fcsp.getByUserName());
                AuthUserInfoFCSP.TargetInfoFCSPClass target = fcsp.getTargetInfos(new Integer(phgi.getHostgroupID()));
                if (null != target) 
                {
                    // A switch value of 0 means true and 1 means false; any other value leaves
                    // FCSPAuthenticationOfGroup null.
                    switch(target.getTargetGroupAuthSwitch()) 
                    {
                        case 0: fcspAuthenticationOfGroup = true; break;
                        case 1: fcspAuthenticationOfGroup = false; break;                    
                    }
                    
                    // The target user name bytes are rendered as a hex string, while the initiator
                    // name is split into one string per byte.
                    fcspTargetUsername = ProviderLibs.getHexString(target.getTargetUserName());
                }
                else {
                    mLogger.warning("Unable to find TargetInfoFCSPClass with host group ID: " + phgi.getHostgroupID());
                }
            }
            else {
                mLogger.warning("Unable to find AuthUserInfoFCSP with ID: " + phgi.getPortID());
            }
                    
            CIMProperty<?>[] keys = op.getKeys();
            // keys[0] is the InstanceID key that generateObjectPath built; FCSPProtocol is always
            // "CHAP", even when no FC-SP data was found.
            CIMProperty<?>[] props = new CIMProperty<?>[] { keys[0],
                new CIMProperty<String>("HostGroupName", CIMDataType.STRING_T,
                                    phgi.getHostGroupNickName(), false),
                new CIMProperty("HostModeOption", CIMDataType.UINT16_ARRAY_T,
                                    phgi.getHostModeOption(), false),
                
                new CIMProperty<UnsignedInteger64>("ResourceGroupID", CIMDataType.UINT64_T, rsgID, false),
                new CIMProperty<String>("ResourceGroupName", CIMDataType.STRING_T, rsgName, false),
                
                new CIMProperty<String>("FCSPTargetUserName", CIMDataType.STRING_T, fcspTargetUsername, false),
                new CIMProperty<Boolean>("FCSPAuthenticationOfGroup", CIMDataType.BOOLEAN_T, fcspAuthenticationOfGroup, false),
                new CIMProperty<String[]>("FCSPInitiatorUserName", CIMDataType.STRING_ARRAY_T, fcspInitiatorUsername, false),
                new CIMProperty<String>("FCSPProtocol", CIMDataType.STRING_T, "CHAP", false)
            };
                
            ret = new CIMInstance(op, props);
        } catch (Throwable th) {
            // Every failure, including a missing record type in args, reaches the caller as
            // CIM_ERR_FAILED.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
                                    th);
        }
        return ret;
    }
    
    /**
     * Returns a path that keeps the scheme, host, port, namespace and schema of op but replaces
     * its class and keys with this class and the record's InstanceID.
     */
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception 
    {
        // Exactly one PortandHostGroupInfo argument is expected.
        ProviderLibs.validateVARArgs(new Class[] { PortandHostGroupInfo.class},
                                     args, "HITACHI_SCSIProtocolControllerMaintenance");
        PortandHostGroupInfo phgi = (PortandHostGroupInfo)args[0];
        
        CIMObjectPath ret=null;
        try
        {
            // The RMI mapping is found through the record's serial number, and it supplies the
            // storage system name that is embedded in the InstanceID.
            CIMProperty<?>[] keys = new CIMProperty<?>[] {
                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
                                    createInstanceID(RMIObjectMapping.getRMIObjectMapping(
                                        phgi.getSerialNumber()), phgi), true)};
            ret=new CIMObjectPath(op.getScheme(), op.getHost(),op.getPort(),op.getNamespace(),
                                  "HITACHI_" + "SCSIProtocolControllerMaintenance",(CIMProperty[]) keys,
                                  op.getXmlSchemaName());
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    th.toString(), null, th);
        }
        
        return ret;
    }
    
    /* Returns a CIMInstance based on the data in objName */
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeClassOrigin,
                                   String[] propertyList) throws WBEMException {
        try 
        {
            // A path without an InstanceID key falls through to CIM_ERR_NOT_FOUND.
            String cvInstanceID = (null != op.getKey("InstanceID")) ? 
                                   (String)op.getKey("InstanceID").getValue() : null;
                
            if (null != cvInstanceID) 
            {
                // A malformed InstanceID throws CIM_ERR_INVALID_PARAMETER, which the first catch
                // rethrows unchanged.
                String[] hostGroupsVals = parseInstanceID(cvInstanceID);
                
                // Now create the PortandHostGroupInfo obj, and generate an instance
                PortandHostGroupInfo phgi = null;
                // Nullify any failures, it means the obj instance was not found
                try {
                    // The lookup uses serial, controller, port and host group from the parsed
                    // InstanceID and passes no system name; a WBEMException from the lookup counts
                    // as not found.
                    phgi = PortandHostGroupInfo.find(hostGroupsVals[3],
                                                     null,
                                                     hostGroupsVals[2],
                                                     hostGroupsVals[0],
                                                     hostGroupsVals[1],
                                                     null, false, null);                     
                }catch (WBEMException we) {
                }
                if (null != phgi) //Found
                {
                    CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin,
                                                      propertyList, phgi);
                    // The instance is built with the path from the request, then reduced to the
                    // requested properties.
                    return ci.filterProperties(propertyList);
                }
            }
            
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        } catch (WBEMException we) {
            // WBEM errors, including NOT_FOUND and INVALID_PARAMETER, pass through unchanged, and
            // all other failures become CIM_ERR_FAILED.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    th.toString(), null, th);
        }
    }
    
    /**
     * Turns each byte into a one-character string decoded with the platform default charset, so a
     * three-byte name gives a three-element array; an empty array gives an empty result.
     */
    private String[] parseInitiatorName(byte[] name) {
        String [] ret = new String[name.length];
        
        for (int x=0; x<name.length; x++) {
            ret[x] = new String(new byte[] {name[x]});
        }
        
        return ret;
    }
    
    /**
     * See Instrumentation class 
     */
    public void processIndicationFilter(final String query,
                                        boolean startListening)
    {
        // All three indication queries share one listen flag, on while any of them is active.
        // Matching ignores case, and any other query leaves the state unchanged.
        boolean oldListenState = isListening();
        
        if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIProtocolControllerMaintenance".equalsIgnoreCase(query))
        {
            setListen4InstModWhileAnyActive(mActiveFilters, query, startListening);
        }
        else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIProtocolControllerMaintenance".equalsIgnoreCase(query))
        {
            setListen4InstModWhileAnyActive(mActiveFilters, query, startListening);
        }
        else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIProtocolControllerMaintenance".equalsIgnoreCase(query))
        {
            setListen4InstModWhileAnyActive(mActiveFilters, query, startListening);
        }
        
        // The cache callback is registered or unregistered only when the listen state flips, so
        // repeated start or stop calls for other queries never register it twice or drop it too
        // early.
        if (!oldListenState && isListening())
        {
            // Go from not listening to listening
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
        }
        else if (oldListenState && !isListening())
        {
            // Go from listening to no listening
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
        }
        
        return;
    }
}
