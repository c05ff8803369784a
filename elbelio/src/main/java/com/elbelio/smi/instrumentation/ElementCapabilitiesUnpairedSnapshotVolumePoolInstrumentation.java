/*
 * Answers CIM association requests linking each unpaired snapshot volume pool to its storage
 * capabilities object. enumerate emits one association per managed device. assocEnumerate takes an
 * object at either end and emits the object at the other end. refEnumerate takes an object at
 * either end and emits the association itself. All three build both ends from the device's RMI
 * object, which is resolved from the InstanceID key of the given path, so each device carries one
 * pool and one capabilities object. Every method finishes by calling done on the caller's iterator
 * on success, or setException then close on failure, and then rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Reference - Associates an HITACHI_UnpairedSnapshotVolumePool instance to its HITACHI_StorageCapabilitiesOfUnpairedSnapshotVolumePool
 */
public final class ElementCapabilitiesUnpairedSnapshotVolumePoolInstrumentation extends BaseAssocInstrumentation {
	/**
	 * Wires the association class to HITACHI_UnpairedSnapshotVolumePool under the ManagedElement
	 * role and to the capabilities class under the Capabilities role. The two end instrumentations
	 * are looked up by fully qualified class name and later come back through
	 * getReference1Instrumentation and getReference2Instrumentation.
	 */
	protected ElementCapabilitiesUnpairedSnapshotVolumePoolInstrumentation() {
		super(
				// class name
				"HITACHI_ElementCapabilitiesUnpairedSnapshotVolumePool", 
				// reference1
				"HITACHI_UnpairedSnapshotVolumePool", 
				// property1
				"ManagedElement", 
				// instrumentation1
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolInstrumentation"), 
				// reference2
				"HITACHI_StorageCapabilitiesOfUnpairedSnapshotVolumePool",
				// property2
				"Capabilities", 
				// instrumentation2
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation"));
	}
    
	/**
	 * Answers an associators query by emitting only the far end, as a path or as a full instance
	 * depending on isObjectPath. A null role or resultRole matches any role, so a pool path with
	 * both null yields its capabilities object.
	 */
	@SuppressWarnings("unchecked")
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {
        try {			    
            // A null or different association name falls through every branch and adds nothing, so
            // the caller still receives done with an empty result. A null objectName raises an
            // exception in the next test, which the catch below turns into CIM_ERR_FAILED.
            if (null == assocName || !("HITACHI_ElementCapabilitiesUnpairedSnapshotVolumePool".equalsIgnoreCase(assocName.getObjectName()))) {
            }else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_UnpairedSnapshotVolumePool") && (null == role || role.equalsIgnoreCase("ManagedElement")) && (null == resultRole || resultRole.equalsIgnoreCase("Capabilities"))) {
                // The given path must exist in the instrumentation for its own class before the
                // other end is generated; otherwise the result is empty.
                if (this.getReference1Instrumentation().instanceExists(objectName)) {
                    // The device is found through the path's InstanceID key, and the capabilities
                    // end is generated from that device's RMI object rather than from the pool
                    // path.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                    if (isObjectPath) {
                    	iter.add(this.getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                    } else {
                    	iter.add(this.getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
                    }
                }
            } else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageCapabilitiesOfUnpairedSnapshotVolumePool") && (null == role || role.equalsIgnoreCase("Capabilities")) && (null == resultRole || resultRole.equalsIgnoreCase("ManagedElement"))) {
                // Validate against Capabilities instrumentation
                if (this.getReference2Instrumentation().instanceExists(objectName)) {
                    // The reverse direction uses the same device lookup, so a capabilities path
                    // leads back to the single pool of the same device.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                    if (isObjectPath) {
                    	iter.add(this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                    } else {
                    	iter.add(this.getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));							
                    }
                }
            }
        } catch (Throwable th) {
            // Every failure, including a WBEMException from the generators, is rewrapped as
            // CIM_ERR_FAILED with the original kept as the cause. The iterator receives the error
            // and is closed before the rethrow, so done is never called on this path.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
             }            
            throw we;
        }
        
        // done is called only after the try block completes without an exception.
        if (null != iter) {
            iter.done();
        }
    }
	
	/**
	 * Emits one association per known device, pairing that device's pool with its capabilities
	 * object. Both ends are generated from op and the device's RMI object. expectedValues, refInfo
	 * and the filter arguments are not applied.
	 */
	@SuppressWarnings("unchecked")
    @Override 
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, 
            String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        try {
            // With no devices the loop adds nothing and the iterator still receives done.
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings(); 
            for (Iterator<RMIObjectMapping> iterator = devices.iterator(); iterator.hasNext();) {
                RMIObjectMapping device = iterator.next();
                CIMObjectPath opUnpairedSnapshotVolumePool = this.getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                CIMObjectPath opStorageCapabilitiesOfUnpairedSnapshotVolumePool = this.getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
                if (isObjectPath) {
                	iter.add(this.generateObjectPath(op, opUnpairedSnapshotVolumePool, opStorageCapabilitiesOfUnpairedSnapshotVolumePool));
                } else {
                	iter.add(this.generateInstance(op, localOnly, includeClassOrigin, propertyList, opUnpairedSnapshotVolumePool, opStorageCapabilitiesOfUnpairedSnapshotVolumePool));
                }			
            }
            
            if (null != iter) {
                iter.done();
            }						
        } catch (WBEMException we) {
            // A WBEMException is passed on unchanged here, while any other throwable is wrapped as
            // CIM_ERR_FAILED below.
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
    
	/**
	 * Answers a references query by emitting at most one association, for the single device
	 * resolved from objectName.
	 */
	@SuppressWarnings("unchecked")
    @Override      
    public void refEnumerate (CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, 
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            // Because && binds tighter than ||, the branch runs when either end fully matches: the
            // class name, then the role (null matches any role), then existence in that end's
            // instrumentation.
            if (null == assocName || !("HITACHI_ElementCapabilitiesUnpairedSnapshotVolumePool".equalsIgnoreCase(assocName.getObjectName()))) {
            } else if ((objectName.getObjectName()).equalsIgnoreCase(this.getReference1ClassName()) && (null == role || role.equalsIgnoreCase(this.getReference1PropertyName())) 
                    && this.getReference1Instrumentation().instanceExists(objectName) || (objectName.getObjectName()).equalsIgnoreCase(this.getReference2ClassName()) && (null == role || role.equalsIgnoreCase(this.getReference2PropertyName()))
                    && this.getReference2Instrumentation().instanceExists(objectName)) {
                
                // Both ends are regenerated from the device even when objectName is already one of
                // them, so the association always carries freshly built paths.
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                CIMObjectPath opUnpairedSnapshotVolumePool = this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                CIMObjectPath opStorageCapabilitiesOfUnpairedSnapshotVolumePool = this.getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                
                if (isObjectPath) {
                	iter.add(this.generateObjectPath(objectName, opUnpairedSnapshotVolumePool, opStorageCapabilitiesOfUnpairedSnapshotVolumePool));
                } else {
                	iter.add(this.generateInstance(objectName, false, includeClassOrigin, propertyList, opUnpairedSnapshotVolumePool, opStorageCapabilitiesOfUnpairedSnapshotVolumePool));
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
            
            // Only non-WBEM failures are logged before being wrapped.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            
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
