/*
 * Serves the association between storage pools and disk drives by matching each drive's PDEV entry
 * against a pool's Fb4 and PG. From a pool, the pool's InstanceID is parsed into Fb4 and PG, and
 * the device's PDEV entries are filtered by them. From a disk drive, its DeviceID locates one PDEV
 * entry, whose Fb4 and PG locate one ChassisArrayGroup that stands for the pool. assocEnumerate
 * returns the far endpoints, while refEnumerate and enumerate return association paths or
 * instances built from a pool path and a disk drive path; getInstance accepts a given pair only if
 * the same match holds. Results go into a CustomCloseableIterator: on failure the exception is
 * stored in it and it is closed, and assocEnumerate and refEnumerate also rethrow, while enumerate
 * only records the error.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * {@link BaseAssocInstrumentation} implementation to support "HITACHI_StoragePoolDiskDrive" association class.<br/>
 * Relates {@link com.elbelio.smi.instrumentation.StoragePoolInstrumentation} (Dependent) to
 * {@link com.elbelio.smi.instrumentation.DiskDriveInstrumentation} (Antecedent): a concrete pool is an array
 * group, and an instance exists for any pool/disk drive combination that specifies the same Fb4 and PG.
 */
public class StoragePoolDiskDriveInstrumentation extends BaseAssocInstrumentation {
  /**
   * Reference 1 is the pool, in the Dependent role, and reference 2 the disk drive, in the
   * Antecedent role.
   */
  protected StoragePoolDiskDriveInstrumentation() {
    super("HITACHI_StoragePoolDiskDrive", "HITACHI_StoragePool", "Dependent",
        BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),
        "HITACHI_DiskDrive", "Antecedent",
        BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.DiskDriveInstrumentation"));
  }


  /**
   * Returns the endpoint on the other side from qualObjectName: disk drives for a pool, or the
   * single pool for a disk drive. Only the pool and disk drive classes are handled; any other
   * class, or a role or resultRole that does not fit the class, leaves the result empty.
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
      // An absent or different association name adds nothing, but the iterator is still marked
      // done, so the caller sees an empty result rather than an error.
      if (null != assocName
          && "HITACHI_StoragePoolDiskDrive".equalsIgnoreCase(assocName.getObjectName())) {
        // role must name the side of qualObjectName (the pool as Dependent) and resultRole the
        // side returned (the disk drive as Antecedent); a null value for either accepts any role.
        if (qualObjectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && // storage pool
          (null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
            (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
          CIMInstance instPool = null;
          try {
            // getInstance both confirms that the pool exists and yields its object path, whose
            // keys are read below instead of those of the caller's path.
            instPool = getReference1Instrumentation().getInstance(qualObjectName, false, false, new String[0]);
          } catch (WBEMException e) {
            // Only CIM_ERR_NOT_FOUND is swallowed, so an unknown pool gives an empty
            // result. Any other failure propagates and closes the iterator.
            if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND)
              throw e;
          }
          if (null != instPool) {
            CIMObjectPath opPool = instPool.getObjectPath();
            // The managed device is resolved from the pool's InstanceID key, and that same
            // InstanceID is then parsed for Fb4 and PG.
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opPool, "InstanceID");
            final String cpvDeviceID = opPool.getKey("InstanceID") != null ? (String) opPool.getKey("InstanceID").getValue() : null;
            if (null != cpvDeviceID) {
              // fbpg[0] is Fb4 and fbpg[1] is PG; unboxing a null element would throw
              // NullPointerException, which the outer catch reports as CIM_ERR_FAILED.
              Integer[] fbpg = ProviderLibs.getFBPGFromDeviceID(cpvDeviceID);
              final int fb4 = fbpg[0];
              final int pg = fbpg[1];
              // A -1 in either slot means the DeviceID gave no usable Fb4 or PG, so no disk drive
              // is associated.
              if (-1 != fb4 && -1 != pg) {
                CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
                // This fetches the device's PDEV entries. The loop below keeps only those with the
                // pool's Fb4 and PG.
                PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
                LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
                callback = null;
                PDEVInfoEntry pdev;
                // poll removes each entry as it is read, so the list is empty once the loop ends.
                while (null != (pdev = pdevs.poll())) {
                  // Example: for a pool parsed to Fb4 1 and PG 3, a drive entry with Fb4 1 and PG
                  // 3 is returned, while one with Fb4 1 and PG 4 is skipped.
                  if (fb4 == pdev.getFb4() && pg == pdev.getPg()) {
                    // isObjectPath chooses between a disk drive path and a full disk drive
                    // instance.
                    if (isObjectPath)
                      iter.add(getReference2Instrumentation().generateObjectPath(qualObjectName, pdev));
                    else
                      iter.add(getReference2Instrumentation().generateInstance(qualObjectName, false, includeClassOrigin, propertyList, pdev));
                  }
                }
              }
            }
          }
        } else if (qualObjectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && // disk drive
            (null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
              (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
          // Paths to disk drives that no longer exist yield no result instead of an error.
          if (getReference2Instrumentation().instanceExists(qualObjectName)) {
            // On this side the device comes from the disk drive path's SystemName key, not from an
            // InstanceID as on the pool side.
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(qualObjectName, "SystemName");
            final CIMProperty<?> ddID = qualObjectName.getKey("DeviceID");
            if (null != ddID) {
              // parseDeviceID gives the two values that PDEVInfoEntry.find takes; a DeviceID it
              // cannot parse returns null and yields no pool.
              final int[] deviceIDValues = PDEVInfoEntry.parseDeviceID((String) ddID.getValue());
              if (null != deviceIDValues) {
                PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
                // A drive entry with -1 as its Fb4 or PG is in no array group, so no pool is
                // looked up for it.
                if (null != entry && -1 != entry.getFb4() && -1 != entry.getPg()) {
                  // A drive entry carries one Fb4/PG pair, so at most one pool is returned
                  // for a disk drive.
                  ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), Integer.valueOf(entry.getFb4()), Integer.valueOf(entry.getPg()), isObjectPath);
                  // A null ChassisArrayGroup means no array group matches the drive's Fb4 and PG,
                  // and the result stays empty.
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
      // Reached on every normal path, including those that add nothing, so an empty result still
      // ends normally.
      if (null != iter)
        iter.done();
    } catch (WBEMException we) {
      // The exception is stored before the iterator is closed, so the consumer reading from it can
      // see why the result ended; it is also rethrown to the caller.
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    } catch (Throwable th) {
      // Any other throwable, such as a ClassCastException from a key of an unexpected type, is
      // wrapped as CIM_ERR_FAILED with the original kept as the cause.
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
   * Lists every pool and disk drive pair across all managed devices by walking each drive's PDEV
   * entry and finding its array group. The filter arguments, expectedValues and refInfo are not
   * consulted, so the full set of pairs is produced whatever they hold. Errors are recorded in the
   * iterator and not rethrown.
   */
  @Override
  public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
      boolean localOnly, boolean includeClassOrigin, String propertyList[],
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath,
      Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
          throws WBEMException {
    // This is fetched before the try, so a failure here reaches the caller directly and leaves the
    // iterator untouched.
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
          // Drives without a valid Fb4/PG belong to no pool and are skipped.
          if (-1 != fb4 && -1 != pg) {
            // The array group found for the drive's Fb4 and PG is the pool the drive belongs to; a
            // drive whose pair matches no array group adds nothing.
            ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), Integer.valueOf(fb4), Integer.valueOf(pg), true);
            if (null != cag) {
              // Both endpoint paths are made here with op, and the pair is then passed with the
              // pool path first and the disk drive path second, the same order getInstance and
              // refEnumerate use.
              CIMObjectPath opDiskDrive = getReference2Instrumentation().generateObjectPath(op, pdev);
              CIMObjectPath opPool = getReference1Instrumentation().generateObjectPath(op, cag);
              if (isObjectPath)
                iter.add(generateObjectPath(op, opPool, opDiskDrive));
              else
                iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, opPool, opDiskDrive));
            }
          }
        }
      }
    } catch (WBEMException we) {
      // Here the exception is not rethrown: the caller learns of it only through the iterator.
      iter.setException(we);
      iter.close();
    } catch (Throwable th) {
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception during enum operation: " + th, null, th);
      iter.setException(we);
      iter.close();
    } finally {
      // A closed iterator, whether closed by the catches above or by its consumer, is not marked
      // done; otherwise done ends the result.
      if (iter != null && !iter.isClosed())
        iter.done();
    }
  }

  /**
   * Checks that the given association path names a real pair. The pool reference is read from the
   * reference 1 key and the disk drive reference from the reference 2 key, and both must resolve
   * on the same storage system with matching Fb4 and PG.
   */
  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
          throws WBEMException {
    try {
      String poolPropName = getReference1PropertyName();
      // The key values are cast to CIMObjectPath, so a key holding another type throws
      // ClassCastException, which is reported as CIM_ERR_FAILED below.
      CIMObjectPath opPoolRef = op.getKey(poolPropName) != null ? (CIMObjectPath) op.getKey(poolPropName).getValue() : null;
      String ddPropName = getReference2PropertyName();
      CIMObjectPath opDiskDrive = op.getKey(ddPropName) != null ? (CIMObjectPath) op.getKey(ddPropName).getValue() : null;
      if (null != opPoolRef && null != opDiskDrive) {
        // The device resolved from the pool reference decides the system name that both references
        // must share.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opPoolRef, "InstanceID");
        String ddDeviceID = opDiskDrive.getKey("DeviceID") != null ? (String) opDiskDrive.getKey("DeviceID").getValue() : null;
        // SystemName is also checked for a null value, because it is compared with equals()
        // below.
        String ddSystemName = opDiskDrive.getKey("SystemName") != null && opDiskDrive.getKey("SystemName").getValue() != null
            ? (String) opDiskDrive.getKey("SystemName").getValue() : null;
        String poolInstanceID = null != opPoolRef.getKey("InstanceID") ? (String) opPoolRef.getKey("InstanceID").getValue() : null;
        String poolSystemName = device.getStorageSystemName();
        if (null != ddDeviceID && null != poolInstanceID && null != ddSystemName && null != poolSystemName) {
          // The drive must be on the storage system resolved from the pool path. A pair that spans
          // systems is reported as not found.
          if (poolSystemName.equals(ddSystemName) && ddSystemName.equals(device.getStorageSystemName())) {
            // Fb4 and PG come from the pool InstanceID, and the drive entry is looked up on the
            // pool's device by the parsed DeviceID.
            Integer[] fbpg = ProviderLibs.getFBPGFromDeviceID(poolInstanceID);
            final int fb4 = fbpg[0];
            final int pg = fbpg[1];
            if (-1 != fb4 && -1 != pg) {
              final int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(ddDeviceID);
              if (null != deviceIDValues) {
                // find gives null for a drive that is not on the device, and the pair is then not
                // found. For example, a pool parsed to Fb4 1 and PG 3 with a drive entry showing
                // PG 4 also ends as not found.
                PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
                // The pair is real only when the drive entry's Fb4 and PG equal those parsed from
                // the pool InstanceID. This is the same rule the enumerations use to build
                // pairs.
                if (null != entry && fb4 == entry.getFb4() && pg == entry.getPg()) {
                  // The instance is built from the caller's path and the two references as given.
                  return generateInstance(op, localOnly, includeClassOrigin, propertyList, opPoolRef, opDiskDrive);
                }
              }
            }
          }
        }
      }
    } catch (WBEMException we) {
      // A WBEMException from the lookups, such as one raised while resolving the managed device,
      // passes through unchanged.
      throw we;
    } catch (Throwable th) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
    // Reached when a key is missing, the systems differ, a value fails to parse, or the Fb4 and PG
    // do not match.
    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
  }

  /**
   * Returns the association objects that reference qualObjectName, each made of a pool path and a
   * disk drive path, for either end. There is no resultRole here; only role is checked against the
   * side of qualObjectName.
   */
  @Override
  public void refEnumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath assocName, CIMObjectPath qualObjectName,
      String role, boolean includeClassOrigin, String propertyList[],
      String filterQueryLanguage, String filterQuery, boolean continueOnError,
      boolean isObjectPath) throws WBEMException {
    try {
      if (null != assocName
          && "HITACHI_StoragePoolDiskDrive".equalsIgnoreCase(assocName.getObjectName())) {
        if (qualObjectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && // storage pool
          (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
          CIMInstance instPool = null;
          try {
            // A pool that is not found gives an empty result, and other errors propagate.
            instPool = getReference1Instrumentation().getInstance(qualObjectName, false, false, new String[0]);
          } catch (WBEMException e) {
            if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND)
              throw e;
          }
          if (null != instPool) {
            // The device and InstanceID are read from the caller's path, while each returned pair
            // carries the pool path obtained from getInstance.
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(qualObjectName, "InstanceID");
            final String cpvDeviceID = qualObjectName.getKey("InstanceID") != null ? (String) qualObjectName.getKey("InstanceID").getValue() : null;
            if (null != cpvDeviceID) {
              Integer[] fbpg = ProviderLibs.getFBPGFromDeviceID(cpvDeviceID);
              final int fb4 = fbpg[0];
              final int pg = fbpg[1];
              if (-1 != fb4 && -1 != pg) {
                CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
                PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
                LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
                callback = null;
                // Each matching drive yields one pair; drives of other array groups on the same
                // device are skipped.
                for (PDEVInfoEntry pdev : pdevs) {
                  if (fb4 == pdev.getFb4() && pg == pdev.getPg()) {
                    CIMObjectPath opDiskDrive = getReference2Instrumentation().generateObjectPath(qualObjectName, pdev);
                    if (isObjectPath)
                      iter.add(generateObjectPath(qualObjectName, instPool.getObjectPath(), opDiskDrive));
                    else
                      iter.add(generateInstance(qualObjectName, false, includeClassOrigin, propertyList, instPool.getObjectPath(), opDiskDrive));
                  }
                }
              }
            }
          }
        } else if (qualObjectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&// disk drive
            (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
          // The disk drive must exist before its keys are parsed. A NOT_FOUND from the following
          // getInstance is then ignored like the other lookups.
          if (getReference2Instrumentation().instanceExists(qualObjectName)) {
            CIMInstance instDiskDrive = null;
            try {
              // instDiskDrive supplies the disk drive reference of the pair built below.
              instDiskDrive = getReference2Instrumentation().getInstance(qualObjectName, false, false, new String[0]);
            } catch (WBEMException e) {
              if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND)
                throw e;
            }
            // As in assocEnumerate, the device is resolved by SystemName and the pool is found
            // from the drive entry's Fb4 and PG, so at most one pair is added.
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(qualObjectName, "SystemName");
            final CIMProperty<?> ddID = qualObjectName.getKey("DeviceID");
            if (null != ddID) {
              final int[] deviceIDValues = PDEVInfoEntry.parseDeviceID((String) ddID.getValue());
              if (null != deviceIDValues) {
                PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
                if (null != entry && -1 != entry.getFb4() && -1 != entry.getPg()) {
                  ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), Integer.valueOf(entry.getFb4()), Integer.valueOf(entry.getPg()), isObjectPath);
                  if (null != cag) {
                    // The pool path is generated from the found array group rather than read from
                    // an existing pool path.
                    CIMObjectPath opPool = getReference1Instrumentation().generateObjectPath(qualObjectName, cag);
                    if (isObjectPath)
                      iter.add(generateObjectPath(qualObjectName, opPool, instDiskDrive.getObjectPath()));
                    else
                      iter.add(generateInstance(qualObjectName, false, includeClassOrigin, propertyList, opPool, instDiskDrive.getObjectPath()));
                  }
                }
              }
            }
          }
        }
      }
      // The iterator is marked done on every normal path, empty results included.
      if (null != iter)
        iter.done();
    } catch (WBEMException we) {
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    } catch (Throwable th) {
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
  }
}
