/*
 * Provides an association between LDEV extent instances (the Antecedent) and composite LDEV extent
 * instances (the Dependent). Device numbers are looked up per managed device through
 * RMIObjectMapping. A device number with composite components gives one association row for each
 * component that can be resolved, and one without components gives a single row that pairs it with
 * itself. enumerate walks every mapped device and feeds its device numbers through a Callback into
 * a per-device iterator, then merges those iterators; assocEnumerate and refEnumerate answer from
 * one given endpoint, and getInstance checks both key paths. On failure each public entry point
 * stores a WBEMException on the iterator and closes it; on success it calls done().
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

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
 * CompositeLDEVExtentBasedOnLDEVExtent.
 */
public final class CompositeLDEVExtentBasedOnLDEVExtentInstrumentation extends BaseAssocInstrumentation {
	
	/**
	 * Receives each device number that DeviceNumber.getDNs produces for one device and writes the
	 * resulting association rows into that device's own iterator, using the request options kept
	 * by IteratorCallbackIMPL.
	 */
	private class Callback<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {
		
		protected Callback(final CustomCloseableIterator<?> iter, final boolean isObjectPath, final ReferenceInfo refInfo, final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrign, final String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrign, propertyList);
		}
		
		/**
		 * Returns false once the iterator is closed and true otherwise; a null item adds nothing
		 * but still returns true.
		 */
		@Override
		public boolean returnItem(final E item) {
			boolean ret = true;
			if (mIter.isClosed()) {
				ret = false;
			} else {
				try {
					if (null != item) {
						addCompositeDN(mIter, mOP, item, mIsObjectPath, mLocalOnly, mIncludeClassOrigin, mPropertyList);
					}
				} catch (Exception e) {
					// Errors are not thrown out of the callback. They are wrapped as
					// CIM_ERR_FAILED, stored on this device's iterator, and the iterator is
					// closed, so later items see isClosed and return false.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
					mIter.setException(we);
					mIter.close();
				} catch (Throwable th) {
					if (null != mIter) {
						WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
						mIter.setException(we);
						mIter.close();
					}
				}
			}
			return ret;
		}
	}
	
	/**
	 * Sets reference 1 to the LDEV extent class under the Antecedent role with its
	 * instrumentation, and reference 2 to the composite LDEV extent class under the Dependent
	 * role. Every getReference1/getReference2 call in this class resolves to these.
	 */
	protected CompositeLDEVExtentBasedOnLDEVExtentInstrumentation() {
		super("HITACHI_CompositeLDEVExtentBasedOnLDEVExtent", "HITACHI_LDEVExtent", "Antecedent", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.LDEVExtentInstrumentation"), //$NON-NLS-1$
				"HITACHI_CompositeLDEVExtent", "Dependent", //$NON-NLS-1$ //$NON-NLS-2$
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation")); //$NON-NLS-1$
	}
	
	/**
	 * The Dependent path is always built from dn itself. The Antecedents are each component that
	 * DeviceNumber.find resolves, or dn itself when it has no components. Example: components
	 * {100, 101} where only 100 resolves gives one row (100, dn); a null or empty array gives (dn,
	 * dn). isObjectPath picks paths or instances.
	 */
	@SuppressWarnings("unchecked")
	private void addCompositeDN(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final DeviceNumber dn, final boolean isObjectPath, final boolean localOnly, final boolean includeClassOrign, final String[] propertyList) throws Exception {
		if ((null != op) && (null != dn)) {
			// The device is taken from dn's serial number, so component numbers are resolved on
			// the same storage device as dn.
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
			Long[] compDNs = dn.getCompositeComponents();
			CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(op,dn);
			if ((null != compDNs) && (compDNs.length > 0)) {
				for (Long compDNVal : compDNs) {
					// Components are held as Long values and looked up by their decimal string; a
					// component that does not resolve is skipped with no error.
					DeviceNumber compDN = DeviceNumber.find(Long.toString(compDNVal), device.getRMIObject());
					if (null != compDN) {
						CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(op,compDN);
						if (isObjectPath) {
							iter.add(generateObjectPath(op, opLDev, opCompLDev));
						} else {
							iter.add(generateInstance(op, localOnly, includeClassOrign, propertyList, opLDev, opCompLDev));
						}
					}
				}
			} else {
				CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(op,dn);
				if (isObjectPath) {
					iter.add(generateObjectPath(op, opLDev, opCompLDev));
				} else {
					iter.add(generateInstance(op, localOnly, includeClassOrign, propertyList, opLDev, opCompLDev));
				}
			}
		}
	}
	
	/**
	 * Returns the Antecedent path of the resolvable component of dn whose DeviceID equals
	 * deviceID, or null when no component matches.
	 */
	private CIMObjectPath findComponentPath(final CIMObjectPath op, final DeviceNumber dn, final String deviceID, final RMIObjectMapping device) throws Exception {
		Long[] compDNs = dn.getCompositeComponents();
		// A null component array or a null deviceID gives null straight away, as does an empty
		// array.
		if ((null != compDNs) && (null != deviceID)) {
			for (Long compDNVal : compDNs) {
				DeviceNumber compDN = DeviceNumber.find(Long.toString(compDNVal), device.getRMIObject());
				if (null != compDN) {
					// The match compares against the DeviceID key of the generated Antecedent
					// path, not the raw number. The first matching component in array order wins.
					CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(op, compDN);
					CIMProperty<?> idProp = opLDev.getKey("DeviceID"); //$NON-NLS-1$
					if ((null != idProp) && deviceID.equals(idProp.getValue())) {
						return opLDev;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the far endpoint of the association for objectName. Any other association name gives
	 * no rows but still reaches done(). A null role or resultRole places no limit on that side.
	 */
	@Override
	public final void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String resultClass,
			final String role, final String resultRole, final boolean includeClassOrign, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath, final boolean shouldTestInst) throws WBEMException {
		
		try {
			if ((null != assocName) && "HITACHI_CompositeLDEVExtentBasedOnLDEVExtent".equalsIgnoreCase(assocName.getObjectName())) { //$NON-NLS-1$
				// The class, both role filters and the existence check must all pass. A role or
				// resultRole that names the wrong end means neither branch runs.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())														// HITACHI_LDEVExtent
						&& ((null == role) || role.equalsIgnoreCase(getReference1PropertyName()))											//   Antecedent
						&& ((null == resultRole) || resultRole.equalsIgnoreCase(getReference2PropertyName()))								//   Dependent
						&& getReference1Instrumentation().instanceExists(objectName)															// Must exist
				) {
					// Convert from a HITACHI_LDEVExtent to a HITACHI_CompositeLDEVExtent
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName"); //$NON-NLS-1$
					final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID"); //$NON-NLS-1$
					if (null != deviceIDProp) {
						String deviceID = (String) deviceIDProp.getValue();
						if (null != deviceID) {
							// The head device found for the extent's DeviceID becomes the only
							// Dependent returned; if none is found, nothing is added.
							DeviceNumber dnLDEV = DeviceNumber.findHeadLUSE(deviceID, device.getRMIObject());
							if (null != dnLDEV) {
								if (isObjectPath) {
									iter.add(getReference2Instrumentation().generateObjectPath(objectName,dnLDEV));										// HITACHI_CompositeLDEVExtent
								} else {
									// localOnly is always passed as false here, whatever the
									// caller asked for.
									iter.add(getReference2Instrumentation().generateInstance(objectName, false,													// HITACHI_CompositeLDEVExtent
											    includeClassOrign, propertyList, dnLDEV));
								}
							}
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())										// HITACHI_CompositeLDEVExtent
						&& ((null == role) || role.equalsIgnoreCase(getReference2PropertyName()))										//   Dependent
						&& ((null == resultRole) || resultRole.equalsIgnoreCase(getReference1PropertyName()))							//   Antecedent
						&& getReference2Instrumentation().instanceExists(objectName)													// Must exist
				) {					
					// Convert from an HITACHI_CompositeLDEVExtent to a HITACHI_LDEVExtent
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName"); //$NON-NLS-1$
					final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID"); //$NON-NLS-1$
					if (null != deviceIDProp) {
						String deviceID = (String) deviceIDProp.getValue();
						if (null != deviceID) {
							// The composite's DeviceID is resolved with the same find(..., true,
							// ...) lookup that getInstance and refEnumerate use on the Dependent
							// side.
							DeviceNumber dn = DeviceNumber.find(deviceID, true, device.getRMIObject());
							if (dn != null) {
								Long[] compDNs = dn.getCompositeComponents();
								// This mirrors addCompositeDN: each resolvable component is
								// returned, or the device itself when there are no components.
								if ((null != compDNs) && (compDNs.length > 0)) {
									for (Long compDN : compDNs) {
										DeviceNumber compDevNum = DeviceNumber.find(compDN.toString(), device.getRMIObject());
										if (null != compDevNum) {
											if (isObjectPath) {
												iter.add(getReference1Instrumentation().generateObjectPath(objectName, compDevNum));
											} else {
												iter.add(getReference1Instrumentation().generateInstance(objectName, false,
																								includeClassOrign, propertyList, compDevNum));
											}
										}
									}
								} else {
									if (isObjectPath) {
										iter.add(getReference1Instrumentation().generateObjectPath(objectName, dn));
									} else {
										iter.add(getReference1Instrumentation().generateInstance(objectName, false,
												includeClassOrign, propertyList, dn));
									}
								}
							}
						}
					} 
				}
			}
		}  catch (WBEMException we) {
			// WBEMExceptions are stored and rethrown unchanged. Other throwables are wrapped as
			// CIM_ERR_FAILED below, so the caller always gets a WBEMException.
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
		// done() is reached only when no exception occurred; error paths leave by throwing with
		// iter already closed.
		if (null != iter) {
			iter.done();
		}
	}
	
	/**
	 * Makes one iterator per mapped device; isReturnIteratorForObjectPath decides whether it holds
	 * paths or instances. Each device's getDNs call gets a Callback that writes into that device's
	 * iterator. processMultipleIterators then merges them all into iter.
	 */
	@Override
	public final void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrign, final String[] propertyList, 
                            final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException {
	
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {
			CustomCloseableIterator<?> deviceIter;
			// With no mapped devices, this list stays empty and an empty list is passed to the
			// merge.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices) {
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
					
				}
				iterList.add(deviceIter);
				Callback<DeviceNumber> callback = new Callback<DeviceNumber>(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrign, propertyList);
				// The fourth argument is false only for an empty propertyList array: null gives
				// true, {} gives false, and {"OrderIndex"} gives true.
				DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, ((null == propertyList) || ((propertyList.length > 0)? true : false)), null, -1, -1, -1, true);	// Get all DNs for this device
			}
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			if (null != iter) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				iter.setException(we);
				iter.close();
				throw we;
			}
		} finally {
			// done() is skipped when an error path has already closed iter, so a failed
			// enumeration stays closed and keeps its exception.
			if ((null != iter) && !iter.isClosed()) {
				iter.done();
			}
		}	
	}
	
	/**
	 * Adds three properties to each association instance besides the two references, each set to a
	 * zero value from ProviderConstants. A new array is built on every call.
	 */
	@Override
	public final CIMProperty<?>[] getAdditionalProperties() {
		return new CIMProperty<?>[] {
			new CIMProperty("StartingAddress",	CIMDataType.UINT64_T,	ProviderConstants.UINT64_ZED, false), //$NON-NLS-1$
			new CIMProperty("EndingAddress",		CIMDataType.UINT64_T,	ProviderConstants.UINT64_ZED, false), //$NON-NLS-1$
			new CIMProperty("OrderIndex",			CIMDataType.UINT16_T,	ProviderConstants.UINT16_ZED, false) //$NON-NLS-1$
		};
	}
			
	/**
	 * Reads the Antecedent and Dependent keys as object paths. Both must exist, and each must
	 * carry the expected CreationClassName, the storage system creation class and a SystemName
	 * equal to the device's storage system name; anything else falls through to CIM_ERR_NOT_FOUND.
	 */
	@Override
	public final CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrign, final String[] propertyList) throws WBEMException {
		try {
			CIMObjectPath lDevOP = (null != op.getKey(getReference1PropertyName()))? (CIMObjectPath)op.getKey(getReference1PropertyName()).getValue() : null;
			CIMObjectPath cLDevOP = (null != op.getKey(getReference2PropertyName()))? (CIMObjectPath)op.getKey(getReference2PropertyName()).getValue() : null;
			
			if ((null != cLDevOP) && (null != lDevOP) && getReference1Instrumentation().instanceExists(lDevOP) && getReference2Instrumentation().instanceExists(cLDevOP)) {
				// The device comes from the Antecedent's SystemName. Both ends must then match
				// that device's storage system name, which ties them to one device.
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(lDevOP, "SystemName"); //$NON-NLS-1$
				CIMProperty<?> cLDevDeviceIDProp = cLDevOP.getKey("DeviceID"); //$NON-NLS-1$
				String cLDevDeviceID = (null != cLDevDeviceIDProp)? (String)cLDevDeviceIDProp.getValue() : null;
				CIMProperty<?> lDeviceIDProp = lDevOP.getKey("DeviceID"); //$NON-NLS-1$
				String lDevDeviceID = (null != lDeviceIDProp)? (String)lDeviceIDProp.getValue() : null;	
				String cLDevCCName = (null != cLDevOP.getKey("CreationClassName"))? (String) cLDevOP.getKey("CreationClassName").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$
				String cLDevSCCName = (null != cLDevOP.getKey("SystemCreationClassName"))? (String) cLDevOP.getKey("SystemCreationClassName").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$
				String cLDevSysNameKeyVal = (null != cLDevOP.getKey("SystemName"))? (String) cLDevOP.getKey("SystemName").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$
				String lDevCCName = (null != lDevOP.getKey("CreationClassName"))? (String) lDevOP.getKey("CreationClassName").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$
				String lDevSCCName = (null != lDevOP.getKey("SystemCreationClassName"))? (String) lDevOP.getKey("SystemCreationClassName").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$
				String lDevSysNameKeyVal = (null != lDevOP.getKey("SystemName"))? (String) lDevOP.getKey("SystemName").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$
				String sysName = device.getStorageSystemName();
				if (null != cLDevCCName && cLDevCCName.equals(getReference2ClassName()) &&
						null != cLDevSCCName && cLDevSCCName.equals("HITACHI_StorageSystem") && //$NON-NLS-1$
						null != cLDevSysNameKeyVal && cLDevSysNameKeyVal.equals(sysName) &&
						null != lDevCCName && lDevCCName.equals(getReference1ClassName()) &&
						null != lDevSCCName && lDevSCCName.equals("HITACHI_StorageSystem") && //$NON-NLS-1$
						null != lDevSysNameKeyVal && lDevSysNameKeyVal.equals(sysName)) {
					DeviceNumber dn = DeviceNumber.find(cLDevDeviceID, true, device.getRMIObject());
					if (null != dn) {
						CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(op,dn);
						// Example: a Dependent and an Antecedent that both have DeviceID "A" form
						// the pair (A, A). An Antecedent "B" is accepted only if some component of
						// A generates DeviceID "B".
						if (cLDevDeviceID.equals(lDevDeviceID)) {	// non-composite
							CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(op,dn);
							return generateInstance(op, localOnly, includeClassOrign, propertyList, opLDev, opCompLDev);
						} else {									// composite
							CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(op,dn);
							CIMObjectPath opCompDev = findComponentPath(op, dn, lDevDeviceID, device);
							// If no component matches, nothing is returned here and control
							// reaches the NOT_FOUND throw.
							if (null != opCompDev) {
								return generateInstance(op, localOnly, includeClassOrign, propertyList, opCompDev, opCompLDev);
							}
						}
					}
				}
			}
		} catch (WBEMException we) {
			// Lookup errors propagate as WBEMExceptions; only a clean fall-through gives
			// CIM_ERR_NOT_FOUND.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
	
	@Override
	public final Hashtable<String, Object> getReference2SearchProperties(final CIMObjectPath objectName) {
		// Copies the DeviceID and SystemName key values of objectName into a table keyed by
		// property name.
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		String[] props = { "DeviceID", "SystemName"}; //$NON-NLS-1$ //$NON-NLS-2$
		for (String prop : props) {
			String val = (null != objectName) && (null != objectName.getKey(prop))? (String)(objectName.getKey(prop).getValue()) : null;
			hTable.put(prop, val);
		}
		return hTable;
	}
	
	
	/**
	 * Returns the association rows that touch objectName, not the far endpoints. Only role is
	 * filtered. Unlike assocEnumerate, the existence check runs inside each branch instead of in
	 * its condition.
	 */
	@Override
	public final void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String role, final boolean includeClassOrign, final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath) throws WBEMException {
		
		try {
			if ((null != assocName) && "HITACHI_CompositeLDEVExtentBasedOnLDEVExtent".equalsIgnoreCase(assocName.getObjectName())) { //$NON-NLS-1$
				String deviceID = null;
				
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && ((null == role) || role.equalsIgnoreCase(getReference1PropertyName()))) {
					if (getReference1Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName"); //$NON-NLS-1$
						final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID"); //$NON-NLS-1$
						if (null != deviceIDProp) {
							deviceID = (String) deviceIDProp.getValue();
							// From the extent side, the head device becomes the Dependent.
							// Example: extent "B" that is a component of head "A" gives (B, A).
							DeviceNumber dnCompLDEV = DeviceNumber.findHeadLUSE(deviceID, device.getRMIObject());
							if (null != dnCompLDEV) {
								// The Dependent is built from the head device and the Antecedent
								// from the matching component, or from the head when none matches
								CIMObjectPath opLDev = findComponentPath(objectName, dnCompLDEV, deviceID, device);
								// Falls back to the head's own path when no component's DeviceID
								// matches the given one, for example when the extent is the head
								// itself, which gives (A, A).
								if (null == opLDev) {
									opLDev = getReference1Instrumentation().generateObjectPath(objectName,dnCompLDEV);
								}
								CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(objectName,dnCompLDEV);
								if (isObjectPath) {
									iter.add(generateObjectPath(objectName, opLDev, opCompLDev));
								} else {
									iter.add(generateInstance(objectName, false, includeClassOrign, propertyList, opLDev, opCompLDev));
								}
							}
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())						// HITACHI_CompositeLDEVExtent
						&& ((null == role) || role.equalsIgnoreCase(getReference2PropertyName())))						//   Dependent
				{
					if (getReference2Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName"); //$NON-NLS-1$
						final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID"); //$NON-NLS-1$
						if (null != deviceIDProp) {
							deviceID = (String) deviceIDProp.getValue();
							if (null != deviceID) {
								DeviceNumber dn = DeviceNumber.find(deviceID, true, device.getRMIObject());
								// addCompositeDN ignores a null dn, so a DeviceID that does not
								// resolve adds no rows; localOnly is fixed at false.
								addCompositeDN(iter, objectName, dn, isObjectPath, false, includeClassOrign, propertyList);
							}
						}
					}
				}
			}
		}  catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			// Only this non-WBEM branch logs at SEVERE before wrapping; WBEMExceptions are stored
			// and rethrown without logging.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done() runs only after normal completion; both catch blocks throw with iter already
		// closed.
		if (null != iter) {
			iter.done();
		}
	}
}
