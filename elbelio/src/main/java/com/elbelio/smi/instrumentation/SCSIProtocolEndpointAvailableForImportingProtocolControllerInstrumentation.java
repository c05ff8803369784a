/*
 * Serves an association between an importing SCSI protocol controller and the SCSI protocol
 * endpoints whose Role equals the uint16 two constant, and raises indications for it. From the
 * controller side, the controller is fetched and the endpoint instrumentation is enumerated,
 * filtered by an ElementName equal to the controller's SystemName key, keeping only Role 2
 * endpoints. From the endpoint side, the endpoint is fetched, its Role is checked, and the
 * controller path is generated from the device mapping named by the endpoint's SystemName.
 * Enabling a matching indication filter registers this object for port cache callbacks. Each added
 * or deleted port then becomes a creation or deletion indication.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class SCSIProtocolEndpointAvailableForImportingProtocolControllerInstrumentation extends BaseAssocInstrumentation implements CacheUpdateNotifier{ 
	/**
	 * Passes the association class to the base class, with the controller side (role property
	 * ManagedElement) and the endpoint side (role property AvailableSAP), each with an
	 * instrumentation looked up by class name; the inline comments below treat reference 1 as the
	 * controller and reference 2 as the endpoint.
	 */
	protected SCSIProtocolEndpointAvailableForImportingProtocolControllerInstrumentation() {
		super(
				"HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController",
				"HITACHI_ImportingSCSIProtocolController",
				"ManagedElement",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportingSCSIProtocolControllerInstrumentation"),
				"HITACHI_SCSIProtocolEndpoint",
				"AvailableSAP",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation"));
	}

	/**
	 * Returns the objects on the far side of the association, not association instances; a null
	 * role or resultRole matches either side, and any other association name or role mismatch
	 * gives an empty, completed result.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst)
			throws WBEMException {		
		
		try{
			// The name check is case-insensitive; a null assocName skips both branches and falls
			// through to done().
			if(null != assocName && "HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController".equalsIgnoreCase(assocName.getObjectName())){
				// Controller side: role must name the controller's property and resultRole the
				// endpoint's, so the walk runs controller to endpoints only.
				if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
						(null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
						(null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())))
				{
					//HITACHI_ImportingSCSIProtocolController -> any HITACHI_SCSIProtocolEndpoint with "Role"=2 
					 CIMInstance instImportingSCSIProtocolController = null; 
					 // A failed lookup is treated as not found: the result stays empty instead of
					 // surfacing the error.
					 try{
						 instImportingSCSIProtocolController = getReference1Instrumentation().getInstance(objectName, false, includeClassOrigin, propertyList);
					 }catch(WBEMException we){
						// swallow exception if instance not found.
					 }
					 
					 if(null != instImportingSCSIProtocolController){
						 // A keyless endpoint class path in the caller's namespace, so the
						 // enumeration below is narrowed only by the search properties.
						 CIMObjectPath opSCSIProtocolEndpoint = new CIMObjectPath(objectName.getScheme(), 
			             											 					  objectName.getHost(), 
			             											 					  objectName.getPort(), 
			             											 					  objectName.getNamespace(), 
			             											 					  getReference2ClassName(), 
			             											 					  null);
						 CustomCloseableIterator<CIMInstance> iterSCSIProtocolEndpoint = new CustomCloseableIterator<CIMInstance>();
						 // The search properties come from the controller path: a controller whose
						 // SystemName key is "A1" yields {ElementName="A1"}, so only that array's
						 // endpoints are listed.
						 getReference2Instrumentation().enumerate(iterSCSIProtocolEndpoint,
																  opSCSIProtocolEndpoint,
																  false,
																  false,
																  null,
																  null,
																  null,
																  false,
																  false,
																  getReference2SearchProperties(objectName), null);
						 
						 while(iterSCSIProtocolEndpoint.hasNext()){
	                  			
	                    	CIMInstance instSCSIProtocolEndpoint = iterSCSIProtocolEndpoint.next(); 
					            // The constant is the receiver of equals, so an endpoint whose
					            // Role is missing or null is skipped rather than throwing.
					            if(ProviderConstants.UINT16_TWO.equals(instSCSIProtocolEndpoint.getPropertyValue("Role"))){
					            	if(isObjectPath){
					            		iter.add(instSCSIProtocolEndpoint.getObjectPath());
					            	}else{
					            		// Full instances are trimmed to the caller's propertyList;
					            		// paths need no trimming.
					            		iter.add(instSCSIProtocolEndpoint.filterProperties(propertyList));
					            	}
					            }
	                    }
					}				 
				} else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
								(null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
								(null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))
						 )
				{
					//HITACHI_SCSIProtocolEndpoint (with Role=2) -> HITACHI_ImportingSCSIProtocolController of the same device
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					CIMInstance instSCSIProtocolEndpoint = null; 
					try{
						 instSCSIProtocolEndpoint = getReference2Instrumentation().getInstance(objectName, false, false, null);
					}catch(WBEMException we){
						// swallow exception if instance not found.
					}
					
					// Only a Role 2 endpoint has a matching controller; any other Role, or an
					// endpoint not found, gives an empty result.
					if(null != instSCSIProtocolEndpoint && ProviderConstants.UINT16_TWO.equals(instSCSIProtocolEndpoint.getPropertyValue("Role"))){
						if(isObjectPath){
							// The controller path is generated from the device object, not read
							// back from a stored instance.
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						}else{
							iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
						}
					}
				}
			}
			// done() is reached whether or not anything was added, so the consumer always sees
			// completion on success.
			if(null != iter){
				iter.done();
			}			
		}catch(WBEMException we){
			// The failure is recorded on the iterator and the iterator is closed before
			// rethrowing, so a consumer reading it sees the error too.
			if(null != iter){
				iter.setException( we );
				iter.close();
			}
			throw we;			
		} catch( Throwable th ) {
			// Any other throwable becomes CIM_ERR_FAILED, carrying its text and keeping it as the
			// cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED , th.toString(), null, th); 
			if(null != iter){
				iter.setException( we );
				iter.close();
			}
			throw we;
		}	
	}

	/**
	 * Cache callback for a new port: builds one association instance and delivers a creation
	 * indication for it.
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
	    try{	    	
	        // The association path lives on this server's host in the implementation namespace,
	        // and it is the base for all three generated instances.
	        CIMObjectPath op = new CIMObjectPath(null,
	        									JServerProperties.getServerHost(),
	        									null,
	        									ProviderLibs.getImplementationNamespace(),
	        									"HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController",
	        									null,
	        									"http://schemas.vendor.example/wbem/wsman/1/vsp");
		    // The cached item must be an FCPort; any other type throws ClassCastException, which
		    // is caught and logged below.
		    FCPort port = (FCPort)pObj;
		    // The port's serial number selects the device mapping, whose object yields the
		    // controller side.
		    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
		    CIMInstance instImportingSCSIProtocolController = getReference1Instrumentation().generateInstance(op, false, true, null, device.getRMIObject());
		    // The endpoint side is generated straight from the port object rather than looked up,
		    // so it reflects the item the cache reported.
		    CIMInstance instSCSIProtocolEndPt = getReference2Instrumentation().generateInstance(op, false, true, null, pObj);
			// The association instance built from both generated instances becomes the
			// SourceInstance of the indication.
			CIMInstance sourceInstance = generateInstance(op, false, true, null, instImportingSCSIProtocolController, instSCSIProtocolEndPt);
			IndicationHelper helper = new IndicationHelper(mHandle);
			CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
			mHandle.deliverEvent(indication, null);
	    } catch(Throwable t) {
	    	mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController added indication instance", t);
	    }
	}

	/**
	 * Mirror of cacheItemAdded: the instances are built from the deleted port object itself, then
	 * wrapped in a deletion indication.
	 */
	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
	    try{	    	
	        CIMObjectPath op = new CIMObjectPath(null,
	        									JServerProperties.getServerHost(),
	        									null,
	        									ProviderLibs.getImplementationNamespace(),
	        									"HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController",
	        									null,
	        									"http://schemas.vendor.example/wbem/wsman/1/vsp");
		    FCPort port = (FCPort)pObj;
		    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
		    CIMInstance instImportingSCSIProtocolController = getReference1Instrumentation().generateInstance(op, false, true, null, device.getRMIObject());
		    CIMInstance instSCSIProtocolEndPt = getReference2Instrumentation().generateInstance(op, false, true, null, pObj);
			CIMInstance sourceInstance = generateInstance(op, false, true, null, instImportingSCSIProtocolController, instSCSIProtocolEndPt);
			IndicationHelper helper = new IndicationHelper(mHandle);
			CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
			mHandle.deliverEvent(indication, null);
	    } catch(Throwable t) {
	    	mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController deleted indication instance", t);
	    }
	}

	/**
	 * Modified ports raise nothing: processIndicationFilter only tracks creation and deletion
	 * filters.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		// intentional no-op
	}
	
	/**
	 * Lists association instances or paths for every device mapping, pairing each device's
	 * controller with its Role 2 endpoints.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try{
			 // For each device, the controller path is paired with every Role 2 endpoint of that
			 // device returned by the endpoint enumeration below. If there are no devices, the
			 // result is empty and completed.
			 Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			 for(RMIObjectMapping device : devices){
				 // The generated controller path feeds the endpoint search and also serves as the
				 // controller reference in each result.
				 CIMObjectPath opImportingSCSIProtocolController  = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
				 CustomCloseableIterator<CIMInstance> iterSCSIProtocolEndpoint = new CustomCloseableIterator<CIMInstance>();
				 CIMObjectPath opSCSIProtocolEndpoint = new CIMObjectPath(objectName.getScheme(), 
						 												  objectName.getHost(), 
						 												  objectName.getPort(), 
						 												  objectName.getNamespace(), 
						 												  getReference2ClassName(), 
						 												  null);				 
				 // Unlike the association walks, the caller's includeClassOrigin, filter query and
				 // continueOnError are passed through to the endpoint enumeration.
				 getReference2Instrumentation().enumerate(iterSCSIProtocolEndpoint,
						 								  opSCSIProtocolEndpoint,
						 								  false,
						 								  includeClassOrigin,
						 								  null,
						 								  filterQueryLanguage,
						 								  filterQuery,
						 								  continueOnError,
						 								  false,
						 								  getReference2SearchProperties(opImportingSCSIProtocolController), null);			 
                while(iterSCSIProtocolEndpoint.hasNext()){
                	 CIMInstance instSCSIProtocolEndpoint = iterSCSIProtocolEndpoint.next(); 
		            if(ProviderConstants.UINT16_TWO.equals(instSCSIProtocolEndpoint.getPropertyValue("Role"))){
		            	if(isObjectPath){
		            		// Each result pairs the controller path with the endpoint's own path,
		            		// so one device with three Role 2 endpoints gives three entries.
		            		iter.add(generateObjectPath(objectName, opImportingSCSIProtocolController, instSCSIProtocolEndpoint.getObjectPath()));
		            	}else{			            			
		            		iter.add(generateInstance(objectName, localOnly, includeClassOrigin, propertyList, opImportingSCSIProtocolController, instSCSIProtocolEndpoint.getObjectPath()));
		            	}
		            }
                 }
			 }	
			if(null != iter){
				iter.done();
			}			
		}catch(WBEMException we){
			if(null != iter){
				iter.setException( we );
				iter.close();
			}
			throw we;			
		} catch( Throwable th ) {
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED , th.toString(), null, th );
			if(null != iter){
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
	}
	/**
	 * The endpoints of the array that the controller's SystemName names: the endpoint enumerate
	 * picks the array by ElementName, while a SystemName would also pick one controller.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opController) {
		// Hashtable rejects null values, so a SystemName key with a null value throws here instead
		// of searching unfiltered.
		Hashtable<String, Object> expectedEndpointValues = new Hashtable<String, Object>();
		expectedEndpointValues.put("ElementName", opController.getKey("SystemName").getValue());
		return expectedEndpointValues;
	}
	@Override
	public void processIndicationFilter( String query, boolean startListening ){
        // The earlier state is captured so that only a change in listening triggers callback
        // registration.
        boolean oldListenState = isListening();
       // Only these two exact queries (case-insensitive) change a flag; any other query leaves the
       // flags alone, though the check below still runs.
       if("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SAPAvailableForElement".equalsIgnoreCase(query)){
          if(startListening){
            setListen4InstAdd( true );
          } else {
            setListen4InstAdd( false );
          }
        } else if("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SAPAvailableForElement".equalsIgnoreCase(query)){
          if(startListening){
            setListen4InstDel( true );
          } else {
            setListen4InstDel( false );
          }
        }
        // check listen state for callback registration
        if( ! oldListenState  &&  isListening() ){
        	CacheUpdater.registerUpdateCallback( CacheUpdater.CallBackType.PORT, this, null );
        } else if( oldListenState  &&  ! isListening() ){
        	// The callback is removed only once isListening turns false, for example after both
        	// the creation and the deletion filter are stopped.
        	CacheUpdater.unregisterUpdateCallback( CacheUpdater.CallBackType.PORT, this, null );
        }
	}
	/**
	 * Returns the association instances or paths that reference objectName; there is no
	 * resultRole, so only role narrows the side.
	 */
	@Override
	public void refEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath )
		throws WBEMException {
		
		try{
			if(null != assocName && "HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController".equalsIgnoreCase(assocName.getObjectName())){
				if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
						(null == role || role.equalsIgnoreCase(this.getReference1PropertyName())))
				{
					//HITACHI_ImportingSCSIProtocolController -> any HITACHI_SCSIProtocolEndpoint with "Role"=2 
					 CIMInstance instImportingSCSIProtocolController = null; 
					 try{
						 // An empty property list is requested because only the controller's path
						 // is used below.
						 instImportingSCSIProtocolController = this.getReference1Instrumentation().getInstance(objectName, false, false, new String[0]);
					 }catch(WBEMException we){
						// swallow exception if instance not found.
					 }
					 
					 if(null != instImportingSCSIProtocolController){
						 CIMObjectPath opSCSIProtocolEndpoint = new CIMObjectPath(objectName.getScheme(), 
			             											 					  objectName.getHost(), 
			             											 					  objectName.getPort(), 
			             											 					  objectName.getNamespace(), 
			             											 					  getReference2ClassName(), 
			             											 					  null);
						 CustomCloseableIterator<CIMInstance> iterSCSIProtocolEndpoint = new CustomCloseableIterator<CIMInstance>();
						 getReference2Instrumentation().enumerate(iterSCSIProtocolEndpoint,
																  opSCSIProtocolEndpoint,
																  false,
																  false,
																  null,
																  null,
																  null,
																  false,
																  false,
																  getReference2SearchProperties(objectName),null);
						 
						 while(iterSCSIProtocolEndpoint.hasNext()){
	                  			
	                    	CIMInstance instSCSIProtocolEndpoint = iterSCSIProtocolEndpoint.next(); 
					            if(ProviderConstants.UINT16_TWO.equals(instSCSIProtocolEndpoint.getPropertyValue("Role"))){
					            	if(isObjectPath){
					            		// The controller reference is the fetched instance's own
					            		// path, unlike enumerate, which generates it per device.
					            		iter.add(generateObjectPath(objectName, instImportingSCSIProtocolController.getObjectPath(), instSCSIProtocolEndpoint.getObjectPath()));
					            	}else{
					            		iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, instImportingSCSIProtocolController.getObjectPath(), instSCSIProtocolEndpoint.getObjectPath()));
					            	}
					            }
	                    }
					}				 
				} else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
								(null == role || role.equalsIgnoreCase(this.getReference2PropertyName()))) 
				{
					//HITACHI_SCSIProtocolEndpoint (with Role=2) -> HITACHI_ImportingSCSIProtocolController of the same device
					CIMInstance instSCSIProtocolEndpoint = null; 
					try{
						 instSCSIProtocolEndpoint = this.getReference2Instrumentation().getInstance(objectName, false, false, null);
					}catch(WBEMException we){
						// swallow exception if instance not found.
					}
					
					if(null != instSCSIProtocolEndpoint && ProviderConstants.UINT16_TWO.equals(instSCSIProtocolEndpoint.getPropertyValue("Role"))){
						// Here the device is resolved only after the Role check, so a non-Role 2
						// endpoint never needs a device lookup.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						if(isObjectPath){
							// The controller path is generated from the device resolved by the
							// endpoint's SystemName, pairing it with that endpoint.
							iter.add(generateObjectPath(objectName, this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()), instSCSIProtocolEndpoint.getObjectPath()));
						}else{
							iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()), instSCSIProtocolEndpoint.getObjectPath()));
						}	
					}
				}
			}
			// Same completion and failure handling as the other enumerations: done() on success,
			// otherwise the exception is set, the iterator is closed and the exception is
			// rethrown.
			if(null != iter){
				iter.done();
			}			
		}catch(WBEMException we){
			if(null != iter){
				iter.setException( we );
				iter.close();
			}
			throw we;			
		} catch( Throwable th ) {
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED , th.toString(), null, th );
			if(null != iter){
				iter.setException( we );
				iter.close();
			}
			throw we;
		}	
	}
}
