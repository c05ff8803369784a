/*
 * Publishes thin pools of the snapshot type as instances of the snapshot pool CIM class, and turns
 * cache changes into indications. enumerate gives each managed device its own iterator and a
 * CallbackHandler, then merges those iterators into the caller's iterator. generateObjectPath
 * builds the InstanceID key, and generateInstance uses it to build every published property. When
 * indication filters first make isListening true, processIndicationFilter registers this object
 * and a shared PoolNickChanged with CacheUpdater. The cacheItem* callbacks then build creation,
 * deletion or modification indications and deliver them through mHandle.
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
 * Inherits mLogger, mHandle, the listen flags and isListening from StoragePoolInstrumentation.
 * This class adds snapshot-pool instance building, method dispatch and ElementName modification.
 */
public class SnapshotPoolInstrumentation extends StoragePoolInstrumentation implements CacheUpdateNotifier {

	/**
	 * Created on first use by getNicknameListener. The same object must be passed to both register
	 * and unregister in processIndicationFilter, so it is never replaced once set.
	 */
	private PoolNickChanged nickNameListener = null;

	/**
	 * Returned as VolumeSizeDivisor by extrinsic_GetSupportedSizeRange; 1048576 is 1024 × 1024.
	 */
	private static final String VOLUMEDIVISORSIZE_VAL = "1048576";

	/**
	 * Receives each ThinPool that ThinPool.getThinPools yields for one device, and adds it to that
	 * device's iterator. What it adds depends on the request: a reference, an object path or a
	 * full instance.
	 */
	private class CallbackHandler<E extends ThinPool> extends IteratorCallbackIMPL<E> {
		private CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}
		@Override
        public boolean returnItem(E item) {
            boolean ret = true;
            if(!mIter.isClosed()) {
                try {
                    ThinPool tp = (ThinPool)item;
                    // Reference info takes precedence: when it is set, isObjectPath is ignored and
                    // the pool's path is recorded as a reference.
                    if (null != mRefInfo) {
                        mRefInfo.addReference(mIter, generateObjectPath(mOP, tp));
                    } else if(mIsObjectPath) {
                        mIter.add(generateObjectPath(mOP, tp));
                    } else {
                        mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, tp));
                    }
                } catch (Throwable t) {
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
                    mIter.setException(we);
                    mIter.close();
                }
            } else {
                // iterator closed.
                ret = false;
            }
            return ret;
        }
	}

	/**
	 * @see CacheUpdateNotifier#cacheItemAdded(Object)
	 */
	public <T extends Serializable> void cacheItemAdded(T pObj) {

		// Nothing is built unless some indication filter is active. AOU pools are skipped, and
		// errors are only logged, so a failure never reaches the cache updater that called in.
		if (isListening()) {
			try {
				ThinPool tp = (ThinPool) pObj;
				if (!tp.isAOUPool()) {
					// Only scheme, host, namespace, class and resource URI matter here. The keys
					// stay null because generateInstance rebuilds the path and its InstanceID from
					// the pool.
					CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
							ProviderLibs.getImplementationNamespace(),
							"HITACHI_SnapshotPool",
							null,"http://schemas.elbelio.com/wbem/wsman/1/vsp");

					CIMInstance sourceInstance = generateInstance(op,true,true,null,tp);

					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
					mHandle.deliverEvent(indication, null);
				}
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SnapshotPool added " +
				"indication instance",
				t);
			}
		}
	}

	/**
	 * @see CacheUpdateNotifier#cacheItemDeleted(Object)
	 */
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if(isListening()) {
			try {
				ThinPool tp = (ThinPool)pObj;
				// Same filtering as cacheItemAdded. The deleted pool is described from the object
				// passed in, since it can no longer be read from the device.
				if (!tp.isAOUPool()) {
					CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
							"HITACHI_SnapshotPool", null, "http://schemas.elbelio.com/wbem/wsman/1/vsp");
					CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
					mHandle.deliverEvent(indication, null);
				}
			}
			catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SnapshotPool deleted " +
				"indication instance",
				t);
			}
		}
	}

	/**
	 * @see CacheUpdateNotifier#cacheItemModified(Object)
	 */
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if(isListening()) {
			try{
				ThinPool tp = (ThinPool)pObj;
				if (!tp.isAOUPool()) {
					CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
							"HITACHI_SnapshotPool", null, "http://schemas.elbelio.com/wbem/wsman/1/vsp");
					// The previous state is built from the cached object passed in, with localOnly
					// false. The current state is then re-read from the device by serial number
					// and pool ID as a QS pool.
					CIMInstance prevInstance = generateInstance(op, false, true, null, pObj);

					ThinPool newInst = ThinPool.find(RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber()).getRMIObject(), tp.getPoolID(), ThinPool.ThinPoolType.QS);
					// If the pool can no longer be found, no modification indication is sent; only
					// a log entry records it.
					if(newInst != null) {
						CIMInstance sourceInstance = generateInstance(op, true, true, null, newInst);

						IndicationHelper helper = new IndicationHelper(mHandle);
						CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
						mHandle.deliverEvent(indication, null);
					} else {
						mLogger.severe("Unable to find a SnapShotPool with ID: " + tp.getPoolID());
					}
				}
			} catch(Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SnapshotPool modified " +
				"indication instance",
				t);
			}
		}
	}

	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin, final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,final boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		// Runs outside the try, so a failure while resolving devices leaves iter untouched and is
		// not wrapped.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {"SystemName","InstanceID"});
		try {
			// Stays -1 when the caller gave no InstanceID and is passed unchanged to getThinPools.
			// Otherwise it is the trailing part of the expected InstanceID. A non-numeric tail
			// throws NumberFormatException, which reaches the Throwable catch and becomes
			// CIM_ERR_FAILED.
			short poolID = -1;
			String expID = (null != expectedValues) ? (String)expectedValues.get("InstanceID") : null;
			if (expID != null) {
				String poolIDStr = ProviderLibs.getEndString(expID);
				poolID = Short.valueOf(poolIDStr);
			}
			// One iterator per device. processMultipleIterators merges them into iter, as paths or
			// as instances, using the same test that chose each iterator's element type.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices) {
                CustomCloseableIterator<?> deviceIter = null;
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
                	deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                	deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
                ThinPool.getThinPools(device.getRMIObject(), callback, poolID, false);
            }
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch(WBEMException we) {
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally {
			// On success iter is still open here, so done() marks the end of the results.
			if(null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	/**
	 * Always returns zero. It writes the three size outputs into pOutArgs[0..2], so the caller
	 * must supply at least three slots.
	 */
	@Override
	protected UnsignedInteger32 extrinsic_GetSupportedSizeRange(CIMObjectPath pOp,
			CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs) throws WBEMException {

		UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
		UnsignedInteger64 volumeSizeDivisor = new UnsignedInteger64(VOLUMEDIVISORSIZE_VAL);

		UnsignedInteger64 minVolSize = ProviderConstants.UINT64_ZED;
		UnsignedInteger64 maxVolSize = ProviderConstants.UINT64_ZED;

		CIMObjectPath goal = null;
		UnsignedInteger16 elementType = null;
		// Argument names match ignoring case, and a repeated name keeps its last value. A value of
		// another type throws ClassCastException, which this method does not catch.
		for (CIMArgument<?> arg: pInArgs) {
			if(arg.getName().equalsIgnoreCase("Goal")) {
				goal = (CIMObjectPath)arg.getValue();
			}
			else if(arg.getName().equalsIgnoreCase("ElementType")) {
				elementType = (UnsignedInteger16)arg.getValue();
			}
		}
		// A missing ElementType, or any value other than 3, is only logged. The outputs still come
		// back as zero sizes with the fixed divisor.
		if(elementType == null){
			String msg = "ElementType can not be null";
			mLogger.severe(msg);
			minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;

		}else if(3 != elementType.intValue()) {
			String msg = "ElementType must have a value of 3, passed in" + elementType ;
			mLogger.severe(msg);
			minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
		}

		if((maxVolSize.longValue() != 0) && goal != null){
			ThinPool tp = ProviderLibs.getSnapShotPool(pOp);
			if (tp == null || !ProviderLibs.checkSettingGoal(goal, tp, mHandle))
				minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
			goal = null;
		}

		pOutArgs[0] = new CIMArgument("MinimumVolumeSize", CIMDataType.UINT64_T, minVolSize);
		pOutArgs[1] = new CIMArgument("MaximumVolumeSize", CIMDataType.UINT64_T, maxVolSize);
		pOutArgs[2] = new CIMArgument("VolumeSizeDivisor", CIMDataType.UINT64_T, volumeSizeDivisor);

		return ret;
	}

	/**
	 * Only o[0] is used, and it must be a ThinPool; generateObjectPath checks this first and
	 * supplies the key. Any failure, including a WBEMException from inner calls, is rethrown as
	 * CIM_ERR_FAILED.
	 */
	public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(p, o);
		ThinPool tp = (ThinPool)o[0];

		try {
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());

			ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

			CIMProperty<?>[] keys = retOP.getKeys();
			// The path holds exactly one key, InstanceID, so keys[0] is that key.
			props.add(keys[0]); //inst id

			// PoolID, Name, Caption and Description use a different form than InstanceID. For
			// system name "S1" and pool 5, this gives "SnapshotPool:S1.5", while InstanceID is
			// "S1.5".
			StringBuilder poolID = new StringBuilder("SnapshotPool");
			poolID = poolID.append(':');
			poolID = poolID.append(device.getStorageSystemName());
			poolID = poolID.append(".");
			poolID = poolID.append(tp.getPoolID());
			String tpStrID = poolID.toString();

			final int CONSISTSOFBIT = 0x800;

			UnsignedInteger16 consistsOfVal;
			// Examples: 0x001 lacks bit 0x800, giving ONE. 0x800 alone gives TWO. 0x801 has the
			// bit plus another, giving THREE.
			int driveAttr = tp.getDriveAttribute();
			// ConsistsOf depends on the 0x800 drive attribute bit
			if ((driveAttr & CONSISTSOFBIT) != CONSISTSOFBIT)
				consistsOfVal = ProviderConstants.UINT16_ONE;
			else if (driveAttr == CONSISTSOFBIT) // only the 0x800 bit is set
				consistsOfVal = ProviderConstants.UINT16_TWO;
			else // the 0x800 bit plus other bits are set
				consistsOfVal = ProviderConstants.UINT16_THREE;

			// get pool label
			String label = null;
			// Only a WBEMException from the nickname lookup is tolerated. It is logged, label
			// stays null, and ElementName falls back to the PoolID string below. Other exceptions
			// reach the outer catch.
			try {
				PoolNickname poolLabel = PoolNickname.find(device.getRMIObject(),tp.getPoolID());
				if(poolLabel !=null) {
					label = poolLabel.getNickname();
				}
			}catch(WBEMException e) {
				mLogger.log(Level.SEVERE, "Error trying to get Pool Label: " + e, e);
			}

			props.add(new CIMProperty("Label", CIMDataType.STRING_T, label, false));
			props.add(new CIMProperty("ConsistsOf", CIMDataType.UINT16_T, consistsOfVal, false));
			props.add(new CIMProperty("Usage", CIMDataType.UINT16_T, ProviderConstants.UINT16_FOUR, false));
			props.add(new CIMProperty("PoolID", CIMDataType.STRING_T, tpStrID, false));
			props.add(new CIMProperty("Primordial", CIMDataType.BOOLEAN_T, false, false)); // false

			// Capacity in bytes is carried into an unsigned 64-bit CIM value through BigInteger.
			long capacity = tp.getPoolCapaAsBytes();
			BigInteger calc = BigInteger.valueOf(capacity);
			UnsignedInteger64 cvTotalManagedSpace = new UnsignedInteger64(calc);
			props.add(new CIMProperty("TotalManagedSpace", CIMDataType.UINT64_T, cvTotalManagedSpace, false));

			UnsignedInteger64 cvRemaningManagedSpace = ProviderLibs.calcCTPRMS4Snapshot(tp,true);
			props.add(new CIMProperty("RemainingManagedSpace", CIMDataType.UINT64_T, cvRemaningManagedSpace, false));
			calc = null;

			props.add(new CIMProperty("Name", CIMDataType.STRING_T, tpStrID, false));
			props.add(new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{
					ProviderConstants.UINT16_TWO
			}, false));
			props.add(new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
					new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false));
			props.add(new CIMProperty("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
			props.add(new CIMProperty("Caption", CIMDataType.STRING_T, tpStrID, false));
			props.add(new CIMProperty("Description", CIMDataType.STRING_T, tpStrID, false));
			// The label is used as ElementName only when it is non-null and non-empty; otherwise
			// ElementName falls back to the PoolID string.
			props.add(new CIMProperty("ElementName", CIMDataType.STRING_T, (null != label && 0 != label.length()) ? label : tpStrID, false));

			// Space Limit Properties
			props.add(new CIMProperty("SpaceLimitDetermination", CIMDataType.UINT16_T, ProviderConstants.UINT16_THREE, false));
			// 4TB
			props.add(new CIMProperty("SpaceLimit", CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf(4398046511104l)), false));

			// The full property set is always built; filterProperties then trims it to propList.
			return new CIMInstance(retOP,props.toArray(new CIMProperty[props.size()])).filterProperties(propList);
		}
		catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * validateVARArgs checks that o holds a ThinPool before o[0] is cast. The key is "<storage
	 * system name>.<pool id>", so the serial number never appears in it.
	 */
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// validate any params being passed in that are needed to calculate the keys of the op, in this case.
		ProviderLibs.validateVARArgs(new Class[]{ThinPool.class}, o, "HITACHI_SnapshotPool");

		ThinPool tp = (ThinPool)o[0];

		try {
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
			// convert SystemName (device serial) to user defined name
			String systemName = device.getStorageSystemName();
			// keyValue = user defined name + pool id
			String keyValue = systemName + "." + tp.getPoolID();
			CIMProperty<?>[] keys = {
					new CIMProperty("InstanceID", CIMDataType.STRING_T, keyValue, true)
			};
			// Scheme, host, port and namespace are copied from op. The class name and resource URI
			// are always the snapshot pool ones, whatever class op names.
			return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
					"HITACHI_SnapshotPool", keys, "http://schemas.elbelio.com/wbem/wsman/1/vsp");
		}
		catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * The part of InstanceID before the separator must equal the device's storage system name,
	 * ignoring case. The tail is parsed as a short pool ID and looked up as a QS pool. For "S1.5"
	 * this compares "S1" and looks up pool 5.
	 */
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try {
			CIMProperty<?> key = op.getKey("InstanceID");
			String value = (String)key.getValue();
			// A null key value, a name mismatch or a missing pool all fall through to the
			// CIM_ERR_NOT_FOUND thrown at the end.
			if(null != value) {
				String strModel = ProviderLibs.getAllButEndString(value, '.');
				if(device.getStorageSystemName().equalsIgnoreCase(strModel)) {
					String strID = ProviderLibs.getEndString(value, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					short poolID = Short.parseShort(strID);
					ThinPool data = ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.QS);
					if (data != null) {
						return generateInstance(op, localOnly, includeClassOrigin, propertyList, data);
					}
				}
			}
		}
		catch(WBEMException we) {
			// NOT_FOUND and FAILED errors pass through unchanged; every other WBEMException ID is
			// rewrapped as CIM_ERR_FAILED.
			if(WBEMException.CIM_ERR_NOT_FOUND == we.getID() ||
					WBEMException.CIM_ERR_FAILED == we.getID()) {
				throw we;
			}
			else {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, we.toString(), null, we);
			}
		}
		catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Synchronized, so concurrent filter changes cannot create two listeners; unregistering works
	 * only with the instance that was registered.
	 */
	private synchronized PoolNickChanged getNicknameListener(){
		if(nickNameListener == null){
			nickNameListener = new PoolNickChanged(this);
		}
		return nickNameListener;
	}

	/**
	 * This override reports zero total managed space for every device.
	 */
	@Override
	public UnsignedInteger64 getTotalManagedSpace(RMIObjectMapping rmiObj)
		throws RemoteException, SANRmiException, WBEMException {
		return ProviderConstants.UINT64_ZED;
	}

	@Override
	public Object invokeMethod(CIMObjectPath pOp, String pMethodName, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
		throws WBEMException {
		Object oRet = null;
		// Method names match ignoring case. extrinsic_getSupportedSizes is inherited and receives
		// no input arguments.
		if ("GetSupportedSizes".equalsIgnoreCase(pMethodName)) {
			oRet = extrinsic_getSupportedSizes(pOp, pOutArgs);
		} else if("GetSupportedSizeRange".equalsIgnoreCase(pMethodName)) {
			// The test is on the path's object (class) name. For a Primordial class, all three
			// sizes are written as zero and the method returns 2 without calling the range logic.
			if (pOp.getObjectName().contains("Primordial")) {
				pOutArgs[0] = new CIMArgument("MinimumVolumeSize", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
				pOutArgs[1] = new CIMArgument("MaximumVolumeSize", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
				pOutArgs[2] = new CIMArgument("VolumeSizeDivisor", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
				oRet = ProviderConstants.UINT32_TWO;
			} else {
				oRet = extrinsic_GetSupportedSizeRange(pOp, pInArgs, pOutArgs);
			}
		}else {
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
				"StoragePool does not know about the method: " + pMethodName);
		}

		return oRet;
	}

	@Override
	public void modifyInstance(CIMInstance modifiedInst, String[] propertyList) throws WBEMException {
		// Exactly one property may be named. A null list makes propName null, and since
		// equalsIgnoreCase(null) is false, the request ends in the "can not modify null" failure.
		if(null == propertyList || 1 == propertyList.length) {
			String propName = null == propertyList ? null : propertyList[0];
			if("ElementName".equalsIgnoreCase(propName)) {
				ThinPool tp = ProviderLibs.getSnapShotPool(modifiedInst.getObjectPath());

				if(tp != null){
					CIMInstance currentInst;
					try {
						// The current instance is filtered to the requested property and becomes
						// the before-image compared with modifiedInst. Non-WBEM failures are
						// wrapped as CIM_ERR_FAILED.
						currentInst = generateInstance(modifiedInst.getObjectPath(), false, false, propertyList, tp);
					}
					catch(Throwable t) {
						if(t instanceof WBEMException) {
							throw (WBEMException)t;
						}
						else {
							throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error generating instance for modification", null, t);
						}
					}
					// The requesting user and host come from the auth service. The two class names
					// are passed on to modifyElementName for the job-element associations it uses.
					ProviderLibs.modifyElementName(currentInst, modifiedInst, tp, HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
							"CIM_AffectedJobElement", "HITACHI_StorageCSOwningJobElement");
				} else {
					throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, modifiedInst.getObjectPath().toString());
				}
			}
			else {
				throw GenericOperationErrors.getOtherFailureException(modifiedInst.getObjectPath(), "can not modify " + propName, "ModifyInstance", "ModifyInstance");
			}
		}
		else {
			throw GenericOperationErrors.getOtherFailureException(modifiedInst.getObjectPath(), "Can only modify ElementName", "ModifyInstance", "ModifyInstance");
		}
	}


	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		// The listen state is captured first, so callbacks are registered or unregistered only
		// when the combined state actually changes.
		boolean oldListenState = isListening();

		// Each of the three queries must match its string exactly, ignoring case, and toggles one
		// flag. Any other query changes no flag and so triggers no registration change.
		if("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(query)) {
			if(startListening) {
				setListen4InstAdd(true);
			}
			else {
				setListen4InstAdd(false);
			}
		}
		else if("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(query)) {
			if(startListening) {
				setListen4InstDel(true);
			}
			else {
				setListen4InstDel(false);
			}
		}
		else if("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace".equalsIgnoreCase(query)) {
			if(startListening) {
				setListen4InstMod(true);
			}
			else {
				setListen4InstMod(false);
			}
		}

		// Off to on registers the pool callback and the nickname listener together. On to off
		// unregisters both, so repeated subscriptions never register twice.
		if(!oldListenState && isListening()) {
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.THINPOOL, this, null);
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.NICKNAME, getNicknameListener(), null);
		}
		else if(oldListenState && !isListening()) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.THINPOOL, this, null);
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.NICKNAME, getNicknameListener(), null);
		}
	}
}
