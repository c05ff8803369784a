/*
 * Serves the CIM association that ties an FC port to its SCSI protocol endpoint, where both ends
 * are built from one FCPort object found among OPEN ports. Associator and reference requests read
 * the port WWN from the port's DeviceID key or the endpoint's Name key and find the port on the
 * device named by SystemName. They accept the port only when SystemName equals the storage system
 * name, a dot and the port's control ID. Enumeration merges one callback-filled iterator per
 * managed device, and getInstance demands that both references agree on WWN and SystemName. On
 * failure the streaming methods set the exception on the iterator, close it and rethrow; otherwise
 * they mark it done.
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
 * FCPort and a SCSIProtocolEndpoint.
 */
public class FCPortForSCSIProtocolEndpointImplementationInstrumentation extends BaseAssocInstrumentation {
  /**
   * Registers the association class name, the FCPort end under role Antecedent as reference 1 and
   * the SCSI protocol endpoint end under role Dependent as reference 2, each with the
   * instrumentation instance looked up by class name; the reference 1 and 2 accessors below depend
   * on this order.
   */
  protected FCPortForSCSIProtocolEndpointImplementationInstrumentation() {
    super("HITACHI_FCPortForSCSIProtocolEndpointImplementation",
          "HITACHI_FCPort", "Antecedent",
          BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.FCPortInstrumentation"),
          "HITACHI_SCSIProtocolEndpoint", "Dependent",
          BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation"));
  }

  /**
   * Adds to iter the object at the opposite end from objectName, as a path or as an instance
   * depending on isObjectPath; at most one result is added, since both ends come from one port.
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
          "HITACHI_FCPortForSCSIProtocolEndpointImplementation".equalsIgnoreCase(assocName.getObjectName())) {
        String assocClassName = null;
        String portWWNVal = null;
        String sysNameVal = null;

        // From the port side, role must be Antecedent and resultRole must be Dependent when given,
        // and the WWN comes from the DeviceID key.
        if (objectName.getObjectName().equalsIgnoreCase("HITACHI_FCPort") &&
            (null == role ||
             role.equalsIgnoreCase("Antecedent")) &&
            (null == resultRole ||
             resultRole.equalsIgnoreCase("Dependent"))) {
          assocClassName =
            "HITACHI_SCSIProtocolEndpoint";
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
                   "HITACHI_SCSIProtocolEndpoint") &&
                 (null == role ||
                  role.equalsIgnoreCase("Dependent")) &&
                 (null == resultRole ||
                  resultRole.equalsIgnoreCase("Antecedent"))) {
          // From the endpoint side the roles are reversed and the WWN comes from the endpoint's
          // Name key.
          assocClassName = "HITACHI_FCPort";
          portWWNVal =
            (objectName.getKey("Name") != null) ?
            (String)objectName.getKey(
              "Name").getValue() : null;
          sysNameVal =
            (objectName.getKey(
               "SystemName") != null) ?
            (String)objectName.getKey(
              "SystemName").getValue() : null;
        }

        // The device is resolved only after all three values are present, so paths of another
        // class or role never reach the lookup.
        if (null != assocClassName &&
            null != portWWNVal &&
            null != sysNameVal) {
          RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                      objectName,
                                      "SystemName");
          // Only OPEN ports are requested.
          FCPort port = FCPort.find(
                          portWWNVal,
                          FCPort.PortTypeRequested.OPEN,
                          device.getRMIObject());

          if (iter.isClosed()) {
            // the result set is already closed
            // we may have thrown an exception and closed it
            return;
          }

          // The expected SystemName is the storage system name, a dot and the control ID; with a
          // storage system name of "ABC" and control ID 4 the key must equal "ABC.4" exactly, or
          // nothing is added.
          if (port != null) {
            String sysName =
              device.getStorageSystemName() + "." +
              port.getControlID();

            if (sysNameVal.equals(sysName)) {
              // assocClassName names the end to return: reference 1 builds the FCPort side and
              // reference 2 builds the endpoint side, both from the same port and with localOnly
              // false.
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
                             port,
                             null));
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
                             port,
                             null));
                }
              }
            }
          }
        }
      }
    }
    catch (WBEMException we) {
      // CIM_ERR_NOT_FOUND is swallowed and iter is left open, so the done call below turns it into
      // an empty result.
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

    // Reached on success or after a swallowed CIM_ERR_NOT_FOUND; with a non-null iter, both error
    // paths rethrow before this point, and the early return on a closed iter skips it as well.
    if (null != iter) {
      iter.done();
    }
  }

  /**
   * Streams every association instance from all managed devices: each device gets an iterator
   * filled by an FCPortCallbackHandler for OPEN ports, and processMultipleIterators merges them
   * into iter.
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

    // Devices are collected before the try, so an exception from getAllRMIObjectMappings
    // propagates without being set on iter.
    Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
    List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());

    try {
      for (RMIObjectMapping device : devices) {
        CustomCloseableIterator<?> deviceIter;

        // The element type comes from isReturnIteratorForObjectPath with both isObjectPath and
        // refInfo, and the merge below repeats the same call so the two agree.
        if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
          deviceIter = new CustomCloseableIterator<CIMObjectPath>();
        }
        else {
          deviceIter = new CustomCloseableIterator<CIMInstance>();
        }

        // The iterator is listed before getFCPorts runs, so it is merged even if the callback adds
        // nothing.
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
            FCPort.PortTypeRequested.OPEN,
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
        ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
    } // try
    catch (WBEMException we) {
      // Any WBEMException, CIM_ERR_NOT_FOUND included, closes iter with the exception set and is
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

  /**
   * Returns the association instance for op only when its Antecedent and Dependent references name
   * the same existing OPEN port; every other case ends in CIM_ERR_NOT_FOUND.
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
      CIMObjectPath opSCSIPE =
        (op.getKey("Dependent") != null) ?
        (CIMObjectPath)op.getKey("Dependent").getValue() : null;

      if (null != opFCPort && null != opSCSIPE) {
        // The device comes from the SystemName key of the FCPort reference.
        RMIObjectMapping device =
          ProviderLibs.getManagedDeviceFromObjectPath(
            opFCPort,
            "SystemName");
        // A key counts only when both the key and its value are non-null; a missing one yields
        // null and fails the match below.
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
        String scsiPEPortWWN =
          (null != opSCSIPE.getKey(
             "Name") &&
           null != opSCSIPE.getKey(
             "Name").getValue()) ?
          (String)opSCSIPE.getKey(
            "Name").getValue() : null;
        String scsiPEPortSysName =
          (null != opSCSIPE.getKey(
             "SystemName") &&
           null != opSCSIPE.getKey(
             "SystemName").getValue()) ?
          (String)opSCSIPE.getKey(
            "SystemName").getValue() : null;

        // The port's DeviceID must equal the endpoint's Name, and both SystemName values must
        // match; for instance "W1" and "W1" with "S.0" on both passes this step.
        if (null != fcPortWWN &&
            fcPortWWN.equals(scsiPEPortWWN) &&
            null != fcPortSysName &&
            fcPortSysName.equals(scsiPEPortSysName)) {
          FCPort port = FCPort.find(
                          fcPortWWN,
                          FCPort.PortTypeRequested.OPEN,
                          device.getRMIObject());

          if (port != null) {
            String sysName =
              device.getStorageSystemName() + "." +
              port.getControlID();

            if (fcPortSysName.equals(sysName)) {
              // Both references are regenerated from the found port, replacing the caller's paths
              // in the returned instance.
              opFCPort =
                getReference1Instrumentation().generateObjectPath(op, port);
              opSCSIPE =
                getReference2Instrumentation().generateObjectPath(op, port);
              return generateInstance(op, localOnly, includeClassOrigin,
                                      propertyList, opFCPort, opSCSIPE);
            }
          }
        }
      }
    }
    catch (WBEMException we) {
      // WBEMExceptions pass through; other failures become CIM_ERR_FAILED with the original as
      // cause.
      throw we;
    }
    catch (Throwable th) {
      throw new WBEMException(
                  WBEMException.CIM_ERR_FAILED,
                  th.toString(),
                  null,
                  th);
    }

    // Reached when a reference or key is missing, the values differ, no port is found or
    // SystemName does not match the control ID.
    throw new WBEMException(
                WBEMException.CIM_ERR_NOT_FOUND, op.toString());
  }

  /**
   * Adds the association itself for objectName rather than the other end; only role is filtered,
   * and both references are rebuilt from the port.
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
          "HITACHI_FCPortForSCSIProtocolEndpointImplementation".equalsIgnoreCase(assocName.getObjectName())) {
        String portWWNVal = null, sysNameVal = null;

        // SystemName is read before the class check because both end classes carry it under the
        // same key.
        sysNameVal =
          (objectName.getKey(
             "SystemName") != null) ?
          (String)objectName.getKey(
            "SystemName").getValue() : null;

        if (objectName.getObjectName().equalsIgnoreCase("HITACHI_FCPort") &&
            (null == role ||
             role.equalsIgnoreCase("Antecedent"))) {
          portWWNVal =
            (objectName.getKey(
               "DeviceID") != null) ?
            (String)objectName.getKey(
              "DeviceID").getValue() : null;
        }
        else if (objectName.getObjectName().equalsIgnoreCase(
                   "HITACHI_SCSIProtocolEndpoint") &&
                 (null == role ||
                  role.equalsIgnoreCase("Dependent"))) {
          portWWNVal =
            (objectName.getKey(
               "Name") != null) ?
            (String)objectName.getKey(
              "Name").getValue() : null;
        }

        // The device is resolved only when both the WWN and SystemName are present, which happens
        // only for a matching class and role.
        if (null != portWWNVal && null != sysNameVal) {
          RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                      objectName,
                                      "SystemName");
          FCPort port = FCPort.find(
                          portWWNVal,
                          FCPort.PortTypeRequested.OPEN,
                          device.getRMIObject());

          if (iter.isClosed()) {
            // the result set is already closed
            // we may have thrown an exception and closed it
            return;
          }

          // The same SystemName rule as in assocEnumerate applies: storage system name, a dot and
          // the control ID, compared case-sensitively.
          if (null != port) {
            int ctrlID = port.getControlID();
            String sysName =
              device.getStorageSystemName() + "." + ctrlID;

            if (sysNameVal.equals(sysName)) {
              CIMObjectPath opFCPort =
                getReference1Instrumentation().generateObjectPath(
                  objectName, port);
              CIMObjectPath opSCSIPE =
                getReference2Instrumentation().generateObjectPath(
                  objectName, port);
              // isObjectPath chooses between the association path and a full instance built with
              // localOnly false.
              if (isObjectPath) {
                iter.add(generateObjectPath(
                           objectName, opFCPort, opSCSIPE));
              }
              else {
                iter.add(generateInstance(
                           objectName,
                           false,
                           includeClassOrigin,
                           propertyList,
                           opFCPort,
                           opSCSIPE));
              }
            }
          }
        }
      }
    }
    catch (WBEMException we) {
      // Any WBEMException, CIM_ERR_NOT_FOUND included, closes iter with the exception set and is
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

    // Reached only on success; with a non-null iter, error paths rethrow first, and the early
    // return on a closed iter skips this.
    if (null != iter) {
      iter.done();
    }
  }
}
