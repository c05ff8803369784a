/*
 * Serves a CIM association linking composite LDEV extents (reference 1, Antecedent) to
 * snapshot-volume composite extents (reference 2, Dependent), answering enumerate, getInstance,
 * associator and reference requests. Both ends are resolved from a DeviceNumber found through the
 * DeviceID and SystemName keys of an incoming path, and the two reference paths are built by the
 * endpoint instrumentations given to the superclass. Full enumeration walks the QSV volumes of
 * every managed device through a per-device Callback that turns each DeviceNumber into an
 * association path or instance via addCompositeDN. The three enumerating methods report failure by
 * setting a WBEMException on the caller's iterator and closing it, and otherwise mark that
 * iterator done.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Association between HITACHI_CompositeLDEVExtent (Antecedent) and
 * HITACHI_SnapshotVolumeCompositeExtent (Dependent).
 */

public final class SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation extends	BaseAssocInstrumentation {

	/**
	 * Adapter that receives DeviceNumbers pushed by DeviceNumber.getDNs and feeds them, as
	 * association objects, into the per-device iterator it was built with.
	 */
	private class Callback<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {
		protected Callback(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, boolean localOnly,
				boolean includeClassOrigin, String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		/**
		 * Returns false only once the iterator is closed, which tells the producer to stop; a null
		 * item is skipped and still returns true. Any failure while adding is stored on the
		 * iterator and closes it, so the next call returns false.
		 */
		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			if (mIter.isClosed()) {
				ret = false;
			} else {
				try {
					if (null != item) {
						addCompositeDN(mIter, mOP, item, mIsObjectPath, mLocalOnly, mIncludeClassOrigin, mPropertyList);
					}
				} catch (Exception e) {
					// Non-WBEM exceptions become CIM_ERR_FAILED with the cause kept, so the
					// consumer of the iterator sees one exception type.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),null,e);
					mIter.setException(we);
					mIter.close();
				} catch (Throwable th) {
					if (null != mIter) {
						WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),null,th);
						mIter.setException(we);
						mIter.close();
					}
				}
			}
			return ret;
		}
	}

	/**
	 * Wires the association class to its two endpoints: reference 1 is the composite LDEV extent
	 * class under the Antecedent role, reference 2 the snapshot volume composite extent class
	 * under the Dependent role, each served by the instrumentation looked up by class name.
	 */
	protected SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation() {
		super("HITACHI_SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent", "HITACHI_CompositeLDEVExtent", "Antecedent",
				(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation")), "HITACHI_SnapshotVolumeCompositeExtent", "Dependent",
				(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotVolumeCompositeExtentInstrumentation")));
	}

	/**
	 * Builds both endpoint paths from the same DeviceNumber and adds either the association path
	 * or a full association instance, as isObjectPath selects; a null op or device number adds
	 * nothing.
	 */
	private void addCompositeDN(final CustomCloseableIterator<?> iter, final CIMObjectPath op, DeviceNumber dn, boolean isObjectPath, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws Exception {
		if (null != op && null != dn) {
			CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(op, dn);
			CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(op, dn);
			if (isObjectPath) {
				iter.add(generateObjectPath(op, opLDev, opCompLDev));
			} else {
				iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, opLDev, opCompLDev));
			}
		}
	}

	/**
	 * Returns the objects at the far end of the association from objectName. A request naming
	 * another association class, an objectName of neither endpoint class, a role or resultRole
	 * that does not fit, or an endpoint that does not exist, yields an empty iterator marked done.
	 */
	@Override
	public void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String resultClass,
			final String role, final String resultRole, final boolean includeClassOrigin, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath, final boolean shouldTestInst) throws WBEMException {
		try {
			if ((null != assocName)&&("HITACHI_SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent".equalsIgnoreCase(assocName.getObjectName()))) {
				// Starting from the composite LDEV extent, the matching snapshot extent is the
				// head device of the LUSE group for that DeviceID, and only when that head is a
				// QSV volume.
				if (objectName.getObjectName().equalsIgnoreCase((getReference1ClassName()))&&(null == role  || role.equalsIgnoreCase(getReference1PropertyName()))&&
						(null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())) && getReference1Instrumentation().instanceExists(objectName)) {
					// The managed device comes from the SystemName key; DeviceID then selects the
					// volume on it.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");//get from one of the property
					CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
					if (null != deviceIDProp) {
						String deviceID = (String)(deviceIDProp.getValue());
						if (null != deviceID) {
							DeviceNumber dnLDEV = DeviceNumber.findHeadLUSE(deviceID, device.getRMIObject());
							if(null != dnLDEV && dnLDEV.isQSVvol() ) {
							if (isObjectPath) {
								iter.add(getReference2Instrumentation().generateObjectPath(objectName, dnLDEV));
							} else {							
								iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, dnLDEV));
								}
							}
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase((getReference2ClassName()))&&(null == role || role.equalsIgnoreCase(getReference2PropertyName()))
					&&(null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))&&
					getReference2Instrumentation().instanceExists(objectName)) {
					// Starting from the snapshot extent, its composite components each map to a
					// composite LDEV extent, and a volume without components maps to itself.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");//get from one of the property
					CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
					if (null != deviceIDProp) {
						String deviceID = (String)deviceIDProp.getValue();
						if (null != deviceID) {
							DeviceNumber dn = DeviceNumber.find(deviceID, true,  device.getRMIObject());
							if (dn != null) {
								Long[] compDNs =  dn.getCompositeComponents();
								if(null != compDNs && compDNs.length > 0) {
									for( Long compDN : compDNs) {
										// A component that cannot be found on the device is
										// skipped, so the result can hold fewer entries than
										// compDNs; for example components [10, 11] with only 10
										// found add one entry.
										DeviceNumber dnLDEV = DeviceNumber.find(Long.toString(compDN), false,  device.getRMIObject());
										if (null != dnLDEV) {
											if (isObjectPath) {
												iter.add(getReference1Instrumentation().generateObjectPath(objectName,compDN));
											} else {
												iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, dnLDEV));
											}
										}
									}
								} else {
									if (isObjectPath) {
										iter.add(getReference1Instrumentation().generateObjectPath(objectName,dn));
									} else {
										iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, dn));
									}
								}
							}
						}
					}
				}
			}
		} catch (WBEMException we) {
			// The error is stored on the iterator and the iterator closed before rethrowing, so a
			// consumer reading the iterator sees the failure as well as the caller.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),null,th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only after success; done() ends the iterator, including when nothing was added.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * Lists every association object by walking all managed devices. Each device gets its own
	 * iterator and Callback, filled by DeviceNumber.getDNs restricted to QSV volumes, and the
	 * per-device iterators are then merged into iter by ProviderLibs.processMultipleIterators.
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin,
			final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath,final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo)
	throws WBEMException {
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (final RMIObjectMapping device : devices) {
				CustomCloseableIterator<?> deviceIter;
				// The element type, paths or instances, depends on both isObjectPath and refInfo,
				// and the same choice is passed to the merge below so both sides agree.
				if((ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				// Each callback writes only to its own device's iterator.
				Callback<DeviceNumber> callback = new Callback<DeviceNumber>(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
				// getDNs pushes each matching device number into callback.returnItem; the QSVVOL
				// type limits the walk to QSV volumes.
				DeviceNumber.getDNs(device.getRMIObject(), callback,(short)-1, true, VolumeTypeEnum.QSVVOL);
			}
			// The merge runs after all devices have been queried, so iterList holds every device
			// iterator before this call.
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			if (null != iter) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),null,th);
				iter.setException(we);
				iter.close();
				throw we;
			}
		} finally {
			// Marks iter done unless an error path above has already closed it.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	/**
	 * Extra association properties StartingAddress, EndingAddress (uint64) and OrderIndex
	 * (uint16), each set to the matching ProviderConstants default value.
	 */
	@Override
	public CIMProperty<?>[] getAdditionalProperties() {
		return new CIMProperty<?>[] {
				new CIMProperty<Object>("StartingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				new CIMProperty<Object>("EndingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				new CIMProperty<Object>("OrderIndex", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
		};
	}
	
	
	/**
	 * Resolves one association object from its two reference keys. Both endpoint instances are
	 * fetched first; the pair is valid when the snapshot extent has the same DeviceID as the
	 * composite LDEV extent, or when its DeviceID equals one of that device's composite
	 * components. Any other pair, or a missing key, ends in CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin, final String[] propertyList)
			throws WBEMException {
		try {
			CIMObjectPath opCompVol = (op.getKey(getReference1PropertyName()) != null) ? (CIMObjectPath) op.getKey(getReference1PropertyName()).getValue() : null;
			CIMObjectPath opSnapVol = (op.getKey(getReference2PropertyName()) != null) ? (CIMObjectPath) op.getKey(getReference2PropertyName()).getValue() : null;
			if (null != opCompVol && null != opSnapVol) {
				CIMInstance instComp = getReference1Instrumentation().getInstance(opCompVol, false, false, null);
				CIMInstance instSnap = getReference2Instrumentation().getInstance(opSnapVol, false, false, null);

				// The managed device is taken from the snapshot end's SystemName, and both
				// DeviceIDs are looked up on that device.
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opSnapVol, "SystemName");//get from one of the property
				String compDevID = (null != opCompVol.getKey("DeviceID")) ? (String)(opCompVol.getKey("DeviceID").getValue()) : null;
				String snapDevID = (null != opSnapVol.getKey("DeviceID")) ? (String)(opSnapVol.getKey("DeviceID").getValue()) : null;
				DeviceNumber dn = DeviceNumber.find(compDevID, true,  device.getRMIObject());
				if (null != dn) {
					CIMObjectPath opNewComp = instComp.getObjectPath();
					// Same DeviceID means the volume is its own snapshot extent, and the returned
					// instance uses the paths of the two fetched instances.
					if (compDevID.equals(snapDevID)) {
						return generateInstance(op, localOnly, includeClassOrigin, propertyList, opNewComp, instSnap.getObjectPath());
					} else {
						// Otherwise the snapshot DeviceID must match a component in decimal form;
						// for example components [100, 101] and snapDevID "101" match on the
						// second entry, and the first match returns.
						Long[] compositeDNs = dn.getCompositeComponents();
						if (null != compositeDNs && compositeDNs.length > 0 ) {
							for( Long compositeDN : compositeDNs) {
								if ( (null != compositeDN) && (Long.toString(compositeDN).equals(snapDevID))) {
									DeviceNumber snapDN = DeviceNumber.find(snapDevID, true,  device.getRMIObject());
									CIMObjectPath opNewSnap = getReference2Instrumentation().generateObjectPath(op, snapDN);
									return generateInstance(op, localOnly, includeClassOrigin, propertyList, opNewComp, opNewSnap);
								}
							}
						}
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),null,th);
		}
		// Reached when no pair matched; exceptions from the lookups were already rethrown above as
		// WBEMException.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#
	 * getReference2SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			final CIMObjectPath opRef1) {
		// Copies the DeviceID and SystemName keys present on the reference 1 path, as strings,
		// into the search table; a key absent from the path is left out, so a path with neither
		// gives an empty table.
		Hashtable<String,Object> hTable = new Hashtable<String, Object>();
		String[] props = {"DeviceID","SystemName"};
		for (String prop : props) {
			CIMProperty<?> cpProp = opRef1.getKey(prop);
			if (null != cpProp) {
				String val = (String)cpProp.getValue();
				hTable.put(prop,val);
			}
		}
		//get the value from the compositeLDEV, to get the proper SnapshotVolumeCompositeextent table withsubset of DeviceNumber.
		return hTable ;
	}
	
	/**
	 * Returns the association objects that reference objectName. Unlike assocEnumerate, which
	 * yields the far endpoint, each entry here carries both endpoint paths; role is checked but
	 * there is no result role.
	 */
	@Override
	public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName,
			final CIMObjectPath objectName, final String role, final boolean includeClassOrigin,
			final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath)
			throws WBEMException {
		try {
			if ((null != assocName)&&("HITACHI_SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent".equalsIgnoreCase(assocName.getObjectName()))) {
				String deviceID = null;
				DeviceNumber dnCompLDEV = null;
				// From the composite LDEV extent, the LUSE head device supplies both endpoints,
				// and only when it is a QSV volume.
				if (objectName.getObjectName().equalsIgnoreCase((getReference1ClassName()))&&(null == role  || role.equalsIgnoreCase(getReference1PropertyName()))) {
					if ( getReference1Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");//get from one of the property
						CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
						if(null != deviceIDProp) {
							deviceID = (String)deviceIDProp.getValue();
							dnCompLDEV = DeviceNumber.findHeadLUSE(deviceID, device.getRMIObject());
							if(null !=dnCompLDEV && dnCompLDEV.isQSVvol() ) {
								CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(objectName, dnCompLDEV);
								CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(objectName, dnCompLDEV);
								if (isObjectPath) {
									iter.add(generateObjectPath(objectName, opLDev, opCompLDev));
								} else {
									iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, opLDev, opCompLDev));
								}
							}
						}
					}
				}else if (objectName.getObjectName().equalsIgnoreCase((getReference2ClassName()))&&
						(null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
					// From the snapshot extent, the device number found for its DeviceID supplies
					// both endpoints through addCompositeDN, which adds nothing if no device
					// number was found.
					if (getReference2Instrumentation().instanceExists(objectName)) {
						
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");//get from one of the property
						CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
						if(null != deviceIDProp) {
							deviceID = (String)deviceIDProp.getValue();
							if (null != deviceID) {
								DeviceNumber dn = DeviceNumber.find(deviceID, true,  device.getRMIObject());
								addCompositeDN(iter, objectName, dn, isObjectPath, false, includeClassOrigin, propertyList);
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
		} catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),null,th);
			// Only this path logs; WBEMExceptions are passed on without logging.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

		// done() marks completion, also when no branch matched and the iterator is empty.
		if (null != iter) {
			iter.done();
		}
	}
}
