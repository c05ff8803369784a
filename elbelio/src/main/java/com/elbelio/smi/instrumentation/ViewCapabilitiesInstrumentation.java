/*
 * Publishes one HITACHI_ViewCapabilities instance per managed storage system, listing three
 * supported view names, with an InstanceID key equal to the storage system name itself. enumerate
 * builds a full instance for every device and takes the object path from it, even when only paths
 * or references are wanted. getInstance checks the requested key against the device's system name
 * before generating.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ViewCapabilitiesInstrumentation extends BaseInstrumentation {

	private static final String VIEW_CAPABILITIES = "ViewCapabilities";
	private final static String[] SUPPORTED_VIEWS = {"VolumeView","DiskDriveView","MaskingMappingView"};

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

		try {
			// Devices are chosen from op's InstanceID key and expectedValues, with SystemName and
			// InstanceID passed as the property names. An empty result adds nothing and still
			// reaches done().
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[]{"SystemName", "InstanceID"});

			for(RMIObjectMapping device : devices) {
				// The instance is generated before the mode is checked, so a failure in
				// generateInstance aborts enumeration even for path-only or reference requests.
				CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());

				//setup data remembering the case where this is a reference enumeration that should return the object path instead
				if(null != refInfo) {
					refInfo.addReference(iter, ci.getObjectPath());
				} else if(isObjectPath){
					iter.add(ci.getObjectPath());
				} else {
					iter.add(ci);
				}
			}

		} catch(WBEMException we) {
			// Both catches close iter and rethrow, so the done() call after the try runs only when
			// every device was added.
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

		if(null != iter) {
			iter.done();
		}
	}

	/**
	 * Every failure, including a WBEMException from generateObjectPath, is rethrown as
	 * CIM_ERR_FAILED with the original as the cause.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, Object... args) throws WBEMException {

		try {
			CIMObjectPath retOP = this.generateObjectPath(op, args);
			CIMProperty<?>[] keys = retOP.getKeys();
			
			CIMProperty<?>[] props = {
					keys[0], 
					new CIMProperty<String[]>("SupportedViews", CIMDataType.STRING_ARRAY_T, SUPPORTED_VIEWS, false),
					new CIMProperty<String>("Caption", CIMDataType.STRING_T, VIEW_CAPABILITIES, false),
					new CIMProperty<String>("Description", CIMDataType.STRING_T, VIEW_CAPABILITIES, false),
					new CIMProperty<String>("ElementName", CIMDataType.STRING_T, VIEW_CAPABILITIES, false) 
			};
			return new CIMInstance(retOP, (CIMProperty[])props).filterProperties(propertyList);

		} catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

	}

	/**
	 * The key is the bare storage system name with no prefix, so system "S1" gives InstanceID
	 * "S1".
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws WBEMException {

		ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class}, args, VIEW_CAPABILITIES);
		RMIObjectCache rmiObj = (RMIObjectCache)args[0];

		String name = null;
		try {
			name = rmiObj.getSMISMappingContainer().getStorageSystemName();
		} catch(Exception e) {
			// the system name is required for the key
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}

		CIMProperty<?>[] keys = new CIMProperty<?>[] { 
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, name, true), 
		};

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), 
				"HITACHI_ViewCapabilities", 
				keys, op.getXmlSchemaName());

	}

	/**
	 * Compares op's InstanceID with the device's storage system name directly, matching the key
	 * that generateObjectPath builds. A missing key or a mismatch gives CIM_ERR_NOT_FOUND, which
	 * passes through the WBEMException catch unchanged.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException {

		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		CIMInstance retCI = null;

		try {
			String instID = device.getStorageSystemName();

			CIMProperty<?> cpInstID = op.getKey("InstanceID");		
			String nameVal = (null != cpInstID ? (String)cpInstID.getValue() : null);

			if(null == nameVal || !nameVal.equals(instID)) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, null != op ? op.toString() : null);
			}
			retCI = generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());

		} catch(WBEMException we) {
			throw we;
		} catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		} 

		return retCI;
	}
}
