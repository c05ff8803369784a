/*
 * Answers CIM association requests that pair a storage configuration service with its snapshot
 * replication capabilities, one pairing per managed device. The constructor hands both endpoint
 * class names, role names and endpoint instrumentations to the base class, and the three
 * overridden methods read them back through the getReference1 and getReference2 accessors. Each
 * method finds the device behind a request, has the endpoint instrumentations build paths or
 * instances from that device's RMI object, and adds them to the caller's iterator. On success the
 * iterator is finished with done. On failure the exception is stored on the iterator, the iterator
 * is closed, and a WBEMException is thrown.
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

/**
 * Requires:<br>
 * 1) Reference1 class name = HITACHI_StorageConfigurationService<br>
 * 2) Reference1 property name = ManagedElement<br>
 * 3) Reference2 class name = HITACHI_StorageReplicationCapabilitiesForSnapshot<br>
 * 4) Reference2 property name = Capabilities<br>
 */
public class ElementCapabilitiesStorageReplicationForSnapshotInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Reference1 is the configuration service with role ManagedElement, and reference2 is the
	 * capabilities with role Capabilities. Both endpoint instrumentations are fetched through
	 * getInstrumentationInstance by fully qualified class name.
	 */
	protected ElementCapabilitiesStorageReplicationForSnapshotInstrumentation() {
		super("HITACHI_ElementCapabilitiesStorageReplicationForSnapshot",
				"HITACHI_StorageConfigurationService",
				"ManagedElement",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationServiceInstrumentation"),
				"HITACHI_StorageReplicationCapabilitiesForSnapshot",
				"Capabilities",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageReplicationCapabilitiesForSnapshotInstrumentation")
				);

		
	}

	
	/**
	 * Requires:<br>
	 * 1) assocClassName specified<br>
	 */
	@Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
    		CIMObjectPath objectName, String resultClass, String role,
			String resultRole, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
	    	throws WBEMException {

		try {

			// A request for any other association, or one with no association name, adds nothing
			// but still reaches done below, so the caller gets an empty, finished result.
			if (null != assocName
					&& "HITACHI_ElementCapabilitiesStorageReplicationForSnapshot"
							.equalsIgnoreCase(assocName.getObjectName())) {

				// A match needs the object's class to be the service, role and resultRole each to
				// be null or to name its own end (ManagedElement and Capabilities), and the
				// instance to exist; names are compared case-insensitively.
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference2PropertyName()))
						&& getReference1Instrumentation().instanceExists(
								objectName)) {
					// Requested reference1 name, see if it exists then return
					// reference2
					// names
					RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									"SystemName");

					// The device was located through the service path's SystemName key.
					// isObjectPath chooses between adding only the capabilities path and adding a
					// full instance, which is generated with localOnly false and the caller's
					// property list.
					if (isObjectPath) {
						iter.add(getReference2Instrumentation()
								.generateObjectPath(objectName,
										device.getRMIObject()));
					} else {
						iter.add(getReference2Instrumentation()
								.generateInstance(objectName, false,
										includeClassOrigin, propertyList,
										device.getRMIObject()));
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference2Instrumentation().instanceExists(
								objectName)) {
					// Requested reference2 name, see if it exists then return
					// reference1
					// names
					RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									"InstanceID");
					// From the capabilities end the device is located through the InstanceID key
					// instead, and the service at the other end is built from that device's RMI
					// object.
					if (isObjectPath) {
						iter.add(getReference1Instrumentation()
								.generateObjectPath(objectName,
										device.getRMIObject()));
					} else {
						iter.add(getReference1Instrumentation()
								.generateInstance(objectName, false,
										includeClassOrigin, propertyList,
										device.getRMIObject()));
					}
				}
			}
		} catch (WBEMException we) {
			// A WBEMException is stored on the iterator unchanged, and the iterator is closed
			// before the exception is rethrown to the caller.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other throwable, such as a NullPointerException from a null objectName, is
			// wrapped as CIM_ERR_FAILED, with its toString as the message and itself as the cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only when nothing was thrown, because both catch blocks rethrow, so done is not
		// called on an iterator that a handler has closed.
		if (null != iter) {
			iter.done();
		}
    }
	
	
    /**
     * Enumerate this class
     */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
	        boolean localOnly, boolean includeClassOrigin,
	        String[] propertyList, String filterQueryLanguage,
	        String filterQuery, boolean continueOnError, boolean isObjectPath,
	        Hashtable<String, Object> expectedValues,
	        ReferenceInfo refInfo)
	    	        throws WBEMException {
		// This is fetched outside the try, so a failure here propagates without being recorded on
		// the iterator.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try {

			// Each device gives one association whose two ends are built from the same RMI object.
			// For example, three devices add three associations, and an empty collection gives an
			// empty, finished result.
			for (RMIObjectMapping device : devices) {
				// Each device yields a new instance of
				// ElementCapabilitiesStorageReplicationForSnapshot
				CIMObjectPath opStorageConfigurationService = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				CIMObjectPath opStorageReplicationCapabilities = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
				
				if (isObjectPath) {
					iter.add(generateObjectPath(op, opStorageConfigurationService, opStorageReplicationCapabilities));					
				} else {
					iter.add(generateInstance(op, localOnly, includeClassOrigin,
							propertyList, opStorageConfigurationService, opStorageReplicationCapabilities));
				}
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		if (null != iter) {
			iter.done();
		}
	}	
	
    
	/**
	 * Reference enumerate for this instrumentation
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {

		try {
			if (null != assocName
					&& "HITACHI_ElementCapabilitiesStorageReplicationForSnapshot"
							.equalsIgnoreCase(assocName.getObjectName())) {

				// This flag decides which key locates the device. Once the condition below has
				// passed, any object that is not the service is treated as the capabilities end.
				boolean isObjectNameRef1 = objectName.getObjectName()
						.equalsIgnoreCase(getReference1ClassName());
				
				// Unlike assocEnumerate there is no result role. Either end matches when its
				// class, optional role and existence check all hold, and the association object
				// itself is returned.
				if (((isObjectNameRef1 && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
				   	&& getReference1Instrumentation().instanceExists(objectName)))
					|| (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
							&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
							&& getReference2Instrumentation().instanceExists(objectName))) {
				
					// Requested reference name, see if it exists then return both names 
					String prop2Examine = (isObjectNameRef1) ? "SystemName" : "InstanceID";
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);
					// Both ends are rebuilt from the device instead of copying objectName, so the
					// returned association carries the endpoint paths as those instrumentations
					// produce them.
					CIMObjectPath opStorageConfigurationService = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					CIMObjectPath opStorageReplicationCapabilities = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					
					if (isObjectPath) {
						iter.add(generateObjectPath(objectName, opStorageConfigurationService, opStorageReplicationCapabilities));					
					} else {
						iter.add(generateInstance(objectName, false, includeClassOrigin,
								propertyList, opStorageConfigurationService, opStorageReplicationCapabilities));
					}
				}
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
		if (null != iter) {
			iter.done();
		}
	}

    
    
	
}
