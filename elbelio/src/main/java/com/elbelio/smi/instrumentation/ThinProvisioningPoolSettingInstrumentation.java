/*
 * Serves HITACHI_ThinProvisioningPoolSetting instances and object paths for the thin pools of
 * managed storage devices. enumerate picks the devices, has ThinPool.getThinPools push each pool
 * through a CallbackHandler into a per-device iterator, then merges those iterators into the
 * caller's iterator. generateObjectPath builds the single InstanceID key from the pool's device
 * and pool number, and generateInstance pairs that key with a fixed set of setting values.
 * getInstance reads the pool number back from the InstanceID and looks up one pool.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Provides instances and object paths of HITACHI_ThinProvisioningPoolSetting.
 */
public class ThinProvisioningPoolSettingInstrumentation extends BaseInstrumentation {

	/**
	 * Turns each pool into a reference, object path or instance and adds it to its device
	 * iterator; returnItem gives false once that iterator is closed and true otherwise.
	 */
	private class CallbackHandler<E extends ThinPool> extends IteratorCallbackIMPL<E> {
		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
		{
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean returnItem(E item)
		{
			boolean ret = true;
			// A closed iterator means its consumer stopped or an earlier item failed, so the item
			// is dropped.
			if (!mIter.isClosed())
			{
				try
				{
					ThinPool tp = item;
					// A non-null refInfo takes precedence over isObjectPath, so reference
					// collection always yields paths.
					if (null != mRefInfo)
					{
						mRefInfo.addReference(mIter, generateObjectPath(mOP, tp));
					}
					else if (mIsObjectPath)
					{
						mIter.add(generateObjectPath(mOP, tp));
					}
					else
					{
						mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, tp));
					}
				}
				catch (Throwable thrown)
				{
					// Any failure becomes CIM_ERR_FAILED on the iterator, and closing it makes
					// every later call return false.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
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

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException
	{	
		// Chooses the devices to search from the InstanceID in op and in expectedValues.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID",
			".", 2, expectedValues, "InstanceID", ".",
			1);
		List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
		try
		{
			// Stays -1 unless an InstanceID is expected, and is passed as the pool number to
			// getThinPools.
			short poolID = -1;
			if (expectedValues != null)
			{
				String expVal = (String) expectedValues.get("InstanceID");
				if (expVal != null)
				{
					// The pool number is the last segment after the ID separator; text that is not
					// a number in short range throws NumberFormatException, which the Throwable
					// handler reports as CIM_ERR_FAILED.
					String pool = ProviderLibs.getEndString(expVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					poolID = Short.parseShort(pool);
				}
			}
			for (RMIObjectMapping device : devices)
			{
				CustomCloseableIterator<?> deviceIter;
				// The element type must match what the callback adds: paths when paths or
				// references are wanted, instances otherwise.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
				{
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				}
				else
				{
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				// Each device collects its pools in its own iterator, so one device's results
				// never mix with another's until the merge.
				iterList.add(deviceIter);

				// callback object
				CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(deviceIter, isObjectPath, refInfo, op,
					localOnly, includeClassOrigin, propertyList);

				// get the thin pools
				ThinPool.getThinPools(device.getRMIObject(), callback, poolID, true);
			}
			// Passes the same path-or-instance choice so the merge treats the items consistently.
			ProviderLibs.processMultipleIterators(iter, iterList,
				ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		}
		catch (WBEMException we)
		{
			// The error is stored on iter and iter closed before rethrowing, so a consumer reading
			// iter also sees the failure.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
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
			// Only a still-open iterator is marked done; both error paths have already closed it.
			if (null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
		String[] propList, Object... args) throws Exception
	{
		// Building the path first validates args and yields the InstanceID key that becomes the
		// first property.
		CIMObjectPath retOP = generateObjectPath(op, args);
		// return instance with the following properties
		CIMProperty<?>[] keys = retOP.getKeys();
		// Apart from the key, every value is constant, so all pools report the same settings; null
		// entries give the property with no value.
		CIMProperty<?>[] props = new CIMProperty<?>[] {
			keys[0],
			new CIMProperty("DataOrganization", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_TWO, false),

			new CIMProperty("CUImage", CIMDataType.STRING_T, null, false),
			new CIMProperty("SubsystemID", CIMDataType.STRING_T, null, false),
			new CIMProperty("EmulatedDevice", CIMDataType.STRING_T, null, false),
			new CIMProperty("ThinProvisionedPoolType", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_NINE, false),

			new CIMProperty("ThinProvisionedInitialReserve",
				CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),

			new CIMProperty("NoSinglePointOfFailure",
				CIMDataType.BOOLEAN_T, false, false),
			new CIMProperty("DataRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
			new CIMProperty("DataRedundancyMin", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_ONE, false),
			new CIMProperty("DataRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
			new CIMProperty("PackageRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
			new CIMProperty("PackageRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
			new CIMProperty("PackageRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),

			new CIMProperty("DeltaReservationMax",
				CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
			new CIMProperty("DeltaReservationMin", CIMDataType.UINT8_T,
								ProviderConstants.UINT8_100, false),
			new CIMProperty("DeltaReservationGoal", CIMDataType.UINT8_T,
								ProviderConstants.UINT8_100, false),

			new CIMProperty("ChangeableType", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_ZED, false),

			new CIMProperty("ExtentStripeLength", CIMDataType.UINT16_T, null, false),
			new CIMProperty("ExtentStripeLengthMax", CIMDataType.UINT16_T, null, false),
			new CIMProperty("ExtentStripeLengthMin", CIMDataType.UINT16_T, null, false),
			new CIMProperty("ParityLayout", CIMDataType.UINT16_T, null, false),
			
			new CIMProperty("ElementName", CIMDataType.STRING_T, "UNKNOWN", false),
			new CIMProperty("Caption", CIMDataType.STRING_T, "UNKNOWN", false),
			new CIMProperty("Description", CIMDataType.STRING_T, "UNKNOWN", false),
			new CIMProperty("ExtentType", CIMDataType.UINT16_T,
		                            ProviderConstants.UINT16_TWO, false)
		};
		// filterProperties keeps only the properties named in propList.
		return new CIMInstance(retOP, props).filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception
	{
		// Checks that args holds a ThinPool before the unchecked cast below.
		ProviderLibs.validateVARArgs(new Class[] { ThinPool.class }, args,
			"HITACHI_ThinProvisioningPoolSetting");
		ThinPool tp = (ThinPool) args[0];
		// get the system name
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
		// enumerate and getInstance take the pool number from the end of this value, so its layout
		// must keep the pool ID where getEndString finds it.
		String keyValue = ProviderLibs.createInstanceID("HITACHI_ThinProvisioningPoolSetting",
			device.getStorageSystemName(), null, BigInteger.valueOf(tp.getPoolID()), null);
		// The final true marks InstanceID as the key property.
		CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
			keyValue, true) };
		// return the op
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
			"HITACHI_ThinProvisioningPoolSetting", keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
		String[] propertyList) throws WBEMException
	{
		// Finds the device named in the InstanceID before the pool lookup.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID",
			".", 2);
		try
		{
			String instID = null != op.getKey("InstanceID") ? (String) op.getKey(
				"InstanceID").getValue() : null;
			String strPoolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			// A pool part that is not a short throws NumberFormatException, reported as
			// CIM_ERR_FAILED.
			short poolID = Short.valueOf(strPoolID);
			// Only pools of type AOU are searched here, while enumerate uses the flags given to
			// getThinPools.
			ThinPool data = ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.AOU);
			if (data != null)
			{
				return generateInstance(op, localOnly, includeClassOrigin, propertyList, data);
			}
		}
		catch (WBEMException we)
		{
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached only when find returns null, so a pool missing on the device gives
		// CIM_ERR_NOT_FOUND rather than a general failure.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
