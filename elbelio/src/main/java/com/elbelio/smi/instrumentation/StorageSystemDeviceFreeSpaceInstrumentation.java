/*
 * Answers instance requests for the association between a storage system (GroupComponent) and its
 * free-space element (PartComponent). getInstance accepts a request only when both references are
 * present, the element's SystemName equals the system's Name ignoring case, and the element can be
 * fetched. In that case it returns an association whose system reference is regenerated from the
 * managed device. The search-property methods translate the key of one end into the SystemName
 * entry used to look up the other end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageSystemDeviceFreeSpaceInstrumentation extends BaseAssocInstrumentation {

  /**
   * Reference 1 is the storage system and reference 2 the free-space element. Each end is paired
   * with its role name and the instrumentation obtained by class name.
   */
  protected StorageSystemDeviceFreeSpaceInstrumentation() {
    super(
        "HITACHI_StorageSystemDeviceFreeSpace",
        "HITACHI_StorageSystem", "GroupComponent",
        BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
        "HITACHI_FreeSpace", "PartComponent",
        BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FreeSpaceInstrumentation"));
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
      CIMObjectPath opStorageSystem = (op.getKey(cpnStorageSystem) != null) ? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
      String cpnFreeSpace = getReference2PropertyName();
      // Either reference may be absent from the request path. A null here skips every check below
      // and leads to CIM_ERR_NOT_FOUND.
      CIMObjectPath opFreeSpace = (op.getKey(cpnFreeSpace) != null) ? (CIMObjectPath)op.getKey(cpnFreeSpace).getValue() : null;
      if ((null != opFreeSpace) && (null != opStorageSystem)) {
        // make sure it's one that exists...
        String ssName = ((opStorageSystem.getKey("Name") != null) && (opStorageSystem.getKey("Name").getValue() != null)) ? (String)opStorageSystem.getKey("Name").getValue() : null;
        if (null != ssName) {
          String ssNameFreeSpace = ((opFreeSpace.getKey("SystemName") != null) && (opFreeSpace.getKey("SystemName").getValue() != null)) ? (String)opFreeSpace.getKey("SystemName").getValue() : null;
          // An example of a case-insensitive match: Name ARRAY7 against SystemName array7. A
          // free-space path without SystemName yields null, and equalsIgnoreCase(null) is false.
          if (ssName.equalsIgnoreCase(ssNameFreeSpace)) {
            CIMInstance instFreeSpace = null;
            try {
              instFreeSpace = getReference2Instrumentation().getInstance(
                  opFreeSpace, // opRef2,
                  false, // localOnly,
                  false, // includeClassOrigin,
                  null); // propertyList
            }
            catch (WBEMException we) {
              // Only CIM_ERR_NOT_FOUND is absorbed. The null instance then falls through to the
              // not-found exception at the end, and other codes are rethrown unchanged.
              if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                throw we;
              }
            }
            if (null != instFreeSpace) {
              // Good to go!
              RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
              // The system reference in the result is built by the storage-system instrumentation
              // from the device mapping, not copied from the request.
              opStorageSystem =
                  getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
              return generateInstance(
                  op,
                  localOnly,
                  includeClassOrigin,
                  propertyList,
                  opStorageSystem, // opRef1,
                  instFreeSpace.getObjectPath() );
            }
          }
        }
      }
    }
    catch (WBEMException we) {
      // WBEM errors pass through with their original code. Without this handler, the Throwable
      // handler would rewrap them as CIM_ERR_FAILED.
      throw we;
    }
    catch (Throwable th) {
      // Unexpected exceptions, such as a key value that is not a String, become CIM_ERR_FAILED
      // carrying the original throwable.
      throw new WBEMException(
          WBEMException.CIM_ERR_FAILED,
          th.toString(),
          null,
          th );
    }

    // A single exit for every unmet condition, reporting the requested association path.
    throw new WBEMException(
        WBEMException.CIM_ERR_NOT_FOUND,
        op.toString() );
  }

  @Override
  public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
    // Maps the free-space element's SystemName to the same key. The result is an empty table when
    // the key or value is missing, since Hashtable cannot hold null.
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

    // The storage system's Name becomes the free-space side's SystemName: Name ARRAY7 gives
    // {SystemName=ARRAY7}.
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
