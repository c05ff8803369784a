/*
 * Serves a CIM association that links array group instances to disk drive view instances whose
 * physical drive entries carry the same Fb4 and PG values. Each request picks the storage device
 * from a system name key of an object path and loads its PDEVInfoEntry records. It then either
 * filters those records by the Fb4/PG taken from an array group DeviceID, or maps one record to
 * its ChassisArrayGroup. Results go into a CustomCloseableIterator, which is marked done on
 * success or given the exception and closed on failure. Class names, role names and endpoint
 * instrumentations are fixed by the superclass constructor and read back through the getReference1
 * and getReference2 accessors.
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

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * {@link BaseAssocInstrumentation} implementation to support "HITACHI_ArrayGroupDiskDriveView" association class.<br/>
 * Relates {@link com.elbelio.smi.instrumentation.ArrayGroupInstrumentation} to {@link com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation}.<br/>
 * An {@code HITACHI_ArrayGroupDiskDriveView} instance exists for any array group/disk drive view combination that
 * specifies the same Fb4 and PG. This class specifies the additional properties
 * {@code BOStartingAddress}, {@code BOEndingAddress} and {@code BOOrderIndex}.
 * Note an {@code ArrayGroup} instance may relate to more than one {@code DiskDriveView} instance.
 */
public class ArrayGroupDiskDriveViewInstrumentation extends BaseAssocInstrumentation {
  /**
   * Reference 1 is the array group side under role "Antecedent" and reference 2 the disk drive
   * view side under role "Dependent". Both endpoint instrumentations are looked up by fully
   * qualified class name.
   */
  protected ArrayGroupDiskDriveViewInstrumentation() {
    super("HITACHI_ArrayGroupDiskDriveView", "HITACHI_ArrayGroup", "Antecedent",
        BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"),
        "HITACHI_DiskDriveView", "Dependent",
        BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation"));
  }


  /**
   * Returns the objects at the far end of the association, not association instances. Starting
   * from an array group it yields every disk drive view whose entry has the same Fb4 and PG.
   * Starting from a disk drive view it yields at most one array group. A null role or resultRole
   * matches either side. When no branch applies, the iterator is completed with no results.
   */
  @Override
  public void assocEnumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath assocName, CIMObjectPath qualObjectName,
      String resultClass, String role, String resultRole,
      boolean includeClassOrigin, String propertyList[],
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath)
          throws WBEMException {
    try {
      // Any other association name falls straight through to done with an empty result.
      if (null != assocName
          && "HITACHI_ArrayGroupDiskDriveView".equalsIgnoreCase(assocName.getObjectName())) {
        // The array group branch needs role "Antecedent" or null, and resultRole "Dependent" or
        // null. A mismatched pair falls through to the disk drive view test.
        if (qualObjectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && // array group
          (null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
            (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
          CIMInstance instArrayGroup = null;
          try {
            // Fetching the instance doubles as an existence check. A not-found error is swallowed
            // so a missing group gives an empty result, while any other error propagates.
            instArrayGroup = getReference1Instrumentation().getInstance(qualObjectName, false, false, new String[0]);
          } catch (WBEMException e) {
            if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND)
              throw e;
          }
          if (null != instArrayGroup) {
            CIMObjectPath opArrayGroup = instArrayGroup.getObjectPath();
            // The device is taken from the SystemName key of the fetched instance's own path.
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opArrayGroup, "SystemName");
            final String cpvDeviceID = opArrayGroup.getKey("DeviceID") != null ? (String) opArrayGroup.getKey("DeviceID").getValue() : null;
            if (null != cpvDeviceID) {
              // The helper returns a two-element array of Fb4 then PG. A -1 in either slot makes
              // the check below skip the whole lookup.
              Integer[] fbpg = ProviderLibs.getFBPGFromDeviceID(cpvDeviceID);
              final int fb4 = fbpg[0];
              final int pg = fbpg[1];
              if (-1 != fb4 && -1 != pg) {
                CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
                // Every entry returned for these arguments is collected by the list callback, then
                // filtered here. Each request therefore costs one full pass over the device's
                // entries.
                PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
                LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
                callback = null;
                PDEVInfoEntry pdev;
                // poll drains the list while walking it. For example, a group whose DeviceID gives
                // Fb4 1 and PG 2 yields one disk drive view for each entry with exactly those two
                // values.
                while (null != (pdev = pdevs.poll())) {
                  if (fb4 == pdev.getFb4() && pg == pdev.getPg()) {
                    if (isObjectPath)
                      iter.add(getReference2Instrumentation().generateObjectPath(qualObjectName, pdev));
                    else
                      iter.add(getReference2Instrumentation().generateInstance(qualObjectName, false, includeClassOrigin, propertyList, pdev));
                  }
                }
              }
            }
          }
        } else if (qualObjectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && // disk drive view
            (null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
              (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
          // The disk drive view branch is the mirror case: role "Dependent" or null, resultRole
          // "Antecedent" or null. It runs only if the view instance exists.
          if (getReference2Instrumentation().instanceExists(qualObjectName)) {
            // For a disk drive view, the device comes from the DDSystemName key instead of
            // SystemName.
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(qualObjectName, "DDSystemName");
            final CIMProperty<?> ddvID = qualObjectName.getKey("DDDeviceID");
            if (null != ddvID) {
              // parseDeviceID gives null for an ID it cannot parse. Otherwise its first two values
              // are the lookup keys for the entry.
              final int[] deviceIDValues = PDEVInfoEntry.parseDeviceID((String) ddvID.getValue());
              if (null != deviceIDValues) {
                PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
                // An entry whose Fb4 or PG is -1 is treated as belonging to no array group, so
                // nothing is returned.
                if (null != entry && -1 != entry.getFb4() && -1 != entry.getPg()) {
                  // isObjectPath is passed on to the lookup. The found group then becomes either a
                  // path or a full instance below.
                  ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), Integer.valueOf(entry.getFb4()), Integer.valueOf(entry.getPg()), isObjectPath);
                  if (null != cag) {
                    if (isObjectPath)
                      iter.add(getReference1Instrumentation().generateObjectPath(qualObjectName, cag));
                    else
                      iter.add(getReference1Instrumentation().generateInstance(qualObjectName, false, includeClassOrigin, propertyList, cag));
                  }
                }
              }
            }
          }
        }
      }
      // Reached on every non-exception path, including the cases that matched nothing.
      if (null != iter)
        iter.done();
    } catch (WBEMException we) {
      // The iterator gets the exception and is closed before the rethrow, so its consumer sees the
      // failure as well as the caller.
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    } catch (Throwable th) {
      // Any other throwable is wrapped as CIM_ERR_FAILED with the original kept as the cause.
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
    if (null != iter)
      iter.done();
  }

  /**
   * Lists every association pair on every known device. Each entry with valid Fb4 and PG whose
   * ChassisArrayGroup exists gives one pair. Unlike the other methods, failures are not rethrown:
   * they are stored in the iterator and the iterator is closed.
   */
  @Override
  public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
      boolean localOnly, boolean includeClassOrigin, String propertyList[],
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath,
      Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
          throws WBEMException {
    Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
    try {
      for (RMIObjectMapping device : devices) {
        CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
        PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
        LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
        callback = null;
        PDEVInfoEntry pdev;
        while (null != (pdev = pdevs.poll())) {
          final int fb4 = pdev.getFb4();
          final int pg = pdev.getPg();
          if (-1 != fb4 && -1 != pg) {
            // true is passed whatever isObjectPath says, since only the group's path is used to
            // build the reference.
            ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), Integer.valueOf(fb4), Integer.valueOf(pg), true);
            if (null != cag) {
              // Both endpoint paths are derived from op and then combined into the association
              // path or instance.
              CIMObjectPath opDDView = getReference2Instrumentation().generateObjectPath(op, pdev);
              CIMObjectPath opArrayGroup = getReference1Instrumentation().generateObjectPath(op, cag);
              if (isObjectPath)
                iter.add(generateObjectPath(op, opArrayGroup, opDDView));
              else
                iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, opArrayGroup, opDDView));
            }
          }
        }
      }
    } catch (WBEMException we) {
      iter.setException(we);
      iter.close();
    } catch (Throwable th) {
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception during enum operation: " + th, null, th);
      iter.setException(we);
      iter.close();
    } finally {
      // done is called only while the iterator is still open, so the close on an error path is not
      // followed by a done.
      if (iter != null && !iter.isClosed())
        iter.done();
    }
  }

  /**
   * Declares three extra association properties, each a non-key with the shared zero constant of
   * its CIM type. Nothing in this class sets them from device data.
   */
  @Override
  public CIMProperty<?>[] getAdditionalProperties() {
    CIMProperty<?> ret[] = {
        new CIMProperty("BOStartingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
        new CIMProperty("BOEndingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
        new CIMProperty("BOOrderIndex", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false)
    };
    return ret;
  }

  /**
   * Confirms that the path's two references form a real pair and builds the instance from them.
   * Both reference keys and all four inner keys must be present. Both system names must agree with
   * the device's storage system name. The group's DeviceID must yield valid Fb4 and PG, and the
   * view's DDDeviceID must find an entry with those same values. Any failed check ends in
   * CIM_ERR_NOT_FOUND.
   */
  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
          throws WBEMException {
    try {
      String agPropName = getReference1PropertyName();
      // The Antecedent and Dependent keys hold object path values, cast directly.
      CIMObjectPath opAG = op.getKey(agPropName) != null ? (CIMObjectPath) op.getKey(agPropName).getValue() : null;
      String ddvPropName = getReference2PropertyName();
      CIMObjectPath opDDView = op.getKey(ddvPropName) != null ? (CIMObjectPath) op.getKey(ddvPropName).getValue() : null;
      if (null != opAG && null != opDDView) {
        // The device is resolved from the group reference. Its storage system name is then the
        // value both references must match.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opAG, "SystemName");
        String ddvDeviceID = opDDView.getKey("DDDeviceID") != null ? (String) opDDView.getKey("DDDeviceID").getValue() : null;
        String ddvSystemName = opDDView.getKey("DDSystemName") != null && opDDView.getKey("DDSystemName").getValue() != null
            ? (String) opDDView.getKey("DDSystemName").getValue() : null;
        String agDeviceID = null != opAG.getKey("DeviceID") ? (String) opAG.getKey("DeviceID").getValue() : null;
        String agSystemName = null != opAG.getKey("SystemName") ? (String) opAG.getKey("SystemName").getValue() : null;
        if (null != ddvDeviceID && null != agDeviceID && null != ddvSystemName && null != agSystemName) {
          // For example, if both references name one system but the device resolved from that name
          // reports another, the pair is rejected as not found.
          if (agSystemName.equals(ddvSystemName) && ddvSystemName.equals(device.getStorageSystemName())) {
            Integer[] fbpg = ProviderLibs.getFBPGFromDeviceID(agDeviceID);
            final int fb4 = fbpg[0];
            final int pg = fbpg[1];
            if (-1 != fb4 && -1 != pg) {
              final int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(ddvDeviceID);
              if (null != deviceIDValues) {
                PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
                // With group Fb4 1 and PG 2, the pair is valid only if the view's entry also has
                // Fb4 1 and PG 2. A null entry, meaning the drive is unknown, also fails.
                if (null != entry && fb4 == entry.getFb4() && pg == entry.getPg()) {
                  return generateInstance(op, localOnly, includeClassOrigin, propertyList, opAG, opDDView);
                }
              }
            }
          }
        }
      }
    } catch (WBEMException we) {
      throw we;
    } catch (Throwable th) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
    // Reached whenever any check above fails, including absent keys and an unparsable ID.
    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
  }

  /**
   * Returns association instances or paths rather than far-end objects. It uses the same two
   * branches as assocEnumerate but checks only role. The given endpoint's own instance path
   * becomes one reference and the computed partner becomes the other.
   */
  @Override
  public void refEnumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath assocName, CIMObjectPath qualObjectName,
      String role, boolean includeClassOrigin, String propertyList[],
      String filterQueryLanguage, String filterQuery, boolean continueOnError,
      boolean isObjectPath) throws WBEMException {
    try {
      if (null != assocName
          && "HITACHI_ArrayGroupDiskDriveView".equalsIgnoreCase(assocName.getObjectName())) {
        if (qualObjectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && //array group
          (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
          CIMInstance instArrayGroup = null;
          try {
            // As in assocEnumerate, a not-found group gives an empty result while other errors
            // propagate.
            instArrayGroup = getReference1Instrumentation().getInstance(qualObjectName, false, false, new String[0]);
          } catch (WBEMException e) {
            if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND)
              throw e;
          }
          if (null != instArrayGroup) {
            // Here the device comes from the SystemName key of the given path, not from the
            // fetched instance's path.
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(qualObjectName, "SystemName");
            final String cpvDeviceID = qualObjectName.getKey("DeviceID") != null ? (String) qualObjectName.getKey("DeviceID").getValue() : null;
            if (null != cpvDeviceID) {
              Integer[] fbpg = ProviderLibs.getFBPGFromDeviceID(cpvDeviceID);
              final int fb4 = fbpg[0];
              final int pg = fbpg[1];
              if (-1 != fb4 && -1 != pg) {
                CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
                PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
                LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
                callback = null;
                // The list is walked without draining it. Each entry matching Fb4 and PG becomes
                // one association built from the group's instance path and the generated view
                // path.
                for (PDEVInfoEntry pdev : pdevs) {
                  if (fb4 == pdev.getFb4() && pg == pdev.getPg()) {
                    CIMObjectPath opDDView = getReference2Instrumentation().generateObjectPath(qualObjectName, pdev);
                    if (isObjectPath)
                      iter.add(generateObjectPath(qualObjectName, instArrayGroup.getObjectPath(), opDDView));
                    else
                      iter.add(generateInstance(qualObjectName, false, includeClassOrigin, propertyList, instArrayGroup.getObjectPath(), opDDView));
                  }
                }
              }
            }
          }
        } else if (qualObjectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&// disk drive view
            (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
          if (getReference2Instrumentation().instanceExists(qualObjectName)) {
            CIMInstance instDDView = null;
            try {
              // The view instance is fetched so that its own path can serve as the Dependent
              // reference. A not-found error leaves it null, and nothing is returned.
              instDDView = getReference2Instrumentation().getInstance(qualObjectName, false, false, new String[0]);
            } catch (WBEMException e) {
              if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND)
                throw e;
            }
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(qualObjectName, "DDSystemName");
            final CIMProperty<?> ddvID = qualObjectName.getKey("DDDeviceID");
            if (null != instDDView && null != ddvID) {
              final int[] deviceIDValues = PDEVInfoEntry.parseDeviceID((String) ddvID.getValue());
              if (null != deviceIDValues) {
                PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
                if (null != entry && -1 != entry.getFb4() && -1 != entry.getPg()) {
                  // The entry's Fb4 and PG select the one array group. Its generated path is
                  // paired with the view's instance path.
                  ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), Integer.valueOf(entry.getFb4()), Integer.valueOf(entry.getPg()), isObjectPath);
                  if (null != cag) {
                    CIMObjectPath opArrayGroup = getReference1Instrumentation().generateObjectPath(qualObjectName, cag);
                    if (isObjectPath)
                      iter.add(generateObjectPath(qualObjectName, opArrayGroup, instDDView.getObjectPath()));
                    else
                      iter.add(generateInstance(qualObjectName, false, includeClassOrigin, propertyList, opArrayGroup, instDDView.getObjectPath()));
                  }
                }
              }
            }
          }
        }
      }
      // Marks the iterator complete once the chosen branch has added its results, even when none
      // matched.
      if (null != iter)
        iter.done();
    } catch (WBEMException we) {
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    } catch (Throwable th) {
      // Non-WBEM failures become CIM_ERR_FAILED with the cause kept. The iterator is closed with
      // it before the rethrow, just as in assocEnumerate.
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
  }
}
