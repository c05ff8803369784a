package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public final class StorageProcessorSystemMaintenanceStorageProcessorSystemInstrumentation extends BaseAssocInstrumentation
{
	   /**
	    * Default constructor.
	    */
	   public StorageProcessorSystemMaintenanceStorageProcessorSystemInstrumentation()
	   {
		    // The maintenance instance is reference 1 (Antecedent) and the storage processor
		    // system is reference 2 (Dependent). Both instrumentations are looked up by fully
		    // qualified class name.
		    super("HITACHI_StorageProcessorSystemMaintenanceStorageProcessorSystem","HITACHI_StorageProcessorSystemMaintenance","Antecedent",BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.StorageProcessorSystemMaintenanceInstrumentation"),
		    		"HITACHI_StorageProcessorSystem","Dependent",BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"));

	   }

	   /**
	     * Used if a user specifies the reference field to the Storage Processor.
	     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference1SearchProperties
	     */
	    @Override
	    public Hashtable<String,Object> getReference1SearchProperties(CIMObjectPath opRef2)
	    {
	        Hashtable<String,Object> hTable = new Hashtable<String,Object>();
	        CIMProperty<?> cpSearchKey = opRef2.getKey("Name");
	        // The storage processor's Name is passed through unchanged as the search value. The
	        // table stays empty when that key is missing.
	        String name = (null != opRef2 && null != cpSearchKey) ? (String)cpSearchKey.getValue() : null;

	        if(null != name)
	        {
	            hTable.put("Name",name);
	        }
	        return hTable;
	    }

	    /**
	     * Used if a user specifies the reference field to the maintenance instance. The name searched for is the
	     * instance ID, the storage processor's Name; SystemName selects the device.
	     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties
	     */
	    @Override
	    public Hashtable<String,Object> getReference2SearchProperties(CIMObjectPath opRef1)
		{
	    	Hashtable<String,Object> hTable = new Hashtable<String,Object>();
	        CIMProperty<?> cpSearchKey = opRef1.getKey("InstanceID");
	        String instID = ((null != opRef1) && (null != cpSearchKey)) ? (String)cpSearchKey.getValue() : null;

	        if(null != instID)
	        {
	            // StorageProcessorSystemMaintenanceInstrumentation.createInstanceID gives the storage
	            // processor's Name: storage system name, ".", controller ID.
	            hTable.put("Name",instID);
	            hTable.put("SystemName",instID);
	        }
	        return hTable;
		}
}
