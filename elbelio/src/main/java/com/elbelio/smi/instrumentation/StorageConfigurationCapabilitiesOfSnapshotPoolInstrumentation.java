/*
 * Publishes one snapshot-pool capabilities instance for each managed storage system. Its
 * InstanceID is made by createInstanceID from the system name, the separator and "SnapshotPool".
 * generateObjectPath and getInstance both use that helper, so lookups compare against exactly the
 * string that enumeration hands out. enumerate passes getManagedDevices an extra list of property
 * names, "SystemName" and "InstanceID", and then, like the other methods, sends each device to the
 * iterator as a reference, a path or an instance. getInstance needs an exact, case-sensitive match
 * of the whole key.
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
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesOfSnapshotPoolInstrumentation extends BaseInstrumentation {

	public StorageConfigurationCapabilitiesOfSnapshotPoolInstrumentation(){
		super();
	}

	/**
	 * Example: for system "SYS1" this returns "SYS1", then the separator character, then
	 * "SnapshotPool". Any exception from the mapping lookup passes to the caller.
	 */
	private String createInstanceID(RMIObjectCache rmiObj) throws Exception {
		StringBuilder ret = new StringBuilder(rmiObj.getSMISMappingContainer().getStorageSystemName());
		ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		ret.append("SnapshotPool");

		return ret.toString();
	}

	/**
	 * refInfo takes priority over isObjectPath. On failure, the exception is stored on the
	 * iterator and the iterator is closed before the rethrow. A non-WBEM Throwable is wrapped
	 * first as CIM_ERR_FAILED.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException{
		try{
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {"SystemName", "InstanceID"});
			for(RMIObjectMapping device : devices){
				if(null != refInfo){
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				} else if(isObjectPath){
					iter.add(generateObjectPath(op, device.getRMIObject()));
				} else{
					iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject()));
				}
			}
		}catch (WBEMException we){
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}catch (Throwable th){
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

		// On success, done is called whenever the iterator is non-null, including when no devices
		// matched.
		if(null != iter){
			iter.done();
		}
	}

	/**
	 * Three of the action and element-type arrays share EMPTY_UINT16_ARRAY. The reserve settings
	 * are fixed: the client cannot set them (false), and the default is zero. filterProperties
	 * then trims the result to propList.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... args) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, args);
		CIMProperty<?>[] keys = retOP.getKeys();

		String nameVal = "HITACHI_StorageConfigurationCapabilitiesOfSnapshotPool".substring("HITACHI_".length());
		CIMProperty<?>[] props = {
				keys[0],
				new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementTypes", CIMDataType.UINT16_ARRAY_T, EMPTY_UINT16_ARRAY, false),
				new CIMProperty<Boolean>("ThinProvisionedClientSettableReserve", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
				new CIMProperty<UnsignedInteger64>("ThinProvisionedDefaultReserve", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T, EMPTY_UINT16_ARRAY, false),
				new CIMProperty<UnsignedInteger16[]>("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, EMPTY_UINT16_ARRAY, false),
				new CIMProperty<UnsignedInteger16[]>("SupportedStoragePoolFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_THREE }, false),
				new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
				new CIMProperty<UnsignedInteger16[]>("SupportedCopyTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_FOUR }, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, nameVal, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, nameVal, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, nameVal, false)
		};

		return (new CIMInstance(retOP, props)).filterProperties(propList);
	}

	/**
	 * validateVARArgs checks that args matches the expected single RMIObjectCache before args[0]
	 * is cast.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		ProviderLibs.validateVARArgs(new Class<?>[] {RMIObjectCache.class}, args, "HITACHI_StorageConfigurationCapabilitiesOfSnapshotPool");

		RMIObjectCache rmiObj = (RMIObjectCache)args[0];

		String instID = createInstanceID(rmiObj);

		CIMProperty<?>[] keys = {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true)
		};

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageConfigurationCapabilitiesOfSnapshotPool", keys, op.getXmlSchemaName());
	}

	/**
	 * The device lookup runs before the try, so any exception it throws leaves without the
	 * CIM_ERR_FAILED wrapping.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try{
			String instID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() : null;

			// This NOT_FOUND is thrown inside the try, and the first catch rethrows it unchanged.
			if(null == instID){
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}

			// String.equals is case-sensitive, so "sys1" with the separator and "SnapshotPool"
			// does not match a system named "SYS1".
			if(instID.equals(createInstanceID(device.getRMIObject()))){
				return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
			}
		}catch(WBEMException we){
			throw we;
		}catch(Throwable th){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * One shared zero-length array serves several properties. It has no elements, so no holder can
	 * change what another one sees.
	 */
	private static final UnsignedInteger16[] EMPTY_UINT16_ARRAY = new UnsignedInteger16[0];

}
