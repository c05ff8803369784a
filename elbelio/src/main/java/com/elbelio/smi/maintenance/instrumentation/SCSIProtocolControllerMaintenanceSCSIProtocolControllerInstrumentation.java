/*
 * Defines the association HITACHI_SCSIProtocolControllerMaintenanceSCSIProtocolController, with
 * the maintenance class as Antecedent and HITACHI_SCSIProtocolController as Dependent, each backed
 * by its shared instrumentation instance. The two search property methods translate the keys of
 * one end into expected values used to enumerate the other end; for example, SystemName and
 * DeviceID become the controller, port and domain filters that the maintenance enumerate reads.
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

public final class SCSIProtocolControllerMaintenanceSCSIProtocolControllerInstrumentation
    extends BaseAssocInstrumentation
{
    public SCSIProtocolControllerMaintenanceSCSIProtocolControllerInstrumentation()
    {
        // Each end is named as class, role and the instrumentation that enumerates it.
        super("HITACHI_SCSIProtocolControllerMaintenanceSCSIProtocolController",
              "HITACHI_SCSIProtocolControllerMaintenance",
              "Antecedent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SCSIProtocolControllerMaintenanceInstrumentation"),
              "HITACHI_SCSIProtocolController",
              "Dependent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"));
    }
    
    /**
     * Builds expected values from a path that carries DeviceID and SystemName keys; if either key
     * is missing, an empty table is returned and only an error is logged.
     */
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName)
    {
        Hashtable<String,Object> hTable = new Hashtable<String,Object>();        

        CIMProperty<?> cpDevIDKey = objectName.getKey("DeviceID");
        String devID = (null != objectName && null != cpDevIDKey) ? (String)cpDevIDKey.getValue() : null;
        
        CIMProperty<?> cpSysKey = objectName.getKey("SystemName");
        String sysName = (null != objectName && null != cpSysKey) ? (String)cpSysKey.getValue() : null;
        
        if (null != devID && null != sysName)
        {
            hTable.put("SystemName", sysName);
            hTable.put("DeviceID", devID);
            // ElementName gets the serial extracted from SystemName by
            // ProviderLibs.getSerialFromString with "." and 3.
            String storageSys = ProviderLibs.getSerialFromString(sysName, ".", 3);
            hTable.put("ElementName", storageSys);
        }
        else
        {
            mLogger.severe("DeviceID or SystemName has no value, path: " + 
                           objectName);
        }
        
        // Return the hash table
        return hTable;
    }
    
    /**
     * Builds expected values from a maintenance InstanceID: port, host group as DomainID, and the
     * serial.
     */
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName)
    {
        Hashtable<String,Object> hTable = new Hashtable<String,Object>();        

        CIMProperty<?> cpSearchKey = objectName.getKey("InstanceID");
        String instID = (null != objectName && null != cpSearchKey) ? (String)cpSearchKey.getValue() : null;
        if (null != instID)
        {
            try {
                // A malformed InstanceID is logged and leaves the table empty instead of failing
                // the association call.
                String[] vals = SCSIProtocolControllerMaintenanceInstrumentation.parseInstanceID(instID);
                hTable.put("PortID", vals[0]);
                hTable.put("DomainID", vals[1]);
                // The serial comes from index 3 of the parsed InstanceID and is prefixed with
                // "UNKNOWN.".
                hTable.put("ElementName","UNKNOWN." +  vals[3]);
            } catch (WBEMException e) {
                mLogger.log(Level.SEVERE, "Unable to parse InstanceID: " + e, e);
            }
        }
        else
        {
            mLogger.severe("InstanceID has no value, path: " + 
                           objectName);
        }
        
        // Return the hash table
        return hTable;
    }
}
