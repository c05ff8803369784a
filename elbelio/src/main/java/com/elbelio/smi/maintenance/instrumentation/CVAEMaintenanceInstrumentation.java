/*
 * Publishes CVAE entries as CIM maintenance instances tied to the embedded storage system.
 * enumerate passes a CallbackHandler, plus an optional IdentifyID filter, to
 * CVAEInfo.getCVAEInfos, and the handler adds a reference, object path or instance for each entry.
 * Each entry's key is built by createInstanceID from the embedded storage system name and the
 * entry ID. getInstance recovers the ID from that key, finds the entry again and checks that
 * rebuilding the key gives the same string before it returns an instance.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.CVAEInfo;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class CVAEMaintenanceInstrumentation extends
    BaseInstrumentation
{
    /**
     * Adapts each CVAEInfo item delivered by the lookup into results in the shared iterator held
     * by the base class.
     */
    private class CallbackHandler<E extends CVAEInfo> extends
        IteratorCallbackIMPL<E>
    {

        protected CallbackHandler(CustomCloseableIterator<?> iter,
            boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList)
        {
            super(iter, isObjectPath, refInfo, op, localOnly,
                  includeClassOrigin, propertyList);
        }

        
        /** 
         * @see com.elbelio.smi.common.IteratorCallbackIMPL#returnItem(java.lang.Object)
         */
        @Override
        public boolean returnItem(E item)
        {
            boolean ret = true;
            // A closed iterator stops the work and makes the call return false.
            if (!mIter.isClosed())
            {
                try
                {
                    CVAEInfo cvaeInfo = item;
                    // Null items are skipped without adding anything; the call still returns true.
                    if( null!= cvaeInfo)
                    {
                        // Reference collection takes priority, then object paths; full instances
                        // are built only when neither applies.
                        if (null != mRefInfo)
                        {
                            mRefInfo.addReference(
                                mIter,
                                generateObjectPath(mOP, cvaeInfo));
                        }
                        else if (mIsObjectPath)
                        {
                            mIter.add(generateObjectPath(mOP, cvaeInfo));
                        }
                        else
                        {
                            mIter.add(generateInstance(
                                mOP, mLocalOnly, mIncludeClassOrigin,
                                mPropertyList, cvaeInfo));
                        }
                    }
                }
                catch (Throwable thrown)
                {
                    // On failure the iterator holds a CIM_ERR_FAILED exception and is closed,
                    // while this call still returns true; later calls return false.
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
     * Joins a fixed class-name prefix, the system name and the entry ID with dots: system name S1
     * and ID 7 give "<prefix>.S1.7".
     */
    public static String createInstanceID(RMIObjectMapping rmiobj, CVAEInfo cvaeInfo) throws Exception
    {
        return "HITACHI_StorageSystem" + "." + rmiobj.getStorageSystemName() + "." +
            cvaeInfo.getID();
    }
    
    /** 
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
        CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
        String[] propertyList, String filterQueryLanguage,
        String filterQuery, boolean continueOnError,
        boolean isObjectPath,
        Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
        throws WBEMException
    {
        try
        {
            String expID = null;
            if( null != expectedValues)
            {
                // Only IdentifyID is read from the expected values; without them, every entry is
                // requested.
                expID = (String)expectedValues.get("IdentifyID");
                
            }
            // One handler serves the whole lookup, since all entries come from the single embedded
            // device rather than a device list.
            CallbackHandler<CVAEInfo> callback = new CallbackHandler<CVAEInfo>(
                iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin,
                propertyList);
            CVAEInfo.getCVAEInfos(callback, expID);
                    
            if (iter != null)
            {
                // The iterator is finished normally after the lookup returns; when iter is null,
                // results are built but not collected.
                iter.done();
            }
            return ;
        }
        catch (WBEMException we)
        {
            // The iterator is closed with the error before it is rethrown, so the consumer and the
            // caller see the same exception.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Other throwables are wrapped as CIM_ERR_FAILED and handled the same way.
            WBEMException we = new WBEMException(
                WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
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
        // Exactly one argument is accepted; this check is outside the try block, so the
        // IllegalArgumentException reaches the caller without being wrapped.
        if (args.length != 1)
        {
            throw new java.lang.IllegalArgumentException(
                ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " "
                    + "HITACHI_CVAEMaintenance");
        }
        CVAEInfo cvaeInfo = (CVAEInfo) args[0];
        CIMInstance ret = null;
        try
        {
            // The key comes from generateObjectPath, so instances and object paths for one entry
            // always carry the same InstanceID.
            CIMObjectPath op = generateObjectPath(path, args);
            CIMProperty<?>[] keys = op.getKeys();
            // Eleven properties: the InstanceID key and ten values read directly from the entry,
            // with LicenseType as a string array.
            CIMProperty<?>[] props = {
                keys[0],
                new CIMProperty<String>
                    ("IdentifyID", CIMDataType.STRING_T,
                        cvaeInfo.getID(), false),
                new CIMProperty<String>
                    ("ProductName", CIMDataType.STRING_T,
                        cvaeInfo.getProductName(), false),
                new CIMProperty<String>
                    ("Version", CIMDataType.STRING_T,
                        cvaeInfo.getVersion(), false),
                new CIMProperty<String>
                    ("IPAddress", CIMDataType.STRING_T,
                        cvaeInfo.getIPAddress(), false),
                new CIMProperty<String[]>(
                    "LicenseType", CIMDataType.STRING_ARRAY_T,
                        cvaeInfo.getLicenseType(), false),
                new CIMProperty<String>
                    ("RegistryTimeStamp", CIMDataType.STRING_T,
                        cvaeInfo.getRegistryTimeStamp(), false),
                new CIMProperty<String>
                    ("RegistryDate", CIMDataType.STRING_T,
                        cvaeInfo.getRegistryDate(), false),
                new CIMProperty<String>
                    ("LastAccessTimeStamp", CIMDataType.STRING_T,
                        cvaeInfo.getLastAccessTimeStamp(), false),
                new CIMProperty<String>
                    ("LastAccessDate", CIMDataType.STRING_T,
                        cvaeInfo.getLastAccessDate(), false),
                new CIMProperty<String>
                    ("MemoRandom", CIMDataType.STRING_T,
                        cvaeInfo.getMemoRandom(), false),
                };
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
        // Unlike generateInstance, at least one argument is required here; any extra arguments are
        // ignored.
        if (null == args || args.length < 1)
        {
            throw new java.lang.IllegalArgumentException(
                ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " "
                    + "HITACHI_CVAEMaintenance");
        }
        CVAEInfo cvaeInfo = (CVAEInfo) args[0];
        CIMObjectPath ret = null;
        try
        {
            // The embedded device mapping supplies the system name, so the key does not depend on
            // the request path.
            String instanceID = createInstanceID(RMIObjectMapping.getEmbeddedRMIObjectMapping(), cvaeInfo);
                        
            CIMProperty<?>[] keys = { new CIMProperty<String>(
                    "InstanceID", CIMDataType.STRING_T, instanceID,
                    true), };
            
            // Connection and namespace details are copied from the request path; only the class
            // name and key are new.
            ret = new CIMObjectPath(op.getScheme(), op.getHost(),
                op.getPort(), op.getNamespace(),
                "HITACHI_CVAEMaintenance", keys,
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
        try
        {
            // A missing InstanceID key leaves cvInstanceID null, which leads straight to the
            // not-found error.
            String cvInstanceID = null != op.getKey("InstanceID") ? 
                (String)op.getKey("InstanceID").getValue() : null;

            if( null != cvInstanceID)
            {
                // The ID is taken from the InstanceID with ProviderLibs.getEndString and used to
                // look the entry up.
                String id = ProviderLibs.getEndString(cvInstanceID);
                try
                {
                    CVAEInfo cvaeInfo = CVAEInfo.find(id);
                    // Rebuilding the key and comparing it with the requested one rejects a key
                    // whose prefix or system name differs, even if the ID matches: "<prefix>.S2.7"
                    // is not found when the embedded system is S1.
                    if( null != cvaeInfo && cvInstanceID.equals(createInstanceID(RMIObjectMapping.getEmbeddedRMIObjectMapping(), cvaeInfo)))
                    {
                        return generateInstance(op, localOnly, includeClassOrigin, propertyList, cvaeInfo);
                    }
                }
                catch ( NumberFormatException nfe)
                {
                }
            }
            // Thrown inside the try block, this is passed on unchanged by the WBEMException
            // handler below.
            throw new WBEMException(
                WBEMException.CIM_ERR_NOT_FOUND, op.toString());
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
        
    }
}
