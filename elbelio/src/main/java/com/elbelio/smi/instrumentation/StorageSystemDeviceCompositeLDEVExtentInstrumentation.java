/*
 * Serves a CIM association that links a storage system, as GroupComponent, to its composite LDEV
 * extents, as PartComponent, using the storage-system and composite-extent instrumentations as its
 * two reference sides. enumerate goes through every managed device mapping and asks the extent
 * instrumentation to list that device's extents into a per-device iterator. It passes a
 * ReferenceInfo that describes this association, then merges the per-device iterators into the
 * caller's iterator. assocEnumerate and refEnumerate start from one given end: from a storage
 * system they hand off to the extent instrumentation, filtered by SystemName; from an extent they
 * add the single matching storage system or association. getInstance requires both reference keys
 * to name the same system before building a result.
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

/***
 * HITACHI_StorageSystemDeviceCompositeLDEVExtent
 */
public class StorageSystemDeviceCompositeLDEVExtentInstrumentation extends BaseAssocInstrumentation {

	/**
	 * The instrumentations for both ends are looked up by class name, and the role names given
	 * here are the ones the role checks below compare against.
	 */
	public StorageSystemDeviceCompositeLDEVExtentInstrumentation() {
		super("HITACHI_StorageSystemDeviceCompositeLDEVExtent",
				"HITACHI_StorageSystem",
				"GroupComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_CompositeLDEVExtent",
				"PartComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation"));
	}

	// version of this method for AssociatorNames and AssociatorInstances calls
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role,
			String resultRole, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			// by default, the iterator should be closed
			boolean needToCloseIter = true;
			// A null association name, or any name other than this association's, gives an empty
			// result: nothing is added and the iterator is only finished with done.
			if (null != assocName && "HITACHI_StorageSystemDeviceCompositeLDEVExtent".equalsIgnoreCase(assocName.getObjectName())) {
				// Storage-system side: role must be null or GroupComponent, and resultRole must be
				// null or PartComponent; otherwise the else branch tries the extent side.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
						(null == role || role.equalsIgnoreCase("GroupComponent")) &&
						(null == resultRole || resultRole.equalsIgnoreCase("PartComponent"))) {
					if (getReference1Instrumentation().instanceExists(objectName)) {
						// The device is found through the storage system's Name key, and
						// createExpectedVals turns it into a SystemName filter so only that
						// system's extents are listed.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						getReference2Instrumentation().enumerate(iter, objectName, false, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, createExpectedVals(device), null);
						// The delegate was given iter, so done is not called here.
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
						(null == role || role.equalsIgnoreCase("PartComponent")) &&
						(null == resultRole || resultRole.equalsIgnoreCase("GroupComponent"))) {
					if (getReference2Instrumentation().instanceExists(objectName)) {
						// From an extent, the device is found through its SystemName key; the
						// associated storage system is one object, added directly in the requested
						// form.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						if (isObjectPath) {
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						} else {
							iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
						}
					}				
				}
			}
			// done runs only when no delegate was handed the iterator, which includes every empty
			// or mismatched request.
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// The consumer of the iterator and the caller both see the failure: the exception is
			// stored and the iterator closed before rethrowing.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any non-WBEM failure is wrapped as CIM_ERR_FAILED with the original as cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Builds a one-entry filter that maps SystemName to the device's storage system name, which
	 * the extent instrumentation uses as expected values.
	 */
	private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device) throws WBEMException {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		ret.put("SystemName", device.getStorageSystemName());
		return ret; 
	}


	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath, 
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		// the associations are obtained through the CompositeLDEVExtent instrumentation
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		// One iterator per device is collected in order so all results can be merged once the loop
		// ends.
		List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
		try {
			// return the associations for every managed device, each into its own iterator,
			// merged into iter after the loop
			for (RMIObjectMapping device : devices) {
				// The delegate adds paths or instances as newRefInfo's isObjectPath says.
				CustomCloseableIterator<?> deviceIter;
				// The iterator's element type follows the caller's isObjectPath.
				if (isObjectPath) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				// The storage system path is rebuilt from the device's RMI object and becomes the
				// GroupComponent end in newRefInfo.
				CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				// The class-only path has null keys; it names the class to enumerate rather than
				// one extent.
				CIMObjectPath opCompLDEV = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_CompositeLDEVExtent", null);
				ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, 
						null, 
						"GroupComponent", 
						"PartComponent", 
						localOnly, 
						includeClassOrigin, 
						propertyList, 
						isObjectPath, 
						this);
				// Extents are requested as paths, with an empty property list and no query; the
				// caller's localOnly, propertyList and isObjectPath are carried in newRefInfo
				// instead.
				getReference2Instrumentation().enumerate(deviceIter, opCompLDEV, false, true, new String [0], null, null, continueOnError, true, createExpectedVals(device), newRefInfo);
			}	
			// Merges every per-device iterator into iter, in the form that isObjectPath selects.
			ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
			// done is skipped when iter is already closed, for example after the merge has closed
			// it.
			if (null != iter && !iter.isClosed()) {
				iter.done();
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

	}


	@Override 
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String [] propertyList) throws WBEMException {
		try {
			String cpnStorageSystem = getReference1PropertyName();
			// Reference keys are read by the property names set in the constructor; a missing key
			// leaves null and ends in CIM_ERR_NOT_FOUND.
			CIMObjectPath opStorageSystem = op.getKey(cpnStorageSystem) != null ? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
			String cpnCompositeLDEVExtent = getReference2PropertyName();
			CIMObjectPath opCompositeLDEVExtent = op.getKey(cpnCompositeLDEVExtent) != null ? (CIMObjectPath)op.getKey(cpnCompositeLDEVExtent).getValue() : null;

			// each of the references part of the interface must be specified
			if (null != opCompositeLDEVExtent && null != opStorageSystem) {
				// storageSystem check
				String ssName = opStorageSystem.getKey("Name") != null && opStorageSystem.getKey("Name").getValue() != null ? (String)opStorageSystem.getKey("Name").getValue() : null;
				// A storage system path with no Name value cannot match any extent.
				if (null != ssName) {
					// storageSystem check
					String ssNameCompositeLDEVExtent = opCompositeLDEVExtent.getKey("SystemName") != null && opCompositeLDEVExtent.getKey("SystemName").getValue() != null ? (String)opCompositeLDEVExtent.getKey("SystemName").getValue() : null;
					// The check ignores case, so Name "ABC" matches SystemName "abc"; a null
					// SystemName makes equalsIgnoreCase false.
					if (ssName.equalsIgnoreCase(ssNameCompositeLDEVExtent)) {
						CIMInstance instCompositeLDEVExtent = null;
						try {
							// A not-found extent is caught and leaves null, so control reaches the
							// single NOT_FOUND below, which names the association path; any other
							// error is rethrown.
							instCompositeLDEVExtent = getReference2Instrumentation().getInstance(opCompositeLDEVExtent, false, false, null);
						} catch (WBEMException we) {
							// if the instance specified does not exist, throw an exception
							// but convert the message to an appropriate version
							if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
								throw we;
							}
						}
						if (null != instCompositeLDEVExtent) {
							// create an appropriate object path for this instance
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
							// The GroupComponent path is regenerated from the device mapping
							// rather than reused as the client sent it.
							opStorageSystem = getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject()); 
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, instCompositeLDEVExtent.getObjectPath());
						}
					}
				}
			}
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch (WBEMException we) {
			// WBEMException passes through unchanged so its error ID is kept.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}


	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, 
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			// by default, the iterator should be closed
			boolean needToCloseIter = true;
			// refEnumerate returns the associations themselves rather than the objects at the
			// other end, but it uses the same name check as assocEnumerate.
			if (null != assocName && "HITACHI_StorageSystemDeviceCompositeLDEVExtent".equalsIgnoreCase(assocName.getObjectName())) {
				// The existence check is part of the condition, so a missing storage system falls
				// through to done with no results.
				if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem") &&
						(null == role || role.equalsIgnoreCase("GroupComponent")) &&
						getReference1Instrumentation().instanceExists(objectName)) {
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
					CIMObjectPath opCompLDEV = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), "HITACHI_CompositeLDEVExtent", null);
					// Copies objectName with all keys and the XML schema name to serve as the
					// GroupComponent end.
					CIMObjectPath opStorageSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
					ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, 
							null, 
							"GroupComponent", 
							"PartComponent", 
							false, 
							includeClassOrigin, 
							propertyList, 
							isObjectPath, 
							this);
					// localOnly is always false in this ReferenceInfo, and the extent
					// instrumentation fills iter, so needToCloseIter is cleared.
					getReference2Instrumentation().enumerate(iter, opCompLDEV, false, true, new String [0], null, null, continueOnError, true, createExpectedVals(device), newRefInfo);
					needToCloseIter = false;
				} else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_CompositeLDEVExtent") &&
						(null == role || role.equalsIgnoreCase("PartComponent"))) {
					// A missing extent adds nothing; the iterator is still finished below.
					if (getReference2Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()); 
						// construct the absolute path of the target
						CIMObjectPath opCompLDEV = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
						if (isObjectPath) {
							// Exactly one association is produced for an extent, because each
							// extent belongs to a single system.
							iter.add(generateObjectPath(objectName, opStorageSystem, opCompLDEV));
						} else {
							iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, opStorageSystem, opCompLDEV));
						}
					}				
					// else the target does not exist
				}
			}
			// done runs only when the storage-system branch did not hand iter to the delegate.
			if (null != iter && needToCloseIter) {
				iter.done();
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
	}


}
