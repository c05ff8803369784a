/*
 * Publishes CIM instances or object paths for the thin provisioning (AOU) LDEV composite extents
 * of the managed storage devices. enumerate gives each managed device its own iterator and an
 * inner callback, which DeviceNumber.getDNs feeds with that device's AOU volume numbers; the
 * callback turns each one into a reference, an object path or a full instance. The per-device
 * iterators are then merged into the caller's iterator. getInstance resolves one LDEV from the
 * keys of a path and reuses generateInstance, which takes its four keys from generateObjectPath,
 * so enumerated and fetched objects carry identical keys.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * 
 * Class used to enumerate HITACHI_ThinProvisioningVolumeCompositeExtent
 */
public class ThinProvisioningVolumeCompositeExtentInstrumentation extends BaseInstrumentation
{
	/**
	 * IteratorCallbackIMPL class for LDEV composite extent
	 */
	private class LDEVCallback <E extends DeviceNumber> extends IteratorCallbackIMPL<E>
	{
		protected LDEVCallback (CustomCloseableIterator<?> iter,
			String sysName,
			boolean isObjectPath,
			ReferenceInfo refInfo,
			CIMObjectPath op,
			boolean localOnly,
			boolean includeClassOrigin,
			String[] propertyList)
		{
			super (iter,
				isObjectPath,
				refInfo,
				op,
				localOnly,
				includeClassOrigin,
				propertyList);
		}

		@Override
		public boolean returnItem (E item)
		{
			// The result is false only when the iterator was already closed on entry; a failure
			// that closes it during this call still returns true.
			boolean ret = true;

			if (mIter.isClosed())
			{
				ret = false;
			}
			else
			{
				DeviceNumber dn = item;

				try
				{
					// Output is chosen in priority order: reference info wins over the object-path
					// flag, and a full instance is built only when neither applies.
					if (null != mRefInfo)
					{
						mRefInfo.addReference (
							mIter,
							ThinProvisioningVolumeCompositeExtentInstrumentation.this.generateObjectPath (mOP, dn));
					}
					else if (mIsObjectPath)
					{
						mIter.add (ThinProvisioningVolumeCompositeExtentInstrumentation.this.generateObjectPath (mOP, dn));
					}
					else
					{						
						mIter.add (
							ThinProvisioningVolumeCompositeExtentInstrumentation.this.generateInstance (mOP,
								mLocalOnly,
								mIncludeClassOrigin,
								mPropertyList,
								dn));
					}
				}
				catch (Exception e)
				{
					// Errors never leave the callback: they are wrapped as CIM_ERR_FAILED and
					// stored on the iterator, and the iterator is closed, so the next call returns
					// false.
					WBEMException we = new WBEMException (
						WBEMException.CIM_ERR_FAILED,
						e.toString(),
						null,
						e);
					mIter.setException (we);
					mIter.close();
				}
			}

			return ret;
		}
	}

	/**
	 * This implementation of <code>enumerate()</code> collects the thin provisioning (AOU) LDEVs of the managed devices.
	 */
	@Override
	public void enumerate (CustomCloseableIterator<?> iter,
		CIMObjectPath op,
		boolean localOnly,
		boolean includeClassOrigin,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath,
		Hashtable <String, Object> expectedValues,
		ReferenceInfo refInfo) throws WBEMException
	{
 		// Devices are narrowed by comparing their system name with any SystemName value in
 		// expectedValues.
 		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices (op,
			"SystemName",
			expectedValues);

		try
		{
			String expInstID = null;
			String expDevID = null;
			String expPoolID = null;
			Integer[] cagValues = null;

			if (expectedValues != null)
			{
				expDevID = (String) expectedValues.get ("DeviceID");
				expPoolID = (String) expectedValues.get ("PoolID");
				expInstID = (String) expectedValues.get ("InstanceID");

				// InstanceID is turned into a chassis and array group pair only when it is the
				// sole hint; with DeviceID or PoolID present it is ignored. cagValues[0] is read
				// as the chassis and cagValues[1] as the array group.
				if (expInstID != null && expDevID == null && expPoolID == null)
				{
					cagValues = ProviderLibs.getStoragePoolChassisAndArrayGroup (expInstID);					
				}
			}

			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices)
			{
				CustomCloseableIterator<?> deviceIter;

				// The element type of the per-device iterator must match what the merge step later
				// returns, so the same ProviderLibs test is used in both places.
				if (true == ProviderLibs.isReturnIteratorForObjectPath (isObjectPath, refInfo))
				{
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				}
				else
				{
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				
				ChassisArrayGroup cag = null;

				if (null != cagValues)
				{
					int chassis = cagValues[0].intValue();
					int arrayGroup = cagValues[1].intValue();

					cag = ChassisArrayGroup.find (
						device.getRMIObject(),
						null,
						Integer.valueOf (chassis),
						Integer.valueOf (arrayGroup),
						isObjectPath);

					// With no matching chassis/array group, this device's iterator is closed and
					// the device is skipped; the other devices are still enumerated.
					if (null == cag)
					{
						deviceIter.close();
						continue;
					}
				}

				// The iterator joins the merge list before any LDEVs are fetched, so a device that
				// yields nothing still contributes an empty iterator.
				iterList.add (deviceIter);
				LDEVCallback<DeviceNumber> callback = new LDEVCallback<DeviceNumber>(deviceIter,
					device.getStorageSystemName(),
					isObjectPath,
					refInfo,
					op,
					localOnly,
					includeClassOrigin,
					propertyList);

				// -1 is passed when no PoolID is expected. A non-numeric PoolID makes
				// Short.parseShort throw NumberFormatException, which the Throwable handler
				// reports as CIM_ERR_FAILED.
				short id = (expPoolID == null) ? -1 : Short.parseShort(expPoolID);
				DeviceNumber.getDNs (device.getRMIObject(), callback, id, true, VolumeTypeEnum.AOUVOL);
			}
			
			// The caller's iterator is filled from all collected per-device iterators.
			ProviderLibs.processMultipleIterators (iter,
				iterList,				
				ProviderLibs.isReturnIteratorForObjectPath (isObjectPath, refInfo));
		}
		catch (WBEMException we)
		{
				// The error is recorded on the caller's iterator and the iterator is closed before
				// rethrowing, so a consumer of the iterator also sees the failure.
				if (null != iter)
				{
					iter.setException (we);
					iter.close();
				}

				throw we;
		}
		catch (Throwable th)
		{
			// Any other failure, including runtime errors from getDNs, is wrapped as
			// CIM_ERR_FAILED and handled the same way.
			WBEMException we = new WBEMException (
				WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);
				if (null != iter)
				{
					iter.setException (we);
					iter.close();
				}

			throw we;	
		}
		finally
		{
			// done() is called only when the iterator is still open, so the error paths, which
			// have already closed it, are not marked as completed normally.
			if (null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}
	}

	/**
	 * This implementation of <code>generateInstance()</code> generates a CIM instance using the given LDEV
	 */	
	@Override
	public CIMInstance generateInstance (CIMObjectPath op,
		boolean localOnly,
		boolean includeClassOrigin,
		String[] propertyList,
		Object... obj) throws Exception
	{
		// The path is built first because its keys are copied into the instance; this also runs
		// the argument check in generateObjectPath.
		CIMObjectPath retOP = generateObjectPath (op, obj);
		
		DeviceNumber dn = (DeviceNumber) obj[0];
		CIMInstance ret = null;

		try
		{
			// With a null op or LDEV the method returns null instead of an instance.
			if (null != op && null != dn)
			{
				// The indexes 0 to 3 depend on the key order built in generateObjectPath:
				// CreationClassName, SystemCreationClassName, SystemName, DeviceID.
				CIMProperty<?>[] keys = retOP.getKeys();

				// determine "composite volume extent info"
				UnsignedInteger64 blocks = dn.getNumOfBlocks();
				// For an LDEV whose string form is X, ElementName becomes "CompositeLDEVExtent:X";
				// Name, Caption and Description hold X unchanged.
				String elName = "CompositeLDEVExtent:" + dn.getDNAsString();
				UnsignedInteger16[] extentStatusvalue = {ProviderConstants.UINT16_SIX};
				// Only the block count, block size and LDEV string come from the device.
				// NumberOfBlocks and ConsumableBlocks share the same count, and every status and
				// redundancy value is a fixed constant.
				CIMProperty<?>[] retProps= {
						keys[0], // CreationClassName
						keys[1], // SystemCreationClassName
						keys[2], // SystemName
						keys[3], // DeviceID						
						new CIMProperty<UnsignedInteger64>("NumberOfBlocks", CIMDataType.UINT64_T, blocks, false), // NumberOfBlocks
						new CIMProperty<UnsignedInteger64>("ExtentStripeLength", CIMDataType.UINT64_T, ProviderConstants.UINT64_ONE, false),
						new CIMProperty<Boolean>("IsConcatenated", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),
						new CIMProperty<UnsignedInteger64>("BlockSize", CIMDataType.UINT64_T, dn.getBlockSize(), false), // block size
						new CIMProperty<UnsignedInteger64>("ConsumableBlocks", CIMDataType.UINT64_T, blocks, false),
						new CIMProperty<Boolean>("IsBasedOnUnderlyingRedundancy", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
						new CIMProperty<UnsignedInteger16[]>("ExtentStatus",CIMDataType.UINT16_ARRAY_T,extentStatusvalue, false),
						
						new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
						new CIMProperty<UnsignedInteger16> ("DataRedundancy", CIMDataType.UINT16_T,ProviderConstants.UINT16_ONE, false),
						new CIMProperty<UnsignedInteger16> ("PackageRedundancy", CIMDataType.UINT16_T,ProviderConstants.UINT16_ZED, false),
						new CIMProperty<Boolean> ("Primordial", CIMDataType.BOOLEAN_T,Boolean.valueOf(false), false),						
						new CIMProperty<String>("Name", CIMDataType.STRING_T, dn.getDNAsString(), false),

						new CIMProperty<UnsignedInteger16[]> ("OperationalStatus", CIMDataType.UINT16_ARRAY_T,new UnsignedInteger16[]{ new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue())}, false),						
						new CIMProperty<UnsignedInteger16> ("HealthState", CIMDataType.UINT16_T,ProviderConstants.UINT16_FIVE, false),
						new CIMProperty<UnsignedInteger16> ("EnabledState", CIMDataType.UINT16_T,ProviderConstants.UINT16_FIVE, false),
						new CIMProperty<UnsignedInteger16> ("RequestedState", CIMDataType.UINT16_T,ProviderConstants.UINT16_TWELVE, false),						
						new CIMProperty<UnsignedInteger16> ("EnabledDefault", CIMDataType.UINT16_T,new UnsignedInteger16 (2), false),
						
						new CIMProperty<String>("Caption", CIMDataType.STRING_T, dn.getDNAsString(), false),
						new CIMProperty<String>("Description", CIMDataType.STRING_T, dn.getDNAsString(), false),
						new CIMProperty<String>("ElementName", CIMDataType.STRING_T, elName, false),
						new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]{"OK"}, false),
						new CIMProperty<String[]>("ExtentDiscriminator", CIMDataType.STRING_ARRAY_T, new String[]{"SNIA:Intermediate", "SNIA:Composite"}, false)
					};

				ret = new CIMInstance(retOP, retProps);
				// Properties outside propertyList are dropped after the full instance is
				// assembled.
				ret = ret.filterProperties(propertyList);
			}
		}		
		catch (Throwable th)
		{
			// Every failure reaches the caller as CIM_ERR_FAILED with the original cause attached.
			throw new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(),
					null,
					th);
		}
		return ret;
	}

	/**
	 * This implementation of <code>generateObjectPath()</code> generates a CIM object path using the given LDEV
	 */
	@Override
	public CIMObjectPath generateObjectPath (CIMObjectPath op, Object... obj) throws Exception
 	{
		// Fails unless obj holds a DeviceNumber as its first argument, the only one read here.
		ProviderLibs.validateVARArgs (
			new Class[] {DeviceNumber.class},
			obj,
			"HITACHI_ThinProvisioningVolumeCompositeExtent");

		DeviceNumber dn = (DeviceNumber) obj[0];
		String deviceID = dn.getDNAsString();

		CIMObjectPath ret = null;

		if (null != op && null != deviceID)
		{
			// The owning device is looked up from the LDEV's serial number rather than from op, so
			// SystemName always names the array the LDEV belongs to.
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping (dn.getSerialNumber());
			
			String systemName;
			try
			{
				systemName = device.getStorageSystemName();
			}
			catch (Throwable th)
			{
				// If no mapping exists for the serial number, the call on the null device throws
				// NullPointerException, which is reported here as CIM_ERR_FAILED.
				throw new WBEMException (
						WBEMException.CIM_ERR_FAILED,
						th.toString(),
						null,
						th);
			}
 			
			CIMProperty<?>[] keys = {
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_ThinProvisioningVolumeCompositeExtent", true),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true),
				new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, deviceID, true)
			};

			// Scheme, host, port, namespace and schema name are copied from op; the class name is
			// fixed.
			ret = new CIMObjectPath (op.getScheme(),
				op.getHost(),
				op.getPort(),
				op.getNamespace(),
				"HITACHI_ThinProvisioningVolumeCompositeExtent",
				keys,
				op.getXmlSchemaName());
		}

		// Null is returned when op is null or the LDEV has no string form.
		return ret;
	}

	/**
	 * This implementation of <code>getInstance()</code> retrieves an LDEV using the given object path and generates a CIM instance.
	 */	
	@Override
	public CIMInstance getInstance (CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
	throws WBEMException
	{
		// The device is picked by the SystemName key of the requested path.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath (op, "SystemName");

		try
		{
			// A missing key becomes null instead of throwing, so an incomplete path falls through
			// to CIM_ERR_NOT_FOUND.
			String ccName = null != op.getKey ("CreationClassName") ? (String)op.getKey ("CreationClassName").getValue() : null;
			String sccName = null != op.getKey ("SystemCreationClassName") ? (String)op.getKey ("SystemCreationClassName").getValue() : null;
			String deviceIDKeyVal = null != op.getKey ("DeviceID") ? (String)op.getKey ("DeviceID").getValue() : null;

			// Both class names must match exactly, since generateObjectPath writes these same
			// strings.
			if (null != deviceIDKeyVal && null != ccName && ccName.equals ("HITACHI_ThinProvisioningVolumeCompositeExtent") &&
		            null != sccName && sccName.equals ("HITACHI_StorageSystem"))
			{
				DeviceNumber data = DeviceNumber.find (deviceIDKeyVal, true, device.getRMIObject());

				if (data != null)
				{
					return generateInstance (op, localOnly, includeClassOrigin, propertyList, data);
				}
			}
			// Reached when a key is missing, a class name differs or no LDEV matches the DeviceID.
			throw new WBEMException (WBEMException.CIM_ERR_NOT_FOUND, op.toString()); 
		}
		catch (WBEMException we)
		{
			// Rethrown unchanged so that CIM_ERR_NOT_FOUND is not rewrapped as CIM_ERR_FAILED
			// below.
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(),
					null,
					th);
		}
	}
}
