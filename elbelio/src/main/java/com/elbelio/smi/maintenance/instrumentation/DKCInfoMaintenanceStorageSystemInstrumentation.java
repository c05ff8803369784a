/*
 * Associates the storage system instance, as Antecedent, with the single DKC information
 * maintenance instance, as Dependent, through BaseAssocInstrumentation. Its one override turns the
 * Dependent key into a search value for the storage system side.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class DKCInfoMaintenanceStorageSystemInstrumentation extends
		BaseAssocInstrumentation {

	public DKCInfoMaintenanceStorageSystemInstrumentation() {
	    super( "HITACHI_DKCInfoMaintenanceStorageSystem",
	    			"HITACHI_StorageSystem",
	    			"Antecedent",
	    			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
	    			"HITACHI_DKCInfoMaintenance",
	    			"Dependent",
	    			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DKCInfoMaintenanceInstrumentation")
	    		);
	}

	/**
	 * Uses the Dependent InstanceID from its first '.' onward, dot included, as the SystemName
	 * search value; a null InstanceID yields an empty table.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();

		CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
		String cvInstID = (String)(cpInstID.getValue());
        
		if( cvInstID != null ){
			String strToFind = ".";
			int index = cvInstID.indexOf(strToFind);
			cvInstID = cvInstID.substring(index);//use system name as search string
			ret.put("SystemName", cvInstID);
		}

		return ret;
	}
}
