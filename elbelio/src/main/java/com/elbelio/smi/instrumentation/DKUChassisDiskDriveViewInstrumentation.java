/*
 * Serves the association that links each DKU chassis, as GroupComponent, to the disk drive views
 * it holds, as PartComponent. It builds chassis and disk drive view objects through the two
 * instrumentations set up in the constructor. Full enumeration and chassis-side reference lookups
 * walk a managed device's physical device entries and feed them to the inner callback. That
 * callback pairs each entry that has a chassis location with its chassis and adds the association
 * path or instance to the result iterator. The associator, reference and single-instance lookups
 * resolve a disk drive view to its chassis through its parsed DDDeviceID pair. The three
 * enumeration methods report failure by setting a WBEMException on the iterator, closing it and
 * rethrowing.
 */
package com.elbelio.smi.instrumentation;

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

public class DKUChassisDiskDriveViewInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Callback that turns each PDEVInfoEntry into a DKU chassis / disk drive view association.
	 */
	private class Callback<E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E> {

		/**
		 * All arguments go unchanged to the IteratorCallbackIMPL constructor, and both callers
		 * here pass refInfo as null.
		 */
		protected Callback(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
				boolean localOnly, boolean includeClassOrigin, String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		/**
		 * Returns false only when the target iterator is already closed; every other item returns
		 * true, including one that is skipped or fails. A failure becomes CIM_ERR_FAILED, is set
		 * on the iterator and closes it, so the next call returns false.
		 */
		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			if (mIter.isClosed()) {
				ret = false;
			} else {
				try {
					PDEVInfoEntry entry = item;
					// An entry without a chassis location has no chassis to pair with, so it adds
					// nothing, and returning true keeps the walk going.
					if (null == entry.getChassisLocation()) {
						return ret;
					}
					// The device is looked up by the entry's serial number. The chassis path is
					// then built from the device's RMI object and the location as a string, the
					// argument pair that DKUChassisInstrumentation.generateObjectPath validates.
					RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber());
					final CIMObjectPath opDKU = getReference1Instrumentation().generateObjectPath(mOP, device.getRMIObject(),
							String.valueOf(entry.getChassisLocation()));
					final CIMObjectPath opDDV = getReference2Instrumentation().generateObjectPath(mOP, entry);
					
					// mOP is the request path when called from enumerate but the resolved chassis
					// path when called from refEnumerate.
					if (mIsObjectPath) {
				        mIter.add(generateObjectPath(mOP, opDKU, opDDV));
					} else {
				        mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, opDKU, opDDV));
					}
				} catch (Exception e) {
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
					mIter.setException(we);
					mIter.close();
				}
			}
			return ret;
		}
	}
	
	/**
	 * Reference 1 is the HITACHI_DKUChassis GroupComponent and reference 2 the
	 * HITACHI_DiskDriveView PartComponent; the getReference1/getReference2 accessors used below
	 * return these names and instrumentations.
	 */
	protected DKUChassisDiskDriveViewInstrumentation() {
		super("HITACHI_DKUChassisDiskDriveView",
			  "HITACHI_DKUChassis", "GroupComponent",
			  BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKUChassisInstrumentation"),
			  "HITACHI_DiskDriveView", "PartComponent",
			  BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation"));
	}

	/**
	 * @see BaseAssocInstrumentation#assocEnumerate(CustomCloseableIterator, CIMObjectPath, CIMObjectPath,
	 *      String, String, String, boolean, String[], String, String, boolean, boolean)
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Cleared when the disk drive view enumeration is handed the caller's iterator, or once
		// done() has been called, so done() is called here at most once and not on that path.
		boolean needToCloseIter = true;
		try {
			// A null or different association class returns nothing, and the trailing done() still
			// finishes the iterator.
			if ((null != assocName) &&
					"HITACHI_DKUChassisDiskDriveView".equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) {
					// With a chassis passed in, the role must be GroupComponent and the result
					// role PartComponent; a null role or result role is accepted as no
					// restriction.
					if ((null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
							(null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
						// DKU chassis passed in, enumerate its disk drive views.
						CIMInstance dkuInst = null;
						try {
							// A chassis that no longer exists gives CIM_ERR_NOT_FOUND, which is
							// swallowed so the request ends with an empty result; any other error
							// propagates.
							dkuInst = getReference1Instrumentation().getInstance(objectName, false, false, new String[0]);
						} catch (WBEMException e) {
							if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
								throw e;
							}
						}
						if (null != dkuInst) {
							CIMObjectPath opDKU = dkuInst.getObjectPath();
							// Get the chassis tag.
							CIMProperty<?> tagProp = (CIMProperty<?>)opDKU.getKey("Tag");
							if (null != tagProp) {
								String tag = (String) tagProp.getValue();
								Hashtable<String, Object> depSearchProps = new Hashtable<String, Object>();
								depSearchProps.put("DDSystemName", tag);
								// The path keeps the caller's scheme, host, port and namespace but
								// names the disk drive view class with no keys. The chassis Tag
								// becomes the expected DDSystemName value, so that enumeration
								// writes matching disk drive views straight into iter.
								CIMObjectPath depOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
										objectName.getNamespace(), getReference2ClassName(), null);
								needToCloseIter = false;
								getReference2Instrumentation().enumerate(iter, depOP, false, includeClassOrigin, propertyList,
										filterQueryLanguage, filterQuery, continueOnError, isObjectPath, depSearchProps, null);
							}
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) {
					if ((null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
							(null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
						// Disk drive view passed in, find the DKU chassis holding it.
						CIMProperty<?> ddvID = (CIMProperty<?>)objectName.getKey("DDDeviceID");
						if (null != ddvID) {
							// parseDeviceID returns null for a value it cannot parse, which gives
							// an empty result; otherwise its first two values select the chassis
							// location in ChassisInfo.
							int deviceIDValues[] = PDEVInfoEntry.parseDeviceID((String) ddvID.getValue());
							if (null != deviceIDValues) {
								RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
										"DDSystemName");

								String chassisLocation = null;
								try {
									ChassisInfo info = ChassisInfo.getChassisInfo(device.getSerialNumber());
									chassisLocation = info.getChassisLocation(deviceIDValues[0], deviceIDValues[1]);
								} catch (WBEMException we) {
									mLogger.log(Level.SEVERE, "Error getting ChassisInfo", we);
									chassisLocation = null;
								}
								if (null != chassisLocation) {
									if (isObjectPath) {
										// The associator returns the chassis object itself, not
										// the association, built from the device's RMI object and
										// the location string.
										iter.add(getReference1Instrumentation().generateObjectPath(objectName,
												device.getRMIObject(), String.valueOf(chassisLocation)));
									} else {
										iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList,
												device.getRMIObject(), String.valueOf(chassisLocation)));
									}
								}
							}
						}
					}
				}
				if (null != iter && needToCloseIter) {
					iter.done();
					needToCloseIter = false;
				}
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
		if (null != iter && needToCloseIter) {
			iter.done();
		}
	}

    /**
     * Enumerates the associations between DKU chassis and disk drive views of all managed devices.
     *
     * {@inheritDoc}
     * 
     * @see BaseInstrumentation#enumerate(CustomCloseableIterator, CIMObjectPath, boolean, boolean, String[],
     *      String, String, boolean, boolean, Hashtable, ReferenceInfo)
     */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
			final boolean localOnly, final boolean includeClassOrigin, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo)
			throws WBEMException {
		
		try {
			final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (final RMIObjectMapping device : devices) {
				CustomCloseableIterator<?> deviceIter = null;
				// The element type comes from isReturnIteratorForObjectPath, which also looks at
				// refInfo, while the callback still chooses paths or instances from isObjectPath
				// alone.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
			        deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
			        deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				// One iterator per device; they are merged into iter by processMultipleIterators.
				Callback<PDEVInfoEntry> callback = new Callback<PDEVInfoEntry>(deviceIter,
						isObjectPath, null, op, false, includeClassOrigin, propertyList);
				// The same -1, -1 and null arguments are passed for every device, whereas
				// refEnumerate passes a chassis ID in the last position to narrow the entries.
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1, null);
			}
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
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
		} finally {
			// done() runs here only if iter is still open, so a request closed by a catch block is
			// not also marked done.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}

		}
	}

	/**
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getInstance(javax.cim.CIMObjectPath,
	 *      boolean, boolean, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath op, boolean localOnly,
			final boolean includeClassOrigin, final String[] propertyList) throws WBEMException {
        try {
            final String dkuPropName = getReference1PropertyName();
            // Each reference key holds the referenced object path; a missing key leaves it null,
            // which leads to CIM_ERR_NOT_FOUND below.
            final CIMObjectPath dkuOP =
                (op.getKey(dkuPropName) != null) ? (CIMObjectPath) op.getKey(dkuPropName).getValue() : null;
            final String ddvPropName = getReference2PropertyName();
            final CIMObjectPath ddvOP =
                (op.getKey(ddvPropName) != null) ? (CIMObjectPath) op.getKey(ddvPropName).getValue() : null;

            // Both referenced objects must exist in their own instrumentations before the link
            // between them is checked.
            if (null != ddvOP && null != dkuOP &&
            		getReference1Instrumentation().instanceExists(dkuOP) && 
					getReference2Instrumentation().instanceExists(ddvOP)) {
            	final String dkuTag = (String) dkuOP.getKey("Tag").getValue();
            	final String deviceID = (String) ddvOP.getKey("DDDeviceID").getValue();
    			// The chassis Tag is split into the device serial and the chassis ID, its end
    			// string at ID_SEPERATOR_AS_CHAR; if either is null, the link is not checked.
    			final String serial = ProviderLibs.getSerialFromString(dkuTag);
    			final String chassisID = ProviderLibs.getEndString(dkuTag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
    			if (null != serial && null != chassisID) {
    				final int ids[] = PDEVInfoEntry.parseDeviceID(deviceID);
    				if (null != ids) {
    					final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
						final PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), ids[0], ids[1]);
    					// The pair forms an association only when the disk drive view's entry
    					// reports exactly this chassis location; otherwise control falls through
    					// to CIM_ERR_NOT_FOUND.
    					if (null != entry && chassisID.equals(entry.getChassisLocation())) {
	    					return generateInstance(op, localOnly, includeClassOrigin, propertyList, dkuOP, ddvOP);
    					}
    				}
    			} 
            } 
        } catch (WBEMException we) {
            throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
	
	/**
	 * @see BaseAssocInstrumentation#refEnumerate(CustomCloseableIterator, CIMObjectPath,
	 *      CIMObjectPath, String, boolean, String[], String, String, boolean, boolean)
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		boolean needToCloseIter = true;
		try {
			if ((null != assocName) &&
					"HITACHI_DKUChassisDiskDriveView".equalsIgnoreCase(assocName.getObjectName())) {
				// Unlike assocEnumerate, this returns association objects, and only role can
				// restrict which side was passed in.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
						(null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
					// DKU chassis passed in, return the associations to its disk drive views.
					CIMInstance dkuInst = null;
					try {
						// As in assocEnumerate, a missing chassis is swallowed and gives an empty,
						// finished result.
						dkuInst = getReference1Instrumentation().getInstance(objectName, false,	false, new String[0]);
					} catch (WBEMException e) {
						if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
							throw e;
						}
					}
					if (null != dkuInst) {
						final CIMObjectPath opDKU = dkuInst.getObjectPath();
						final CIMProperty<?> tagProp = (CIMProperty<?>)opDKU.getKey("Tag");
						final String tag = (String) tagProp.getValue();
						final String serial = ProviderLibs.getSerialFromString(tag);
						final String chassisID = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
						// Serial and chassis ID come from the Tag as in getInstance; if either is
						// missing the Tag is logged, and an unknown serial also returns nothing.
						if (null != serial && null != chassisID) {
							final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
							if (null != device) {
								needToCloseIter = false;
								// The callback gets the chassis path as its base path and writes
								// straight into iter, which is why needToCloseIter is cleared and
								// this method does not call done().
								Callback<PDEVInfoEntry> callback = new Callback<PDEVInfoEntry>(iter,
										isObjectPath, null, opDKU, false, includeClassOrigin, propertyList);
								// Only entries in this chassis are passed to the callback.
								PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1, chassisID);
							}
						} else {
							mLogger.log(Level.SEVERE, "Could not find device: {0}", tag);
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
						(null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
						getReference2Instrumentation().instanceExists(objectName)) {
					final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
							"DDSystemName");
					final CIMProperty<?> ddvIDProp = (CIMProperty<?>)objectName.getKey(
							"DDDeviceID");
					int deviceIDValues[] = PDEVInfoEntry.parseDeviceID((String) ddvIDProp.getValue());
					if (null != deviceIDValues) {
						final PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
						// An entry with no chassis location has no association and gives an empty
						// result.
						if (null != entry && null != entry.getChassisLocation()) {
							CIMObjectPath opDKU = getReference1Instrumentation().generateObjectPath(objectName,	device.getRMIObject(), entry.getChassisLocation());
							CIMObjectPath opDDV = getReference2Instrumentation().generateObjectPath(objectName,	entry);
							if (isObjectPath) {
						        iter.add(generateObjectPath(objectName, opDKU, opDDV));
							} else {
						        iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList,
						        		opDKU, opDDV));
							}
						}
					}
				}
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
		} finally {
			// done() is skipped only when the chassis callback has taken over iter; every other
			// outcome, including an empty one, is finished here.
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		}
	}
	
}
