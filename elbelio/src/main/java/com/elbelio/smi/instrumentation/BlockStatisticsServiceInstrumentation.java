/*
 * Serves one block statistics service instance for each managed storage system, keyed by four
 * properties: two fixed class names, the fixed service name held in bss, and the system's storage
 * name. enumerate and getInstance both resolve devices from the request path's SystemName and
 * delegate to generateInstance. generateInstance builds on generateObjectPath and adds constant
 * state, status and caption properties. Before rebuilding, getInstance checks that each of the
 * four keys in the request equals what generateObjectPath would produce.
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
 * The BlockStatisticsServiceInstrumentation is used to return the single
 * BlockStatisticsService available for a storage system.
 */
public class BlockStatisticsServiceInstrumentation extends BaseInstrumentation {
	/**
	 * Holds the service class name without its HITACHI_ prefix; it is used for the Name key and
	 * for Caption, Description and ElementName.
	 */
	private static String bss = "HITACHI_BlockStatisticsService"
			.substring("HITACHI_".length());

	/**
	 * Returns true or throws CIM_ERR_NOT_FOUND and never returns false, so callers use it as an
	 * assertion; an absent key fails like a wrong value.
	 */
	private boolean checkKeyVal(CIMObjectPath op, String propName,
			String propVal) throws WBEMException {
		CIMProperty<?> cpProp = op.getKey(propName);
		String val = (null != cpProp) ? (String) cpProp.getValue() : null;
		if ((null != val) && val.equals(propVal)) {
			return true;
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, propName
				+ " does not match " + propVal + ": "
				+ ((op != null) ? op.toString() : null));
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		try {
			// Devices are selected by the request path's SystemName key.
			List<RMIObjectMapping> devices = ProviderLibs
					.getManagedDevicesFromObjectPath(op,
							"SystemName");
			for (RMIObjectMapping device : devices) {
				// The full instance is built even when only a path or reference is wanted, so the
				// path handed out has the same keys as the instance.
				CIMInstance ci = generateInstance(op, localOnly,
						includeClassOrigin, propertyList, device.getRMIObject());
				if (null != refInfo) {
					refInfo.addReference(iter, ci.getObjectPath());
				} else if (isObjectPath) {
					iter.add(ci.getObjectPath());
				} else {
					iter.add(ci);
				}
			}
		} catch (WBEMException we) {
			// The exception is attached and the iterator closed, so the finally block below skips
			// done().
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
			// Runs on every exit, but done() only happens when no error closed the iterator first.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, Object... o) throws WBEMException {
		CIMObjectPath retOP = generateObjectPath(op, o);
		try {
			CIMProperty<?>[] keys = retOP.getKeys();
			// keys[0] to keys[3] are the four keys in generateObjectPath's order, copied so the
			// instance carries them as properties.
			CIMProperty<?>[] props = new CIMProperty[] {
					keys[0],
					keys[1],
					keys[2],
					keys[3],
					new CIMProperty("StartMode",
							CIMDataType.STRING_T, "Automatic", false),
					new CIMProperty("Started",
							CIMDataType.BOOLEAN_T, true, false),
					new CIMProperty("EnabledState",
							CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
					new CIMProperty("RequestedState",
							CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE,
							false),
					new CIMProperty("EnabledDefault",
							CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO,
							false),
					new CIMProperty("OperationalStatus",
							CIMDataType.UINT16_ARRAY_T,
							new UnsignedInteger16[] { ProviderConstants.UINT16_TWO },
							false),
					new CIMProperty("HealthState",
							CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
					new CIMProperty("Caption",
							CIMDataType.STRING_T, bss, false),
					new CIMProperty("Description",
							CIMDataType.STRING_T, bss, false),
					new CIMProperty("ElementName",
							CIMDataType.STRING_T, bss, false) };
			return (new CIMInstance(retOP, props)).filterProperties(propertyList);
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException {
		// Exactly one argument, the device's RMIObjectCache, is accepted.
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, o,
				"HITACHI_BlockStatisticsService");
		RMIObjectCache rmiObj = (RMIObjectCache)o[0];
		String name = null;
		try {
			name = rmiObj.getSMISMappingContainer().getStorageSystemName();
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Unable to get storage system name!", null, e);
		}
		CIMProperty<?>[] keys = {
				new CIMProperty("CreationClassName",
						CIMDataType.STRING_T,
						"HITACHI_BlockStatisticsService", true),
				new CIMProperty("Name",
						CIMDataType.STRING_T, bss, true),
				new CIMProperty(
						"SystemCreationClassName",
						CIMDataType.STRING_T,
						"HITACHI_StorageSystem", true),
				new CIMProperty("SystemName",
						CIMDataType.STRING_T, name, true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(),
				"HITACHI_BlockStatisticsService", keys,
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try {
			RMIObjectMapping device = ProviderLibs
					.getManagedDeviceFromObjectPath(op,
							"SystemName");
			String name = device.getStorageSystemName();
			// SystemName is checked first, so a request for another system is reported before any
			// class or name mismatch; each failure is CIM_ERR_NOT_FOUND and passes through the
			// catch unchanged.
			checkKeyVal(op, "SystemName", name);
			checkKeyVal(op, "CreationClassName",
					"HITACHI_BlockStatisticsService");
			checkKeyVal(op, "Name", bss);
			checkKeyVal(op, "SystemCreationClassName",
					"HITACHI_StorageSystem");
			return generateInstance(op, localOnly, includeClassOrigin,
					propertyList, device.getRMIObject());
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}
	}

}
