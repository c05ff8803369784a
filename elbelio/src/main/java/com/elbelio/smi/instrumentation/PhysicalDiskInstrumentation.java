/*
 * Builds CIM paths and instances for physical disks from PDEVInfoEntry records, and answers
 * enumerate and getInstance for them. The Tag key joins the storage system name and the entry's
 * device ID with a dot; getInstance reads it back through PDEVInfoEntry.parseTag. enumerate
 * selects managed devices through the SystemName and Tag values. Each device's entries are
 * gathered into a list and emitted as references, paths or instances. Manufacturer, power, status
 * and health values are the same fixed constants for every disk.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class PhysicalDiskInstrumentation extends BaseInstrumentation {
	/**
	 * Manufacturer value put on every disk instance.
	 */
	private static final String CPV_MANUFACTURER = "HITACHI";

	/**
	 * With no expectedValues, every device matched by the path is scanned with -1, -1 and null as
	 * selectors. With expectedValues, as sent by the DKU association, exactly one device must
	 * match; CDevNum and RDevNum stay -1 when absent, and ChassisLocation is passed through.
	 * Errors are stored on iter and it is closed, but they are not rethrown.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath,
			Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
		try {
			List<RMIObjectMapping> devices =
				ProviderLibs.getManagedDevices(op, "Tag",
						expectedValues, new String[] {"SystemName",
								"Tag"});

			int expCDevNum = -1;
			int expRDevNum = -1;
			String expChassisLoc = null;
			if (null != expectedValues) {
				// For example, a SystemName naming no device, or one matching two devices, fails
				// here with a message giving the count.
				if (1 != devices.size()) {
					throw new WBEMException("Found " + devices.size() +
							" managed devices, expected 1: " + op);
				}
				Integer iCDevNum = (Integer)expectedValues.get("CDevNum");
				if (null != iCDevNum) {
					expCDevNum = iCDevNum;
				}
				Integer iRDevNum = (Integer)expectedValues.get("RDevNum");
				if (null != iRDevNum) {
					expRDevNum = iRDevNum;
				}
				expChassisLoc = (String)expectedValues.get("ChassisLocation");
			}
			
			for (RMIObjectMapping device : devices) {
				CommonClassAsList<PDEVInfoEntry> callback =
					new CommonClassAsList<PDEVInfoEntry>();
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(),
						callback, expCDevNum, expRDevNum, expChassisLoc);
				LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
				callback = null;
				PDEVInfoEntry pdev;
				// poll drains the list. refInfo takes precedence over isObjectPath, and reference
				// output always uses paths.
				while (null != (pdev = pdevs.poll())) {
					if (null != refInfo) {
						refInfo.addReference(iter, generateObjectPath(op, pdev));
					} else if (isObjectPath) {
						iter.add(generateObjectPath(op, pdev));
					} else {
						iter.add(generateInstance(op, localOnly, includeClassOrigin,
								propertyList, pdev));
					}
				}
			}
		} catch (WBEMException we) {
			iter.setException(we);
			iter.close();
		} catch (Throwable th) {
			// catch any exceptions from provider and stuff them into
			// an exception that can be thrown back to the client
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					"Exception during enum operation: " + th,
					null, th);
			iter.setException(we);
			iter.close();
		} finally {
			if (iter != null && !iter.isClosed()) {
				iter.done();
			}
		}
	}
	
	/**
	 * The two keys come first, in the order generateObjectPath builds them. The device ID fills
	 * Description, ElementName, Name and Caption, and the disk kind fills Model and
	 * VendorEquipmentType. PartNumber is always null, and filterProperties then keeps only the
	 * requested properties.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o)
			throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		PDEVInfoEntry entry = (PDEVInfoEntry)o[0];
		
		String cdev = String.valueOf(entry.getCdev());
		String rdev = String.valueOf(entry.getRdev());
		String deviceID = entry.getDeviceID();
		String model = entry.getHddKind();
		String partNum = null;
		
		String serialNum = entry.getHddSerial();
		
		// keys[0] is CreationClassName and keys[1] is Tag, relying on the order set in
		// generateObjectPath.
		CIMProperty<?>[] keys = retOP.getKeys();
		CIMProperty<?> propertyArray[] = new CIMProperty<?>[] {
				keys[0],
				keys[1],
				new CIMProperty<String>("CDevNumber",
						CIMDataType.STRING_T, cdev, false),
				new CIMProperty<String>("RDevNumber",
						CIMDataType.STRING_T, rdev, false),
				new CIMProperty<String>("Description",
						CIMDataType.STRING_T, deviceID, false),
				new CIMProperty<String>("ElementName",
						CIMDataType.STRING_T, deviceID, false),
				new CIMProperty<String>("Manufacturer",
						CIMDataType.STRING_T, CPV_MANUFACTURER, false),
				new CIMProperty<String>("Model",
						CIMDataType.STRING_T, model, false),
				new CIMProperty<String>("SerialNumber",
						CIMDataType.STRING_T, serialNum, false),
				new CIMProperty<String>("PartNumber",
						CIMDataType.STRING_T, partNum, false),
				new CIMProperty<String>("VendorEquipmentType",
						CIMDataType.STRING_T, model, false),
				new CIMProperty<Boolean>("PoweredOn",
						CIMDataType.BOOLEAN_T, new Boolean(true), false),
				new CIMProperty<String>("Name",
						CIMDataType.STRING_T, deviceID, false),
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus",
						CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[] {ProviderConstants.UINT16_TWO}, false),
				new CIMProperty<String[]>("StatusDescriptions",
						CIMDataType.STRING_ARRAY_T, new String[] {ProviderConstants.
								getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)},
								false),
				new CIMProperty<UnsignedInteger16>("HealthState",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<String>("Caption",
						CIMDataType.STRING_T, deviceID, false),
		};
		return new CIMInstance(retOP, propertyArray).filterProperties(propList);
	}

	/**
	 * Expects exactly one PDEVInfoEntry argument, checked by validateVARArgs. The Tag joins the
	 * owning device's storage system name and the device ID with a dot: system name "S" and device
	 * ID "D" give Tag "S.D".
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception {
		ProviderLibs.validateVARArgs(new Class<?>[] {PDEVInfoEntry.class}, o,
				"HITACHI_PhysicalDisk");
		PDEVInfoEntry entry = (PDEVInfoEntry)o[0];
		String tag = RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber()).
			getStorageSystemName() + "." +
			entry.getDeviceID();
		
		CIMProperty<?> keys[] = new CIMProperty<?>[] {
				new CIMProperty<String>(
						"CreationClassName",
						CIMDataType.STRING_T,
						"HITACHI_PhysicalDisk",
						true),
				new CIMProperty<String>(
						"Tag",
						CIMDataType.STRING_T,
						tag,
						true),
				};
		return new CIMObjectPath(op.getScheme(), op.getHost(),
				op.getPort(), op.getNamespace(),
				"HITACHI_PhysicalDisk", keys,
				op.getXmlSchemaName());
	}

	/**
	 * The managed device is resolved from the Tag first, outside the try block. An instance is
	 * built only when CreationClassName is exactly HITACHI_PhysicalDisk, the Tag parses, and its
	 * system part equals the device's storage system name; every other case is NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// need to figure out if the instance exists or not
		// so we will need to do some parsing of the op to find the ID values
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
				op, "Tag");
		try {
			CIMProperty<?> cpCCN = op.getKey("CreationClassName");
			String cvCCN = (cpCCN != null) ? (String)cpCCN.getValue() : null;
	
			if ("HITACHI_PhysicalDisk".equals(cvCCN)) {
				CIMProperty<?> cpTag = op.getKey("Tag");
				String cpvTag = (cpTag != null) ? (String)cpTag.getValue() : null;
				if (null != cpvTag) {
					// One-element array used as an out-parameter through which parseTag returns
					// the Tag's system-name part.
					String[] sysName = new String[1];
					int[] deviceIDValues = PDEVInfoEntry.parseTag(cpvTag,
						sysName);
					String ssName = device.getStorageSystemName();
					if (null != ssName && ssName.equals(sysName[0])
							&& null != deviceIDValues) {
						PDEVInfoEntry infoEntry = 
							PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0],
									deviceIDValues[1]);
						return generateInstance(op, localOnly, includeClassOrigin,
								propertyList, infoEntry);
					}
				}
			}
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
					(op != null) ? op.toString() : null);
		} catch (WBEMException we) {
			// just rethrow the WBEMException after it is
			// caught. this is an optimization to catch this type
			// and not wrap it
			throw we;
		} catch (Throwable th) {
			// catch any exceptions from provider and stuff them into
			// an exception that can be thrown back to the client
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}
	}
}
