/*
 * Publishes one HITACHI_UnpairedSnapshotVolumePool instance per managed storage system. Each
 * device found by ProviderLibs.getManagedDevices becomes an object path keyed only by InstanceID
 * and, when requested, an instance with fixed pool properties. enumerate and getInstance both
 * depend on createInstanceID, which derives the key from the device's storage system name, so the
 * key built for listing is the same one getInstance later compares against. generateInstance calls
 * generateObjectPath first and reuses its key property. extrinsic_GetSupportedSizeRange answers
 * the size-range query with three output arguments and a zero return code.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class UnpairedSnapshotVolumePoolInstrumentation extends
		StoragePoolInstrumentation {

	/**
	 * Class name used for every object path; with the prefix "HITACHI_" stripped, it also supplies
	 * the pool's name properties.
	 */
	private static String CCN_NAME = "HITACHI_UnpairedSnapshotVolumePool";
	private static final String VOLUMEDIVISORSIZE_VAL = "1048576";
	

	/**
	 * Fills iter in one of three modes. When refInfo is set, each device's object path is recorded
	 * as a reference. Otherwise isObjectPath selects paths alone, and if neither applies, full
	 * instances filtered by propertyList are added. The filter query arguments and continueOnError
	 * are not consulted.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

		// The device list comes from op's InstanceID key, expectedValues and the SystemName and
		// InstanceID property names. The call sits outside the try, so its failures reach the
		// caller without being recorded on iter.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
				"InstanceID", expectedValues, new String[] { "SystemName",
						"InstanceID" });

		try {
			for (RMIObjectMapping device : devices) {
				if (null != refInfo) {
					refInfo.addReference(iter,
							generateObjectPath(op, device.getRMIObject()));
				} else if (isObjectPath) {
					iter.add(generateObjectPath(op, device.getRMIObject()));
				} else {
					iter.add(generateInstance(op, localOnly,
							includeClassOrigin, propertyList,
							device.getRMIObject()));
				}
			}
		} catch (WBEMException we) {
			// On a CIM error the iterator carries the exception and is closed before the error is
			// rethrown, so the finally block sees it closed and skips done().
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other failure is wrapped as CIM_ERR_FAILED, with its toString as the message and
			// the original kept as the cause.
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {

			// done() is reached only when the loop completed, because both failure paths close
			// iter first.
			if (iter != null && !iter.isClosed()) {
				iter.done();
			}
		}

	}

	/**
	 * Reports the size range as MinimumVolumeSize, MaximumVolumeSize and VolumeSizeDivisor in
	 * pOutArgs slots 0, 1 and 2, so the caller must supply an array of at least three. The return
	 * value is always zero, even when input validation fails.
	 */
	@Override
	protected UnsignedInteger32 extrinsic_GetSupportedSizeRange(
			CIMObjectPath pOp, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
	throws WBEMException {

		UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
		UnsignedInteger64 volumeSizeDivisor = new UnsignedInteger64(VOLUMEDIVISORSIZE_VAL);
		UnsignedInteger64 minVolSize = ProviderConstants.UINT64_ZED;
		UnsignedInteger64 maxVolSize = ProviderConstants.UINT64_ZED;
		CIMObjectPath goal = null;
		UnsignedInteger16 elementType = null;

		// validation of input parameters for correctness
		for (CIMArgument<?> arg : pInArgs) {
			// Argument names match case-insensitively. A value of the wrong type makes the cast
			// throw a ClassCastException, which this method does not catch.
			if (arg.getName().equalsIgnoreCase("Goal"))
				goal = (CIMObjectPath) arg.getValue();
			else if (arg.getName().equalsIgnoreCase("ElementType")) {
				elementType = (UnsignedInteger16) arg.getValue();
			}
		}

		// A missing ElementType, or one other than 3, is only logged at SEVERE; the call still
		// returns normally and reports zero sizes instead of throwing.
		if (elementType == null) {
			String msg = "ElementType can not be null";
			mLogger.severe(msg);
			minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
		} else if (3 != elementType.intValue()) {
			String msg = "ElementType must have a value of 3, passed in"
					+ elementType;
			mLogger.severe(msg);
			minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
		}

		// validate the goal.
		if (maxVolSize.longValue() != 0L) {
			if (goal != null) {
				ThinPool tp = ProviderLibs.getSnapShotPool(pOp);

				if (tp == null
						|| !ProviderLibs.checkSettingGoal(goal, tp, this.mHandle))
					minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
				goal = null;
			}
		}

		// The divisor written to slot 2 is always VOLUMEDIVISORSIZE_VAL, whatever the validation
		// above decided.
		pOutArgs[0] = new CIMArgument<UnsignedInteger64>("MinimumVolumeSize",
				CIMDataType.UINT64_T, minVolSize);
		pOutArgs[1] = new CIMArgument<UnsignedInteger64>("MaximumVolumeSize",
				CIMDataType.UINT64_T, maxVolSize);
		pOutArgs[2] = new CIMArgument<UnsignedInteger64>("VolumeSizeDivisor",
				CIMDataType.UINT64_T, volumeSizeDivisor);

		return ret;
	}

	/**
	 * Builds the instance from the RMIObjectCache in args by way of generateObjectPath, so args
	 * must pass the same validation. Every property except the key is a constant and is not read
	 * from the device.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... args)
	throws Exception {

		CIMObjectPath retOP = this.generateObjectPath(op, args);

		// Stripping the prefix leaves theName as "UnpairedSnapshotVolumePool", which fills PoolID,
		// Name, Caption, Description and ElementName alike.
		String theName = CCN_NAME.substring("HITACHI_".length());

		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		CIMProperty<?>[] keys = retOP.getKeys();
		// The single InstanceID key from retOP is reused, so the instance and its path carry the
		// same key.
		props.add(keys[0]);
		props
				.add(new CIMProperty<UnsignedInteger16>("Usage",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_FOUR,
						false));
		props.add(new CIMProperty<String>("Label", CIMDataType.STRING_T, null,
				false));

		props.add(new CIMProperty<String>("PoolID", CIMDataType.STRING_T,
				theName, false));
		props.add(new CIMProperty<Boolean>("Primordial",
				CIMDataType.BOOLEAN_T, Boolean.valueOf(false), false));
		props.add(new CIMProperty<UnsignedInteger64>("TotalManagedSpace",
				CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		props.add(new CIMProperty<UnsignedInteger64>("RemainingManagedSpace",
				CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T,
				theName, false));

		props
				.add(new CIMProperty<UnsignedInteger16[]>(
						"OperationalStatus",
						CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[] { new UnsignedInteger16(
								ProviderConstants.OP_STATUS_INDEX.OK
										.getStatusValue()) }, false));

		// StatusDescriptions holds one entry that matches the single OK entry in
		// OperationalStatus, keeping both arrays the same length.
		props.add(new CIMProperty<String[]>("StatusDescriptions",
				CIMDataType.STRING_ARRAY_T, new String[] { ProviderConstants
						.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) },
				false));

		props.add(new CIMProperty<UnsignedInteger16>("HealthState",
				CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T,
				theName, false));
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T,
				theName, false));
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
				theName, false));

		props.add(new CIMProperty<UnsignedInteger16>("SpaceLimitDetermination",
				CIMDataType.UINT16_T, ProviderConstants.UINT16_THREE, false));
		props.add(new CIMProperty<UnsignedInteger64>("SpaceLimit",
				CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf(4398046511104l)), false));

		// The full property set is built first, then narrowed to propList by filterProperties.
		return new CIMInstance(retOP, props
				.toArray(new CIMProperty[props.size()]))
				.filterProperties(propList);
	}

	/**
	 * Requires args[0] to be an RMIObjectCache, which validateVARArgs checks before the cast.
	 * Scheme, host, port, namespace and schema name are copied from op, while the class name is
	 * replaced by CCN_NAME.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
			throws Exception {

		ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class },
				args, CCN_NAME);
		RMIObjectCache rmiObj = (RMIObjectCache) args[0];
		String instID = this.createInstanceID(rmiObj.getSMISMappingContainer());

		CIMProperty<?>[] keys = new CIMProperty<?>[] { new CIMProperty<String>(
				"InstanceID", CIMDataType.STRING_T, instID, true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(), CCN_NAME, keys, op.getXmlSchemaName());

	}

	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		// Not listening to any indications

	}

	/**
	 * Resolves the device from op, then returns an instance only when op's InstanceID equals the
	 * ID that createInstanceID rebuilds for that device. A missing key or a mismatch gives
	 * CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {

		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
				op, "InstanceID");
		CIMInstance retCI = null;

		try {

			CIMProperty<?> key = op.getKey("InstanceID");

			if (null != key) {
				String value = (String) key.getValue();
				if (null != value
						&& value.compareTo(this.createInstanceID(device)) == 0) {
					retCI = generateInstance(op, localOnly, includeClassOrigin,
							propertyList, device.getRMIObject());
				} else {
					throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op
							.toString());
				}
			} else {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op
						.toString());
			}

		} catch (WBEMException we) {
			// NOT_FOUND and FAILED pass through unchanged; any other CIM error code is rewrapped
			// as CIM_ERR_FAILED with the original as the cause.
			if (WBEMException.CIM_ERR_NOT_FOUND == we.getID()
					|| WBEMException.CIM_ERR_FAILED == we.getID()) {
				throw we;
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, we
					.toString(), null, we);
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}
		return retCI;
	}

	/**
	 * Joins the storage system name, ProviderConstants.ID_SEPERATOR_AS_CHAR and the literal pool
	 * name. System "S1" therefore gives "S1", then the separator, then
	 * "UnpairedSnapshotVolumePool".
	 */
	private String createInstanceID(RMIObjectMapping device) throws Exception {
		StringBuilder ret = new StringBuilder(device.getStorageSystemName());
		ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		ret.append("UnpairedSnapshotVolumePool");

		return ret.toString();

	}

}
