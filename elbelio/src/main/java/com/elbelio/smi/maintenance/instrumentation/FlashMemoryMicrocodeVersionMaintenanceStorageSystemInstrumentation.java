/*
 * Links the storage system (Antecedent) to its flash memory microcode version maintenance
 * instances (Dependent), delegating each side to that side's instrumentation object. The only
 * override derives the storage system search key from a maintenance InstanceID.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Class implementing HITACHI_FlashMemoryMicrocodeVersionMaintenanceStorageSystem
 * association
 */
public class FlashMemoryMicrocodeVersionMaintenanceStorageSystemInstrumentation extends BaseAssocInstrumentation
{
   public FlashMemoryMicrocodeVersionMaintenanceStorageSystemInstrumentation()
   {
      super("HITACHI_FlashMemoryMicrocodeVersionMaintenanceStorageSystem",
            "HITACHI_StorageSystem",
            "Antecedent",
            BaseInstrumentation.getInstrumentationInstance(("com.elbelio.smi.instrumentation.StorageSystemInstrumentation")),
            "HITACHI_FlashMemoryMicrocodeVersionMaintenance",
            "Dependent",
            BaseInstrumentation.getInstrumentationInstance(("com.elbelio.smi.maintenance.instrumentation.FlashMemoryMicrocodeVersionMaintenanceInstrumentation"))
      );
   }

   @Override
   public Hashtable<String,Object> getReference1SearchProperties(CIMObjectPath opRef2) {
      Hashtable<String,Object> ret = new Hashtable<String, Object>();
      // Expects the dependent's path to carry an InstanceID key.
      CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
      String cvInstID = (String)cpInstID.getValue();
      if(cvInstID != null)
      {
         // Keeps everything from the first '.' onward, dot included, so "A.B.C.5" becomes
         // ".B.C.5". A value with no '.' makes indexOf return -1 and substring throw
         // StringIndexOutOfBoundsException, and a null value leaves the table empty.
         cvInstID = cvInstID.substring(cvInstID.indexOf("."));
         ret.put("SystemName", cvInstID);
      }
      return ret;
   }
}
