/*
 * Publishes one CIM setting instance for each device number of the managed storage systems,
 * skipping any number whose isAOUVol or isQSVvol is true. enumerate builds one sub-iterator per
 * managed device. DeviceNumber.getDNs feeds that device's numbers into a CallbackHandler, which
 * turns each into an object path, a full instance or a reference, and
 * ProviderLibs.processMultipleIterators merges the sub-iterators into the caller's iterator.
 * getInstance resolves a single device number from the InstanceID key instead. Both paths use
 * generateObjectPath, whose only key is an InstanceID built from the storage system name and the
 * numeric device number, and generateInstance, which adds properties derived mostly from the RAID
 * level string.
 */
package com.elbelio.smi.instrumentation;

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

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

public class StorageVolumeSettingInstrumentation extends BaseInstrumentation {

	/**
	 * Receives the device numbers of one managed device and writes results into that device's own
	 * sub-iterator, mIter. Whether it emits references, paths or instances is fixed at
	 * construction by refInfo and isObjectPath.
	 */
	private class CallbackHandler<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {
		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
				CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String sysName) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			// Once the sub-iterator is closed, for example after an earlier item of this device
			// failed, later items are ignored.
			if (!mIter.isClosed()) {
				try {
					DeviceNumber dn = item;
					// AOU and QS volumes have no volume setting
					if (!dn.isAOUVol() && !dn.isQSVvol()) {
						CIMObjectPath retOP = StorageVolumeSettingInstrumentation.this.generateObjectPath(mOP, dn);
						// A reference request takes priority over isObjectPath: when refInfo is
						// set, the path goes to the reference collector and not straight into the
						// iterator.
						if (null != mRefInfo) {
							mRefInfo.addReference(mIter, retOP);
						} else if (mIsObjectPath) {
							mIter.add(retOP);
						} else {
							mIter.add(StorageVolumeSettingInstrumentation.this.generateInstance(mOP, mLocalOnly,
									mIncludeClassOrigin, mPropertyList, dn));
						}
					}
				} catch (WBEMException we) {
					// A failure records the exception on the sub-iterator and closes it, so the
					// isClosed check above skips the rest of this device's numbers.
					mIter.setException(we);
					mIter.close();
				} catch (Throwable thrown) {
					// Any other throwable is wrapped as CIM_ERR_FAILED, so the iterator only ever
					// records a WBEMException.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			}
			// The result is true whether the item was added, skipped or failed; the outcome is
			// carried by the iterator state, not by this value.
			return true;
		}
	}
	/**
	 * Value written into the ChangeableType property of every instance.
	 */
	protected static final UnsignedInteger16 CHANGEABLE_TYPE_VALUE = ProviderConstants.UINT16_ZED;

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
		// With non-null expectedValues this is a keyed lookup. Exactly one managed device must
		// match, and the device number comes from InstanceID, or from DeviceID when InstanceID is
		// absent. With null expectedValues, deviceNumber stays null when passed to getDNs.
		try {
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
					"InstanceID", expectedValues, new String[] {
							"InstanceID",
							"SystemName" });
			String deviceNumber = null;
			if (null != expectedValues) {
				// Two matching devices, or none, raise an error rather than picking one.
				if (1 != devices.size()) {
					throw new WBEMException("Unable to determine managed device " + expectedValues);
				} else {
					String instID = (String) expectedValues
							.get("InstanceID");
					if (null != instID) {
						deviceNumber = ProviderLibs.getEndString(instID);
					} else {
						deviceNumber = (String) expectedValues.get("DeviceID");
					}
				}
			}
			// One sub-iterator per device, each holding paths or instances depending on what is to
			// be returned.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices) {
				CustomCloseableIterator<?> deviceIter;
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				CallbackHandler<DeviceNumber> callback = new CallbackHandler<DeviceNumber>(
						(CustomCloseableIterator<?>) deviceIter, isObjectPath, refInfo, op, localOnly,
						includeClassOrigin, propertyList, device.getStorageSystemName());
				// The last boolean is true when properties are wanted. A null propertyList
				// (meaning all properties) or a non-empty one gives true; an empty array gives
				// false.
				DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath,
						null == propertyList || propertyList.length > 0, deviceNumber);
			}
			ProviderLibs.processMultipleIterators(iter, iterList,
					ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (WBEMException we) {
			// On failure the caller's iterator is closed with the exception, and the exception is
			// still rethrown, so both the iterator's consumer and the direct caller see it.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			// done marks normal completion and is called only when no error path has already
			// closed the iterator.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propList, Object... o) throws Exception {
		// The path is built first so that its keys can be reused as the instance's key properties;
		// filterProperties then trims the result to propList.
		CIMObjectPath newOP = generateObjectPath(op, o);
		DeviceNumber data = (DeviceNumber) o[0];
		CIMProperty<?>[] props = getProperties(propList, newOP.getKeys(), data);
		CIMInstance ci = new CIMInstance(newOP, props);
		return ci.filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// Checks the varargs against a single DeviceNumber type before o[0] is cast.
		ProviderLibs.validateVARArgs(new Class<?>[] { DeviceNumber.class }, o,
				"HITACHI_StorageVolumeSetting");
		DeviceNumber data = (DeviceNumber) o[0];
		CIMProperty<?>[] keys = getKeys(data);
		// Scheme, host, port, namespace and schema name come from the incoming path; only the
		// class name and the key are replaced.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				"HITACHI_StorageVolumeSetting", keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		// This call sits outside the try, so whatever it throws propagates without the
		// CIM_ERR_FAILED wrapping below.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try {
			String instID = (null != op.getKey("InstanceID")
					? (String) op.getKey("InstanceID").getValue() : null);
			// A missing InstanceID, a number that find does not return, or an isAOUVol or isQSVvol
			// volume all fall through to CIM_ERR_NOT_FOUND.
			if (null != instID) {
				String ret = ProviderLibs.getEndString(instID);
				DeviceNumber data = DeviceNumber.find(ret, device.getRMIObject());
				if (null != data && !data.isAOUVol() && !data.isQSVvol()) {
					return generateInstance(op, localOnly, includeClassOrigin, propertyList, data);
				}
			}
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	private CIMProperty<?>[] getKeys(DeviceNumber dn) throws WBEMException {
		String serialNumber = dn.getSerialNumber();
		// The owning device is looked up by the device number's serial number. A serial with no
		// mapping fails with CIM_ERR_FAILED.
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
		if (null == device) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Could not get managed device with serial number: " + serialNumber);
		}
		String sysName;
		try {
			sysName = device.getStorageSystemName();
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		// InstanceID joins the storage system name with the device number, converted to
		// BigInteger. getInstance and the volume-view association later take the number back from
		// the end of this string with getEndString.
		String keyValue = ProviderLibs.createInstanceID(null, sysName, null,
				BigInteger.valueOf(dn.getDn()), null);
		CIMProperty<?>[] ret = { new CIMProperty<String>("InstanceID",
				CIMDataType.STRING_T, keyValue, true) };
		return ret;
	}

	private CIMProperty<?>[] getProperties(String[] propertyList, CIMProperty<?>[] keys, DeviceNumber dn)
			throws Exception {
		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		String serialNumber = dn.getSerialNumber();
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
		if (null == device) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Could not get RMIMapping for device with serial number: " + serialNumber);
		}
		// Key properties go first, so the instance carries the same InstanceID as its path.
		ProviderLibs.addKeysToProperties(keys, props);
		props.add(new CIMProperty<String>("CUImage",
				CIMDataType.STRING_T, ProviderLibs.getCUImage(dn), false));
		props.add(new CIMProperty<String>("SubsystemID",
				CIMDataType.STRING_T, ProviderLibs.getSubSystemIDString(dn), false));
		props.add(
				new CIMProperty<String>("EmulatedDevice",
						CIMDataType.STRING_T, ProviderLibs.getEmulatedDevice(dn), false));
		props.add(
				new CIMProperty<UnsignedInteger16>("ExtentType",
						CIMDataType.UINT16_T, ProviderLibs.getExtentType(dn), false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"DataOrganization",
				CIMDataType.UINT16_T, dn.getDataOrganization(), false));
		// Most remaining values are derived from this RAID level string.
		String rl = dn.getRaidLevel();
		boolean raid1Plus = true;
		ProviderConstants.RAID_Level raidLvl = ProviderLibs.getRaidLevelFromString(rl);
		// NoSinglePointOfFailure is false only for UNKNOWN and RAID0; any other parsed level gives
		// true.
		if (raidLvl == ProviderConstants.RAID_Level.UNKNOWN || raidLvl == ProviderConstants.RAID_Level.RAID0) {
			raid1Plus = false;
		}
		props.add(
				new CIMProperty<Boolean>("NoSinglePointOfFailure",
						CIMDataType.BOOLEAN_T, Boolean.valueOf(raid1Plus), false));
		// The same redundancy number fills Max, Min and Goal, so a single value is reported rather
		// than a range. Package redundancy and stripe length below follow the same pattern.
		int valDataRedendancy = ProviderLibs.getDataRedudancy(rl);
		UnsignedInteger16 cvDataRedendancy = new UnsignedInteger16(valDataRedendancy);
		props.add(
				new CIMProperty<UnsignedInteger16>("DataRedundancyMax",
						CIMDataType.UINT16_T, cvDataRedendancy, false));
		props.add(
				new CIMProperty<UnsignedInteger16>("DataRedundancyMin",
						CIMDataType.UINT16_T, cvDataRedendancy, false));
		props.add(
				new CIMProperty<UnsignedInteger16>("DataRedundancyGoal",
						CIMDataType.UINT16_T, cvDataRedendancy, false));
		int valPackageRedundancy = ProviderLibs.getPackageRedudancy(rl);
		UnsignedInteger16 cvPackageRedundancy = new UnsignedInteger16(valPackageRedundancy);
		props.add(
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMax",
						CIMDataType.UINT16_T, cvPackageRedundancy, false));
		props.add(
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMin",
						CIMDataType.UINT16_T, cvPackageRedundancy, false));
		props.add(
				new CIMProperty<UnsignedInteger16>("PackageRedundancyGoal",
						CIMDataType.UINT16_T, cvPackageRedundancy, false));
		props.add(new CIMProperty<UnsignedInteger8>(
				"DeltaReservationMax",
				CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false));
		props.add(
				new CIMProperty<UnsignedInteger8>("DeltaReservationMin",
						CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false));
		props.add(new CIMProperty<UnsignedInteger8>(
				"DeltaReservationGoal",
				CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false));
		props.add(
				new CIMProperty<UnsignedInteger16>("ChangeableType",
						CIMDataType.UINT16_T, CHANGEABLE_TYPE_VALUE, false));
		int valExtentStripeLn = ProviderLibs.getExtentStripeLen(rl);
		UnsignedInteger16 cvExtentStripeLn = new UnsignedInteger16(valExtentStripeLn);
		props.add(
				new CIMProperty<UnsignedInteger16>("ExtentStripeLength",
						CIMDataType.UINT16_T, cvExtentStripeLn, false));
		props.add(
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMax",
						CIMDataType.UINT16_T, cvExtentStripeLn, false));
		props.add(
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMin",
						CIMDataType.UINT16_T, cvExtentStripeLn, false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"ParityLayout",
				CIMDataType.UINT16_T, ProviderLibs.getParityLayout(rl), false));
		// All three stripe-depth properties are present but carry null values.
		props.add(
				new CIMProperty<UnsignedInteger64>("UserDataStripeDepth",
						CIMDataType.UINT64_T, null, false));
		props.add(new CIMProperty<UnsignedInteger64>(
				"UserDataStripeDepthMin",
				CIMDataType.UINT64_T, null, false));
		props.add(new CIMProperty<UnsignedInteger64>(
				"UserDataStripeDepthMax",
				CIMDataType.UINT64_T, null, false));
		// ElementName is the raw RAID level string.
		props.add(new CIMProperty<String>("ElementName",
				CIMDataType.STRING_T, rl, false));
		// Caption and Description share one value: the storage system name, a '.', and the device
		// number string. For example, system name S and number string N give S.N.
		String value = device.getStorageSystemName() + '.' + dn.getDNAsString();
		props.add(new CIMProperty<String>("Caption",
				CIMDataType.STRING_T, value, false));
		props.add(new CIMProperty<String>("Description",
				CIMDataType.STRING_T, value, false));
		return props.toArray(new CIMProperty[props.size()]);
	}
}
