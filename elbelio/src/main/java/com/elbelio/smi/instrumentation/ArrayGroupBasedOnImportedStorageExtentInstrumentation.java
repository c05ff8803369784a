/*
 * Describes the association between HITACHI_ImportedStorageExtent (Antecedent) and
 * HITACHI_ArrayGroup (Dependent). Only the endpoint wiring, the fixed extra properties and the
 * search-property tables for each end are defined here. Enumeration and lookup are inherited from
 * BaseAssocInstrumentation.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

// Classes that have 2+ references are _always_ assoc instrumentations.
public final class ArrayGroupBasedOnImportedStorageExtentInstrumentation
   extends BaseAssocInstrumentation {

   /**
    * The endpoint instrumentations are obtained by fully qualified class name and passed with the
    * class and role names.
    */
   protected ArrayGroupBasedOnImportedStorageExtentInstrumentation() {
      super(
         "HITACHI_ArrayGroupBasedOnImportedStorageExtent",
         "HITACHI_ImportedStorageExtent",
         "Antecedent",
         BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.ImportedStorageExtentInstrumentation"
         ),
         "HITACHI_ArrayGroup",
         "Dependent",
         BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"
         )
      );
   }

   /**
    * Each association carries StartingAddress, EndingAddress and OrderIndex as constant zero
    * values.
    */
   @Override
   public CIMProperty<?>[] getAdditionalProperties() {
      CIMProperty<?>[] ret = {
         new CIMProperty(
            "StartingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false
         ),
         new CIMProperty(
            "EndingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false
         ),
         new CIMProperty(
            "OrderIndex", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false
         )
      };
      return (ret);
   }

   /**
    * Turns an imported storage extent path into search criteria. Its DeviceID key value is stored
    * under InstanceID, and SystemName is stored under the same name.
    */
   @Override
   public Hashtable<String, Object> getReference1SearchProperties(
      CIMObjectPath objectName
   ) {
      Hashtable<String, Object> hTable =
         new Hashtable<String, Object>();
      CIMProperty<?> cpSearchKey;
      // Get this from DeviceID
      // storage device is a KEY property.
      cpSearchKey =
         objectName.getKey("DeviceID");
      String deviceID =
         (null != objectName) && (null != cpSearchKey)
         ? (String) cpSearchKey.getValue() : null;
      // The extent's DeviceID is matched against the property named InstanceID, not DeviceID.
      hTable.put("InstanceID", deviceID);
      // get the System name.
      cpSearchKey = objectName.getKey("SystemName");
      String sysName =
         (null != cpSearchKey
         ? (String) cpSearchKey.getValue() : null);
      hTable.put("SystemName", sysName);
      return (hTable);
   }

   /**
    * Builds the same two-entry table from an array group path. DeviceID is again stored under the
    * InstanceID name.
    */
   @Override
   public Hashtable<String, Object> getReference2SearchProperties(
      CIMObjectPath objectName
   ) {
      Hashtable<String, Object> hTable =
         new Hashtable<String, Object>();
      CIMProperty<?> cpSearchKey;
      // Get this from DeviceID
      // storage device is a KEY property.
      cpSearchKey =
         objectName.getKey("DeviceID");
      String deviceID =
         (null != objectName) && (null != cpSearchKey)
         ? (String) cpSearchKey.getValue() : null;
      hTable.put("InstanceID", deviceID);
      // get the System name.
      cpSearchKey =
         objectName.getKey("SystemName");
      String sysName =
         (null != cpSearchKey
         ? (String) cpSearchKey.getValue() : null);
      hTable.put("SystemName", sysName);
      return (hTable);
   } // end getReference2SearchProperties

} // end ArrayGroupBasedOnImportedStorageExtentInstrumentation
