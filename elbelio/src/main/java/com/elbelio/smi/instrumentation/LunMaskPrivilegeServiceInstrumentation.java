/*
 * Serves one privilege service per managed storage device. Each service is identified by four
 * keys, of which only SystemName varies; its status and descriptive properties are fixed.
 * enumerate walks the devices matching the SystemName filter and feeds references, paths or full
 * instances into the caller's iterator. getInstance checks every key of a requested path before
 * building the instance. generateInstance builds the path through generateObjectPath and copies
 * its keys into the properties. invokeMethod recognises two method names and reports the same
 * status for both.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class LunMaskPrivilegeServiceInstrumentation extends BaseInstrumentation
{
	/**
	 * Drops the eight-character class-name prefix, leaving LunMaskPrivilegeService. The result
	 * serves as the Name key and as Caption, Description and ElementName, and getInstance requires
	 * an exact match on it.
	 */
	private static final String mServiceName = "HITACHI_LunMaskPrivilegeService".substring("HITACHI_".length());

	/**
	 * getManagedDevices applies expectedValues against the SystemName key. Each matching device
	 * yields one result: a reference registered through refInfo when one is given, else an object
	 * path when isObjectPath is set, else a full instance built with the caller's property list.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		try
		{
			List<RMIObjectMapping> devices = ProviderLibs
					.getManagedDevices(op, "SystemName", expectedValues);
			for (RMIObjectMapping device : devices)
			{
				if (null != refInfo)
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				else if(isObjectPath)
					iter.add(generateObjectPath(op, device.getRMIObject()));
				else
					iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject()));
			}
		}
		catch (WBEMException we)
		{
			// On any failure the iterator is given the exception and closed before the rethrow, so
			// its consumer sees the error; done is never reached on this path.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			// Non-WBEM failures are reported as CIM_ERR_FAILED with the original throwable
			// attached as cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

		// done is signalled only after every device has been added without error.
		if (null != iter)
			iter.done();
	}

	/**
	 * Takes the same single RMIObjectCache argument as generateObjectPath. Key properties come
	 * from the generated path, not from op, and every other value is a constant shared by all
	 * devices. filterProperties then trims the result to propertyList. Any failure, including a
	 * WBEMException from generateObjectPath, is rethrown as CIM_ERR_FAILED.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList,
			Object... objects) throws WBEMException
	{
		try
		{
			ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

			CIMObjectPath opRet = generateObjectPath(op, objects);

			CIMProperty<?>[] keys = opRet.getKeys();

			ProviderLibs.addKeysToProperties(keys, props);

			props.add(new CIMProperty<String>("StartMode", CIMDataType.STRING_T, "Automatic", false));
			props.add(new CIMProperty<Boolean>("Started", CIMDataType.BOOLEAN_T, new Boolean(true), false));
			props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
			props.add(new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false));
			props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
			props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ ProviderConstants.UINT16_TWO }, false));
			props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]{ ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false));
			props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
			props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, mServiceName, false));
			props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, mServiceName, false));
			props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, mServiceName, false));
			
			return new CIMInstance(opRet,
					props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propertyList);
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}
	}

	/**
	 * validateVARArgs runs before the try, so an argument mismatch propagates as thrown instead of
	 * being wrapped. The path keeps op's scheme, host, port, namespace and schema name, and its
	 * one device-specific key, SystemName, comes from the cache's mapping container.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op,
			Object... objects) throws WBEMException
	{
		ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class }, objects,
				"HITACHI_LunMaskPrivilegeService");

		RMIObjectCache rmiObj = (RMIObjectCache) objects[0];

		try {
			String systemName = rmiObj.getSMISMappingContainer().getStorageSystemName();

			CIMProperty[] keys = {
					new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_LunMaskPrivilegeService", true),
					new CIMProperty<String>("Name", CIMDataType.STRING_T, mServiceName, true),
					new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
					new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true),

			};

			return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
					"HITACHI_LunMaskPrivilegeService", keys, op.getXmlSchemaName());
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}
	}

	/**
	 * The device is resolved from SystemName before the try, so errors from that lookup propagate
	 * unwrapped. The three constant keys must match exactly and case-sensitively, and SystemName
	 * must equal the device's storage system name; an absent or differing key gives
	 * CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException
	{
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

		try
		{
			String ccName = (null != op.getKey("CreationClassName")) ? (String) op
					.getKey("CreationClassName").getValue() : null;
			if (null == ccName || !ccName.equals("HITACHI_LunMaskPrivilegeService"))
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

			String sccName = (null != op.getKey("SystemCreationClassName")) ? (String) op
					.getKey("SystemCreationClassName").getValue() : null;
			if (null == sccName || !sccName.equals("HITACHI_StorageSystem"))
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

			String name = (null != op.getKey("Name")) ? (String) op.getKey("Name")
					.getValue() : null;
			if (null == name || !name.equals(mServiceName) )
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

			String ssName = device.getStorageSystemName();

			String sysNameVal = (null != op.getKey("SystemName") && null != op.getKey("SystemName")
					.getValue()) ? (String) op.getKey("SystemName").getValue() : null;
			if (null == sysNameVal || !sysNameVal.equals(ssName))
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
						"can not find instance for " + op);

			return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());

		}
		catch (WBEMException we)
		{
			// WBEMExceptions, including the NOT_FOUND ones above, pass through with their status
			// code kept.
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}
	}

	/**
	 * Method names are matched ignoring case. Both recognised names return the same status without
	 * reading the arguments, and any other name throws CIM_ERR_METHOD_NOT_FOUND naming the target
	 * class.
	 */
	public Object invokeMethod(CIMObjectPath pOp, String pMethodName,
			CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
			throws WBEMException
	{
		Object oRet = null;

		if ("AssignAccess".equalsIgnoreCase(pMethodName)) {
			// Unimplemented method

			oRet = ProviderConstants.UINT32_ONE; // 0 == success, 1 == not
													// supported
		}
		else if ("RemoveAccess".equalsIgnoreCase(pMethodName)) {
			// Unimplemented method

			oRet = ProviderConstants.UINT32_ONE; // 0 == success, 1 == not
														// supported
		}
		else {
			throw new WBEMException(
					WBEMException.CIM_ERR_METHOD_NOT_FOUND,
					pOp.getObjectName() +
							" does not support the method: " +
							pMethodName);
		}

		return oRet;
	}
}
