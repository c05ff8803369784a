/*
 * Answers association, reference, enumerate and single-instance requests for the link between a
 * storage system and its disk extents, using the storage-system and disk-extent instrumentations
 * passed to the base class. Requests that begin at a storage system are delegated to the extent
 * instrumentation's enumerate, filtered by a SystemName expected value derived from the managed
 * device. Requests that begin at an extent find the owning device and add one result. Each method
 * that fills an iterator either leaves it to a delegate or finishes it with done(); on failure it
 * sets the exception on the iterator, closes it and rethrows, wrapping non-WBEM throwables as
 * CIM_ERR_FAILED.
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
 * Links a HITACHI_StorageSystem, as GroupComponent, to a HITACHI_DiskExtent, as PartComponent.
 */
public class StorageSystemDeviceDiskExtentInstrumentation extends 
BaseAssocInstrumentation {

	protected
	StorageSystemDeviceDiskExtentInstrumentation(){
		 // Each end gets a class name, a role name and an instrumentation looked up by class name;
		 // the reference1 getters below mean the storage-system end, the reference2 getters the
		 // extent end.
		 super("HITACHI_StorageSystemDeviceDiskExtent", "HITACHI_StorageSystem",
			     "GroupComponent", BaseInstrumentation.getInstrumentationInstance(
			     "com.elbelio.smi.instrumentation.StorageSystemInstrumentation"), 
			     "HITACHI_DiskExtent", "PartComponent", 
			     BaseInstrumentation.getInstrumentationInstance(
			     "com.elbelio.smi.instrumentation.DiskExtentInstrumentation"));
	}
	
	/**
	 * Adds the objects at the other end of the association from objectName, as paths or instances
	 * per isObjectPath; a mismatched association name, object class or role ends with an empty
	 * iterator finished by done().
	 */
	@Override
	public void 		
	assocEnumerate (
		final CustomCloseableIterator<?>	iter, 
		final CIMObjectPath 				assocName, 
		final CIMObjectPath 				objectName, 
		final String 						resultClass, 
		final String 						role, 
		final String 						resultRole, 
		final boolean 						includeClassOrigin, 
		final String[] 						propertyList, 
		final String 						filterQueryLanguage, 
		final String 						filterQuery, 
		final boolean 						continueOnError, 
		final boolean 						isObjectPath)
		throws WBEMException
	{
		try {
			boolean needToCloseIter = true;
			// Case-insensitive match on the association name; a null assocName skips both
			// branches.
			if 	(	(assocName!=null) /* Assoc class name specified */ &&
					("HITACHI_StorageSystemDeviceDiskExtent".equalsIgnoreCase(
							assocName.getObjectName())) 
				)
			{
				// A null role or resultRole accepts either direction; otherwise they must name the
				// starting and returned ends, e.g. GroupComponent and PartComponent when
				// objectName is a storage system.
				if 	(	(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) /* Object name StorageSystem specified */
						&&
						((null==role) || (role.equalsIgnoreCase("GroupComponent"))) 
						&&
						((null==resultRole) || (resultRole.equalsIgnoreCase("PartComponent"))) 
					)
				{
					/* Check if Storage System actually exists */
					if (getReference1Instrumentation().instanceExists(objectName)) {
						/* Enumerate the disk extents of this storage system; the callee closes the iterator */
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "Name");
						// objectName is the path enumerated and refInfo is null, so the delegate
						// yields extents, not association objects, restricted to those whose
						// SystemName equals the device's storage system name.
						getReference2Instrumentation().enumerate(iter, objectName, false,
								includeClassOrigin, propertyList, filterQueryLanguage, 
								filterQuery, continueOnError, isObjectPath,
								createExpectedVals(device), null);
						// Keeps the done() below from running for this branch.
						needToCloseIter = false;
					}
				}
				else if 	(	(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) /* Object name DiskExtent specified */
								&&
								((null==role) || (role.equalsIgnoreCase("PartComponent"))) 
								&&
								((null==resultRole) || (resultRole.equalsIgnoreCase("GroupComponent"))) 
							)
				{
					/* Return the Storage System */
					if (getReference2Instrumentation().instanceExists(objectName)) {
						// The extent's SystemName key finds the managed device, whose RMI object
						// builds the storage system's path or instance.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "SystemName");
						if (isObjectPath)
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						else
							iter.add(getReference1Instrumentation().generateInstance(objectName, false,
									includeClassOrigin, propertyList, device.getRMIObject()));
					}
				}
			}
			// Reached by the extent branch and by unmatched requests, so each of those finishes
			// iter here once.
			if (null!=iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null!=iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Other throwables, such as a NullPointerException from a null objectName, become
			// CIM_ERR_FAILED with the original as cause and take the same path as a WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null!=iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		
	}
	
	/**
	 * Builds the single SystemName expected value that the delegate filters extents by. Hashtable
	 * rejects null values, so a null storage system name throws NullPointerException, reported by
	 * callers as CIM_ERR_FAILED.
	 */
	private Hashtable<String, Object> createExpectedVals (RMIObjectMapping  device) throws WBEMException {

		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		ret.put("SystemName", device.getStorageSystemName());
		return ret;
	}
	
	/**
	 * Enumerates the association across all managed devices, not one storage system; op gives the
	 * scheme, host, port and namespace of the extent path and is the base of each storage system
	 * path.
	 */
	@Override
	public void 
	enumerate (
		final CustomCloseableIterator<?>	iter, 
		final CIMObjectPath 				op, 
		final boolean 						localOnly, 
		final boolean 						includeClassOrigin, 
		final String[] 						propertyList, 
		final String 						filterQueryLanguage, 
		final String 						filterQuery, 
		final boolean 						continueOnError, 
		final boolean 						isObjectPath, 
		final Hashtable<String, Object>		expectedValues, 
		final ReferenceInfo 				refInfo)
		throws WBEMException
	{
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
		try {
			// One delegated pass per managed device, each into its own iterator, merged into iter
			// after the loop. Extents are requested as paths only, with no
			// properties. The caller's localOnly, includeClassOrigin, propertyList and
			// isObjectPath are carried in newRefInfo with this instrumentation.
			for (RMIObjectMapping device: devices) {
				// The delegate adds paths or instances as newRefInfo's isObjectPath says.
				CustomCloseableIterator<?> deviceIter;
				if (isObjectPath) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);

		    	// Built from the device's RMI object without checking existence, this path is the
		    	// GroupComponent end in newRefInfo.
		    	CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
	    		// With null keys this is a class-level extent path; the SystemName expected value
	    		// picks which extents return.
	    		CIMObjectPath opDiskExtent = new CIMObjectPath(op.getScheme(), 
	    				op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_DiskExtent", null);
		    	
				ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent",
						"PartComponent", localOnly, includeClassOrigin,
						propertyList, isObjectPath, this);
				getReference2Instrumentation().enumerate(deviceIter, opDiskExtent, false,
						true, new String[0], null, null, continueOnError,
						true, createExpectedVals(device), newRefInfo);
			}
			ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
			// done() is skipped when iter is already closed; with no managed devices nothing is
			// delegated and iter is finished here with nothing added.
			if (null!=iter && !iter.isClosed()) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null!=iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null!=iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

	}
	
	
	/**
	 * Rebuilds one association instance from op's two reference keys after checking that the ends
	 * agree and the extent exists; any failed check ends in CIM_ERR_NOT_FOUND with op's text.
	 */
	@Override
	public CIMInstance 
	getInstance (
		final CIMObjectPath 	op, 
		final boolean 			localOnly, 
		final boolean 			includeClassOrigin, 
		final String[] 			propertyList)
		throws WBEMException
	{
		try 
		{
			String cpnStorageSystem = getReference1PropertyName();
			// A key value that is not a CIMObjectPath throws ClassCastException, which the
			// Throwable handler turns into CIM_ERR_FAILED.
			CIMObjectPath opStorageSystem = (op.getKey(cpnStorageSystem)!=null) ? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
			String cpnDiskExtent = getReference2PropertyName();
			CIMObjectPath opDiskExtent = (op.getKey(cpnDiskExtent)!=null) ? (CIMObjectPath)op.getKey(cpnDiskExtent).getValue() : null;
			
			if (null!=opDiskExtent && null!=opStorageSystem) 
			{
				String ssName = ((opStorageSystem.getKey("Name")!=null) && (opStorageSystem.getKey("Name").getValue()!=null)) ? (String)opStorageSystem.getKey("Name").getValue() : null;		
				if (null!=ssName) 
				{
					String ssNameDiskExtent = ((opDiskExtent.getKey("SystemName")!=null) && (opDiskExtent.getKey("SystemName").getValue()!=null)) ? (String)opDiskExtent.getKey("SystemName").getValue() : null;
					// Case is ignored, so Name SYS1 and SystemName sys1 match; a missing
					// SystemName is null and never matches.
					if (ssName.equalsIgnoreCase(ssNameDiskExtent)) 
					{
						CIMInstance instDiskExtent = null;
						try {
							instDiskExtent = getReference2Instrumentation().getInstance(opDiskExtent, false, 
									false, null);
						} catch (WBEMException we) {
							// A not-found extent leaves instDiskExtent null and so reaches the
							// NOT_FOUND below; other errors propagate.
							if (we.getID()!=WBEMException.CIM_ERR_NOT_FOUND) {
								throw we;
							}
						}
						
						if (null!=instDiskExtent) 
						{
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
									opStorageSystem, "Name");
							// Replaces op's storage key value with a path regenerated from the
							// device found by its Name key; the extent end uses the fetched
							// instance's path.
							opStorageSystem = getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, instDiskExtent.getObjectPath());
						}
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Outside the try, so it reaches the caller as NOT_FOUND and is not wrapped as
		// CIM_ERR_FAILED.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

	}
	
	/**
	 * Adds association objects that refer to objectName; only role narrows the direction since
	 * there is no resultRole, and a request matching neither branch ends with an empty done().
	 */
	@Override
	public void 
	refEnumerate (
		final CustomCloseableIterator<?>	iter, 
		final CIMObjectPath 				assocName, 
		final CIMObjectPath 				objectName, 
		final String 						role, 
		final boolean 						includeClassOrigin, 
		final String[] 						propertyList, 
		final String 						filterQueryLanguage, 
		final String 						filterQuery, 
		final boolean 						continueOnError, 
		final boolean 						isObjectPath)
		throws WBEMException
	{
		try {
			boolean needToCloseIter = true;
			if 	(	(assocName!=null) /* Assoc class name specified */ &&
					("HITACHI_StorageSystemDeviceDiskExtent".equalsIgnoreCase(assocName.getObjectName())) 
				)
			{
				if 	(objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem")	/* Object name StorageSystem specified */
						&&
					((null==role) || (role.equalsIgnoreCase("GroupComponent"))) /* Role GroupComponent specified */
					)
				{
					if (getReference1Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "Name");
			    		// Unlike assocEnumerate, the delegate gets a keyless extent path and a
			    		// newRefInfo whose GroupComponent end is rebuilt from objectName's parts,
			    		// with localOnly false, so it returns association objects rather than
			    		// extents.
			    		CIMObjectPath opDiskExtent = new CIMObjectPath(objectName.getScheme(), 
			    				objectName.getHost(), objectName.getPort(), objectName.getNamespace(), "HITACHI_DiskExtent", null);
			    		CIMObjectPath opStorageSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
			    		ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", false, 
			    				includeClassOrigin, propertyList, isObjectPath, this);
			    		getReference2Instrumentation().enumerate(iter, opDiskExtent, false,
								true, new String[0], null, null, continueOnError, true, 
								createExpectedVals(device), newRefInfo);
			    		// iter is now the delegate's to finish.
			    		needToCloseIter = false;
					}
				}
				else if 	(objectName.getObjectName().equalsIgnoreCase("HITACHI_DiskExtent")		/* Object name DiskExtent specified */
									&&
								((null==role) || (role.equalsIgnoreCase("PartComponent"))) /* Role PartComponent specified */
							)
				{
					if (getReference2Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "SystemName");
						// The storage end comes from the device found by the extent's SystemName
						// key; the extent end is rebuilt from objectName's parts, keys and schema
						// name.
						CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
						CIMObjectPath opDiskExtent = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
						// This class builds the association path or instance from the two end
						// paths.
						if (isObjectPath)
							iter.add(generateObjectPath(objectName, opStorageSystem, opDiskExtent));
						else
							iter.add(generateInstance(objectName, false,
									includeClassOrigin, propertyList, opStorageSystem, opDiskExtent));
					}
				}
			}
			// Finishes iter unless the storage-side branch delegated it.
			if (null!=iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null!=iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null!=iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

	}
	
}
