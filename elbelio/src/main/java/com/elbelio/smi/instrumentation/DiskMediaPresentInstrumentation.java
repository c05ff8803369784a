/*
 * Serves the DiskMediaPresent association, which links a disk drive to its disk extent; both ends
 * are built from one PDEVInfoEntry of a managed device. enumerate walks every device mapping and
 * gives each one its own result iterator. The inner callback fills that iterator as entries
 * arrive, and the iterators are then merged into the caller's. assocEnumerate and refEnumerate
 * take one drive or extent path, read its DeviceID and SystemName keys, and look up the matching
 * entry. From it they return either the opposite endpoint or the association itself. getInstance
 * checks that both references name the same entry before it rebuilds the instance.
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

public class DiskMediaPresentInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Per-device callback that turns each delivered PDEVInfoEntry into one association path or
	 * instance on the iterator it was given; the fields it reads (mIter, mOP, mIsObjectPath and so
	 * on) come from IteratorCallbackIMPL.
	 */
	public class CallbackIMPL<E extends PDEVInfoEntry>
			extends IteratorCallbackIMPL<E>{

		public CallbackIMPL(CustomCloseableIterator<?> iter,
				boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
				String[] propertyList, boolean includeClassOrigin, boolean localOnly){
			// The superclass takes localOnly, includeClassOrigin and propertyList in the reverse
			// of this constructor's order, so the arguments are reordered here rather than passed
			// straight through.
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		@Override
		public boolean returnItem(E item){
			boolean ret = true;
			if(!mIter.isClosed()){
				try{
					PDEVInfoEntry entry = (PDEVInfoEntry) item;
					// Both endpoint paths come from the same entry with mOP as the template, so
					// the drive and extent in each association share their source entry.
					CIMObjectPath opDiskDrive = getReference1Instrumentation().
						generateObjectPath(mOP, entry);
					CIMObjectPath opDiskExtent = getReference2Instrumentation().
						generateObjectPath(mOP, entry);
					if(mIsObjectPath){
						mIter.add(generateObjectPath(mOP,opDiskDrive,opDiskExtent));
					}else{
						mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin,
							mPropertyList, opDiskDrive, opDiskExtent));
					}
				}catch(Throwable thrown){
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,thrown.toString(),
						null, thrown);
					mIter.setException(we);
					mIter.close();
					ret = false;
				}
			}else{
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * Passes the association class name and, for each end, the referenced class, its role name and
	 * the instrumentation that builds its paths, with the drive as Antecedent and the extent as
	 * Dependent.
	 */
	protected DiskMediaPresentInstrumentation() {
		super("HITACHI_DiskMediaPresent",
				"HITACHI_DiskDrive",
				"Antecedent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveInstrumentation"),
				"HITACHI_DiskExtent",
				"Dependent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskExtentInstrumentation"));
	}

	/**
	 * Returns the far endpoint for one given endpoint: a drive path yields the extent and an
	 * extent path yields the drive. For example, an extent path with role and resultRole both null
	 * passes the second test, sets returnDiskDrive, and produces the drive built from the same
	 * entry. An unmatched class or role, or a failed instanceExists check, leaves deviceID null so
	 * nothing is added, but done is still called.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, 
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try{

			// verify that the association class requested is HITACHI_DiskMediaPresent
			if ( null != assocName && "HITACHI_DiskMediaPresent".equalsIgnoreCase(assocName.getObjectName())){

				String deviceID = null;
				String sysName = null;
				boolean returnDiskDrive = false;	// tells if we should return
													// disk drive otherwise return
													// disk extent
				RMIObjectMapping device = null;

				// verify that the object name is HITACHI_DiskDrive or HITACHI_DiskExtent
				if ( objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) 	&&
						(null == role || role.equalsIgnoreCase(
								"Antecedent"))
						&&
					(null == resultRole || resultRole.equalsIgnoreCase(
							"Dependent") )	&&
					getReference1Instrumentation().instanceExists(objectName)){

					// A missing key and a key with a null value both leave the field null, which
					// later skips the entry lookup.
					deviceID = (objectName.getKey("DeviceID") != null &&
								objectName.getKey("DeviceID").getValue() != null)
								?  (String) objectName.getKey("DeviceID").getValue()
								: null;

					sysName = (objectName.getKey("SystemName") != null &&
							objectName.getKey("SystemName").getValue() != null)
							?  (String) objectName.getKey("SystemName").getValue()
							: null;

					// get the device
					String serial = ProviderLibs.getSerialFromString(sysName);
					device = RMIObjectMapping.getRMIObjectMapping(serial);

				}else if( objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
							&&
							(null == role || role.equalsIgnoreCase(
									getReference2PropertyName()))
							&&
							(null == resultRole || resultRole.equalsIgnoreCase(
									getReference1PropertyName()) )	&&
						getReference2Instrumentation().instanceExists(objectName)){

					deviceID = (objectName.getKey("DeviceID") != null &&
							objectName.getKey("DeviceID").getValue() != null)
							?  (String) objectName.getKey("DeviceID").getValue()
							: null;
					sysName = (objectName.getKey("SystemName") != null &&
							objectName.getKey("SystemName").getValue() != null)
							?  (String) objectName.getKey("SystemName").getValue()
							: null;

					// get the device
					String serial = ProviderLibs.getSerialFromString(sysName);
					device = RMIObjectMapping.getRMIObjectMapping(serial);

					// Starting from an extent the answer is the drive; in the drive branch the
					// flag stays false so the extent is returned instead.
					returnDiskDrive = true;
				}

				// so now with sysName and deviceID, I can get the disk extent/drive info
				if ( null != deviceID && null != sysName &&
						sysName.equals(device.getStorageSystemName())){
						// make sure that the ss name matches the one in the object name
						// since this is a name grouped association

					int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(deviceID);

					// The two values from parseDeviceID are the lookup arguments for find; a null
					// from either call ends the method with nothing added but the iterator still
					// marked done.
					if ( null != deviceIDValues ){

						// get the disk drive/extent info
						PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(),
								deviceIDValues[0], deviceIDValues[1] );

						if(entry != null){
							// Both branches use the caller's objectName as the template, and
							// instances are generated with localOnly fixed to false because this
							// method receives no localOnly flag.
							if(returnDiskDrive){
								if(isObjectPath){
									// generate the object path
									iter.add(getReference1Instrumentation().
											generateObjectPath(objectName, entry));
								}else{
									// generate the instance
									iter.add(getReference1Instrumentation().
											generateInstance(objectName, false,
												includeClassOrigin,
												propertyList, entry));
								}
							}else{
								if(isObjectPath){
									// disk extent
									iter.add(getReference2Instrumentation().
											generateObjectPath(objectName, entry));
								}else{
								// generate the instance
								iter.add(getReference2Instrumentation().
										generateInstance(objectName, false,
										includeClassOrigin,
										propertyList, entry));
								}
							}
						}
					}
				}
			}

			// Reached on both the match and no-match paths, so without an exception the caller
			// gets a completed iterator.
			if (null != iter ) {
				iter.done();
			}

		}catch(WBEMException we){

			// Failures attach the exception to the caller's iterator and close it, and are still
			// rethrown; non-WBEM throwables are first wrapped as CIM_ERR_FAILED below.
			if(null != iter){
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th){

			WBEMException we = new
			WBEMException(
				WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);

			if (null != iter){
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

	/**
	 * Builds every association for every managed device. Each device gets its own iterator whose
	 * element type follows isReturnIteratorForObjectPath, and the callback created for it pushes
	 * results there while getPDEVInfoEntry walks that device's entries. With no devices the list
	 * stays empty and processMultipleIterators has nothing to merge.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
							boolean localOnly, boolean includeClassOrigin,
							String[] propertyList, String filterQueryLanguage, 
							String filterQuery, boolean continueOnError, boolean isObjectPath
							, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
								throws WBEMException {

		try{
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for(RMIObjectMapping device : devices){				 
				CustomCloseableIterator<?> deviceIter;
				if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)){
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				}else{
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				
				CallbackIMPL<PDEVInfoEntry> callback = new CallbackIMPL<PDEVInfoEntry>(
								deviceIter, 
								isObjectPath, 
								refInfo, 
								op, 
								propertyList, 
								includeClassOrigin, 
								localOnly);
				// Results land in deviceIter, not in the caller's iter; nothing reaches the caller
				// until the merge below.
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(),callback);				
			}
			
			// Merges the per-device iterators into iter, using the same path-or-instance decision
			// as when they were created so the element types agree.
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));

		}catch(WBEMException we){

			if(null != iter){
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th){

			WBEMException we = new
			WBEMException(
				WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);

			if (null != iter){
				iter.setException(we);
				iter.close();
			}

			throw we;
		} finally {

			// The iterator is marked done only if neither the merge nor an error handler closed
			// it, so a closed iterator is not also finished.
			if ( null != iter && !iter.isClosed()){
				iter.done();
			}

		}
	}

	/**
	 * Rebuilds one association from its two reference keys, read under the names from
	 * getReference2PropertyName and getReference1PropertyName. Both endpoints must exist and carry
	 * non-null DeviceID and SystemName. The two must agree on both values and name the device
	 * found from the drive's SystemName. For example, a drive and an extent whose DeviceID values
	 * differ fall through to CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {

		try{

			String cpnDiskExtent = getReference2PropertyName();
			CIMObjectPath opDiskExtent =
				(op.getKey(cpnDiskExtent) != null)
					? (CIMObjectPath)op.getKey(cpnDiskExtent).getValue()
					: null;

			String cpnDiskDrive	= getReference1PropertyName();
			CIMObjectPath opDiskDrive =
				(op.getKey(cpnDiskDrive) != null)
					? (CIMObjectPath)op.getKey(cpnDiskDrive).getValue()
					: null;

			// check to make sure the op's passed in are not null
			// and that the object paths correspond to existing instances
			if( 	null	!= opDiskDrive		&&
					null	!= opDiskExtent 	&&
					getReference1Instrumentation().instanceExists(opDiskDrive) 	&&
					getReference2Instrumentation().instanceExists(opDiskExtent)){

				// fetch the rmi device id naming attribute
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opDiskDrive, "SystemName");

				// fetch the rmi diskExtent naming attributes
				String diskExtentDeviceID = (opDiskExtent.getKey("DeviceID") != null
											&& opDiskExtent.getKey("DeviceID").getValue()
												!= null)
											? (String)opDiskExtent.getKey("DeviceID").getValue()
											: null;
				String diskExtentSystemName = (opDiskExtent.getKey("SystemName") != null
											&& opDiskExtent.getKey("SystemName").getValue()
												!= null)
											? (String)opDiskExtent.getKey("SystemName").getValue()
											: null;

				// fetch the rmi diskDrive naming attributes
				String diskDriveDeviceID = (opDiskDrive.getKey("DeviceID") != null
											&& opDiskDrive.getKey("DeviceID").getValue()
												!= null)
											? (String)opDiskDrive.getKey("DeviceID").getValue()
											: null;
				String diskDriveSystemName = (opDiskDrive.getKey("SystemName") != null
											&& opDiskDrive.getKey("SystemName").getValue()
												!= null)
											? (String)opDiskDrive.getKey("SystemName").getValue()
											: null;


				if( 	null	!= diskDriveSystemName 	&&
						null	!= diskExtentSystemName		&&
						null	!= diskDriveDeviceID 		&&
						null 	!= diskExtentDeviceID		&&
						diskDriveSystemName.equals(diskExtentSystemName) &&
						diskDriveDeviceID.equals(diskExtentDeviceID)		&&
						diskDriveSystemName.equals(device.getStorageSystemName()) ){

						// the op's passed in correspond to the same device, and the cim alias names
						// match the ones in the rmi objects
						int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(diskDriveDeviceID);
						if (null != deviceIDValues ){

							PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(),
										deviceIDValues[0],
										deviceIDValues[1] );

							if(entry != null){
								// The endpoint paths are regenerated from the entry rather than
								// reusing the caller's, so the returned references carry the keys
								// the endpoint instrumentations build.
								opDiskDrive = getReference1Instrumentation().generateObjectPath(op, entry);
								opDiskExtent = getReference2Instrumentation().generateObjectPath(op, entry);
								return generateInstance(op,
										localOnly, includeClassOrigin,
										propertyList, opDiskDrive, opDiskExtent);
							}
						}
				}
			}

			// something went wrong, either object paths passed in are null
			// or maybe they do not correspond with the same device
			// or maybe the name attributes in the op aren't right...
			throw new WBEMException	(WBEMException.CIM_ERR_NOT_FOUND,
									op.toString());

		}catch(WBEMException we){
			// WBEMExceptions, including the NOT_FOUND thrown just above, pass through unchanged;
			// anything else becomes CIM_ERR_FAILED with the cause attached.
			throw we;
		} catch (Throwable th)	{
			throw new WBEMException	(WBEMException.CIM_ERR_FAILED,
									th.toString(),
									null,	// ErrorData
									th);
		}
	}

	/**
	 * Returns the association objects that reference one endpoint, at most one per call, since a
	 * drive or extent maps to a single entry. Only role is checked here, not instanceExists.
	 * Unlike assocEnumerate, a null device mapping is tested before its storage system name is
	 * compared.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, 
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try{

			// verify that the association class requested is HITACHI_DiskMediaPresent
			if ( null != assocName && "HITACHI_DiskMediaPresent".equalsIgnoreCase(assocName.getObjectName())){

				String deviceID = null;
				String sysName = null;
				RMIObjectMapping device = null;

				// verify that the object name is HITACHI_DiskDrive or HITACHI_DiskExtent
				if ( objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) 	&&
						(null == role || role.equalsIgnoreCase(getReference1PropertyName()))){

					deviceID = (objectName.getKey("DeviceID") != null &&
								objectName.getKey("DeviceID").getValue() != null)
								?  (String) objectName.getKey("DeviceID").getValue()
								: null;

					sysName = (objectName.getKey("SystemName") != null &&
							objectName.getKey("SystemName").getValue() != null)
							?  (String) objectName.getKey("SystemName").getValue()
							: null;

					// get the device
					String serial = ProviderLibs.getSerialFromString(sysName);
					device = RMIObjectMapping.getRMIObjectMapping(serial);

				}else if( objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
							&&
							(null == role || role.equalsIgnoreCase(
									getReference2PropertyName()))){

					deviceID = (objectName.getKey("DeviceID") != null &&
							objectName.getKey("DeviceID").getValue() != null)
							?  (String) objectName.getKey("DeviceID").getValue()
							: null;
					sysName = (objectName.getKey("SystemName") != null &&
							objectName.getKey("SystemName").getValue() != null)
							?  (String) objectName.getKey("SystemName").getValue()
							: null;

					// get the device
					String serial = ProviderLibs.getSerialFromString(sysName);
					device = RMIObjectMapping.getRMIObjectMapping(serial);

				}

				// so now with sysName and deviceID, I can get the disk extent/drive info
				if ( null != deviceID && null != sysName && null != device &&
						sysName.equals(device.getStorageSystemName())){
						// make sure that the ss name matches the one in the object name
						// since this is a name grouped association

					int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(deviceID);

					if ( null != deviceIDValues ){

						// get the disk drive/extent info
						PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(),
								deviceIDValues[0], deviceIDValues[1] );

						if(entry != null){
							// Both references are built from the entry with objectName as the
							// template, then combined into the association path or into an
							// instance with localOnly fixed to false.
							CIMObjectPath opDiskDrive = getReference1Instrumentation().
								generateObjectPath(objectName, entry);
							CIMObjectPath opDiskExtent = getReference2Instrumentation().
								generateObjectPath(objectName, entry);
							if(isObjectPath){
								iter.add(generateObjectPath(objectName,opDiskDrive,opDiskExtent));
							}else{
								iter.add(generateInstance(objectName, false, includeClassOrigin,
										propertyList, opDiskDrive, opDiskExtent));
							}
						}
					}
				}
			}

			// Completes the iterator whether or not an association was found.
			if ( null != iter){
				iter.done();
			}

		}catch(WBEMException we){

			if(null != iter){
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th){

			WBEMException we = new
			WBEMException(
				WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);

			if (null != iter){
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}
}
