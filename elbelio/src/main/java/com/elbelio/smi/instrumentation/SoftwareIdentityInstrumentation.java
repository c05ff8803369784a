/*
 * Publishes the storage system's main microcode as one software-identity instance per managed
 * device. getVersionValue joins the storage system name, a separator and the main microcode
 * version into one string. That string is both the InstanceID key and the VersionString. enumerate
 * selects devices and emits, for each one, a reference, a path or a full instance.
 * generateInstance adds fixed descriptive values on top of the key from generateObjectPath.
 * getInstance rebuilds the instance from the resolved device and returns it only when the
 * requested InstanceID matches.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DISKgetSubsystemInfo;

public class SoftwareIdentityInstrumentation extends BaseInstrumentation
{
	/**
	 * Each array below is paired with a description array of the same length, for example
	 * classification 10 with "Firmware" and status 2 with "OK".
	 */
	private static final UnsignedInteger16[] CPV_CLASSIFICATIONS=new UnsignedInteger16[]{ProviderConstants.UINT16_TEN};
	private static final String[] CPV_CLASSIFICATIONSDESC =new String[]{"Firmware"};
	private static final String CPV_GENERAL = "DKC Main Microcode";
	private static final UnsignedInteger16 CPV_HEALTHSTATE =ProviderConstants.UINT16_FIVE;
	private static final UnsignedInteger16[]CPV_OPERATIONALSTATUS =new UnsignedInteger16[]{ProviderConstants.UINT16_TWO};
	private static final String[] CPV_STATUSDESC =new String[]{"OK"};
	private static final String[] CPV_TARGETOS =new String[]{"Dedicated"};

	/**
	 * Never throws: errors are logged and whatever was appended so far is returned. A device
	 * without subsystem info gives the name and a trailing separator. A failure before anything is
	 * appended gives "UNKNOWN".
	 */
	public static String getVersionValue(RMIObjectCache rmiObj)
	{
		StringBuilder ret =new StringBuilder();
		try{
			RMIObjectMapping device = rmiObj.getSMISMappingContainer();
			ret =ret.append(device.getStorageSystemName());
			ret =ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
			Robj_interface_DISKgetSubsystemInfo sysInfo = rmiObj.getSMISMappingContainer().getSubsystemInfo();
			// With no subsystem info, the version part is left empty, while the separator has
			// already been appended.
			if(sysInfo!=null) {
			ret =ret.append(sysInfo.getStrDKCMainVersion());
			}
		}
		catch(Exception e){
			mLogger.log(Level.SEVERE, "Exception getting subsystem info", e);
		}

		if(ret ==null || ret.length()<1)
		{
			ret =ret.append("UNKNOWN");
		}

		return ret.toString();
	} 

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
			// Devices are matched on InstanceID against expectedValues. SystemName and InstanceID
			// are the properties passed along for that matching.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,"InstanceID",expectedValues, new String[]{"SystemName","InstanceID"});
			for(RMIObjectMapping device : devices)
			{ 
				// A reference request takes priority over isObjectPath, and only the last branch
				// pays for building a full instance.
				if(null != refInfo)
				{
					refInfo.addReference(iter, generateObjectPath(op,device.getRMIObject()));
				}
				else if(isObjectPath)
				{
					iter.add(generateObjectPath(op,device.getRMIObject()));
				}
				else
				{
					iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList,device.getRMIObject()));
				}
			}
			// done() is reached only when every device was added. On failure, the iterator instead
			// records the exception and is closed before the exception is rethrown.
			if(null != iter)
			{
				iter.done();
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

	}

	@Override 
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o)
					throws Exception
	{
		// generateObjectPath checks that o[0] is an RMIObjectCache, so the cast below holds, and
		// keys[0] is the InstanceID key.
		CIMObjectPath retOP = generateObjectPath(op, o);
		RMIObjectCache rmiObj = ((RMIObjectCache) o[0]);
		// The version is recomputed here, so VersionString carries the same text as InstanceID
		// when the cache gives the same answer on both calls.
		String version = getVersionValue(rmiObj);
		CIMProperty<?>[] keys = retOP.getKeys();
		CIMProperty<?>[] props = new CIMProperty[]{
				keys[0],
				new CIMProperty<String>("VersionString", CIMDataType.STRING_T, version, false),
				new CIMProperty<String[]>("TargetOperatingSystems", CIMDataType.STRING_ARRAY_T, CPV_TARGETOS, false),
				new CIMProperty<String>("Manufacturer", CIMDataType.STRING_T, "HITACHI", false),
				new CIMProperty<UnsignedInteger16[]>("Classifications", CIMDataType.UINT16_ARRAY_T, CPV_CLASSIFICATIONS, false),
				new CIMProperty<String[]>("ClassificationDescriptions", CIMDataType.STRING_ARRAY_T, CPV_CLASSIFICATIONSDESC, false),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, CPV_GENERAL, false),
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, CPV_OPERATIONALSTATUS, false),
				new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, CPV_STATUSDESC, false),
				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, CPV_HEALTHSTATE, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, CPV_GENERAL, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, CPV_GENERAL, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, CPV_GENERAL, false)
		 };
		// filterProperties trims the instance down to the requested propList.
		return new CIMInstance(retOP, props).filterProperties(propList);
	}
	
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception
	{
		ProviderLibs.validateVARArgs(new Class<?>[]{RMIObjectCache.class}, o, "HITACHI_SoftwareIdentity");
		RMIObjectCache rmiObj = ((RMIObjectCache) o[0]);
		CIMProperty<?>[] keys = new CIMProperty[]{
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, SoftwareIdentityInstrumentation.getVersionValue(rmiObj), true)
		};
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),"HITACHI_SoftwareIdentity", keys, op.getXmlSchemaName());
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException
	{
		// The device lookup sits outside the try, so its exceptions are not wrapped into
		// CIM_ERR_FAILED.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try
		{
			CIMInstance ret= generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
			CIMProperty<?> cpInstID = op.getKey("InstanceID");
			if(null != cpInstID)
			{
				String cvInstanceID = (String) cpInstID.getValue();
				// The comparison ignores case, so a client may send the InstanceID in any case. A
				// mismatch or a missing key gives NOT_FOUND.
				if(null != cvInstanceID && 
						cvInstanceID.equalsIgnoreCase((String) ret.getObjectPath().getKeyValue("InstanceID")))
				{
					return ret;
				}
			}
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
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
