/*
 * Serves the CIM association between DKU chassis (reference1, role GroupComponent) and physical
 * disks (reference2, role PartComponent), answering associator, reference, enumerate and
 * getInstance requests. Endpoint object paths and instances come from the two endpoint
 * instrumentations and are combined by the inherited association builders. Per-disk data flows
 * from PDEVInfoEntry.getPDEVInfoEntry into the inner Callback, which adds one association per
 * entry to a CustomCloseableIterator. On failure it records the error on that iterator and closes
 * it. Each public method either finishes its iterator with done() or with setException and close,
 * unless the iterator has been handed to another instrumentation or to a callback.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisInfo;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class PhysicalDiskDKUInstrumentation extends BaseAssocInstrumentation {
	/**
	 * Turns each PDEVInfoEntry it is given into one association, as a path or an instance, built
	 * from the entry's chassis path and disk path. It returns false only when the target iterator
	 * is already closed, and true otherwise, including right after it has recorded a failure.
	 */
	private class Callback<E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E> {
		protected Callback(CustomCloseableIterator<?> iter, boolean isObjectPath,
				ReferenceInfo refInfo, CIMObjectPath op,
				boolean localOnly, boolean includeClassOrigin,
				String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin,
					propertyList);
		}
		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			// A closed iterator takes no more items, whether it was closed by a failure here or by
			// its consumer.
			if (mIter.isClosed()) {
				ret = false;
			} else {
				try {
					PDEVInfoEntry entry = item;
					// The entry's serial number selects the managed device mapping; without one,
					// neither endpoint path can be built, so this is reported as a failure.
					RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(
							entry.getSerialNumber());
					if (null == device) {
						throw new WBEMException("could not locate managed device: " +
								entry.getSerialNumber());
					}
					RMIObjectCache rmiObj = device.getRMIObject();
					CIMObjectPath opDKU =
						getReference1Instrumentation().generateObjectPath(mOP,
								rmiObj, String.valueOf(entry.getChassisLocation()));
					CIMObjectPath opPD =
						getReference2Instrumentation().generateObjectPath(mOP, entry);
					// The qualified calls reach the association's own builders on the enclosing
					// instance, pairing the chassis path with the disk path.
					if (mIsObjectPath) {
						mIter.add(PhysicalDiskDKUInstrumentation.this.generateObjectPath(mOP, opDKU, opPD));
					} else {
						mIter.add(
								PhysicalDiskDKUInstrumentation.this.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin,
										mPropertyList, opDKU, opPD));
					}
				} catch (WBEMException we) {
					// The failure is stored on the iterator and not rethrown, so the producer
					// keeps running but every later item returns false.
					mIter.setException(we);
					mIter.close();
				} catch (Exception e) {
					// catch any exceptions from provider and stuff them into
					// an exception that can be thrown back to the client
					WBEMException we = new WBEMException(
							WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
					mIter.setException(we);
					mIter.close();
				}
			}
			return ret;
		}
	}
	
	/**
	 * Registers the association class, the chassis endpoint as reference1 with role GroupComponent
	 * and the disk endpoint as reference2 with role PartComponent; both endpoint instrumentations
	 * are looked up by class name.
	 */
	protected PhysicalDiskDKUInstrumentation() {
		super(
				"HITACHI_PhysicalDiskDKU",
				"HITACHI_DKUChassis",
				"GroupComponent",
				BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.DKUChassisInstrumentation"),
				"HITACHI_PhysicalDisk",
				"PartComponent",
				BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.PhysicalDiskInstrumentation"));
	}
	
	/**
	 * Associators request in two directions. From a chassis, with role null or GroupComponent and
	 * resultRole null or PartComponent, it streams that chassis's disks. From a disk, with the
	 * mirrored roles, it returns its one chassis. Any other class, role pair or association name
	 * yields an empty, finished result.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role, 
			String resultRole, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException {
		try {
			boolean needToCloseIter = true;
			if (null != assocName &&
					"HITACHI_PhysicalDiskDKU".equalsIgnoreCase(
							assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
						(null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
						(null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
					// Objectname is reference1 (DKUChassis).
					// So we need to enum all PhysicalDisk instances
					
					CIMInstance dkuInst = null;
					// The chassis must exist. NOT_FOUND leaves dkuInst null and gives an empty
					// response; any other error propagates to the outer handler.
					try {
						dkuInst = getReference1Instrumentation().getInstance(
								objectName, false, false, new String[0]);
					} catch (WBEMException e) {
						// the object passed in may not exist, which is ok,
						// but if it does not, we will send back an empty response
						if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
							throw e;
						}
					}
					if (null != dkuInst) {
						// hand off work to the PhysicalDisk instrumentation provider
						CIMObjectPath opDKU = dkuInst.getObjectPath();
						// The returned canonical chassis path supplies the filter values; see
						// getReference2SearchProperties for how its Tag is split.
						Hashtable<String, Object> depSearchProps =
							getReference2SearchProperties(opDKU);
						CIMObjectPath depOP = new CIMObjectPath(objectName.getScheme(),
							objectName.getHost(), objectName.getPort(),
							assocName.getNamespace(), getReference2ClassName(), null);
						// The disk enumerate finishes or closes the iterator itself, so this
						// method must not call done() on it a second time.
						needToCloseIter = false;
						getReference2Instrumentation().enumerate(iter, depOP, false,
								includeClassOrigin, propertyList, filterQueryLanguage,
								filterQuery, continueOnError, isObjectPath,
								depSearchProps, null);
					}
				} else if (objectName.getObjectName()
						.equalsIgnoreCase(getReference2ClassName()) &&
						(null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
						(null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
					// Objectname is reference2 (PhysicalDisk) and this is a trivial instance

					CIMProperty<?> tagProp = objectName.getKey("Tag");
					// A disk path without a Tag key, or with a Tag that parseTag cannot read (null
					// result), yields no chassis and an empty result.
					if (null != tagProp) {
						String tagVal = (String)tagProp.getValue();
						int[] deviceIDValues = PDEVInfoEntry.parseTag(tagVal,
								null);
						if (null != deviceIDValues) {
							String chassisLocation;
							// The serial number is taken from the Tag and the two parsed ID values
							// locate the chassis. A lookup failure is logged and treated as "no
							// chassis", so the client gets an empty result instead of an error.
							try {
								ChassisInfo info = ChassisInfo.getChassisInfo(
										ProviderLibs.getSerialFromString(tagVal));
								chassisLocation =
									info.getChassisLocation(deviceIDValues[0], deviceIDValues[1]);
							} catch (WBEMException we) {
								mLogger.log(Level.SEVERE,
										"Error getting ChassisInfo", we);
								chassisLocation = null;
							}
							if (null != chassisLocation) {
								RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
										objectName, "Tag");
								// Only the chassis endpoint is returned here, not the association
								// object.
								if (isObjectPath) {
									iter.add(getReference1Instrumentation().generateObjectPath(
											objectName, device.getRMIObject(),
											String.valueOf(chassisLocation)));
								} else {
									iter.add(getReference1Instrumentation().generateInstance(
											objectName, false, includeClassOrigin, propertyList,
											device.getRMIObject(),
											String.valueOf(chassisLocation)));
								}
							}
						}
					}
				}
			}
			// Done only when the work was not handed off; otherwise the handling instrumentation
			// owns the iterator's completion.
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// The error is both stored on the iterator and rethrown, so the streaming consumer and
			// the direct caller each see it.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// catch any exceptions from provider and stuff them into
			// an exception that can be thrown back to the client
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Enumerates every association across all managed devices. Each device gets its own iterator
	 * fed by a Callback, with getPDEVInfoEntry given -1, -1 and null as selectors.
	 * processMultipleIterators then merges these iterators into iter.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath,
			Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
		Collection<RMIObjectMapping> devices =
			RMIObjectMapping.getAllRMIObjectMappings();
		try {
			List<CustomCloseableIterator<?>> iterList =
				new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices) {
				CustomCloseableIterator<?> deviceIter;
				// The element type of each per-device iterator is chosen by the same test that is
				// passed to the merge, so paths and instances are never mixed.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				Callback<PDEVInfoEntry> callback = new Callback<PDEVInfoEntry>(
						deviceIter, isObjectPath, null, op, false, includeClassOrigin,
						propertyList);
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback,
						-1, -1, null);
			}
			ProviderLibs.processMultipleIterators(iter, iterList,
					ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// catch any exceptions from provider and stuff them into
			// an exception that can be thrown back to the client
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			// Finishes the iterator only if it is still open, so an iterator closed with an
			// exception is not then marked done.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	/**
	 * Both reference keys must be present. Each endpoint is fetched, and a missing one throws,
	 * which passes straight out. The disk's PDEVInfoEntry must then report the same chassis
	 * location as the last segment of the chassis Tag. For example, if the chassis Tag ends in the
	 * separator followed by 3, the disk's entry must report chassis location "3".
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// The instance being asked for will be within the op passed in
		// We need to take the DKUChassis object path and PhysicalDisk object path that is part of
		// the op passed in, and check if equivalent DKUChassis and PhysicalDisk instances actually exist

		try {
			String dkuPropName = getReference1PropertyName();
			CIMObjectPath opDKU = (op.getKey(dkuPropName) != null) ?
					(CIMObjectPath)op.getKey(dkuPropName).getValue() : null;
			String pdPropName = getReference2PropertyName();
			CIMObjectPath opPD = (op.getKey(pdPropName) != null) ?
					(CIMObjectPath)op.getKey(pdPropName).getValue() : null;
			
			if (null != opPD && null != opDKU) {
				CIMInstance instDKU = getReference1Instrumentation().getInstance(
						opDKU, false, false, new String[0]);
				CIMInstance instPD = getReference2Instrumentation().getInstance(
						opPD, false, false, new String[0]);
				// The endpoint instances' own paths replace the request's paths, so the Tag keys
				// read below are in the form the endpoint instrumentations generate; the instances
				// are no longer needed.
				opPD = instPD.getObjectPath();
				instPD = null;
				opDKU = instDKU.getObjectPath();
				instDKU = null;
				
				String dkuTag = (String)opDKU.getKey("Tag").getValue();
				String pdTag = (String)opPD.getKey("Tag").getValue();
				if (null != dkuTag && null != pdTag) {
					// now lets do some comparing to see if the pieces match up
					String chassisID = ProviderLibs.getEndString(dkuTag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
							opPD, "Tag");
					
					int[] deviceIDValues = PDEVInfoEntry.parseTag(pdTag, null);
					if (null != deviceIDValues) {
						PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(),
								deviceIDValues[0], deviceIDValues[1]);
						// An unknown disk, or one in a different chassis, falls through to
						// NOT_FOUND.
						if (null != entry) {
							if (chassisID.equals(entry.getChassisLocation())) {
								// we found a valid instance
								return generateInstance(op, localOnly,
										includeClassOrigin, propertyList, opDKU, opPD);
							}
						}
					}
				}
			}
		} catch (WBEMException we) {
			// WBEMExceptions keep their original ID, such as NOT_FOUND from an endpoint lookup;
			// anything else becomes CIM_ERR_FAILED with the cause attached.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}
		
		// if we got here, then something was not found
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
				op.toString());
	}

	/**
	 * Maps a chassis path to disk search values. The full chassis Tag becomes SystemName, and the
	 * part after its last ID separator becomes ChassisLocation. A path without a Tag gives an
	 * empty table.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> tagProp = opRef1.getKey("Tag");
		if (null != tagProp) {
			String tag = (String)tagProp.getValue();
			ret.put("SystemName", tag);
			String chassisID = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			ret.put("ChassisLocation", chassisID);
		}
		return ret;
	}

	/**
	 * References request. From an existing chassis, the Callback writes the associations directly
	 * into iter, with getPDEVInfoEntry filtered by the chassis ID taken from the Tag. From an
	 * existing disk, it returns the single association built from the disk's entry. Other inputs
	 * give an empty, finished result.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String role, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		try {
			boolean needToCloseIter = true;
			if (null != assocName &&
					"HITACHI_PhysicalDiskDKU".equalsIgnoreCase(
							assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
						(null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
					// Objectname is reference1 (DKUChassis).
					// So we need to enum all PhysicalDisk instances
					
					CIMInstance dkuInst = null;
					try {
						dkuInst = getReference1Instrumentation().getInstance(
								objectName, false, false, new String[0]);
					} catch (WBEMException e) {
						// the object passed in may not exist, which is ok,
						// but if it does not, we will send back an empty response
						if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
							throw e;
						}
					}
					if (null != dkuInst) {
						// we know the class of the unknown has to be PhysicalDisk since
						// thats the only one associated to a DKUChassis
						CIMObjectPath opDKU = dkuInst.getObjectPath();
						CIMProperty<?> tagProp = opDKU.getKey("Tag");
						if (null != tagProp) {
							String tag = (String)tagProp.getValue();
							String chassisID = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
							// If the chassis ID is null, needToCloseIter stays true and the empty
							// result is finished below.
							if (null != chassisID) {
								RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
										opDKU, "Tag");
								// From here the iterator is left to the callback path, so this
								// method does not call done() on it.
								needToCloseIter = false;
								// The chassis path, not the request path, is the Callback's base
								// path for building associations.
								Callback<PDEVInfoEntry> callback = new Callback<PDEVInfoEntry>(
										iter, isObjectPath, null, opDKU, false, includeClassOrigin,
										propertyList);
								PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1, chassisID);
							}
						}
					}
				} else if (objectName.getObjectName()
						.equalsIgnoreCase(getReference2ClassName()) &&
						(null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
					// Objectname is reference2 (PhysicalDisk) and this is a trivial instance
					
					if (getReference2Instrumentation().instanceExists(objectName)) {
						CIMProperty<?> tagProp = objectName.getKey("Tag");
						if (null != tagProp) {
							String tagVal = (String)tagProp.getValue();
							int[] deviceIDValues = PDEVInfoEntry.parseTag(tagVal,
								null);
							if (null != deviceIDValues) {
								RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
										objectName, "Tag");
								RMIObjectCache rmiObj = device.getRMIObject();
								PDEVInfoEntry entry = PDEVInfoEntry.find(rmiObj, deviceIDValues[0], deviceIDValues[1]);
								// A disk whose entry is missing or has no chassis location belongs
								// to no chassis, so nothing is returned.
								if (null != entry && null != entry.getChassisLocation()) {
									CIMObjectPath opDKU =
										getReference1Instrumentation().generateObjectPath(objectName,
												rmiObj, entry.getChassisLocation());
									CIMObjectPath opPD =
										getReference2Instrumentation().generateObjectPath(objectName, entry);
									if (isObjectPath) {
										iter.add(generateObjectPath(objectName, opDKU, opPD));
									} else {
										iter.add(
												generateInstance(objectName, false, includeClassOrigin,
														propertyList, opDKU, opPD));
									}
								}
							}
						}
					}
				}
			}
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// catch any exceptions from provider and stuff them into
			// an exception that can be thrown back to the client
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
