/*
 * Builds associations between storage pools and their concrete-pool configuration capabilities.
 * For each managed device, enumerate asks the StoragePool instrumentation for that device's pools,
 * filtered by SystemName, and collects them in a local iterator. getInstance or getObjPath then
 * drains that iterator. For each pool they look up a ChassisArrayGroup by the pool's InstanceID
 * and build the capabilities end from it. Pools with no matching group are logged and skipped. The
 * two search-property overrides match either end by copying its InstanceID key.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Reference  - Associates an HITACHI_StorageConfigurationCapabilitiesOfConcretePool to its HITACHI_StoragePool.
 */
public final class ElementConfigurationCapabilitiesConcretePoolInstrumentation extends BaseAssocInstrumentation {
	/**
	 * Binds the association class to HITACHI_StoragePool under ManagedElement and to the
	 * concrete-pool capabilities class under Capabilities. Both end instrumentations are looked up
	 * by class name.
	 */
	protected ElementConfigurationCapabilitiesConcretePoolInstrumentation() {
		super(// className
				"HITACHI_ElementConfigurationCapabilitiesConcretePool", "HITACHI_StoragePool", "ManagedElement", BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),
				"HITACHI_StorageConfigurationCapabilitiesOfConcretePool", "Capabilities", BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfConcretePoolInstrumentation"));
	}
    
	/**
	 * Runs the pool instrumentation's enumerate once per device, then pairs the pools it returns
	 * with capabilities objects found on that same device.
	 */
	@SuppressWarnings("unchecked")
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        try {
            // For every device, its reference1 pools are enumerated into a local iterator and then
            // paired with capabilities found on that device. Reference1's enumerate therefore runs
            // once per device.
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            
            for (Iterator<RMIObjectMapping> iterator = devices.iterator(); iterator.hasNext();) {
                RMIObjectMapping device = iterator.next();
                // Reference1 is filtered by this device's system name, so each device pairs only its
                // own pools with its capabilities.
                Hashtable<String, Object> expectedAntValues = new Hashtable<String, Object>();
                // If reading the system name fails, the whole enumeration aborts with
                // CIM_ERR_FAILED rather than skipping this device.
                expectedAntValues.put("SystemName", device.getStorageSystemName());
                
                if(isObjectPath) {
                    // The local iterator holds only this device's pools. It is handed to
                    // getObjPath, which drains it into the caller's iterator.
                    CustomCloseableIterator<CIMObjectPath> ant = new CustomCloseableIterator<CIMObjectPath>();
                    // The caller's propertyList, expectedValues and refInfo are not passed on.
                    CIMObjectPath antOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), this.getReference1ClassName(), null);
                    
                    this.getReference1Instrumentation().enumerate(ant, antOP, localOnly, includeClassOrigin, null, filterQueryLanguage, filterQuery, continueOnError, 
                            isObjectPath, expectedAntValues, null);                  
                    // The unchecked cast requires the caller's iterator to hold object paths
                    // whenever isObjectPath is true.
                    getObjPath(ant, localOnly, includeClassOrigin, continueOnError, op, (CustomCloseableIterator<CIMObjectPath>)iter, device);
                } else {
                    CustomCloseableIterator<CIMInstance> ant = new CustomCloseableIterator<CIMInstance>();
                    CIMObjectPath antOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), this.getReference1ClassName(), null);
                    
                    this.getReference1Instrumentation().enumerate(ant, antOP, localOnly, includeClassOrigin, null, filterQueryLanguage, filterQuery, continueOnError, 
                            isObjectPath, expectedAntValues, null);
                    // In instance mode the caller's iterator must hold CIMInstance values, and the
                    // caller's propertyList is applied to the association instance rather than to
                    // the pool query.
                    getInstance(ant, localOnly, includeClassOrigin, continueOnError, op, propertyList, (CustomCloseableIterator<CIMInstance>)iter, device);
                } 
            }
            
            // done is signalled once, after every device has been processed.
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
            // Failures outside WBEMException, including the raw exceptions from getObjPath, become
            // CIM_ERR_FAILED with the original as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            
            throw we;
        }
	}
    
	/**
	 * Iterates through each element in the antecedent list and associates it with the dependent
	 * 
	 * @param ants       Antecedents to process
	 * @param localOnly  How much info to grab
	 * @param op         The query object path
	 * @param result     The result list to add to
	 * @throws WBEMException 
	 */
	private void getInstance(CustomCloseableIterator<CIMInstance> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, String[] propertyList, 
            CustomCloseableIterator<?> result, RMIObjectMapping device) throws WBEMException {
        
        @SuppressWarnings("unchecked")
        CustomCloseableIterator<?> cacheResult = result;
        
		try {
			// A pool whose InstanceID matches no ChassisArrayGroup on this device is logged and
			// skipped, and the loop goes on to the next pool.
			while (ants.hasNext()) {
				CIMInstance antInst = ants.next();
				
                String instID = (String) antInst.getPropertyValue("InstanceID");
				// This lookup uses the three-argument find overload with false and the InstanceID.
				// getObjPath uses a different overload for the same key.
				ChassisArrayGroup pool = ChassisArrayGroup.find(device.getRMIObject(), false, instID);
				
				if (pool != null) {
					// The capabilities end comes from the matched ChassisArrayGroup, while the
					// pool end reuses the path of the enumerated instance.
					CIMObjectPath opDep = this.getReference2Instrumentation().generateObjectPath(op, pool);
					CIMInstance ret = this.generateInstance(op, localOnly, includeClassOrigin, propertyList, antInst.getObjectPath(), opDep);

					// A null association from generateInstance is dropped rather than added.
					if (ret != null){
						cacheResult.add(ret);
                    }
				} else {
					mLogger.info("Unable to find CAG that matches " + instID);
                }
			}
		} catch (Exception e) {
			// Any exception is wrapped as CIM_ERR_FAILED. That includes a ClassCastException when
			// InstanceID is not a String. enumerate's WBEMException catch then closes the caller's
			// iterator.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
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
	private void getObjPath(CustomCloseableIterator<CIMObjectPath> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, 
	        CustomCloseableIterator<?> result, RMIObjectMapping device) throws Exception {

	    @SuppressWarnings("unchecked")
        CustomCloseableIterator<?> cacheResult = result;
	    
		// Exceptions here are not wrapped and propagate raw to enumerate, which converts them.
		while (ants.hasNext()) {
			CIMObjectPath antObj = ants.next();

            // A pool path without an InstanceID key makes getKey return null. The resulting
            // exception fails the whole enumeration.
            String instID = (String) antObj.getKey("InstanceID").getValue();			
		    // This lookup passes the InstanceID as the second argument, with two nulls and true,
		    // which differs from the lookup in getInstance.
		    ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), instID, null, null, true);

			if (cag != null)
			{
				CIMObjectPath depObj = this.getReference2Instrumentation().generateObjectPath(op, cag); 
				CIMObjectPath retOP = this.generateObjectPath(op, antObj, depObj);
				if (retOP != null){
					cacheResult.add(retOP);
                }
			} else {
				mLogger.info("Unable to find ThinPool that matches " + instID);
            }
		}
	}    
    
    /**
     * Copies the given path's InstanceID key into an InstanceID entry. For example, a key of P1
     * yields {InstanceID=P1}. A null path, a missing key or a null value yields an empty table.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String sysName = null != objectName && null != objectName.getKey("InstanceID") ? (String) objectName.getKey("InstanceID").getValue() : null;
        if (null != sysName) {
            hTable.put("InstanceID", sysName);
        }
        return hTable;
    }
    
    /**
     * Mirrors the reference1 lookup, so both ends are searched by their own InstanceID value.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String name = null != objectName && null != objectName.getKey("InstanceID") ? (String) objectName.getKey("InstanceID").getValue() : null;
        if (null != name) {
            hTable.put("InstanceID", name);
        }
        return hTable;
    }
}
