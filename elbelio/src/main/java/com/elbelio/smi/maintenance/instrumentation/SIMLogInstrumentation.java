/*
 * Publishes one HITACHI_SIMLog instance that stands for the SIM log as a whole. Its key InstanceID
 * and its ElementName are both the fixed text in SIMLOG. Every other property is a constant taken
 * from ProviderConstants, and nothing is read from the log itself. enumerate emits that single
 * path, instance or reference, and getInstance answers only when the requested key equals the
 * constant. generateInstance builds its key through generateObjectPath, so both always agree.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class SIMLogInstrumentation extends BaseInstrumentation
{

	/**
	 * Serves as both the key value and the display name. getInstance compares against it exactly,
	 * so "sim log" is not found.
	 */
	private static final String SIMLOG = "SIM Log";

    /**
     * Every call yields the same single result, whatever expectedValues holds. The iterator
     * follows the same ending rules as the entry enumeration: done() on success, or setException
     * and close on failure.
     */
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo)
    throws WBEMException
    {
        /*
         * Enumerate the instance for this log. (There will only be one instance of
         * this class for the whole system).
         */
		try
        {
            if (refInfo != null) {
            	// The cast passes a null array rather than an array holding one null. That is
            	// harmless because generateObjectPath here does not look at its varargs.
            	CIMObjectPath retOP = generateObjectPath(op, (Object[])null);
            	refInfo.addReference(iter, retOP);
            } else {
	            if (isObjectPath)
	            {
	                CIMObjectPath obj = generateObjectPath(op, (Object[])null);
	                iter.add(obj);
	            }
	            else
	            {
	                // When refInfo is null, isObjectPath picks between a bare path and the full
	                // constant instance.
	                CIMInstance inst = generateInstance(op, localOnly, includeClassOrigin, propertyList, (Object[])null);
	                iter.add(inst);
	            }
            }
        }
        catch (WBEMException we)
        {
            // Marks iter failed and closes it before rethrowing, so the finally block does not
            // also call done().
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
        	}
            throw we;
        }
        catch (Throwable th)
        {
            // Wraps any non-CIM failure as CIM_ERR_FAILED and keeps the original as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        finally
        {
            if (null != iter)
            {
           		// Only an unclosed iterator, which means success, is marked done.
           		if(!iter.isClosed())
           		{
           		    iter.done();
           		}
            }
        }
    }

    /**
     * Ignores o and the two boolean flags. Every property value is a constant, so all calls return
     * equal instances apart from the host and namespace copied from p.
     */
    public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... o) throws Exception
    {
        CIMInstance ret = null;
        try
        {
            CIMObjectPath op = generateObjectPath(p, (Object[])null);
            // keys[0] is the only key, InstanceID, so the instance and its path share it.
            CIMProperty<?>[] keys = op.getKeys();
            CIMProperty<?>[] props = new CIMProperty<?>[] {
                    keys[0],
                    new CIMProperty("MaxNumberOfRecords", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
                    new CIMProperty<UnsignedInteger16>("LogState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                    new CIMProperty<UnsignedInteger16>("OverwritePolicy", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                    new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
                    new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                    new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_TWO}, false),
                    new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
                    new CIMProperty<String>("ElementName", CIMDataType.STRING_T, SIMLOG, false),
            };
            ret = new CIMInstance(op, props);
            // Trimming runs after the full set is built, so every listed property is created even
            // when propList omits it.
            ret = ret.filterProperties(propList);
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        return ret;
    }

    /**
     * Always produces the same key and copies only the connection parts of op. Any incoming path,
     * including an entry's path during association, therefore maps to the log's path in the same
     * namespace.
     */
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception
    {
        CIMObjectPath ret = null;
        try
        {
            CIMProperty<?>[] keys = new CIMProperty<?>[] {
                    new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, SIMLOG, true),
            };
            ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_SIMLog", keys, op.getXmlSchemaName());
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        return ret;
    }

    /**
     * The only valid key is SIMLOG. Any other value, or no key at all, ends in CIM_ERR_NOT_FOUND.
     */
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException
    {
        try
        {
            String cvInstanceID = null;
            if (null != op.getKey("InstanceID"))
            {
                cvInstanceID = (String)op.getKey("InstanceID").getValue();
            }

            // The equals call is made on the constant, so a null cvInstanceID simply fails the
            // test rather than throwing.
            if (SIMLOG.equals(cvInstanceID))
            {
               // Passes the requested path, from which generateObjectPath rebuilds the canonical
               // one.
               return generateInstance(op, localOnly, includeClassOrigin, propertyList, (Object[])null);
            }
        }
        catch (WBEMException we)
        {
            throw(we);
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // Reached for a missing or non-matching InstanceID.
        throw (new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString()));
    }
}
