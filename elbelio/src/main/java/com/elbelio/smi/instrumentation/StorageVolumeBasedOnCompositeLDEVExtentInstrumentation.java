/*
 * Serves a CIM association between a composite LDEV extent and a storage volume, where both ends
 * are built from one DeviceNumber found by its DeviceID key. enumerate walks every device mapping
 * and gives each one its own iterator. DeviceNumber.getDNs fills each iterator through a Callback,
 * and the iterators are then merged into the caller's iterator. assocEnumerate and refEnumerate
 * start from one end's path and look up the DeviceNumber directly. getInstance checks that both
 * reference keys agree. On failure, each enumerating method stores a WBEMException on the caller's
 * iterator, closes it, and rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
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
 * Reference 1 is the extent end (role Antecedent) and reference 2 is the storage volume end (role
 * Dependent), as set in the constructor.
 */
public final class StorageVolumeBasedOnCompositeLDEVExtentInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Receives DeviceNumbers pushed by DeviceNumber.getDNs during enumerate and turns each one
	 * into an association path or instance on a single per-device iterator.
	 */
	private class Callback<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {

		protected Callback(final CustomCloseableIterator<?> iter, final boolean isObjectPath, final ReferenceInfo refInfo, final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin, final String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		/**
		 * @param item DeviceNumber
		 */
		@Override
		public boolean returnItem(final E item) {
			// Returns false only when the iterator was already closed. A failure while generating
			// still returns true, after it has closed the iterator.
			boolean ret = true;
			if (mIter.isClosed())
				ret = false;
			else {
				try {
					DeviceNumber dn = item;

					// generateObjectPath and generateInstance are called on the outer instance, so
					// items are association objects rather than either endpoint.
					if (mIsObjectPath)
						mIter.add(StorageVolumeBasedOnCompositeLDEVExtentInstrumentation.this.generateObjectPath(mOP, dn));
					else
						mIter.add(StorageVolumeBasedOnCompositeLDEVExtentInstrumentation.this.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, dn));
				} catch (Exception e) {
					// Any generation error becomes CIM_ERR_FAILED and is stored on the per-device
					// iterator. Closing that iterator makes later items return false.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
					mIter.setException(we);
					mIter.close();
				}
			}
			return ret;
		}
	}

	/**
	 * The arguments are the association class name, then the class, role and instrumentation of
	 * each reference, reference 1 first.
	 */
	protected StorageVolumeBasedOnCompositeLDEVExtentInstrumentation() {
		super(
			"HITACHI_StorageVolumeBasedOnCompositeLDEVExtent",
			"HITACHI_CompositeLDEVExtent",
			"Antecedent",
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation"),
			"HITACHI_StorageVolume",
			"Dependent",
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
	}	
	
	public void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String resultClass, final String role, final String resultRole, final boolean includeClassOrigin, final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath, final boolean shouldTestInst) throws WBEMException {
		try {
			// An early return still runs the finally block, so the iterator is marked done with no
			// results.
			if (null == assocName || !"HITACHI_StorageVolumeBasedOnCompositeLDEVExtent".equalsIgnoreCase(assocName.getObjectName()))
				return;
			
			// Matches when the source is the extent class, compared without case. role must be
			// null or Antecedent and resultRole null or Dependent. The existence check runs only
			// when shouldTestInst is set. For example, role "antecedent" with a null resultRole
			// matches.
			if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())) &&  (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName))) {
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
				RMIObjectCache rmiObj = device.getRMIObject();
				CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
				String deviceID = (null != deviceIDProp) ? (String)deviceIDProp.getValue() : null;
				// With no DeviceID key, deviceNum stays null and nothing is added.
				DeviceNumber deviceNum = (null != deviceIDProp) ? DeviceNumber.find(deviceID, true, rmiObj) : null;

				if (null != deviceNum) {
					// The result is the opposite end, built from the same DeviceNumber. localOnly
					// is passed as false.
					if (isObjectPath)
						iter.add(getReference2Instrumentation().generateObjectPath(objectName, deviceNum));
					else
						iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, deviceNum));
				}

			}
			else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())) &&  (!shouldTestInst || getReference2Instrumentation().instanceExists(objectName))) {
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
				CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
				if (null != deviceIDProp) {
					String deviceID = (String)deviceIDProp.getValue();
					DeviceNumber deviceNum = DeviceNumber.find(deviceID, true, device.getRMIObject());
					
					if (null != deviceNum) {
						if (isObjectPath)
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, deviceNum));
						else
							iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, deviceNum));
					}
				}
			
			}
		} catch (WBEMException we) {
			// A null objectName makes the checks throw, and the Throwable branch below then
			// reports it as CIM_ERR_FAILED.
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
		}  finally {
			// done is skipped after the error paths, because they have already closed the
			// iterator.
			if ( null != iter && !iter.isClosed() )
				  iter.done();
		}
	}

	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin, final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath, final Hashtable<String,Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException {
		try {
			final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			// One iterator is made per device mapping, so capacity is set to the mapping count.
			final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices) {
				CustomCloseableIterator<?> deviceIter;

				// The element type depends on both isObjectPath and refInfo. The same test is
				// repeated when merging, so the types match.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				else
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				iterList.add(deviceIter);
				Callback<DeviceNumber> callback = new Callback<DeviceNumber>(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
				// The fourth argument is false only when propertyList is an empty array. A null
				// list counts as true.
				DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, null == propertyList || propertyList.length > 0, null, -1, -1, -1, true);
			}
			// Merges the per-device iterators into iter after every device has been handed to
			// getDNs.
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
			if ( null != iter && !iter.isClosed() )
				iter.done();
		}
	}

	public CIMInstance generateInstance(final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin,  final String[] propertyList, final Object ... o) throws Exception {
		// The association path is built first so its two reference keys can be copied into the
		// instance unchanged.
		CIMObjectPath assocOP = generateObjectPath(op, o);
		CIMProperty<?> key1 = assocOP.getKey(getReference1PropertyName());
		CIMProperty<?> key2 = assocOP.getKey(getReference2PropertyName());
		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>(5);
		props.add(key1);
		props.add(key2);
		// StartingAddress, EndingAddress and OrderIndex take fixed ProviderConstants values,
		// whatever the DeviceNumber is.
		props.add(new CIMProperty("StartingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		props.add(new CIMProperty("EndingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		props.add(new CIMProperty("OrderIndex", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false));
		
		// filterProperties trims the result to propertyList. The keys come along only if the list
		// names them.
		return (new CIMInstance(assocOP, props.toArray(new CIMProperty[props.size()]))).filterProperties(propertyList);
	}
	
	public CIMObjectPath generateObjectPath(final CIMObjectPath op, final Object ... o) throws Exception {
		// The varargs are checked against a single DeviceNumber type before the cast on the next
		// line.
		ProviderLibs.validateVARArgs(new Class[] {DeviceNumber.class}, o, "HITACHI_StorageVolumeBasedOnCompositeLDEVExtent");
		DeviceNumber dn = (DeviceNumber)o[0];
		// Both endpoint paths come from the same DeviceNumber, so their DeviceID keys agree by
		// construction.
		CIMObjectPath opCompLDev = getReference1Instrumentation().generateObjectPath(op, dn);
		CIMObjectPath opSV = getReference2Instrumentation().generateObjectPath(op, dn);		
		// The superclass combines the two endpoint paths into the association path under their
		// role names.
		return super.generateObjectPath(op, opCompLDev, opSV);
	}

	public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin, final String[] propertyList) throws WBEMException {
		try {
			// A missing reference key leaves its path null, which leads to CIM_ERR_NOT_FOUND at
			// the end.
			CIMObjectPath cLDevOP = (null != op.getKey(getReference1PropertyName())) ? (CIMObjectPath)op.getKey(getReference1PropertyName()).getValue() : null;
			CIMObjectPath svOP = (null != op.getKey(getReference2PropertyName())) ? (CIMObjectPath)op.getKey(getReference2PropertyName()).getValue() : null;
			
			if (null != cLDevOP && null != svOP) {
				// The managed device is found from the storage volume's SystemName before any key
				// checks run.
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(svOP, "SystemName");
				CIMProperty<?> cLDevDeviceIDProp = cLDevOP.getKey("DeviceID");
				String cLDevDeviceID = (null != cLDevDeviceIDProp) ? (String)cLDevDeviceIDProp.getValue() : null;
				CIMProperty<?> svDeviceIDProp = svOP.getKey("DeviceID");
				String svDeviceID = (null != svDeviceIDProp) ? (String)svDeviceIDProp.getValue() : null;
				
				// Both DeviceIDs must be present and equal. For example, "5" against "5"
				// continues, while "5" against "6" falls through to NOT_FOUND.
				if (null != svDeviceID && svDeviceID.equals(cLDevDeviceID)) {
					String cLDevCCName = (null != cLDevOP.getKey("CreationClassName")) ? (String)cLDevOP.getKey("CreationClassName").getValue() : null;
					String cLDevSCCName = (null != cLDevOP.getKey("SystemCreationClassName")) ? (String)cLDevOP.getKey("SystemCreationClassName").getValue() : null;
					String cLDevSysNameKeyVal = (null != cLDevOP.getKey("SystemName")) ? (String)cLDevOP.getKey("SystemName").getValue() : null;					
					String svCCName = (null != svOP.getKey("CreationClassName")) ? (String)svOP.getKey("CreationClassName").getValue() : null;
					String svSCCName = (null != svOP.getKey("SystemCreationClassName")) ? (String)svOP.getKey("SystemCreationClassName").getValue() : null;
					String svSysNameKeyVal = (null != svOP.getKey("SystemName")) ? (String)svOP.getKey("SystemName").getValue() : null;					
					
					// Both ends must name their own reference class and HITACHI_StorageSystem, and
					// share a SystemName. A null storage volume SystemName fails the equals check.
					if (null != cLDevCCName && cLDevCCName.equals(getReference1ClassName()) && null != cLDevSCCName && cLDevSCCName.equals("HITACHI_StorageSystem") && null != cLDevSysNameKeyVal && cLDevSysNameKeyVal.equals(svSysNameKeyVal) &&
						null != svCCName && svCCName.equals(getReference2ClassName()) && null != svSCCName && svSCCName.equals("HITACHI_StorageSystem")) {
						DeviceNumber deviceNum = DeviceNumber.find(cLDevDeviceID, true, device.getRMIObject());
									
						if (deviceNum != null)
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, deviceNum);
					}
				}
			}	
		} catch (WBEMException we) {
			// WBEMExceptions pass through unchanged, so a NOT_FOUND-style code from a helper is
			// kept. Anything else becomes CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached when any key check fails or no DeviceNumber matches the DeviceID.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());		
	}
	
	public Hashtable<String,Object> getReference2SearchProperties(final CIMObjectPath objectName) {
		Hashtable<String,Object> hTable = new Hashtable<String,Object>();
		// Callers must pass a path that carries DeviceID, because Hashtable does not accept a null
		// value.
		String name = null != objectName && null != objectName.getKey("DeviceID") ? (String)objectName.getKey("DeviceID").getValue() : null;
		hTable.put("DeviceID", name);
		return hTable;
	}

	public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String role, final boolean includeClassOrigin, final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath) throws WBEMException {
		try {
			// Any other association name leaves iter empty, and it is still marked done at the
			// end.
			if (null != assocName && "HITACHI_StorageVolumeBasedOnCompositeLDEVExtent".equalsIgnoreCase(assocName.getObjectName())) {
				String deviceID = null;

				// Unlike assocEnumerate, both branches always check that the source instance
				// exists. resultRole does not apply to reference lookups.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
					if (getReference1Instrumentation().instanceExists(objectName)) {
						CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
						
						if (null != deviceIDProp)					
							deviceID = (String)deviceIDProp.getValue();
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
					if (getReference2Instrumentation().instanceExists(objectName)) {
						CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
					
						if (null != deviceIDProp)					
							deviceID = (String)deviceIDProp.getValue();						
					}
				}
				
				// The device is looked up even when deviceID is null, so a path without SystemName
				// can still fail here.
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
				
				if (null != deviceID) {
					// This uses the two-argument find, unlike the other lookups in this class.
					DeviceNumber dn = DeviceNumber.find(deviceID, device.getRMIObject());
				
					if (null != dn) {
						// References are association objects built from the source path and the
						// DeviceNumber, not the opposite endpoint.
						if (isObjectPath)
							iter.add(generateObjectPath(objectName, dn));
						else
							iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, dn));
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
			// Only unexpected throwables are logged. WBEMExceptions are rethrown without logging.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}			
			throw we;
		} 
		// done is reached only on the success path, because both catch blocks rethrow after
		// closing the iterator.
		if (null != iter)
			iter.done();
	}
}
