package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/** This is the implementation of a class to handle associations for the HITACHI_SystemOptionMaintenanceStorageSystem
 * CIM class.
 * <br>
 *
 */
public class SystemOptionMaintenanceStorageSystemInstrumentation extends BaseAssocInstrumentation
{
	/** Construct an instance of this class.
	 * 
	 */
	public SystemOptionMaintenanceStorageSystemInstrumentation()
	{
		// Endpoint 1 is HITACHI_StorageSystem as Antecedent, and endpoint 2 is
		// HITACHI_SystemOptionMaintenance as Dependent. Instrumentations are looked up by class
		// name strings, so the compiler does not catch a renamed class.
		super("HITACHI_SystemOptionMaintenanceStorageSystem", "HITACHI_StorageSystem", "Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_SystemOptionMaintenance", "Dependent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SystemOptionMaintenanceInstrumentation"));
	}

	/**
	 * This is an override for {@link BaseAssocInstrumentation#getReference1SearchProperties(CIMObjectPath)}.
	 * This method takes the InstanceID key of the referring path and inserts it
	 * as the System Name in the hashtable returned to the caller.
	 * 
	 * @param opRef2
	 *            -
	 * @return Search parameters based on a referring ObjectPath.
	 * @see BaseAssocInstrumentation#getReference1SearchProperties(CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties( CIMObjectPath opRef2 )
	{
		final Hashtable<String, Object> ret = new Hashtable<String, Object>();
		final CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
		// The option path's InstanceID holds the storage system name, so it serves directly as
		// SystemName. A null value leaves the table empty.
		final String cvInstID = (String) cpInstID.getValue();
		
		if( null != cvInstID )
			ret.put("SystemName", cvInstID);
		return ret;
	}
}
