/*
 * Publishes one statistics-collection instance per managed device, keyed by that device's storage
 * system name. enumerate builds a full instance for every selected device and then emits its
 * reference, its path or the instance itself. generateInstance adds a fixed sampling interval and,
 * as TimeLastSampled, the newest port-statistics time for the device's serial number. getInstance
 * returns the instance only when the requested InstanceID equals the system name exactly.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PortStats;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StatisticsCollectionInstrumentation extends BaseInstrumentation
{
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
					throws WBEMException
	{
		try
		{
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,"InstanceID",expectedValues);
			for(RMIObjectMapping device : devices)
			{
				// The full instance is built even when only paths or references are wanted, so a
				// failure to read statistics time also aborts path enumeration.
				CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
				if(null != refInfo)
				{
					refInfo.addReference(iter, ci.getObjectPath());
				}
				else if(isObjectPath)
				{
					iter.add(ci.getObjectPath());
				}
				else
				{
					iter.add(ci);
				}
			}
		}
		catch(WBEMException we)
		{
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done() sits after the try, so it is reached only when no exception was thrown; the error
		// paths close the iterator instead.
		if(null != iter)
		{
			iter.done();
		}
	}

	@Override 
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, Object... o)
					throws WBEMException
	{
		try
		{
			CIMObjectPath retOP = generateObjectPath(op, o);
			RMIObjectCache rmiObj = ((RMIObjectCache) o[0]);
			// keys[0] is the single InstanceID key built by generateObjectPath.
			CIMProperty<?>[] keys = retOP.getKeys();
			// SampleInterval is five minutes
			CIMProperty<?>[] props = new CIMProperty[]{
					keys[0],    
					new CIMProperty<CIMDateTimeInterval>("SampleInterval", CIMDataType.DATETIME_T, new CIMDateTimeInterval("00000000000500.000000:000"), false),
					new CIMProperty("TimeLastSampled", CIMDataType.DATETIME_T, PortStats.getMaxPortStatisticTime(rmiObj.getSMISMappingContainer().getSerialNumber()), false),
					new CIMProperty<String>("Caption", CIMDataType.STRING_T, "HITACHI_StatisticsCollection", false),
					new CIMProperty<String>("Description", CIMDataType.STRING_T, "HITACHI_StatisticsCollection", false),
					new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "HITACHI_StatisticsCollection", false)
			};
			return new CIMInstance(retOP, props).filterProperties(propertyList);
		}
		catch(Throwable th)
		{
			// This also catches the WBEMException from generateObjectPath and wraps it again as
			// CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
	
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws WBEMException
	{
		// Requires exactly one RMIObjectCache argument; the cast below depends on this check.
		ProviderLibs.validateVARArgs(new Class<?>[]{RMIObjectCache.class}, o, "HITACHI_StatisticsCollection");
		RMIObjectCache rmiObj = ((RMIObjectCache) o[0]);
		String name = null;
		try{
			name = rmiObj.getSMISMappingContainer().getStorageSystemName();
		}
		catch(Exception e)
		{ 
			// A failure to read the name becomes CIM_ERR_FAILED here, since a path cannot be built
			// without its only key.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get storage system name!", null, e);
		} 
		CIMProperty<?>[] keys = new CIMProperty[]{
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, name, true)
		};
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),"HITACHI_StatisticsCollection", keys, op.getXmlSchemaName());
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException
	{
		// Resolved outside the try, so errors from this lookup reach the caller unwrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try
		{
			String name = device.getStorageSystemName();
			CIMProperty<?> cpInstID = op.getKey("InstanceID");
			String instIDVal = (null != cpInstID) ? ((String) cpInstID.getValue()) : null;
			// The comparison is exact and case-sensitive: a missing key or a different system name
			// gives NOT_FOUND before any statistics are read.
			if(null == instIDVal || !instIDVal.equals(name))
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op != null?op.toString():null);
			}
			return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
		}
		catch(WBEMException we)
		{
			throw we;
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
}
