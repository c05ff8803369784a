/*
 * Serves a CIM association that links a disk product instance (GroupComponent) to a physical disk
 * instance (PartComponent), where both ends are built from the same PDEVInfoEntry record.
 * enumerate walks every managed device and lets a per-device CallbackIMPL turn each entry into an
 * association, collecting the results in temporary iterators that are then drained into the
 * caller's iterator. assocEnumerate and refEnumerate start from one endpoint path, parse its key
 * into an ID pair and a system name, and check that name against the device's storage system name.
 * They then look up the entry and return either the opposite endpoint or the association itself.
 * getInstance cross-checks both endpoint keys before rebuilding the association. The three
 * iterator-filling methods record any error on the iterator and close it before rethrowing, and
 * call done only when they succeed.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ProductPhysicalComponentDiskInstrumentation extends BaseAssocInstrumentation
{
   /**
    * Receives PDEVInfoEntry items pushed by PDEVInfoEntry.getPDEVInfoEntry and adds one
    * association path or instance per item to mIter.
    */
   public class CallbackIMPL<E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E>
   {
      public CallbackIMPL(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList, boolean includeClassOrigin, boolean localOnly)
      {
         // The arguments are reordered here: the superclass takes localOnly, includeClassOrigin
         // and propertyList in that order.
         super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
      }

      /**
       * Returns true when the item was added and false when it was skipped because the iterator
       * was already closed or the item failed.
       */
      public boolean returnItem(E item)
      {
         boolean ret = true;
         if (!mIter.isClosed()) {
            try {
               PDEVInfoEntry disk = item;
               // Both endpoint paths come from the same entry, so each generated association pairs
               // a disk product with its own physical disk.
               CIMObjectPath opDiskProduct = getReference1Instrumentation().generateObjectPath(mOP, disk);
               CIMObjectPath opPhysicalDisk = getReference2Instrumentation().generateObjectPath(mOP, disk);
               CIMInstance instAssoc = generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList,
                     opDiskProduct, opPhysicalDisk);

               if (mIsObjectPath) {
                  mIter.add(instAssoc.getObjectPath());
               } else {
                  // The property list is applied both inside generateInstance and again here on
                  // the finished instance.
                  mIter.add(instAssoc.filterProperties(mPropertyList));
               }
            } catch (Throwable thrown) {
               WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
               mIter.setException(we);
               mIter.close();
               ret = false;
            }
         } else {
            ret = false;
         }

         return ret;
      }

   }

   /**
    * Registers the association class name, then for each end its class, its role name, and the
    * instrumentation instance looked up by class name. Reference 1 is the disk product in the
    * GroupComponent role and reference 2 is the physical disk in the PartComponent role.
    */
   protected ProductPhysicalComponentDiskInstrumentation()
   {
      super(
            "HITACHI_ProductPhysicalComponentDisk",
            "HITACHI_DiskProduct", "GroupComponent",
            BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskProductInstrumentation"),
            "HITACHI_PhysicalDisk", "PartComponent",
            BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PhysicalDiskInstrumentation"));
   }

   /**
    * Returns the endpoint on the far side of objectName: the physical disk for a disk product, or
    * the disk product for a physical disk. At most one item is added.
    */
   public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
         String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList,
         String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
               throws WBEMException
   {
      try {
         // Any other association name adds nothing, and the iterator is still marked done below.
         if (null != assocName && "HITACHI_ProductPhysicalComponentDisk".equalsIgnoreCase(assocName.getObjectName())) {
            int[] deviceIDVals = null;
            String sysName = null;
            boolean returnDiskProduct = false;
            RMIObjectMapping device = null;
            // A null role or resultRole acts as a wildcard; a non-null value must name the
            // matching side, compared case-insensitively.
            if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                  && (null == role || role.equalsIgnoreCase("GroupComponent"))
                  && (null == resultRole || resultRole.equalsIgnoreCase("PartComponent"))) {
               // When the source instance does not exist, the values stay null and the validation
               // below adds nothing.
               if (getReference1Instrumentation().instanceExists(objectName)) {
                  // get the managed device the object belongs to
                  device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                        "Name");
                  CIMProperty<?> cpIDNum = objectName.getKey("IdentifyingNumber");
                  String cvIDNum = (null != cpIDNum) ? (String)cpIDNum.getValue() : null;
                  if (null != cvIDNum) {
                     // IdentifyingNumber is parsed into the two ints that are later passed to find
                     // as deviceIDVals[0] and deviceIDVals[1].
                     deviceIDVals = PDEVInfoEntry.parseDeviceID(cvIDNum);
                  }
                  sysName = (objectName.getKey("Name") != null) ?
                        (String)objectName.getKey("Name").getValue() : null;
               }
            } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                  && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
                  && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
               if (getReference2Instrumentation().instanceExists(objectName)) {
                  device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
                  CIMProperty<?> cpTag = objectName.getKey("Tag");
                  String cvTag = (null != cpTag) ? (String)cpTag.getValue() : null;
                  if (null != cvTag) {
                     String[] retSysName = new String[1];
                     // parseTag returns the ID pair and writes the system name into the
                     // one-element array, which serves as an out-parameter.
                     deviceIDVals = PDEVInfoEntry.parseTag(cvTag, retSysName);
                     sysName = retSysName[0];
                  }
                  // The source is a physical disk, so the disk product on reference 1 is the
                  // result.
                  returnDiskProduct = true;
               }
            }

            // validate the DeviceID info
            if (null != deviceIDVals && null != device && null != sysName
                  && sysName.equals(device.getStorageSystemName())) {
               // When no entry exists for the ID pair, find gives null and nothing is added.
               PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);

               if (infoEntry != null) {

                  if (returnDiskProduct) {
                     if (isObjectPath) {
                        iter.add(getReference1Instrumentation().generateObjectPath(objectName, infoEntry));
                     } else {
                        // The endpoint instance is always generated with localOnly false, whatever
                        // the caller asked.
                        iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin,
                              propertyList, infoEntry));
                     }
                  } else {
                     if (isObjectPath) {
                        iter.add(getReference2Instrumentation().generateObjectPath(objectName, infoEntry));
                     } else {
                        iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin,
                              propertyList, infoEntry));
                     }
                  }
               }

            }
         }
      } catch (WBEMException we) {
         // The iterator is closed with the exception first, so a consumer reading it sees the
         // failure as well as the caller.
         if (null != iter) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      } catch (Throwable th) {
         // Non-WBEM throwables are wrapped as CIM_ERR_FAILED, keeping the original as the cause.
         WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
         if (null != iter) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      }

      // Reached only when no exception was thrown, because both catch blocks rethrow.
      if (null != iter) {
         iter.done();
      }
   }

   /**
    * Lists every association on every managed device, one per PDEVInfoEntry. With two devices
    * holding 3 and 5 entries, the caller receives 8 items, device by device.
    */
   public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
         boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
         boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
               throws WBEMException
   {

      Collection<RMIObjectMapping> devs = RMIObjectMapping.getAllRMIObjectMappings();
      // Works on a copied list of the mappings, so the loop iterates that copy rather than the
      // returned collection.
      ArrayList<RMIObjectMapping> devices = new ArrayList<RMIObjectMapping>(devs);
      // One temporary iterator per device, kept in device order. The results are read only after
      // every device has been queried.
      List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
      try {
         for (RMIObjectMapping device : devices) {
            CustomCloseableIterator<?> t;
            if (isObjectPath) {
               t = new CustomCloseableIterator<CIMObjectPath>();
            } else {
               t = new CustomCloseableIterator<CIMInstance>();
            }
            iterList.add(t);
            CallbackIMPL<PDEVInfoEntry> callback = new CallbackIMPL<PDEVInfoEntry>(t, isObjectPath, refInfo, op,
                  propertyList, includeClassOrigin, localOnly);
            // The entries for this device are fed to the callback, which fills t.
            PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback);
         }
         for (CustomCloseableIterator<?> t : iterList) {
            // The cast matches the element type chosen when t was created, because both depend on
            // the same isObjectPath flag.
            while (t.hasNext()) {
               if (isObjectPath) {
                  iter.add((CIMObjectPath)t.next());
               } else {
                  iter.add((CIMInstance)t.next());
               }
            }
         }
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
      } finally {
         // The error paths have already closed iter, so done runs only when it is still open,
         // normally after a successful drain.
         if (null != iter && !iter.isClosed()) {
            iter.done();
         }
      }
   }

   /**
    * Rebuilds one association from a path carrying both reference keys. It succeeds only when both
    * ends describe the same disk entry on the device the disk product path resolves to.
    */
   public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
         String[] propertyList) throws WBEMException
   {
      try {
         String pnDiskProduct = getReference1PropertyName();
         // Each reference key's value is itself an object path.
         CIMObjectPath opDiskProduct = (op.getKey(pnDiskProduct) != null)
               ? (CIMObjectPath)op.getKey(pnDiskProduct).getValue() : null;
         String pnPhysicalDisk = getReference2PropertyName();
         CIMObjectPath opPhysicalDisk = (op.getKey(pnPhysicalDisk) != null)
               ? (CIMObjectPath)op.getKey(pnPhysicalDisk).getValue() : null;

         if (null != opDiskProduct && null != opPhysicalDisk) {
            // The device is resolved from the disk product's Name key, not from the physical
            // disk's Tag.
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opDiskProduct,
                  "Name");

            CIMProperty<?> cpDiskProductIDNum = opDiskProduct.getKey("IdentifyingNumber");
            int[] diskProductDeviceIDVals = null;
            if (null != cpDiskProductIDNum) {
               diskProductDeviceIDVals = PDEVInfoEntry.parseDeviceID((String)cpDiskProductIDNum.getValue());
            }

            CIMProperty<?> cpDiskProductVersion = opDiskProduct.getKey("Version");
            String cvDiskProductVersion = (cpDiskProductVersion != null)
                  ? (String)cpDiskProductVersion.getValue() : null;

            CIMProperty<?> cpDiskProductVendor = opDiskProduct.getKey("Vendor");
            String cvDiskProductVendor = (cpDiskProductVendor != null)
                  ? (String)cpDiskProductVendor.getValue() : null;

            CIMProperty<?> cpDiskProductName = opDiskProduct.getKey("Name");
            String cvDiskProductName = (null != cpDiskProductName)
                  ? (String)cpDiskProductName.getValue() : null;

            int[] physicalDiskDeviceVals = null;
            String cvPhysicalDiskSystemName = null;
            CIMProperty<?> cpPhysicalDiskTag = opPhysicalDisk.getKey("Tag");
            String tag = (null != cpPhysicalDiskTag) ? (String)cpPhysicalDiskTag.getValue() : null;
            if (null != tag) {
               String[] systemName = new String[1];
               physicalDiskDeviceVals = PDEVInfoEntry.parseTag(tag, systemName);
               cvPhysicalDiskSystemName = systemName[0];
            }

            // Example: a disk product with Name S1 whose IdentifyingNumber parses to {3, 7}
            // matches only a tag that also parses to {3, 7} with system S1, on a device whose
            // storage system name is S1. A tag giving {3, 8} falls through to NOT_FOUND.
            if (null != cvDiskProductName && null != cvPhysicalDiskSystemName && null != diskProductDeviceIDVals
                  && null != physicalDiskDeviceVals && cvDiskProductName.equals(cvPhysicalDiskSystemName)
                  && diskProductDeviceIDVals[0] == physicalDiskDeviceVals[0]
                  && diskProductDeviceIDVals[1] == physicalDiskDeviceVals[1]
                  && cvDiskProductName.equals(device.getStorageSystemName())) {
               // The product Version key must be exactly "0", and Vendor must equal the device's
               // vendor, compared case-sensitively.
               String expectedProductVersion = "0";
               String expectedVendor = device.getVendor();

               if (null != expectedVendor && expectedVendor.equals(cvDiskProductVendor)
                     && expectedProductVersion.equals(cvDiskProductVersion)) {
                  PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), diskProductDeviceIDVals[0],
                        diskProductDeviceIDVals[1]);

                  if (infoEntry != null) {
                     // The endpoint paths are regenerated from the entry, so the returned keys are
                     // the generated ones and not the caller's copies.
                     opDiskProduct = getReference1Instrumentation().generateObjectPath(op, infoEntry);
                     opPhysicalDisk = getReference2Instrumentation().generateObjectPath(op, infoEntry);
                     CIMInstance instAssoc = generateInstance(op, localOnly, includeClassOrigin, propertyList,
                           opDiskProduct, opPhysicalDisk);
                     return instAssoc.filterProperties(propertyList);
                  }
               }
            }
         }
      } catch (WBEMException we) {
         throw we;
      } catch (Throwable th) {
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      }
      // Reached when any key is missing, any check fails or no entry is found.
      throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
   }

   /**
    * Returns the association objects that reference objectName. Only role is checked here, since
    * references have no result role.
    */
   public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
         String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
         boolean continueOnError, boolean isObjectPath) throws WBEMException
   {
      try {
         if (null != assocName && "HITACHI_ProductPhysicalComponentDisk".equalsIgnoreCase(assocName.getObjectName())) {
            int[] deviceIDVals = null;
            String sysName = null;
            RMIObjectMapping device = null;
            if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                  && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
               if (getReference1Instrumentation().instanceExists(objectName)) {
                  // get the managed device the object belongs to
                  device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                        "Name");
                  CIMProperty<?> cpIDNum = objectName.getKey("IdentifyingNumber");
                  String cvIDNum = (null != cpIDNum) ? (String)cpIDNum.getValue() : null;
                  if (null != cvIDNum) {
                     deviceIDVals = PDEVInfoEntry.parseDeviceID(cvIDNum);
                  }
                  sysName = (objectName.getKey("Name") != null)
                        ? (String)objectName.getKey("Name").getValue() : null;
               }
            } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                  && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
               if (getReference2Instrumentation().instanceExists(objectName)) {
                  device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
                  CIMProperty<?> cpTag = objectName.getKey("Tag");
                  String cvTag = (null != cpTag) ? (String)cpTag.getValue() : null;
                  if (null != cvTag) {
                     String[] temp = new String[1];
                     deviceIDVals = PDEVInfoEntry.parseTag(cvTag, temp);
                     sysName = temp[0];
                  }
               }
            }

            // validate the DeviceID info
            if (null != deviceIDVals && null != device && null != sysName
                  && sysName.equals(device.getStorageSystemName())) {
               PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);

               if (infoEntry != null) {
                  CIMObjectPath opDiskProduct = getReference1Instrumentation().generateObjectPath(objectName,
                        infoEntry);
                  CIMObjectPath opPhysicalDisk = getReference2Instrumentation().generateObjectPath(objectName,
                        infoEntry);
                  // localOnly is always false here, whatever the caller requested.
                  CIMInstance instAssoc = generateInstance(objectName, false, includeClassOrigin, propertyList,
                        opDiskProduct, opPhysicalDisk);

                  if (isObjectPath) {
                     iter.add(instAssoc.getObjectPath());
                  } else {
                     iter.add(instAssoc.filterProperties(propertyList));
                  }

               }

            }
         }

         // done is called inside the try, so an exception thrown here is handled by the catch
         // blocks below.
         if (null != iter) {
            iter.done();
         }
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
