/*
 * Serves instance lookups for the association between a storage system (GroupComponent) and one of
 * its fans (PartComponent). getInstance checks four things before building the association from
 * both references: both references are present, the fan's SystemName matches the system's Name,
 * and the fan exists. It also rebuilds the system reference from its managed device. The two
 * search-property methods map a key from one end onto the SystemName key used to find the other
 * end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageSystemDeviceFanInstrumentation extends BaseAssocInstrumentation {

  /**
   * Registers the association class name and then, for each end, its class, its role and the
   * instrumentation looked up by class name. Reference 1 is the storage system and reference 2 is
   * the fan.
   */
  protected StorageSystemDeviceFanInstrumentation() {
    super(
        "HITACHI_StorageSystemDeviceFan",
        "HITACHI_StorageSystem", "GroupComponent",
        BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
        "HITACHI_Fan", "PartComponent",
        BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FanInstrumentation"));
  }

  @Override
  public CIMInstance getInstance(
      CIMObjectPath op,
      boolean localOnly,
      boolean includeClassOrigin,
      String[] propertyList )
      throws WBEMException {
    try {
      String cpnStorageSystem = getReference1PropertyName();
      // If a key is missing, the path stays null and the method falls through to the not-found
      // error at the end.
      CIMObjectPath opStorageSystem = (op.getKey(cpnStorageSystem) != null) ? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
      String cpnFan = getReference2PropertyName();
      CIMObjectPath opFan = (op.getKey(cpnFan) != null) ? (CIMObjectPath)op.getKey(cpnFan).getValue() : null;
      if ((null != opFan) && (null != opStorageSystem)) {
        // make sure it's one that exists...
        String ssName = ((opStorageSystem.getKey("Name") != null) && (opStorageSystem.getKey("Name").getValue() != null)) ? (String)opStorageSystem.getKey("Name").getValue() : null;
        if (null != ssName) {
          String ssNameFan = ((opFan.getKey("SystemName") != null) && (opFan.getKey("SystemName").getValue() != null)) ? (String)opFan.getKey("SystemName").getValue() : null;
          // The comparison ignores case, so Name SS01 matches SystemName ss01. A missing
          // SystemName gives null, which never matches, so the request ends as not found.
          if (ssName.equalsIgnoreCase(ssNameFan)) {
            CIMInstance instFan = null;
            try {
              instFan = getReference2Instrumentation().getInstance(
                  opFan, // opRef2,
                  false, // localOnly,
                  false, // includeClassOrigin,
                  null); // propertyList
            }
            catch (WBEMException we) {
              // A missing fan is not treated as an error here: instFan stays null and control
              // reaches the not-found exception below. Any other failure propagates.
              if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                throw we;
              }
            }
            if (null != instFan) {
              // Good to go!
              RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
              // The caller's system reference is replaced by the path the storage-system
              // instrumentation generates from the managed device, not the keys as sent.
              opStorageSystem =
                  getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
              return generateInstance(
                  op,
                  localOnly,
                  includeClassOrigin,
                  propertyList,
                  opStorageSystem, // opRef1,
                  instFan.getObjectPath() );
            }
          }
        }
      }
    }
    catch (WBEMException we) {
      // This handler is separate so that WBEM errors, including the rethrow above, keep their own
      // code instead of being wrapped by the Throwable handler.
      throw we;
    }
    catch (Throwable th) {
      // Any other exception is reported as CIM_ERR_FAILED with the cause attached, for example a
      // ClassCastException when a key value is not a String.
      throw new WBEMException(
          WBEMException.CIM_ERR_FAILED,
          th.toString(),
          null,
          th );
    }

    // Reached after every failed check: a missing reference, a missing Name, a mismatched system
    // name, or a fan that does not exist.
    throw new WBEMException(
        WBEMException.CIM_ERR_NOT_FOUND,
        op.toString() );
  }

  @Override
  public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
    // For a fan path this returns {SystemName=<its SystemName>}, or an empty table if the key or
    // its value is absent. The null check matters because Hashtable rejects null values.
    Hashtable<String, Object> ret = new Hashtable<String, Object>();

    CIMProperty<?> cpSysName = opRef2.getKey("SystemName");
    if (null != cpSysName) {
      String sysName = (String)cpSysName.getValue();
      if (null != sysName) {
        ret.put(
            "SystemName",
            sysName);
      }
    }

    return ret;
  }

  @Override
  public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
    Hashtable<String, Object> ret = new Hashtable<String, Object>();

    // The system's Name is stored under SystemName, the key the fan side carries: Name SS01 gives
    // {SystemName=SS01}.
    CIMProperty<?> cpName = opRef1.getKey("Name");
    if (null != cpName) {
      String name = (String)cpName.getValue();
      if (null != name) {
        ret.put(
            "SystemName",
            name);
      }
    }

    return ret;
  }
}
