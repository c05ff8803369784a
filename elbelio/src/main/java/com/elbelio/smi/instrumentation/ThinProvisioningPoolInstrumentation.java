/*
 * Serves a CIM thin-provisioning storage pool class over the WBEM provider API, building instances
 * and object paths from ThinPool records fetched per managed device. Enumeration sends each
 * device's pools through a CallbackHandler into a per-device iterator, and those iterators are
 * then merged into the caller's iterator. getInstance, modifyInstance and the cache callbacks each
 * locate a pool and run it through generateInstance, which itself calls generateObjectPath.
 * Indication delivery depends on the listen flags set by processIndicationFilter, which registers
 * this object and a lazily created nickname listener with the cache updater whenever listening
 * turns on, and unregisters both when it turns off.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.jserver.soma.HitachiAuthService;
import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PoolNickChanged;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.ws.wbem.GenericOperationErrors;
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
 * Instrumentation for HITACHI_ThinProvisioningPool.
 */
public class ThinProvisioningPoolInstrumentation extends StoragePoolInstrumentation implements CacheUpdateNotifier {

	/**
	 * Turns each ThinPool handed over during enumeration into one output on its per-device
	 * iterator: a reference when refInfo is set, otherwise an object path or a full instance
	 * depending on isObjectPath.
	 */
	private class CallbackHandler<E extends ThinPool> extends IteratorCallbackIMPL<E> {
		private CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
				CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) {
			super(iter, isObjectPath, refInfo, op,
					localOnly, includeClassOrigin, propertyList);
		}

		/**
		 * Returns false only when the iterator is already closed. A failure while building the
		 * output is stored on the iterator as a CIM_ERR_FAILED exception and the iterator is
		 * closed, but true is still returned for that item.
		 */
		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			if (!mIter.isClosed()) {
				try {
					ThinPool tp = item;
					if (null != mRefInfo) {
						mRefInfo.addReference(mIter, generateObjectPath(mOP, tp));
					} else if (mIsObjectPath) {
						mIter.add(generateObjectPath(mOP, tp));
					} else {
						mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, tp));
					}
				} catch (Throwable thrown) {
					WBEMException we = new WBEMException(
                            WBEMException.CIM_ERR_FAILED, thrown.toString(),null, thrown);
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
	 * Created on first use by getNicknameListener and then reused, so that unregistering passes
	 * the same object that was registered.
	 */
	private PoolNickChanged nickNameListener;

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// Emits an instance-creation indication only while listening, and only for pools whose
		// isAOUPool() is true; pools of any other kind are ignored.
		if (isListening()) {
			try {
				ThinPool tp = (ThinPool) pObj;
				if (tp.isAOUPool()) {
					// The path has no keys and no port; the host comes from the server properties
					// and the namespace from the provider settings, and generateInstance copies
					// only scheme, host, port and namespace from it.
					CIMObjectPath op = new CIMObjectPath(
							null,
							JServerProperties.getServerHost(),
                            null, // no port
                            ProviderLibs.getImplementationNamespace(),
							"HITACHI_ThinProvisioningPool", null,
							"http://schemas.elbelio.com/wbem/wsman/1/vsp");
					CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstCreationInstance(
							sourceInstance);
					mHandle.deliverEvent(indication, null);
				}
			} catch (Throwable t) {
				// Every failure, including a failed cast of pObj to ThinPool, is logged here and
				// never reaches the cache updater.
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_ThinProvisioningPool added indication instance", t);
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		// Mirrors cacheItemAdded, but wraps the removed pool's instance in a deletion indication;
		// only the cached object is used, so the pool is not looked up on the device again.
		if (isListening()) {
			try {
				ThinPool tp = (ThinPool) pObj;
				if (tp.isAOUPool()) {
					CIMObjectPath op = new CIMObjectPath(
							null,
							JServerProperties.getServerHost(),
                            null, // no port
							ProviderLibs.getImplementationNamespace(),
							"HITACHI_ThinProvisioningPool", null,
							"http://schemas.elbelio.com/wbem/wsman/1/vsp");
					CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstDeletionInstance(
								sourceInstance);
					mHandle.deliverEvent(indication, null);
				}

			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_ThinProvisioningPool deleted indication instance", t);
			}
		}

	}

	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if (isListening()) {
			try {
				ThinPool tp = (ThinPool) pObj;
				if (tp.isAOUPool()) {
					// The device mapping is looked up by the pool's serial number so that the
					// current state of the pool can be read back from that device.
					RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(
							tp.getSerialNumber());
					CIMObjectPath op = new CIMObjectPath(
							null,
							JServerProperties.getServerHost(),
                            null, // no port
							ProviderLibs.getImplementationNamespace(),
							"HITACHI_ThinProvisioningPool", null,
							"http://schemas.elbelio.com/wbem/wsman/1/vsp");
					// The previous state is built from the cached object with localOnly false,
					// while the new state below uses localOnly true.
					CIMInstance prevInstance = generateInstance(op, false, true, null, pObj);
					// Re-reads the pool by its ID as an AOU pool. If it is no longer found, no
					// indication is sent and only an error is logged.
					ThinPool newInst = ThinPool.find(device.getRMIObject(),
							tp.getPoolID(), ThinPool.ThinPoolType.AOU);
					if (null != newInst) {
						CIMInstance sourceInstance = generateInstance(op, true, true, null, newInst);
						IndicationHelper helper = new IndicationHelper(mHandle);
						CIMInstance indication = helper.createInstModificationInstance(
								sourceInstance, prevInstance);
						mHandle.deliverEvent(indication, null);
					} else {
						mLogger.severe("Unable to find a ThinPool that with ID: " + tp.getPoolID());
					}
				}
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_ThinProvisioningPool modified indication instance", t);
			}
		}

	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		// get relevant managed devices
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID",
				expectedValues, new String[] {"SystemName", "InstanceID"});
		try {
			//when expected values has a parent element we will always
			//have only one device
			short poolID = -1;
			if (null != expectedValues) {
				// With expected values present, exactly one device must match; zero or several
				// devices fail the whole call.
				if (1 != devices.size()) {
					throw new WBEMException("HITACHI_SCSIProtocolController.enumerate called for association but found insf. managed devices. Found devices: " + devices.size() + ", expectedValues: " + expectedValues);
				}
				// A PoolID value is preferred. Otherwise the ID is taken from the end of the
				// InstanceID, e.g. an InstanceID ending in "7" gives poolID 7, while an ending
				// equal to "ThinProvisioningPool" leaves poolID at -1.
				String expPoolID = (String) expectedValues.get("PoolID");
				if (null != expPoolID) {
					try {
						// A value outside the short range or not numeric, such as "40000" or
						// "abc", is turned into a CIM_ERR_FAILED exception.
						poolID = Short.parseShort(expPoolID);
					} catch (NumberFormatException nfe) {
						throw new WBEMException(WBEMException.CIM_ERR_FAILED,
								"Unable to convert " + expPoolID + " to short", null, nfe);
					}
				} else if (expectedValues.containsKey("InstanceID")) {
                    String instID = (String) expectedValues.get("InstanceID");
                    expPoolID = ProviderLibs.getEndString(instID);
                    if (null != expPoolID && !expPoolID.equals("ThinProvisioningPool")) {
                        try {
                            poolID = Short.parseShort(expPoolID);
                        } catch (NumberFormatException nfe) {
                            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    "Unable to convert " + expPoolID + " to short", null, nfe);
                        }
                    }
				}
			}
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			// foreach device, add corresponding instances
			for (RMIObjectMapping device : devices) {
				CustomCloseableIterator<?> deviceIter;
				// The element type of the per-device iterator follows the same test that
				// processMultipleIterators is given below, so both agree on whether paths or
				// instances flow through.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(deviceIter,
						isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
				iterList.add(deviceIter);
                // get the thin pool(s) for this
				ThinPool.getThinPools(
						device.getRMIObject(),
						callback, poolID, true);
			}
            // watch for iterator exceptions and close upon completion
            ProviderLibs.processMultipleIterators(iter, iterList,
                        ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (WBEMException we) {
			// The caller's iterator, when present, is given the error and closed before
			// rethrowing, so a consumer sees the failure as well as the caller.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (java.lang.Throwable th) {
			// Any non-WBEM failure is wrapped as CIM_ERR_FAILED with the original throwable as its
			// cause.
			WBEMException we = new WBEMException(
                    WBEMException.CIM_ERR_FAILED, th.toString(),null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
        finally
        {
            // Runs on success and on failure. An iterator that is already closed, for example by
            // the error paths above, is not marked done again.
            if (null != iter && !iter.isClosed()) iter.done();
        }
	}

	@Override
	protected UnsignedInteger32 extrinsic_GetSupportedSizeRange(CIMObjectPath pOp, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
	throws WBEMException {

		// Initialize out arguments

		UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;

		ThinPool tp = ProviderLibs.getThinPool(pOp);

		if(tp != null){

			UnsignedInteger64 minVolSize;
			UnsignedInteger64 maxVolSize;
			UnsignedInteger64 volumeSizeDivisor;
			// Only OPEN pools can report a non-zero range. Any other pool reports zero for both
			// bounds, with a different divisor.
			if (tp.isOPENPool()) {
				volumeSizeDivisor = new UnsignedInteger64("44040192");
				minVolSize = ProviderConstants.THIN_VOLUME_MIN_ALLOWED_SIZE;
				maxVolSize = ProviderConstants.THIN_VOLUME_MAX_ALLOWED_SIZE;
				CIMObjectPath goal = null;
				UnsignedInteger16 elementType = null;

                // find the required parameters it only must have a value of 3
                for (CIMArgument<?> arg: pInArgs) {
                    if (arg.getName().equalsIgnoreCase("Goal")) {
                        goal = (CIMObjectPath) arg.getValue();
                    } else if (arg.getName().equalsIgnoreCase("ElementType")) {
                        elementType = (UnsignedInteger16) arg.getValue();
                    }
                }

                // A missing ElementType, or any value other than 3, zeroes both bounds but still
                // returns code zero with the divisor filled in.
                if (null == elementType) {
                    String msg = "ElementType can not be null";
                    mLogger.severe(msg);
                    minVolSize = ProviderConstants.UINT64_ZED;
                    maxVolSize = ProviderConstants.UINT64_ZED;
                } else if (3 != elementType.intValue()) {
                    String msg = "ElementType must have a value of 3, passed in" + elementType;
                    mLogger.severe(msg);
                    minVolSize = ProviderConstants.UINT64_ZED;
                    maxVolSize = ProviderConstants.UINT64_ZED;
                }

                // The goal is checked only when the range is still non-zero. A goal rejected by
                // checkSettingGoal zeroes the range; with no goal at all the constant bounds are
                // kept.
                if (0 != maxVolSize.longValue() && null != goal) {
                    if (!ProviderLibs.checkSettingGoal(goal, tp, mHandle)) {
                        minVolSize = ProviderConstants.UINT64_ZED;
                        maxVolSize = ProviderConstants.UINT64_ZED;
                    }
                    goal = null; //not needed
				}
			} else {
				volumeSizeDivisor = new UnsignedInteger64("1048576");
				minVolSize = ProviderConstants.UINT64_ZED;
				maxVolSize = ProviderConstants.UINT64_ZED;
			}

			// The three outputs are always written in this fixed order: minimum, maximum, divisor.
			pOutArgs[0] = new CIMArgument<UnsignedInteger64>(
					"MinimumVolumeSize", CIMDataType.UINT64_T, minVolSize);
			pOutArgs[1] = new CIMArgument<UnsignedInteger64>(
					"MaximumVolumeSize", CIMDataType.UINT64_T, maxVolSize);
			pOutArgs[2] = new CIMArgument<UnsignedInteger64>(
					"VolumeSizeDivisor", CIMDataType.UINT64_T, volumeSizeDivisor);
		}else{
			throw new  WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Could not find ThinProvisoningPool matches: " + pOp);
		}
		return ret;
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op,
			boolean localOnly,
			boolean includeClassOrigin,
			String[] propList,
			Object... objects) throws Exception{

		// The path is built first, so the argument check in generateObjectPath applies here too.
		// Failures from it and from the device lookup are thrown as they are and are not wrapped
		// by the catch below.
		CIMObjectPath retOP = generateObjectPath(op, objects);
		ThinPool tp = (ThinPool)objects[0];
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(
				tp.getSerialNumber());

		try
		{
			ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

			// Keys
            CIMProperty<?>[] keys = retOP.getKeys();
			// The path carries exactly one key, InstanceID, which is copied into the instance as a
			// property.
			props.add(keys[0]);

			// pool ID
            StringBuilder poolID = new StringBuilder("ThinProvisioningPool");
            poolID = poolID.append(':');
            poolID = poolID.append(device.getStorageSystemName()); //should match what is ins use
            poolID = poolID.append(".");
            poolID = poolID.append(tp.getPoolID());
            String tpStrID = poolID.toString();
			final int CONSISTSOFBIT = 0x00000800;
			// check in the tp drive properties and see what is in it.
			int driveAttr = tp.getDriveAttribute();
            UnsignedInteger16 consistsOfVal;
			// ConsistsOf depends on bit 0x800 of the drive attribute: if the bit is clear it is 1;
			// if the attribute is exactly 0x800 it is 2; if the bit is set together with any other
			// bit, e.g. 0x801, it is 3.
			if ((driveAttr & CONSISTSOFBIT) != CONSISTSOFBIT) {
                consistsOfVal = ProviderConstants.UINT16_ONE;
			}
			//need to check all other values are not on.
			else if (driveAttr == CONSISTSOFBIT) {
				consistsOfVal = ProviderConstants.UINT16_TWO;
			}
			else {
				consistsOfVal = ProviderConstants.UINT16_THREE;
			}

			props.add(new CIMProperty<UnsignedInteger16>("ConsistsOf",
					CIMDataType.UINT16_T, consistsOfVal, false));
            UnsignedInteger16 usage = null;
            // Usage follows ConsistsOf: 1 gives 2, 2 gives 32768, 3 gives 32769.
            switch (consistsOfVal.intValue()) {
            case 1:
                usage = ProviderConstants.UINT16_TWO;
                break;
            case 2:
                usage = ProviderConstants.UINT16_32768;
                break;
            case 3:
                usage = ProviderConstants.UINT16_32769;
                break;
            default:
                mLogger.severe("Unknown ConsistsOf value: " + consistsOfVal);
                usage = null;
                break;
            }
            String label = null;
            // A failed nickname lookup is logged and leaves the label null, so instance generation
            // continues without it.
            try {
                PoolNickname poolLabel =
                    PoolNickname.find(device.getRMIObject(), tp.getPoolID());
                if (poolLabel != null) {
                    label = poolLabel.getNickname();
                }
            }
            catch (WBEMException e) {
                mLogger.log(Level.SEVERE,
                        "Error trying to get Pool Label: " + e, e);
            }
            props.add(new CIMProperty<String>("Label",
                    CIMDataType.STRING_T, label,
                    false));
            props.add(new CIMProperty<UnsignedInteger16>("Usage", CIMDataType.UINT16_T,
                    usage, false));

			props.add(new CIMProperty<String>("PoolID", CIMDataType.STRING_T,
					tpStrID, false));
			props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T,
					 Boolean.valueOf(false), false));//Not Primordial

			// TotalManagedSpace
			long capacity = tp.getPoolCapaAsBytes();
			long freeCapacity = capacity - (tp.getPoolUsed() * 1024L * 1024L);
			BigInteger calc = BigInteger.valueOf(capacity);
			UnsignedInteger64 cvTotalManagedSpace = new UnsignedInteger64(calc);
			props.add(new CIMProperty<UnsignedInteger64>("TotalManagedSpace", CIMDataType.UINT64_T,
					cvTotalManagedSpace, false));
			calc = null;

			// RemainingManagedSpace
			calc = BigInteger.valueOf(freeCapacity);
			UnsignedInteger64 cvRemaningManagedSpace = new UnsignedInteger64(calc);
			props.add(new CIMProperty<UnsignedInteger64>("RemainingManagedSpace", CIMDataType.UINT64_T,
					cvRemaningManagedSpace, false));
			calc = null;

			props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T,
					tpStrID, false));

			// OperationalStatus, StatusDescriptions and HealthState are fixed values and are not
			// read from the pool.
			props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
					new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}, false));

			props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
					new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false));

            // just assume we are healthy as we would not be modeling it
            props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));

			props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T,
					tpStrID, false));

			props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T,
					tpStrID, false));

			// An empty or null nickname falls back to the pool ID string, so ElementName is never
			// empty.
			props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
					null == label || 0 == label.length() ? tpStrID : label, false));
            props.add(new CIMProperty<UnsignedInteger16>("SpaceLimitDetermination", CIMDataType.UINT16_T, ProviderConstants.UINT16_THREE, false));
			// SpaceLimit reuses the TotalManagedSpace value object.
			props.add(new CIMProperty<UnsignedInteger64>("SpaceLimit", CIMDataType.UINT64_T,
					cvTotalManagedSpace, false));
            // hard coded value
            props.add(new CIMProperty<UnsignedInteger64>("ThinProvisionMetaDataSpace", CIMDataType.UINT64_T,
                    new UnsignedInteger64("44040192"), false));
			// All properties are built first and then cut down to propList, so the filter does not
			// skip any of the lookups above.
			return new CIMInstance(retOP, props.toArray(new CIMProperty[props.size()])).
				filterProperties(propList);

		}catch(Throwable th){
			// Any failure inside the try, including WBEM exceptions, is rewrapped as
			// CIM_ERR_FAILED.
			throw new WBEMException(
                    WBEMException.CIM_ERR_FAILED, th.toString(),null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op,Object... objects) throws Exception{

		// Checks that the varargs hold a ThinPool; only the first element is used.
		ProviderLibs.validateVARArgs(new Class[]{ThinPool.class},
                objects, "HITACHI_ThinProvisioningPool");

		ThinPool tp = (ThinPool)objects[0];
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(
				tp.getSerialNumber());

		try
		{
			String systemName = device.getStorageSystemName();
			// The key is the system name and pool ID joined by a dot, e.g. "SYS1.5", without the
			// prefix used in PoolID.
			String keyValue = systemName + "."  + tp.getPoolID();

            CIMProperty<?>[] keys = {
            		new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
							keyValue, true),
            };

            // Scheme, host, port and namespace come from the given path, so results keep the
            // caller's addressing.
            return new CIMObjectPath(op.getScheme(),
                                     op.getHost(),
                                     op.getPort(),
                                     op.getNamespace(),
                                     "HITACHI_ThinProvisioningPool",
                                     keys,
                                     "http://schemas.elbelio.com/wbem/wsman/1/vsp");
		}catch(Throwable th){
			throw new WBEMException(
                    WBEMException.CIM_ERR_FAILED, th.toString(),null, th);
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");

		try {
			// The pool ID is the part of InstanceID after the last separator, so for "SYS1.5" it
			// is 5. Only AOU pools are looked up.
			CIMProperty<?> key = op.getKey("InstanceID");
			String value = (String) key.getValue();
			if(null != value){
				String strPoolID = ProviderLibs.getEndString(value,ProviderConstants.ID_SEPERATOR_AS_CHAR);
	            // A non-numeric or out-of-range ID is ignored here, and the call falls through to
	            // the CIM_ERR_NOT_FOUND thrown at the end.
	            try {
	                short poolID = Short.parseShort(strPoolID);
	                ThinPool data = ThinPool.find(device.getRMIObject(), poolID,
	                                             ThinPool.ThinPoolType.AOU);
	                if (data != null) {
	                    return generateInstance(op, localOnly, includeClassOrigin, propertyList, data);
	                }
	            } catch (NumberFormatException nfe) {
	            }
			}
		} catch (WBEMException we) {
			// NOT_FOUND and FAILED errors pass through unchanged; any other WBEM error code is
			// rewrapped as FAILED.
			if (WBEMException.CIM_ERR_NOT_FOUND == we.getID() ||
					WBEMException.CIM_ERR_FAILED == we.getID()) {
				throw we;
			} else {
				throw new WBEMException(
                        WBEMException.CIM_ERR_FAILED, we.toString(),null, we);
			}
		} catch (Throwable th) {
			throw new WBEMException(
                    WBEMException.CIM_ERR_FAILED, th.toString(),null, th);
		}

		// Reached when the key value is null, the ID cannot be parsed, or no pool has that ID.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Synchronized so that concurrent filter changes create only one listener instance.
	 */
	private synchronized PoolNickChanged getNicknameListener() {
		if (null == nickNameListener) {
			nickNameListener = new PoolNickChanged(this);
		}
		return nickNameListener;
	}

	@Override
    public UnsignedInteger64 getTotalManagedSpace(RMIObjectMapping device)
				throws RemoteException, SANRmiException, WBEMException
	{
		// Always zero for this class, whatever device is given.
		return ProviderConstants.UINT64_ZED;
	}

	@Override
	public Object invokeMethod(CIMObjectPath pOp, String pMethodName,
			CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
			throws WBEMException
	{
		Object oRet = null;
        // GetSupportedSizes always returns an empty Sizes array with code 2. pOutArgs must have at
        // least one slot.
        if ("GetSupportedSizes".equalsIgnoreCase(pMethodName)) {
			// Initialize out arguments
			UnsignedInteger64[] emptyArray = new UnsignedInteger64[0];
            pOutArgs[0] = new CIMArgument<UnsignedInteger64[]>(
					"Sizes", CIMDataType.UINT64_ARRAY_T, emptyArray);
			oRet = ProviderConstants.UINT32_TWO;
		}
		else if ("GetSupportedSizeRange".equalsIgnoreCase(pMethodName)) {
			// intercept case of extrinsics called for primordial pool
			if (pOp.getObjectName().contains("Primordial")) {
	            oRet = ProviderConstants.UINT32_TWO;
	        } else {
	            oRet = extrinsic_GetSupportedSizeRange(pOp, pInArgs, pOutArgs);
	        }
		}else{
			// Every other method name is rejected as not found.
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, "StoragePool does not know about the method: " + pMethodName);
		}

		return oRet;
	}

	@Override
	public void modifyInstance(CIMInstance modifiedInst, String[] propertyList) throws WBEMException {
        // Exactly one property may be named. A null list fails too, because a null name never
        // equals "ElementName".
        if (null != propertyList && 1 != propertyList.length) {
            throw GenericOperationErrors.getOtherFailureException(
                    modifiedInst.getObjectPath(), "Can only modify ElementName", "ModifyInstance", "ModifyInstance");
        }
        String propName = null == propertyList ? null : propertyList[0];
        if (!"ElementName".equalsIgnoreCase(propName)) {
            throw GenericOperationErrors.getOtherFailureException(
                    modifiedInst.getObjectPath(), "can not modify " + propName, "ModifyInstance", "ModifyInstance");
        }
        // The current instance is rebuilt from the live pool with the same property list, so only
        // ElementName is compared with the requested one.
        ThinPool tp = ProviderLibs.getThinPool(modifiedInst.getObjectPath());
        if (null != tp) {
            CIMInstance currentInst = null;
            try {
                currentInst = generateInstance(modifiedInst.getObjectPath(),
                        false, false, propertyList, tp);
            } catch (Throwable t) {
                // WBEM errors pass through with their own code; anything else becomes
                // CIM_ERR_FAILED.
                if (t instanceof WBEMException) {
                    throw (WBEMException) t;
                }
                throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Error generating instance for modification", null, t);
            }

            // The change is applied under the user name and host taken from the auth service, with
            // the two job-association class names passed in.
            ProviderLibs.modifyElementName(currentInst, modifiedInst, tp,
                    HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                    "HITACHI_AffectedJobElementThinProvisioningPool",
                    "HITACHI_StorageCSOwningJobElement");
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                    modifiedInst.getObjectPath().toString());
        }
	}

	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		// The state is captured before any flag changes, so registration below happens only when
		// the overall listening state actually flips.
		boolean oldListenState = isListening();
        // Each query must match one of three exact strings, ignoring case. Any other query changes
        // nothing, but the state comparison below still runs.
        if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstAdd(true);
			} else {
				setListen4InstAdd(false);
			}
		} else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstDel(true);
			} else {
				setListen4InstDel(false);
			}
		} else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace"
				.equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstMod(true);
			} else {
				setListen4InstMod(false);
			}
		}
		// The thin-pool and nickname callbacks are registered and unregistered together, so they
		// always follow the combined listening state.
		if (!oldListenState && isListening()) {
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.THINPOOL, this, null);
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.NICKNAME, getNicknameListener(), null);
		} else if (oldListenState && !isListening()) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.THINPOOL, this, null);
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.NICKNAME, getNicknameListener(), null);
		}
	}
}
