/*
 * Associates imported storage extent maintenance objects (Antecedent) with imported storage
 * extents (Dependent) and translates key properties between the two sides. Going from an extent to
 * its maintenance object, SystemName and DeviceID are joined into an InstanceID. Going the other
 * way, the InstanceID is passed through together with the embedded array's system name.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Class implementing Imported Storage Extent Maintenance Imported Storage Extent Instrumentation
 */
public final class ImportedStorageExtentMaintenanceImportedStorageExtentInstrumentation
extends BaseAssocInstrumentation
{
      /**
       * Each side's instrumentation object is looked up by fully qualified class name and passed
       * right after the class name and role it serves.
       */
      public ImportedStorageExtentMaintenanceImportedStorageExtentInstrumentation() {
         super("HITACHI_ImportedStorageExtentMaintenanceImportedStorageExtent",
               "HITACHI_ImportedStorageExtentMaintenance", "Antecedent",
               BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.ImportedStorageExtentMaintenanceInstrumentation"),
               "HITACHI_ImportedStorageExtent", "Dependent",
               BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStorageExtentInstrumentation"));
   }
   
   /**
    * Builds the maintenance InstanceID as SystemName, '.', DeviceID, so SystemName "S1" and
    * DeviceID "10" give "S1.10".
    */
   @Override
   public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName)
   {
      Hashtable<String, Object> hTable = new Hashtable<String, Object>();
      CIMProperty<?> cpDevIDKey = objectName.getKey("DeviceID");
      String devID = ((null != objectName) && (null != cpDevIDKey)) ? ((String)cpDevIDKey.getValue()) : null;
      CIMProperty<?> cpSysKey = objectName.getKey("SystemName");
      String sysName = ((null != objectName) && (null != cpSysKey)) ? ((String)cpSysKey.getValue()) : null;
      // If either key is absent or has a null value, a severe message is logged and an empty table
      // is returned rather than null.
      if (null != devID && null != sysName) {
         String val = sysName + "." + devID;
         hTable.put("InstanceID",val);
      }else {
         mLogger.severe("InstanceID or SystemName has no value, path: " + objectName);
      }
      return hTable;
   }

   /**
    * The maintenance InstanceID is passed through unchanged as the search key, with the embedded
    * array's SystemName. If the InstanceID is missing, a severe message is logged.
    */
   @Override
   public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName)
   {
      Hashtable<String, Object> hTable = new Hashtable<String, Object>();
      CIMProperty<?> cpSearchKey = objectName.getKey("InstanceID");
      String instID = ((null != objectName) && (null != cpSearchKey)) ? ((String)cpSearchKey.getValue()) : null;
      if (null != instID) {
         hTable.put("InstanceID", instID);
      }else {
         mLogger.severe("InstanceID has no value, path: " + objectName);
      }
      // SystemName is added whether or not InstanceID was found. If the name lookup fails, the
      // error is only logged and the table is returned without SystemName.
      try {
         hTable.put("SystemName", RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName());
      } catch (WBEMException we) {
         mLogger.log(Level.SEVERE, "Exception getting system name: " + we, we);
      }
      return hTable;
   }
}
