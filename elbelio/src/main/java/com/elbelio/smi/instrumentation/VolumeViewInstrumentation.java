/*
 * Publishes a combined CIM view, class "HITACHI_VolumeView", in which each instance joins one
 * array group (storage pool) with one device number (volume) it contains. enumerate picks the
 * managed devices and may narrow the search using association values. It then gives each device
 * its own result iterator, and ChassisArrayGroup.getChassisArrayGroup feeds array groups to a
 * CallbackHandler that emits matching paths, references or instances. The per-device iterators are
 * merged into the caller's iterator. generateObjectPath builds the five keys, generateInstance
 * adds the pool, volume and setting properties, and getInstance checks a given path's keys before
 * calling generateInstance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

/**
 * Implementation for SNIA_VolumeView
 */
public class VolumeViewInstrumentation
		extends BaseInstrumentation
{

	/**
	 * Used both as the suffix of the CIM class name and as the fixed Caption, Description and
	 * ElementName text.
	 */
	private static final String VOLUME_VIEW = "VolumeView";

	/**
	 * Receives ChassisArrayGroup items from the producer and turns each contained device number
	 * that passes the filters into output. One handler is created per device iterator, so all of
	 * its output goes to that iterator.
	 */
	private class CallbackHandler<E extends ChassisArrayGroup>
			extends IteratorCallbackIMPL<E>
	{
		/**
		 * A value of -1 accepts every array group; any other value must equal the item's array
		 * group exactly.
		 */
		private final int arrayGroup;
		/**
		 * A null value accepts every device number; otherwise the number's string form must match
		 * exactly, because compareTo must return 0.
		 */
		private final String devNum2Match;

		private CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
																CIMObjectPath op, boolean localOnly,
																boolean includeClassOrigin, String[] propertyList, int ag,
																String dn2Look4)
		{
			// returnItem reads the request options through the inherited fields mIter, mRefInfo,
			// mOP, mIsObjectPath, mLocalOnly, mIncludeClassOrigin and mPropertyList.
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
			this.arrayGroup = ag;
			this.devNum2Match = dn2Look4;
		}

		/**
		 * Returns false only when the iterator is already closed, which tells the producer to
		 * stop. After a failure the iterator is closed, so this call still returns true but the
		 * next call returns false.
		 */
		@Override
		public boolean returnItem(E item)
		{
			boolean ret = true;
			if (!mIter.isClosed())
			{
				try
				{
					ChassisArrayGroup cag = item;
					// For example, with arrayGroup 3 an item in group 5 is skipped whole, while
					// with -1 every item's device numbers are examined.
					if (-1 == this.arrayGroup || cag.getArrayGroup() == this.arrayGroup)
					{
						for (BaseDeviceNumber bdn : cag.getContainedDNs())
						{
							if (null == this.devNum2Match || 0 == this.devNum2Match.compareTo(bdn.getDNAsString()))
							{
								// The device mapping is looked up by the array group's serial
								// number so that the full DeviceNumber comes from that device's
								// own cache.
								RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
								DeviceNumber dn = DeviceNumber.find(bdn.getDNAsString(), true, device.getRMIObject());
								// A device number that cannot be resolved is skipped silently
								// rather than reported as an error.
								if (null != dn)
								{
									// Reference collection takes precedence over the object-path
									// flag. Full instances are built only when neither applies.
									if (null != mRefInfo)
									{
										mRefInfo.addReference(mIter, generateObjectPath(mOP, cag, dn));
									}
									else if (mIsObjectPath)
									{
										mIter.add(generateObjectPath(mOP, cag, dn));
									}
									else
									{
										mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, cag,
																							 dn));
									}
								}
							}
						}
					}
				}
				catch (Throwable thrown)
				{
					// Any throwable, runtime errors included, becomes CIM_ERR_FAILED. It is stored
					// on the iterator, which is then closed so the consumer sees the failure and
					// later items are rejected.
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

	/**
	 * Enumerates view instances into iter. Failures are recorded on iter and also rethrown. On
	 * success iter is marked done unless something has already closed it.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
												final boolean includeClassOrigin, final String[] propertyList, String filterQueryLanguage,
												String filterQuery, boolean continueOnError, boolean isObjectPath,
												final Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException
	{
		// Selects the managed devices whose system name fits the request, using the expected-value
		// keys listed in the array.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SVSystemName", expectedValues,
																																		new String[] { "SystemName", "SVDeviceID",
																																									 "SPInstanceID" });
		try
		{
			// These narrowing values stay at -1 unless association data supplies them, and they
			// are passed unchanged to getChassisArrayGroup. Only ag is also checked by the
			// callback.
			int fb4 = -1;
			int pg = -1;
			int vdev = -1;
			int ag = -1;
			String expID = null;
			if (null != expectedValues)
			{
				// Association narrowing is attempted only when exactly one device remains. With
				// any other count the list is cleared, so the result is empty but iter is still
				// completed normally.
				if (devices.size() == 1)
				{
					expID = (String) expectedValues.get("SVDeviceID");
					// Falls back to the plain DeviceID key when SVDeviceID is absent.
					expID = (null != expID) ? expID : (String) expectedValues.get("DeviceID");
					if (null != expID)
					{
						// A dotted identifier is reduced to the part that getEndString returns
						// before lookup.
						if (expID.contains("."))
						{
							expID = ProviderLibs.getEndString(expID);
						}
						RMIObjectCache rmiObj = devices.get(0).getRMIObject();
						DeviceNumber dn = DeviceNumber.find(expID, true, rmiObj);
						if (null != dn)
						{
							fb4 = dn.getFb4();
							pg = dn.getPg();
							vdev = dn.getVdev();
						}
						else
						{
							// An unknown device ID clears the device list, so the enumeration
							// returns nothing instead of failing.
							mLogger.log(Level.SEVERE, "Could not find DeviceNumber: {0}", expID);
							devices.clear();
						}
					}
					else
					{
						// Without a device ID, the pool instance ID supplies the chassis (first
						// integer) and the array group (second integer).
						String instID = (String) expectedValues.get("SPInstanceID");
						if (null != instID)
						{
							Integer[] ret = ProviderLibs.getInstanceIDInts(instID);
							fb4 = ret[0];
							ag = ret[1];
						}
					}
				}
				else
				{
					mLogger.log(Level.SEVERE, "Association data passed but number of devices: {0}", devices.size());
					devices.clear();
				}
			}
			// Each device gets its own iterator so that results can be gathered per device and
			// then merged.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices)
			{
				RMIObjectCache rmiObj = device.getRMIObject();
				CustomCloseableIterator<?> deviceIter;
				// The element type must match what the callback adds. The helper decides from both
				// isObjectPath and refInfo.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
				{
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				}
				else
				{
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}

				iterList.add(deviceIter);
				CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(deviceIter,
																																														 isObjectPath, refInfo, op,
																																														 localOnly,
																																														 includeClassOrigin,
																																														 propertyList, ag,
																																														 expID);
				// Matching items are delivered to the callback, which filters by array group and device number
				ChassisArrayGroup.getChassisArrayGroup(rmiObj, callback, isObjectPath, fb4, pg, vdev, ag);
			}
			// Merges every per-device iterator into the caller's iterator, using the same
			// path-or-instance decision as above.
			ProviderLibs.processMultipleIterators(iter, iterList,
																						ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		}
		catch (WBEMException we)
		{
			// The exception is recorded on iter and iter is closed before rethrowing, so both the
			// consumer and the caller see it.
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
			// An error path has already closed iter, so done is skipped there. An empty device
			// list still reaches done, giving an empty result.
			if (null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}
	}

	/**
	 * Expects o[0] to be a ChassisArrayGroup and o[1] a DeviceNumber. It starts from
	 * generateObjectPath's keys and then adds properties prefixed SP (pool), SV (volume), SS
	 * (setting) and AFSP. The propList filter is applied only after every property is built.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly, boolean includeClassOrigin, String[] propList,
																			Object... o)
			throws Exception
	{
		CIMObjectPath retOP = generateObjectPath(p, o);
		ChassisArrayGroup cag = (ChassisArrayGroup) o[0];
		DeviceNumber dn = (DeviceNumber) o[1];
		try
		{
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
			ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

			// The usage value feeds both the extent discriminator and the SVUsage property.
			UnsignedInteger16 usage = dn.getUsageValue();
			CIMProperty<?>[] keys = retOP.getKeys();

			// Copies the five path keys into the property list so the instance carries them as
			// properties as well.
			ProviderLibs.addKeysToProperties(keys, props);
			props.add(new CIMProperty<String>("SPPoolID", CIMDataType.STRING_T, StoragePoolInstrumentation.getPoolID(cag),
																				false));
			String[] extentDiscriminator = StorageVolumeInstrumentation.getExtentDiscriminator(usage);
			props.add(new CIMProperty<String[]>("SVExtentDiscriminator", CIMDataType.STRING_ARRAY_T,
																					extentDiscriminator, false));
			props.add(new CIMProperty<Boolean>("SVPrimordial", CIMDataType.BOOLEAN_T, false, false));

			props.add(new CIMProperty<UnsignedInteger16>("SVNameNamespace", CIMDataType.UINT16_T,
																									 ProviderLibs.getNameNameSpace(device, dn.getVolumeFlag()),
																									 false));

			props.add(new CIMProperty<String>("SVName", CIMDataType.STRING_T, dn.getDNAsString(), false));
			props.add(new CIMProperty<UnsignedInteger16>("SVNameFormat", CIMDataType.UINT16_T,
																									 ProviderLibs.getNameFormat(dn.getVolumeFlag()), false));
			props.add(new CIMProperty<UnsignedInteger16[]>("SVExtentStatus", CIMDataType.UINT16_ARRAY_T,
																										 StorageVolumeInstrumentation.extentStatus, false));
			props.add(new CIMProperty<UnsignedInteger16[]>("SVOperationalStatus", CIMDataType.UINT16_ARRAY_T,
																										 StorageVolumeInstrumentation.opStatus, false));

			props.add(new CIMProperty<UnsignedInteger64>("SVBlockSize", CIMDataType.UINT64_T, cag.getBlockSize(), false));
			props.add(new CIMProperty<UnsignedInteger64>("SVNumberOfBlocks", CIMDataType.UINT64_T,
																									 dn.getNumOfBlocks(), false));
			props.add(new CIMProperty<UnsignedInteger64>("SVConsumableBlocks", CIMDataType.UINT64_T,
																									 dn.getNumOfBlocks(), false));

			// The RAID level string drives the redundancy, stripe-length and parity properties.
			String rlString = dn.getRaidLevel();
			ProviderConstants.RAID_Level raidLevel = ProviderLibs.getRaidLevelFromString(rlString);
			// True unless the level is RAID0 or UNKNOWN. For example, "RAID0" sets both this and
			// SVNoSinglePointOfFailure to false.
			props.add(new CIMProperty<Boolean>("SVIsBasedOnUnderlyingRedundancy", CIMDataType.BOOLEAN_T,
																				 (raidLevel != ProviderConstants.RAID_Level.RAID0
																				  && raidLevel != ProviderConstants.RAID_Level.UNKNOWN),
																				 false));
			props.add(new CIMProperty<Boolean>("SVNoSinglePointOfFailure", CIMDataType.BOOLEAN_T,
																				 (raidLevel != ProviderConstants.RAID_Level.RAID0
																				  && raidLevel != ProviderConstants.RAID_Level.UNKNOWN),
																				 false));
			// Computed once and reused for SVDataRedundancy and the SS maximum, minimum and goal,
			// so all four values are always equal. The package redundancy below is reused the same
			// way.
			UnsignedInteger16 valDataRedendancy = new UnsignedInteger16(ProviderLibs.getDataRedudancy(rlString));
			props.add(new CIMProperty<UnsignedInteger16>("SVDataRedundancy", CIMDataType.UINT16_T, valDataRedendancy, false));
			UnsignedInteger16 valPackageRedundancy = new UnsignedInteger16(ProviderLibs.getPackageRedudancy(rlString));
			props.add(new CIMProperty<UnsignedInteger16>("SVPackageRedundancy", CIMDataType.UINT16_T, valPackageRedundancy,
																									 false));

			props.add(new CIMProperty<UnsignedInteger8>("SVDeltaReservation", CIMDataType.UINT8_T,
																									StorageVolumeInstrumentation.deltaReservation, false));

			props.add(new CIMProperty<UnsignedInteger16>("SVUsage", CIMDataType.UINT16_T, usage, false));
			props.add(new CIMProperty<String>("SSElementName", CIMDataType.STRING_T, dn.getDNAsString(), false));
			props.add(new CIMProperty<String[]>("SVOtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T,
																					ProviderLibs.getOtherIdentifyingInfo(dn), false));
			props.add(new CIMProperty<String[]>("SVIdentifyingDescriptions", CIMDataType.STRING_ARRAY_T,
																					null, false));
			props.add(new CIMProperty<UnsignedInteger64>("AFSPSpaceConsumed", CIMDataType.UINT64_T,
																									 new UnsignedInteger64(
																																				 BigInteger.valueOf(dn.getSpaceConsumed())),
																									 false));

			// The setting's instance ID is built from the system name and the device number. The
			// pool key is built from the chassis and the array group instead.
			String svsInstID = ProviderLibs.createInstanceID(null, device.getStorageSystemName(), null,
																											 BigInteger.valueOf(dn.getDn()), null);
			props.add(new CIMProperty<String>("SSInstanceID", CIMDataType.STRING_T, svsInstID, true));
			props.add(new CIMProperty<String>("SVElementName", CIMDataType.STRING_T, rlString, false));

			// This string check compares "UNKNOWN" case-sensitively and "RAID0"
			// case-insensitively.
			boolean raid1Plus = true;
			if (rlString.compareTo("UNKNOWN") == 0 || rlString.equalsIgnoreCase("RAID0"))
			{
				raid1Plus = false;
			}
			props.add(new CIMProperty<Boolean>("SSNoSinglePointOfFailure", CIMDataType.BOOLEAN_T, raid1Plus, false));
			props.add(new CIMProperty<UnsignedInteger16>("SSDataRedundancyMax", CIMDataType.UINT16_T, valDataRedendancy,
																									 false));
			props.add(new CIMProperty<UnsignedInteger16>("SSDataRedundancyMin", CIMDataType.UINT16_T, valDataRedendancy,
																									 false));
			props.add(new CIMProperty<UnsignedInteger16>("SSDataRedundancyGoal", CIMDataType.UINT16_T, valDataRedendancy,
																									 false));
			props.add(new CIMProperty<UnsignedInteger16>("SSPackageRedundancyMax", CIMDataType.UINT16_T,
																									 valPackageRedundancy, false));
			props.add(new CIMProperty<UnsignedInteger16>("SSPackageRedundancyMin", CIMDataType.UINT16_T,
																									 valPackageRedundancy, false));
			props.add(new CIMProperty<UnsignedInteger16>("SSPackageRedundancyGoal", CIMDataType.UINT16_T,
																									 valPackageRedundancy, false));
			props.add(new CIMProperty<UnsignedInteger16>("SSChangeableType", CIMDataType.UINT16_T,
																									 StorageVolumeSettingInstrumentation.CHANGEABLE_TYPE_VALUE, false));

			// One stripe length is used for the value, the maximum and the minimum alike.
			int valExtentStripeLn = ProviderLibs.getExtentStripeLen(rlString);
			UnsignedInteger16 cvExtentStripeLn = new UnsignedInteger16(valExtentStripeLn);
			props.add(new CIMProperty<UnsignedInteger16>("SSExtentStripeLength", CIMDataType.UINT16_T, cvExtentStripeLn,
																									 false));
			props.add(new CIMProperty<UnsignedInteger16>("SSExtentStripeLengthMax", CIMDataType.UINT16_T,
																									 cvExtentStripeLn, false));
			props.add(new CIMProperty<UnsignedInteger16>("SSExtentStripeLengthMin", CIMDataType.UINT16_T,
																									 cvExtentStripeLn, false));
			props.add(new CIMProperty<UnsignedInteger16>("SSParityLayout", CIMDataType.UINT16_T,
																									 ProviderLibs.getParityLayout(rlString), false));
			props.add(new CIMProperty<UnsignedInteger64>("SSUserDataStripeDepth", CIMDataType.UINT64_T, null, false));
			props.add(new CIMProperty<UnsignedInteger64>("SSUserDataStripeDepthMin", CIMDataType.UINT64_T, null, false));
			props.add(new CIMProperty<UnsignedInteger64>("SSUserDataStripeDepthMax", CIMDataType.UINT64_T, null, false));

			props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, VOLUME_VIEW, false));
			props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, VOLUME_VIEW, false));
			props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, VOLUME_VIEW, false));

			return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propList);
		}
		catch (Throwable th)
		{
			// Any failure while building the instance is reported as CIM_ERR_FAILED with the cause
			// attached.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * Builds the view's path from an array group and a base device number, keeping the request
	 * path's scheme, host, port, namespace and XML schema name.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath p, Object... o)
			throws Exception
	{
		@SuppressWarnings("unchecked")
		Class<? extends Object>[] exClasses =
				new Class[] { ChassisArrayGroup.class, BaseDeviceNumber.class };
		// Checks that o holds a ChassisArrayGroup and then a BaseDeviceNumber, so that the casts
		// below match. The class name is passed for error reporting.
		ProviderLibs.validateVARArgs(exClasses, o, "SNIA_VolumeView");

		ChassisArrayGroup cag = (ChassisArrayGroup) o[0];
		BaseDeviceNumber dn = (BaseDeviceNumber) o[1];
		try
		{
			String systemName = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber()).getStorageSystemName();
			// SPInstanceID combines the system name, the chassis (fb4) and the array group.
			// getInstance later reads the chassis and array group back from this key.
			String keyValue = ProviderLibs.createInstanceID(null, systemName, Integer.valueOf(cag.getFb4()),
																											Integer.valueOf(cag.getArrayGroup()), null);
			// SVDeviceID is the decimal string of the unique number built from the LDKC, CU and
			// LDEV parts.
			Long devNum = BaseDeviceNumber.makeUniqueDN(dn.getLdkc(), dn.getCu(), dn.getLdev());
			CIMProperty<?>[] keys = new CIMProperty[] {
																									new CIMProperty<String>("SPInstanceID", CIMDataType.STRING_T, keyValue,
																																					true),
																									new CIMProperty<String>("SVSystemCreationClassName", CIMDataType.STRING_T,
																																					"HITACHI_StorageSystem", true),
																									new CIMProperty<String>("SVDeviceID", CIMDataType.STRING_T, devNum.toString(),
																																					true),
																									new CIMProperty<String>("SVCreationClassName", CIMDataType.STRING_T,
																																					"HITACHI_StorageVolume", true),
																									new CIMProperty<String>("SVSystemName", CIMDataType.STRING_T, systemName, true),
																								};

			return new CIMObjectPath(p.getScheme(), p.getHost(), p.getPort(), p.getNamespace(),
															 "HITACHI_" + VOLUME_VIEW,
															 keys, p.getXmlSchemaName());
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * Checks the keys in a fixed order: the volume class name, the system class name, the system
	 * name, SPInstanceID and then SVDeviceID. Any missing or mismatched key raises
	 * CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
			throws WBEMException
	{
		// The managed device is chosen from the SPInstanceID key.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SPInstanceID");
		try
		{
			CIMProperty<?> cpSVCreationClassName = op.getKey("SVCreationClassName");
			if (null != cpSVCreationClassName &&
					"HITACHI_StorageVolume".equals(cpSVCreationClassName.getValue()))
			{
				CIMProperty<?> cpSVSystemCreationClassName = op.getKey("SVSystemCreationClassName");
				if (null != cpSVSystemCreationClassName &&
						"HITACHI_StorageSystem".equals(cpSVSystemCreationClassName.getValue()))
				{
					CIMProperty<?> cpSVSystemName = op.getKey("SVSystemName");
					// The path's system name must equal the device's own name exactly, so a path
					// naming another system is reported as not found.
					String sysName = device.getStorageSystemName();
					if (null != cpSVSystemName && null != cpSVSystemName.getValue() &&
							cpSVSystemName.getValue().equals(sysName))
					{
						CIMProperty<?> cpSPInstanceID = op.getKey("SPInstanceID");
						if (null != cpSPInstanceID && null != cpSPInstanceID.getValue())
						{
							CIMProperty<?> cpSVDeviceID = op.getKey("SVDeviceID");
							if (null != cpSVDeviceID && null != cpSVDeviceID.getValue())
							{
								String cvDeviceID = (String) cpSVDeviceID.getValue();
								String cvInstanceID = (String) cpSPInstanceID.getValue();
								if (null != cvDeviceID && null != cvInstanceID)
								{
									// The first integer is the chassis and the second is the array
									// group, read from the pool instance ID.
									Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(cvInstanceID);
									int chassis = rets[0];
									int arrayGroup = rets[1];
									ChassisArrayGroup data = ChassisArrayGroup.find(device.getRMIObject(), null,
																																	Integer.valueOf(chassis),
																																	Integer.valueOf(arrayGroup), false);
									if (null != data)
									{
										// A missing array group or device number falls through to
										// the not-found error below.
										DeviceNumber dn = DeviceNumber.find(cvDeviceID, device.getRMIObject());
										if (null != dn)
										{
											return generateInstance(op, localOnly, includeClassOrigin, propertyList, data, dn);
										}
									}
								}
								throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
							}
							throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
						}
						throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
					}
					throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
				}
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		}
		catch (WBEMException we)
		{
			// anything other than not-found or failed is wrapped as a general failure
			if (WBEMException.CIM_ERR_NOT_FOUND != we.getID() && WBEMException.CIM_ERR_FAILED != we.getID())
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, we.toString(), null, we);
			}
			else
			{
				throw we;
			}
		}
		catch (Throwable th)
		{
			// Non-WBEM failures, such as a failed cast of a key value to String, are wrapped as
			// CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

}
