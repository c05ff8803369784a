/*
 * Publishes one thin-provisioning-pool capabilities instance for each managed storage system. Its
 * InstanceID is made by createInstanceID from the system name, the separator and
 * "ThinProvisioningPool". The same helper produces keys for enumeration and checks keys in
 * getInstance, so the two agree character for character. Unlike its sibling classes, it reports a
 * non-empty element type and element feature, and its SupportedAsynchronousActions list is
 * SYNC_ASYNC_ACTIONS with four entries.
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

public class StorageConfigurationCapabilitiesOfThinProvisioningPoolInstrumentation extends BaseInstrumentation {

	/**
	 * Example: system "SYS1" gives "SYS1", then the separator character, then
	 * "ThinProvisioningPool".
	 */
	private String createInstanceID(RMIObjectCache rmiObj) throws Exception{
		StringBuilder sb = new StringBuilder(rmiObj.getSMISMappingContainer().getStorageSystemName());
		sb.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		sb.append("ThinProvisioningPool");
		return sb.toString();
	}
	/**
	 * refInfo takes priority over isObjectPath. Any failure is stored on the iterator and the
	 * iterator is closed before the exception leaves. A non-WBEM Throwable becomes CIM_ERR_FAILED.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException{
		try{
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {"InstanceID", "SystemName"});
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

		// Called after every successful loop, even one with no devices, so the consumer learns
		// that the result is complete.
		if(null != iter){
			iter.done();
		}
	}

	public StorageConfigurationCapabilitiesOfThinProvisioningPoolInstrumentation(){
		super();
	}

	/**
	 * keys[0] is the InstanceID from generateObjectPath. The display strings drop everything up to
	 * and including the first underscore in the class name. The reserve settings are fixed: the
	 * client cannot set them (false), and the default is zero.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... args) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, args);
		CIMProperty<?> keys[] = retOP.getKeys();
		String nameVal = "HITACHI_StorageConfigurationCapabilitiesOfThinProvisioningPool".substring("HITACHI_".length());
		CIMProperty<?>[] props = {
				keys[0],
				new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_FIVE }, false),
				new CIMProperty<Boolean>("ThinProvisionedClientSettableReserve", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
				new CIMProperty<UnsignedInteger64>("ThinProvisionedDefaultReserve", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
				new CIMProperty<UnsignedInteger16[]>("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, SYNC_ASYNC_ACTIONS, false),
				new CIMProperty<UnsignedInteger16[]>("SupportedStoragePoolFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_THREE, ProviderConstants.UINT16_SIX }, false),
				new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_THREE }, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, nameVal, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, nameVal, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, nameVal, false)
		};
		return (new CIMInstance(retOP, props)).filterProperties(propList);
	}

	/**
	 * args must hold exactly one RMIObjectCache. Everything in the path except the class name and
	 * the key comes from op.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		ProviderLibs.validateVARArgs(new Class<?>[] {RMIObjectCache.class}, args, "HITACHI_StorageConfigurationCapabilitiesOfThinProvisioningPool");
		RMIObjectCache rmiObj = (RMIObjectCache)args[0];
		String instID = createInstanceID(rmiObj);
		CIMProperty<?>[] keys = {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true)
			};
			return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageConfigurationCapabilitiesOfThinProvisioningPool", keys, op.getXmlSchemaName());
	}

	/**
	 * The device is resolved outside the try, so its exceptions are not wrapped. A missing key
	 * skips the comparison and falls through to NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try{
			String instID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() : null;
			if(null != instID){
				// The expected key is regenerated from the device and compared with case-sensitive
				// equals, the same way generateObjectPath would build it.
				String idVal = createInstanceID(device.getRMIObject());
				if(instID.equals(idVal)){
					return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
				}
			}
		}catch(WBEMException we){
			throw we;
		}catch(Throwable th){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// This message names the requested path, so a caller can tell which key failed to match.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Could not find instance matching : " + op);
	}

	/**
	 * This private constant belongs only to this class. The primordial-pool class has its own
	 * constant with the same name and a different list.
	 */
	private static final UnsignedInteger16[] SYNC_ASYNC_ACTIONS = new UnsignedInteger16[] {
		ProviderConstants.UINT16_THREE,
		ProviderConstants.UINT16_FOUR, 
		ProviderConstants.UINT16_FIVE, 
		ProviderConstants.UINT16_SIX 
	};
	
}
