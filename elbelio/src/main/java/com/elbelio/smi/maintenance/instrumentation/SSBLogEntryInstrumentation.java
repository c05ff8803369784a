/*
 * Exposes the records of the SSB log as HITACHI_SSBLogEntry CIM objects, keyed by an InstanceID
 * that is the record's decimal index. enumerate reads records with MaintenanceUtils.readLogRecord,
 * either walking upward from index 0 or reading the single index supplied as RecordID in an
 * association call. Each record becomes a refInfo reference, an object path, or a full instance.
 * getInstance parses the InstanceID back to an index and reads that record. Unlike the SIM entry
 * class, it turns parse and read failures into CIM_ERR_NOT_FOUND.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.LogByteConverter;
import com.elbelio.smi.maintenance.common.MaintenanceConstants;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class SSBLogEntryInstrumentation extends BaseInstrumentation
{

    /**
     * The key is the decimal text of the index, so 3 gives "3". getInstance reverses it with
     * Integer.parseInt, and a null index throws NullPointerException.
     */
    public static String createInstanceID(Integer index) throws Exception
    {
        return index.toString();
    }

    /**
     * Returns a two-element array or throws CIM_ERR_INVALID_PARAMETER. Null input or any count
     * other than six tokens throws. For example, "a.b.c.d.e.f" gives {"b", "f"}, and empty tokens
     * between consecutive dots are not counted.
     */
    public static String[] parseInstanceID(String instanceID)
        throws WBEMException
    {
        String[] ret = null;

        /**
         * Tokenize the string and see what we get. We're looking for a
         * tokenized value of 6 (6 separate tokens); the 2nd and 6th tokens
         * are returned. All other tokens are ignored.
         */
        if (null != instanceID)
        {
            StringTokenizer tokenizer = new StringTokenizer(instanceID, ".");
            int tokCount = tokenizer.countTokens();
            if (tokCount == 6)
            {
                ret = new String[2];
                tokenizer.nextToken();
                ret[0] = tokenizer.nextToken();
                tokenizer.nextToken();
                tokenizer.nextToken();
                tokenizer.nextToken();
                ret[1] = tokenizer.nextToken();
            }
        }

        if (null == ret)
        {
            throw new WBEMException(
                    WBEMException.CIM_ERR_INVALID_PARAMETER,
                    "Invalid instanceID value for HITACHI_SSBLogEntry");
        }
        return ret;
    }

    /**
     * Feeds iter and finishes it exactly once. done() comes from the finally block on success, and
     * setException plus close comes from a catch on failure. After close, isClosed stops the
     * finally block from also calling done().
     */
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
    throws WBEMException
    {
        int index = 0;
        byte[] blob = null;

        // We always enumerate all SSB log entries on the system. The only
        // time we're interested in a single value is for the associator
        // operation, and in that circumstance, a map is passed in that
        // contains the expected value of the entry we want to look at.
        int assocIndex = -1;
        // RecordID must be an Integer. Without it this marks iter done and returns before the try.
        if (expectedValues != null) {
            // A non-Integer RecordID throws ClassCastException before the try, so it escapes
            // unwrapped and iter is left as it was.
            Integer val = (Integer)expectedValues.get("RecordID");
            if (val == null) {
                mLogger.severe("SIMLogEntry called for association operation but could not find correct value: " +
                        expectedValues);
                if (null != iter)
                {
                    // Finishing iter lets the caller see an empty result rather than wait for one.
                    iter.done();
                }
                return;
            } else {
                assocIndex = val.intValue();
            }
        }

		try
        {
		    // The do-while body runs at least once, so association mode reads exactly the record
		    // at assocIndex.
		    if (assocIndex == -1)
		        index = 0;
		    else
		        index = assocIndex;
		        
            /**
             * read the entries
             */
		    
            do
            {
                // Read the log record at the current index.
                blob = MaintenanceUtils.readLogRecord(index,
                									  MaintenanceConstants.HDSLogTypes.SSBLOG);
                // A null record means no entry at this index and also ends a full walk. Entries
                // are assumed contiguous from 0: if index 5 returns null, index 6 and beyond are
                // never read.
                if (null != blob)
                {
                    // When refInfo is set, the path alone goes to refInfo, and the record bytes
                    // are not parsed.
                    if (refInfo != null) {
                    	CIMObjectPath retOP = generateObjectPath(op, new Integer(index));
                    	refInfo.addReference(iter, retOP);
                    } else {
	                    if (isObjectPath)
	                    {
	                        CIMObjectPath obj = generateObjectPath(op, new Integer(index));
	                        iter.add(obj);
	                    }
	                    else
	                    {
	                        // The record already read is passed along, so the log is not read
	                        // again for this entry.
	                        CIMInstance inst = generateInstance(op, localOnly, includeClassOrigin, propertyList, new Integer(index), blob);
	                        iter.add(inst);
	                    }
                    }
                }

                // move to the next index
                index++;
            } while (null != blob && assocIndex == -1);
        }
        catch (WBEMException we)
        {
            // Stores the error on iter and closes it, then rethrows so the direct caller also
            // receives it.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
        	}
            throw we;
        }
        catch (Throwable th)
        {
            // Non-CIM failures become CIM_ERR_FAILED, with the original throwable kept as the
            // cause.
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
           		// iter is closed only after a catch, so done() runs only on success.
           		if(!iter.isClosed())
           		{
           		    iter.done();
           		}
            }
        }
    }

    /**
     * Requires o to be {Integer index, byte[] record}. A wrong length throws
     * IllegalArgumentException, and wrong element types throw ClassCastException. Both come from
     * outside the try and are not wrapped. Failures inside the try become CIM_ERR_FAILED.
     */
    public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... o) throws Exception
    {
        if ((null == o) ||
            (o.length != 2))
        {
            throw new IllegalArgumentException(
                    ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " +
                    "HITACHI_SSBLogEntry");
        }

        Integer s = (Integer)o[0];
        byte[] blob = (byte[])o[1];
        CIMInstance ret = null;
        try
        {
            LogByteConverter parser = new LogByteConverter(blob);
            CIMObjectPath op = generateObjectPath(p, s);
            // generateObjectPath supplies a single key, so keys[0] is InstanceID, and the instance
            // carries the same key as its path.
            CIMProperty<?>[] keys = op.getKeys();
            CIMProperty<?>[] props = new CIMProperty<?>[] {
                    keys[0],
                    new CIMProperty("EntryData", CIMDataType.UINT8_ARRAY_T, parser.getEntryData(), false),
            };
            ret = new CIMInstance(op, props);
            // Trimming follows construction, so EntryData is always decoded even when propList
            // leaves it out.
            ret = ret.filterProperties(propList);
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        return ret;
    }

    /**
     * Needs exactly one Integer. It keeps scheme, host, port, namespace and XML schema name from
     * op but sets its own class name and key. An incoming path of another class, such as the SSB
     * log's, therefore maps to an entry path in the same namespace.
     */
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception
    {
        if ((null == o) ||
            (o.length != 1))
        {
            throw new IllegalArgumentException(
                    ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " +
                    "HITACHI_SSBLogEntry");
        }

        Integer s = (Integer)o[0];
        CIMObjectPath ret = null;
        try
        {
            String instanceID = SSBLogEntryInstrumentation.createInstanceID(s);
            CIMProperty<?>[] keys = new CIMProperty<?>[] {
                    new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instanceID, true),
            };
            ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_SSBLogEntry", keys, op.getXmlSchemaName());
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        return ret;
    }

    /**
     * A missing key, a non-numeric InstanceID, a failed read or a null record all end in
     * CIM_ERR_NOT_FOUND. Only a failure while generating the instance is reported as
     * CIM_ERR_FAILED.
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

            // The InstanceID for a SSBLogEntry instance is just the log index.
            // Pull out the InstanceID, parse out the index, then read that individual
            // log.
            if (null != cvInstanceID)
            {
                // Any exception from parsing or reading, such as a non-numeric InstanceID, is
                // dropped here. It therefore ends in CIM_ERR_NOT_FOUND, as does a missing key or a
                // null record. A generation failure is reported as CIM_ERR_FAILED.
                int index = -1;
                byte[] blob = null;
                try
                {
	                // "12" reads record 12, while "x" throws NumberFormatException here. Because
	                // blob then stays null, the method skips to NOT_FOUND.
	                index = Integer.parseInt(cvInstanceID);
	                blob = MaintenanceUtils.readLogRecord(index,
	                									MaintenanceConstants.HDSLogTypes.SSBLOG);
                }
                catch (Exception e)
                {
                }
                if (null != blob) {
                    // index keeps its parsed value here, because blob can be non-null only after
                    // parseInt succeeded.
                    return generateInstance(op, localOnly, includeClassOrigin, propertyList, new Integer(index), blob);
                }
            }
        }
        catch (Throwable th)
        {
            // There is no separate WBEMException catch, so a WBEMException from generateInstance
            // is also rewrapped as CIM_ERR_FAILED, with the original as its cause.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // Reached for a missing key, a value that does not parse, a read that throws, or a null
        // record.
        throw (new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString()));
    }

}
