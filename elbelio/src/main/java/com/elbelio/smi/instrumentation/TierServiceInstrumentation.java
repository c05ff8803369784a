/*
 * Serves a tier service as CIM data, with one instance or object path for each managed storage
 * device. enumerate looks up the devices that match the request's SystemName and the expected
 * values. For each device it either passes a path to refInfo, adds a path, or adds a full instance
 * to the iterator. generateInstance builds on generateObjectPath, whose four keys become its first
 * four properties, and getInstance rebuilds the path from the requested device and returns an
 * instance only when that path matches. invokeMethod returns ProviderConstants.UINT32_ONE for
 * eight recognised method names.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class TierServiceInstrumentation extends BaseInstrumentation {

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		// This lookup runs before the try, so if it fails the exception propagates without iter
		// being marked failed, closed or done.
		Collection<RMIObjectMapping> devs = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
		try {
			for (RMIObjectMapping device : devs) {
				// A reference enumeration takes priority over isObjectPath: when refInfo is given,
				// paths go to refInfo and are never added to iter directly.
				if (null != refInfo) {
					// check for a reference enumeration
					CIMObjectPath objPath = generateObjectPath(op, device.getRMIObject());
					refInfo.addReference(iter, objPath);
				} else if (isObjectPath) {
					CIMObjectPath objPath = generateObjectPath(op, device.getRMIObject());
					iter.add(objPath);
				} else {
					CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
					iter.add(ci);
				}
			}
		} catch (WBEMException we) {
			// The exception is recorded on iter and iter is closed before rethrowing, so the
			// consumer sees the error; closing also keeps the finally block from calling done.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final Throwable th) {
			// Only one level of cause is unwrapped: a RuntimeException wrapping an IOException is
			// reported with the IOException's text and code CIM_ERR_FAILED.
			Throwable t = (null != th.getCause()) ? th.getCause() : th;
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			if (null != iter) {
				// After a normal loop iter is still open, so it is marked done here; this includes
				// an empty device collection, where done is called with nothing added.
				if (!iter.isClosed()) {
					iter.done();
				}
			}
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object ... args) throws Exception {
		try {
			CIMObjectPath retOP = generateObjectPath(op, args);
			// keys is in the fixed order built by generateObjectPath (SystemCreationClassName,
			// SystemName, CreationClassName, Name), and indexes 0 to 3 below rely on that order.
			CIMProperty<?> keys[] = retOP.getKeys();
			// Removes the eight-character prefix, giving "TierService"; Caption, Description and
			// ElementName use it, and it equals the Name key.
			String tierServiceStr = "HITACHI_TierService".substring("HITACHI_".length());
			CIMProperty<?> props[] =
			{
				keys[0], keys[1], keys[2], keys[3],
				// primary owner
				new CIMProperty<String>("PrimaryOwnerName", CIMDataType.STRING_T, null, false),
				new CIMProperty<String>("PrimaryOwnerContact", CIMDataType.STRING_T, null, false),
				// status
				new CIMProperty<String>("StartMode", CIMDataType.STRING_T, "Automatic", false),
				new CIMProperty<Boolean>("Started", CIMDataType.BOOLEAN_T, Boolean.valueOf(true), false),
				new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<String>("OtherEnabledState", CIMDataType.STRING_T, null, false),
				new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
				new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty<CIMDateTime>("TimeOfLastStateChange", CIMDataType.DATETIME_T, null, false),
				new CIMProperty<UnsignedInteger16[]>("AvailableRequestedStates", CIMDataType.UINT16_ARRAY_T, null, false),
				new CIMProperty<UnsignedInteger16>("TransitioningToState", CIMDataType.UINT16_T, null, false),
				new CIMProperty<CIMDateTime>("InstallDate", CIMDataType.DATETIME_T, null, false),
				// status
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}, false),  // 2=OK
				new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
						new String[]{"OK"}, false),
				new CIMProperty<String>("Status", CIMDataType.STRING_T, null, false),
				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, null, false),
				new CIMProperty<UnsignedInteger16>("CommunicationStatus", CIMDataType.UINT16_T, null, false),
				new CIMProperty<UnsignedInteger16>("DetailedStatus", CIMDataType.UINT16_T, null, false),
				new CIMProperty<UnsignedInteger16>("OperatingStatus", CIMDataType.UINT16_T, null, false),
				new CIMProperty<UnsignedInteger16>("PrimaryStatus", CIMDataType.UINT16_T, null, false),
				// description
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, tierServiceStr, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, tierServiceStr, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, tierServiceStr, false),
			};
			// The instance takes its keys from retOP, so it carries the path rebuilt from the
			// device rather than op, and is then trimmed to propList.
			return new CIMInstance(retOP, (CIMProperty[])props).filterProperties(propList);
		} catch (WBEMException we) {
			// WBEMExceptions pass through unchanged, keeping their own error code; any other
			// Throwable becomes CIM_ERR_FAILED.
			throw we;
		} catch (final Throwable th) {
			Throwable t = (null != th.getCause()) ? th.getCause() : th;
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object ... args) throws Exception {
		// The cast on the next line assumes args[0] is an RMIObjectCache, the single type listed
		// in this validation call.
		ProviderLibs.validateVARArgs(new Class<?>[]{com.elbelio.smi.cache.RMIObjectCache.class}, args, "HITACHI_TierService");
		com.elbelio.smi.cache.RMIObjectCache rmiObj = (com.elbelio.smi.cache.RMIObjectCache)args[0];
		try {
			// The storage system name is the only key that varies by device; the other three are
			// constants, so each device yields exactly one path.
			String ssName = rmiObj.getSMISMappingContainer().getStorageSystemName();
			CIMProperty<?> keys[] =
			{
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, ssName, true),
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_TierService", true),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, "HITACHI_TierService".substring("HITACHI_".length()), true),
			};
			// Scheme, host, port, namespace and XML schema name are copied from op, so the path
			// lands in the same namespace as the request.
			return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_TierService", (CIMProperty[])keys, op.getXmlSchemaName());
		} catch (final Throwable th) {
			Throwable t = (null != th.getCause()) ? th.getCause() : th;
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// The device comes from the SystemName key of the requested path and is resolved outside
		// the try, so failures here are not wrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		try {
			CIMObjectPath real = generateObjectPath(op, device.getRMIObject());
			// equalsModelPath compares the class name and keys, so a request whose Name key is
			// anything but "TierService" falls through to CIM_ERR_NOT_FOUND.
			if ((null != real) && real.equalsModelPath(op)) {
				return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
			}
		} catch (WBEMException we) {
			throw we;
		} catch (final Throwable th) {
			Throwable t = (null != th.getCause()) ? th.getCause() : th;
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
		// Reached only when the rebuilt path does not match the request; the message is the
		// requested path, or null if op is null.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, (op != null) ? op.toString() : null);
	}

	public Object invokeMethod(CIMObjectPath pOp, String pMethodName, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs) throws WBEMException {
		Object ret = null;
		// Names are matched case-insensitively, and pInArgs and pOutArgs are left untouched; for
		// example "createstoragetier" returns UINT32_ONE, while an unknown name throws
		// CIM_ERR_METHOD_NOT_FOUND.
		if ("CreateStorageTier".equalsIgnoreCase(pMethodName)) {
			ret = ProviderConstants.UINT32_ONE;
		} else if ("DeleteStorageTier".equalsIgnoreCase(pMethodName)) {
			ret = ProviderConstants.UINT32_ONE;
		} else if ("AddToStorageTier".equalsIgnoreCase(pMethodName)) {
			ret = ProviderConstants.UINT32_ONE;
		} else if ("RemoveFromStorageTier".equalsIgnoreCase(pMethodName)) {
			ret = ProviderConstants.UINT32_ONE;
		} else if ("CreateTierDomain".equalsIgnoreCase(pMethodName)) {
			ret = ProviderConstants.UINT32_ONE;
		} else if ("DeleteTierDomain".equalsIgnoreCase(pMethodName)) {
			ret = ProviderConstants.UINT32_ONE;
		} else if ("ModifyStorageTierDomainAssociation".equalsIgnoreCase(pMethodName)) {
			ret = ProviderConstants.UINT32_ONE;
		} else if ("GetStorageTierCandidateObjects".equalsIgnoreCase(pMethodName)) {
			ret = ProviderConstants.UINT32_ONE;
		} else {
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, "HITACHI_TierService doesn't know the method: " + pMethodName);
		}
		return ret;
	}

}
