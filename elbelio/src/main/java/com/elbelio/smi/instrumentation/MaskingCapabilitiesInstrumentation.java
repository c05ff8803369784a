/*
 * Reports the masking capabilities of each managed storage device as one
 * HITACHI_MaskingCapabilities instance whose only key, InstanceID, is the device's storage system
 * name. generateObjectPath builds that key from the device's RMIObjectCache, and generateInstance
 * adds a fixed set of capability values to it. enumerate and getInstance select devices and call
 * these two. When enumerate is given a ReferenceInfo, it hands paths to it instead of adding them
 * to the iterator.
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

/**
 * Keeps no per-instance state; every property value except InstanceID is a constant.
 */
public class MaskingCapabilitiesInstrumentation extends BaseInstrumentation {

	/**
	 * Shared text for ElementName, Caption and Description.
	 */
	private static final String MASKING_CAP = "MaskingCapabilities"; 

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

		try {
			
			// Devices are looked up using the request path's InstanceID key and the expectedValues
			// supplied by a referencing association.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,"InstanceID", expectedValues);
			for (RMIObjectMapping device : devices) {
				// With a ReferenceInfo the caller is an association walk, so only the path is
				// passed on; localOnly, isObjectPath and propertyList are not used in that case.
				if (null != refInfo) { 
					refInfo.addReference(iter,
							generateObjectPath(op, device.getRMIObject()));
				} else {
					if (isObjectPath) {
						iter.add(generateObjectPath(op, device.getRMIObject()));
					} else {
						iter.add(generateInstance(op, localOnly,
								includeClassOrigin, propertyList,
								device.getRMIObject()));
					}
				}
			}

			// An iterator that is already closed is not finished again.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Non-WBEM failures are wrapped as CIM_ERR_FAILED with the original as cause, recorded
			// on the iterator, and the iterator is closed.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... args)
			throws Exception {

		// keys[0] is the InstanceID key built by generateObjectPath and becomes the first
		// property.
		CIMObjectPath retOP = generateObjectPath(op, args);
		CIMProperty<?>[] keys = retOP.getKeys();

		UnsignedInteger16[] cvValidHWTypes = {ProviderConstants.UINT16_TWO}; 

		// Every property after the key has the same value for every device.
		CIMProperty<?>[] retProps = { keys[0], 
				new CIMProperty("ValidHardwareIdTypes", CIMDataType.UINT16_ARRAY_T, cvValidHWTypes, false),
				new CIMProperty("PortsPerView", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false), 
				new CIMProperty("ClientSelectableDeviceNumbers", CIMDataType.BOOLEAN_T, Boolean.TRUE, false), 
				new CIMProperty("AttachDeviceSupported", CIMDataType.BOOLEAN_T, Boolean.TRUE, false), 
				new CIMProperty("OneHardwareIDPerView", CIMDataType.BOOLEAN_T, Boolean.FALSE, false), 
				new CIMProperty("UniqueUnitNumbersPerPort", CIMDataType.BOOLEAN_T, Boolean.FALSE, false), 
				new CIMProperty("PrivilegeDeniedSupported", CIMDataType.BOOLEAN_T, Boolean.FALSE, false), 
				new CIMProperty("ProtocolControllerRequiresAuthorizedIdentity", CIMDataType.BOOLEAN_T, Boolean.FALSE, false), 
				new CIMProperty("ProtocolControllerSupportsCollections", CIMDataType.BOOLEAN_T, Boolean.FALSE, false), 
				new CIMProperty("ExposePathsSupported", CIMDataType.BOOLEAN_T, Boolean.TRUE, false), 
				new CIMProperty("CreateProtocolControllerSupported", CIMDataType.BOOLEAN_T, Boolean.FALSE, false), 
				new CIMProperty("MaximumMapCount", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false), 
				new CIMProperty("SPCAllowsNoLUs", CIMDataType.BOOLEAN_T, Boolean.TRUE, false), 
				new CIMProperty("SPCAllowsNoTargets", CIMDataType.BOOLEAN_T, Boolean.FALSE, false), 
				new CIMProperty("SPCAllowsNoInitiators", CIMDataType.BOOLEAN_T, Boolean.TRUE, false), 
				new CIMProperty("SPCSupportsDefaultViews", CIMDataType.BOOLEAN_T, Boolean.FALSE, false), 
				new CIMProperty("ElementName", CIMDataType.STRING_T, MASKING_CAP, false), 
				new CIMProperty("Caption", CIMDataType.STRING_T, MASKING_CAP, false), 
				new CIMProperty("Description", CIMDataType.STRING_T, MASKING_CAP, false)};
		
		// Properties not named in propList are dropped by filterProperties; localOnly and
		// includeClassOrigin are not used.
		return new CIMInstance(retOP, retProps).filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
			throws Exception {
		// Checks the varargs against a single RMIObjectCache before the cast below.
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class },
				args, "HITACHI_MaskingCapabilities");

		RMIObjectCache rmiObj = (RMIObjectCache) args[0];
		// For example, a device whose storage system name is S yields HITACHI_MaskingCapabilities
		// with InstanceID S, on op's scheme, host, port, namespace and schema.
		String systemName = rmiObj.getSMISMappingContainer().getStorageSystemName();
		CIMProperty<?>[] keys = { new CIMProperty(
				"InstanceID", CIMDataType.STRING_T,
				systemName, true) };

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(), "HITACHI_MaskingCapabilities",
				keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// Resolved outside the try, so anything this lookup throws reaches the caller unwrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID"); 

		try {
			String instID = (null != op.getKey("InstanceID") ? ((String) op
					.getKey("InstanceID").getValue())
					: null);
			String ssName = device.getStorageSystemName();
			// The key must equal the device's storage system name exactly, case included; a
			// missing or different InstanceID falls through to CIM_ERR_NOT_FOUND.
			if (null != instID && instID.equals(ssName)) {
				return generateInstance(op, localOnly, includeClassOrigin,
						propertyList, device.getRMIObject());
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
				(op != null ? op.toString() : null));
	}

}
