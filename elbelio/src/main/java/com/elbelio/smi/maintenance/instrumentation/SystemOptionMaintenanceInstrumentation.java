package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.RMIObjectMapping;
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

/** This is the instrumentation class for the HITACHI_SystemOptionMaintenance CIM class.
 * 
 *
 */
public class SystemOptionMaintenanceInstrumentation extends BaseInstrumentation
{
	/**
	 * Reported unchanged as CacheSegmentSize, so 0x10000 always appears as 65536; it is never read
	 * from the device.
	 */
	private static final int CACHE_SEGMENT_SIZE = 0x10000;
	
	/** Create instances for an enumeration response
	 * 
	 * @param iter Iterator to add results to 
	 * @param op	Object path being matched
	 * @param localOnly -
	 * @param includeClassOrigin -
	 * @param propertyList -
	 * @param filterQueryLanguage -
	 * @param filterQuery -
	 * @param continueOnError -
	 * @param isObjectPath - If true, the enumeration response is CIMObjectPath objects, otherwise the response is CIMInstance objects.
	 * @param expectedValues Map of property names to expected values
	 * @param refInfo ReferenceInfo object, which will be non-null only if the expected response type is REFERENCE.
	 * @throws WBEMException Thrown if processing fails or other errors were encountered
	 */
	@Override
	public void enumerate( CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		// Exactly one element is produced per call, because there is a single instance per storage
		// system.
		try
		{
			// A non-null refInfo means references were requested, and this takes precedence over
			// isObjectPath.
			if( null != refInfo )
			{
				// If we were asked to return a reference, return the short-form of the object path.
				CIMObjectPath retOP = generateObjectPath(op);
				refInfo.addReference(iter, retOP);
			}
			else if( isObjectPath )
			{
				// If isObjectPath is true, we need to manually generate a CIMObjectPath element.
				CIMObjectPath obj = generateObjectPath(op);
				iter.add(obj);
			}
			else
			{
				// Otherwise, we need to manually generate a CIMInstance element
				CIMInstance inst = generateInstance(op, localOnly, includeClassOrigin, propertyList);
				iter.add(inst);
			}
		}
		catch( WBEMException we )
		{
			// The failure is recorded on the iterator and the iterator is closed before
			// rethrowing, so the consuming side also sees the error.
			if( null != iter )
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch( Throwable th )
		{
			if( null != iter )
			{
				// Any other failure is reported as CIM_ERR_FAILED, with the original as its cause.
				final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				iter.setException(we);
				iter.close();
				throw we;
			}
		}
		finally
		{
			// Runs on success and failure alike, and signals done only if it has not already been
			// signalled.
			if( iter != null && !iter.isDone() )
				iter.done();
		}
	}
	
	/** This method generates an Instance object based on the passed-in ObjectPath object.
	 * 
	 */
	@Override
	public CIMInstance generateInstance( CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propList, Object... o ) throws Exception
	{		
		CIMInstance ret = null;
		
		try
		{
			// If the call below leaves an entry untouched, these values are read. Index 0 at 1
			// gives "Offline", and the other entries give false, false and "Slower".
			final int[] dsvpDLLVals = { 1, 0, 0, 0 };
			MaintenanceUtils.dsvp_GetSystemInfo(dsvpDLLVals);

			final String recoverMode = ((0 == dsvpDLLVals[0]) ? "Interleave" : "Offline");
			final boolean correctionCopy = 0 != dsvpDLLVals[1];
			final boolean dynamicSpare = 0 != dsvpDLLVals[2];
			final String diskCopyPace;

			// Only 0 to 2 are mapped. Any other value is logged and reported as "UNKNOWN" rather
			// than failing the request.
			switch( dsvpDLLVals[3] )
			{
				case 0:
					diskCopyPace = "Slower";
					break;
				case 1:
					diskCopyPace = "Medium";
					break;
				case 2:
					diskCopyPace = "Faster";
					break;
				default:
					mLogger.warning("DisckCopyPace value " + dsvpDLLVals[3] + " is an unknown value!");
					diskCopyPace = "UNKNOWN";
					break;
			}

			final CIMObjectPath retOP = generateObjectPath(op);
			// The generated path has exactly one key, InstanceID, so keys[0] is that key.
			final CIMProperty<?>[] keys = retOP.getKeys();
			final CIMProperty<?>[] props =
			{
				keys[0],
				new CIMProperty("RecoveringMode", CIMDataType.STRING_T, recoverMode, false),
				new CIMProperty("DynamicSparing", CIMDataType.BOOLEAN_T, dynamicSpare, false),
				new CIMProperty("CorrectionCopy", CIMDataType.BOOLEAN_T, correctionCopy, false),
				new CIMProperty("DisckCopyPace", CIMDataType.STRING_T, diskCopyPace, false),
				new CIMProperty("CacheSegmentSize", CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf(CACHE_SEGMENT_SIZE)), false)
			};

			ret = new CIMInstance(retOP, props).filterProperties(propList);
		}
		catch( Throwable th )
		{
			// A WBEMException keeps its status, and any other failure becomes CIM_ERR_FAILED.
			if( th instanceof WBEMException )
				throw (WBEMException) th;
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		return ret;
	}

	@Override
	public CIMObjectPath generateObjectPath( CIMObjectPath op, Object... o ) throws Exception
	{		
		// Keys in op are ignored, so InstanceID is always the storage system name. Only scheme,
		// host, port, namespace and schema name are taken from op.
		final String name = RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName();
		final CIMProperty<?>[] keys =
		{
			new CIMProperty("InstanceID", CIMDataType.STRING_T, name, true),
		};
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				"HITACHI_SystemOptionMaintenance", keys, op.getXmlSchemaName());
	}
	
	/** This method is called to get a single instance represented by the passed-in ObjectPath
	 *  
	 */
	@Override
	public CIMInstance getInstance( CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList )
			throws WBEMException
	{
		try
		{
			String cvInstanceID = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;
			
			final String smName = RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName();
			// Only an InstanceID equal to the system name is accepted. The returned instance
			// carries the bare name from
			// generateObjectPath.
			if( null == smName || null == cvInstanceID || !cvInstanceID.equals(smName) )
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

			return generateInstance(op, localOnly, includeClassOrigin, propertyList);
		}
		catch( WBEMException we )
		{
			// Rethrown as is, so a CIM_ERR_NOT_FOUND status reaches the client unchanged.
			throw we;
		}
		catch( Throwable t )
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
	}
}
