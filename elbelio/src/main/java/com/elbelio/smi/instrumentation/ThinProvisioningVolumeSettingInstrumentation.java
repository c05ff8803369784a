package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

/**
 * This class provides data for the HITACHI_ThinProvisioningVolumeSetting Class
 * from Thin Volumes for all the managed devices on a given SMI-S provider setup
 */
public class ThinProvisioningVolumeSettingInstrumentation extends BaseInstrumentation
{

	/**
	 * Receives each DeviceNumber that DeviceNumber.getDNs reports for one device and writes a
	 * result only for thin (AOU) volumes into that device's own iterator. The sysName argument is
	 * not passed to the base class.
	 */
	private class CallbackHandler<E extends DeviceNumber> extends IteratorCallbackIMPL<E>
	{

		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath,
												ReferenceInfo refInfo, CIMObjectPath op, boolean localOnly, 
												boolean includeClassOrigin,	String[] propertyList, String sysName)
		{
			super (iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		/**
		 * The return value is true on every path, including after a failure has closed the
		 * iterator.
		 */
		@Override
		public boolean returnItem(E item)
		{
			boolean ret = true;
			// Once this device's iterator is closed by an error, any later items are skipped
			// without work.
			if(!mIter.isClosed()) 
			{
				try
				{
					DeviceNumber dn = (DeviceNumber)item;
					// Device numbers that are not AOU volumes are dropped here, so the pool or
					// DeviceID lookup may return more volumes than are emitted.
					if(dn.isAOUVol()) {
						// we have a thin volume that could be shown
						CIMObjectPath retOP = ThinProvisioningVolumeSettingInstrumentation.this.generateObjectPath(
																	mOP, dn
																);
						// Reference info wins over isObjectPath: for associations the path goes to
						// mRefInfo, not into the iterator.
						if(null != mRefInfo) {
							// This is a result of an Association
							mRefInfo.addReference(mIter, retOP);
						}
						else if(mIsObjectPath) {
							mIter.add(retOP);
						}
						else {
							mIter.add(
									ThinProvisioningVolumeSettingInstrumentation.this.generateInstance(
														mOP, mLocalOnly, 
														mIncludeClassOrigin, mPropertyList, 
														dn
													)
								);
						}
					}
				}
				catch (WBEMException we)
				{
					// The error is recorded on this device's iterator and closes it, so only this
					// device's output stops. Other devices use separate iterators.
					mIter.setException(we);
					mIter.close();
				}
				catch (Throwable thrown)
				{
					// Non-WBEM failures are wrapped as CIM_ERR_FAILED and keep the original as the
					// cause.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			}
			return true;
		}		
	}

	/**
	 * Enumerates the instances of HITACHI_ThinProvisioningVolumeSetting
	 * in the given namespace as specified by <code>op</code>
	 * 
	 * @param iter contains the results for this enumeration.
	 * @param op CIMobjectpath for this class.
	 * @param localOnly Only local data is to be returned for each instance of the <code>iter</code>.
	 * @param includeClassOrigin Include classOrigin for each property in the result.
	 * @param propertyList Property list to be included in the result.
	 * @param filterQueryLanguage Language in which the filter is specified in <code>filterQuery</code>
	 * @param filterQuery Filter query string to be applied on top of the enumeration.
	 * @param continueOnError In case the command returns data from more than one system, should the command continue or rethrow immediately?
	 * @param isObjectPath Should the iterator return a set of instances in it or CIMObjectPaths generated out of them.
	 * @param expectedValues The property values the returned elements are filtered on. If null then all elements are returned.
	 * @param refInfo This parameter is use by those Association Classes which is used by this class. They get the references out of this class and send that to the Association Classes.
	 */
	@Override
	public void enumerate(
							CustomCloseableIterator<?> iter,
							CIMObjectPath op,
							boolean localOnly,
							boolean includeClassOrigin,
							String[] propertyList,
							String filterQueryLanguage,
							String filterQuery,
							boolean continueOnError,
							boolean isObjectPath,
							Hashtable<String, Object> expectedValues,
							ReferenceInfo refInfo
						) throws WBEMException
	{
		// Either every managed device (no filter) or exactly one device (filtered); the check
		// below enforces the second case.
		List<RMIObjectMapping> devices = null;
		try 
		{
			
			// -1 means no InstanceID filter; it also selects the DeviceID branch below when
			// DeviceID is given.
			short poolID = -1;
			String devNum = null;
			if (expectedValues != null) {
				// InstanceID takes priority; SystemName and DeviceID are read only when InstanceID
				// is absent.
				String instID = (String)expectedValues.get("InstanceID");
				if (instID != null) {
					// Only the end segment after ID_SEPERATOR_AS_CHAR is kept. A non-numeric
					// segment makes Short.parseShort throw, which ends as CIM_ERR_FAILED.
					instID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					if (instID != null) {
						poolID = Short.parseShort(instID);
						// We are for sure, IDs are to be filtered.
						devices = ProviderLibs.getManagedDevices(
								op,
								"InstanceID"		// We are filtering on the object path's this instance.
								,"."
								,2
								,expectedValues // The values to be filtered.
								,"InstanceID"		// And in the expected values, we are filtering on this property.
								,"."
								,2
							);
					}
				} else {
					// Lets check for SystemName and DeviceID
					devNum = (String)expectedValues.get("DeviceID"); 
					// Without SystemName no device is chosen, so the size check below throws even
					// when DeviceID is set.
					String sysName = (String)expectedValues.get("SystemName");
					
					if(null != sysName)
					{
						// we have a potential SystemName
						String serialNum = ProviderLibs.getSerialFromString(sysName);
						RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
						devices = new ArrayList<RMIObjectMapping>(1);
						devices.add(device);
					}
				}					
				
				// A filtered call must resolve to exactly one managed device; none or several is
				// reported as an error.
				if(
						null == devices
								||
								1 != devices.size()
					)
				{
					throw new WBEMException(
														"Called for Association but incorrect number of managed devices found. Found " + 
														devices +
														", expectedVals: " + expectedValues
													);
				}
				

			} else {
				// No values are filtered.
				devices = ProviderLibs.getManagedDevices(
						op, 
						"InstanceID"		// We are filtering on the object path's this instance.
						,"."
						,2
						,expectedValues // There is nothing expected.
						,"InstanceID"		
						,"."
						,2
					);  			
			}

			// One iterator per device; they are merged into iter after all devices are queried.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for(RMIObjectMapping device : devices)
			{
				CustomCloseableIterator<?> deviceIter;
				// The element type depends on both isObjectPath and refInfo, and the same test is
				// passed to the merge below.
				if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				}
				else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				
				CallbackHandler<DeviceNumber> callback = new CallbackHandler<DeviceNumber>(
																deviceIter, isObjectPath, refInfo, 
																op, localOnly, includeClassOrigin,
																propertyList, device.getStorageSystemName()
															);
				// The DeviceID lookup runs only when no InstanceID was parsed. Otherwise the
				// lookup uses poolID (-1 when unfiltered) and asks only for AOUVOL volumes.
				if(poolID == -1 && devNum != null) {
					// look for DeviceID
					DeviceNumber.getDNs(
							device.getRMIObject(), 
							callback, 
							isObjectPath, 
							true,	//we do do the vuhyouki check.
							devNum);
				}
				else {
					DeviceNumber.getDNs(
							device.getRMIObject(), 
							callback, 
							poolID, 
							false,
							VolumeTypeEnum.AOUVOL);
				}
			}
			
			// Copies the per-device results into the caller's iterator.
			ProviderLibs.processMultipleIterators(
														iter, 
														iterList, 
														ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)
													);
		}
		catch (WBEMException we)
		{
			// The caller sees the failure twice: recorded on iter, which is then closed, and
			// rethrown.
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} 
		catch (Throwable th)
		{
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
			// done() is skipped for a closed iterator, so a failed enumeration is not also marked
			// complete.
			if(null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}
	}	
	
	/**
	 * Populates a single instance of the HITACHI_ThinProvisioningVolumeSetting
	 * class.
	 * 
	 * @param op op
	 * @param localOnly localOnly
	 * @param includeClassOrigin includeClassOrigin
	 * @param propList propList
	 * @param args There is only one arg. A DeviceNumber object.
	 * 
	 * @return CIMInstance to be returned to the client.
	 * @throws Exception if something goes wrong.
	 */
	@Override
	public CIMInstance generateInstance(
								CIMObjectPath op,
								boolean localOnly,
								boolean includeClassOrigin, 
								String[] propList,
								Object... args
						)throws Exception
	{
		// args must match {DeviceNumber} before args[0] is cast.
		ProviderLibs.validateVARArgs(new Class<?>[] {DeviceNumber.class}, args, "HITACHI_ThinProvisioningVolumeSetting");
		
		DeviceNumber data = (DeviceNumber)args[0];
		// The path is built from the same DeviceNumber, so its InstanceID key matches the property
		// added by getProperties.
		CIMObjectPath newOP = this.generateObjectPath(op, args);
		CIMProperty<?>[] props = this.getProperties(
																propList,
																newOP.getKeys(),
																data
															);
		CIMInstance ci = new CIMInstance(newOP, props);
		// Every property is built first; propList trimming happens only here.
		return ci.filterProperties(propList);
	}
	
	/**
	 * Generates a CIM Object Path based on the prototype CIM Object Path and the arguments provided.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
	throws Exception
	{
		ProviderLibs.validateVARArgs(new Class<?>[] {DeviceNumber.class}, args, "HITACHI_ThinProvisioningVolumeSetting");

		DeviceNumber data = (DeviceNumber)args[0];
		CIMProperty<?>[] keys = this.getKeys(data);
		// Scheme, host, port, namespace and schema come from the prototype. Only the class name
		// and the single InstanceID key are replaced.
		return new CIMObjectPath(
											op.getScheme(), 
											op.getHost(), 
											op.getPort(), 
											op.getNamespace(),
											"HITACHI_ThinProvisioningVolumeSetting", 
											keys, 
											op.getXmlSchemaName()
										);
	}
	
	@Override
	public CIMInstance getInstance(
							CIMObjectPath op,
							boolean localOnly,
							boolean includeClassOrigin,
							String[] propertyList
						)
	throws WBEMException 
	{
		// The managed device is resolved from InstanceID before the volume is looked up on it.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
																						op, 
																						"InstanceID",
																						".", 
																						2
																					);
		try 
		{
			String instID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() : null;
			String dnString = ProviderLibs.getEndString(instID);
			DeviceNumber data = DeviceNumber.find(dnString, device.getRMIObject());
			// A missing volume or a volume that is not AOU falls through to CIM_ERR_NOT_FOUND.
			if(data != null && data.isAOUVol()) {
				// we have a thin volume that could be shown
				return generateInstance(op, localOnly, includeClassOrigin, propertyList, data);
			}
		}
		catch (Throwable th) 
		{
			// Anything thrown while finding or building, including from generateInstance, is
			// reported as CIM_ERR_FAILED. NOT_FOUND below lies outside the try and keeps its code.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
	
	/**
	 * As some of the properties of this object is used as keys, we require a 
	 * method to generate those properties of a CIMObjectPath.
	 */
	private CIMProperty<?>[] getKeys(DeviceNumber dn)
	throws WBEMException
	{
		// The storage system name comes from the volume's own serial number, not from the request
		// path.
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
		String sysName;
		try
		{
			sysName = device.getStorageSystemName();
		}
		catch(Exception e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		// InstanceID combines the class name, the system name and the device number. getInstance
		// and the association classes later read the end segment back as the device number.
		String keyValue = ProviderLibs.createInstanceID("HITACHI_ThinProvisioningVolumeSetting", sysName, null, BigInteger.valueOf(dn.getDn()), null);
		CIMProperty<?>[] ret = {new CIMProperty<String>(
													"InstanceID",
													CIMDataType.STRING_T,
													keyValue,
													true
													),
								};
		return ret;
	}

	private CIMProperty<?>[] getProperties(
			String[] propertyList,
			CIMProperty<?>[] keys,
			DeviceNumber dn
	)
	throws Exception
	{
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();	
		// Key properties go first, so the instance carries InstanceID like its path.
		ProviderLibs.addKeysToProperties(keys, props);
		props.add(new CIMProperty<UnsignedInteger16>("DataOrganization", 	CIMDataType.UINT16_T, 	ProviderConstants.UINT16_TWO, false));
		props.add(new CIMProperty<String>("CUImage",				CIMDataType.STRING_T, 	null, false));
		props.add(new CIMProperty<String>("SubsystemID",			CIMDataType.STRING_T, 	null, false));
		props.add(new CIMProperty<String>("EmulatedDevice",			CIMDataType.STRING_T, 	null, false));
		props.add(new CIMProperty<UnsignedInteger16>("ThinProvisionedPoolType", CIMDataType.UINT16_T, ProviderConstants.UINT16_NINE, false));
		props.add(new CIMProperty<UnsignedInteger64>("ThinProvisionedInitialReserve", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		String rl = dn.getRaidLevel();
		boolean raid1Plus = true;
		ProviderConstants.RAID_Level raidLvl = ProviderLibs.getRaidLevelFromString(dn.getRaidLevel());
		// UNKNOWN and RAID0 both count as having a single point of failure. Every other level
		// reports true.
		if(raidLvl == ProviderConstants.RAID_Level.UNKNOWN || raidLvl == ProviderConstants.RAID_Level.RAID0) {
			raid1Plus = false;
		}
		props.add(new CIMProperty<Boolean>("NoSinglePointOfFailure",CIMDataType.BOOLEAN_T,	Boolean.valueOf(raid1Plus), false));

		// One value derived from the RAID level string is reported as Max, Min and Goal alike.
		int valDataRedendancy = ProviderLibs.getDataRedudancy(rl);
		UnsignedInteger16 cvDataRedendancy = new UnsignedInteger16(valDataRedendancy);
		props.add(new CIMProperty<UnsignedInteger16>("DataRedundancyMax",		CIMDataType.UINT16_T,	cvDataRedendancy, false));
		props.add(new CIMProperty<UnsignedInteger16>("DataRedundancyMin",		CIMDataType.UINT16_T,	cvDataRedendancy, false));
		props.add(new CIMProperty<UnsignedInteger16>("DataRedundancyGoal",		CIMDataType.UINT16_T,	cvDataRedendancy, false));

		int valPackageRedundancy = ProviderLibs.getPackageRedudancy(rl);
		UnsignedInteger16 cvPackageRedundancy = new UnsignedInteger16(valPackageRedundancy);
		props.add(new CIMProperty<UnsignedInteger16>("PackageRedundancyMax",	CIMDataType.UINT16_T,	cvPackageRedundancy, false));
		props.add(new CIMProperty<UnsignedInteger16>("PackageRedundancyMin",	CIMDataType.UINT16_T,	cvPackageRedundancy, false));
		props.add(new CIMProperty<UnsignedInteger16>("PackageRedundancyGoal",	CIMDataType.UINT16_T,	cvPackageRedundancy, false));

		props.add(new CIMProperty<UnsignedInteger8>("DeltaReservationMax",		CIMDataType.UINT8_T,	ProviderConstants.UINT8_100, false));
		props.add(new CIMProperty<UnsignedInteger8>("DeltaReservationMin",		CIMDataType.UINT8_T,	ProviderConstants.UINT8_100, false));
		props.add(new CIMProperty<UnsignedInteger8>("DeltaReservationGoal",		CIMDataType.UINT8_T,	ProviderConstants.UINT8_100, false));
		props.add(new CIMProperty<UnsignedInteger16>("ChangeableType",			CIMDataType.UINT16_T,	ProviderConstants.UINT16_ZED, false));

		// Stripe length is derived from the same RAID level string and reported as current, Max
		// and Min.
		int valExtentStripeLn = ProviderLibs.getExtentStripeLen(rl);
		UnsignedInteger16 cvExtentStripeLn = new UnsignedInteger16(valExtentStripeLn);
		props.add(new CIMProperty<UnsignedInteger16>("ExtentStripeLength", 		CIMDataType.UINT16_T,	cvExtentStripeLn, false));
		props.add(new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMax",	CIMDataType.UINT16_T,	cvExtentStripeLn, false));
		props.add(new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMin",	CIMDataType.UINT16_T,	cvExtentStripeLn, false));

		props.add(new CIMProperty<UnsignedInteger16>("ParityLayout",			CIMDataType.UINT16_T,	ProviderLibs.getParityLayout(rl), false));

		// UserDataStripeDepth, UserDataStripeDepthMin and UserDataStripeDepthMax are left null
		props.add(new CIMProperty<UnsignedInteger64>("UserDataStripeDepth",		CIMDataType.UINT64_T,	null, false));
		props.add(new CIMProperty<UnsignedInteger64>("UserDataStripeDepthMin",	CIMDataType.UINT64_T,	null, false));
		props.add(new CIMProperty<UnsignedInteger64>("UserDataStripeDepthMax",	CIMDataType.UINT64_T,	null, false));
		// ElementName is the raw RAID level string from the device number.
		props.add(new CIMProperty<String>("ElementName",				CIMDataType.STRING_T,	dn.getRaidLevel(), false));

		// Caption and Description are of the format StorageSystemName.DeviceNumber
		String value = device.getStorageSystemName() + "." + dn.getDNAsString();
		props.add( new CIMProperty<String>("Caption",					CIMDataType.STRING_T,	value, false));
		props.add( new CIMProperty<String>("Description",				CIMDataType.STRING_T,	value, false ));
		props.add( new CIMProperty<UnsignedInteger16>("ExtentType",				CIMDataType.UINT16_T,	ProviderConstants.UINT16_TWO, false ));

		return props.toArray(new CIMProperty[props.size()]);
	}
}
