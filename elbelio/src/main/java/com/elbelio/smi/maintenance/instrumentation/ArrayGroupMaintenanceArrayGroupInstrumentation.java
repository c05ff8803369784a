/*
 * Links HITACHI_ArrayGroupMaintenance paths to HITACHI_ArrayGroup paths through
 * BaseAssocInstrumentation, using the two provider instances named in the constructor. Each
 * search-properties method turns one end's key into "fb4" and "pg" values: the reference 1 side
 * reads a DeviceID key, and the reference 2 side reads a maintenance InstanceID. Both methods map
 * that key to fb4 and pg through ProviderLibs.getFBPGFromDeviceID.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class ArrayGroupMaintenanceArrayGroupInstrumentation extends BaseAssocInstrumentation
{

	public ArrayGroupMaintenanceArrayGroupInstrumentation()
	{
		super("HITACHI_ArrayGroupMaintenanceArrayGroup", 
        		"HITACHI_ArrayGroupMaintenance", 
                "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.ArrayGroupMaintenanceInstrumentation"), 
                "HITACHI_ArrayGroup", 
                "Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ArrayGroupInstrumentation")
				);
	}
	
	

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference1SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override 
	public Hashtable<String, Object> getReference1SearchProperties( CIMObjectPath objectName )
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		CIMProperty<?> cpSearchKey = objectName.getKey("DeviceID");
		// Without a DeviceID key, deviceID stays null and an empty table is returned.
		String deviceID = null!=objectName && null!=cpSearchKey ?
				(String)cpSearchKey.getValue() : null;

		if( null!=deviceID )
		{
			// If the lookup fails, the method returns null rather than an empty table.
			try {
				// Element 0 is stored as fb4 and element 1 as pg, as Integer objects;
				// ArrayGroupMaintenanceInstrumentation.enumerate casts these same keys back to
				// Integer.
				Integer fbpg[] = ProviderLibs.getFBPGFromDeviceID(deviceID);
				hTable.put("fb4", fbpg[0]);
				hTable.put("pg", fbpg[1]);
			} catch (WBEMException e) {
				//No data
				return null;
			} 
		}
		return hTable;
	}



	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override 
	public Hashtable<String, Object> getReference2SearchProperties( CIMObjectPath objectName )
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		CIMProperty<?> cpSearchKey = objectName.getKey("InstanceID");
		String instID = null!=objectName && null!=cpSearchKey ?
				(String)cpSearchKey.getValue() : null;
		if( null!=instID )
		{
			try {
				// SystemName is the class name joined by a dot to the string
				// ProviderLibs.getEndString takes from the InstanceID.
				String serial = ProviderLibs.getEndString(instID);
				hTable.put("SystemName", "HITACHI_ArrayGroup."+serial );
				// The chassis and array group numbers are joined into a DeviceID form, e.g.
				// "HITACHI_ArrayGroupMaintenance.1.5.HITACHI_StorageSystem.X.123" gives {1,5} and
				// then "1.5".
				int vals[] = ArrayGroupMaintenanceInstrumentation.parseInstanceID(instID);
				String deviceID = Integer.toString(vals[0]) +"."+Integer.toString(vals[1]);
				Integer fbpg[] = ProviderLibs.getFBPGFromDeviceID(deviceID);
				hTable.put("fb4", fbpg[0]);
				hTable.put("pg", fbpg[1]);
			} catch (WBEMException e) {
				// Unlike reference 1, a failure is only logged, and the table is still returned,
				// possibly holding SystemName alone.
				mLogger.log(Level.SEVERE, 
						"Unable to parse "+getReference1ClassName()+" instance ID.",
						e);
			}
		}

		return hTable;
	}

}
