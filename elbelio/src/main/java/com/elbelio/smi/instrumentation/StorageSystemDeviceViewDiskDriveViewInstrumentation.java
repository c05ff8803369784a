/*
 * Serves the HITACHI_StorageSystemDeviceViewDiskDriveView association, which links storage systems
 * (GroupComponent) to disk drive views (PartComponent). Storage systems are matched by their Name
 * key and drive views by DDSystemName. Drive-view searches are filtered on SystemName, taken from
 * the managed device's storage system name. assocEnumerate and refEnumerate each handle one
 * direction at a time. From a storage system, they delegate a drive-view enumeration that takes
 * over the caller's iterator. From a drive view, they add the single owning storage system, or the
 * single association between the two. enumerate covers every managed device, merging per-device
 * iterators as the volume association does. getInstance validates one association path.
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
import javax.wbem.WBEMException;

/**
 * Implementation of HITACHI_StorageSystemDeviceViewDiskDriveView association.
 */
public class StorageSystemDeviceViewDiskDriveViewInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Constructor
	 */
	protected StorageSystemDeviceViewDiskDriveViewInstrumentation() {			
		// GroupComponent is the storage system and PartComponent is the disk drive view; both
		// instrumentations are looked up by class name.
		super("HITACHI_StorageSystemDeviceViewDiskDriveView", 
				"HITACHI_StorageSystem", "GroupComponent", getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"), 
				"HITACHI_DiskDriveView", "PartComponent", getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation"));	
	}
	

	/**
	 * Returns the objects at the far end of the association: drive views for a storage system, or
	 * the storage system for a drive view. A null role or result role accepts either direction. An
	 * unknown association, class or role, or an object that does not exist, yields a completed
	 * empty iterator.
	 */
	public void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, 
								final String resultClass, final String role, final String resultRole, 
								final boolean includeClassOrigin, final String[] propertyList, 
								final String filterQueryLanguage, final String filterQuery,  
								final boolean continueOnError, final boolean isObjectPath) throws WBEMException {
		try {
			// Set false only when the drive-view enumeration is handed iter, so this method does
			// not mark it done; every other path marks it done at the end.
			boolean needToCloseIter = true;
			// Do we support the requested assoc name?!
			if (null != assocName && "HITACHI_StorageSystemDeviceViewDiskDriveView".equalsIgnoreCase(assocName.getObjectName()))
			{
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
					 (null == role || role.equalsIgnoreCase("GroupComponent")) && 
					 (null == resultRole || resultRole.equalsIgnoreCase("PartComponent")))
				{
					// ROLE=<storage_system_path> RESULT_ROLE=<disk_drive_view_path>
					if (getReference1Instrumentation().instanceExists(objectName)) {
						final RMIObjectMapping device   = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						// The storage-system path itself is passed as op, and drive views are
						// selected by expected values of the device's storage system name.
						getReference2Instrumentation().enumerate(iter, 							
																	objectName,
																	false,
																	includeClassOrigin, 
																	propertyList,
																	filterQueryLanguage, 
																	filterQuery,
																	continueOnError, 
																	isObjectPath,
																	createExpectedVals(device),																	
																	null);
						needToCloseIter = false;
					}					
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
						 (null == role || role.equalsIgnoreCase("PartComponent")) && 
						 (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent")))
				{
					// ROLE=<disk_drive_view_path> RESULT_ROLE=<storage_system_path>
					if (getReference2Instrumentation().instanceExists(objectName)) {
						// A drive view names its system through DDSystemName, not Name, so the
						// owning device is resolved through that key.
						final RMIObjectMapping device   = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "DDSystemName");
						// Exactly one result is added: the storage system as a path, or as an
						// instance generated from the device with localOnly off.
						if (isObjectPath) {
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));								
						} else {
							iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));							
						}
					}
				}
			}
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		}
		catch (WBEMException we) 
		{
			// Any failure is recorded on the iterator and the iterator is closed before
			// rethrowing, so a consumer sees the error.
			if (null != iter)  {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) 
		{
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) { 
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	/**
	 * Builds the single-entry filter {SystemName: <device's storage system name>} used to pick out
	 * one system's drive views.
	 */
	private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device) throws WBEMException {
		final Hashtable<String, Object> ret = new Hashtable<String, Object>();
		ret.put("SystemName", device.getStorageSystemName());
		return ret;
	}
	
	/**
	 * Retrieves all possible references built with a storage system as reference
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin, final String[] propertyList, 
							final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath,
							final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException {
		// One iterator per managed device collects that device's association results before they
		// are merged into iter.
		final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		// Each device's drive views go into their own iterator, merged into iter after the loop.
		final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
		try {
			for (RMIObjectMapping device : devices) {
				// The delegate adds paths or instances as newRefInfo's isObjectPath says.
				CustomCloseableIterator<?> deviceIter;
				// The per-device iterator holds paths or instances to match the caller's
				// isObjectPath.
				if (isObjectPath) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				// The storage-system reference comes from the device's RMI object, so it names
				// exactly that device's system.
				final CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				// A keyless drive-view class path; which drives belong to the device is decided by
				// the expected values, not by keys.
				CIMObjectPath opDDView = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_DiskDriveView", null);

				// The storage-system reference and the association's own options travel here; the
				// delegate uses them to build association results.
				ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", localOnly, includeClassOrigin, propertyList, isObjectPath, this);
				// Drive views are requested as paths with no property filter, because localOnly
				// and propertyList belong to the association.
				getReference2Instrumentation().enumerate(deviceIter, opDDView, 
																	false, 			// don't support localOnly and propertyList - this is property of association but not of disk drive, expect full instance to be returned 
																	true, 
																	new String[0], 
																	null, null, 	// don't actually care about filter query here
																	continueOnError, 
																	true, 			// we want to get object path, create instance and adjust built up references only 
																	createExpectedVals(device), 
																	newRefInfo);							
			}
			ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
			// processMultipleIterators may leave iter closed, for example on a failure, so done is
			// called only on an open iterator.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
		catch (WBEMException we)  {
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
	}
	
	/**
	 * Get single instance of the association (references and property list must be provided)
	 */
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try {			
			String cpnStorageSystem = getReference1PropertyName();
			CIMObjectPath opStorageSystem    = (op.getKey(cpnStorageSystem) != null) ? (CIMObjectPath) op.getKey(cpnStorageSystem).getValue() : null;
			String cpnDiskDriveView = getReference2PropertyName();			
			CIMObjectPath opDiskDriveView = (op.getKey(cpnDiskDriveView) != null) ? (CIMObjectPath) op.getKey(cpnDiskDriveView).getValue() : null;
					
			if (null != opDiskDriveView && null != opStorageSystem) {
				String ssName		= (opStorageSystem.getKey("Name") != null && opStorageSystem.getKey("Name").getValue() != null) ? (String) opStorageSystem.getKey("Name").getValue() : null;
				if (null != ssName) {
					// The drive view's DDSystemName must equal the system's Name ignoring case; a
					// missing key never matches and leads to NOT_FOUND.
					String ssDiskDriveView = (opDiskDriveView.getKey("DDSystemName") != null && opDiskDriveView.getKey("DDSystemName").getValue() != null) ? (String) opDiskDriveView.getKey("DDSystemName").getValue() : null;
					if (ssName.equalsIgnoreCase(ssDiskDriveView)) {
						CIMInstance instDiskDriveView = null;
						try {
							instDiskDriveView = getReference2Instrumentation().getInstance(opDiskDriveView, false, false, null);
						} catch (WBEMException we) {
							// Only a missing drive view is tolerated, falling through to the
							// method's own NOT_FOUND; other lookup errors propagate.
							if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
								throw we;
							}
						}
						if (null != instDiskDriveView) {
							// The returned storage-system reference is regenerated from the
							// managed device named by its Name key.
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
							opStorageSystem    = getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, instDiskDriveView.getObjectPath());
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
		// Reached when a reference is missing, the names differ, or the drive view was not found.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());				
	}

	
	/**
	 * Returns association objects rather than far-end objects: for a storage system, one per drive
	 * view, built by the delegated enumeration; for a drive view, the single association to its
	 * owning system. There is no result role, so only role and the object's class choose the
	 * branch. Unmatched requests complete iter with no results.
	 */
	public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, 
							final String role, final boolean includeClassOrigin, final String[] propertyList, 
							final String filterQueryLanguage, final String filterQuery,
							final boolean continueOnError, final boolean isObjectPath) throws WBEMException {
		try {
			boolean needToCloseIter = true;
			// Do we support the requested assoc name?!
			if (null != assocName && "HITACHI_StorageSystemDeviceViewDiskDriveView".equalsIgnoreCase(assocName.getObjectName()))
			{
				// The existence check is part of the branch condition, so a missing storage system
				// skips this branch and also the drive-view branch, whose class test fails.
				if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem") && 
					 ( (null == role || role.equalsIgnoreCase("GroupComponent")) && getReference1Instrumentation().instanceExists(objectName) ))
				{
					// ROLE=<storage_system_path> RESULT_ROLE=<disk_drive_view_path>
					final RMIObjectMapping device   = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
					final CIMObjectPath opDDV = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), "HITACHI_DiskDriveView", null);
					// A copy of the caller's storage-system path, with its keys and XML schema
					// name, becomes the GroupComponent value of every association built.
					final CIMObjectPath opStorageSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

					// localOnly is fixed to false for the associations built from this reference
					// info.
					final ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", false, includeClassOrigin, propertyList, isObjectPath, this);
					// The delegate receives iter directly, so needToCloseIter is cleared and done
					// is not called here.
					getReference2Instrumentation().enumerate(iter, opDDV, 
															false, 
															true, 
															new String[0], 
															null, null,
															continueOnError, 
															true, 
															createExpectedVals(device), 
															newRefInfo);
					needToCloseIter = false;
				}
				else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_DiskDriveView") && 
						 ( (null == role || role.equalsIgnoreCase("PartComponent")) && getReference2Instrumentation().instanceExists(objectName) ))
				{
					// ROLE=<disk_drive_view_path> RESULT_ROLE=<storage_system_path>
					final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "DDSystemName");
					// The owning storage system is resolved from the drive view's DDSystemName and
					// its path regenerated from that device.
					final CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					// Copy of the requested drive-view path, used unchanged as the PartComponent
					// reference.
					final CIMObjectPath opDDV = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
					// Adds one association, as a path or as an instance, per isObjectPath.
					if (isObjectPath) {
						iter.add(generateObjectPath(objectName, opStorageSystem, opDDV));								
					} else {
						iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, opStorageSystem, opDDV));
					}
				}
			}
			// Completes iter for the single-result branch and for requests this association does
			// not serve.
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		}
		catch (WBEMException we) 
		{
			// Errors are recorded on the iterator and the iterator is closed before rethrowing;
			// non-WBEM errors are wrapped as CIM_ERR_FAILED.
			if (null != iter)  {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) 
		{
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) { 
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}	
	
}
