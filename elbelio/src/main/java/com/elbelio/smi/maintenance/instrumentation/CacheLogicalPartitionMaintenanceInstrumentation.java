/*
 * Serves the CIM class HITACHI_CacheLogicalPartitionMaintenance, with one instance for each
 * CacheInfoData record and each record keyed by its CLPR number. For enumeration,
 * CacheInfoData.getCacheInfoData pushes the records into a CallbackHandler, which turns each one
 * into a reference, an object path or a full instance on the caller's iterator. generateObjectPath
 * builds the key InstanceID with createInstanceID, and generateInstance reuses that key and adds
 * values from the matching CLPRClass and its DeviceNumber list. getInstance goes the other way: it
 * rebuilds the ID from the partition number it holds and loads the record only when the two IDs
 * match.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.CLPRClass;
import com.elbelio.smi.maintenance.common.CacheInfoData;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Instrumentation layer implementation of CacheLogicalPartitionMaintenanceClass.
 */
public class CacheLogicalPartitionMaintenanceInstrumentation
    extends BaseInstrumentation
{

    /**
     * Callback that turns each returned CacheInfoData into an object path,
     * instance or reference on the iterator.
     * @param <E> type of the returned cache info items.
     */
    private class CallbackHandler<E extends CacheInfoData>
        extends IteratorCallbackIMPL<E>
    {

        /**
         * Constructor for CallbackHandler.
         *
         * @param iter custom closeable iterator.
         * @param isObjectPath true if the CIM client is asking for an object path, and not an instance.
         * @param refInfo reference information.
         * @param op CIMObjectPath.
         * @param localOnly only return properties in this class.
         * @param includeClassOrigin includeClassOrigin
         * @param propertyList filter out the properties not on the list
         */
        protected CallbackHandler(
            CustomCloseableIterator<?> iter,
            boolean isObjectPath,
            ReferenceInfo refInfo,
            CIMObjectPath op,
            boolean localOnly,
            boolean includeClassOrigin,
            String[] propertyList
        )
        {
            super(
                iter,
                isObjectPath,
                refInfo,
                op,
                localOnly,
                includeClassOrigin,
                propertyList
            );
        }

        /* (non-Javadoc)
         * @see com.elbelio.smi.common.IteratorCallbackIMPL#returnItem(java.lang.Object)
         */
        @Override
        public boolean returnItem(E item)
        {
            // The result is false only when the iterator is already closed, which tells the caller
            // the item was not taken; null items and items that fail still give true.
            boolean ret = true;
            if (!mIter.isClosed())
            {
                try
                {
                    // A null item is skipped without error, so the iterator just gets no entry for
                    // it.
                    CacheInfoData cacheInfoData = (CacheInfoData) item;
                    if (null != cacheInfoData)
                    {
                        // A reference request takes precedence over isObjectPath, so with refInfo
                        // set nothing is added to the iterator directly.
                        if (null != mRefInfo)
                        {
                            // add the reference between these instances
                            mRefInfo.addReference(mIter, generateObjectPath(mOP, cacheInfoData));
                        }
                        else if (mIsObjectPath)
                        {
                            mIter.add(generateObjectPath(mOP, cacheInfoData));
                        }
                        else
                        {
                            // Builds the instance through this outer class's generateInstance,
                            // which also looks up the CLPR and counts its devices for each item.
                            mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, cacheInfoData));
                        }
                    }
                }
                catch (Throwable thrown)
                {
                    // Any failure while converting one item, including a failed CLPR lookup, is
                    // wrapped as CIM_ERR_FAILED so the waiting side sees a WBEM error and not a
                    // raw exception.
                    WBEMException we = new WBEMException(
                        WBEMException.CIM_ERR_FAILED,
                        thrown.toString(),
                        null,
                        thrown
                    );

                    // Set the exception in the iterator and close it,
                    // which unblocks the object service waiting on this callback
                    mIter.setException( we );
                    // After the close, every later item for this iterator falls into the else
                    // branch below and is refused.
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
     * Create a CacheLogicalPartitionMaintenanceClass InstanceID value.
     *
     * @param partitionID partition ID.
     * @return The new CacheLogicalPartitionMaintenanceClass instance ID value.
     * @throws Exception Generic exception.
     */
    public static String createInstanceID(
        String partitionID
    ) throws Exception
    {
        // The ID is the shared cache class instance ID plus the separator plus the partition text;
        // for partition "3" it is that cache ID followed by the separator and "3".
        StringBuilder ret = new StringBuilder( MaintenanceUtils.createCacheClassInstanceID() );
        ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
        ret.append(partitionID);
        return ret.toString();
    }

    /**
     * Parse a CacheLogicalPartitionMaintenanceClass InstanceID value.
     *
     * @param instanceID instance ID.
     * @return Parsed instanceID value as String[].
     * @throws WBEMException Invalid instanceID.
     */
    public static String[] parseInstanceID(
        String instanceID
    ) throws WBEMException
    {
        String[] ret = null;
        if (null != instanceID)
        {
            // No delimiter is given, so StringTokenizer splits on whitespace only, not on
            // ProviderConstants.ID_SEPERATOR_AS_CHAR.
            StringTokenizer tok = new StringTokenizer(instanceID);
            int items = tok.countTokens();
            // Exactly six tokens are required; any other count fails here with a message-only
            // WBEMException.
            if (items != 6) {
                throw new WBEMException("InstanceID is not the correct format: " +
                                        instanceID);
            }

            ret = new String[6];
            int idx = 0;
            while (tok.hasMoreElements())
            {
                ret[idx++] = tok.nextToken();
            }
        }
        // The only way to reach this with ret still null is a null instanceID, which is reported
        // as CIM_ERR_INVALID_PARAMETER.
        if (null == ret)
        {
            throw new WBEMException(
                WBEMException.CIM_ERR_INVALID_PARAMETER,
                "Invalid instanceID value for CacheResidencyMaintenance: " + instanceID
            );
        }
        return ret;
    }

    @Override
    public void enumerate(
        CustomCloseableIterator<?> iter,
        CIMObjectPath op,
        boolean localOnly,
        boolean includeClassOrigin,
        String[] propertyList,
        String filterQueryLanguage,
        String filterQuery,
        boolean continueOnError,
        boolean isObjectPath,
        Hashtable<String, Object> expectedValues,
        ReferenceInfo refInfo
    )
        throws WBEMException
    {
        try
        {
            // The value -1 is passed through as is to getCacheInfoData as its CLPR number
            // argument.
            int expCLPRNum = -1;

            // Query the CacheInfoData.
            CallbackHandler<CacheInfoData> callback;
            callback = new CallbackHandler<CacheInfoData>(iter,
                                                          isObjectPath,
                                                          refInfo,
                                                          op,
                                                          localOnly,
                                                          includeClassOrigin,
                                                          propertyList);
            // Records come back through callback.returnItem, so conversion errors inside it are
            // set on the iterator there and do not reach the catch blocks below.
            CacheInfoData.getCacheInfoData(callback, expCLPRNum);
        }
        catch (WBEMException we)
        {
            // The iterator is given the error and closed before the rethrow, so a consumer blocked
            // on it is released as well as the direct caller being told.
            if (null != iter)
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Non-WBEM failures are wrapped as CIM_ERR_FAILED, with the original kept as the
            // cause.
            WBEMException we = new WBEMException(
                WBEMException.CIM_ERR_FAILED,
                th.toString(),
                null,
                th
            );
            if (null != iter)
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }
    }

    @Override
    public CIMInstance generateInstance(
        CIMObjectPath p,
        boolean localOnly,
        boolean includeClassOrigin,
        String[] propList,
        Object... o
    )
        throws Exception
    {
        // Exactly one argument, a CacheInfoData, is accepted; a wrong type fails at the cast below
        // with a ClassCastException that is not wrapped.
        if (o.length != 1)
        {
            throw new IllegalArgumentException(
                ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT +
                " HITACHI_CacheLogicalPartitionMaintenance"
            );
        }
        CacheInfoData cacheInfoData = (CacheInfoData) o[0];

        CIMInstance ret = null;
        try
        {
            // The object path is rebuilt from the same record, so keys[0] below is always the
            // InstanceID key made by generateObjectPath.
            CIMObjectPath op = generateObjectPath(p, o);
            CIMProperty[] keys = op.getKeys();

            short clprNum = (short) cacheInfoData.getCLPRNum();
            CLPRClass clprClass =
                CLPRClass.find(null, null, clprNum);
            // A record whose CLPR number has no CLPRClass fails the whole instance with
            // CIM_ERR_FAILED.
            if (null == clprClass) {
                throw new WBEMException
                    (WBEMException.CIM_ERR_FAILED,
                     "Could not find CLPRClass with clpr number of " +
                     clprNum);
            }

            String partitionName =
                clprClass.getCLPRName();

            ArrayList<String> eccGroupList =
                clprClass.getECCGroupsByPGNumber();
            String[] eccGroupIDs = eccGroupList.toArray
                (new String[eccGroupList.size()]);

            CommonClassAsList<DeviceNumber> callback =
                new CommonClassAsList<DeviceNumber>();
            // DeviceNumber.getDNs fills the list callback with every device for this CLPR, and
            // only its size is kept.
            DeviceNumber.getDNs(null, callback, clprClass.getCLPR());

            List<DeviceNumber> dns = callback.getReturnValue();
            // NumberOfVvols is the device count; with 12 DeviceNumbers returned, it is 12.
            UnsignedInteger64 numVVols =
                new UnsignedInteger64(BigInteger.valueOf(dns.size()));
            callback = null;
            dns = null;

            // PartitionID is the short CLPR number widened to uint64; CacheSize and
            // CacheResidencySize are copied from the record as returned.
            CIMProperty[] props = {
                keys[0],
                new CIMProperty(
                    "PartitionID", CIMDataType.UINT64_T,
                    new UnsignedInteger64(BigInteger.valueOf(clprNum)), false
                ),
                new CIMProperty(
                    "PartitionName", CIMDataType.STRING_T,
                    partitionName, false
                ),
                new CIMProperty(
                    "CacheSize", CIMDataType.UINT64_T,
                    new UnsignedInteger64(
                        BigInteger.valueOf(cacheInfoData.getCacheSize())
                    ), false
                ),
                new CIMProperty(
                    "CacheResidencySize", CIMDataType.UINT64_T,
                    new UnsignedInteger64(
                        BigInteger.valueOf(cacheInfoData.getCacheResidencySize())
                    ), false
                ),
                new CIMProperty(
                    "ECCGroupIDs", CIMDataType.STRING_ARRAY_T,
                    eccGroupIDs, false
                ),
                new CIMProperty(
                    "NumberOfVvols", CIMDataType.UINT64_T,
                    numVVols, false
                )
            };
            // propertyList is not applied here, so every property is returned.
            ret = new CIMInstance(op, props);
        }
        catch (Throwable th)
        {
            // Every failure, the missing-CLPR WBEMException included, is rewrapped as
            // CIM_ERR_FAILED with the cause attached.
            throw new WBEMException(
                WBEMException.CIM_ERR_FAILED,
                th.toString(),
                null,
                th
            );
        }
        return ret;
    }

    @Override
    public CIMObjectPath generateObjectPath(
        CIMObjectPath op,
        Object... o
    )
        throws Exception
    {
        CIMObjectPath ret = null;
        // Only o[0] is read; any extra arguments are ignored.
        if (null == o || o.length < 1)
        {
            throw new IllegalArgumentException(
                ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT +
                " HITACHI_CacheLogicalPartitionMaintenance"
            );
        }
        CacheInfoData cacheInfoData = (CacheInfoData) o[0];

        try
        {
            // The key is derived from the CLPR number alone, so two records with the same number
            // give the same object path.
            String instanceID = createInstanceID(
                String.valueOf( cacheInfoData.getCLPRNum() )
            );
            CIMProperty keys[] = {
                new CIMProperty(
                    "InstanceID",
                    CIMDataType.STRING_T,
                    instanceID,
                    true // isKey
                )
            };
            // Scheme, host, port, namespace and XML schema name come from the request path, and
            // only the class name and key are replaced.
            ret = new CIMObjectPath(
            op.getScheme(),
            op.getHost(),
            op.getPort(),
            op.getNamespace(),
            "HITACHI_CacheLogicalPartitionMaintenance",
            keys,
            op.getXmlSchemaName()
            );
        }
        catch (Throwable th)
        {
            throw new WBEMException(
                WBEMException.CIM_ERR_FAILED,
                th.toString(),
                null,
                th
            );
        }
        return ret;
    }

    @Override
    public CIMInstance getInstance(
        CIMObjectPath op,
        boolean localOnly,
        boolean includeClassOrigin,
        String[] propertyList
    )
        throws WBEMException
    {
        try
        {
            // A path with no InstanceID key, or a null value, leads straight to CIM_ERR_NOT_FOUND.
            String cvInstanceID =
                op.getKey("InstanceID") != null ?
                (String) op.getKey("InstanceID").getValue() :
                null;
            CacheInfoData cacheInfoData = null;
            if (null != cvInstanceID)
            {
                try
                {
                    // do a simple parse of the instance ID value.
                    String cvPartitionID =
                        ProviderLibs.getEndString(cvInstanceID);
                    // The round trip makes sure the ID matches exactly what createInstanceID would
                    // make for this partition, so IDs with any other prefix are rejected.
                    if (
                        null != cvPartitionID &&
                        cvInstanceID.equals(createInstanceID(cvPartitionID))
                    )
                    {
                        // A partition text that is not a number throws here; the empty catch then
                        // leaves cacheInfoData null, so the result is NOT_FOUND and not an error.
                        int clprNum = Integer.parseInt(cvPartitionID);
                        cacheInfoData =
                            CacheInfoData.find(clprNum);
                    }
                }
                catch (Exception e)
                {
                } // nothing to do, really. only need to catch the error.
                if (null != cacheInfoData)
                {
                    return generateInstance(op, localOnly, includeClassOrigin, propertyList,cacheInfoData);
                }
            }
            // This is reached on any parse failure, on a mismatch, or when there is no cache data
            // for that CLPR.
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        }
        catch (WBEMException we)
        {
            // The NOT_FOUND raised above is rethrown unchanged so that its status code is kept.
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(
                WBEMException.CIM_ERR_FAILED,
                th.toString(),
                null,
                th
            );
        }
    }
}
