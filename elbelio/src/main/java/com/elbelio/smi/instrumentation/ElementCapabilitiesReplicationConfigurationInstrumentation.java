/*
 * Serves one association class that links a replication service to its replication service
 * capabilities, answering association, reference and full enumeration requests. Each request finds
 * a managed device mapping, either from a key of the queried path or by walking every registered
 * mapping. It then asks the two end instrumentations, looked up by class name in the constructor,
 * to build the paths or instances for that device. Results go into the caller's
 * CustomCloseableIterator: a successful call ends with done(), while a failure records a
 * WBEMException on the iterator, closes it and rethrows.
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

public class ElementCapabilitiesReplicationConfigurationInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Reference 1 is the service end under role ManagedElement and reference 2 is the capabilities
	 * end under role Capabilities; every role and resultRole check below compares against these
	 * names ignoring case.
	 */
	protected ElementCapabilitiesReplicationConfigurationInstrumentation() {
		super(
				"HITACHI_ElementCapabilitiesReplicationConfiguration",
				"HITACHI_ReplicationService",
				"ManagedElement",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ReplicationServiceInstrumentation"),
				"HITACHI_ReplicationServiceCapabilities",
				"Capabilities",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ReplicationServiceCapabilitiesInstrumentation"));
	}
	
	/**
	 * Returns the object at the opposite end from objectName, as a path or as a full instance
	 * depending on isObjectPath, and adds at most one result. Nothing is added when the
	 * association name differs, when objectName's class matches neither end, when role or
	 * resultRole names the wrong end, or when the given instance does not exist; a null role or
	 * resultRole puts no limit on the match.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		try {
				if( (null != assocName) &&
					"HITACHI_ElementCapabilitiesReplicationConfiguration".equalsIgnoreCase(assocName.getObjectName()) ) {

					// Service side: role must be ManagedElement or null and resultRole
					// Capabilities or null, and the device is found through the SystemName key of
					// the service path.
					if( objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
							(null==role || role.equalsIgnoreCase(getReference1PropertyName())) &&
							(null==resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())) &&
							getReference1Instrumentation().instanceExists(objectName)) {
						// Is a valid association for ReplicationService
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						if(isObjectPath) {
							iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						}
						else {
							iter.add( getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject() ) );
						}
					}
					else if( objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
							(null==role || role.equalsIgnoreCase(getReference2PropertyName())) &&
							(null==resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())) &&
							getReference2Instrumentation().instanceExists(objectName)) {
						// Is a valid association for ReplicationServiceCapabilities
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						// Capabilities side: the device comes from the InstanceID key, and the
						// service end is built from that device's RMI object, with the roles
						// checked in the mirror order of the branch above.
						if(isObjectPath) {
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						}
						else {
							iter.add( getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject() ) );
						}
					}
						
					
				}
				
		}
		catch(WBEMException we) {
			// A WBEMException passes through unchanged, but it is first recorded on the iterator
			// and the iterator is closed, so the error reaches the result stream before it is
			// rethrown.
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			// Any other failure, for example a NullPointerException from a null objectName, is
			// wrapped as CIM_ERR_FAILED and keeps the original as its cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only when the try block completed, so a request that matched nothing still ends
		// the iterator normally with zero results added.
		if( null != iter ) {
			iter.done();
		}
	}
	
	/**
	 * Emits one association per registered device mapping, pairing the service and capabilities
	 * paths built from that device's RMI object; with no mappings nothing is added. localOnly is
	 * forwarded here, whereas the other two methods pass a fixed false to generateInstance.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath ref,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		CIMObjectPath opReplicationService = null;
		CIMObjectPath opReplicationServiceCapabilities = null;

		// The device list is read before the try block, so a failure here propagates without
		// touching the iterator.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {
			for (RMIObjectMapping device : devices) {
				opReplicationService = getReference1Instrumentation().generateObjectPath(ref, device.getRMIObject());
				opReplicationServiceCapabilities = getReference2Instrumentation().generateObjectPath(ref, device.getRMIObject());
				if( isObjectPath ) {
					iter.add(generateObjectPath(ref, opReplicationService, opReplicationServiceCapabilities));
				}
				else {
					iter.add(generateInstance( ref, localOnly, includeClassOrigin, propertyList, opReplicationService, opReplicationServiceCapabilities));
				}
			}
		}
		catch(WBEMException we) {
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch( Throwable th ) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} 
		finally { 			
			// The finally block runs on both paths, and the isClosed check keeps done() from
			// following the close() made by a catch block, so only a successful loop ends with
			// done().
			if( null != iter && !iter.isClosed() )
				iter.done();
		}
	}
	
	/**
	 * Returns the association objects that reference objectName, whichever end it is on; role, if
	 * given, must name that end, and at most one association is added.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		try {
				if( (null != assocName) &&
					"HITACHI_ElementCapabilitiesReplicationConfiguration".equalsIgnoreCase(assocName.getObjectName()) ) {
					// Chooses the key used to locate the device below: SystemName when objectName
					// is a service path, InstanceID when it is a capabilities path.
					boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());
					if( (isObjectNameRef1 && (null==role || role.equalsIgnoreCase(getReference1PropertyName())) &&
					getReference1Instrumentation().instanceExists(objectName)) ||
					(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
							(null==role || role.equalsIgnoreCase(getReference2PropertyName())) &&
							getReference2Instrumentation().instanceExists(objectName)) ) {
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,(isObjectNameRef1) ? "SystemName":"InstanceID");
							// Both ends are rebuilt from the device instead of reusing objectName,
							// so the association is formed the same way enumerate forms it for
							// that device.
							CIMObjectPath opReplicationService = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
							CIMObjectPath opReplicationServiceCapabilities = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
							
							if(isObjectPath) {
								iter.add(generateObjectPath(objectName, opReplicationService, opReplicationServiceCapabilities));
							}
							else {
								iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, opReplicationService, opReplicationServiceCapabilities));
							}
						}
					
				}
				
		}
		catch(WBEMException we) {
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		if( null != iter ) {
			iter.done();
		}
	}
}
