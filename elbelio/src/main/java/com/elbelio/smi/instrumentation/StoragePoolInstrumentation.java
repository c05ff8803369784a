/*
 * Serves CIM storage pool objects built from the chassis array groups of managed storage devices,
 * through enumeration, single-instance lookup, two extrinsic size methods and lifecycle
 * indications. generateObjectPath builds the InstanceID key, and generateInstance builds the full
 * property set on top of it. Both feed the enumeration callback, getInstance and the cache
 * notifications. Enumeration gives each device its own iterator, filled through CallbackHandler,
 * and then merges them into the caller's iterator. processIndicationFilter sets listen flags for
 * three fixed queries and registers with CacheUpdater for VDEV updates, and the cacheItem methods
 * do nothing unless isListening reports true.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.math.BigInteger;
import java.rmi.RemoteException;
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

import lanvivan.serverux.data.SANRmiException;

/**
 * Implements CacheUpdateNotifier so CacheUpdater can call cacheItemAdded, cacheItemDeleted and
 * cacheItemModified once processIndicationFilter has registered this object.
 */
public class StoragePoolInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {

	/**
	 * Name of the input argument that extrinsic_GetSupportedSizeRange reads; it is matched
	 * ignoring case.
	 */
	protected static final String CAN_GETSUPPORTEDSIZERANGE_ELEMENTTYPE = "ElementType";

	/**
	 * Name of the single output argument that extrinsic_getSupportedSizes writes.
	 */
	protected static final String CAN_GETSUPPORTEDSIZERANGE_SIZES = "Sizes";

	/**
	 * Per-device callback that receives each array group found for one device and adds its
	 * reference, its path or its full instance to that device's iterator, depending on how
	 * enumerate was called.
	 */
	private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E> {

		/**
		 * Array group number to keep, where -1 keeps every array group. It is set from the ag
		 * value that enumerate parsed from the expected values.
		 */
		private int arrayGroup = -1;

		private CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, int ag) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
			arrayGroup = ag;
		}

		/**
		 * Returns false only when the target iterator is already closed, and both skipped and
		 * added items return true. A failure while building the output stores a CIM_ERR_FAILED
		 * exception on the iterator and closes it, so the next call returns false. Reference mode
		 * takes priority over path mode, which takes priority over full instances.
		 */
		public boolean returnItem(E item) {
			boolean ret = true;
			if (!mIter.isClosed()) {
				try {
					ChassisArrayGroup cag = (ChassisArrayGroup) item;
					// skip array groups other than the requested one
					if (-1 != this.arrayGroup && cag.getArrayGroup() != this.arrayGroup) {
						ret = true;
					} else if (cag.isAouVol() || !cag.isVisible()) {
						// do not report an AOU pool or a hidden array group
						ret = true;
					} else if (null != mRefInfo) {
						mRefInfo.addReference(mIter, StoragePoolInstrumentation.this.generateObjectPath(this.mOP, cag));
					} else if (mIsObjectPath) {
						mIter.add(StoragePoolInstrumentation.this.generateObjectPath(this.mOP, cag));
					} else {
						mIter.add(StoragePoolInstrumentation.this.generateInstance(this.mOP, this.mLocalOnly, this.mIncludeClassOrigin, this.mPropertyList, cag));
					}
				} catch (Throwable thrown) {
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			} else {
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * Builds the pool name used for Name, PoolID, Caption, Description and ElementName. For
	 * storage system name SYS1, chassis 1 and pg 5 it yields StoragePool:SYS1.1-5. It uses pg and
	 * a dash, whereas the InstanceID key from generateObjectPath uses the array group and a dot.
	 */
	public static String getPoolID(ChassisArrayGroup cag) throws Exception {
		return "StoragePool:" + RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber()).getStorageSystemName() + "." + cag.getChassis() + "-" + cag.getPg();
	}

	/**
	 * Builds a HITACHI_StoragePool instance from the added object, wraps it as an
	 * instance-creation indication and delivers it through mHandle. Errors are logged at SEVERE
	 * and not rethrown, so the caller never sees a failure.
	 */
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		if (isListening()) {
			try {
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_StoragePool", null, "http://schemas.storage.example/wbem/wsman/1/vsp");
				CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StoragePool added indication instance", t);
			}
		}
	}

	/**
	 * Follows the same flow as cacheItemAdded but wraps the instance as an instance-deletion
	 * indication, built from the object exactly as passed in.
	 */
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if (isListening()) {
			try {
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_StorageVolume", null, "http://schemas.storage.example/wbem/wsman/1/vsp");
				CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StoragePool deleted indication instance", t);
			}
		}
	}

	/**
	 * Builds the previous instance from the object as passed, then re-reads the array group from
	 * the device by its chassis array ID to build the current one, and the modification indication
	 * carries both. If the fresh lookup returns null, a SEVERE log is written and nothing is
	 * delivered.
	 */
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if (isListening()) {
			try {
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_StoragePool", null, "http://schemas.storage.example/wbem/wsman/1/vsp");
				CIMInstance prevInstance = generateInstance(op, false, true, null, pObj);
				ChassisArrayGroup cag = (ChassisArrayGroup) pObj;
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
				ChassisArrayGroup newInst = ChassisArrayGroup.find(device.getRMIObject(), false, cag.getChassisArrayID());
				if (newInst != null) {
					CIMInstance sourceInstance = generateInstance(op, true, true, null, newInst);
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
					mHandle.deliverEvent(indication, null);
				} else {
					mLogger.severe("Unable to find a CAG that with ID: " + cag.getChassisArrayID());
				}
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StoragePool modified indication instance", t);
			}
		}
	}

	/**
	 * Fills the three output slots with a zero minimum, a zero maximum and a fixed divisor, and
	 * returns the given code unchanged, so each caller chooses the return code. pOutArgs must have
	 * at least three slots.
	 */
	private UnsignedInteger32 defaultFail(UnsignedInteger32 ret, CIMArgument<?>[] pOutArgs) {

		pOutArgs[0] = new CIMArgument<UnsignedInteger64>("MinimumVolumeSize", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED); // minimum size
		pOutArgs[1] = new CIMArgument<UnsignedInteger64>("MaximumVolumeSize", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED); // maximum size
		pOutArgs[2] = new CIMArgument<UnsignedInteger64>("VolumeSizeDivisor", CIMDataType.UINT64_T, new UnsignedInteger64("1048576")); // volume size multiple

		return ret;
	}

	/**
	 * Lists the pools of every managed device matching op. When expectedValues is set, exactly one
	 * device must match, and a DeviceID or InstanceID in it narrows the search. Each device gets
	 * its own iterator and CallbackHandler, and processMultipleIterators then merges them into
	 * iter. On any error the exception is set on iter, iter is closed and the exception is
	 * rethrown, with non-WBEM errors wrapped as CIM_ERR_FAILED.
	 */
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

		try {

			// These stay -1 unless expectedValues supplies a DeviceID or InstanceID, and an ag of
			// -1 makes CallbackHandler keep every array group.
			int fb4 = -1;
			int pg = -1;
			int vdev = -1;
			int ag = -1;
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] { "SystemName", "InstanceID" });

			if (null != expectedValues) {

				// verify that we only found one device ...we need to be looking at the proper device
				if (1 != devices.size()) {
					mLogger.log(Level.SEVERE, "{0} called with parameters for an association call, no device infoavailable. expValues: {1}, devices found: {2}", new Object[] { "HITACHI_StoragePool", expectedValues, devices.size() });
					if (null != iter) {
						iter.done();
					}
					// Ending iter with done rather than an exception gives the caller an empty
					// result.
					return;
				}

				String expID;
				// check if this is for a DeviceID or InstanceID
				if (null != (expID = (String) expectedValues.get("DeviceID"))) {
					// A dotted DeviceID is split into its first and second integers, which become
					// fb4 and ag. A plain one is looked up as a DeviceNumber, whose fb4, pg and
					// vdev narrow the search instead of ag.
					if (expID.contains(".")) {
						// this expID is a CAG name
						Integer[] ret = ProviderLibs.getChassisAndArrayGroupFromDeviceID(expID);
						fb4 = ret[0];
						ag = ret[1];
					} else {
						DeviceNumber dn = DeviceNumber.find(expID, devices.get(0).getRMIObject());
						// An unknown DeviceID yields an empty result, not an error.
						if (null == dn) {
							if (null != iter) {
								iter.done();
							}
							return;
						}
						fb4 = dn.getFb4();
						pg = dn.getPg();
						vdev = dn.getVdev();
					}
				} else {
					// if this wasn't a DeviceID lookup ... try the InstanceID
					if (null != (expID = (String) expectedValues.get("InstanceID"))) {
						// this is a pool ID
						Integer[] ret = ProviderLibs.getInstanceIDInts(expID);
						fb4 = ret[0];
						ag = ret[1];
					}
				}
			}

			// Creates one iterator per device. isReturnIteratorForObjectPath chooses its element
			// type and also tells processMultipleIterators how to merge the iterators.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices) {
				CustomCloseableIterator<?> deviceIter = null;
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, ag);
				// The device's array groups are handed to callback, which filters them by ag and
				// fills deviceIter.
				ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath, fb4, pg, vdev, ag);
			}
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));

		} catch (WBEMException we) {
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
			// Marks iter done on any exit that left it open, including the early returns above.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}

	}

	/**
	 * Reports the minimum size, maximum size and divisor for creating a volume in the pool named
	 * by pOp. A missing object name, a missing or unhandled ElementType, a goal that
	 * checkSettingGoal rejects, or a pool without open volumes returns the success code ret with
	 * defaultFail's zero range. A Primordial pool returns 2. A missing InstanceID key or an
	 * unknown pool throws.
	 */
	protected UnsignedInteger32 extrinsic_GetSupportedSizeRange(CIMObjectPath pOp, CIMArgument<?> pInArgs[], CIMArgument<?> pOutArgs[]) throws WBEMException {

		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "InstanceID");

		UnsignedInteger32 ret = ProviderConstants.UINT32_ZED; // default to success

		UnsignedInteger64 minVolSize = ProviderConstants.UINT64_ZED;
		UnsignedInteger64 maxVolSize = minVolSize;

		CIMObjectPath goal = null;
		UnsignedInteger16 elementType = null;

		String opName = pOp.getObjectName();

		if (null == opName) {

			mLogger.severe("GetSupportedSizeRange Objectpath is null!");

			// if we fail, return defaults
			return defaultFail(ret, pOutArgs);
		}

		// This check ignores case, so any capitalisation of Primordial in the object name gets
		// code 2 with default outputs. invokeMethod's own check, by contrast, is case-sensitive.
		if (true == opName.toLowerCase().contains("Primordial".toLowerCase())) {
			return defaultFail(ProviderConstants.UINT32_TWO, pOutArgs);
		}

		opName = null;

		// Unrecognised arguments are ignored, and if an argument repeats, the last one wins.
		for (CIMArgument<?> arg : pInArgs) {
			if (arg.getName().equalsIgnoreCase("Goal")) {
				goal = (CIMObjectPath) arg.getValue();
			} else if (arg.getName().equalsIgnoreCase(CAN_GETSUPPORTEDSIZERANGE_ELEMENTTYPE)) {
				elementType = (UnsignedInteger16) arg.getValue();
			}
		}

		if (null == elementType) {

			String msg = "ElementType can not be null";
			mLogger.severe(msg);

			// if we fail, return defaults
			return defaultFail(ret, pOutArgs);
		}

		// Only ElementType 3 is handled. Any other value returns the success code with the zero
		// range rather than an error code.
		if (3 != elementType.intValue()) {

			String msg = "ElementType must have a value of 3, passed in" + elementType;
			mLogger.severe(msg);

			// if we fail, return defaults
			return defaultFail(ret, pOutArgs);
		}

		CIMProperty<?> cpKey = pOp.getKey("InstanceID");
		if (null == cpKey) {
			// something is very wrong ... abort
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "StoragePool is null");
		}
		String instID = (String) cpKey.getValue();

		// A null result means the key names no pool on this device, and it becomes
		// CIM_ERR_NOT_FOUND below.
		ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), instID, -1, -1, false);

		if (null != cag) {
			/*
			 * Only pools containing open volumes accept this method, any other pool gets the defaults
			 */
			if (!cag.isContainedDNsOpenVolume()) {
				return defaultFail(ProviderConstants.UINT32_ZED, pOutArgs);
			}
		} else {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Can not locate the specified StoragePool " + pOp);
		}

		if (false == ProviderLibs.checkSettingGoal(goal, cag, this.mHandle)) {
			// the goal can not be applied to this pool, return defaults
			return defaultFail(ret, pOutArgs);
		}

		long smallestMaxPoolSize = 0;
		long min = 0;
		long maxPoolSize = 0;

		ArrayList<BaseDeviceNumber> dns = cag.getContainedDNs();
		String emulation_type;
		// The emulation type comes from the first contained entry only, and it selects the minimum
		// and maximum limits below.
		if (dns != null && dns.size() > 0) {
			BaseDeviceNumber dn = dns.get(0);
			emulation_type = dn.getEmulationType();
		} else {
			// no contained volumes, fall back to OPEN-V
			emulation_type = "OPEN-V";
		}

		// Pools for which isAouVol is true skip the emulation minimum; their minimum is set in the
		// divisor branch below.
		if (!cag.isAouVol()) {
			min = BaseDeviceNumber.getMinPoolSize(emulation_type);
			minVolSize = new UnsignedInteger64(BigInteger.valueOf(min));
		}

		// get the Maximum size based on emulation_type

		maxPoolSize = BaseDeviceNumber.getMaxPoolSize(emulation_type);

		// largest free space of the cag in blocks, converted to bytes
		long largestFreeSpace = cag.getLargestFreeSpace().longValue();
		// Converts the largest free extent to bytes, so 1000 free blocks of 512 bytes give 512000.
		largestFreeSpace *= cag.getBlockSize().longValue();

		// The maximum is the smaller of free space and the emulation limit. With 512000 free and a
		// limit of 400000, MaximumVolumeSize is 400000.
		smallestMaxPoolSize = (largestFreeSpace < maxPoolSize) ? largestFreeSpace : maxPoolSize;
		maxVolSize = new UnsignedInteger64(BigInteger.valueOf(smallestMaxPoolSize));

		UnsignedInteger64 volumeSizeDivisor;
		// Pools for which isAouVol is true use a different divisor, and if their minimum is still
		// zero they take THIN_VOLUME_MIN_ALLOWED_SIZE. Other pools use the same divisor as
		// defaultFail.
		if (cag.isAouVol()) {

			volumeSizeDivisor = new UnsignedInteger64("44040192");

			if (minVolSize.longValue() == 0) {
				minVolSize = ProviderConstants.THIN_VOLUME_MIN_ALLOWED_SIZE;
			}

		} else {
			volumeSizeDivisor = new UnsignedInteger64("1048576");
		}

		// Uses the same slots and names as defaultFail, so callers read results the same way on
		// success and on the default path.
		pOutArgs[0] = new CIMArgument<UnsignedInteger64>("MinimumVolumeSize", CIMDataType.UINT64_T, minVolSize); // minimum size
		pOutArgs[1] = new CIMArgument<UnsignedInteger64>("MaximumVolumeSize", CIMDataType.UINT64_T, maxVolSize); // maximum size
		pOutArgs[2] = new CIMArgument<UnsignedInteger64>("VolumeSizeDivisor", CIMDataType.UINT64_T, volumeSizeDivisor); // volume size multiple
		return ret;
	}

	/**
	 * Always returns code 2 with an empty Sizes array, whatever pOp names.
	 */
	protected Object extrinsic_getSupportedSizes(CIMObjectPath pOp, CIMArgument<?> pOutArgs[]) throws WBEMException {

		// Returns an empty array of sizes
		UnsignedInteger64[] emptyArray = new UnsignedInteger64[0];

		pOutArgs[0] = new CIMArgument<UnsignedInteger64[]>(CAN_GETSUPPORTEDSIZERANGE_SIZES, CIMDataType.UINT64_ARRAY_T, emptyArray);
		return ProviderConstants.UINT32_TWO;
	}

	/**
	 * Builds the full pool instance: keys from generateObjectPath, then the name, usage, space and
	 * fixed status properties, filtered to propList at the end. Only o[0] is read, and it must be
	 * a ChassisArrayGroup. Exceptions raised after the path is built are wrapped as
	 * CIM_ERR_FAILED, while those from generateObjectPath pass through.
	 */
	public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... o) throws Exception {

		CIMObjectPath retOP = this.generateObjectPath(p, o);
		ChassisArrayGroup cag = (ChassisArrayGroup) o[0];

		try {
			ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
			CIMProperty<?>[] keys = retOP.getKeys();
			String cvPoolID = getPoolID(cag);

			ProviderLibs.addKeysToProperties(keys, props);
			props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, cvPoolID, false));

			// what the CAG consists of, as reported by the device

			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
			UnsignedInteger16 value = cag.getConsistsOf(device.getRMIObject());
			props.add(new CIMProperty<UnsignedInteger16>("ConsistsOf", CIMDataType.UINT16_T, value, false));

			UnsignedInteger16 usage = null;
			// Usage is 2 when ConsistsOf is 1, and 32768 for any other value.
			if (value.intValue() == 1) {
				usage = ProviderConstants.UINT16_TWO;
			} else {
				usage = ProviderConstants.UINT16_32768;
			}
			props.add(new CIMProperty<UnsignedInteger16>("Usage", CIMDataType.UINT16_T, usage, false));
			props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, false, false));

			// total and free space in bytes, from number of blocks and block size
			long numBlk = cag.getNumberOfBlocks().longValue();
			long freeBlk = cag.getTotalNumFreeBlocks().longValue();
			long blkSize = cag.getBlockSize().longValue();
			// Total space is block size times block count, so 512-byte blocks times 2000 blocks
			// give 1024000 bytes. RemainingManagedSpace applies the free-block count the same way.
			BigInteger calc = BigInteger.valueOf(blkSize * numBlk);

			UnsignedInteger64 cvTotalManagedSpace = new UnsignedInteger64(calc);
			props.add(new CIMProperty<UnsignedInteger64>("TotalManagedSpace", CIMDataType.UINT64_T, cvTotalManagedSpace, false));

			calc = BigInteger.valueOf(blkSize * freeBlk);
			UnsignedInteger64 cvRemaningManagedSpace = new UnsignedInteger64(calc);

			props.add(new CIMProperty<UnsignedInteger64>("RemainingManagedSpace", CIMDataType.UINT64_T, cvRemaningManagedSpace, false));
			props.add(new CIMProperty<String>("PoolID", CIMDataType.STRING_T, cvPoolID, false));

			// Every pool reports OK status with health state 5, and nothing read from the array
			// group feeds these three properties.
			props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue()) }, false));
			props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false));
			props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));

			props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, cvPoolID, false));
			props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, cvPoolID, false));
			props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, cvPoolID, false));

			props.add(new CIMProperty<UnsignedInteger16>("SpaceLimitDetermination", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));

			// the space limit is the total managed space
			props.add(new CIMProperty<UnsignedInteger64>("SpaceLimit", CIMDataType.UINT64_T, cvTotalManagedSpace, false));

			return new CIMInstance(retOP, props.toArray(new CIMProperty[props.size()])).filterProperties(propList);
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

	}

	/**
	 * Builds the path with a single InstanceID key of systemName.chassis.arrayGroup, such as
	 * SYS1.1.3. It copies scheme, host, port, namespace and XML schema from p but forces the class
	 * name. validateVARArgs checks that o holds a ChassisArrayGroup before the cast, and the
	 * device lookup runs outside the try, so its exceptions are not wrapped.
	 */
	public CIMObjectPath generateObjectPath(CIMObjectPath p, Object... o) throws Exception {

		ProviderLibs.validateVARArgs(new Class[] { ChassisArrayGroup.class }, o, "HITACHI_StoragePool");

		ChassisArrayGroup cag = (ChassisArrayGroup) o[0];
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
		try {

			// key value is <SystemName>.<chassis>.<array group>
			String systemName = device.getStorageSystemName();
			String keyValue = systemName + "." + cag.getChassis() + "." + cag.getArrayGroup();

			CIMProperty<?>[] keys = new CIMProperty<?>[] { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, keyValue, true) };
			return new CIMObjectPath(p.getScheme(), p.getHost(), p.getPort(), p.getNamespace(), "HITACHI_StoragePool", keys, p.getXmlSchemaName());
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * Returns the pool named by op if its array group exists and is visible, and a null or hidden
	 * group gives CIM_ERR_NOT_FOUND. NOT_FOUND and FAILED exceptions pass through unchanged, and
	 * any other WBEMException or throwable becomes CIM_ERR_FAILED.
	 */
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {

		try {
			ChassisArrayGroup data = ProviderLibs.getCAGFromOp(op);
			if ((data != null) && data.isVisible()) {
				return generateInstance(op, localOnly, includeClassOrigin, propertyList, data);
			}
		} catch (WBEMException we) {
			if ((WBEMException.CIM_ERR_NOT_FOUND == we.getID()) || (WBEMException.CIM_ERR_FAILED == we.getID())) {
				throw we;
			} else {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, we.toString(), null, we);
			}
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Always throws CIM_ERR_FAILED and never returns a space value.
	 */
	public UnsignedInteger64 getTotalManagedSpace(RMIObjectMapping device) throws RemoteException, SANRmiException, WBEMException {

		throw new WBEMException(WBEMException.CIM_ERR_FAILED, "HITACHI_StoragePool.getTotalManagedSpace should not be called");

	}

	/**
	 * Dispatches the two extrinsic methods by name, ignoring case, and any other name throws
	 * CIM_ERR_METHOD_NOT_FOUND. For GetSupportedSizeRange, an object name containing Primordial,
	 * matched with case, returns 2 without writing any output arguments.
	 */
	public Object invokeMethod(CIMObjectPath pOp, String pMethodName, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs) throws WBEMException {

		Object oRet = null;

		if (true == "GetSupportedSizes".equalsIgnoreCase(pMethodName)) {

			oRet = extrinsic_getSupportedSizes(pOp, pOutArgs);
		} else if (true == "GetSupportedSizeRange".equalsIgnoreCase(pMethodName)) {

			if (pOp.getObjectName().contains("Primordial")) {
				oRet = ProviderConstants.UINT32_TWO;
			} else {
				oRet = extrinsic_GetSupportedSizeRange(pOp, pInArgs, pOutArgs);
			}
		} else {
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, "StoragePool does not know about the method: " + pMethodName);
		}

		return oRet;
	}

	/**
	 * Each of three exact queries, matched ignoring case, sets or clears one listen flag, and any
	 * other query changes nothing. Comparing isListening before and after means the VDEV cache
	 * callback is registered only when listening turns from false to true, and removed only when
	 * it turns back.
	 */
	public void processIndicationFilter(String query, boolean startListening) {

		boolean oldListenState = isListening();

		if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstAdd(true);
			} else {
				setListen4InstAdd(false);
			}
		} else if (true == "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstDel(true);
			} else {
				setListen4InstDel(false);
			}
		} else if (true == "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstMod(true);
			} else {
				setListen4InstMod(false);
			}
		}

		if ((oldListenState == false) && isListening()) {
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.VDEV, this, null);
		} else if ((oldListenState == true) && !isListening()) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.VDEV, this, null);
		}
	}
}
