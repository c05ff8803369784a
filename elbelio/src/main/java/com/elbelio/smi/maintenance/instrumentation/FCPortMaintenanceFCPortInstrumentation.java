/*
 * Associates an FC port maintenance instance (Antecedent) with its FC port (Dependent) by turning
 * each side's keys into search properties for the other. Both directions fill the same two
 * criteria, SystemName and HostWWN. The WWN comes from the port's DeviceID in one direction and
 * from the maintenance InstanceID in the other.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class FCPortMaintenanceFCPortInstrumentation extends BaseAssocInstrumentation 
{

    public FCPortMaintenanceFCPortInstrumentation()
    {
        super(
            "HITACHI_FCPortMaintenanceFCPort",
            "HITACHI_FCPortMaintenance",
            "Antecedent",
            BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.FCPortMaintenanceInstrumentation"),
            "HITACHI_FCPort",
            "Dependent",
            BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortInstrumentation")
        		);

    }

    /**
     * Extract search criteria to locate Ref1 instances from the given ref2 instanceName.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        // SystemName and DeviceID are each optional; a missing key just leaves that criterion out
        // of the table.
        CIMProperty<?> cpSysName = opRef2.getKey("SystemName");
        if (null != cpSysName)
        {
            String sysName = (String)cpSysName.getValue();
	          hTable.put("SystemName", sysName);
        }

        //Get DeviceID property which is the WWN
        CIMProperty<?> cpSearchKey = opRef2.getKey("DeviceID");
        String deviceID = (null != opRef2 && null != cpSearchKey) ? ((String)cpSearchKey.getValue()) : null;
        if (null != deviceID)
        {
	          hTable.put("HostWWN", deviceID);
        }

        return hTable;
    }


    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        //Get InstanceID property
        CIMProperty<?> cpSearchKey = opRef1.getKey("InstanceID");
        String instID = (null != opRef1 && null != cpSearchKey) ? ((String)cpSearchKey.getValue()) : null;        
        
        if (null != instID)
        {
        	try
        	{
        		// vals[0] is the port WWN and vals[2] the part of the system name after its dot,
        		// so for a system named S.123 SystemName becomes UNKNOWN.123.
        		String[] vals = FCPortMaintenanceInstrumentation.parseInstanceID(instID);
	        	hTable.put("HostWWN", vals[0]);
	        	hTable.put("SystemName", "UNKNOWN." + vals[2]);
        	}
        	catch (WBEMException e)
        	{
        		// A malformed ID is logged and the table is returned without either criterion
        		// rather than thrown.
        		mLogger.log(Level.SEVERE, "Unable to parse " + getReference1ClassName() + " instance ID.", e);
        	}
        }

        return hTable;
    }
}
