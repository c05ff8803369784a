/*
 * Serves the association between a HITACHI_StorageSystem and its
 * HITACHI_ImportingSCSIProtocolController for a CIM provider. Every association answer starts from
 * an RMIObjectMapping device found through ProviderLibs. Both endpoint paths are then built from
 * that device's RMI object by the two endpoint instrumentations the base class holds. So each
 * device yields exactly one storage system, one controller and one link between them. The
 * enumerating methods fill a caller-supplied CustomCloseableIterator and finish it with done(). On
 * any failure they record the exception on the iterator, close it and rethrow, with non-WBEM
 * throwables wrapped as CIM_ERR_FAILED.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSystemDeviceImportingSCSIPCInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Reference 1 is the storage system end under role GroupComponent and reference 2 is the
	 * controller end under PartComponent. Both endpoint instrumentations are fetched by fully
	 * qualified class name, and the getReference1/2 accessors used below return them.
	 */
	protected StorageSystemDeviceImportingSCSIPCInstrumentation() {
		super(
				"HITACHI_StorageSystemDeviceImportingSCSIPC",
				"HITACHI_StorageSystem", "GroupComponent",
				BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_ImportingSCSIProtocolController", "PartComponent",
				BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportingSCSIProtocolControllerInstrumentation"));
	}
	
	/**
	 * Returns the far endpoint of the link from whichever endpoint objectName names, as a path or
	 * as an instance depending on isObjectPath. A null role or resultRole matches either end, and
	 * all name comparisons ignore case.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void assocEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			if( null != assocName && "HITACHI_StorageSystemDeviceImportingSCSIPC".equalsIgnoreCase(assocName.getObjectName())){
				// instanceExists is tested last, so the existence lookup only runs once the class
				// and role names already match.
				if( objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
					( null == role       || role.equalsIgnoreCase(getReference1PropertyName())         ) &&
					( null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())   ) &&
					  getReference1Instrumentation().instanceExists(objectName)                            ) {
					// The storage system end carries the device identity in its Name key, so the
					// one controller generated from that device is the whole answer.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");

					if(isObjectPath)
						iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					else
						iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
				} else if( objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
						( null == role       || role.equalsIgnoreCase(getReference2PropertyName())         ) &&
						( null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())   ) &&
						  getReference2Instrumentation().instanceExists(objectName)                            ) {
					// A controller path names its storage system in SystemName, so the device is
					// resolved from that key and the single owning storage system is returned.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

					if(isObjectPath)
						iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					else
						iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
				}
			}
			// Reached also when nothing matched, for example with a null assocName, so the caller
			// gets an empty, finished result instead of an open iterator.
			if(null != iter) iter.done();
		}catch(WBEMException we){
			if(null != iter) { iter.setException(we); iter.close(); }
			throw we;
		}catch(Throwable th){
			// Any other throwable, such as a NullPointerException from a null objectName, is
			// reported as CIM_ERR_FAILED with the original as cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) { iter.setException(we); iter.close(); }
			throw we;
		}
	}

	@Override
	public void enumerate( CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		// Read outside the try, so a failure here propagates without marking or closing iter.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try{
			CIMObjectPath opStorageSystem, opImportingSCSIProtocolController;
			// One association per known device, with both references built against the request
			// path op. An empty device collection ends with just done().
			for(RMIObjectMapping device: devices) {
				opStorageSystem                   = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				opImportingSCSIProtocolController = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());

				if(isObjectPath)
					iter.add(generateObjectPath(op, opStorageSystem, opImportingSCSIProtocolController));
				else
					iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, opImportingSCSIProtocolController));
			}

			if(null != iter) iter.done();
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
	 * Answers only for a well-formed link. Both reference keys must be present, the storage system
	 * Name must equal the controller's SystemName ignoring case, and the controller must really
	 * exist. Every other case falls through to CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try {
			String cpnStorageSystem = getReference1PropertyName();
			CIMObjectPath opStorageSystem = op.getKey(cpnStorageSystem) != null ?
												(CIMObjectPath) op.getKey(cpnStorageSystem).getValue() :
												null;

			String cpnImportingSCSIPC = getReference2PropertyName();
			CIMObjectPath opImportingSCSIPC = op.getKey(cpnImportingSCSIPC) != null ?
													(CIMObjectPath) op.getKey(cpnImportingSCSIPC).getValue() :
													null;
			
			if(null != opImportingSCSIPC && null != opStorageSystem) {
				String ssName = (opStorageSystem.getKey("Name") != null &&
								 opStorageSystem.getKey("Name").getValue() != null) ?
										(String) opStorageSystem.getKey("Name").getValue() :
										null;
				
				if(null != ssName) {
					String ssNameImportingSCSIPC =	( opImportingSCSIPC.getKey("SystemName") != null &&
													  opImportingSCSIPC.getKey("SystemName").getValue() != null ) ?
															(String) opImportingSCSIPC.getKey("SystemName").getValue() :
															null;
					
					// equalsIgnoreCase on a null SystemName returns false. So "VSP1" matches
					// "vsp1", but a missing SystemName never matches.
					if( ssName.equalsIgnoreCase(ssNameImportingSCSIPC) ) {
						/*
						 *  We need to check and see if the ImportingSCSIProtocolController actually exists
						 *  in this RMISession
						 */
						CIMInstance instImportingSCSIPC = null;
						// A NOT_FOUND from the controller lookup leaves instImportingSCSIPC null,
						// and the method ends in its own NOT_FOUND below. Any other error is
						// rethrown unchanged.
						try {
							instImportingSCSIPC = getReference2Instrumentation().getInstance(opImportingSCSIPC, false, false, null);
						}catch (WBEMException we) {
							// Provided the ImportingSCSIProtocolController was not found
							if(we.getID() != WBEMException.CIM_ERR_NOT_FOUND){
								throw(we);
							}
						}
						
						if(null != instImportingSCSIPC) {
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
							// The storage system path is regenerated from the device rather than
							// reused from the request. The controller side uses the path returned
							// by the actual lookup.
							opStorageSystem = getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
							
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, instImportingSCSIPC.getObjectPath());
						}
					}
				}	
			}
		}catch(WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached whenever a key is missing, the names differ, or the controller was not found.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
	
	/**
	 * Returns the single association object that touches objectName, from either end, after the
	 * role and existence checks.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void refEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try{
			if( null != assocName &&
				"HITACHI_StorageSystemDeviceImportingSCSIPC".equalsIgnoreCase(assocName.getObjectName()) ){
				boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());
				if((  isObjectNameRef1 &&
					( ( null == role ||
						role.equalsIgnoreCase(getReference1PropertyName()) ) &&
					 getReference1Instrumentation().instanceExists(objectName))) ||
					( objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
					( ( null == role ||
							role.equalsIgnoreCase(getReference2PropertyName()) ) &&
					 getReference2Instrumentation().instanceExists(objectName)) ) ) {

					// Picks the key holding the storage system identity for the given end: Name on
					// a storage system, SystemName on a controller.
					String prop2Examine = isObjectNameRef1 ? "Name" : "SystemName";
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);

					CIMObjectPath opStorageSystem                   = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					CIMObjectPath opImportingSCSIProtocolController = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());

					if(isObjectPath)
						iter.add(generateObjectPath(objectName, opStorageSystem, opImportingSCSIProtocolController));
					else
						iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, opStorageSystem, opImportingSCSIProtocolController));
				}
			}
			if(null != iter) iter.done();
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
