/*
 * Produces associations between imported primordial storage pools and their configuration
 * capabilities. Each managed device yields exactly one association, and both ends are generated
 * from the device's RMI object. The search-property overrides translate an InstanceID key on one
 * end into a SystemName filter for the other end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class ElementConfigurationCapabilitiesImportedPrimordialPoolInstrumentation extends BaseAssocInstrumentation {
	public ElementConfigurationCapabilitiesImportedPrimordialPoolInstrumentation() {
		super(
				// className
				"HITACHI_ElementConfigurationCapabilitiesImportedPrimordialPool",
				// reference1
				"HITACHI_ImportedStoragePoolPrimordial",
				// property1
				"ManagedElement",
				// instrumentation1
				getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStoragePoolPrimordialInstrumentation"),
				// reference2
				"HITACHI_StorageConfigurationCapabilitiesOfImportedPrimordialPool",
				// property2
				"Capabilities",
				// instrumentation2
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfImportedPrimordialPoolInstrumentation"));	
	}
    
	/**
	 * The device collection is fetched before the try block, so a failure there reaches the caller
	 * as thrown, without the iterator being closed.
	 */
	@SuppressWarnings("unchecked")
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        
        try {
            for (Iterator<RMIObjectMapping> iterator = devices.iterator(); iterator.hasNext();) {
                RMIObjectMapping device = iterator.next();
                // Both ends come from the same device object, giving a one-to-one pairing per
                // device. expectedValues and refInfo are not consulted.
                CIMObjectPath opRef1 = this.getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());  
                CIMObjectPath opRef2 = this.getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
                
                if (isObjectPath) {
                	iter.add(this.generateObjectPath(op, opRef1, opRef2));
                } else {
                	iter.add(this.generateInstance(op, localOnly, includeClassOrigin, propertyList, opRef1, opRef2));
                }
            }
            
            // With no devices nothing is added, but done is still signalled.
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
            // Non-WBEM failures are wrapped as CIM_ERR_FAILED. In both catch branches the iterator
            // receives the error and is closed before the rethrow.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            
            if (null != iter) {
                iter.setException(we);
                iter.close();
             }

            throw we;
        }		                
	}
    
    /**
     * Takes the InstanceID key of the capabilities path and uses it as the SystemName to match on
     * the pool side. For example, InstanceID S1 yields {SystemName=S1}. A missing key or null
     * value leaves the table empty.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
        
        if (null != cpInstID) {
            String instID = (String) cpInstID.getValue();
            
            if (null != instID) {
                ret.put("SystemName", instID);
            }
        }
        
        return ret;
    }
    
    /**
     * Mirrors the reference1 lookup in the other direction: the pool path's InstanceID becomes the
     * SystemName filter for the capabilities side.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        CIMProperty<?> cpInstID = opRef1.getKey("InstanceID");
        
        if (null != cpInstID) {
            String instID = (String) cpInstID.getValue();
            
            if (null != instID) {
                ret.put("SystemName", instID);
            }
        }
        
        return ret;
    }
}
