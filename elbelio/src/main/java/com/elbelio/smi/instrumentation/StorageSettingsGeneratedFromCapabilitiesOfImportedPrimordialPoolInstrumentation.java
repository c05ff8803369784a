/*
 * Links capabilities of imported primordial pools (Antecedent) to the storage settings generated
 * from them (Dependent). Only the constructor and the two search-filter methods are defined here,
 * so enumeration and every other behaviour come from BaseAssocInstrumentation.
 */
package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;

/**
 * Provides Instrumentation for Hitachi_StorageSettingsGeneratedFromCapabilitiesOfImportedPrimordialPool
 */
public class StorageSettingsGeneratedFromCapabilitiesOfImportedPrimordialPoolInstrumentation
  extends BaseAssocInstrumentation {
    
    protected StorageSettingsGeneratedFromCapabilitiesOfImportedPrimordialPoolInstrumentation() {
        super("HITACHI_StorageSettingsGeneratedFromCapabilitiesOfImportedPrimordialPool",
                "HITACHI_StorageCapabilitiesOfImportedPrimordialPool", "Antecedent",
                getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfImportedPrimordialPoolInstrumentation"),
                "HITACHI_GeneratedStorageSettingOfImportedPrimordialPool", "Dependent",
                getInstrumentationInstance("com.elbelio.smi.instrumentation.GeneratedStorageSettingOfImportedPrimordialPoolInstrumentation"));
    }
    
    /**
     * Filters the Antecedent by SystemName rather than InstanceID, using the text after the first
     * dot of the InstanceID key; for example, "X.Y" gives "Y".
     */
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName){
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        
        String name = (null != objectName && null != objectName.getKey("InstanceID")) ? (String) objectName.getKey("InstanceID").getValue() : null;
        
        hTable.put("SystemName", name.substring(name.indexOf(".") + 1));
        return hTable;
    }
    
    /**
     * The Dependent is filtered by its whole, untrimmed InstanceID value.
     */
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName){
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        
        String sysName = (null != objectName && null != objectName.getKey("InstanceID")) ? (String) objectName.getKey("InstanceID").getValue() : null;
        
        hTable.put("InstanceID", sysName);
        return hTable;
    }
}
