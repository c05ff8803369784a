/*
 * Publishes one capabilities instance for the primordial pool of each managed storage system. Its
 * InstanceID key is the system name, the separator character and the literal "Primordial".
 * enumerate gets the devices that match expectedValues from ProviderLibs and, for each one, gives
 * the iterator a reference, an object path or a full instance. generateInstance always builds its
 * key through generateObjectPath, so a path and an instance for the same device carry the same
 * InstanceID. getInstance splits an incoming InstanceID into a system-name part and an end part,
 * and builds the instance only when both parts match the resolved device.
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
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesOfPrimordialPoolInstrumentation extends BaseInstrumentation {

	public StorageConfigurationCapabilitiesOfPrimordialPoolInstrumentation(){
		super();
	}


	/**
	 * When refInfo is set, only references are added, even if isObjectPath is also true. A
	 * WBEMException is rethrown as it is. Any other Throwable is wrapped as CIM_ERR_FAILED with
	 * its toString as the message. In both cases the exception is stored on the iterator and the
	 * iterator is closed before the throw, so a reader sees the failure.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException{
		try{
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);
			for(RMIObjectMapping device : devices){
				if(null != refInfo){
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				} else if (isObjectPath){
					CIMObjectPath objPath = generateObjectPath(op, device.getRMIObject());
					iter.add(objPath);
				} else {
					CIMInstance inst = generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
					iter.add(inst);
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

		// This line is reached only after the loop succeeds. An empty device list still marks the
		// iterator done, with no elements. The isClosed check skips done if the iterator was
		// closed during the loop.
		if(null != iter && !iter.isClosed()){
			iter.done();
		}
	}

	/**
	 * args must hold a single RMIObjectCache, which generateObjectPath checks. keys[0] is the only
	 * key, InstanceID. The three display strings are the class name with everything up to and
	 * including the first underscore removed, which gives
	 * "StorageConfigurationCapabilitiesOfPrimordialPool". localOnly and includeClassOrigin are not
	 * read here. Only filterProperties narrows the fixed property set, to propList.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... args) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, args);
		CIMProperty<?>[] keys = retOP.getKeys();

		String name = "HITACHI_StorageConfigurationCapabilitiesOfPrimordialPool".substring("HITACHI_".length());
		CIMProperty<?>[] props = {
				keys[0],
				new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
				new CIMProperty<UnsignedInteger16[]>("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, SYNC_ASYNC_ACTIONS, false),
				new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
				new CIMProperty<UnsignedInteger16[]>("SupportedStoragePoolFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_THREE }, false),
				new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false)

		};

		return (new CIMInstance(retOP, props)).filterProperties(propList);
	}

	/**
	 * Example: a system named "SYS1" gets the InstanceID "SYS1", then the separator character,
	 * then "Primordial". The scheme, host, port, namespace and XML schema name are copied from op;
	 * only the class name and the keys are replaced.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		ProviderLibs.validateVARArgs(new Class<?>[] {RMIObjectCache.class}, args, "HITACHI_StorageConfigurationCapabilitiesOfPrimordialPool");

		RMIObjectCache rmiObj = (RMIObjectCache)args[0];
		RMIObjectMapping device = rmiObj.getSMISMappingContainer();

		StringBuffer instID = new StringBuffer(device.getStorageSystemName());
		instID.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		instID.append("Primordial");

		CIMProperty<?>[] keys = {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID.toString(), true)
		};

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageConfigurationCapabilitiesOfPrimordialPool", keys, op.getXmlSchemaName());
	}

	/**
	 * The device is resolved from the InstanceID in the path. The key is then compared in two
	 * parts, and each comparison ignores case. A missing key, the name of another system, or any
	 * end part other than "Primordial" all reach CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try{
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
			String instID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() : null;

			if(null != instID){
				String systemName = ProviderLibs.getAllButEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);

				if(device.getStorageSystemName().equalsIgnoreCase(systemName)){
					String last = ProviderLibs.getEndString(instID);
					if(last.equalsIgnoreCase("Primordial")){
						// The returned key is rebuilt from the device, so it carries the device's
						// own spelling even if the request used different letter case.
						return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
					}
				}
			}
		}catch(WBEMException we){
			throw we;
		}catch(Throwable th){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	//values reported in the SupportedAsynchronousActions array
	private static final UnsignedInteger16[] SYNC_ASYNC_ACTIONS = new UnsignedInteger16[] {
		ProviderConstants.UINT16_TWO
	};

	private static final String KEYVAL = "Primordial";

}
