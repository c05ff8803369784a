/*
 * Publishes, for CIM clients, the association between a storage system and its storage hardware ID
 * management service. It supports enumeration, navigation from either end, and lookup of a single
 * instance. Each device in RMIObjectMapping gives one association, and both of its references are
 * built by the end instrumentations from that device's RMI object. getInstance accepts a client
 * path only when both references name the same system as the device they resolve to. It then
 * rebuilds the references from that device. The enumeration methods report errors by setting the
 * exception on the iterator and closing it, and they call done() from inside the try.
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

public class HostedStorageHardwareIDManagementServiceInstrumentation extends BaseAssocInstrumentation
{
	/***********************************
	 * Reference Info
	 **********************************/
	protected HostedStorageHardwareIDManagementServiceInstrumentation()
	{
		// Reference 1 is the storage system in the Antecedent role, and reference 2 is the service
		// in the Dependent role. Every role comparison below is made against these names.
		super(
				"HITACHI_HostedStorageHardwareIDManagementService",
				"HITACHI_StorageSystem",
				"Antecedent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_StorageHardwareIDManagementService",
				"Dependent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDManagementServiceInstrumentation"));
	}
	
	/**
	 * Enumerates the objects (instances or object paths) associated with objectName
	 * through this association, filtered by "role" and "resultRole".
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		try {
			// An unmatched or null association name yields an empty result, which is still
			// completed with done().
			if(null != assocName && "HITACHI_HostedStorageHardwareIDManagementService".equalsIgnoreCase(assocName.getObjectName())) 
			{
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) { //SS
				
					// A null role or resultRole accepts either end. Otherwise role must be the
					// role the given object plays and resultRole the opposite one. Example: a
					// system path with role "Antecedent" and resultRole "Dependent" passes, while
					// swapping the two yields nothing.
					if ((null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
							(null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())) &&
							getReference1Instrumentation().instanceExists(objectName)) // its a managed StorageSystem
					{
						// A storage system resolves to its device through its "Name" key. The
						// service end below uses "SystemName", which holds the hosting system's
						// name.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						
						if(isObjectPath)
							iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						else 
							iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) { //SHWIDMS
					
					if ((null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
							(null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())) &&
							getReference2Instrumentation().instanceExists(objectName)) // its a managed StorageHWIDMS
					{
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						
						if(isObjectPath)
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						else 
							iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
					}
				}
			}
			// done() is inside the try here, so an exception thrown while finishing is also routed
			// to setException and close.
			if(null != iter)
				iter.done();
		} catch ( WBEMException we ) {
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch ( Throwable th ) {
			// Any throwable other than a WBEMException is rethrown as CIM_ERR_FAILED, with the
			// original kept as the cause.
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED,th.toString(),null,th ) ;
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	/**
	 * Enumerates all instances (or object paths) of this association,
	 * one per managed device.
	 **/
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		
		//TODO:: Take filterQuery into consideration
		
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try {
			// An empty device collection produces no entries but a normal done(). The collection
			// is fetched outside the try, so a failure there leaves the iterator untouched.
			for (RMIObjectMapping device : devices) {
				CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				CIMObjectPath opStorageHardwareIDManagementService = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
			
				if(isObjectPath)
					iter.add(generateObjectPath(op, opStorageSystem, opStorageHardwareIDManagementService));
				else
				{
					// The full instance is built first and then passed through filterProperties
					// with the requested propertyList before it is added.
					CIMInstance instAssoc =	generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, opStorageHardwareIDManagementService);
					iter.add(instAssoc.filterProperties(propertyList));
				}
			}
			if(null != iter)
				iter.done();
		} catch ( WBEMException we ) {
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch ( Throwable th ) {
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED,th.toString(),null,th ) ;
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;	
		}
	}	

	/**
	 * Returns the single association instance identified by op, if both of its
	 * references point to the same managed storage system.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)throws WBEMException {

		try {
			
			String ssPropName = getReference1PropertyName();
			// The reference paths are read from op's keys, named by the Antecedent and Dependent
			// role properties. A missing key gives null, which leads to CIM_ERR_NOT_FOUND rather
			// than an exception.
			CIMObjectPath opStorageSystem = (op.getKey(ssPropName) != null) ? (CIMObjectPath) op.getKey(ssPropName).getValue() : null;			
			
			String cpnStorageHardwareIDManagementService = getReference2PropertyName();
			CIMObjectPath opStorageHardwareIDManagementService = (op.getKey(cpnStorageHardwareIDManagementService) != null) ? (CIMObjectPath) op.getKey(cpnStorageHardwareIDManagementService).getValue() : null;
			

			if(null != opStorageHardwareIDManagementService && null != opStorageSystem)
			{
				// The device is looked up from the client's system path before any name
				// comparison, so the comparison below can also check that device's own name.
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
				
				String ssName = (opStorageSystem.getKey("Name") != null && opStorageSystem.getKey("Name").getValue() != null)? (String) opStorageSystem.getKey("Name").getValue() : null;
				String sysNameStorageHardwareIDManagementService = (opStorageHardwareIDManagementService.getKey("SystemName") != null && opStorageHardwareIDManagementService.getKey("SystemName").getValue() != null)? (String) opStorageHardwareIDManagementService.getKey("SystemName").getValue() : null;
				
				// All three names must agree. For example, Name "A", SystemName "A" and a device
				// named "A" return an instance. SystemName "B" falls through to CIM_ERR_NOT_FOUND.
				if(null != ssName && null != sysNameStorageHardwareIDManagementService &&
						ssName.equals(sysNameStorageHardwareIDManagementService) && 
								ssName.equals(device.getStorageSystemName()))
				{	
					// The client's references are replaced with paths generated from the device,
					// so the returned instance carries the provider's form of each path, not
					// whatever extra keys the client sent.
					opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
					opStorageHardwareIDManagementService = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
					
					CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, opStorageHardwareIDManagementService);
					
					return ci.filterProperties(propertyList);
				}
			}
		} catch(WBEMException we) {
			// A WBEMException from the lookups keeps its own status code, while other failures
			// become CIM_ERR_FAILED. Neither reaches the NOT_FOUND line below.
			throw we;
		} catch(Throwable th) {
			throw new WBEMException( WBEMException.CIM_ERR_FAILED,th.toString(),null,th );
		}
		// This is reached when a reference key is missing or a name check fails. The message holds
		// the requested path.
		throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString());	
	}
	/**
	 * Enumerates the instances (or object paths) of this association that refer
	 * to the object defined by objectName, filtered by "role".
	 **/
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath ) throws WBEMException{
			try {
			if (null != assocName && "HITACHI_HostedStorageHardwareIDManagementService".equalsIgnoreCase(assocName.getObjectName())) {
				// The flag records which end objectName is. If it is false and the condition below
				// still holds, objectName must be the service.
				boolean isObjectnameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());
				
				//SS
				if (isObjectnameRef1 && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
								&& getReference1Instrumentation().instanceExists(objectName)
						//SHWIDMS
						|| objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) 
								&& (null == role || role.equalsIgnoreCase(getReference2PropertyName())) 
								&& getReference2Instrumentation().instanceExists(objectName)) // its a managed StorageHWIDMS
				{
						// The system end is keyed by "Name" and the service end by "SystemName".
						// Both lead to the same device, so either end yields the same association.
						String pro2Examine = isObjectnameRef1 ? "Name" : "SystemName";
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, pro2Examine);
						
						// Both references are generated from the device rather than copied from
						// objectName, so navigating from either end returns the same pair of
						// paths.
						CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
						CIMObjectPath opStorageHardwareIDManagementService = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
						
						if(isObjectPath)
							iter.add(generateObjectPath(objectName, opStorageSystem, opStorageHardwareIDManagementService));
						else
						{
							CIMInstance instAssoc = generateInstance(objectName, false, includeClassOrigin, propertyList, opStorageSystem, opStorageHardwareIDManagementService);
							// As in enumerate, the instance is passed through filterProperties
							// with the caller's propertyList before it is added.
							iter.add(instAssoc.filterProperties(propertyList));
						}
				} 
			}
			// This is reached only if nothing threw, so a request that matches nothing ends with
			// done() and an empty result.
			if(null != iter)
				iter.done();
		} catch ( WBEMException we ) {
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch ( Throwable th ) {
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED,th.toString(),null,th ) ;
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
