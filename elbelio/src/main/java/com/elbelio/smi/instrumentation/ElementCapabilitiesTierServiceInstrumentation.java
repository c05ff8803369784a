/*
 * Serves the association between a tier service and its tier service capabilities, one pair per
 * managed device. The constructor registers both endpoint classes, their role names and their
 * instrumentations with the base class. assocEnumerate returns the opposite end of a given
 * endpoint, enumerate returns one association per device, and refEnumerate returns the association
 * for a given endpoint. In each method the service end is built from a device's RMI object and the
 * capabilities end from its storage system name. Errors are stored on the caller's iterator, which
 * is then closed, and are rethrown as WBEMException; done is called from finally blocks.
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
 * Requires:
 * 1) Instrumentation name ElementCapabilitiesTierService<br>
 * 2) Reference1 class name = HITACHI_TierService<br>
 * 3) Reference1 property name = ManagedElement<br>
 * 4) Reference2 class name = HITACHI_TierServiceCapabilities<br>
 * 5) Reference2 property name = Capabilities<br>
 */

public final class ElementCapabilitiesTierServiceInstrumentation extends BaseAssocInstrumentation {

    /**
     * Default constructor
     */
    protected ElementCapabilitiesTierServiceInstrumentation() {
        	// The reference instrumentations come from getInstrumentationInstance by fully
        	// qualified class name. The role arguments are compared against the names
        	// ManagedElement and Capabilities.
        	super("HITACHI_ElementCapabilitiesTierService",
        			"HITACHI_TierService",
        			"ManagedElement",
        			getInstrumentationInstance("com.elbelio.smi.instrumentation.TierServiceInstrumentation"),
            	   "HITACHI_TierServiceCapabilities",
            	   "Capabilities",
            	   getInstrumentationInstance("com.elbelio.smi.instrumentation.TierServiceCapabilitiesInstrumentation")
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
			String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst)
	    	throws WBEMException {

		try {

			// Only this association name is handled. A null or different name adds nothing, and
			// the finally block finishes the iterator.
			if (null != assocName
					&& "HITACHI_ElementCapabilitiesTierService"
							.equalsIgnoreCase(assocName.getObjectName())) {

				// For the service end, the object must be a tier service, role and resultRole must
				// each be null or name their own end (compared case-insensitively), and the
				// service instance must exist.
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

					// The device is located through the service's SystemName key. The capabilities
					// end is generated from that device's storage system name, not from its RMI
					// object.
					if (isObjectPath) {
						iter.add(getReference2Instrumentation()
								.generateObjectPath(objectName,
										device.getStorageSystemName()));
					} else {
						iter.add(getReference2Instrumentation()
								.generateInstance(objectName, false,
										includeClassOrigin, propertyList,
										device.getStorageSystemName()));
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
					// From the capabilities end the device is located through InstanceID, and the
					// service end is generated from that device's RMI object.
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
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
			// Only this handler checks isClosed before closing; the WBEMException handler above
			// closes the iterator unconditionally.
			if (null != iter && !iter.isClosed()) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}finally {
			// This runs on every exit, so done is called even after a catch block has stored an
			// exception and closed the iterator.
			if (null != iter) {
				iter.done();
			}
		}
    }

    /**
     * Enumerate this class
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
                    throws WBEMException {
    	// This is read before the try, so a failure while fetching the mappings is not recorded on
    	// the iterator.
    	Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try {
			for (RMIObjectMapping device : devices) {
				// Each device yields a new instance of
				// ElementCapabilitiesTierService
				CIMObjectPath opTierService = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				// For each device, the service path comes from device.getRMIObject() and the
				// capabilities path from device.getStorageSystemName(). With three devices, three
				// associations are added.
				CIMObjectPath opTierServiceCapabilities = getReference2Instrumentation().generateObjectPath(op, device.getStorageSystemName());

				if (isObjectPath) {
					iter.add(generateObjectPath(op, opTierService, opTierServiceCapabilities));
				} else {
						iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, opTierService, opTierServiceCapabilities));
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
		}finally {
			// Because of the isClosed check, a failed enumeration, whose iterator the catch blocks
			// have closed, ends without done.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
    }

    /**
     * Reference enumerate for this instrumentation
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
            String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
                    throws WBEMException {
        try
        {
            // Because && binds tighter than ||, the condition below reads as (service class, role
            // null or ManagedElement, instance exists) or (capabilities class, role null or
            // Capabilities, instance exists).
            if (null != assocName && "HITACHI_ElementCapabilitiesTierService".equalsIgnoreCase(assocName.getObjectName()))
            {
                // Requested reference name, see if it exists then return both names
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                		&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
                		&& getReference1Instrumentation().instanceExists(objectName)
                		|| objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                		&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
                		&& getReference2Instrumentation().instanceExists(objectName))
                	{
                		// The device is found by SystemName from the service end and by InstanceID from the capabilities end.
                		String prop2Examine = objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) ? "InstanceID" : "SystemName";
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);
                        // Both ends are rebuilt from the located device instead of reusing
                        // objectName, so the association carries the paths as the endpoint
                        // instrumentations produce them.
                        CIMObjectPath opTierService = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                        CIMObjectPath opTierServiceCapabilities = getReference2Instrumentation().generateObjectPath(objectName, device.getStorageSystemName());
                		
                        if (isObjectPath)
                        {
                                iter.add(generateObjectPath(objectName, opTierService, opTierServiceCapabilities));
                        }
                        else
                        {
                                // localOnly is fixed to false for the returned association
                                // instance.
                                iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, opTierService, opTierServiceCapabilities));
                        }
                	}
            }
        }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }finally {
			// As in enumerate, done is skipped when a handler has already closed the iterator.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
    }
}
