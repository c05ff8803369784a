/*
 * Serves the association between a HITACHI_StorageSystem and its HITACHI_LDEVExtent instances,
 * where one storage system can own many extents. Requests starting from a storage system are
 * handed to the LDEVExtent instrumentation's enumerate. That call carries an expected SystemName,
 * and where association objects are wanted it also carries a ReferenceInfo naming this class and
 * the storage system path. Requests starting from an extent resolve its single owning storage
 * system directly. Whether this class or the delegate calls done() on the iterator is tracked per
 * request, and failures mark and close the iterator before rethrowing, with non-WBEM throwables
 * wrapped as CIM_ERR_FAILED.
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

public class StorageSystemDeviceLDEVExtentInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Reference 1 is the storage system under GroupComponent and reference 2 the extent under
	 * PartComponent. The literal role names used further down are these same values.
	 */
	protected StorageSystemDeviceLDEVExtentInstrumentation() {
		super(
				"HITACHI_StorageSystemDeviceLDEVExtent",
				"HITACHI_StorageSystem", "GroupComponent",
				BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_LDEVExtent", "PartComponent",
				BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.LDEVExtentInstrumentation"));
	}
	
	/**
	 * Returns the far endpoint or endpoints of the link from objectName, as paths or instances
	 * depending on isObjectPath. A null role or resultRole matches either end, and name
	 * comparisons ignore case.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void assocEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try{
			// Set to false once the work is handed to the extent enumeration, so done() is not
			// called a second time on an iterator the delegate already finished.
			boolean needToCloseIter = true;
			if( null != assocName && "HITACHI_StorageSystemDeviceLDEVExtent".equalsIgnoreCase(assocName.getObjectName())){
				if( objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
					( null == role       || role.equalsIgnoreCase("GroupComponent")         ) &&
					( null == resultRole || resultRole.equalsIgnoreCase("PartComponent")   )) {
					// The existence test sits inside the storage system branch. A storage system
					// that matches by name but does not exist skips the extent branch too, and the
					// result is empty.
					if( getReference1Instrumentation().instanceExists(objectName) ){
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						
						// Enumerate the HITACHI_LDEVExtent instances, filtered on the referenced system name.
						// The delegated enumeration completes the iterator itself.
						getReference2Instrumentation().enumerate(iter, objectName, false, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, createExpectedVals(device), null);
						needToCloseIter = false;
					}
				} else if( objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
						( null == role       || role.equalsIgnoreCase("PartComponent")         ) &&
						( null == resultRole || resultRole.equalsIgnoreCase("GroupComponent")  ) &&
						  getReference2Instrumentation().instanceExists(objectName)               ) {
					// An extent has one owning storage system, found from its SystemName key, so
					// exactly one endpoint is added.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

					if(isObjectPath)
						iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					else
						iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
				}
			}
			// Only when nothing was delegated, which includes the empty result for a non-matching
			// assocName or objectName.
			if(null != iter && needToCloseIter) iter.done();
		}catch(WBEMException we){
			if(null != iter) { iter.setException(we); iter.close(); }
			throw we;
		}catch(Throwable th){
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) { iter.setException(we); iter.close(); }
			throw we;
		}
	}
	
	/**
	 * The single SystemName entry is what the extent enumeration matches against. Hashtable
	 * rejects null values, so a device with no storage system name throws NullPointerException
	 * here, and the callers' handlers turn it into CIM_ERR_FAILED.
	 */
	private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device) throws WBEMException {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		ret.put("SystemName", device.getStorageSystemName());
		return ret;
	}
	
	/**
	 * Lists every storage-system-to-extent link across all devices. Each device's extents are
	 * enumerated into their own iterator, with a ReferenceInfo asking for association objects, and
	 * then merged into iter.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void enumerate( CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try{
			ReferenceInfo newRefInfo;
			// Each device's extents go into their own iterator, merged into iter after the loop.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for(RMIObjectMapping device: devices) {
				// The delegate adds paths or instances as newRefInfo's isObjectPath says.
				CustomCloseableIterator<?> deviceIter;
				// The per-device iterator's element type follows the caller's isObjectPath,
				// matching what will be merged into iter.
				if(isObjectPath)
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				else
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				iterList.add(deviceIter);
				CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				// A class-only path with no keys, so the delegate enumerates every extent and the
				// SystemName expectation narrows them to this device.
				CIMObjectPath opLDEVExtent = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_LDEVExtent", null);

				// The caller's localOnly, includeClassOrigin, propertyList and isObjectPath travel
				// here, while the delegate call below uses fixed settings of its own.
				newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", localOnly, includeClassOrigin, propertyList, isObjectPath, this);
				getReference2Instrumentation().enumerate(deviceIter, opLDEVExtent, false, true, new String[]{}, null, null, continueOnError, true, createExpectedVals(device), newRefInfo );
			}
			ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
			// processMultipleIterators may leave iter closed, in which case done() is skipped.
			if(null != iter && !iter.isClosed()) iter.done();
		}catch(WBEMException we){
			if(null != iter) { iter.setException(we); iter.close(); }
			throw we;
		}catch(Throwable th){
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) { iter.setException(we); iter.close(); }
			throw we;
		}
	}
	
	/**
	 * Same checks as in the controller association: both keys present, storage system Name equal
	 * to the extent's SystemName ignoring case, and an existing extent. Otherwise the method ends
	 * in CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try {
			String cpnStorageSystem = getReference1PropertyName();
			CIMObjectPath opStorageSystem = op.getKey(cpnStorageSystem) != null ?
												(CIMObjectPath) op.getKey(cpnStorageSystem).getValue() :
												null;

			String cpnLDEVExtent = getReference2PropertyName();
			CIMObjectPath opLDEVExtent = op.getKey(cpnLDEVExtent) != null ?
												(CIMObjectPath) op.getKey(cpnLDEVExtent).getValue() :
												null;
			
			if(null != opLDEVExtent && null != opStorageSystem) {
				String ssName = (opStorageSystem.getKey("Name") != null &&
								 opStorageSystem.getKey("Name").getValue() != null) ?
										(String) opStorageSystem.getKey("Name").getValue() :
										null;
				
				if(null != ssName) {
					String ssNameLDEVExtent =	( opLDEVExtent.getKey("SystemName") != null &&
												  opLDEVExtent.getKey("SystemName").getValue() != null ) ?
														(String) opLDEVExtent.getKey("SystemName").getValue() :
														null;
					
					if( ssName.equalsIgnoreCase(ssNameLDEVExtent) ) {
						/*
						 *  We need to check and see if the LDEVExtent actually exists in this session
						 */
						CIMInstance instLDEVExtent = null;
						try {
							// A NOT_FOUND here leaves instLDEVExtent null so the method reaches
							// its own NOT_FOUND. Other errors propagate.
							instLDEVExtent = getReference2Instrumentation().getInstance(opLDEVExtent, false, false, null);
						}catch (WBEMException we) {
							// Provided the HITACHI_LDEVExtent was not found
							if(we.getID() != WBEMException.CIM_ERR_NOT_FOUND){
								throw(we);
							}
						}
						
						if(null != instLDEVExtent) {
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
							opStorageSystem = getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
							
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, instLDEVExtent.getObjectPath());
						}
					}
				}	
			}
		}catch(WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
	
	/**
	 * From a storage system, every link to its extents is produced by the delegated extent
	 * enumeration. From an extent, the one link to its storage system is built here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void refEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try{
			boolean needToCloseIter = true;
			if( null != assocName &&
				"HITACHI_StorageSystemDeviceLDEVExtent".equalsIgnoreCase(assocName.getObjectName()) ){
				if((objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem") &&
					( ( null == role ||
						role.equalsIgnoreCase("GroupComponent") ) &&
					 getReference1Instrumentation().instanceExists(objectName))) ) {
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");

					// opLDEVExtent is keyless to select all extents. opStorageSystem copies
					// objectName's scheme, host, port, namespace, class, keys and schema into a
					// new path for the ReferenceInfo.
					CIMObjectPath opLDEVExtent = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), "HITACHI_LDEVExtent", null);
					CIMObjectPath opStorageSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
					ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", false, includeClassOrigin, propertyList, isObjectPath, this);
					getReference2Instrumentation().enumerate(iter, opLDEVExtent, false, true, new String[]{}, null, null, continueOnError, true, createExpectedVals(device), newRefInfo);
					// The delegate receives iter itself, so this method must not finish it.
					needToCloseIter = false;
				} else if( objectName.getObjectName().equalsIgnoreCase("HITACHI_LDEVExtent") &&
						( null == role || role.equalsIgnoreCase("PartComponent") ) &&
						getReference2Instrumentation().instanceExists(objectName) ) {
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

					// The storage system path comes from the device found through SystemName, and
					// the extent path repeats objectName's fields.
					CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					CIMObjectPath opLDEVExtent = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

					if(isObjectPath){
						// The extent path also serves as the base op for building the association
						// path or instance.
						iter.add(generateObjectPath(opLDEVExtent, opStorageSystem, opLDEVExtent));
					}
					else{
						iter.add(generateInstance(opLDEVExtent, false, includeClassOrigin, propertyList, opStorageSystem, opLDEVExtent));
					}
				} 
			}
			// Skipped after delegation. Otherwise it finishes iter, even when it stays empty.
			if(null != iter && needToCloseIter) iter.done();
		}catch(WBEMException we){
			if(null != iter) { iter.setException(we); iter.close(); }
			throw we;
		}catch(Throwable th){
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) { iter.setException(we); iter.close(); }
			throw we;
		}
	}
}
