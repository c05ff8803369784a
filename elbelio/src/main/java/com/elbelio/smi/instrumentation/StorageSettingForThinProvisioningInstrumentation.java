/*
 * Serves the thin-provisioning storage-setting CIM class, with one instance per chassis and array
 * group on each managed storage system. enumerate gives every managed device its own result
 * iterator and CallbackHandler, and ChassisArrayGroup.getChassisArrayGroup feeds that device's
 * array groups to the handler. The handler emits references, paths or instances, which
 * ProviderLibs.processMultipleIterators merges into the caller's iterator. getInstance parses
 * chassis and array group out of the InstanceID built by generateObjectPath and regenerates that
 * one instance, and generateInstance reuses the InstanceID text as its display names.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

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
 * Instrumentation for HITACHI_StorageSettingForThinProvisioning class.
 */
public class StorageSettingForThinProvisioningInstrumentation extends BaseInstrumentation {

	/**
	 * Receives the array groups of one device and adds the kept ones to that device's iterator,
	 * calling the enclosing class to build paths and instances.
	 */
	private class CallbackHandler<E extends ChassisArrayGroup> extends
			IteratorCallbackIMPL<E> {
		
		/**
		 * Array group to keep, or -1 to keep every group; set from a parsed InstanceID when a
		 * single instance is requested.
		 */
		private int mArrayGroup = -1;
		
		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, 
				ReferenceInfo refInfo, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, 
				String[] propertyList, int arrayGroup) {
			
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
			
			mArrayGroup = arrayGroup;
		}

		/**
		 * Returns false after emitting the requested group (only when filtering) or when the
		 * iterator is closed, otherwise true; e.g. with mArrayGroup 7, group 4 is skipped with
		 * true and group 7 is emitted with false.
		 */
		public boolean returnItem(E item) {
			boolean ret = true;
			if (!mIter.isClosed()) {
				try {
					ChassisArrayGroup cag = item;
					
					if (mArrayGroup != -1) {
						if (cag.getArrayGroup() != mArrayGroup) {
							ret = true;
						} else {
							ret = false;
						}
					}
					// True when there is no filter or when the filter just matched, because ret
					// was set to false only on a match.
					if (-1 == mArrayGroup || (mArrayGroup != -1 && false == ret)) {
						// A reference request records the object path on mRefInfo; otherwise
						// mIsObjectPath chooses between adding a path and adding a full instance
						// filtered to mPropertyList.
						if (null != mRefInfo) {
							mRefInfo.addReference(mIter, generateObjectPath(
									mOP, cag));
						} else if (mIsObjectPath) {
							mIter.add(generateObjectPath(mOP, cag));
						} else {
							mIter.add(generateInstance(mOP, mLocalOnly,
									mIncludeClassOrigin, mPropertyList, cag));
						}
					}
				} catch (Throwable thrown) {
					// A failure while building output is stored on this device's iterator and the
					// iterator is closed, so enumerate does not see it as a thrown exception.
					WBEMException we = new WBEMException(
							WBEMException.CIM_ERR_FAILED, thrown.toString(), null,
							thrown);
					mIter.setException(we);
					mIter.close();
				}
			} else {
				// Nothing is added once the iterator has been closed.
				ret = false;
			}

			return ret;
		}
	}
	
	/**
	 * expectedValues null means all array groups of all managed devices; non-null means exactly
	 * one device and, if an InstanceID is present, one array group.
	 */
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, 
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, 
					"InstanceID", expectedValues, 
					"InstanceID");

			int chassis = -1;
			int arrayGroup = -1;
			
			if (null != expectedValues) {
				// we are expecting only one for this class
				if (1 != devices.size()) {
					throw new WBEMException(
							"Found " + devices.size() + " managed devices, expected 1: " + op);
				}
				
				String expInstID = (String) expectedValues.get("InstanceID");
				
				// The expected InstanceID is parsed the same way getInstance parses a path key:
				// index 0 is the chassis, index 1 the array group.
				if (expInstID != null) {
					Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
 
					chassis = rets[0];
					arrayGroup = rets[1];
				}
			}

			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(
					devices.size());

			CustomCloseableIterator<?> deviceIter = null;
			for (RMIObjectMapping device : devices) {

				// Per-device iterators hold paths for path or reference requests and instances
				// otherwise, matching the flag given to the merge below.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}

				// Listing the iterator before filling it keeps it in the merge even if the handler
				// closes it after a failure.
				iterList.add(deviceIter);
				CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(deviceIter,
						isObjectPath, refInfo, op, localOnly, includeClassOrigin,
						propertyList, arrayGroup);
				// The chassis and array group given here are the parsed values or -1, next to two
				// fixed -1 arguments, and the handler filters by array group again on every item.
				ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(),
						callback, isObjectPath, chassis, -1, -1, arrayGroup);
			}

			// Combines every device's iterator into the caller's iter.
			ProviderLibs.processMultipleIterators(iter, iterList,
					ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (WBEMException we) {
			// On error, iter is closed with the exception attached and the exception is still
			// thrown, so both the consumer of iter and the caller get it.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			// Anything other than a WBEMException is wrapped as CIM_ERR_FAILED, keeping the
			// original as cause.
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			
			throw we;
		} finally {
			// After success iter is marked done; if an error already closed it, it is not touched.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}
	
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... args)
			throws Exception {
		
		// generateObjectPath runs first and validates args, so the cast of args[0] that follows is
		// checked.
		CIMObjectPath retOP = generateObjectPath(op, args);
		ChassisArrayGroup cag = (ChassisArrayGroup)args[0];

		// this will tell if we have RAID 1+
		String raidLevel = cag.getRaidLevel();
		boolean raid1Plus = true;
		// Only an exact "UNKNOWN" or "RAID0" in any letter case counts as not RAID 1 or above;
		// "Raid0" gives false and "RAID6" gives true.
		if (raidLevel.compareTo("UNKNOWN") == 0 ||
			raidLevel.equalsIgnoreCase("RAID0") ) {
			
			raid1Plus = false;
		}

		// look up the data redundancy
		int valDataRedundancy = ProviderLibs.getDataRedudancy(raidLevel);
		// Each lookup result must fit 0 to 65535 or the UnsignedInteger16 constructor throws.
		UnsignedInteger16 cvDataRedundancy = new UnsignedInteger16(valDataRedundancy);
		// look up the package redundancy
		int valPackageRedundancy = ProviderLibs.getPackageRedudancy(raidLevel);
		UnsignedInteger16 cvPackageRedundancy = new UnsignedInteger16(valPackageRedundancy);
		// look up the extent stripe length
		int valExtentStripeLength = ProviderLibs.getExtentStripeLen(raidLevel);
		UnsignedInteger16 cvExtentStripeLength = new UnsignedInteger16(valExtentStripeLength);
		// set the parity layout
		UnsignedInteger16 parityLayout = ProviderLibs.getParityLayout(raidLevel);
		
		// ElementName value is derived from the keys
		CIMProperty<?>[] keys = retOP.getKeys();
		// The single key is the InstanceID string, e.g.
		// "StorageSettingForThinProvisioning.SYS1.0.5", which becomes ElementName, Caption and
		// Description below.
		String keyValue = (String) keys[0].getValue();

		// Unlike the snapshot setting, this instance adds the thin-provisioning pool type, initial
		// reserve, replication-buffer, synchronization and space-limit properties and fills all
		// three delta reservations with the UINT8_100 constant.
		CIMProperty<?>[] props = new CIMProperty<?>[] {
				keys[0],
				new CIMProperty<UnsignedInteger16>(
						"DataOrganization",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty<String>(
						"CUImage",
						CIMDataType.STRING_T, null, false),
				new CIMProperty<String>(
						"SubsystemID",
						CIMDataType.STRING_T, null, false),
				new CIMProperty<String>(
						"EmulatedDevice",
						CIMDataType.STRING_T, null, false),
				new CIMProperty<UnsignedInteger16>(
						"ThinProvisionedPoolType",
						CIMDataType.UINT16_T, 
						ProviderConstants.UINT16_NINE, false),
				new CIMProperty<UnsignedInteger64>(
						"ThinProvisionedInitialReserve",
						CIMDataType.UINT64_T, 
						ProviderConstants.UINT64_ZED, false),
				new CIMProperty<Boolean>(
						"NoSinglePointOfFailure",
						CIMDataType.BOOLEAN_T,
						Boolean.valueOf(raid1Plus), false),
				new CIMProperty<UnsignedInteger16>(
						"DataRedundancyMax",
						CIMDataType.UINT16_T, cvDataRedundancy, 
						false),
				new CIMProperty<UnsignedInteger16>(
						"DataRedundancyMin",
						CIMDataType.UINT16_T, cvDataRedundancy,
						false),
				new CIMProperty<UnsignedInteger16>(
						"DataRedundancyGoal",
						CIMDataType.UINT16_T, cvDataRedundancy,
						false),
				new CIMProperty<UnsignedInteger16>(
						"PackageRedundancyMax",
						CIMDataType.UINT16_T, 
						cvPackageRedundancy, false),
				new CIMProperty<UnsignedInteger16>(
						"PackageRedundancyMin",
						CIMDataType.UINT16_T, 
						cvPackageRedundancy, false),
				new CIMProperty<UnsignedInteger16>(
						"PackageRedundancyGoal",
						CIMDataType.UINT16_T, 
						cvPackageRedundancy, false),
				new CIMProperty<UnsignedInteger8>(
						"DeltaReservationMax",
						CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
				new CIMProperty<UnsignedInteger8>(
						"DeltaReservationMin",
						CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
				new CIMProperty<UnsignedInteger8>(
						"DeltaReservationGoal",
						CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
				new CIMProperty<UnsignedInteger16>(
						"ChangeableType",
						CIMDataType.UINT16_T, 
						ProviderConstants.UINT16_ZED, false),
				new CIMProperty<UnsignedInteger16>(
						"ExtentStripeLength",
						CIMDataType.UINT16_T,
						cvExtentStripeLength, 
						false),
				new CIMProperty<UnsignedInteger16>(
						"ExtentStripeLengthMax",
						CIMDataType.UINT16_T,
						cvExtentStripeLength, 
						false),
				new CIMProperty<UnsignedInteger16>(
						"ExtentStripeLengthMin",
						CIMDataType.UINT16_T,
						cvExtentStripeLength, 
						false),
				new CIMProperty<UnsignedInteger64>(
						"UserDataStripeDepth",
						CIMDataType.UINT64_T, null, false),
				new CIMProperty<UnsignedInteger64>(
						"UserDataStripeDepthMax",
						CIMDataType.UINT64_T, null, false),
				new CIMProperty<UnsignedInteger64>(
						"UserDataStripeDepthMin",
						CIMDataType.UINT64_T, null, false),
				new CIMProperty<UnsignedInteger16>(
						"UseReplicationBuffer",
						CIMDataType.UINT16_T, 
						ProviderConstants.UINT16_ZED, false),
				new CIMProperty<UnsignedInteger16>(
						"InitialSynchronization",
						CIMDataType.UINT16_T, 
						ProviderConstants.UINT16_ZED, false),
				new CIMProperty<UnsignedInteger64>(
						"SpaceLimit",
						CIMDataType.UINT64_T, 
						ProviderConstants.UINT64_ZED, false),
				new CIMProperty<UnsignedInteger16>(
						"ParityLayout",
						CIMDataType.UINT16_T, parityLayout, 
						false),
				new CIMProperty<String>(
						"ElementName",
						CIMDataType.STRING_T, keyValue, 
						false),
				new CIMProperty<String>(
						"Caption",
						CIMDataType.STRING_T, keyValue, 
						false),
				new CIMProperty<String>(
						"Description",
						CIMDataType.STRING_T, keyValue,
						false),
				new CIMProperty<UnsignedInteger16>(
						"ExtentType",
						CIMDataType.UINT16_T, 
						ProviderConstants.UINT16_TWO, false)
				};
		
		// Only the properties named in propList are kept by filterProperties.
		return new CIMInstance(retOP, props).filterProperties(propList);
	}
	
	/**
	 * The returned path carries the request's scheme, host, port, namespace and schema name with
	 * this class name and one InstanceID key.
	 */
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
			throws Exception {
		
		ProviderLibs.validateVARArgs(new Class[] { ChassisArrayGroup.class }, args,
				"HITACHI_StorageSettingForThinProvisioning");
		
		ChassisArrayGroup cag = (ChassisArrayGroup) args[0];
		
		// Cuts the 8-character class-name prefix, then appends system name, chassis and array
		// group separated by dots; e.g. SYS1, chassis 0 and group 5 give
		// "StorageSettingForThinProvisioning.SYS1.0.5".
		StringBuilder keyValue = new StringBuilder(
				"HITACHI_StorageSettingForThinProvisioning");
		// remove the prefix HITACHI_
		keyValue.delete(0, "HITACHI_".length());
		keyValue.append(".");
		// The system name comes from the mapping for the group's serial number, which lets
		// getInstance check the ID prefix against the device it resolves.
		keyValue.append(RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber()).getStorageSystemName());
		keyValue.append(".");
		keyValue.append(cag.getChassis());
		keyValue.append(".");
		keyValue.append(cag.getArrayGroup());

		CIMProperty<?>[] keys = {
				new CIMProperty<String>("InstanceID",
						CIMDataType.STRING_T, keyValue.toString(), true) };
		
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(), "HITACHI_StorageSettingForThinProvisioning", keys,
				op.getXmlSchemaName());
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		
		// Resolved outside the try, so exceptions from this device lookup are not rewrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op,
				"InstanceID", ".", 2);

		try {
			// Without an InstanceID key the method ends in CIM_ERR_NOT_FOUND.
			String instID = (null != op.getKey("InstanceID")) ? 
					(String) op.getKey("InstanceID").getValue() : null;
			
			if (null != instID) {
				// The ID must start with the trimmed class name plus this device's system name,
				// e.g. "StorageSettingForThinProvisioning.SYS1"; otherwise the instance is
				// reported as not found.
				String instIDVal = "HITACHI_StorageSettingForThinProvisioning".substring(
						"HITACHI_".length()) + "." + device.getStorageSystemName();
				
				if (instID.startsWith(instIDVal)) {
					// The parsed chassis and array group select the single group to rebuild.
					Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(instID);
					
					int chassis = rets[0];
					int arrayGroup = rets[1];
					
					ChassisArrayGroup cag = ChassisArrayGroup.find(device
							.getRMIObject(), null, chassis, arrayGroup, false);

					return generateInstance(op, localOnly, includeClassOrigin,
							propertyList, cag);
				}
			}
		} catch (WBEMException we) {
			// WBEM errors propagate as they are, and all other failures become CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

}
