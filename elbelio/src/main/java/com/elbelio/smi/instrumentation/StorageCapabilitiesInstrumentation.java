/*
 * Builds CIM storage-capabilities data for each chassis array group on the managed storage
 * devices, and answers the class's extrinsic methods. enumerate makes one child iterator per
 * device and fills it through CallbackHandler, which turns each array group into a
 * StorageCapabilitiesIMPL. It then emits either an object path, an association reference or a full
 * instance for it, and the children are merged into the caller's iterator. generateObjectPath
 * builds the InstanceID key that getInstance later parses back. invokeMethod sends each extrinsic
 * call by name to a method that fills outArgs and returns a numeric status.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.GeneratedStorageSettingsIMPL;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class StorageCapabilitiesInstrumentation extends BaseInstrumentation
{
	private static final String ARG_NEW_SETTING = "NewSetting";
	private static final String ARG_SETTING_TYPE = "SettingType";

	private static final String MTH_CREATESETTING = "CreateSetting";
	private static final String MTH_GETSUPPORTEDSTRIPELENGTHRANGE = "GetSupportedStripeLengthRange";
	private static final String MTH_GETSUPPORTEDSTRIPEDEPTHS = "GetSupportedStripeDepths";
	private static final String MTH_GETSUPPORTEDSTRIPEDEPTHRANGE = "GetSupportedStripeDepthRange";
	private static final String MTH_GETSUPPORTEDSTRIPELENGTHS = "GetSupportedStripeLengths";
	private static final String MTH_GETSUPPORTEDPARITYLAYOUTS = "GetSupportedParityLayouts";

	protected static final String ARG_PARITY_LAYOUT = "ParityLayout";
	protected static final String ARG_STRIPE_DEPTHS = "StripeDepths";
	protected static final String ARG_STRIPE_LENGTHS = "StripeLengths";

	/**
	 * Callback given to ChassisArrayGroup.getChassisArrayGroup; each array group it receives is
	 * converted and added to one per-device iterator.
	 */
	private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E>
	{
		/**
		 * Storage system name passed into every StorageCapabilitiesIMPL built here.
		 */
		private final String mSystemName;
		/**
		 * Array group filter; -1 means every array group is emitted, any other value emits only
		 * the matching one.
		 */
		private int mArrayGroup = -1;

		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, int ag, String systemName)
		{
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
			mArrayGroup = ag;
			mSystemName = systemName;
		}

		/**
		 * Returns true to keep receiving array groups and false to stop. It stops once the
		 * iterator is closed, or once the filtered array group has been emitted.
		 */
		public boolean returnItem(E item) 
		{
			boolean ret = true;
			
			if(!mIter.isClosed())
			{
				try
				{
					ChassisArrayGroup cag = (ChassisArrayGroup)item;

					// when filtering by array group, the matching one is returned and generation stops
					if (mArrayGroup != -1)
					{
						if (cag.getArrayGroup() != mArrayGroup)
						{
							ret = true;
						}
						else
						{
							ret = false;
						}
					}

					// Emit when there is no filter, or when the filter matched (ret was just set
					// to false).
					if ((-1 == mArrayGroup) || (mArrayGroup != -1 && (false == ret)))
					{
						StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL (cag, mSystemName);
						// Output form: an association reference when refInfo is given, else a bare
						// object path or a full instance, as isObjectPath requests.
						if(null != mRefInfo)
						{
							mRefInfo.addReference(mIter, StorageCapabilitiesInstrumentation.this.generateObjectPath(mOP, storageCapabilitiesIMPL));
						}
						else if(mIsObjectPath)
						{
							mIter.add(StorageCapabilitiesInstrumentation.this.generateObjectPath(mOP, storageCapabilitiesIMPL));
						}
						else
						{
							mIter.add(StorageCapabilitiesInstrumentation.this.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, storageCapabilitiesIMPL));
						}
					}

				}
				catch(Throwable thrown)
				{
					// Any failure is stored on the iterator as CIM_ERR_FAILED and the iterator is
					// closed, so the next call takes the closed branch and returns false.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			}
			else
			{
				// stop the generation of elements...
				ret = false;
			}
			
			return ret;
		}
	}
	
	/**
	 * Fills iter with every storage capabilities object on the devices selected by op and
	 * expectedValues, as paths, references or instances. Errors are set on iter, which is then
	 * closed, and are rethrown.
	 */
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		try
		{
			// Devices are matched on the InstanceID key, with SystemName and InstanceID as the
			// properties to compare against expectedValues.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] { "SystemName", "InstanceID" });
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());

			int chassis = -1;
			int ag = -1;

			// Check expectedValues here
			if(null != expectedValues)
			{
				// When called for an association, exactly one device must match; zero or several
				// devices is an error.
				if(1 != devices.size())
				{
					throw new WBEMException("CIM_StorageCapabilities appears to have been called by an association but it could not determine which managed device to use: " + expectedValues);
				}

				String expVal = (String)expectedValues.get("InstanceID");
				if(null != expVal)
				{
					// The first two integers of the expected InstanceID become the chassis and
					// array group filters; when no InstanceID is expected, both stay -1 and
					// nothing is filtered.
					Integer[] ints = ProviderLibs.getInstanceIDInts(expVal);
					chassis = ints[0];
					ag = ints[1];
				}
			}

			for(RMIObjectMapping device : devices)
			{
				CustomCloseableIterator<?> deviceIter = null;
				// The element type of each child iterator must match what the merged result holds:
				// object paths for paths and references, instances otherwise.
				if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
				{
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				}
				else
				{
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}

				iterList.add(deviceIter);

				// Raw CallbackHandler construction, hence the unchecked-warning suppression; the
				// handler gets the array group filter and this device's system name.
				@SuppressWarnings("unchecked")
				IteratorCallbackIMPL<ChassisArrayGroup> callback = new CallbackHandler(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, ag, device.getStorageSystemName());
				// The chassis and array group filters are forwarded here; the two -1 arguments are
				// passed unchanged.
				ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, false, chassis, -1, -1, ag);
			}

			// Merges all per-device iterators into the caller's iterator, using the same
			// element-type choice as the children.
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));

			// done is signalled only if merging did not close iter; the finally block repeats this
			// guarded check on every exit path.
			if(null != iter && !iter.isClosed())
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
			// Non-WBEM failures are wrapped as CIM_ERR_FAILED so callers only ever see
			// WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally
		{
			if(null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}
	}
	
	/**
	 * Returns 0 after creating a setting, 5 for a missing or disallowed SettingType, and 2 when a
	 * WBEMException occurs. outArgs must have at least one slot.
	 */
	protected Object extrinsic_CreateSetting(CIMArgument<?>[] inArgs,
			  								 CIMArgument<?>[] outArgs,
			  								 CIMObjectPath op)
		throws WBEMException
	{
		final UnsignedInteger32 ret;

		UnsignedInteger32 temp = ProviderConstants.UINT32_ZED;

		// check to make sure the caller has supplied the correct arguments
		try
		{
			// Exactly one input argument is accepted, and its name is compared case-insensitively;
			// null, empty or extra arguments all lead to status 5.
			if((null != inArgs) && (1 == inArgs.length) && inArgs[0].getName().equalsIgnoreCase(ARG_SETTING_TYPE))
			{
				// Only WBEMException is caught below, so an argument value of another type raises
				// ClassCastException to the caller.
				UnsignedInteger16 goal = (UnsignedInteger16)inArgs[0].getValue();
				// Only SettingType 2 or 3 is accepted; for example 4 logs a warning and returns 5.
				if(goal.intValue() == 2 || goal.intValue() == 3)
				{
					GeneratedStorageSettingsIMPL setting = GeneratedStorageSettingsIMPL.createSetting(op, goal.intValue());
					
					CIMObjectPath newSetting = getStorageSettingOP(op, setting);
					// The returned reference's CIM type is built from the new path's class name.
					outArgs[0] = new CIMArgument<CIMObjectPath>(ARG_NEW_SETTING, new CIMDataType(newSetting.getObjectName()), newSetting);

					temp = ProviderConstants.UINT32_ZED;
				}
				else
				{
					mLogger.log(Level.WARNING, "SettingType value not allowed: " + goal.toString());
					temp = ProviderConstants.UINT32_FIVE;
				}
			}
			else
			{
				mLogger.log(Level.WARNING, "Paramater missing: " + ARG_SETTING_TYPE);
				temp = ProviderConstants.UINT32_FIVE;
			}
		}
		catch(WBEMException we)
		{
			mLogger.log(Level.SEVERE, "Exception while invoking "+ MTH_CREATESETTING + ": " + we.toString(), we);
			temp = ProviderConstants.UINT32_TWO;
		}
		
		ret = temp;
		return ret;
	}

	/**
	 * Parity layouts share the helper with stripe lengths, which is called with doParity true.
	 */
	protected Object extrinsic_GetSupportedParityLayouts(CIMObjectPath op, CIMArgument<?>[] outArgs) throws WBEMException
	{		
		return GetSupportedParityLengthsHelper(op, outArgs, true);
	}
	
	/**
	 * Depth range shares GetSupportedStripeXXXRange with length range, which is called with
	 * doDepth true.
	 */
	protected Object extrinsic_GetSupportedStripeDepthRange(CIMObjectPath op, CIMArgument<?>[] outArgs) throws WBEMException
	{
		return GetSupportedStripeXXXRange(op, outArgs, true);
	}
	
	/**
	 * Always puts an empty StripeDepths array in outArgs[0] and returns 0, whatever op names.
	 */
	protected Object extrinsic_GetSupportedStripeDepths(CIMObjectPath op, CIMArgument<?>[] outArgs) 
		throws WBEMException
	{
		outArgs[0] = new CIMArgument<UnsignedInteger64[]>(ARG_STRIPE_DEPTHS, CIMDataType.UINT64_ARRAY_T, new UnsignedInteger64[] {});
		
		final UnsignedInteger32 ret;
		
		UnsignedInteger32 temp = ProviderConstants.UINT32_ZED;
		
		ret = temp;
		
		return ret;
	}
	
	
	/**
	 * Length range: outArgs gets the Length-named zero arguments, and the return code is 3.
	 */
	protected UnsignedInteger32 extrinsic_GetSupportedStripeLengthRange(CIMObjectPath op, CIMArgument<?>[] outArgs) 
		throws WBEMException
	{		
		return GetSupportedStripeXXXRange(op, outArgs, false);
	}

	/**
	 * Stripe lengths: doParity false, so outArgs[0] is named StripeLengths and holds the extent
	 * stripe length for the RAID level.
	 */
	protected Object extrinsic_GetSupportedStripeLengths(CIMObjectPath op, CIMArgument<?>[] outArgs) throws WBEMException
	{		
		return GetSupportedParityLengthsHelper(op, outArgs, false);
	}
	
	/**
	 * Builds a full instance for the StorageCapabilitiesIMPL in o[0]. It reuses generateObjectPath
	 * for the key, then applies propList. For chassis 1, array group 5 the ElementName, Caption
	 * and Description are all "StorageCapabilities.1.5".
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... o) throws Exception
	{
		// generate an instance using the object...
		CIMObjectPath retOP = generateObjectPath(op, o);
		
		StorageCapabilitiesIMPL storageCapabilitiesIMPL = (StorageCapabilitiesIMPL)o[0];

		// generateObjectPath creates exactly one key, so keys[0] is the InstanceID property.
		CIMProperty<?>[] keys = retOP.getKeys();
		
		// This may be null when the array group cannot be looked up again; the property is then
		// set with a null value.
		UnsignedInteger16[] supportedDataOrg = getVolumeType(storageCapabilitiesIMPL);
		
		String caption = "StorageCapabilities." + storageCapabilitiesIMPL.getChassis() + "." + storageCapabilitiesIMPL.getArrayGroup();
		// NoSinglePointOfFailure and its Default both come from the same getter.
		// SupportedExtentTypes is 2 for an open volume and 4 otherwise, decided by the IMPL and
		// not by the array group lookup.
		CIMProperty<?>[] props = 
		{
				keys[0],
				new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getElementType(), false),
				new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.valueOf(storageCapabilitiesIMPL.isNoSinglePointOfFailure()), false),
				new CIMProperty<Boolean>("NoSinglePointOfFailureDefault", CIMDataType.BOOLEAN_T, Boolean.valueOf(storageCapabilitiesIMPL.isNoSinglePointOfFailure()), false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDataRedunMax(), false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDataRedunMin(), false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDataRedun(), false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getPkgRedunMax(), false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getPkgRedunMin(), false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getPkgRedun(), false),
				new CIMProperty<UnsignedInteger16>("DeltaReservationMax", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDeltaReservationMax(), false),
				new CIMProperty<UnsignedInteger16>("DeltaReservationMin", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDeltaReservationMin(), false),
				new CIMProperty<UnsignedInteger16>("DeltaReservationDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDeltaReservation(), false),
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getExtentStripLength(), false),
				new CIMProperty<UnsignedInteger16>("ParityLayoutDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getParityLayout(), false),
				
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, caption, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, caption, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, caption, false),
				
				new CIMProperty<UnsignedInteger16[]>("SupportedDataOrganizations", CIMDataType.UINT16_ARRAY_T, supportedDataOrg, false),

				new CIMProperty<UnsignedInteger16[]>("SupportedExtentTypes", CIMDataType.UINT16_ARRAY_T, (new UnsignedInteger16[] {storageCapabilitiesIMPL.isOpenVolume() ? ProviderConstants.UINT16_TWO : ProviderConstants.UINT16_FOUR}), false),
		};

		// return the instance, filtered as per propList

		return new CIMInstance(retOP, props).filterProperties(propList);
	}

	/**
	 * Key is "<systemName>.<chassis>.<arrayGroup>", for example "S1.1.5" for system S1, chassis 1,
	 * array group 5. Scheme, host, port, namespace and XML schema are copied from op.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException
	{
		// validate the number (and type) of VAR ARG objects that were passed in
		ProviderLibs.validateVARArgs(new Class<?>[] { StorageCapabilitiesIMPL.class }, o, "HITACHI_StorageCapabilities");
		
		StorageCapabilitiesIMPL storageCapabilitiesIMPL = (StorageCapabilitiesIMPL) o[0];

		// The system name comes from the device mapping found by the IMPL's serial number, not
		// from the name given when the IMPL was built.
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(storageCapabilitiesIMPL.getSerialNumber());

		StringBuffer instID = new StringBuffer(device.getStorageSystemName());
		instID.append(".");
		instID.append(String.valueOf(storageCapabilitiesIMPL.getChassis()));
		instID.append(".");
		instID.append(String.valueOf(storageCapabilitiesIMPL.getArrayGroup()));

		// construct the values of the key(s)
		CIMProperty<?>[] keys = {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID.toString(), true), };

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				"HITACHI_StorageCapabilities", keys, op.getXmlSchemaName());
	}

	/**
	 * Resolves a single object from its InstanceID. A missing key, a system name that differs from
	 * the device's, or an unknown array group all end in CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException
	{
		// The device is resolved before the try block, so its WBEMException reaches the caller
		// directly.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		
		try
		{
			String instID = null != op.getKey("InstanceID") ? (String)op.getKey("InstanceID").getValue() : null;
			
			if(null != instID)
			{
				// Splits the InstanceID into the system name and a chassis/array-group string,
				// which is passed straight to ChassisArrayGroup.find.
				String[] instanceIDParts = ProviderLibs.parseStorageCapabilitiesInstanceID(instID);
				
				String systemName = instanceIDParts[0];
				String chassisArrayID = instanceIDParts[1];
				// The InstanceID's system name must equal the device's, so keys from another
				// system are not served by this device.
				if(null != systemName && null != chassisArrayID && systemName.equals(device.getStorageSystemName()))
				{
					// find the chassis array group...
					ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, chassisArrayID);
					if(null != cag)
					{
						StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(cag, systemName);
						if(null != storageCapabilitiesIMPL)
						{
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, storageCapabilitiesIMPL);
						}
					}
				}
			}
		}
		catch(WBEMException we)
		{
			throw we;
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Reached whenever any lookup step above produced null or a mismatch.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
	
	/**
	 * Builds a setting reference whose class depends on the object name in op, keyed by the new
	 * setting's InstanceID.
	 */
	protected CIMObjectPath getStorageSettingOP(CIMObjectPath op, GeneratedStorageSettingsIMPL setting) 
	{
		final CIMObjectPath retOP;
		
		String clzName = "HITACHI_GeneratedStorageSetting";
		String objName = op.getObjectName();
		
		// "ImportedPrimordial" is tested before "Primordial" because it contains that word;
		// reversing the order would never pick the imported-pool class.
		if(objName.contains("ImportedPrimordial"))
		{
			clzName = "HITACHI_GeneratedStorageSettingOfImportedPrimordialPool";
		}
		else if(objName.contains("Primordial"))
		{
			clzName = "HITACHI_GeneratedStorageSettingOfPrimordialPool";
		}
		else if(objName.contains("ThinProvisioningPool"))
		{
			clzName = "HITACHI_GeneratedThinProvisioningPoolSetting";
		}

		CIMProperty<?>[] key = {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, setting.getInstanceID(), true), };

		final CIMObjectPath temp = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), clzName, key, op.getXmlSchemaName());
		
		retOP = temp;

		return retOP;
	}
	
	/**
	 * Returns 0 with a value, 1 for external or FICON DM volumes, or 2 for non-open or Aou array
	 * groups. When no array group is found it returns 0 with a default: parity layout [3], or an
	 * empty stripe length array.
	 */
	protected Object GetSupportedParityLengthsHelper(CIMObjectPath op, CIMArgument<?>[] outArgs, boolean doParity) throws WBEMException
	{
		final UnsignedInteger32 ret;

		UnsignedInteger16 value = null;

		UnsignedInteger32 temp = null;

		// A null result here means op names no array group and leads to the default branch below.
		ChassisArrayGroup cag = ProviderLibs.getCAGFromOp(op);
		
		// A non-open array group is marked with status 2 and cleared, so neither branch below
		// writes outArgs.
		if (cag != null)
		{
			if (!cag.isContainedDNsOpenVolume())
			{
				temp = ProviderConstants.UINT32_TWO;
				cag = null;
			}
		}
		
		if (cag != null)
		{
			if(doParity)
			{
				// External and FICON DM volumes return 1; value stays null, so ParityLayout is
				// written with a null array.
				if(!cag.isExternalVol() && !cag.isFICONDMVol())
				{
					if(!cag.isContainedDNsOpenVolume())
					{
						temp = ProviderConstants.UINT32_TWO;
					}
					else
					{
						// Aou volumes return 2, again with a null ParityLayout array.
						if(cag.isAouVol())
						{
							temp = ProviderConstants.UINT32_TWO;
						}
						else
						{
							String rl = cag.getRaidLevel(); 
							value = ProviderLibs.getParityLayout(rl);
							
							// A parity layout of 2 is reported as 3; any other value, or null, is
							// passed through.
							if(value != null && value.intValue() == 2)
							{
								value = ProviderConstants.UINT16_THREE;
							}
							
							temp = ProviderConstants.UINT32_ZED;
						}
					}
				}
				else
				{
					temp = ProviderConstants.UINT32_ONE;
				}
			}
			else
			{
				// Stripe length mode reports the extent stripe length for the RAID level as a
				// single element and returns 0.
				String rl = cag.getRaidLevel();
				
				int length = ProviderLibs.getExtentStripeLen(rl);
				
				value = new UnsignedInteger16(length);
				temp = ProviderConstants.UINT32_ZED;
			}
							
			// The argument name follows the mode; a null value produces a null array rather than
			// an empty one.
			outArgs[0] = new CIMArgument<UnsignedInteger16[]>(doParity ? ARG_PARITY_LAYOUT : ARG_STRIPE_LENGTHS,
					  CIMDataType.UINT16_ARRAY_T, 
					  value == null ? null : new UnsignedInteger16[] { value });
		}
		else if(temp == null)
		{
			// Reached only when no array group was found, since a non-open array group has already
			// set temp to 2.
			if(doParity)
			{
				outArgs[0] = new CIMArgument<UnsignedInteger16[]>(ARG_PARITY_LAYOUT,
						  										  CIMDataType.UINT16_ARRAY_T, 
						  										  new UnsignedInteger16[]{ ProviderConstants.UINT16_THREE });

				temp = ProviderConstants.UINT32_ZED;
			}
			else
			{
				outArgs[0] = new CIMArgument<UnsignedInteger16[]>(ARG_STRIPE_LENGTHS,
																 CIMDataType.UINT16_ARRAY_T, 
																 new UnsignedInteger16[] {});

				temp = ProviderConstants.UINT32_ZED;
			}
		}
		
		ret = temp;

		return ret;
	}
	
	/**
	 * outArgs needs at least three slots. All three are set to zero in both modes, under the names
	 * of the mode's method. The return code is 2 for depth, 3 for length.
	 */
	protected UnsignedInteger32 GetSupportedStripeXXXRange(CIMObjectPath op, CIMArgument<?>[] outArgs, boolean doDepth) throws WBEMException
	{
		final UnsignedInteger32 ret;

		// The mode word is used to build all three argument names, for example MinimumStripeDepth,
		// MaximumStripeDepth and StripeDepthDivisor.
		String stripeMeasure = doDepth ? "Depth" : "Length";
		outArgs[0] = new CIMArgument<UnsignedInteger64>("MinimumStripe" + stripeMeasure, CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
		outArgs[1] = new CIMArgument<UnsignedInteger64>("MaximumStripe" + stripeMeasure, CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
		outArgs[2] = new CIMArgument<UnsignedInteger64>("Stripe" + stripeMeasure + "Divisor", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);

		if(doDepth)
		{
			ret = ProviderConstants.UINT32_TWO;
		}
		else
		{
			ret = ProviderConstants.UINT32_THREE;
		}
		
		return ret;
	}
	
	/**
	 * Looks up the array group again by serial number, chassis and array group. It returns [2]
	 * when its contained volumes are open and [4] when not. Returns null, after logging, when the
	 * array group is missing or the lookup throws.
	 */
	private UnsignedInteger16[] getVolumeType(StorageCapabilitiesIMPL storCap)
	{
		UnsignedInteger16[] ret = null;
		
		try
		{
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(storCap.getSerialNumber());
			
			ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), null, Integer.valueOf(storCap.getChassis()), Integer.valueOf(storCap.getArrayGroup()), false);
			
			if(cag != null)
			{
				if(cag.isContainedDNsOpenVolume())
				{
					ret = new UnsignedInteger16[] { ProviderConstants.UINT16_TWO };
				}
				else
				{
					ret = new UnsignedInteger16[] { ProviderConstants.UINT16_FOUR };
				}
			}
			else
			{
				mLogger.log(Level.SEVERE, "CAG ({0}) could not be found", storCap.getInstanceID());
			}
		}
		catch(Throwable t)
		{
			// The line separator property falls back to "\n" when it is unset.
			mLogger.log(Level.SEVERE, "Exception getting common object: {0}{1}{2}", new Object[] { t.toString(), System.getProperty("line.separator", "\n"), t });
			ret = null;
		}

		return ret;
	}

	/**
	 * Method names are matched without regard to case. Each call returns the status value of the
	 * method it runs, and outArgs is sized by the caller.
	 */
	public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
		throws WBEMException
	{
		Object ret = null;

		if(methodName.equalsIgnoreCase(MTH_CREATESETTING))
		{
			ret = extrinsic_CreateSetting(inArgs, outArgs, op);
		}
		else if(methodName.equalsIgnoreCase(MTH_GETSUPPORTEDSTRIPELENGTHRANGE))
		{
			ret = extrinsic_GetSupportedStripeLengthRange(op, outArgs);
		}
		else if(methodName.equalsIgnoreCase(MTH_GETSUPPORTEDSTRIPEDEPTHS))
		{
			ret = extrinsic_GetSupportedStripeDepths(op, outArgs);
		}
		else if(methodName.equalsIgnoreCase(MTH_GETSUPPORTEDSTRIPEDEPTHRANGE))
		{
			ret = extrinsic_GetSupportedStripeDepthRange(op, outArgs);
		}
		else if(methodName.equalsIgnoreCase(MTH_GETSUPPORTEDSTRIPELENGTHS))
		{
			ret = extrinsic_GetSupportedStripeLengths(op, outArgs);
		}
		else if(methodName.equalsIgnoreCase(MTH_GETSUPPORTEDPARITYLAYOUTS))
		{
			ret = extrinsic_GetSupportedParityLayouts(op, outArgs);
		}
		else
		{
			// Any name not listed above fails with CIM_ERR_METHOD_NOT_FOUND; nothing is written to
			// outArgs.
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, methodName + " is not known");
		}

		return ret;
	}
}
