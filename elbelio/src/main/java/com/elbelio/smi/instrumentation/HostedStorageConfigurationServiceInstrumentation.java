/*
 * Publishes, for CIM clients, the association between a storage system and its storage
 * configuration service. It has three entry points, and each pushes its results into a
 * CustomCloseableIterator. Every device known to RMIObjectMapping yields one pair, and the two end
 * instrumentations build both ends of that pair from the same device's RMI object. assocEnumerate
 * returns the opposite end of a given object, refEnumerate returns the association for a given
 * end, and enumerate lists the association once per device. On success each method finishes with
 * done(); on failure it records the error on the iterator, closes it and rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class HostedStorageConfigurationServiceInstrumentation extends BaseAssocInstrumentation
{
	/***********************************
	 * Reference Info
	 **********************************/
	protected HostedStorageConfigurationServiceInstrumentation()
	{
		super(
				"HITACHI_HostedStorageConfigurationService",
				"HITACHI_StorageSystem",
				"Antecedent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_StorageConfigurationService",
				"Dependent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationServiceInstrumentation"));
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
			// Name checks here are case-insensitive. A request for any other association class
			// adds nothing, but it still reaches done(), so the caller sees an empty result rather
			// than an error.
			if(null != assocName && "HITACHI_HostedStorageConfigurationService".equalsIgnoreCase(assocName.getObjectName())) 
			{
				// A null objectName throws a NullPointerException here, which the Throwable
				// handler turns into CIM_ERR_FAILED.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) { //SS
				
					// A null role or resultRole means no filter. A storage system can only fill
					// Antecedent, so role "Dependent" with a system path yields nothing.
					// resultRole must name the opposite end, which is Dependent.
					if ((null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
							(null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())) &&
							getReference1Instrumentation().instanceExists(objectName)) // its a managed StorageSystem
					{
						// The system path is matched to its device by its "Name" key.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						
						// isObjectPath chooses between returning only the other end's path and
						// returning a full instance. localOnly is always passed as false.
						if(isObjectPath)
							iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						else 
							iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) { //SCS
					
					if ((null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
							(null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())) &&
							getReference2Instrumentation().instanceExists(objectName)) // its a managed StorageConfigurationService
					{
						// The service is matched by its "SystemName" key, so a service and its
						// hosting system resolve to the same device.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						
						if(isObjectPath)
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						else 
							iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
					}
				}
			}
		} catch ( WBEMException we ) {
			// The error is stored on the iterator before close(), so a consumer reading from the
			// other side sees the failure and not a normal end of data.
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch ( Throwable th ) {
			// Any non-WBEM throwable, including runtime errors from the lookups, becomes
			// CIM_ERR_FAILED and keeps the original throwable as its cause.
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED,th.toString(),null,th ) ;
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// This line is reached only if no exception was thrown, so done() and close() never both
		// run in one call.
		if(null != iter)
			iter.done();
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
			// With no devices, nothing is added and the iterator still gets done().
			// getAllRMIObjectMappings() is called before the try, so an exception from it
			// propagates without the iterator being closed.
			for (RMIObjectMapping device : devices) {
				// op is the base for both generated references, so each pair comes from a single
				// device. For example, three devices give three association entries.
				CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				CIMObjectPath scsOP = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
			
				if(isObjectPath)
					iter.add(generateObjectPath(op, ssOP, scsOP));
				else
					iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, ssOP, scsOP));
			}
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
		if(null != iter)
			iter.done();
	}	

	/**
	 * Enumerates the instances (or object paths) of this association that refer
	 * to the object defined by objectName, filtered by "role".
	 **/
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath ) throws WBEMException{
			try {
			if (null != assocName && "HITACHI_HostedStorageConfigurationService".equalsIgnoreCase(assocName.getObjectName())) {
				// && binds tighter than ||, so the condition reads as (system end, matching role,
				// managed) or (service end, matching role, managed).
				boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());
				
				if (isObjectNameRef1 && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && //SS
						getReference1Instrumentation().instanceExists(objectName) // its a managed SS
					|| objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && //SCS
						(null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
							getReference2Instrumentation().instanceExists(objectName)) // its a managed StorageConfigurationService
				{
						// If objectName is not reference 1, the second half of the condition must
						// have held, so the path is a service and is keyed by "SystemName".
						String prop2Examine = isObjectNameRef1 ? "Name" : "SystemName";
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);
						
						// Both references are rebuilt from the device rather than taken from
						// objectName, so the association carries the paths the end
						// instrumentations generate.
						CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
						CIMObjectPath scsOP = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
						
						if(isObjectPath)
							iter.add(generateObjectPath(objectName, ssOP, scsOP));
						else
							iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, ssOP, scsOP));
				} 
			}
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
		if(null != iter)
			iter.done();
	}
}
