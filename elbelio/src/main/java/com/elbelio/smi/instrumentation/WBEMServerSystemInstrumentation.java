/*
 * Builds CIM computer-system instances that describe the server this provider runs on, one for
 * each managed device. enumerate gets the devices for the request and passes each device's cached
 * RMI object to generateInstance. generateInstance first calls generateObjectPath to form the two
 * keys, then adds fixed status properties, the product name and the install date. getInstance
 * resolves a device from the supplied path and checks both keys against the values
 * generateObjectPath would produce. Only when both match does it build the instance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.providers.constants.hitachi.HITACHI_WBEMServerSystemConstants;
import com.ws.wbem.jserver.JServerProperties;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class WBEMServerSystemInstrumentation extends BaseInstrumentation
{
	/**
	 * The Name key is the storage-system name, then the separator character, then the server host;
	 * for a system S1 on host h this gives S1, the separator, then h.
	 */
	private String createNameValue(CIMObjectPath op, RMIObjectCache rmiObj) throws WBEMException
	{
		StringBuilder name = 
			new StringBuilder(rmiObj.getSMISMappingContainer().getStorageSystemName());
		name = name.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		name.append(JServerProperties.getServerHost());
		return name.toString();
	}

	@Override
	public void enumerate(
		CustomCloseableIterator<?> iter,
		CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
		String[] propertyList, String filterQueryLanguage, String filterQuery, 
		boolean continueOnError, boolean isObjectPath, 
		Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
		throws WBEMException
	{
		// Looks up the managed devices for op, giving the helper the Name key and expectedValues
		// to match against.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,"Name",expectedValues);
		try
		{
			for(RMIObjectMapping device : devices)
			{
				CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin, 
					propertyList, device.getRMIObject());
				// When refInfo is given, only the path goes to the reference collector instead of
				// iter; otherwise isObjectPath decides whether paths or full instances are added.
				if(null != refInfo)
				{
					refInfo.addReference(iter, ci.getObjectPath());
				}
				else
				{
					if(isObjectPath)
					{
						iter.add(ci.getObjectPath());
					}
					else
					{
						iter.add(ci);
					}
				}
			}
		}
		catch(WBEMException we)
		{
			// On failure the iterator gets the exception and is closed before the rethrow, so its
			// consumer sees the error; iter may be null, hence the check.
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(Throwable th)
		{
			// Any other throwable, including runtime errors, is wrapped as CIM_ERR_FAILED and
			// reported through the iterator the same way.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done is reached only when every device was added without an exception.
		if(null != iter)
		{
			iter.done();
		}	
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o) 
		throws Exception
	{
		// Building the path first runs the var-arg check in generateObjectPath before o[0] is cast
		// on the next line.
		CIMObjectPath retOP = generateObjectPath(op, o);
		RMIObjectCache rmiObj = (RMIObjectCache)o[0];
		try
		{
			String name = ProviderLibs
				.getProviderProductName(rmiObj.getSMISMappingContainer());
			String installdate = JServerProperties.getInstallDate();
			CIMDateTimeAbsolute dtInstallDate = null;
			// The install date is optional; when the server property is null, InstallDate carries
			// a null value. A string that is not a valid CIM datetime makes the constructor throw,
			// and the catch below turns that into CIM_ERR_FAILED.
			if(null != installdate)
			{
				dtInstallDate = new CIMDateTimeAbsolute(installdate);
			}
			// keys[0] and keys[1] rely on the order generateObjectPath builds them:
			// CreationClassName first, then Name.
			CIMProperty<?>[] keys = retOP.getKeys();
			CIMProperty<?>[] props = new CIMProperty<?>[]
			{
				keys[0], //CreationClassName
				keys[1], //Name
				new CIMProperty<String>("NameFormat", CIMDataType.STRING_T, "IP", false),
				new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, 
					ProviderConstants.UINT16_TWO, false),
				new CIMProperty("RequestedState",CIMDataType.UINT16_T,
					ProviderConstants.UINT16_TWELVE,false),
				new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, 
					ProviderConstants.UINT16_TWO, false),
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", 
					CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]
					{ProviderConstants.UINT16_TWO}, false),
				new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
					new String[]{ProviderConstants
						.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, 
					false),
				new CIMProperty<UnsignedInteger16>("HealthState", 
					CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false),
				new CIMProperty<CIMDateTimeAbsolute>("InstallDate", CIMDataType.DATETIME_T,
						dtInstallDate, false),
				new CIMProperty<UnsignedInteger16[]>("Dedicated", 
					CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{new UnsignedInteger16(28)},
					false)
				};
			return new CIMInstance(retOP, props)
				.filterProperties(propList);
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
				null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
		throws Exception
	{
		ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class}, o, 
			"CIM_ComputerSystem");
		RMIObjectCache rmiObj = (RMIObjectCache)o[0];
		// Both properties are flagged as keys, so they identify the instance in the path.
		CIMProperty<?>[] keys =
		{
			new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, 
					HITACHI_WBEMServerSystemConstants.CCN_HITACHI_COMPUTERSYSTEM, true),
			new CIMProperty<String>("Name", CIMDataType.STRING_T, 
					createNameValue(op, rmiObj), true)
		};
		// The new path keeps the request's scheme, host, port, namespace and schema name, but
		// always uses the fixed computer-system class name, whatever class op named.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
			op.getNamespace(), HITACHI_WBEMServerSystemConstants.CCN_HITACHI_COMPUTERSYSTEM,
			keys, op.getXmlSchemaName());
		    
	}
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException
	{
		try
		{
			RMIObjectMapping device = 
				ProviderLibs.getManagedDeviceFromObjectPath(op,"Name");
			// CreationClassName must equal the fixed class name exactly; a missing or different
			// value gives CIM_ERR_NOT_FOUND.
			CIMProperty<?> cpCCN = op.getKey("CreationClassName");
			String ccName = null != cpCCN ? (String)cpCCN.getValue() : null;
			if(null == ccName || 
				!ccName.equals(HITACHI_WBEMServerSystemConstants.CCN_HITACHI_COMPUTERSYSTEM))
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, 
					op.toString());
			}
			// The expected Name is rebuilt from the resolved device and compared with the path's
			// Name, so a path whose host part differs from this server's host is reported as not
			// found.
			String name = this.createNameValue(op, device.getRMIObject());
			CIMProperty<?> cpName = op.getKey("Name");
			String nameVal = null != cpName ? (String)cpName.getValue() : null;
			if(null == nameVal || !nameVal.equals(name))
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, 
					(null != op ? op.toString() : null));
			}			
			return generateInstance(op, localOnly, includeClassOrigin, propertyList, 
				device.getRMIObject());
		}
		catch(WBEMException we)
		{
			// WBEMExceptions, including the NOT_FOUND ones above, pass through unchanged; any
			// other failure becomes CIM_ERR_FAILED.
			throw we;
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), 
				null, th);		
		}
	}
}
