/*
 * Serves the CIM class HITACHI_CacheMemoryMaintenance, which has exactly one instance whose
 * InstanceID is the shared cache class ID from MaintenanceUtils. Enumeration adds that single
 * instance, path or reference and then marks the iterator done. Neither generateObjectPath nor
 * generateInstance reads its varargs, so callers pass null. getInstance checks the requested ID
 * against the single ID before it builds the instance.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.math.BigInteger;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Instrumentation layer implementation of CacheMemoryMaintenanceClass.
 */
public class CacheMemoryMaintenanceInstrumentation
    extends BaseInstrumentation
{

    @Override
    public void enumerate(
        CustomCloseableIterator<?> iter, CIMObjectPath op,
        boolean localOnly, boolean includeClassOrigin,
        String[] propertyList, String filterQueryLanguage,
        String filterQuery, boolean continueOnError, boolean isObjectPath,
        Hashtable<String,Object> expectedValues, ReferenceInfo refInfo
    )
        throws WBEMException
    {
        try
        {
            // There is only a single instance of this class
            if (null != refInfo)
            {
                // The null cast passes an empty varargs array explicitly; generateObjectPath
                // ignores it.
                CIMObjectPath retOP = generateObjectPath(op, (Object[]) null);
                refInfo.addReference(iter, retOP);
            }
            else if (isObjectPath)
            {
                iter.add(generateObjectPath(op, (Object[]) null));
            }
            else
            {
                iter.add(
                    generateInstance(
                        op, localOnly, includeClassOrigin,
                        propertyList, (Object[]) null
                    )
                );
            }
            if (null != iter)
            {
                // done() is called only on success; the catch blocks below instead set the
                // exception and close the iterator before they rethrow.
                iter.done();
            }
        }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Non-WBEM failures are wrapped as CIM_ERR_FAILED so the iterator and the caller both
            // get a WBEMException.
            WBEMException we = new WBEMException(
                WBEMException.CIM_ERR_FAILED, th.toString(),
                null, th
            );
            if (null != iter)
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }
    }

    @SuppressWarnings(value={"unchecked"})
    @Override
    public CIMInstance generateInstance(
        CIMObjectPath p, boolean localOnly, boolean includeClassOrigin,
        String[] propList, Object... o
    )
        throws Exception
    {

        CIMInstance ret = null;
        try
        {
            CIMObjectPath op = generateObjectPath(p, o);
            CIMProperty[] keys = op.getKeys();

            // 1024 * 1024 is computed in int, 1,048,576, then widened; the product below is long.
            long pwrOf2 = 1024 * 1024; // convert MB to bytes
            // The size in bytes is the reported capacity times 1 MiB times 2; a capacity of 512
            // gives 512 * 1,048,576 * 2 = 1,073,741,824.
            long size = MaintenanceUtils.dsvp_GetSMCapacity() * pwrOf2 * 2;
            UnsignedInteger64 memSize =
                new UnsignedInteger64(BigInteger.valueOf(size));

            CIMProperty[] props =
            {
                keys[0],
                new CIMProperty(
                    "SharedMemorySize",
                    CIMDataType.UINT64_T, memSize, false
                )
            };

            // Unlike the CLPR class, this instance is narrowed to propList before it is returned.
            ret = (new CIMInstance(op, props)).filterProperties(propList);
        }
        catch (Throwable th)
        {
            throw new WBEMException(
                WBEMException.CIM_ERR_FAILED, th.toString(),
                null, th
            );
        }
        return ret;
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
        throws Exception
    {
        CIMObjectPath ret = null;
        try
        {
            String instanceID = null;
            // The key is the same on every call, which is what makes this class a single instance.
            instanceID = MaintenanceUtils.createCacheClassInstanceID();

            CIMProperty keys[] =
            {
                new CIMProperty(
                    "InstanceID",
                    CIMDataType.STRING_T, instanceID,
                    true // isKey
                ),
            };
            // Only the class name and key change; scheme, host, port, namespace and XML schema
            // name come from the request path.
            ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                                    op.getNamespace(), "HITACHI_CacheMemoryMaintenance",
                                    keys,
                                    op.getXmlSchemaName());
        }
        catch (Throwable th)
        {
            throw new WBEMException(
                WBEMException.CIM_ERR_FAILED, th.toString(),
                null, th
            );
        }
        return ret;
    }

    @Override
    public CIMInstance getInstance(
        CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
        String[] propertyList
    )
        throws WBEMException
    {
        try
        {
            String cvInstanceID =
                op.getKey("InstanceID") != null ?
                (String) op.getKey("InstanceID").getValue() : null;
            // A missing InstanceID is reported as CIM_ERR_FAILED, while a wrong InstanceID below
            // is reported as CIM_ERR_NOT_FOUND.
            if (cvInstanceID == null) {
                throw new WBEMException (
                    WBEMException.CIM_ERR_FAILED,
                    "Object does not contain InstanceID property: " + op
                );
            }

            String thisInstanceID =
                MaintenanceUtils.createCacheClassInstanceID();
            if (!thisInstanceID.equals(cvInstanceID))
            {
                throw new WBEMException(
                    WBEMException.CIM_ERR_NOT_FOUND,
                    "Could not find instance: " + op.toString()
                );
            }
            return generateInstance( op, localOnly, includeClassOrigin, propertyList, (Object[])null );
        }
        catch (WBEMException we)
        {
            // WBEMExceptions are rethrown as they are so that the two status codes above reach the
            // client.
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(
                WBEMException.CIM_ERR_FAILED, th.toString(),
                null, th
            );
        }
    }
}
