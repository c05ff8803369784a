/*
 * Serves the CIM association that ties an FC port to its SB protocol endpoint, where both ends are
 * built from the same FCPort object found among MAINFRAME ports. Associator and reference requests
 * take one end's object path and look the port up by the WWN in its DeviceID key (port side) or
 * Name key (endpoint side). They accept the port only when the path's SystemName equals the
 * device's storage system name, a dot and the port's control ID. Enumeration walks every mapped
 * device through a callback handler, and getInstance checks that both references name the same
 * port. On failure the streaming methods set the exception on the result iterator, close it and
 * rethrow; otherwise they mark it done.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The instrumentation class for the association instance between a
 * FCPort and a SBProtocolEndpoint.
 */
public class FCPortForSBProtocolEndpointImplementationInstrumentation extends BaseAssocInstrumentation {
  /**
   * Registers the association class name, the FCPort end under role Antecedent as reference 1 and
   * the SB protocol endpoint end under role Dependent as reference 2, each paired with the
   * instrumentation instance looked up by its class name; the getReference1Instrumentation and
   * getReference2Instrumentation calls below rely on this order.
   */
  protected FCPortForSBProtocolEndpointImplementationInstrumentation() {
    super("HITACHI_FCPortForSBProtocolEndpointImplementation",
          "HITACHI_FCPort", "Antecedent",
          BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.FCPortInstrumentation"),
          "HITACHI_SBProtocolEndpoint", "Dependent",
          BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.SBProtocolEndpointInstrumentation"));
  }

  /**
   * Adds to iter the object at the other end of the association from objectName, as a path or a
   * full instance depending on isObjectPath; at most one result is added, since both ends come
   * from a single port.
   */
  @Override
  public void assocEnumerate(
    CustomCloseableIterator<?> iter,
    CIMObjectPath assocName,
    CIMObjectPath objectName,
    String resultClass,
    String role,
    String resultRole,
    boolean includeClassOrigin,
    String[] propertyList,
    String filterQueryLanguage,
    String filterQuery,
    boolean continueOnError,
    boolean isObjectPath,
    boolean shouldTestInst) throws WBEMException {
    try {
      // if assocName is null, then we return no instances
      if (null != assocName &&
          "HITACHI_FCPortForSBProtocolEndpointImplementation".equalsIgnoreCase(assocName.getObjectName())) {
        String assocClassName = null;
        String portWWNVal = null;
        String sysNameVal = null;
        // The device is resolved from the SystemName key before the class and role checks, so the
        // lookup runs even for paths that match neither branch; a null device is rejected in the
        // check further down.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                    objectName,
                                    "SystemName");

        // From the port side, role must be Antecedent and resultRole must be Dependent when given,
        // and the port's WWN is read from its DeviceID key.
        if (objectName.getObjectName().equalsIgnoreCase("HITACHI_FCPort") &&
            (null == role ||
             role.equalsIgnoreCase("Antecedent")) &&
            (null == resultRole ||
             resultRole.equalsIgnoreCase("Dependent"))) {
          assocClassName =
            "HITACHI_SBProtocolEndpoint";
          portWWNVal =
            (objectName.getKey(
               "DeviceID") != null) ?
            (String)objectName.getKey(
              "DeviceID").getValue() : null;
          sysNameVal =
            (objectName.getKey(
               "SystemName") != null) ?
            (String)objectName.getKey(
              "SystemName").getValue() : null;
        }
        else if (objectName.getObjectName().equalsIgnoreCase(
                   "HITACHI_SBProtocolEndpoint") &&
                 (null == role ||
                  role.equalsIgnoreCase("Dependent")) &&
                 (null == resultRole ||
                  resultRole.equalsIgnoreCase("Antecedent"))) {
          // From the endpoint side the roles are reversed, and the WWN is read from the endpoint's
          // Name key, which plays the part of the port's DeviceID.
          assocClassName = "HITACHI_FCPort";
          portWWNVal =
            (objectName.getKey(
               "Name") != null) ?
            (String)objectName.getKey(
              "Name").getValue() : null;
          sysNameVal =
            (objectName.getKey(
               "SystemName") != null) ?
            (String)objectName.getKey(
              "SystemName").getValue() : null;
        }

        // If any value is missing, for example because objectName is of neither end class or a
        // role did not match, nothing is added and the finally block just marks iter done.
        if (null != device &&
            null != assocClassName &&
            null != portWWNVal &&
            null != sysNameVal) {

          // Only MAINFRAME ports are requested; a null port adds nothing.
          FCPort port = FCPort.find(
                          portWWNVal,
                          FCPort.PortTypeRequested.MAINFRAME,
                          device.getRMIObject());

          if (port != null) {
            // The expected SystemName is the storage system name, a dot and the control ID; with a
            // storage system name of "ABC" and control ID 2 the key must be exactly "ABC.2"
            // (case-sensitive), or nothing is returned.
            String sysName =
              device.getStorageSystemName() + "." +
              port.getControlID();
            if (sysNameVal.equals(sysName)) {
              // assocClassName holds the class to return, which is the opposite end from
              // objectName; reference 1 builds the FCPort side and reference 2 builds the endpoint
              // side, both from the same port object and with localOnly passed as false.
              if (assocClassName.equalsIgnoreCase(
                    "HITACHI_FCPort")) {
                if (isObjectPath) {
                  iter.add(getReference1Instrumentation().generateObjectPath(
                             objectName, port));
                }
                else {
                  iter.add(getReference1Instrumentation().generateInstance(
                             objectName,
                             false,
                             includeClassOrigin,
                             propertyList,
                             port));
                }
              }
              else {
                if (isObjectPath) {
                  iter.add(getReference2Instrumentation().generateObjectPath(
                             objectName, port));
                }
                else {
                  iter.add(getReference2Instrumentation().generateInstance(
                             objectName,
                             false,
                             includeClassOrigin,
                             propertyList,
                             port));
                }
              }
            }
          }
        }
      }
    } // try
    catch (WBEMException we) {
      // A CIM_ERR_NOT_FOUND error is swallowed: iter stays open and the finally block marks it
      // done, so the caller sees an empty result instead of an error.
      int id = we.getID();

      if (id != WBEMException.CIM_ERR_NOT_FOUND) {
        if (null != iter) {
          iter.setException(we);
          iter.close();
        }
        throw we;
      }
    }
    catch (Throwable th) {
      if (null != iter) {
        // Any other failure is wrapped as CIM_ERR_FAILED with the original as cause, then stored
        // on iter and rethrown after iter is closed.
        WBEMException we =
          new WBEMException(
            WBEMException.CIM_ERR_FAILED,
            th.toString(),
            null,
            th);
        iter.setException(we);
        iter.close();
        throw we;
      }
    } // catch
    finally {
      // Error paths have already closed iter, so done is called only on the normal or not-found
      // path.
      if (null != iter && !iter.isClosed()) {
        iter.done();
      }
    }
  }

  /**
   * Streams every association instance from all managed devices: each device gets its own
   * iterator, filled by an FCPortCallbackHandler for MAINFRAME ports with this instrumentation,
   * and processMultipleIterators then merges those iterators into iter.
   */
  @Override
  public void enumerate(
    CustomCloseableIterator<?> iter,
    CIMObjectPath op,
    boolean localOnly,
    boolean includeClassOrigin,
    String[] propertyList,
    String filterQueryLanguage,
    String filterQuery,
    boolean continueOnError,
    boolean isObjectPath,
    Hashtable<String,Object> expectedValues,
    ReferenceInfo refInfo)
  throws WBEMException {

    try {
      Collection<RMIObjectMapping> devices =
        RMIObjectMapping.getAllRMIObjectMappings();
      List<CustomCloseableIterator<?>> iterList =
        new ArrayList<CustomCloseableIterator<?>>(devices.size());

      for (RMIObjectMapping device : devices) {
        CustomCloseableIterator<?> deviceIter;

        // The element type comes from isReturnIteratorForObjectPath using both isObjectPath and
        // refInfo; the same call is repeated for the merge, so the per-device iterators and the
        // merge agree.
        if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
          deviceIter = new CustomCloseableIterator<CIMObjectPath>();
        }
        else {
          deviceIter = new CustomCloseableIterator<CIMInstance>();
        }

        // The iterator is listed before getFCPorts runs, so it takes part in the merge even if the
        // callback adds nothing.
        iterList.add(deviceIter);

        FCPortCallbackHandler<FCPort> callback =
          new FCPortCallbackHandler<FCPort>(
            deviceIter,
            isObjectPath,
            refInfo,
            op,
            localOnly,
            includeClassOrigin,
            propertyList,
            FCPort.PortTypeRequested.MAINFRAME,
            this);

        // The fourth argument is true only when a non-empty property list was requested.
        FCPort.getFCPorts(
          device.getRMIObject(),
          callback,
          isObjectPath,
          (propertyList != null && propertyList.length != 0),
          null,
          null);
      }

      ProviderLibs.processMultipleIterators(
        iter,
        iterList,
        ProviderLibs.isReturnIteratorForObjectPath(
          isObjectPath,
          refInfo));
    } // try
    catch (WBEMException we) {
      // Failures close iter with the exception set; unlike assocEnumerate, CIM_ERR_NOT_FOUND is
      // not swallowed here.
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
    catch (Throwable th) {
      if (null != iter) {
        WBEMException we =
          new WBEMException(
            WBEMException.CIM_ERR_FAILED,
            th.toString(),
            null,
            th);
        iter.setException(we);
        iter.close();
        throw we;
      }
    } // catch
    finally {
      if (null != iter && !iter.isClosed()) {
        iter.done();
      }
    }
  }

  /**
   * Returns the association instance named by op only when its Antecedent and Dependent references
   * describe the same existing MAINFRAME port; every other case ends in CIM_ERR_NOT_FOUND.
   */
  @Override
  public CIMInstance getInstance(
    CIMObjectPath op,
    boolean localOnly,
    boolean includeClassOrigin,
    String[] propertyList)
  throws WBEMException {

    try {
      CIMObjectPath opFCPort =
        (op.getKey("Antecedent") != null) ?
        (CIMObjectPath)op.getKey("Antecedent").getValue() : null;
      CIMObjectPath opSBPE =
        (op.getKey("Dependent") != null) ?
        (CIMObjectPath)op.getKey("Dependent").getValue() : null;

      if (null != opFCPort && null != opSBPE) {
        // The device is taken from the SystemName key of the FCPort reference.
        RMIObjectMapping device =
          ProviderLibs.getManagedDeviceFromObjectPath(
            opFCPort,
            "SystemName");

        // Each key value is read only when both the key and its value are non-null, so a missing
        // key yields null and fails the match below.
        String fcPortWWN =
          (null != opFCPort.getKey(
             "DeviceID") &&
           null != opFCPort.getKey(
             "DeviceID").getValue()) ?
            (String)opFCPort.getKey(
              "DeviceID").getValue() : null;
        String fcPortSysName =
          (null != opFCPort.getKey(
             "SystemName") &&
           null != opFCPort.getKey(
             "SystemName").getValue()) ?
            (String)opFCPort.getKey(
              "SystemName").getValue() : null;
        String sbPEPortWWN =
          (null != opSBPE.getKey("Name") &&
           null != opSBPE.getKey(
             "Name").getValue()) ?
            (String)opSBPE.getKey(
              "Name").getValue() : null;
        String sbPEPortSysName =
          (null != opSBPE.getKey(
             "SystemName") &&
           null != opSBPE.getKey(
             "SystemName").getValue()) ?
            (String)opSBPE.getKey(
              "SystemName").getValue() : null;

        // Both references must carry the same WWN (port DeviceID equal to endpoint Name) and the
        // same SystemName; DeviceID "W1" with Name "W1" and SystemName "S.0" on both passes this
        // step, while differing WWNs fall through to CIM_ERR_NOT_FOUND.
        if (null != fcPortWWN &&
            fcPortWWN.equals(sbPEPortWWN) &&
            null != fcPortSysName &&
            fcPortSysName.equals(sbPEPortSysName)) {
          FCPort port = FCPort.find(
                          fcPortWWN,
                          FCPort.PortTypeRequested.MAINFRAME,
                          device.getRMIObject());

          if (port != null) {
            String sysName =
              device.getStorageSystemName() + "." +
              port.getControlID();

            if (fcPortSysName.equals(sysName)) {
              // The references are regenerated from the found port, replacing the caller's paths,
              // so the returned instance carries the keys this provider builds.
              opFCPort =
                getReference1Instrumentation().generateObjectPath(op, port);
              opSBPE =
                getReference2Instrumentation().generateObjectPath(op, port);
              return generateInstance(op, localOnly, includeClassOrigin,
                                      propertyList, opFCPort, opSBPE);
            }
          }
        }
      }
    } // try
    catch (WBEMException we) {
      // WBEMExceptions pass through unchanged; anything else becomes CIM_ERR_FAILED with the
      // original as cause.
      throw we;
    }
    catch (Throwable th) {
      throw new WBEMException(
                  WBEMException.CIM_ERR_FAILED,
                  th.toString(),
                  null,
                  th);
    } // catch

    // Reached when a reference or key is missing, the keys differ, no port is found or the
    // SystemName does not match the port's control ID.
    throw new WBEMException(
                WBEMException.CIM_ERR_NOT_FOUND, op.toString());
  }

  /**
   * Builds search properties by copying the value of the SystemName key of objectName into an
   * entry named Name.
   */
  @Override
  public Hashtable<String,Object> getReference1SearchProperties(
    CIMObjectPath objectName) {

    Hashtable<String,Object> hTable = new Hashtable<String,Object>();
    String name =
      (null != objectName &&
       null != objectName.getKey("SystemName")) ?
      (String)objectName.getKey("SystemName").getValue() : null;
    hTable.put("Name", name);
    return hTable;
  }

  /**
   * The reverse of getReference1SearchProperties: the value of the Name key of objectName is
   * stored under SystemName.
   */
  @Override
  public Hashtable<String,Object> getReference2SearchProperties(
    CIMObjectPath objectName) {

    Hashtable<String,Object> hTable = new Hashtable<String,Object>();
    String sysName =
      (null != objectName &&
       null != objectName.getKey("Name")) ?
      (String)objectName.getKey("Name").getValue() : null;
    hTable.put("SystemName", sysName);
    return hTable;
  }

  /**
   * Adds the association itself, rather than the other end, for objectName; only role is filtered,
   * and both references are rebuilt from the port before the association path or instance is
   * generated.
   */
  @Override
  public void refEnumerate(
    CustomCloseableIterator<?> iter,
    CIMObjectPath assocName,
    CIMObjectPath objectName,
    String role,
    boolean includeClassOrigin,
    String[] propertyList,
    String filterQueryLanguage,
    String filterQuery,
    boolean continueOnError,
    boolean isObjectPath) throws WBEMException {

    try {
      // if assocName is null, then we return no instances
      if (null != assocName &&
          "HITACHI_FCPortForSBProtocolEndpointImplementation".equalsIgnoreCase(assocName.getObjectName())) {
        String portWWNVal = null, sysNameVal = null;
        RMIObjectMapping device = null;

        // SystemName is read before the class check because both end classes carry it under the
        // same key.
        sysNameVal =
          (objectName.getKey(
             "SystemName") != null) ?
          (String)objectName.getKey(
            "SystemName").getValue() : null;

        if (objectName.getObjectName().equalsIgnoreCase("HITACHI_FCPort") &&
            (null == role || role.equalsIgnoreCase("Antecedent"))) {
          // The device is resolved only inside a matching branch, so an objectName of another
          // class or role leaves device null and nothing is added.
          device = ProviderLibs.getManagedDeviceFromObjectPath(
                     objectName,
                     "SystemName");
          portWWNVal =
            (objectName.getKey("DeviceID") != null) ?
            (String)objectName.getKey(
              "DeviceID").getValue() : null;
        }
        else if (objectName.getObjectName().equalsIgnoreCase(
                   "HITACHI_SBProtocolEndpoint") &&
                 (null == role || role.equalsIgnoreCase("Dependent"))) {
          device = ProviderLibs.getManagedDeviceFromObjectPath(
                     objectName,
                     "SystemName");
          portWWNVal =
            (objectName.getKey("Name") != null) ?
            (String)objectName.getKey(
              "Name").getValue() : null;
        }

        if (null != device && null != portWWNVal && null != sysNameVal) {
          FCPort port = FCPort.find(
                          portWWNVal,
                          FCPort.PortTypeRequested.MAINFRAME,
                          device.getRMIObject());

          if (null != port) {
            int ctrlID = port.getControlID();
            String sysName =
              device.getStorageSystemName() + "." + ctrlID;

            // The same rule as in assocEnumerate applies: storage system name, a dot and the
            // control ID, compared case-sensitively.
            if (sysNameVal.equals(sysName)) {
              CIMObjectPath opFCPort =
                getReference1Instrumentation().generateObjectPath(
                  objectName, port);
              CIMObjectPath opSBPE =
                getReference2Instrumentation().generateObjectPath(
                  objectName, port);
              // isObjectPath chooses between the association path and a full instance built with
              // localOnly false.
              if (isObjectPath) {
                iter.add(generateObjectPath(
                           objectName, opFCPort, opSBPE));
              }
              else {
                iter.add(generateInstance(
                           objectName,
                           false,
                           includeClassOrigin,
                           propertyList,
                           opFCPort,
                           opSBPE));
              }
            }
          }
        }
      }
    } // try
    catch (WBEMException we) {
      // Unlike assocEnumerate, every WBEMException, CIM_ERR_NOT_FOUND included, closes iter and is
      // rethrown.
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
    catch (Throwable th) {
      if (null != iter) {
        WBEMException we =
          new WBEMException(
            WBEMException.CIM_ERR_FAILED,
            th.toString(),
            null,
            th);
        iter.setException(we);
        iter.close();
        throw we;
      }
    } // catch
    finally {
      // Only an iterator still open after a normal run is marked done.
      if (null != iter && !iter.isClosed()) {
        iter.done();
      }
    }
  }
}
