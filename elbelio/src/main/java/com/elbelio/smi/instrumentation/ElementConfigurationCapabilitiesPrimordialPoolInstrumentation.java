/*
 * Builds associations between each device's primordial storage pool and its primordial-pool
 * configuration capabilities. enumerate queries the primordial pool instrumentation once per
 * device, filtered by SystemName. It passes the results to getObjPath or getInstance, which pair
 * each pool with the device's capabilities. In object-path mode each pool's InstanceID must end in
 * Primordial; a pool that does not fails the whole enumeration. Instance mode builds the
 * capabilities end directly from the device object.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Reference  - Associates an HITACHI_StorageConfigurationCapabilitiesOfPrimordialPool to its HITACHI_StoragePoolPrimordial.
 */
public final class ElementConfigurationCapabilitiesPrimordialPoolInstrumentation extends BaseAssocInstrumentation {
	/**
	 * Binds the association class to HITACHI_StoragePoolPrimordial under ManagedElement and to the
	 * primordial-pool capabilities class under Capabilities.
	 */
	public ElementConfigurationCapabilitiesPrimordialPoolInstrumentation() {
		super(
				// className
				"HITACHI_ElementConfigurationCapabilitiesPrimordialPool",
				// reference1
				"HITACHI_StoragePoolPrimordial",
				// property1
				"ManagedElement",
				// instrumentation1
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolPrimordialInstrumentation"),
				// reference2
				"HITACHI_StorageConfigurationCapabilitiesOfPrimordialPool",
				// property2
				"Capabilities",
				// instrumentation2
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfPrimordialPoolInstrumentation"));		
	}
    
	/**
	 * Pairs each device's primordial pools with that device's capabilities object. A non-null
	 * refInfo is rejected.
	 */
	@SuppressWarnings("unchecked")
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, 
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, 
            ReferenceInfo refInfo) throws WBEMException {
        try {
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

            for (Iterator<RMIObjectMapping> iterator = devices.iterator(); iterator.hasNext();) {
                RMIObjectMapping device = iterator.next();
                // Reference1 is filtered by this device's system name, so each device pairs only its
                // own primordial pool with its capabilities.
                Hashtable<String, Object> expectedAntValues = new Hashtable<String, Object>();
                expectedAntValues.put("SystemName", device.getStorageSystemName());
                
                // The refInfo check sits inside the loop, so it throws only when at least one
                // device exists; with no devices a non-null refInfo just ends in done. The thrown
                // WBEMException is caught below, which closes the caller's iterator.
                if (null != refInfo) {
                    throw new WBEMException("Association info not supported");                
                } else if (isObjectPath) {
                    // The local iterator gathers this device's pools before getObjPath drains them
                    // into the caller's object-path iterator.
                    CustomCloseableIterator<CIMObjectPath> ant = new CustomCloseableIterator<CIMObjectPath>();
                    CIMObjectPath antOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), this.getReference1ClassName(), null);
                    
                    this.getReference1Instrumentation().enumerate(ant, antOP, localOnly, includeClassOrigin, null, filterQueryLanguage, filterQuery, continueOnError, 
                            isObjectPath, expectedAntValues, null);
                    getObjPath(ant, localOnly, includeClassOrigin, continueOnError, op, (CustomCloseableIterator<CIMObjectPath>)iter, device);
                } else {
                    // In instance mode the caller's iterator must hold CIMInstance values,
                    // matching the cast passed to getInstance.
                    CustomCloseableIterator<CIMInstance> ant = new CustomCloseableIterator<CIMInstance>();
                    CIMObjectPath antOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), this.getReference1ClassName(), null);
                    
                    this.getReference1Instrumentation().enumerate(ant, antOP, localOnly, includeClassOrigin, null, filterQueryLanguage, filterQuery, continueOnError, 
                            isObjectPath, expectedAntValues, null);
                    getInstance(ant, localOnly, includeClassOrigin, continueOnError, op, propertyList, (CustomCloseableIterator<CIMInstance>)iter, device);
                }
            }
            
            // done is reached only after every device has been paired without error.
            if (null != iter) {
                iter.done();
            }            
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
             }
            
            throw we;
        } catch (Throwable th) {
            // Raw exceptions from getInstance and getObjPath arrive here and become CIM_ERR_FAILED
            // with the original as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            
            if (null != iter) {
                iter.setException(we);
                iter.close();
             }
            
            throw we;
        }		
	}
    
    /**
     * Maps a pool InstanceID to the capabilities of the named system, accepting only IDs that end
     * in Primordial. For example, an ID ending in Primordial returns
     * getPrimordialCaps(systemName), while an ID ending in anything else, or a null ID, throws.
     */
    private StorageCapabilitiesIMPL getCapabilities(String instID, String systemName, boolean isObjectPath) throws WBEMException {
        if (null != instID && instID.endsWith("Primordial")) {
            return StorageCapabilitiesIMPL.getPrimordialCaps(systemName);
        }
        
        // getObjPath does not catch this, so one non-primordial ID aborts the enumeration for
        // every device.
        throw new WBEMException(WBEMException.CIM_ERR_FAILED, "InstanceID (" + instID + ") is invalid for " + this.getReference1ClassName());
    }
    
	/**
	 * Iterates through each element in the antecedent list and associates it with the dependent
	 * 
	 * @param ants       Antecedents to process
	 * @param localOnly  How much info to grab
	 * @param op         The query object path
	 * @param result     The result list to add to
	 * @throws Exception 
	 */    
	private void getInstance(CustomCloseableIterator<CIMInstance> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, 
	        String[] propertyList, CustomCloseableIterator<?> result, RMIObjectMapping device) throws Exception {
	    
        @SuppressWarnings("unchecked")
        CustomCloseableIterator<?> cacheResult = result;        
		
        // No per-pool lookup happens here: every pool on the device is paired with the
        // capabilities path generated from the device's RMI object.
        while (ants.hasNext()) {
			CIMInstance antInst = ants.next();	
			CIMObjectPath depObj = this.getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
			// Only the pool's object path is taken from the enumerated instance; the caller's
			// propertyList shapes the association instance.
			CIMInstance ret = this.generateInstance(op, localOnly, includeClassOrigin, propertyList, antInst.getObjectPath(), depObj);
			
			if (ret != null) {
			    cacheResult.add(ret);
			}
		}
	}
    
	/**
	 * Iterates through each element in the antecedent list and associates it with the dependent
	 * 
	 * @param ants       Antecedents to process
	 * @param localOnly  How much info to grab
	 * @param op         The query object path
	 * @param result     The result list to add to
	 * @throws Exception 
	 */
	private void getObjPath(CustomCloseableIterator<CIMObjectPath> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, CustomCloseableIterator<?> result, 
	        RMIObjectMapping device) throws Exception {
	    // The system name is read once per device, before the loop, and a failure is wrapped with
	    // its own message.
	    String sysName = null;
        
        try {
            sysName = device.getStorageSystemName();
        } catch (Exception e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get system name!", null, e);
        }

        @SuppressWarnings("unchecked")
        CustomCloseableIterator<?> cacheResult = result;
		
		while (ants.hasNext()) {
			CIMObjectPath antObj = ants.next();

            // A pool path without an InstanceID key makes getKey return null. The resulting
            // exception fails the whole enumeration.
            String instID = (String) antObj.getKey("InstanceID").getValue();
			StorageCapabilitiesIMPL cap = getCapabilities(instID, sysName, true);					

			// The capabilities end is generated from the StorageCapabilitiesIMPL object, while
			// instance mode generates it from the device object.
			CIMObjectPath depObj = this.getReference2Instrumentation().generateObjectPath(op, cap);		
			CIMObjectPath retOP = this.generateObjectPath(op, antObj, depObj);
			if (retOP != null) {
                cacheResult.add(retOP);
            }
		}
	}    
}
