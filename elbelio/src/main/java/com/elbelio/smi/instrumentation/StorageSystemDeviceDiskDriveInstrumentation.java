/*
 * Serves the association between a storage system and its disk drives by joining the
 * storage-system and disk-drive instrumentations given to the base class. Requests that start from
 * a storage system are handed to the disk-drive instrumentation's enumerate, narrowed by a
 * SystemName expected value taken from the managed device. Requests that start from a drive look
 * up the owning device and add one result. Each method that fills an iterator finishes it with
 * done() unless a delegate took it over; on failure it records the exception on the iterator,
 * closes it and rethrows, wrapping non-WBEM throwables as CIM_ERR_FAILED.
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
 * Links a HITACHI_StorageSystem, as GroupComponent, to a HITACHI_DiskDrive, as PartComponent.
 */
public class StorageSystemDeviceDiskDriveInstrumentation extends 
BaseAssocInstrumentation {

	protected
	StorageSystemDeviceDiskDriveInstrumentation(){
		 // For each end, passes the class name, the role name and an instrumentation looked up by
		 // class name; the reference1 getters below refer to the storage-system end and the
		 // reference2 getters to the drive end.
		 super("HITACHI_StorageSystemDeviceDiskDrive", "HITACHI_StorageSystem",
			     "GroupComponent", BaseInstrumentation.getInstrumentationInstance(
			     "com.elbelio.smi.instrumentation.StorageSystemInstrumentation"), 
			     "HITACHI_DiskDrive", "PartComponent", 
			     BaseInstrumentation.getInstrumentationInstance(
			     "com.elbelio.smi.instrumentation.DiskDriveInstrumentation"));
	}
	
	/**
	 * Returns the objects at the far end of the association from objectName, as paths or instances
	 * according to isObjectPath; a request whose association name, object class or roles do not
	 * match ends with an empty iterator finished by done().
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
			// The association name is matched case-insensitively; a null assocName skips both
			// branches.
			if 	(	(assocName!=null) /* Assoc class name specified */ &&
					("HITACHI_StorageSystemDeviceDiskDrive".equalsIgnoreCase(
							assocName.getObjectName())) 
				)
			{
				// A null role or resultRole accepts either direction; otherwise role must name the
				// end being asked from and resultRole the end returned, e.g. GroupComponent with
				// PartComponent for a storage-system object.
				if 	(	(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) /* Object name StorageSystem specified */
						&&
						((null==role) || (role.equalsIgnoreCase("GroupComponent"))) 
						&&
						((null==resultRole) || (resultRole.equalsIgnoreCase("PartComponent"))) 
					)
				{
					/* Check if Storage System actually exists */
					if (getReference1Instrumentation().instanceExists(objectName)) {
						/* Enumerate the disk drives of this storage system; the callee closes the iterator */
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "Name");
						// objectName itself is the path enumerated and refInfo is null, so the
						// delegate yields drives rather than association objects, limited to those
						// whose SystemName equals the device's storage system name.
						getReference2Instrumentation().enumerate(iter, objectName, false,
								includeClassOrigin, propertyList, filterQueryLanguage, 
								filterQuery, continueOnError, isObjectPath,
								createExpectedVals(device), null);
						// Skips the done() below for this branch only.
						needToCloseIter = false;
					}
				}
				else if 	(	(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) /* Object name DiskDrive specified */
								&&
								((null==role) || (role.equalsIgnoreCase("PartComponent"))) 
								&&
								((null==resultRole) || (resultRole.equalsIgnoreCase("GroupComponent"))) 
							)
				{
					/* Return the Storage System */
					if (getReference2Instrumentation().instanceExists(objectName)) {
						// The drive's SystemName key locates the managed device, whose RMI object
						// is used to build the storage system's path or instance.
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
			// Reached by the drive branch and by any request that matched nothing, so each of
			// those finishes iter here once.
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
			// Any other throwable, such as a NullPointerException from a null objectName, becomes
			// CIM_ERR_FAILED with the original as cause and is handled like a WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null!=iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		
	}
	
	/**
	 * Builds the one expected value, SystemName, that the delegate filters drives by. Hashtable
	 * rejects null values, so a null storage system name throws NullPointerException, which the
	 * callers report as CIM_ERR_FAILED.
	 */
	private Hashtable<String, Object> createExpectedVals (RMIObjectMapping  device) throws WBEMException {

		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		ret.put("SystemName", device.getStorageSystemName());
		return ret;
	}
	
	/**
	 * Enumerates the association for every managed device rather than one storage system; op
	 * supplies the scheme, host, port and namespace for the drive path and is the base for each
	 * storage system path.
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
			// after the loop. Drives are requested as paths only, with no
			// properties. The caller's localOnly, includeClassOrigin, propertyList and
			// isObjectPath travel in newRefInfo together with this instrumentation.
			for (RMIObjectMapping device: devices) {
				// The delegate adds paths or instances as newRefInfo's isObjectPath says.
				CustomCloseableIterator<?> deviceIter;
				if (isObjectPath) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);

		    	// The storage system path comes from the device's RMI object without an existence
		    	// check and is recorded in newRefInfo as the GroupComponent end.
		    	CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
	    		// Null keys give a class-level drive path; which drives come back is decided by
	    		// the SystemName expected value.
	    		CIMObjectPath opDiskDrive = new CIMObjectPath(op.getScheme(), 
	    				op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_DiskDrive", null);
		    	
				ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent",
						"PartComponent", localOnly, includeClassOrigin,
						propertyList, isObjectPath, this);
				getReference2Instrumentation().enumerate(deviceIter, opDiskDrive, false,
						true, new String[0], null, null, continueOnError,
						true, createExpectedVals(device), newRefInfo);
			}
			ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
			// done() is skipped if iter is already closed; with no managed devices no delegate
			// runs and iter is finished here with nothing added.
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
	 * agree and the drive still exists; every failed check ends in CIM_ERR_NOT_FOUND carrying op's
	 * text.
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
			// A key value that is not a CIMObjectPath raises ClassCastException, reported through
			// the Throwable handler as CIM_ERR_FAILED.
			CIMObjectPath opStorageSystem = (op.getKey(cpnStorageSystem)!=null) ? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
			String cpnDiskDrive = getReference2PropertyName();
			CIMObjectPath opDiskDrive = (op.getKey(cpnDiskDrive)!=null) ? (CIMObjectPath)op.getKey(cpnDiskDrive).getValue() : null;
			
			if (null!=opDiskDrive && null!=opStorageSystem) 
			{
				String ssName = ((opStorageSystem.getKey("Name")!=null) && (opStorageSystem.getKey("Name").getValue()!=null)) ? (String)opStorageSystem.getKey("Name").getValue() : null;		
				if (null!=ssName) 
				{
					String ssNameDiskDrive = ((opDiskDrive.getKey("SystemName")!=null) && (opDiskDrive.getKey("SystemName").getValue()!=null)) ? (String)opDiskDrive.getKey("SystemName").getValue() : null;
					// The ends belong together only when the system's Name equals the drive's
					// SystemName ignoring case: Name SYS1 and SystemName sys1 match, while a
					// missing SystemName, being null, never does.
					if (ssName.equalsIgnoreCase(ssNameDiskDrive)) 
					{
						CIMInstance instDiskDrive = null;
						try {
							instDiskDrive = getReference2Instrumentation().getInstance(opDiskDrive, false, 
									false, null);
						} catch (WBEMException we) {
							// A drive reported as not found leaves instDiskDrive null and so leads
							// to the NOT_FOUND below; any other error propagates.
							if (we.getID()!=WBEMException.CIM_ERR_NOT_FOUND) {
								throw we;
							}
						}
						
						if (null!=instDiskDrive) 
						{
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
									opStorageSystem, "Name");
							// The storage system path is regenerated from the managed device found
							// by its Name key instead of using op's key value, while the drive end
							// uses the path of the fetched instance.
							opStorageSystem = getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, instDiskDrive.getObjectPath());
						}
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Thrown outside the try, so the caller gets NOT_FOUND rather than a CIM_ERR_FAILED
		// wrapper.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

	}
	
	/**
	 * Returns association objects that refer to objectName; there is no resultRole, so only role
	 * narrows the direction, and a request matching neither branch ends with an empty done().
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
					("HITACHI_StorageSystemDeviceDiskDrive".equalsIgnoreCase(assocName.getObjectName())) 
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
			    		// Unlike assocEnumerate, the delegate gets a keyless drive path and a
			    		// newRefInfo whose GroupComponent end is built from objectName's parts,
			    		// with localOnly false, so it returns association objects rather than
			    		// drives.
			    		CIMObjectPath opDiskDrive = new CIMObjectPath(objectName.getScheme(), 
			    				objectName.getHost(), objectName.getPort(), objectName.getNamespace(), "HITACHI_DiskDrive", null);
			    		CIMObjectPath opStorageSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
			    		ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", false, 
			    				includeClassOrigin, propertyList, isObjectPath, this);
			    		getReference2Instrumentation().enumerate(iter, opDiskDrive, false,
								true, new String[0], null, null, continueOnError, true, 
								createExpectedVals(device), newRefInfo);
			    		// The delegate now finishes iter, so the done() below must not run.
			    		needToCloseIter = false;
					}
				}
				else if 	(objectName.getObjectName().equalsIgnoreCase("HITACHI_DiskDrive")		/* Object name DiskDrive specified */
									&&
								((null==role) || (role.equalsIgnoreCase("PartComponent"))) /* Role PartComponent specified */
							)
				{
					if (getReference2Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "SystemName");
						// The storage end is built from the device found by the drive's SystemName
						// key and the drive end from objectName's own parts, keys and schema name.
						CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
						CIMObjectPath opDiskDrive = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
						// The association path or instance is produced by this class from the two
						// end paths.
						if (isObjectPath)
							iter.add(generateObjectPath(objectName, opStorageSystem, opDiskDrive));
						else
							iter.add(generateInstance(objectName, false,
									includeClassOrigin, propertyList, opStorageSystem, opDiskDrive));
					}
				}
			}
			// Finishes iter unless the storage-side branch handed it to the delegate.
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
