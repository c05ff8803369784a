/*
 * Serves HITACHI_DKULocation CIM objects, one for each DKU chassis location that PDEVInfoEntry
 * reports for a managed storage device. enumerate walks the devices that match the expected keys
 * and asks PDEVInfoEntry for each device's DKU IDs. Each match goes into a ReferenceInfo when one
 * is given, or else into the result iterator as a path or an instance. generateObjectPath builds
 * both keys from the storage system name and the DKU ID, and generateInstance reuses those keys
 * for its descriptive properties. getInstance reverses this: it takes the DKU ID from the end of
 * the Name key and checks that the chassis exists.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class DKULocationInstrumentation extends BaseInstrumentation {

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

		try {
			List<RMIObjectMapping> devices;
			String[] filter = new String[] { "SystemName", "Name" };
			devices = ProviderLibs.getManagedDevices(op, "Name",
					expectedValues, filter);
			String expDKUID = null;
			// expectedValues may be null, which means no Name filter, so every DKU of every
			// returned device is emitted.
			String expName = null != expectedValues ? (String) expectedValues
					.get("Name") : null;
			if (null != expName) {
				// Only the text after ID_SEPERATOR_AS_CHAR is kept, so the filter compares bare
				// DKU IDs rather than the full system-qualified name.
				expDKUID = ProviderLibs.getEndString(expName,
						ProviderConstants.ID_SEPERATOR_AS_CHAR);
			}

			for (RMIObjectMapping device : devices) {
				Iterator<String> dkuIter = PDEVInfoEntry
						.getDKUChassisLocations(device.getSerialNumber());
				while (dkuIter.hasNext()) {
					String dkuID = dkuIter.next();

					// name filter
					if (null == expDKUID || expDKUID.equals(dkuID)) {
						// reference
						if (null != refInfo) {
							// When refInfo is present, only object paths are produced and
							// isObjectPath is ignored; ReferenceInfo decides what reaches iter.
							CIMObjectPath tmpOP = generateObjectPath(op,
									device.getRMIObject(), dkuID);
							refInfo.addReference(iter, tmpOP);
						} else {
							// return results
							if (isObjectPath) {
								CIMObjectPath retOP = generateObjectPath(op,
										device.getRMIObject(), dkuID);
								iter.add(retOP);
							} else {
								CIMInstance retInst = generateInstance(op,
										localOnly, includeClassOrigin,
										propertyList, device.getRMIObject(),
										dkuID);
								iter.add(retInst);
							}
						}
					}
				}
			}

			// done is reached only after all devices are processed. On failure the iterator
			// instead carries the exception and is closed, and the exception is still rethrown to
			// the caller.
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			// pass through
			throw we;
		} catch (Throwable th) {
			// Any non-WBEM failure, including runtime errors, is wrapped as CIM_ERR_FAILED so the
			// iterator and the caller both see a WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}

	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... args)
			throws Exception {

		CIMObjectPath retOP;

		// The keys come from generateObjectPath, so args must be the same (RMIObjectCache, String)
		// pair it validates.
		retOP = generateObjectPath(op, args);

		try {
			CIMProperty<?>[] keys = retOP.getKeys();
			// keys[0] is Name. For a storage system "S1" and DKU "D0", Name, PhysicalPosition,
			// Caption, Description and ElementName all become "S1.D0".
			String name = (String) keys[0].getValue();
			
			CIMProperty<?>[] retProps = new CIMProperty<?>[] {
					keys[0], keys[1],
					new CIMProperty("Caption",
							CIMDataType.STRING_T,
							name, false),
					new CIMProperty("Description",
							CIMDataType.STRING_T,
							name, false),
					new CIMProperty("ElementName",
							CIMDataType.STRING_T,
							name, false), };

			// Only propList trims the result; localOnly and includeClassOrigin are not consulted
			// here.
			return new CIMInstance(retOP, (CIMProperty[]) retProps)
					.filterProperties(propList);
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}

	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
			throws Exception {

		// args is checked against the expected types before the casts below, with the class name
		// passed along for the check.
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class,
				String.class }, args, "HITACHI_DKULocation");

		RMIObjectCache rmiObj = (RMIObjectCache) args[0];
		String dkuID = (String) args[1];

		// The key value is the storage system name, a literal dot, then the DKU ID; both keys
		// carry this same string.
		String name = rmiObj.getSMISMappingContainer().getStorageSystemName()
				+ "." + dkuID;

		CIMProperty<?>[] keys = new CIMProperty<?>[] {
				new CIMProperty("Name",
						CIMDataType.STRING_T,
						name, true),
				new CIMProperty(
						"PhysicalPosition",
						CIMDataType.STRING_T,
						name, true),

		};

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(), "HITACHI_DKULocation", keys,
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {

		// The device lookup sits outside the try, so whatever it throws reaches the caller without
		// being wrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
				op, "Name");

		try {
			// determine if it matches key
			String positionKeyValue = null != op
					.getKey("PhysicalPosition") ? (String) op
					.getKey("PhysicalPosition")
					.getValue()
					: null;
			String nameKeyValue = null != op
					.getKey("Name") ? (String) op
					.getKey("Name").getValue()
					: null;
			// generateObjectPath always writes identical values to both keys, so a path whose keys
			// differ, or that lacks either key, falls through to not found.
			if (null != positionKeyValue && null != nameKeyValue
					&& positionKeyValue.equals(nameKeyValue)) {
				String dkuID = ProviderLibs.getEndString(nameKeyValue,
						ProviderConstants.ID_SEPERATOR_AS_CHAR);
				if (PDEVInfoEntry.dkuChassExists(device.getSerialNumber(),
						dkuID)) {
					return generateInstance(op, localOnly, includeClassOrigin,
							propertyList, device.getRMIObject(), dkuID);
				}
			}
		}catch (WBEMException we){
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}

		// Reached for mismatched or missing keys and for a DKU ID the device does not report.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

}
