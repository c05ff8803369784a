/*
 * Serves the HITACHI_StorageSystemDeviceStorageVolume association, which links storage systems
 * (GroupComponent) to storage volumes (PartComponent). enumerate walks every managed device and
 * builds that device's storage-system path. It then asks the storage-volume instrumentation to
 * enumerate the volumes keyed by that system's name, passing a ReferenceInfo so the results come
 * back as association objects. The per-device iterators are merged into the caller's iterator.
 * getInstance validates a single association path by matching the volume's SystemName to the
 * system's Name and confirming the volume exists.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Implementation of HITACHI_StorageSystemDeviceStorageVolume association.
 */
public class StorageSystemDeviceStorageVolumeInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Constructor
	 */
	protected StorageSystemDeviceStorageVolumeInstrumentation() {			
		// The storage system fills the GroupComponent reference and the storage volume fills
		// PartComponent; both instrumentations are looked up by class name.
		super("HITACHI_StorageSystemDeviceStorageVolume", 
				"HITACHI_StorageSystem", "GroupComponent", getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),  
				"HITACHI_StorageVolume", "PartComponent", getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));	
	}
	
	
	/**
	 * Get properties for reference 1
	 */
	public Hashtable<String, Object> getReference1SearchProperties(final CIMObjectPath opRef2) {		
		// Takes SystemName and DeviceID from a volume path, skipping any key that is absent or
		// null; a null path gives an empty table.
		final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		String[] props = new String[]{"SystemName","DeviceID"};
		for (String propName : props) {
			CIMProperty<?> key = (null != opRef2) ? opRef2.getKey(propName) : null;
			String val = (null != key) ? (String) key.getValue() : null;
			if (null != val) hTable.put(propName, val);
		}
		return hTable;
	}

	/**
	 * Get properties for reference 2
	 */
	public Hashtable<String, Object> getReference2SearchProperties(final CIMObjectPath opRef1) {		
		final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// Maps the storage system's Name onto the volume's SystemName key; a null path or a
		// missing Name key yields a null name.
		String name = (null != opRef1) && (null != opRef1.getKey("Name")) ? (String)opRef1.getKey("Name").getValue() : null;
		hTable.put("SystemName", name);
		return hTable;
	}

	
	/**
	 * Enumerate all instances of this association for every managed storage system
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin, final String[] propertyList, 
							final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath,
							final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException {
		// Each managed device yields one storage system reference and one volume enumeration,
		// into its own iterator; these are merged into iter after the loop.
		final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		// Sized to the device count, since exactly one iterator is added per device.
		final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
		try {
			for (RMIObjectMapping device : devices) {
				// The delegate adds paths or instances as newRefInfo's isObjectPath says.
				CustomCloseableIterator<?> deviceIter;
				if (isObjectPath) {
					// The iterator's element type follows the caller's request: paths when
					// isObjectPath is set, instances otherwise.
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				// Added before enumerating, so the merge sees iterators in device order, even for
				// a device whose enumeration adds nothing.
				iterList.add(deviceIter);
				final CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				final CIMProperty<?> cpName = opStorageSystem.getKey("Name");
				// A missing Name key throws a NullPointerException here, which the Throwable
				// handler turns into CIM_ERR_FAILED.
				final String nameVal = (String) cpName.getValue();
				// The volume path carries only SystemName, using the same CIM data type as the
				// system's Name, so it selects every volume of that system.
				CIMObjectPath opStorageVol = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageVolume", 
						new CIMProperty[]{new CIMProperty<String>("SystemName", cpName.getDataType(), nameVal)});

				// Carries the storage-system reference and the association's own role names,
				// localOnly and property list; the delegate uses it to build association results
				// rather than plain volumes.
				ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", localOnly, includeClassOrigin, propertyList, isObjectPath, this);
				// Volumes are always requested as object paths with no property filter, because
				// localOnly and propertyList apply to the association, not to the volume.
				getReference2Instrumentation().enumerate(deviceIter, opStorageVol, 
																	false, 			// don't support localOnly and propertyList props - this is property of association but not of storage volume!! 
																	true, 
																	new String[0], 
																	null, null, 	// don't actually care about filter query here
																	continueOnError, 
																	true, 			// we want to get object path, create instance and adjust built up references only 
																	getReference2SearchProperties(opStorageSystem), 
																	newRefInfo);							
			}
			ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
		}
		catch (WBEMException we) {
			// On failure the caller's iterator is given the exception and closed before
			// rethrowing, so a consumer sees the error instead of waiting for more results.
			if (null != iter)  {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) { 
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Marks the caller's iterator complete only after every device's results have been merged
		// into it.
		if (null != iter) {
			iter.done();
		}
	}


	/**
	 * Get single instance of the association (references and property list must be provided)
	 */
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try {
			String cpnStorageSystem = getReference1PropertyName();
			CIMObjectPath opStorageSystem  = (op.getKey(cpnStorageSystem) != null) ? (CIMObjectPath) op.getKey(cpnStorageSystem).getValue() : null;
			String cpnStorageVolume = getReference2PropertyName();
			CIMObjectPath opStorageVolume = (op.getKey(cpnStorageVolume) != null) ? (CIMObjectPath) op.getKey(cpnStorageVolume).getValue() : null;
					
			if (null != opStorageVolume && null != opStorageSystem) {
				String ssName	= (opStorageSystem.getKey("Name") != null && opStorageSystem.getKey("Name").getValue() != null) ? (String) opStorageSystem.getKey("Name").getValue() : null;
				if (null != ssName) {
					String cvStorageVolumeSystemName = (opStorageVolume.getKey("SystemName") != null && opStorageVolume.getKey("SystemName").getValue() != null) ? (String) opStorageVolume.getKey("SystemName").getValue() : null;
					
					// A null volume SystemName never matches, so such a path ends in NOT_FOUND;
					// "SYS1" and "sys1" match.
					if (ssName.equalsIgnoreCase(cvStorageVolumeSystemName)) {
						CIMInstance instStorageVolume = null;
						try {
							instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, false, false, null);
						} catch (WBEMException we) {
							// A missing volume is not an error here; the method falls through to
							// its own NOT_FOUND naming op.
							if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
								throw we;
							}
						}
						if (null != instStorageVolume) {
							// The result carries a storage-system path regenerated from the device
							// found by its Name key, together with the volume's own object path.
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
							opStorageSystem    = getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, instStorageVolume.getObjectPath());
						}
					}
				}
			}
		}
		catch (WBEMException we) {
			throw we;
		}
		catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached for every path that fails a check above.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());				
	}

}
