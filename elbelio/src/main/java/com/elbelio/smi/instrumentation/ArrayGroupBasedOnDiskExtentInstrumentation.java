/*
 * Links HITACHI_DiskExtent instances (the Antecedent role) to the HITACHI_ArrayGroup instances
 * (the Dependent role) that contain them. The link is worked out through PDEVInfoEntry records. In
 * one direction, a disk extent's DeviceID parses into two values that find its entry, and that
 * entry's fb4 and pg values locate a ChassisArrayGroup. In the other direction, an array group's
 * DeviceID yields fb4 and pg, and the device's PDEV entries are scanned for the same pair.
 * enumerate lists every pair on every managed device, getInstance checks one given pair,
 * assocEnumerate returns the objects at the far end, and refEnumerate returns the association
 * objects themselves. Results go into a CustomCloseableIterator, which is either marked done or
 * given the exception and closed.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

// Classes that have 2+ references are _always_ assoc instrumentations.
public final class ArrayGroupBasedOnDiskExtentInstrumentation
   extends BaseAssocInstrumentation {

   /**
    * Registers the association class name, then for each end its class, its role property name and
    * the instrumentation that serves that class, found by its fully qualified class name.
    */
   protected ArrayGroupBasedOnDiskExtentInstrumentation() {
      super(
         "HITACHI_ArrayGroupBasedOnDiskExtent",
         "HITACHI_DiskExtent",
         "Antecedent",
         BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.DiskExtentInstrumentation"
         ),
         "HITACHI_ArrayGroup",
         "Dependent",
         BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"
         )
      );
   }

   /**
    * Returns the endpoint objects on the other side of the association, not the association
    * instances. An unknown or null assocName produces an empty but completed result. From the disk
    * extent side, role must be Antecedent or null, resultRole must be Dependent or null, and the
    * extent must exist. From the array group side the roles are reversed, and existence is checked
    * by fetching the instance instead.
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
      boolean isObjectPath
   ) throws WBEMException {
      // A WBEMException is recorded on the iterator and rethrown unchanged. Any other Throwable is
      // first wrapped as CIM_ERR_FAILED, so callers only ever see WBEMException.
      try {
         //we should at least do some validation of assocName first.
         if (
            null == assocName
            || !"HITACHI_ArrayGroupBasedOnDiskExtent"
               .equalsIgnoreCase(assocName.getObjectName())
         ) {
            //They've asked for data about something we don't know anything about.
         } else if (
            objectName.getObjectName().equalsIgnoreCase(
               this.getReference1ClassName()
            )
            && (null == role
               || role.equalsIgnoreCase(this.getReference1PropertyName()))
               && (null == resultRole
                  || resultRole.equalsIgnoreCase(
                     this.getReference2PropertyName()
                  ))
            && this.getReference1Instrumentation().instanceExists(objectName)
         ) {
            // HITACHI_DiskExtent -----------------------------------------------
            RMIObjectMapping device =
               ProviderLibs.getManagedDeviceFromObjectPath(
                  objectName, "SystemName"
               );
            // Without a DeviceID key nothing is added, and the iterator is still completed below.
            CIMProperty<?> deDeviceID =
               objectName.getKey("DeviceID");
            if (null != deDeviceID) {
               // A non-null result holds the two values passed to PDEVInfoEntry.find. A null
               // result means the DeviceID could not be parsed, so the branch yields nothing.
               int[] deviceIDValues =
                  PDEVInfoEntry.parseDeviceID((String) deDeviceID.getValue());
               if (null != deviceIDValues) {
                  PDEVInfoEntry entry =
                     PDEVInfoEntry.find(
                        device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]
                     );
                  // An fb4 or pg of -1 means the entry carries no array group placement, so there
                  // is nothing to associate.
                  if (
                     null != entry && -1 != entry.getFb4() && -1 != entry.getPg()
                  ) {
                     // isObjectPath is passed through, so the lookup is told whether only a path
                     // or a full instance will be built from the result.
                     ChassisArrayGroup cag =
                        ChassisArrayGroup.find(
                           device.getRMIObject(),
                           Integer.valueOf(entry.getFb4()),
                           Integer.valueOf(entry.getPg()),
                           isObjectPath
                        );
                     // No matching array group leaves the result empty rather than raising an
                     // error.
                     if (null != cag) {
                        // The flag chooses between the array group's path and its full instance.
                        // Instances use localOnly false, includeClassOrigin and the caller's
                        // propertyList.
                        if (isObjectPath) {
                           iter.add(
                              this.getReference2Instrumentation()
                                 .generateObjectPath(objectName, cag)
                           );
                        } else {
                           iter.add(
                              this.getReference2Instrumentation()
                                 .generateInstance(
                                    objectName,
                                    false,
                                    includeClassOrigin,
                                    propertyList,
                                    cag
                                 )
                           );
                        }
                     }
                  }
               }
            }
         } else if (
            objectName.getObjectName().equalsIgnoreCase(
               this.getReference2ClassName()
            )
            && (null == role
               || role.equalsIgnoreCase(this.getReference2PropertyName()))
            && (null == resultRole
               || resultRole.equalsIgnoreCase(
                  this.getReference1PropertyName()
               ))
         ) {
            // HITACHI_ArrayGroup ----------------------------------------
            CIMInstance instArrayGroup = null;
            // CIM_ERR_NOT_FOUND is absorbed, so a missing array group gives an empty result
            // instead of an error. Other failures reach the outer catch.
            try {
               instArrayGroup =
                  this.getReference2Instrumentation().getInstance(
                     objectName, false, false, new String[0]
                  );
            } catch (WBEMException e) {
               if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                  throw e;
               }
            }
            if (null != instArrayGroup) {
               RMIObjectMapping device =
                  ProviderLibs.getManagedDeviceFromObjectPath(
                     objectName, "SystemName"
                  );
               CIMObjectPath opArrayGroup =
                  instArrayGroup.getObjectPath();
               // DeviceID is taken from the path of the instance that was fetched, not from the
               // caller's objectName.
               String cpvDeviceID =
                  (opArrayGroup.getKey(
                     "DeviceID"
                  ) != null
                  ? (String) opArrayGroup.getKey(
                     "DeviceID"
                  ).getValue()
                  : null);
               if (null != cpvDeviceID) {
                  // Element 0 is fb4 and element 1 is pg. Either one is -1 when the DeviceID does
                  // not give that part, and the check below then skips the scan.
                  Integer[] fbpg =
                     ProviderLibs.getFBPGFromDeviceID(cpvDeviceID);
                  int fb4 = fbpg[0];
                  int pg = fbpg[1];
                  if (-1 != fb4 && -1 != pg) {
                     CommonClassAsList<PDEVInfoEntry> callback =
                        new CommonClassAsList<PDEVInfoEntry>();
                     // The -1, -1 arguments match those enumerate uses. The list the callback
                     // collects is then filtered here by fb4 and pg.
                     PDEVInfoEntry.getPDEVInfoEntry(
                        device.getRMIObject(), callback, -1, -1
                     );
                     LinkedList<PDEVInfoEntry> pdevs =
                        callback.getReturnValue();
                     PDEVInfoEntry pdev;
                     // poll drains the list. Every entry whose fb4 and pg both match adds one
                     // result, so one array group can yield many disk extents. For example, with
                     // fb4 1 and pg 3, only entries with exactly 1 and 3 are added.
                     while (null != (pdev = pdevs.poll())) {
                        if (
                           fb4 == pdev.getFb4() && pg == pdev.getPg()
                        ) {
                           // then this is our transitive entry.
                           if (isObjectPath) {
                              iter.add(
                                 this.getReference1Instrumentation()
                                    .generateObjectPath(objectName, pdev)
                              );
                           } else {
                              iter.add(
                                 this.getReference1Instrumentation()
                                    .generateInstance(
                                       objectName,
                                       false,
                                       includeClassOrigin,
                                       propertyList,
                                       pdev
                                    )
                              );
                           }
                        }
                     }
                  }
               }
            }
         }
         // End HITACHI_ArrayGroup --------------------------------
         if (null != iter) {
            // Completes the iterator on the normal path, including when nothing matched or
            // assocName was rejected.
            iter.done();
         }
      } catch (WBEMException we) {
         // The iterator is closed with the error so its consumer sees the failure as well as the
         // caller.
         if (null != iter) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      } catch (Throwable th) {
         // The original Throwable is kept as the cause, and its toString becomes the message.
         WBEMException we = new WBEMException(
            WBEMException.CIM_ERR_FAILED, th.toString(), null, th
         );
         if (null != iter) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      }
      // Reached only when no exception escaped, since both catch blocks rethrow.
      if (null != iter) {
         iter.done();
      }
   } // end assocEnumerate

   /**
    * Builds every association instance on the managed devices selected by op and expectedValues.
    * For each device, every PDEV entry with valid fb4 and pg that maps to an array group gives one
    * association, made from the generated disk extent path and array group path. Errors are
    * recorded on the iterator, which is then closed, and the method returns normally instead of
    * throwing.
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
      Hashtable<String, Object> expectedValues,
      ReferenceInfo refInfo
   ) throws WBEMException {
      // Devices are picked using the SystemName value, either from op or from expectedValues.
      List<RMIObjectMapping> devices =
         ProviderLibs.getManagedDevices(
            op, "SystemName", expectedValues
         );
      try {
         // The per-device list is needed because PDEV entries and array groups are looked up
         // against each device's own RMI object.
         for (RMIObjectMapping device : devices) {
            // HAS to be device specific.
            CommonClassAsList<PDEVInfoEntry> callback =
               new CommonClassAsList<PDEVInfoEntry>();
            PDEVInfoEntry.getPDEVInfoEntry(
               device.getRMIObject(), callback, -1, -1
            );
            // After the list is taken, the callback is no longer needed and is dropped.
            LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
            callback = null;
            PDEVInfoEntry pdev;
            while (null != (pdev = pdevs.poll())) {
               int fb4 = pdev.getFb4();
               int pg = pdev.getPg();
               // Entries with -1 in fb4 or pg have no array group and are skipped.
               if (-1 != fb4 && -1 != pg) {
                  // true is passed here whatever isObjectPath says, since only the array group's
                  // path is generated from cag below.
                  ChassisArrayGroup cag =
                     ChassisArrayGroup.find(
                        device.getRMIObject(),
                        Integer.valueOf(fb4),
                        Integer.valueOf(pg),
                        true
                     );
                  if (null != cag) {
                     // Both endpoint paths are built from the same op, then combined into one
                     // association path or instance.
                     CIMObjectPath opDiskExtent =
                        this.getReference1Instrumentation()
                           .generateObjectPath(op, pdev);
                     CIMObjectPath opArrayGroup =
                        this.getReference2Instrumentation()
                           .generateObjectPath(op, cag);
                     if (isObjectPath) {
                        iter.add(
                           this.generateObjectPath(
                              op, opDiskExtent, opArrayGroup
                           )
                        );
                     } else {
                        iter.add(
                           this.generateInstance(
                              op,
                              localOnly,
                              includeClassOrigin,
                              propertyList,
                              opDiskExtent,
                              opArrayGroup
                           )
                        );
                     }
                     // Don't close iter here because we may not be done!!
                  }
               }
            }
         }
      } catch (WBEMException we) {
         // The iterator is closed and the method returns without throwing. Because of that, the
         // finally block skips done.
         iter.setException(we);
         iter.close();
         return;
      } catch (Throwable th) {
         // A non-WBEM failure becomes CIM_ERR_FAILED, with a message that names the enum
         // operation.
         WBEMException we = new WBEMException(
            WBEMException.CIM_ERR_FAILED, "Exception during enum operation: " + th, null, th
         );
         iter.setException(we);
         iter.close();
         return;
      } finally {
         // Completes the iterator only after a normal finish. After a failure it has already been
         // closed by the catch blocks.
         if (iter != null && !iter.isClosed()) {
            iter.done();
         }
      }
   } // end enumerate

   /**
    * Every association carries these three properties as fixed zero values: StartingAddress and
    * EndingAddress as uint64, and OrderIndex as uint16.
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
    * Returns the association only when both reference keys are present, both ends name the same
    * system, and the disk extent's PDEV entry sits in the referenced array group. Any other case
    * ends in CIM_ERR_NOT_FOUND. For example, if the array group DeviceID gives fb4 1 and pg 3, an
    * extent whose entry has fb4 1 and pg 3 is returned, while one with pg 4 is reported as not
    * found.
    */
   @Override
   public CIMInstance getInstance(
      CIMObjectPath op,
      boolean localOnly,
      boolean includeClassOrigin,
      String[] propertyList
   ) throws WBEMException {
      try {
         String agPropName = this.getReference2PropertyName();
         // The key values of the association path are themselves object paths of the two ends.
         CIMObjectPath opArrayGroup =
            (op.getKey(agPropName) != null
            ? (CIMObjectPath) op.getKey(agPropName).getValue() : null);
         String dePropName = this.getReference1PropertyName();
         CIMObjectPath opDiskExtent =
            (op.getKey(dePropName) != null
            ? (CIMObjectPath) op.getKey(dePropName).getValue() : null);
         if (null != opArrayGroup && null != opDiskExtent) {
            // The device is resolved from the array group's SystemName, and the disk extent's
            // SystemName is checked against it below.
            RMIObjectMapping device =
               ProviderLibs.getManagedDeviceFromObjectPath(
                  opArrayGroup,
                  "SystemName"
               );

            String deDeviceID = (opDiskExtent.getKey(
               "DeviceID") != null
               ? (String) opDiskExtent.getKey(
                  "DeviceID").getValue()
               : null);
            // Unlike the other three keys, SystemName here also treats a key that is present with
            // a null value as missing.
            String deSystemName = (opDiskExtent.getKey(
               "SystemName") != null
               && opDiskExtent.getKey(
                  "SystemName").getValue() != null
               ? (String) opDiskExtent.getKey(
                  "SystemName").getValue()
               : null);
            String agDeviceID =
               (null
               != opArrayGroup.getKey("DeviceID")
               ? (String) opArrayGroup.getKey(
                  "DeviceID").getValue()
               : null);
            String agSystemName =
               (null
               != opArrayGroup
                  .getKey("SystemName")
               ? (String) opArrayGroup.getKey(
                  "SystemName").getValue()
               : null);
            // All four keys must be present, the two SystemName values must match exactly, and
            // they must equal the storage system name of the resolved device.
            if (
               null != deDeviceID && null != agDeviceID
               && null != deSystemName && null != agSystemName
               && agSystemName.equals(deSystemName)
               && deSystemName.equals(device.getStorageSystemName())
            ) {
               // so now we have to determine that the PDEV lives in
               // this array group.  Probably the best way is to check
               // the DiskExtent's PDEVInfoEntry and then find the array group
               // that matches it.
               Integer[] fbpg =
                  ProviderLibs.getFBPGFromDeviceID(agDeviceID);
               int fb4 = fbpg[0];
               int pg = fbpg[1];
               if (-1 != fb4 && -1 != pg) {
                  int[] deviceIDValues =
                     PDEVInfoEntry.parseDeviceID(deDeviceID);
                  if (null != deviceIDValues) {
                     // we're okay, but now we gotta check
                     PDEVInfoEntry entry =
                        PDEVInfoEntry.find(
                           device.getRMIObject(),
                           deviceIDValues[0],
                           deviceIDValues[1]
                        );
                     // A disk extent with no PDEV entry, or one from another array group, falls
                     // through to NOT_FOUND.
                     if (null != entry) {
                        if (
                           fb4 == entry.getFb4()
                           && pg == entry.getPg()
                        ) {
                           return this.generateInstance(
                              op,
                              localOnly,
                              includeClassOrigin,
                              propertyList,
                              opDiskExtent,
                              opArrayGroup
                           );
                        }
                     }
                  }
               }
            }
         }
      } catch (WBEMException we) {
         // WBEM errors pass through unchanged, and anything else becomes CIM_ERR_FAILED.
         throw we;
      } catch (Throwable th) {
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      }
      // Reached whenever a key is missing, the systems differ or the fb4 and pg values do not
      // match.
      throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
   } // end getInstance

   /**
    * Returns the association objects that reference objectName. It takes only role, with no
    * resultRole, and otherwise accepts the same inputs as assocEnumerate. On the disk extent side
    * an association is added only if the extent instance was found and its array group exists. On
    * the array group side the group must pass instanceExists and also be fetched. Completion and
    * error handling follow the same pattern as assocEnumerate.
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
      boolean isObjectPath
   ) throws WBEMException {
      try {
         //we should at least do some validation of assocName first.
         if (
            null == assocName
            || !"HITACHI_ArrayGroupBasedOnDiskExtent".equalsIgnoreCase(
               assocName.getObjectName()
            )
         ) {
            //They've asked for data about something we don't know anything about.
         } else if (
            objectName.getObjectName().equalsIgnoreCase(
               this.getReference1ClassName()
            ) && (null == role || role.equalsIgnoreCase(this.getReference1PropertyName()))
         ) {
            // HITACHI_DiskExtent ----------------------------------------
            CIMInstance instDiskExtent = null;
            // The fetched instance supplies the disk extent path used in the association.
            // CIM_ERR_NOT_FOUND leaves it null, which suppresses the result at the check further
            // down.
            try {
               instDiskExtent =
                  this.getReference1Instrumentation().getInstance(
                     objectName, false, false, new String[0]
                  );
            } catch (WBEMException e) {
               if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                  throw e;
               }
            }
            // The device is resolved even when the extent was not found. In that case the lookups
            // still run, but nothing is added.
            RMIObjectMapping device =
               ProviderLibs.getManagedDeviceFromObjectPath(
                  objectName, "SystemName"
               );
            CIMProperty<?> deDeviceID =
               objectName.getKey("DeviceID");
            if (null != deDeviceID) {
               int[] deviceIDValues =
                  PDEVInfoEntry.parseDeviceID((String) deDeviceID.getValue());
               if (null != deviceIDValues) {
                  PDEVInfoEntry entry =
                     PDEVInfoEntry.find(
                        device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]
                     );
                  // Only one array group is expected per PDEV entry, so at most one association is
                  // added on this side.
                  if (
                     null != entry && -1 != entry.getFb4() && -1 != entry.getPg()
                  ) {
                     // The assumption for this case is that this will have just one entry.
                     ChassisArrayGroup cag =
                        ChassisArrayGroup.find(
                           device.getRMIObject(),
                           Integer.valueOf(entry.getFb4()),
                           Integer.valueOf(entry.getPg()),
                           isObjectPath
                        );
                     // Both objects are needed: cag for the array group path and the fetched
                     // instance for the disk extent path.
                     if (null != cag && null != instDiskExtent) {
                        CIMObjectPath opArrayGroup =
                           this.getReference2Instrumentation()
                              .generateObjectPath(objectName, cag);
                        if (isObjectPath) {
                           iter.add(
                              this.generateObjectPath(
                                 objectName,
                                 instDiskExtent.getObjectPath(),
                                 opArrayGroup
                              )
                           );
                        } else {
                           iter.add(
                              this.generateInstance(
                                 objectName,
                                 false,
                                 includeClassOrigin,
                                 propertyList,
                                 instDiskExtent.getObjectPath(),
                                 opArrayGroup
                              )
                           );
                        }
                     }
                  }
               }
            }
         } else if (
            objectName.getObjectName().equalsIgnoreCase(
               this.getReference2ClassName()
            ) && (null == role || role.equalsIgnoreCase(this.getReference2PropertyName()))
            && this.getReference2Instrumentation().instanceExists(objectName)
         ) {
            // HITACHI_ArrayGroup ----------------------------------------
            CIMInstance instArrayGroup = null;
            // The group is fetched even after instanceExists succeeded, because its path is used
            // as the Dependent reference. CIM_ERR_NOT_FOUND is absorbed, and other errors
            // propagate.
            try {
               instArrayGroup =
                  this.getReference2Instrumentation().getInstance(
                     objectName, false, false, new String[0]
                  );
            } catch (WBEMException e) {
               if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                  throw e;
               }
            }
            if (null != instArrayGroup) {
               RMIObjectMapping device =
                  ProviderLibs.getManagedDeviceFromObjectPath(
                     objectName, "SystemName"
                  );
               // Here DeviceID comes from the caller's objectName, whereas assocEnumerate reads it
               // from the fetched instance's path.
               String cpvDeviceID =
                  (objectName.getKey("DeviceID")
                  != null
                  ? (String) objectName.getKey(
                     "DeviceID"
                  ).getValue()
                  : null);
               if (null != cpvDeviceID) {
                  Integer[] fbpg =
                     ProviderLibs.getFBPGFromDeviceID(cpvDeviceID);
                  int fb4 = fbpg[0];
                  int pg = fbpg[1];
                  if (-1 != fb4 && -1 != pg) {
                     CommonClassAsList<PDEVInfoEntry> callback =
                        new CommonClassAsList<PDEVInfoEntry>();
                     PDEVInfoEntry.getPDEVInfoEntry(
                        device.getRMIObject(), callback, -1, -1
                     );
                     LinkedList<PDEVInfoEntry> pdevs =
                        callback.getReturnValue();
                     PDEVInfoEntry pdev;
                     // Each PDEV entry with matching fb4 and pg yields one association, paired
                     // with the fetched array group's path.
                     while (null != (pdev = pdevs.poll())) {
                        if (
                           fb4 == pdev.getFb4() && pg == pdev.getPg()
                        ) {
                           // then this is our transitive entry.
                           CIMObjectPath opDiskExtent =
                              this.getReference1Instrumentation()
                                 .generateObjectPath(objectName, pdev);
                           if (isObjectPath) {
                              iter.add(
                                 this.generateObjectPath(
                                    objectName,
                                    opDiskExtent,
                                    instArrayGroup.getObjectPath()
                                 )
                              );
                           } else {
                              iter.add(
                                 this.generateInstance(
                                    objectName,
                                    false,
                                    includeClassOrigin,
                                    propertyList,
                                    opDiskExtent,
                                    instArrayGroup.getObjectPath()
                                 )
                              );
                           }
                        }
                     }
                  }
               }
            }
         }
         // end of ArrayGroup processing -------------------------------

         if (null != iter) {
            // Completes the iterator on success. Both catch blocks rethrow, so done is not reached
            // after an error.
            iter.done();
         }
      } catch (WBEMException we) {
         if (null != iter) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      } catch (Throwable th) {
         // Wraps unexpected failures as CIM_ERR_FAILED, keeping the cause, before closing the
         // iterator and rethrowing.
         WBEMException we = new WBEMException(
            WBEMException.CIM_ERR_FAILED, th.toString(), null, th
         );
         if (null != iter) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      }
   }
} // end ArrayGroupBasedOnDiskExtentInstrumentation
