/*
 * Serves the authorized-privilege maintenance CIM class, producing one result per host WWN in each
 * port and host group found on the managed devices. enumerate resolves the devices and any filter
 * values, then hands a CallbackHandler to PortandHostGroupInfo.getPortandHostGroupInfo. The
 * handler's returnItem turns each group into references, object paths or full instances, depending
 * on how the request was made. generateObjectPath builds the InstanceID key, and generateInstance
 * adds a NickName property to that key. getInstance works the other way: it splits an InstanceID
 * back into its parts and looks the group up again.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.AuthorizedPrivilegeInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class AuthorizedPrivilegeMaintenanceInstrumentation extends
    BaseInstrumentation
{

    
    /**
     * Receives port and host group items and pushes results into the shared iterator; fields such
     * as mIter, mRefInfo and mOP come from the base class, filled by the constructor's super call.
     */
    private class CallbackHandler<E extends PortandHostGroupInfo> extends
        IteratorCallbackIMPL<E>
    {

        /**
         * Host WWN filter; null means every WWN of a group is returned, otherwise only WWNs equal
         * to it ignoring case.
         */
        String mExpWWN;

        
        protected CallbackHandler(CustomCloseableIterator<?> iter,
            boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
            String[] propertyList, boolean localOnly,
            boolean includeClassOrigin, String expWWN)
        {
            // The base constructor takes propertyList last, unlike this constructor, so the
            // argument order differs here.
            super(iter, isObjectPath, refInfo, op, localOnly,
                  includeClassOrigin, propertyList);
            mExpWWN = expWWN;
        }

        
        /** 
         * @see com.elbelio.smi.common.IteratorCallbackIMPL#returnItem(java.lang.Object)
         */
        @Override
        public boolean returnItem(E item)
        {
            boolean ret = true;
            // Once the iterator is closed (by the consumer or by an earlier failure), no more work
            // is done and false is returned.
            if (!mIter.isClosed())
            {
                try
                {
                    PortandHostGroupInfo hostGroupInfo = item;
                    String[] hostWWNs = hostGroupInfo.getHostWWNs();
                    // A group yields one result per host WWN: with WWNs A and B and no filter, two
                    // results are added; with filter "a", only A is added.
                    for (String hostWWN : hostWWNs)
                    {
                        if (null != mExpWWN && !mExpWWN.equalsIgnoreCase(hostWWN))
                        {
                            continue;
                        }
                        // Reference collection takes priority over the object-path flag; full
                        // instances are built only when neither applies.
                        if (null != mRefInfo)
                        {
                            mRefInfo.addReference(
                                mIter,
                                generateObjectPath(mOP, hostGroupInfo, hostWWN));
                        }
                        else if (mIsObjectPath)
                        {
                            mIter.add(generateObjectPath(mOP, hostGroupInfo, hostWWN));
                        }
                        else
                        {
                            mIter.add(generateInstance(
                                mOP, mLocalOnly, mIncludeClassOrigin,
                                mPropertyList, hostGroupInfo, hostWWN));
                        }
                    }
                }
                catch (Throwable thrown)
                {
                    // Any failure is stored on the iterator as CIM_ERR_FAILED and the iterator is
                    // closed, but this call still returns true; the next call sees the closed
                    // iterator and returns false.
                    WBEMException we = new WBEMException(
                        WBEMException.CIM_ERR_FAILED, thrown.toString(), null,
                        thrown);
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

    
    /** 
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
        CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
        String[] propertyList, String filterQueryLanguage,
        String filterQuery, boolean continueOnError,
        boolean isObjectPath, Hashtable<String,Object> expectedValues,
        ReferenceInfo refInfo) throws WBEMException
    {
        try
        {
            // The devices are narrowed by the InstanceID property against expectedValues when
            // those are given.
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(
                op, "InstanceID", expectedValues,
                "InstanceID"); 
            String clientType= null;
            String hostWWN = null;
            String ctrID= null;
            String portID= null;
            String domainID= null;
            
            // Non-null expectedValues means the call came through an association, so the filters
            // below are taken from it; otherwise every filter stays null and nothing is narrowed.
            if( null != expectedValues)
            {
                /*
                * if (devices.size() != 1) the expectedValues is
                * not for an association reference call.
                * We are not able to identify what are the properties to be 
                * used for searching hence returning with out setting error.
                */
                if (devices.size() != 1)
                {
                    // Running into this case is only logged; the iterator is finished normally
                    // with done, so the caller gets an empty result, not an error.
                    mLogger.log(
                        Level.SEVERE,
                        "{0} called with parameters for an association call, no device info" +
                                "available. expValues: {1}, devices found: {2}",
                            new Object[]
                            {
                                "HITACHI_AuthorizedPrivilegeMaintenance", 
                                expectedValues, devices.size()
                            }
                    );
                    /* exactly one device must be found */
                    if (iter != null)
                    {
                        iter.done();
                    }
                    return ;
                }
                // Keys that are missing give null, which leaves that filter unset; a value that is
                // not a String would fail the cast and end up in the Throwable handler.
                ctrID = (String)expectedValues.get("CtrID");
                portID =(String) expectedValues.get("PortID");
                domainID = (String)expectedValues.get("DomainID");
                clientType = (String)expectedValues.get("ClientType");
                hostWWN = (String)expectedValues.get("HostWWN");
                
            }
            
            for (RMIObjectMapping device : devices)
            {
                // A new handler is made for each device, all writing into the same iterator;
                // hostWWN is given both to the handler and to the lookup.
                CallbackHandler<PortandHostGroupInfo> callback = new CallbackHandler<PortandHostGroupInfo>(
                    iter, isObjectPath, refInfo, op, propertyList,
                    localOnly, includeClassOrigin, hostWWN);
                PortandHostGroupInfo.getPortandHostGroupInfo(
                    device.getRMIObject(), callback,
                    device.getStorageSystemName(), ctrID, portID, domainID,
                    hostWWN, false, clientType, continueOnError);
            }
        }
        catch (WBEMException we)
        {
            // WBEM errors close the iterator with the original exception before rethrowing, so the
            // consumer and the caller see the same error.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Other throwables are wrapped as CIM_ERR_FAILED, then handled the same way.
            WBEMException we = new WBEMException(
                WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        // done is reached only when every device was processed without a thrown error.
        if (null != iter)
        {
            iter.done();
        }
    }

    
    /** 
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.Object[])
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath path,
        boolean localOnly, boolean includeClassOrigin,
        String[] propList, Object... args) throws Exception
    {
        // The object path is built first so that generateObjectPath checks the argument types
        // before the casts below; its exceptions are not caught in this method.
        CIMObjectPath op = generateObjectPath(path, args);
        PortandHostGroupInfo phgi = (PortandHostGroupInfo)args[0];
        String wwn = (String)args[1];
        CIMInstance ret = null;
        try
        {
            CIMProperty<?>[] keys = op.getKeys();
            
            String nickname = phgi.getWWNNickName(wwn);
            // The instance has two properties: the InstanceID key from the path and the nickname
            // looked up for this WWN.
            CIMProperty<?>[] props = { keys[0],
                new CIMProperty<String>(
                    "NickName", CIMDataType.STRING_T, nickname,
                    false), };
            
            ret = new CIMInstance(op, props);
            return ret;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException(
                WBEMException.CIM_ERR_FAILED, th.toString(), null,
                th);
            throw we;
        }
    }
    
    /** 
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath, java.lang.Object[])
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op,
        Object... args) throws Exception
    {
        // args must hold a PortandHostGroupInfo and a String host WWN, in that order.
        ProviderLibs.validateVARArgs(new Class[] {PortandHostGroupInfo.class, String.class}, args, "HITACHI_AuthorizedPrivilegeMaintenance");
        PortandHostGroupInfo phgi = (PortandHostGroupInfo) args[0];
        String hostWWN = (String) args[1];
        CIMObjectPath ret = null;
        try
        {
            // The key format comes from the non-maintenance AuthorizedPrivilegeInstrumentation, so
            // both classes share one InstanceID layout, which getInstance parses.
            String instanceID = AuthorizedPrivilegeInstrumentation.createInstanceID(phgi, hostWWN);
                        
            CIMProperty<?>[] keys = { new CIMProperty<String>(
                    "InstanceID", CIMDataType.STRING_T, instanceID,
                    true), };
            
            // Scheme, host, port, namespace and XML schema are copied from the request path; only
            // the class name and the keys are replaced.
            ret = new CIMObjectPath(op.getScheme(), op.getHost(),
                op.getPort(), op.getNamespace(),
                "HITACHI_AuthorizedPrivilegeMaintenance", keys,
                op.getXmlSchemaName());
            return ret;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException(
                WBEMException.CIM_ERR_FAILED, th.toString(), null,
                th);
            throw we;
            
        }
    }
    
    /**
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[])
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
        boolean includeClassOrigin, String[] propertyList)
        throws WBEMException
    {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
            op, "InstanceID"); 
        
        try
        {
            CIMProperty cpInstanceID = op.getKey("InstanceID");
            String cvInstanceID = null != cpInstanceID ? (String)cpInstanceID.getValue() : null;
            if (null != cvInstanceID)
            {
                // The parsed parts are, in order: system name, controller ID, port ID, domain ID
                // and host WWN.
                String[] instVals = PortandHostGroupInfo.parseInstanceID(cvInstanceID);
                String systemName = instVals[0];
                // The ID must name the same storage system as the device resolved from the path;
                // otherwise the request ends as not found.
                if (null != systemName && systemName.equals(device.getStorageSystemName()))
                {
                    String ctrID = instVals[1];
                    String portID = instVals[2];
                    String domainID = instVals[3];
                    String hostWWN = instVals[4];
                    
                    PortandHostGroupInfo phgi = null;
                    try
                    {
                        // A WBEMException from the lookup is dropped, so a failed lookup is
                        // reported as not found rather than as a failure.
                        phgi = PortandHostGroupInfo.find(device.getSerialNumber(), systemName, ctrID, portID, domainID, hostWWN, true, null);
                    }
                    catch (WBEMException we)
                    {
                    }
                    if( null != phgi)
                    {
                        return generateInstance(op, localOnly, includeClassOrigin, propertyList, phgi, hostWWN);
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(
                WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached when the key is missing, the system name differs or the group is not found;
        // every such case gives CIM_ERR_NOT_FOUND with the path text.
        throw new WBEMException(
            WBEMException.CIM_ERR_NOT_FOUND, null != op ? op.toString() : null);
    }
}
