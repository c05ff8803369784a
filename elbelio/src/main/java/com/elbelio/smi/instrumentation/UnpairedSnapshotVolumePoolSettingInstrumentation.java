/*
 * Publishes one HITACHI_UnpairedSnapshotVolumePoolSetting instance per managed storage system,
 * with a fixed set of setting properties and an InstanceID key derived from the storage system
 * name. enumerate lists devices and emits references, paths or instances. getInstance resolves one
 * device from the requested path and checks its key before building the instance. Both rely on
 * generateObjectPath and createInstanceID producing the same ID for a device, and generateInstance
 * takes its key from generateObjectPath.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

public class UnpairedSnapshotVolumePoolSettingInstrumentation extends BaseInstrumentation {

	/**
	 * A missing InstanceID key, or one that differs from createInstanceID(device), yields
	 * CIM_ERR_NOT_FOUND. CIM errors pass through as thrown, and any other failure becomes
	 * CIM_ERR_FAILED with the original as the cause.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {

		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
				op, "InstanceID");
		CIMInstance retCI = null;

		try {
			String instID = null != op.getKey("InstanceID") ? (String) op
					.getKey("InstanceID").getValue()
					: null;

			if (null == instID || !instID.equals(this.createInstanceID(device))) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op
						.toString());
			}
			retCI = this.generateInstance(op, localOnly, includeClassOrigin,
					propertyList, device.getRMIObject());
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}

		return retCI;
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

		try {
			// The device lookup sits inside the try, so a failure here is also recorded on iter
			// and closes it before propagating.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
					"InstanceID", ".", 2, expectedValues, "InstanceID", ".", 1);

			// With refInfo set, each path is added as a reference; otherwise isObjectPath chooses
			// between bare paths and full instances.
			for (RMIObjectMapping device : devices) {
				// setup data remembering the case where this is a reference
				// enumeration that should return the object path instead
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
			// Closing iter on failure makes the finally block skip done(), so done() runs only
			// after every device was added.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			if (iter != null && !iter.isClosed()) {
				iter.done();
			}
		}

	}

	/**
	 * All values are constants apart from the key. Stripe lengths, parity layout, CUImage,
	 * SubsystemID and EmulatedDevice are left null, and each Max, Min and Goal triple shares one
	 * constant.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... args)
			throws Exception {
		CIMObjectPath retOP = this.generateObjectPath(op, args);

		CIMProperty<?>[] keys = retOP.getKeys();

		
		CIMProperty<?>[] props = { 
				keys[0],
				new CIMProperty<UnsignedInteger16>("DataOrganization", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty<String>("CUImage", CIMDataType.STRING_T, null, false),
				new CIMProperty<String>("SubsystemID", CIMDataType.STRING_T, null, false),
				new CIMProperty<String>("EmulatedDevice", CIMDataType.STRING_T, null, false),
				new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMax",  CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyGoal", CIMDataType.UINT16_T,  ProviderConstants.UINT16_ONE, false), 
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false), 
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMin",  CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false), 
				new CIMProperty<UnsignedInteger16>("PackageRedundancyGoal",  CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false), 
				new CIMProperty<UnsignedInteger8>("DeltaReservationMax", CIMDataType.UINT8_T,  ProviderConstants.UINT8_100, false), 
				new CIMProperty<UnsignedInteger8>("DeltaReservationMin",CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false), 
				new CIMProperty<UnsignedInteger8>("DeltaReservationGoal", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false), 
				new CIMProperty<UnsignedInteger16>("ChangeableType", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false), 
				new CIMProperty<UnsignedInteger16>("ExtentStripeLength", CIMDataType.UINT16_T,null,false), 
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMax",CIMDataType.UINT16_T,null,false), 
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMin",CIMDataType.UINT16_T,null,false), 
				new CIMProperty<UnsignedInteger16>("ParityLayout", CIMDataType.UINT16_T,null,false), 
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "UNKNOWN", false), 
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, "UNKNOWN", false), 
				new CIMProperty<String>("Description", CIMDataType.STRING_T, "UNKNOWN", false), 
				new CIMProperty<UnsignedInteger16>("ExtentType", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false) 
				}; 

		// The array is cast to a raw CIMProperty[] for the constructor, then narrowed to propList.
		return new CIMInstance(retOP, (CIMProperty[]) props)
				.filterProperties(propList);
	}

	/**
	 * The class name is a local constant repeated in createInstanceID, and both copies must stay
	 * equal. args[0] must be an RMIObjectCache, which validateVARArgs checks before the cast.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
			throws Exception {
		
		final String UPSVPS_CCN_NAME = "HITACHI_UnpairedSnapshotVolumePoolSetting";
		ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class },
				args, UPSVPS_CCN_NAME);
		RMIObjectCache rmiObj = (RMIObjectCache) args[0];
		String instID = this.createInstanceID(rmiObj.getSMISMappingContainer());

		CIMProperty<?>[] keys = new CIMProperty<?>[] { new CIMProperty<String>(
				"InstanceID", CIMDataType.STRING_T, instID, true) };

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op
				.getNamespace(), UPSVPS_CCN_NAME, keys, op
				.getXmlSchemaName());
	}

	/**
	 * The prefix-stripped class name is followed directly by the storage system name with no
	 * separator, so system "S1" gives "UnpairedSnapshotVolumePoolSettingS1".
	 */
	private String createInstanceID(RMIObjectMapping device) throws Exception {
		final String UPSVPS_CCN_NAME = "HITACHI_UnpairedSnapshotVolumePoolSetting";
		StringBuilder ret = new StringBuilder(UPSVPS_CCN_NAME
				.substring("HITACHI_".length()));
		ret.append(device.getStorageSystemName());
		return ret.toString();

	}


}
