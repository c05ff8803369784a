/*
 * Serves the association between a storage system (GroupComponent) and its imported storage
 * extents (PartComponent) for associator, reference, enumeration and instance requests.
 * assocEnumerate and refEnumerate check which end the given path names. From the system end, they
 * hand the caller's iterator to the extent instrumentation's enumerate with a SystemName filter
 * built from the device mapping. From the extent end, they derive the one owning system from its
 * SystemName and add a single result themselves. enumerate repeats the system-end path for every
 * known device mapping. On any failure, the shared iterator is given the exception and closed
 * before the error is rethrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSystemDeviceImportedStorageExtentInstrumentation extends BaseAssocInstrumentation {

  /**
   * Reference 1 is the storage system and reference 2 the imported extent. Each is registered with
   * its role name and the instrumentation looked up by class name.
   */
  protected StorageSystemDeviceImportedStorageExtentInstrumentation() {
    super(
        "HITACHI_StorageSystemDeviceImportedStorageExtent",
        "HITACHI_StorageSystem", "GroupComponent",
        BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
        "HITACHI_ImportedStorageExtent", "PartComponent",
        BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStorageExtentInstrumentation"));
  }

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
      boolean isObjectPath ) 
      throws WBEMException {
    // Tracks whether this method still owns finishing the iterator. The finally block marks it
    // done only while this flag is true.
    boolean closeIter = true;
    try {
      // Requests for any other association name do nothing. The finally block then marks the
      // iterator done, so the caller gets an empty result.
      if ((null != assocName) && 
        ("HITACHI_StorageSystemDeviceImportedStorageExtent".equalsIgnoreCase(assocName.getObjectName()))) {
        // A null role or resultRole accepts either; otherwise they must name the system end and
        // the extent end. For example, a system path with role null and resultRole PartComponent
        // takes this branch.
        if ((objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) &&
            (((null == role) || (role.equalsIgnoreCase("GroupComponent")))) &&
            (((null == resultRole) || (resultRole.equalsIgnoreCase("PartComponent")))) &&
            // make sure it's one that exists...
            getReference1Instrumentation().instanceExists(objectName)) {

          // find any children that match...
          RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
          // The extent enumerate now owns the iterator, so the finally block must not mark it
          // done; finishing it is left to that call.
          closeIter = false;
          // The extents are filtered by the expected values, which contain only SystemName set to
          // this device's storage system name.
          getReference2Instrumentation().enumerate(
              iter,
              objectName,
              false, // localOnly,
              includeClassOrigin,
              propertyList,
              filterQueryLanguage,
              filterQuery,
              continueOnError,
              isObjectPath,
              createExpectedVals(device),
              null ); // refInfo );
        }
        else if ((objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) &&
            (((null == role) || (role.equalsIgnoreCase("PartComponent")))) &&
            (((null == resultRole) || (resultRole.equalsIgnoreCase("GroupComponent")))) &&
            // make sure it's one that exists...
            getReference2Instrumentation().instanceExists(objectName)) {

          // there can only be one...
          RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
          // The single owning system is added either as a path or as a full instance, depending on
          // the request. The finally block then marks the iterator done.
          if (isObjectPath) {
            iter.add(
                getReference1Instrumentation().generateObjectPath(
                    objectName,
                    device.getRMIObject()));
          }
          else {
            iter.add(
                getReference1Instrumentation().generateInstance(
                    objectName, // op,
                    false,
                    includeClassOrigin,
                    propertyList,
                    device.getRMIObject()));
          }
        }
      }
    }
    catch (WBEMException we) {
      // Recording the exception before closing lets the consumer of the iterator see why the
      // results stopped. The error is still rethrown to the caller.
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
    catch (Throwable th) {
      // Non-WBEM failures are wrapped as CIM_ERR_FAILED with the cause, then handled the same way
      // as WBEM errors.
      WBEMException we = new WBEMException(
          WBEMException.CIM_ERR_FAILED,
          th.toString(),
          null,
          th );
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
    finally {
      // The isDone check avoids finishing an iterator twice. After a close in the handlers above,
      // the flag still lets this block run.
      if (closeIter && (null != iter) && !iter.isDone()) {
        iter.done();
      }
    }
  }

  /**
   * Builds the filter handed to the extent enumerate. Its single key is the one the extent class
   * holds, and its value is the device's storage system name, not its Name key.
   */
  private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device)
      throws WBEMException {
    Hashtable<String, Object> ret = new Hashtable<String, Object>();

    ret.put(
        // specify key that is used in local class
        "SystemName",
        device.getStorageSystemName());

    return ret;
  }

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
      Hashtable<String, Object> expectedValues,
      ReferenceInfo refInfo )
      throws WBEMException {
    // Takes every device mapping. Each one contributes the extents whose SystemName matches that
    // device.
    Collection<RMIObjectMapping> devices =  RMIObjectMapping.getAllRMIObjectMappings();

    try {
      // With no devices, the loop never runs and nothing else would finish the iterator, so it is
      // marked done here. With devices, finishing is left to the extent enumerate calls.
      if (devices.isEmpty() && (null != iter) && !iter.isDone()) {
        iter.done();
      }
      for (RMIObjectMapping device : devices) {

        // This system path becomes the first reference of every association built for this
        // device's extents.
        CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
        // A class-only path with no keys, naming the extent class in the caller's namespace.
        CIMObjectPath spOP = new CIMObjectPath(
            op.getScheme(),
            op.getHost(),
            op.getPort(),
            op.getNamespace(),
            "HITACHI_ImportedStorageExtent", // className
            null);

        // Carries the system reference, the two role names and the caller's localOnly,
        // includeClassOrigin, propertyList and isObjectPath settings. These settings are passed in
        // here rather than in the extent query itself.
        ReferenceInfo newRefInfo =
            new ReferenceInfo(
                ssOP, // refValue1
                null, // refPropName1
                "GroupComponent", // refPropName2
                "PartComponent", // refPropName3
                localOnly,
                includeClassOrigin,
                // properties needed from Class 1
                propertyList, // propertyList1
                isObjectPath,
                this); // refInfoClass1

        // The extents themselves are always requested as paths with includeClassOrigin true and an
        // empty property list. The caller's output settings travel only in newRefInfo.
        getReference2Instrumentation().enumerate(
            iter,
            spOP,
            false, // localOnly,
            true, // includeClassOrigin,
            // need these
            new String[0], // propertyList,
            null, // filterQueryLanguage
            null, // filterQuery
            continueOnError,
            true, // isObjectPath,
            createExpectedVals(device),
            newRefInfo); // refInfo );
      }
    }
    catch (WBEMException we) {
      // Same failure handling as assocEnumerate: mark the iterator failed, close it, rethrow.
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
    catch (Throwable th) {
      WBEMException we = new WBEMException(
          WBEMException.CIM_ERR_FAILED,
          th.toString(),
          null,
          th );
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
  }

  @Override
  public CIMInstance getInstance(
      CIMObjectPath op,
      boolean localOnly,
      boolean includeClassOrigin,
      String[] propertyList )
      throws WBEMException {
    try {
      // The checks follow the same order as the other association classes: both references
      // present, matching system names, extent exists. Any failed check ends in CIM_ERR_NOT_FOUND.
      String cpnStorageSystem = getReference1PropertyName();
      CIMObjectPath opStorageSystem = (op.getKey(cpnStorageSystem) != null) ? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
      String cpnImportedStorageExtent = getReference2PropertyName();
      CIMObjectPath opImportedStorageExtent = (op.getKey(cpnImportedStorageExtent) != null) ? (CIMObjectPath)op.getKey(cpnImportedStorageExtent).getValue() : null;
      if ((null != opImportedStorageExtent) && (null != opStorageSystem)) {
        // make sure it's one that exists...
        String ssName = ((opStorageSystem.getKey("Name") != null) && (opStorageSystem.getKey("Name").getValue() != null)) ? (String)opStorageSystem.getKey("Name").getValue() : null;
        if (null != ssName) {
          String ssNameImportedStorageExtent = ((opImportedStorageExtent.getKey("SystemName") != null) && (opImportedStorageExtent.getKey("SystemName").getValue() != null)) ? (String)opImportedStorageExtent.getKey("SystemName").getValue() : null;
          // The comparison ignores case. A null SystemName never equals a non-null Name, so the
          // request falls through to not found.
          if (ssName.equalsIgnoreCase(ssNameImportedStorageExtent)) {
            CIMInstance instImportedStorageExtent = null;
            try {
              instImportedStorageExtent = getReference2Instrumentation().getInstance(
                  opImportedStorageExtent, // opRef2,
                  false, // localOnly,
                  false, // includeClassOrigin,
                  null); // propertyList
            }
            catch (WBEMException we) {
              // An extent that cannot be found leaves the instance null instead of failing, so the
              // result is the association-level not-found error below.
              if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                throw we;
              }
            }
            if (null != instImportedStorageExtent) {
              // Good to go!
              RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
              // The system reference is regenerated from the device mapping before the association
              // instance is built.
              opStorageSystem =
                  getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
              return generateInstance(
                  op,
                  localOnly,
                  includeClassOrigin,
                  propertyList,
                  opStorageSystem, // opRef1,
                  instImportedStorageExtent.getObjectPath() );
            }
          }
        }
      }
    }
    catch (WBEMException we) {
      // Kept apart from the Throwable handler so that WBEM error codes survive unchanged.
      throw we;
    }
    catch (Throwable th) {
      throw new WBEMException(
          WBEMException.CIM_ERR_FAILED,
          th.toString(),
          null,
          th );
    }

    // Covers every unmatched case, naming the association path that was requested.
    throw new WBEMException(
        WBEMException.CIM_ERR_NOT_FOUND,
        op.toString() );
  }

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
      boolean isObjectPath )
      throws WBEMException {
    try {
      if ((null != assocName) && 
        ("HITACHI_StorageSystemDeviceImportedStorageExtent".equalsIgnoreCase(assocName.getObjectName()))) {
        // A new path copied from the caller's path: scheme, host, port, namespace, class, keys and
        // schema. It serves as the caller-side reference in every result.
        CIMObjectPath opRef =
            new CIMObjectPath(
              objectName.getScheme(),
              objectName.getHost(),
              objectName.getPort(),
              objectName.getNamespace(),
              objectName.getObjectName(),
              objectName.getKeys(),
              objectName.getXmlSchemaName() );
        // The class is matched by its literal name. A null role, or GroupComponent, selects the
        // system end.
        if ((objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem")) &&
            (((null == role) || (role.equalsIgnoreCase("GroupComponent")))) &&
            // make sure it's one that exists...
            getReference1Instrumentation().instanceExists(objectName)) {

          // find any children that match...
          RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
          // A keyless extent-class path, so the extent enumerate scans the whole class, narrowed
          // by the SystemName expected value.
          CIMObjectPath spOP = new CIMObjectPath(
              objectName.getScheme(),
              objectName.getHost(),
              objectName.getPort(),
              objectName.getNamespace(),
              "HITACHI_ImportedStorageExtent", // className
              null);

          ReferenceInfo newRefInfo =
              new ReferenceInfo(
                  opRef, // refValue1
                  null, // refPropName1
                  "GroupComponent", // refPropName2
                  "PartComponent", // refPropName3
                  false, // localOnly,
                  includeClassOrigin,
                  // properties needed from Class 1
                  propertyList, // propertyList1
                  isObjectPath,
                  this); // refInfoClass1

          // As in enumerate, extents come back as bare paths. The caller's choice of path or
          // instance rides in newRefInfo together with opRef as the system reference.
          getReference2Instrumentation().enumerate(
              iter,
              spOP,
              false, // localOnly,
              true, // includeClassOrigin,
              // need these
              new String[0], // propertyList,
              null, // filterQueryLanguage
              null, // filterQuery
              continueOnError,
              true, // isObjectPath,
              createExpectedVals(device),
              newRefInfo); // refInfo );
        }
        else if ((objectName.getObjectName().equalsIgnoreCase("HITACHI_ImportedStorageExtent")) &&
            (((null == role) || (role.equalsIgnoreCase("PartComponent")))) &&
            // make sure it's one that exists...
            getReference2Instrumentation().instanceExists(objectName)) {

          // there can only be one...
          RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
          // The owning system comes from the extent's SystemName through the device mapping. The
          // result is one association, with ssOP as GroupComponent and the copied extent path as
          // PartComponent.
          CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());

          // isObjectPath chooses between adding just the association path and the full instance
          // built with localOnly false.
          if (isObjectPath) {
            iter.add(generateObjectPath(objectName, ssOP, opRef));
          }
          else {
            iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, ssOP, opRef));
          }
          // This branch produces its only result itself, so it finishes the iterator. The
          // system-end branch leaves finishing to the extent enumerate.
          if (null != iter) {
            iter.done();
          }
        }
        else if (null != iter) {
          // The path names neither end, or the role does not fit, or the instance does not exist.
          // In each case the result is empty and the iterator is finished at once.
          iter.done();
        }
      }
      else if (null != iter) {
        // A different association name also yields an empty, finished iterator.
        iter.done();
      }
    }
    catch (WBEMException we) {
      // Failures close the iterator with the exception attached before rethrowing, so consumers
      // stop and can see the cause.
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
    catch (Throwable th) {
      // Unexpected exceptions are turned into CIM_ERR_FAILED carrying the original throwable
      // before the same handling.
      WBEMException we = new WBEMException(
          WBEMException.CIM_ERR_FAILED,
          th.toString(),
          null,
          th );
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
  }
}
