package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Association from HITACHI_StorageSystem (GroupComponent) to HITACHI_ArrayGroup (PartComponent).
 */
public class StorageSystemDeviceArrayGroupInstrumentation extends BaseAssocInstrumentation {

	protected StorageSystemDeviceArrayGroupInstrumentation() {
		super("HITACHI_StorageSystemDeviceArrayGroup",
				"HITACHI_StorageSystem", "GroupComponent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_ArrayGroup", "PartComponent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"));
	}
    /*
     * Return an object instance from a particular namespace with specified CIMObjectPath
     * @param    op               The CIMObjectPath invoked.
     * @param    localOnly        If true, the set of properties in each returned 
     *                            instance may be limited to elements introduced
     *                            or overridden by the definition of the defining
     *                            CIM class or any of its ancestors; if false,all
     *                            properties defined for the instance must be 
     *                            supplied.
     * @param    includeClassOrigin        Indicates whether ClassOrigin attribute should be present 
     *                                     on all appropriate elements of the returned objects. 
     * @param    propertyList               If not null and if includeClassOrigin is false, must be an array 
     *                                        of zero or more strings each of which defines the name of a 
     *                                        property to be included. If not null and if includeClassOrigin is true,
     *                                        must be an array of any number of lower-case strings. If being a non-
     *                                        empty array each string defines the name of a property to be included; if 
     *                                        an empty array,no properties are returned. If propertyList is an array of 
     *                                        length zero, no properties are returned. If propertyList contains non-existent
     *                                        properties with respect to the elements to be returned, these are ignored. 
     * @throws WBEMException Thrown when an error occurs.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, 
                                   boolean includeClassOrigin, String propertyList[])
        throws WBEMException {
        try {
            // Get StorageSystem object path and validate
            String cpnStorageSystem = getReference1PropertyName();
            CIMObjectPath opStorageSystem = (op.getKey(cpnStorageSystem) != null ) ?
                                                 (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
             // Get ArrayGroup object path and validate
            String cpnArrayGroup = getReference2PropertyName();
            CIMObjectPath opArrayGroup = (op.getKey(cpnArrayGroup) != null ) ?
                                                 (CIMObjectPath)op.getKey(cpnArrayGroup).getValue() : null;

            // Both reference keys must hold object paths. A missing key ends in NOT_FOUND, and a
            // wrong type is reported as CIM_ERR_FAILED. The device is resolved before the name
            // checks.
            if(null != opArrayGroup && null != opStorageSystem) {
                // Get the corresponding RMIObjectMapping to construct the object path
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem,"Name");
              // Get the storage system 
              String ssName = (opStorageSystem.getKey("Name") != null &&
                              opStorageSystem.getKey("Name").getValue() != null) ? 
                               (String) opStorageSystem.getKey("Name").getValue() : null;
              
              if (null != ssName) { // Get components of HITACHI_ArrayGroup
                  String ssNameArrayGroup =
                            (opArrayGroup.getKey("SystemName") != null && opArrayGroup.getKey("SystemName").getValue() != null) ? 
                                    (String) opArrayGroup.getKey("SystemName").getValue() : null;
                  // StorageSystem Name and ArrayGroup SystemName compare case-insensitively. A
                  // missing SystemName is null and never matches.
                  if(ssName.equalsIgnoreCase(ssNameArrayGroup)) {
                     // Get the instance of the ArrayGroup
                     CIMInstance instArrayGroup = null;
                     try {
                         // Only NOT_FOUND is absorbed, so a missing ArrayGroup ends in NOT_FOUND
                         // for op. Other errors propagate.
                         instArrayGroup = getReference2Instrumentation().getInstance(opArrayGroup, false, false, null);                       
                     } catch (WBEMException we) {
                         if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND)
                              throw we;
                     }
                     if (null != instArrayGroup) {
                         // Generate reference to the StorageSystem
                         opStorageSystem = getReference1Instrumentation( ).generateObjectPath(opStorageSystem, device.getRMIObject( ));
                         // The StorageSystem reference has just been regenerated from the device.
                         // The ArrayGroup reference is the path returned by the lookup.
                         return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem,                              
                                                instArrayGroup.getObjectPath( ));
                    }
                  }
              }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) { 
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
      }
    /**
     * Get a new hash table with search values for the 
     * reference1instrumentation
     * @param opRef2 The key object of the ArrayGroup
     * @return hashtable
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
        
        // Get the property Name/value connection from the object path
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        // The ArrayGroup path must carry a SystemName key with a non-null String value. Without
        // the key, getValue throws NullPointerException, and a null value makes Hashtable.put
        // throw it. Example: SystemName "SS1" gives {SystemName=SS1}.
        CIMProperty<?> cpSysName = opRef2.getKey("SystemName");
        String sysName = (String)cpSysName.getValue();
        ret.put("SystemName",sysName);
        return ret;
    }
    /**
     * Get a new hash table with search values for the 
     * reference2instrumentation
     * @param opRef1 The key object of the StorageSystem
     * @return hashtable
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {        
        // Get the property Name/value connection from the object path
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        // The StorageSystem Name becomes the ArrayGroup SystemName to search for, and a non-null
        // Name key is required in the same way. Example: Name "SS1" gives {SystemName=SS1}.
        CIMProperty<?> cpName = opRef1.getKey("Name");
        String sysName = (String)cpName.getValue();
        ret.put("SystemName",sysName);
        return ret;
    }

}
