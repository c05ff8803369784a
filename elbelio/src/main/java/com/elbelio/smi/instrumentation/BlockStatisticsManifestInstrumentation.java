/*
 * Serves block statistics manifest instances, one for each entry of
 * ProviderConstants.BLOCKSTATISTICS_SUPPORTED on every managed storage system. enumerate walks the
 * devices and, for each supported element type, passes generateObjectPath or generateInstance
 * three values: the element type, its array index as a Long, and the device's RMIObjectCache.
 * generateInstance builds on the path from generateObjectPath and adds fixed Include* flags.
 * getInstance works the other way, parsing the InstanceID back into index and element type and
 * checking them against the same array before rebuilding the instance. The InstanceID layout
 * written by generateObjectPath and read by getInstance must stay in step.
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
 * The BlockStatisticsManifestInstrumentation is used to return block statistics
 * ElementTypes supported.
 */
public class BlockStatisticsManifestInstrumentation extends BaseInstrumentation {

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		try {
			// The devices are chosen from the request path's InstanceID key and the caller's
			// expected values; a failing lookup lands in the catch blocks below.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(
					op, "InstanceID", expectedValues,
					new String[] { "SystemName", "InstanceID" });
			for (RMIObjectMapping device : devices) {
				// The array index doubles as the id inside InstanceID, so reordering
				// BLOCKSTATISTICS_SUPPORTED changes every manifest's identity; index 2 on system
				// SYS gives an InstanceID of SYS.2 followed by the element type.
				for (int index = 0; index < ProviderConstants.BLOCKSTATISTICS_SUPPORTED.length; ++index) {
					// A non-null refInfo wins over isObjectPath: only the path is built and is
					// handed on as a reference, so no property set is created.
					if (null != refInfo) {
						CIMObjectPath obj = generateObjectPath(op,
								ProviderConstants.BLOCKSTATISTICS_SUPPORTED[index],
								new Long(index), device.getRMIObject());
						refInfo.addReference(iter, obj);
					} else if (isObjectPath) {
						CIMObjectPath obj = generateObjectPath(op,
								ProviderConstants.BLOCKSTATISTICS_SUPPORTED[index],
								new Long(index), device.getRMIObject());
						iter.add(obj);
					} else {
						// Only this branch builds the full property set, and generateInstance
						// rebuilds the same path internally.
						CIMInstance ci = generateInstance(op, localOnly,
								includeClassOrigin, propertyList,
								ProviderConstants.BLOCKSTATISTICS_SUPPORTED[index],
								new Long(index), device.getRMIObject());
						iter.add(ci);
					}

				}
			}

		} catch (WBEMException we) {
			// On failure the iterator gets the exception and is closed before the rethrow, so its
			// consumer sees the error; the done() call below is then skipped.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any non-WBEM error is wrapped as CIM_ERR_FAILED, keeping the original as cause.
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only when every device and element type was added without an exception.
		if (null != iter) {
			iter.done();
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, Object... o)
			throws WBEMException {
		// Building the path first also validates the varargs, so a wrong argument list fails
		// before the cast on the next line.
		CIMObjectPath retOP = generateObjectPath(op, o);
		UnsignedInteger16 elementType = (UnsignedInteger16) o[0];
		// Only element type 8 turns on the four read/write IO and hit counters; every other type
		// reports just statistic time, total IOs and kilobytes transferred.
		Boolean elType8 = ((elementType.intValue()) == 8) ? true : false;
		try {
			CIMProperty<?>[] keys = retOP.getKeys();
			// keys[0] is the single InstanceID key made by generateObjectPath.
			CIMProperty<?>[] props = new CIMProperty[] {
					keys[0],
					new CIMProperty("ElementType",
							CIMDataType.UINT16_T, elementType, false),
					new CIMProperty(
							"IncludeStartStatisticTime",
							CIMDataType.BOOLEAN_T, false, false),
					new CIMProperty(
							"IncludeStatisticTime",
							CIMDataType.BOOLEAN_T, true, false),
					new CIMProperty("IncludeTotalIOs",
							CIMDataType.BOOLEAN_T, true, false),
					new CIMProperty(
							"IncludeKBytesTransferred",
							CIMDataType.BOOLEAN_T, true, false),
					new CIMProperty("IncludeIOTimeCounter",
							CIMDataType.BOOLEAN_T, false, false),
					new CIMProperty("IncludeReadIOs",
							CIMDataType.BOOLEAN_T, elType8, false),
					new CIMProperty("IncludeReadHitIOs",
							CIMDataType.BOOLEAN_T, elType8, false),
					new CIMProperty(
							"IncludeReadIOTimeCounter",
							CIMDataType.BOOLEAN_T, false, false),
					new CIMProperty(
							"IncludeReadHitIOTimeCounter",
							CIMDataType.BOOLEAN_T, false, false),
					new CIMProperty("IncludeKBytesRead",
							CIMDataType.BOOLEAN_T, false, false),
					new CIMProperty("IncludeWriteIOs",
							CIMDataType.BOOLEAN_T, elType8, false),
					new CIMProperty("IncludeWriteHitIOs",
							CIMDataType.BOOLEAN_T, elType8, false),
					new CIMProperty(
							"IncludeWriteIOTimeCounter",
							CIMDataType.BOOLEAN_T, false, false),
					new CIMProperty(
							"IncludeWriteHitIOTimeCounter",
							CIMDataType.BOOLEAN_T, false, false),
					new CIMProperty("IncludeKBytesWritten",
							CIMDataType.BOOLEAN_T, false, false),
					new CIMProperty(
							"IncludeIdleTimeCounter",
							CIMDataType.BOOLEAN_T, false, false),
					new CIMProperty("IncludeMaintOp",
							CIMDataType.BOOLEAN_T, false, false),
					new CIMProperty(
							"IncludeMaintTimeCounter",
							CIMDataType.BOOLEAN_T, false, false),
					new CIMProperty("Caption",
							CIMDataType.STRING_T,
							"HITACHI_BlockStatisticsManifest",
							false),
					new CIMProperty("Description",
							CIMDataType.STRING_T,
							"HITACHI_BlockStatisticsManifest",
							false),
					new CIMProperty("ElementName",
							CIMDataType.STRING_T,
							"HITACHI_BlockStatisticsManifest",
							false),
					new CIMProperty("CSVSequence",
							CIMDataType.STRING_ARRAY_T, null, false) };
			// Any exception while building the properties is rethrown as CIM_ERR_FAILED.
			return (new CIMInstance(retOP, props)).filterProperties(propertyList);
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws WBEMException {
		// The arguments must come in this order: element type, Long id, RMIObjectCache; the casts
		// below depend on it.
		ProviderLibs.validateVARArgs(new Class<?>[] {
				UnsignedInteger16.class, Long.class, RMIObjectCache.class }, o,
				"HITACHI_BlockStatisticsManifest");
		String name = null;
		UnsignedInteger16 elementType = (UnsignedInteger16) o[0];
		Long id = (Long)o[1];
		RMIObjectCache rmiObj = (RMIObjectCache)o[2];
		try {
			// The InstanceID joins system name, id and element type with '.'; for system SYS, id 1
			// and type 8 it is SYS.1.8. getInstance splits it with ID_SEPERATOR_AS_CHAR, so the
			// two separators must agree.
			StringBuilder tmp = new StringBuilder(rmiObj.getSMISMappingContainer()
					.getStorageSystemName());
			tmp.append(".");
			tmp.append(id);
			tmp.append(".");
			tmp.append(elementType.longValue());
			name = tmp.toString();
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Unable to get storage system name!", null, e);
		}
		CIMProperty<?>[] keys = {
				new CIMProperty("InstanceID",
						CIMDataType.STRING_T, name, true) };
		// Scheme, host, port, namespace and schema come from the request path; only the class name
		// and key are fixed here.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(),
				"HITACHI_BlockStatisticsManifest",
				keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		try {
			// The device is resolved from the request path's InstanceID key.
			RMIObjectMapping device = ProviderLibs
					.getManagedDeviceFromObjectPath(op,
							"InstanceID");
			String name = device.getStorageSystemName();
			CIMProperty<?> cpInstID = op
					.getKey("InstanceID");
			String instIDVal = (null != cpInstID) ? (String) cpInstID.getValue()
					: null;
			// A missing InstanceID, or one that does not begin with the device's storage system
			// name, is reported as CIM_ERR_NOT_FOUND.
			if (null == instIDVal) {
				throw new WBEMException(
						WBEMException.CIM_ERR_NOT_FOUND,
						"InstanceID property not found: "
								+ ((op != null) ? op.toString() : null));
			} else if (!instIDVal.startsWith(name)) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
						"System name invalid: "
								+ ((op != null) ? op.toString() : null));
			}
			// For SYS.1.8 the end segment 8 is read as element type; cutting SYS plus the
			// separator leaves 1.8, and dropping its end segment leaves 1 as the array index.
			String elTypeStr = ProviderLibs.getEndString(instIDVal,
					ProviderConstants.ID_SEPERATOR_AS_CHAR);
			// Non-numeric text here or in the index throws, and the catch below turns that into
			// CIM_ERR_FAILED.
			UnsignedInteger16 elementType = new UnsignedInteger16(elTypeStr);
			String idStr = instIDVal.substring(name.length() + 1);
			idStr = ProviderLibs.getAllButEndString(idStr,
					ProviderConstants.ID_SEPERATOR_AS_CHAR);
			int id = Integer.parseInt(idStr);
			// An index beyond the array also ends as CIM_ERR_FAILED, while an element type that
			// differs from the array entry falls through to the CIM_ERR_NOT_FOUND at the end.
			if (ProviderConstants.BLOCKSTATISTICS_SUPPORTED[id].longValue() == elementType
					.longValue()) {
				return generateInstance(op, localOnly,
					includeClassOrigin, propertyList, elementType, new Long(id),
					device.getRMIObject());
			}
		} catch (WBEMException we) {
			// WBEM errors pass through unchanged so their NOT_FOUND codes reach the caller.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, (op != null)? op.toString() : null);
	}

}
