/*
 * Serves disk drive views by reusing the disk drive instrumentation: enumerate resolves the
 * managed devices, fills one iterator per device with a path, instance or reference for each drive
 * entry, and then merges those iterators into the caller's. generateInstance copies the view's
 * keys, then the listed drive properties under "DD" names. getInstance maps DDDeviceID back to a
 * drive entry and accepts it only if the path rebuilt from that entry matches the request.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Instrumentation for SNIA_DiskDriveView (HITACHI_DiskDriveView): one view per disk drive, keyed
 * like the drive with a "DD" prefix. generateObjectPath and generateInstance take a
 * PDEVInfoEntry; the view properties are those of HITACHI_DiskDrive, prefixed "DD".
 */
public class DiskDriveViewInstrumentation extends BaseInstrumentation {

	/**
	 * The HITACHI_DiskDrive properties the view carries, each as "DD" + name.
	 */
	private static final String[] DISK_DRIVE_PROPERTIES = {
		"Name", "OperationalStatus", "StatusDescriptions", "HealthState", "MaxMediaSize", "DiskType", "FormFactor"
	};

	protected DiskDriveViewInstrumentation() {
	}


	/**
	 * With expected values the device comes from DDSystemName or SystemName. A DDSystemName that
	 * is a chassis Tag rather than the storage system name ("<model>.<serial>.<chassis ID>")
	 * keeps the drives of that chassis only.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "DDSystemName", expectedValues, new String[] { "DDSystemName", "SystemName" });
			String expDDSystemName = (null != expectedValues) ? (String) expectedValues.get("DDSystemName") : null;

			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices) {
				String chassisLoc = null;
				// A DDSystemName that differs from the device's own name is read as a chassis Tag,
				// and its last token after the ID separator is the chassis ID:
				// "<model>.<serial>.<chassis ID>" gives "<chassis ID>". When no DDSystemName is
				// expected, chassisLoc stays null.
				if (null != expDDSystemName && !expDDSystemName.equals(device.getStorageSystemName())) {
					chassisLoc = ProviderLibs.getEndString(expDDSystemName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				}

				// The iterator type must agree with the flag passed to processMultipleIterators
				// below, since both come from the same isReturnIteratorForObjectPath call.
				CustomCloseableIterator<?> deviceIter = ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)
					? new CustomCloseableIterator<CIMObjectPath>()
					: new CustomCloseableIterator<CIMInstance>();
				iterList.add(deviceIter);

				CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
				// -1 for both CDev and RDev requests no drive number, so every drive is fetched,
				// narrowed only by chassisLoc when it is set.
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1, chassisLoc);
				for (PDEVInfoEntry pdev : callback.getReturnValue()) {
					// A reference request takes precedence over isObjectPath.
					if (null != refInfo) {
						refInfo.addReference(deviceIter, generateObjectPath(op, pdev));
					} else if (isObjectPath) {
						deviceIter.add(generateObjectPath(op, pdev));
					} else {
						deviceIter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, pdev));
					}
				}
				// Each per-device iterator is completed before the merge reads it.
				deviceIter.done();
			}

			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (WBEMException we) {
			// The caller's iterator carries the failure and is closed before rethrowing, so its
			// consumer sees the error.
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
		} finally {
			// Error paths have already closed iter, so done() only marks normal completion.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}


	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... args) throws Exception {
		CIMObjectPath opView = generateObjectPath(op, args);
		// The drive instance is built with localOnly false and no property list so every copied
		// property is present; the caller's propList is applied only to the finished view.
		CIMInstance instDiskDrive = getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveInstrumentation")
			.generateInstance(op, false, includeClassOrigin, null, args);

		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		for (CIMProperty<?> key : opView.getKeys()) {
			props.add(key);
		}
		for (String name : DISK_DRIVE_PROPERTIES) {
			CIMProperty<?> prop = instDiskDrive.getProperty(name);
			if (null != prop) {
				// Each value keeps its data type and is not a key, e.g. HealthState becomes
				// DDHealthState; properties the drive lacks are skipped.
				props.add(new CIMProperty("DD" + name, prop.getDataType(), prop.getValue(), false));
			}
		}

		// Properties not named in propList are dropped from the returned instance.
		return new CIMInstance(opView, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propList);
	}


	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		ProviderLibs.validateVARArgs(new Class<?>[] { PDEVInfoEntry.class }, args, "SNIA_DiskDriveView");
		PDEVInfoEntry pdev = (PDEVInfoEntry) args[0];
		// DDSystemName comes from the device mapping for the drive's serial number, not from the
		// request path.
		String systemName = RMIObjectMapping.getRMIObjectMapping(pdev.getSerialNumber()).getStorageSystemName();

		CIMProperty<?>[] keys = {
			new CIMProperty<String>("DDSystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
			new CIMProperty<String>("DDSystemName", CIMDataType.STRING_T, systemName, true),
			new CIMProperty<String>("DDCreationClassName", CIMDataType.STRING_T, "HITACHI_DiskDrive", true),
			new CIMProperty<String>("DDDeviceID", CIMDataType.STRING_T, pdev.getDeviceID(), true)
		};

		// Scheme, host, port, namespace and schema name are carried over from the request path.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_DiskDriveView", keys, op.getXmlSchemaName());
	}


	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// Resolved outside the try, so a WBEMException raised here reaches the caller unwrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "DDSystemName");

		try {
			String deviceID = (null != op.getKey("DDDeviceID")) ? (String) op.getKey("DDDeviceID").getValue() : null;
			// The DDDeviceID "cdev.rdev" becomes [cdev, rdev], or null when it can not be parsed.
			int[] devNums = PDEVInfoEntry.parseDeviceID(deviceID);
			if (null != devNums) {
				PDEVInfoEntry pdev = PDEVInfoEntry.find(device.getRMIObject(), devNums[0], devNums[1]);
				// Rebuilding the path and comparing model paths rejects requests whose other keys
				// differ.
				if (null != pdev && op.equalsModelPath(generateObjectPath(op, pdev))) {
					return generateInstance(op, localOnly, includeClassOrigin, propertyList, pdev);
				}
			}
		} catch (Throwable th) {
			// Every failure inside the try, WBEMException included, is rethrown as CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Reached when DDDeviceID is missing or unparsable, no drive matches, or the rebuilt path
		// differs from the request.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

}
