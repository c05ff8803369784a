package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_TierDomain. Each instance stands for one thin pool with tier
 * allocation on, and its Name key is the storage system name, the separator and the pool ID.
 */
public class TierDomainInstrumentation extends BaseInstrumentation
{
	/**
	 * This enumerates instances of class HITACHI_TierDomain.
	 * 
	 * @param iter - If this method returns without throwing an exception, done() has been called on iter. If this
	 *            method throws an exception, the exception has been set on iter and iter has been closed.
	 * @param op - A CIMObjectPath representing the namespace and class name for this action.
	 * @param localOnly - See DSP0200 or later for a description of this parameter.
	 * @param includeClassOrigin - If true, the CIM_ERROR CLASSORIGIN qualifier must be set on certain properties in returned
	 *            CIMInstance objects.
	 * @param propertyList - A list of property names to be returned. If null, all properties must be returned. An empty list
	 *            implies only the key properties should be returned.
	 * @param filterQueryLanguage - The filter query language for filterQuery. It may be null if filterQuery is null.
	 * @param filterQuery - A generic filter query string or null to enumerate all instances.
	 * @param continueOnError - If true, the provider may make a best effort to enumerate and ignore processing for that
	 *            object. If false, the provider must throw an exception for that object immediately.
	 * @param isObjectPath - If true, the method must return object paths. If false, the method must return instances.
	 * @param expectedValues - A hashtable of key name and value pairs required for enumerating. If null, no expected
	 *            values are sent.
	 * @param refInfo - Not null when the call originates from associators, associatornames, references or
	 *            referencenames; the object paths found are then added to refInfo instead of iter.
	 * @throws WBEMException
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
		String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
		Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		// begin processing
		// get the arrays on which the TierDomain has present.
		Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Name",
			expectedValues, new String[] { "Name", "SystemName" });
		try
		{
			// -1 is passed on unchanged when no PoolID is expected.
			short poolID = -1;
			// The PoolID expected value is cast to String. The association code stores PoolID with
			// String.valueOf, so any other caller must also pass a String here.
			String expPoolID = (null != expectedValues) ? (String) expectedValues.get("PoolID") : null;
			if (expPoolID != null)
			{
				try
				{
					poolID = Short.parseShort(expPoolID);
				}
				catch (NumberFormatException nfe)
				{
					// A PoolID that is not numeric or is outside the short range (for example
					// "40000") fails the whole enumeration with CIM_ERR_FAILED. It does not
					// produce an empty result.
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to convert " + expPoolID + " to short",
						null, nfe);
				}
			}

			// With no managed devices or no matching pools, nothing is added and iter is still
			// completed with done().
			for (RMIObjectMapping device : devices)
			{
				// get all thin pools on which tier allocation is on
				CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
				ThinPool.getThinPoolsTierAllocationOn(device.getRMIObject(), callback, poolID);
				LinkedList<ThinPool> thinPools = callback.getReturnValue();
				for (ThinPool thinPool : thinPools)
				{
					// object path or instance is being requested
					if (null != refInfo)
					{
						// refInfo takes precedence over isObjectPath, so association callers
						// always get references and never get instances in iter.
						refInfo.addReference(iter,
							generateObjectPath(op, thinPool));
					}
					else if (isObjectPath)
					{
						iter.add(generateObjectPath(op, thinPool));
					}
					else
					{
						iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, thinPool));
					}
				}
			}
		}
		catch (WBEMException we)
		{
			// On failure iter gets the exception and is closed before the rethrow. done() is then
			// never reached, which matches the contract in the method comment.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			// Any non-WBEM failure is reported as CIM_ERR_FAILED, with the original kept as the
			// cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
				th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// This is reached only when the loop finished without an exception.
		if (null != iter)
		{
			iter.done();
		}
	}

	/**
	 * This method creates instances of class HITACHI_TierDomain.
	 * 
	 * @param op - A CIMObjectPath representing the namespace and class name for this instance as well as all of its key
	 *            properties.
	 * @param localOnly - See DSP0200 or later for a description of this parameter.
	 * @param includeClassOrigin - If true, the CIM_ERROR CLASSORIGIN qualifier must be set on certain properties in
	 *            returned CIMInstance objects.
	 * @param propList - A list of property names to be returned. If null, all properties must be returned. An empty list
	 *            implies only the key properties should be returned.
	 * @param o - This array must contain objects necessary to generate the instance. The first item in the array is the
	 *            underlying ThinPool.
	 * @return The CIMInstance corresponding to o and propList.
	 * @throws Exception
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
		String[] propList, Object... o) throws Exception
	{
		// generateObjectPath runs first because it validates that o holds a ThinPool, which makes
		// the cast below safe to perform.
		CIMObjectPath retOP = generateObjectPath(op, o);
		ThinPool thinPool = (ThinPool) o[0];
		// The caption is built the same way as the Name key, so Caption, Description, ElementName
		// and Name all match. For example, pool 5 on system S gives S, the separator, then 5.
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(thinPool.getSerialNumber());
		// caption , description , Element name all are same
		String caption = device.getStorageSystemName() + ProviderConstants.ID_SEPERATOR_AS_CHAR + thinPool.getPoolID();

		String[] otherIDInfo = new String[] { "TIER" };
		String[] idDesc = new String[] { "SNIA:DetailedType" };

		try
		{
			// keys[0] and keys[1] rely on generateObjectPath building CreationClassName first and
			// Name second.
			CIMProperty<?>[] keys = retOP.getKeys();
			CIMProperty<?>[] props = new CIMProperty[] {
				keys[0],
				keys[1],
				new CIMProperty<UnsignedInteger16>("DataMovement", CIMDataType.UINT16_T,
					ProviderConstants.UINT16_TWO,
					false), new CIMProperty<UnsignedInteger16>("DataMovementState", CIMDataType.UINT16_T,
					ProviderConstants.UINT16_ZED, false),
				new CIMProperty<String>("NameFormat", CIMDataType.STRING_T, "Other", false),
				new CIMProperty<String[]>("OtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T,
					otherIDInfo, false),
				new CIMProperty<String[]>("IdentifyingDescriptions", CIMDataType.STRING_ARRAY_T, idDesc,
					false),
				new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T,
					ProviderConstants.UINT16_FIVE,
					false), new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T,
					ProviderConstants.UINT16_TWELVE, false),
				new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T,
					ProviderConstants.UINT16_TWO,
					false), new CIMProperty<UnsignedInteger16[]>("OperationalStatus",
					CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
				new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
					new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, caption, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, caption, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, caption, false) };
			// filterProperties applies propList. Null keeps every property and an empty list keeps
			// only the keys.
			return (new CIMInstance(retOP, props)).filterProperties(propList);
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * This method creates an object paths for an instance HITACHI_TierDomain.
	 * 
	 * @param op - A CIMObjectPath representing the namespace and class name for this instance as well as all of its key
	 *            properties.
	 * @param o - This array must contain objects necessary to generate the object paths. The first item in the array is the
	 *            underlying ThinPool.
	 * @return The CIMObjectPath corresponding to o.
	 * @throws Exception
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception
	{
		// validate the parameters
		ProviderLibs.validateVARArgs(new Class<?>[] { ThinPool.class }, o,
			"HITACHI_TierDomain");
		ThinPool thinPool = (ThinPool) o[0];
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(thinPool.getSerialNumber());
		// getInstance parses the pool ID back out of this Name using the same separator, so any
		// change to this format must be made in both places.
		String name = device.getStorageSystemName() + ProviderConstants.ID_SEPERATOR_AS_CHAR + thinPool.getPoolID();
		try
		{
			CIMProperty<?>[] keys = new CIMProperty<?>[] {
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T,
					"HITACHI_TierDomain", true),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true) };
			// Scheme, host, port, namespace and schema come from op. The class name is always
			// HITACHI_TierDomain.
			return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				"HITACHI_TierDomain", keys, op.getXmlSchemaName());
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * This returns an instance of class HITACHI_TierDomain.
	 * 
	 * @param op - A CIMObjectPath representing the namespace and class name for this instance as well as all of its key
	 *            properties.
	 * @param localOnly - See DSP0200 or later for a description of this parameter.
	 * @param includeClassOrigin - If true, the CIM_ERROR CLASSORIGIN qualifier must be set on certain properties in
	 *            returned CIMInstance objects.
	 * @param propertyList - A list of property names to be returned. If null, all properties must be returned. An empty list
	 *            implies only the key properties should be returned.
	 * @return The CIMInstance corresponding to op and localOnly.
	 * @throws WBEMException
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
		String[] propertyList) throws WBEMException
	{
		// get the array on which the thinpool is present
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op,
			"Name");

		try
		{
			// get the pool ID from the object path (name)
			String name = (op.getKey("Name") != null) ? (String) op.getKey("Name").getValue()
				: null;

			if (null != name)
			{
				// The pool ID is the text after the separator in Name.
				String sPoolID = ProviderLibs.getEndString(name, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				try
				{
					// A non-numeric pool ID is caught below and ends in CIM_ERR_NOT_FOUND.
					short poolID = Short.parseShort(sPoolID);
					// find the thinpool object
					ThinPool thinPool = ThinPool.find(device.getRMIObject(), poolID, true);

					return generateInstance(op, localOnly, includeClassOrigin, propertyList, thinPool);

				}
				catch (NumberFormatException nfe)
				{
					// FALL THROUGH AND THROW A NOT FOUND EXCEPTION
				}
			}
		}
		catch (WBEMException we)
		{
			// NOT_FOUND and FAILED pass through unchanged. Any other WBEM error code is re-wrapped
			// as CIM_ERR_FAILED.
			if (WBEMException.CIM_ERR_NOT_FOUND == we.getID() || WBEMException.CIM_ERR_FAILED == we.getID())
			{
				throw we;
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, we.toString(), null, we);
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// This is reached when the Name key is missing or its pool ID is not a number.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Handles the RequestDataMovementStateChange method; any other method name is rejected.
	 * 
	 * @param objectPath
	 * @param methodName
	 * @param inArgs
	 * @param outArgs
	 * @return UINT32 one when the method is accepted, UINT32 five when no input arguments are given
	 * @throws WBEMException
	 */
	public Object invokeMethod(CIMObjectPath objectPath, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
		throws WBEMException
	{
		UnsignedInteger32 ret = null;
		// The method name is checked only when arguments are present. With null or empty
		// arguments, 5 is returned whatever the name.
		if (inArgs != null && inArgs.length != 0)
		{
			if ("RequestDataMovementStateChange".equalsIgnoreCase(methodName))
			{
				// A matching name, compared without regard to case, only returns 1. Nothing is
				// changed on the device here.
				ret = ProviderConstants.UINT32_ONE;
			}
			else
			{
				throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, "TierDomain doesn't know the method: " + methodName);
			}
		}
		else
		{
			// input arguments are null or empty
			mLogger.log(Level.WARNING, "input arguments are null or empty");
			ret = ProviderConstants.UINT32_FIVE;
		}
		return ret;
	}

}
