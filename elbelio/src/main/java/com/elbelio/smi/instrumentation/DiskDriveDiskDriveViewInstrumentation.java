/*
 * Serves the HITACHI_DiskDriveDiskDriveView association, which links a HITACHI_DiskDrive to a
 * HITACHI_DiskDriveView for the same physical drive. Both endpoints are built by the
 * instrumentations given to the superclass, each from one PDEVInfoEntry located by parsing a
 * drive's device ID into two numbers. assocEnumerate and refEnumerate start from one endpoint,
 * resolve its device and entry, and return the opposite endpoint or the association itself.
 * getInstance checks that both references name the same drive. enumerate gives every managed
 * device its own iterator, fills it through CallbackIMPL as PDEVInfoEntry hands over entries, and
 * then merges the iterators into the caller's.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class DiskDriveDiskDriveViewInstrumentation extends
		BaseAssocInstrumentation {

	protected DiskDriveDiskDriveViewInstrumentation() {
		// Arguments are the association class, then the first reference's class, role and
		// instrumentation, then the second reference's class, role and instrumentation; each
		// instrumentation is looked up by its fully qualified class name.
		super("HITACHI_DiskDriveDiskDriveView", "HITACHI_DiskDrive",
				"Antecedent", BaseInstrumentation
						.getInstrumentationInstance(
								"com.elbelio.smi.instrumentation.DiskDriveInstrumentation"),
				"HITACHI_DiskDriveView", "Dependent",
				BaseInstrumentation
						.getInstrumentationInstance(
								"com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation"));

	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {

		try {
			// check for valid assocName
			if (null != assocName
					&& "HITACHI_DiskDriveDiskDriveView"
							.equalsIgnoreCase(assocName.getObjectName())) {
				RMIObjectMapping device = null;
				String deviceID = null;
				String sysName = null;
				boolean returnDiskDrive = false;

				// Starting from a disk drive, role must be Antecedent and resultRole Dependent
				// when given, and instanceExists must confirm the drive before any device lookup.
				// Disk drive paths use the keys SystemName and DeviceID, while view paths use
				// DDSystemName and DDDeviceID.
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase("Antecedent"))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase("Dependent"))
						&& getReference1Instrumentation().instanceExists(
								objectName)) {
					device = ProviderLibs
							.getManagedDeviceFromObjectPath(
									objectName,
									"SystemName");
					deviceID = null != objectName.getKey("DeviceID")
							&& null != objectName.getKey("DeviceID").getValue() ? (String) objectName
							.getKey("DeviceID").getValue() : null;
					sysName = null != objectName.getKey("SystemName")
							&& null != objectName.getKey("SystemName")
									.getValue() ? (String) objectName.getKey(
							"SystemName").getValue() : null;
				} else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference2Instrumentation().instanceExists(
								objectName)) {
					device = ProviderLibs
							.getManagedDeviceFromObjectPath(
									objectName,
									"DDSystemName");
					deviceID = null != objectName.getKey("DDDeviceID")
							&& null != objectName.getKey("DDDeviceID")
									.getValue() ? (String) objectName.getKey(
							"DDDeviceID").getValue() : null;
					sysName = null != objectName.getKey("DDSystemName")
							&& null != objectName.getKey("DDSystemName")
									.getValue() ? (String) objectName.getKey(
							"DDSystemName").getValue() : null;
					// The start was a view, so the result is the disk drive. If objectName matches
					// neither branch, device stays null, nothing is added and the iterator is
					// still completed with done.
					returnDiskDrive = true;
				}

				// if valid, return results
				if (null != device && null != deviceID && null != sysName
						&& sysName.equals(device.getStorageSystemName())) {
					// Reached only when sysName equals the device's storage system name, so a path
					// naming another system yields an empty result. parseDeviceID returns two
					// numbers that find uses to locate the entry; a null result also gives an
					// empty result.
					int deviceIDValues[] = PDEVInfoEntry.parseDeviceID(deviceID);

					if (null != deviceIDValues) {
						PDEVInfoEntry entry = PDEVInfoEntry.find(
								device.getRMIObject(), deviceIDValues[0],
								deviceIDValues[1]);
						if (null != entry) {
							if (returnDiskDrive) {
								// return Reference 1
								if (isObjectPath) {
									CIMObjectPath op = getReference1Instrumentation()
											.generateObjectPath(objectName,
													entry);
									iter.add(op);
								} else {
									// localOnly is always passed as false for associated
									// instances.
									CIMInstance inst = getReference1Instrumentation()
											.generateInstance(objectName, false,
													includeClassOrigin,
													propertyList, entry);

									iter.add(inst);
								}
							} else {
								// return Reference 2
								if (isObjectPath) {
									CIMObjectPath op = getReference2Instrumentation()
											.generateObjectPath(objectName,
													entry);
									iter.add(op);
								} else {
									CIMInstance inst = getReference2Instrumentation()
											.generateInstance(objectName, false,
													includeClassOrigin,
													propertyList, entry);

									iter.add(inst);
								}
							}
						}
					}

				}

			}

			// done is also called when no result was added, so an empty answer is a completed
			// iterator and not an error.
			if (null != iter) {
				iter.done();
			}

		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			// pass through exception
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}

	}

	/**
	 * Non-static inner class, so it can call the enclosing association's reference
	 * instrumentations and generate methods. For each entry it builds both endpoint paths and adds
	 * either the association path or the instance to its own iterator.
	 */
	public class CallbackIMPL<E extends PDEVInfoEntry> extends
			IteratorCallbackIMPL<E> {

		public CallbackIMPL(CustomCloseableIterator<?> iter,
				boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
				String[] propertyList, boolean includeClassOrigin,
				boolean localOnly) {
			super(iter, isObjectPath, refInfo, op, localOnly,
					includeClassOrigin, propertyList);
		}

		@Override
		public boolean returnItem(E item) {
			// Returns false once the iterator is closed or after a generation failure, and true
			// otherwise.
			boolean ret = true;
			// quit immediately if iterator closed
			if (!mIter.isClosed()) {
				try {
					PDEVInfoEntry entry = (PDEVInfoEntry) item;

					CIMObjectPath opDiskDrive = getReference1Instrumentation()
							.generateObjectPath(mOP, entry);
					CIMObjectPath opDDView = getReference2Instrumentation()
							.generateObjectPath(mOP, entry);

					if (mIsObjectPath) {
						mIter.add(generateObjectPath(mOP, opDiskDrive, opDDView));

					} else {
						// returning instance
						CIMInstance inst = generateInstance(mOP, mLocalOnly,
								mIncludeClassOrigin, mPropertyList,
								opDiskDrive, opDDView);

						mIter.add(inst);

					}
				} catch (Throwable thrown) {
					// The failure is stored on this device's iterator, which is then closed, so
					// later items for that device are skipped by the isClosed check.
					WBEMException we = new WBEMException(
							WBEMException.CIM_ERR_FAILED, thrown.toString(),
							null, thrown);
					mIter.setException(we);
					mIter.close();

					ret = false;
				}

			} else {
				ret = false;
			}

			return ret;
		}

	};

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

		try {

			// Each device gets its own iterator. Its element type is chosen by
			// isReturnIteratorForObjectPath, which considers refInfo as well as isObjectPath.
			Collection<RMIObjectMapping> devices = RMIObjectMapping
					.getAllRMIObjectMappings();
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(
					devices.size());

			for (RMIObjectMapping device : devices) {
				CustomCloseableIterator<?> deviceIter;
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath,
						refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}

				iterList.add(deviceIter);
				CallbackIMPL<PDEVInfoEntry> callback = new CallbackIMPL<PDEVInfoEntry>(
						deviceIter, isObjectPath, refInfo, op, propertyList,
						includeClassOrigin, localOnly);

				// Entries for this device are delivered to the callback, which fills deviceIter.
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback);

			}
			// The per-device iterators are merged into the caller's iter, using the same
			// object-path test that chose their types.
			ProviderLibs.processMultipleIterators(
					iter,
					iterList,
					ProviderLibs
							.isReturnIteratorForObjectPath(isObjectPath,
									refInfo));

		} catch (WBEMException we) {

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			// otherwise, pass through...
			throw we;
		} finally {
			// On the error paths iter is already closed, so done runs only after success or when
			// iter was left open.
			if (null != iter && !iter.isClosed()) {
				iter.done();

			}
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {

		try {
			CIMObjectPath opDDView, opDiskDrive;

			opDDView = null;
			opDiskDrive = null;

			String cpnDDView = getReference2PropertyName();
			// Both reference keys hold object paths rather than strings; either one missing leads
			// to not found.
			opDDView = null != op.getKey(cpnDDView) ? (CIMObjectPath) op.getKey(
					cpnDDView).getValue() : null;
			String cpnDiskDrive = getReference1PropertyName();
			opDiskDrive = null != op.getKey(cpnDiskDrive) ? (CIMObjectPath) op
					.getKey(cpnDiskDrive).getValue() : null;

			if (null != opDiskDrive
					&& null != opDDView
					&& getReference1Instrumentation().instanceExists(
							opDiskDrive)
					&& getReference2Instrumentation().instanceExists(opDDView)) {
				// The device is resolved from the disk drive's SystemName, and the checks below
				// require the view to name the same system and device ID.
				RMIObjectMapping device = ProviderLibs
						.getManagedDeviceFromObjectPath(
								opDiskDrive,
								"SystemName");

				String ddViewDeviceID = null != opDDView
						.getKey("DDDeviceID")
						&& null != opDDView
								.getKey(
										"DDDeviceID")
								.getValue() ? (String) opDDView
						.getKey("DDDeviceID")
						.getValue() : null;
				String ddViewSystemName = null != opDDView
						.getKey("DDSystemName")
						&& null != opDDView
								.getKey(
										"DDSystemName")
								.getValue() ? (String) opDDView
						.getKey("DDSystemName")
						.getValue() : null;
				String diskDriveDeviceID = null != opDiskDrive
						.getKey("DeviceID")
						&& null != opDiskDrive.getKey(
								"DeviceID")
								.getValue() ? (String) opDiskDrive
						.getKey("DeviceID")
						.getValue() : null;
				String diskDriveSystemName = null != opDiskDrive
						.getKey("SystemName")
						&& null != opDiskDrive.getKey(
								"SystemName")
								.getValue() ? (String) opDiskDrive
						.getKey("SystemName")
						.getValue() : null;

				// both references must name the same drive on this device
				if (null != diskDriveSystemName
						&& null != ddViewSystemName
						&& null != diskDriveDeviceID
						&& null != ddViewDeviceID
						&& diskDriveSystemName.equals(ddViewSystemName)
						&& diskDriveDeviceID.equals(ddViewDeviceID)
						&& diskDriveSystemName.equals(device
								.getStorageSystemName())) {
					// Example: if both ends carry the same system name as the device and the same
					// DeviceID, that ID is parsed and looked up; if either value differs, the
					// result is not found.
					int deviceIDValues[] = PDEVInfoEntry
							.parseDeviceID(diskDriveDeviceID);

					if (null != deviceIDValues) {
						PDEVInfoEntry entry = PDEVInfoEntry.find(
								device.getRMIObject(), deviceIDValues[0],
								deviceIDValues[1]);
						if (null != entry) {
							// The references are rebuilt from the entry, so the returned instance
							// carries generated paths rather than the paths the caller supplied.
							opDiskDrive = getReference1Instrumentation()
									.generateObjectPath(op, entry);
							opDDView = getReference2Instrumentation()
									.generateObjectPath(op, entry);

							return generateInstance(op, localOnly,
									includeClassOrigin, propertyList,
									opDiskDrive, opDDView);
						}
					}
				}
			}
		} catch (WBEMException we) {
			// throw on, basically
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}

		// ...no valid entry.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {

		// Unlike assocEnumerate there is no resultRole, and the result is always the association
		// itself, with both endpoints rebuilt from the located entry.
		try {
			// check for valid assocName
			if (null != assocName
					&& "HITACHI_DiskDriveDiskDriveView"
							.equalsIgnoreCase(assocName.getObjectName())) {
				RMIObjectMapping device = null;
				String deviceID = null;
				String sysName = null;

				// Only role is checked against the starting class's property name; instanceExists
				// must confirm the endpoint before its device is looked up.
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference1Instrumentation().instanceExists(
								objectName)) {
					device = ProviderLibs
							.getManagedDeviceFromObjectPath(
									objectName,
									"SystemName");
					deviceID = null != objectName.getKey("DeviceID")
							&& null != objectName.getKey("DeviceID").getValue() ? (String) objectName
							.getKey("DeviceID").getValue() : null;
					sysName = null != objectName.getKey("SystemName")
							&& null != objectName.getKey("SystemName")
									.getValue() ? (String) objectName.getKey(
							"SystemName").getValue() : null;
				} else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& getReference2Instrumentation().instanceExists(
								objectName)) {
					device = ProviderLibs
							.getManagedDeviceFromObjectPath(
									objectName,
									"DDSystemName");
					deviceID = null != objectName.getKey("DDDeviceID")
							&& null != objectName.getKey("DDDeviceID")
									.getValue() ? (String) objectName.getKey(
							"DDDeviceID").getValue() : null;
					sysName = null != objectName.getKey("DDSystemName")
							&& null != objectName.getKey("DDSystemName")
									.getValue() ? (String) objectName.getKey(
							"DDSystemName").getValue() : null;
				}

				// if valid, return results
				if (null != device && null != deviceID && null != sysName
						&& sysName.equals(device.getStorageSystemName())) {
					int deviceIDValues[] = PDEVInfoEntry.parseDeviceID(deviceID);

					if (null != deviceIDValues) {
						PDEVInfoEntry entry = PDEVInfoEntry.find(
								device.getRMIObject(), deviceIDValues[0],
								deviceIDValues[1]);
						if (null != entry) {
							// create both object paths and return them
							CIMObjectPath opDiskDrive = getReference1Instrumentation()
									.generateObjectPath(objectName, entry);
							CIMObjectPath opDDview = getReference2Instrumentation()
									.generateObjectPath(objectName, entry);
							// The association path or instance is built from the regenerated
							// endpoint paths, not from objectName's own keys.
							if (isObjectPath) {
								CIMObjectPath op = generateObjectPath(
										objectName, opDiskDrive, opDDview);
								iter.add(op);
							} else {
								CIMInstance inst = generateInstance(objectName,
										false, includeClassOrigin,
										propertyList, opDiskDrive, opDDview);
								iter.add(inst);
							}
						}
					}
				}
			}

			// As in assocEnumerate, an unmatched objectName still ends with done and an empty
			// result.
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			// pass through, basically...
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}
}
