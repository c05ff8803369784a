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
 * Instrumentation for HITACHI_StorageClientSettingData: one instance per client type (CIM
 * ClientTypes value) a host group of the array can be set to, per managed storage system. Each
 * client type stands for one host mode of the array, in the same pairing PortandHostGroupInfo
 * uses for the client type of a host group.
 * <p>
 * InstanceID is the storage system name, the separator and the client type ("VSP.12345.2"), so
 * the serial is the second token and the client type the last. ElementName is the storage system
 * name.
 */
public class StorageClientSettingDataInstrumentation extends BaseInstrumentation {

	private static final String CCN_NAME = "HITACHI_StorageClientSettingData";

	/**
	 * Client type (CIM ClientTypes value) and the array host mode it stands for. The pairs are
	 * the ones PortandHostGroupInfo gives a host group's client type from its host mode; client
	 * type 2 (Standard, host mode 0) is the default.
	 */
	private static final int[][] CLIENT_TYPE_HOST_MODE = {
		{ 2, 0x00 },
		{ 32772, 0x01 },
		{ 32804, 0x03 },
		{ 5, 0x05 },
		{ 6, 0x07 },
		{ 4, 0x08 },
		{ 3, 0x09 },
		{ 7, 0x0A },
		{ 15, 0x0C },
		{ 9, 0x0F },
		{ 32773, 0x21 },
		{ 32815, 0x2C },
		{ 32771, 0x4C },
	};

	/**
	 * @return the host mode of the client type as the table gives it, or -1 for an unknown
	 *         client type
	 */
	private static int getTableHostMode(int clientType) {
		for (int[] pair : CLIENT_TYPE_HOST_MODE) {
			if (pair[0] == clientType) {
				return pair[1];
			}
		}
		return -1;
	}

	/**
	 * The host mode a client type sets on the array, as the array reports it
	 * (RMIObjectMapping.getHostMode). 0 is the standard host mode and also the answer for a client
	 * type that is unknown or whose host mode this array does not support; callers treat 0 as
	 * "no host mode of its own".
	 *
	 * @param rmiObj - the device
	 * @param clientType - the CIM ClientTypes value (the end of the InstanceID)
	 * @return the host mode
	 */
	public int getHostModeFromClientType(RMIObjectCache rmiObj, int clientType) {
		int ret = 0;
		int hostMode = getTableHostMode(clientType);
		if (hostMode > 0) {
			ret = rmiObj.getSMISMappingContainer().getHostMode((byte) hostMode).intValue();
		}
		return ret;
	}

	/**
	 * Expected values: ElementName or SystemName (a name whose second token is the serial) select
	 * the device; HostMode (UnsignedInteger16) keeps only the client type of that host mode.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
					new String[] { "ElementName", "SystemName", "InstanceID" });

			int expHostMode = -1;
			if (null != expectedValues) {
				// An association call must resolve to exactly one device.
				if (1 != devices.size()) {
					throw new WBEMException("Found " + devices.size() + " managed devices, expected 1: " + expectedValues);
				}
				UnsignedInteger16 hostMode = (UnsignedInteger16) expectedValues.get("HostMode");
				if (null != hostMode) {
					expHostMode = hostMode.intValue();
				}
			}

			for (RMIObjectMapping device : devices) {
				for (int[] pair : CLIENT_TYPE_HOST_MODE) {
					if (iter.isClosed()) {
						return;
					}
					if ((-1 == expHostMode) || (expHostMode == pair[1])) {
						Integer clientType = Integer.valueOf(pair[0]);
						if (null != refInfo) {
							refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject(), clientType));
						} else if (isObjectPath) {
							iter.add(generateObjectPath(op, device.getRMIObject(), clientType));
						} else {
							iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject(), clientType));
						}
					}
				}
			}
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * @param o - the RMIObjectCache of the device and the client type (Integer)
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o) throws Exception {
		// generateObjectPath validates o before the casts below.
		CIMObjectPath retOP = generateObjectPath(op, o);
		RMIObjectCache rmiObj = (RMIObjectCache) o[0];
		int clientType = ((Integer) o[1]).intValue();

		CIMProperty<?>[] keys = retOP.getKeys();
		// For example "Client type 2 (host mode 00)".
		String description = "Client type " + clientType + " (host mode "
				+ String.format("%02X", Integer.valueOf(getTableHostMode(clientType))) + ")";

		CIMProperty<?>[] props = {
				keys[0],
				new CIMProperty<UnsignedInteger16[]>("ClientTypes", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[] { new UnsignedInteger16(clientType) }, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
						rmiObj.getSMISMappingContainer().getStorageSystemName(), false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, description, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, description, false),
		};

		return new CIMInstance(retOP, props).filterProperties(propList);
	}

	/**
	 * @param o - the RMIObjectCache of the device and the client type (Integer)
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class, Integer.class }, o, CCN_NAME);
		RMIObjectCache rmiObj = (RMIObjectCache) o[0];
		Integer clientType = (Integer) o[1];

		String instID = rmiObj.getSMISMappingContainer().getStorageSystemName()
				+ ProviderConstants.ID_SEPERATOR_AS_CHAR + clientType;

		CIMProperty<?>[] keys = {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true) };

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				CCN_NAME, keys, op.getXmlSchemaName());
	}

	/**
	 * The InstanceID must name this device's system and a client type of the table; anything else
	 * is not found.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// Resolved outside the try, so its exceptions reach the caller unwrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try {
			String instID = (null != op.getKey("InstanceID")) ? (String) op.getKey("InstanceID").getValue() : null;
			if (null != instID) {
				String sysName = ProviderLibs.getAllButEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				String strClientType = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				if (sysName.equals(device.getStorageSystemName())) {
					int clientType = Integer.parseInt(strClientType);
					if (-1 != getTableHostMode(clientType)) {
						return generateInstance(op, localOnly, includeClassOrigin, propertyList,
								device.getRMIObject(), Integer.valueOf(clientType));
					}
				}
			}
		} catch (NumberFormatException nfe) {
			// A client type that is not a number names no instance.
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
