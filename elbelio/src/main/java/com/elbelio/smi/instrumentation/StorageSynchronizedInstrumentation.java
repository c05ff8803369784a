/*
 * Serves a CIM association between two storage volumes: one volume is the SystemElement, the
 * source of a pair, and the other is the SyncedElement, its target, with pairs read from PairInfo
 * by device number. enumerate walks every managed device and sends each device number through a
 * CallbackHandler into its own iterator, then merges those iterators. assocEnumerate and
 * refEnumerate start from one volume path and follow its pairs forward to targets or back to the
 * source, while getInstance resolves both references and looks up the one pair between them.
 * generateInstance turns a pair status into the copy and sync properties through the static
 * mapping methods, and processIndicationFilter switches polling of indications on or off for three
 * exact queries.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PairInfo;
import com.elbelio.smi.common.PollingIndicationManager;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.TargetVolumeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Association instrumentation whose two references are both volumes: reference 1 is the source
 * (SystemElement) and reference 2 the target (SyncedElement), as the constructor sets them up.
 */
public class StorageSynchronizedInstrumentation extends BaseAssocInstrumentation {

   /**
    * Created on the first processIndicationFilter call and reused by later calls; null until then.
    */
   private PollingIndicationManager mPollingIndicationManager;
   
   /**
    * Callback that adds the synchronized pairs of each enumerated source device.
    * @param <E> the device number type handed to the callback
    */
   private class CallbackHandler <E extends DeviceNumber> extends
   IteratorCallbackIMPL<E> implements Serializable {
      /**
       * Needed because the handler is declared Serializable.
       */
      private static final long serialVersionUID = 1L;

      /**
       * Hands the target iterator and the request settings to the base class; returnItem later
       * reads them back as mIter, mIsObjectPath, mOP, mLocalOnly, mIncludeClassOrigin and
       * mPropertyList.
       */
      protected CallbackHandler(CustomCloseableIterator<?> iter,
            boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin, String[] propertyList) {
         super(iter, isObjectPath, refInfo, op, localOnly,
               includeClassOrigin, propertyList);
      }

      /**
       * Called for each device number that DeviceNumber.getDNs produces for one device; returns
       * false once the target iterator is closed, and true otherwise, including when an error was
       * recorded on the iterator while it stayed open.
       */
      public boolean returnItem(E item) {
         boolean ret = true;
         if( !mIter.isClosed() ) {
            try {
               DeviceNumber sourceDN = (DeviceNumber)item;
               CIMObjectPath opSysElement = null;
               // Each entry in this list describes one target of the source device and yields
               // exactly one association entry.
               ArrayList<TargetVolumeInfo> targetInfoList = PairInfo.getTargetInfo(sourceDN);
               if( !targetInfoList.isEmpty() ) {
                  // Only include this source device if its targets are not empty.
                  opSysElement =  getReference1Instrumentation().generateObjectPath(mOP, sourceDN);
                  // Targets are resolved in the mapping found by the source's serial number, so
                  // each target is looked up on the same storage system as its source.
                  RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(sourceDN.getSerialNumber());
                  for( TargetVolumeInfo targetInfo : targetInfoList ) {
                     // The target path is built against mOP, the enumeration path, just as the
                     // source path above is.
                     DeviceNumber dn = DeviceNumber.find(targetInfo.getDNString(), mapping.getRMIObject());
                     CIMObjectPath opSyncedElement = getReference2Instrumentation().generateObjectPath(mOP, dn);
                     // The first argument is the base path, and the next two become the
                     // SystemElement and SyncedElement keys, in that order.
                     if( mIsObjectPath ) {
                        mIter.add(generateObjectPath(opSysElement, opSysElement, opSyncedElement));
                     } else {
                        // Status and kind are passed after the two paths, so generateInstance
                        // finds the status at o[2] and the kind at o[3].
                        short status = targetInfo.getStatus();
                        short kind = targetInfo.getKind();
                        mIter.add(generateInstance(opSysElement, mLocalOnly, mIncludeClassOrigin,
                           mPropertyList, opSysElement, opSyncedElement, status, kind));
                     }
                  }
               }
            } catch (WBEMException we) {
               // A WBEMException is recorded but the iterator is left open, so returnItem still
               // processes the device numbers that follow.
               mIter.setException(we);
            } catch (Throwable thrown) {
               // Any other failure is wrapped as CIM_ERR_FAILED and also closes the iterator, so
               // every later call returns false.
               WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
               mIter.setException(we);
               mIter.close();
            }
         } else {
            ret = false;
         }
         return ret;
      }
   };
   
   // Maps a pair status code to the CopyState value.
   private static UnsignedInteger16 getCopyState( int pairStatus ) {
      // Code 0 and any code not listed log a warning and leave the result null, which becomes a
      // CopyState property without a value. Example: codes 1, 16, 64 and 96 all give UINT16_THREE,
      // and 48, 72 and 104 give UINT16_SEVEN.
      UnsignedInteger16 ret = null;
      // The five mapping methods all log to this same named logger.
      final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
      switch (pairStatus) {
         case 0:
            logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping", new Object[]{pairStatus});
            // Not clear on what to do, for now just let return be null.
            break;
         case 1:
         case 16:
            ret = ProviderConstants.UINT16_THREE;
            break;
         case 32:
            ret = ProviderConstants.UINT16_FOUR;
            break;
         case 48:
            ret = ProviderConstants.UINT16_SEVEN;
            break;
         case 64:
            ret = ProviderConstants.UINT16_THREE;
            break;
         case 72:
            ret = ProviderConstants.UINT16_SEVEN;
            break;
         case 80:
            ret = ProviderConstants.UINT16_FIVE;
            break;
         case 96:
            ret = ProviderConstants.UINT16_THREE;
            break;
         case 104:
            ret = ProviderConstants.UINT16_SEVEN;
            break;
         default:
            logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState", new Object[]{pairStatus});
            break;
      }
      return ret;
   }
   
   // Maps a pair status code to the ProgressStatus value.
   private static UnsignedInteger16 getProgressStatus( int pairStatus ) {
      // Codes 0 and unlisted codes log a warning and return null. Codes 1 and 80 build new values
      // of 21 and 15, codes 32 and 48 share UINT16_TWO, and codes 96 and 104 share UINT16_TEN.
      UnsignedInteger16 ret = null;
      final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
      switch (pairStatus) {
         case 0:
            logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping", new Object[]{pairStatus});
            // Not clear on what to do, for now just let return be null.
            break;
         case 1:
            ret = new UnsignedInteger16(21);
            break;
         case 16:
            ret = ProviderConstants.UINT16_SIX;
            break;
         case 32:
         case 48:
            ret = ProviderConstants.UINT16_TWO;
            break;
         case 64:
            ret = ProviderConstants.UINT16_SEVEN;
            break;
         case 72:
            ret = ProviderConstants.UINT16_EIGHT;
            break;
         case 80:
            ret = new UnsignedInteger16(15);
            break;
         case 96:
         case 104:
            ret = ProviderConstants.UINT16_TEN;
            break;
         default:
            logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState", new Object[]{pairStatus});
            break;
      }
      return ret;
   }

   // Maps a pair status code to the RequestedCopyState value.
   private static UnsignedInteger16 getRequestedCopyState( int pairStatus ) {
      // Code 0 and unknown codes return null after a warning. Codes 1, 32, 48 and 80 give 15,
      // codes 16, 64 and 72 give UINT16_FOUR, and codes 96 and 104 give UINT16_SEVEN.
      UnsignedInteger16 ret = null;
      final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
      switch (pairStatus) {
         case 0:
            logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping", new Object[]{pairStatus});
            // Not clear on what to do, for now just let return be null.
            break;
         case 1:
            ret = new UnsignedInteger16(15);
            break;
         case 16:
            ret = ProviderConstants.UINT16_FOUR;
            break;
         case 32:
         case 48:
            ret = new UnsignedInteger16(15);
            break;
         case 64:
         case 72:
            ret = ProviderConstants.UINT16_FOUR;
            break;
         case 80:
            ret = new UnsignedInteger16(15);
            break;
         case 96:
         case 104:
            ret = ProviderConstants.UINT16_SEVEN;
            break;
         default:
            logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState", new Object[]{pairStatus});
            break;
      }
      return ret;
   }

   // Maps a pair status code to the SyncState value.
   private static UnsignedInteger16 getSyncState( int pairStatus ) {
      // Code 0 and unknown codes return null after a warning. Every listed code maps to its own
      // value except 48 and 104, which both build 13; code 1 builds 16.
      UnsignedInteger16 ret = null;
      final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
      switch (pairStatus) {
         case 0:
            logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping", new Object[]{pairStatus});
            // Not clear on what to do, for now just let return be null.
            break;
         case 1:
            ret = new UnsignedInteger16(16);
            break;
         case 16:
            ret = ProviderConstants.UINT16_THREE;
            break;
         case 32:
            ret = ProviderConstants.UINT16_SIX;
            break;
         case 48:
            ret = new UnsignedInteger16(13);
            break;
         case 64:
            ret = ProviderConstants.UINT16_FIVE;
            break;
         case 72:
            ret = ProviderConstants.UINT16_TEN;
            break;
         case 80:
            ret = ProviderConstants.UINT16_TWELVE;
            break;
         case 96:
            ret = ProviderConstants.UINT16_SEVEN;
            break;
         case 104:
            ret = new UnsignedInteger16(13);
            break;
         default:
            logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState", new Object[]{pairStatus});
            break;
      }
      return ret;
   }
   
   // Maps a pair status code to the SyncMaintained value.
   private static Boolean isSyncMaintained( int pairStatus ) {
      // Unlike the other mappers this one starts at FALSE, so code 0 and unknown codes still yield
      // false rather than null. Only codes 16, 32, 64, 72 and 96 give true.
      Boolean ret = Boolean.FALSE;
      final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
      switch (pairStatus) {
         case 0:
            logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping", new Object[]{pairStatus});
            break;
         case 1:
            ret = Boolean.FALSE;
            break;
         case 16:
         case 32:
            ret = Boolean.TRUE;
            break;
         case 48:
            ret = Boolean.FALSE;
            break;
         case 64:
         case 72:
            ret = Boolean.TRUE;
            break;
         case 80:
            ret = Boolean.FALSE;
            break;
         case 96:
            ret = Boolean.TRUE;
            break;
         case 104:
            ret = Boolean.FALSE;
            break;
         default:
            logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState", new Object[]{pairStatus});
            break;
      }
      return ret;
   }

   protected StorageSynchronizedInstrumentation() {
      // Both references use the volume class and an instrumentation instance looked up by the same
      // class name; the role names SystemElement and SyncedElement become the key names in
      // association paths and are what the role checks below compare against.
      super(
            "HITACHI_StorageSynchronized",
            "HITACHI_StorageVolume",
            "SystemElement",
            BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"),
            "HITACHI_StorageVolume",
            "SyncedElement",
            BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation")
      );
   }
   
   /**
    * Adds the volumes associated with the given volume through HITACHI_StorageSynchronized.
    */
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
      // The early return below still runs the finally block, so an association name that does not
      // match marks iter done with no entries.
      try {
         if( null == assocName ||
             !"HITACHI_StorageSynchronized".equalsIgnoreCase(assocName.getObjectName()) ) {
            return;
         }
         // First branch: the given volume acts as a source and its target volumes are returned. A
         // null role and a null resultRole match both branches, so a volume that is both a source
         // and a target yields both its targets and its source.
         if( objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume") &&
             (null == role || role.equalsIgnoreCase("SystemElement")) &&
             (null == resultRole || resultRole.equalsIgnoreCase("SyncedElement")) &&
             getReference1Instrumentation().instanceExists(objectName)
         ) {
            // The managed device comes from the path's SystemName key and the device number from
            // its DeviceID key; a missing key raises an exception that the Throwable catch turns
            // into CIM_ERR_FAILED.
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
            CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
            String deviceNum = (String) cpDeviceID.getValue();
            DeviceNumber dn = DeviceNumber.find(deviceNum, device.getRMIObject());
            // A device number that cannot be found on that device adds nothing.
            if( null != dn ) {
               ArrayList<TargetVolumeInfo> targetInfoList = PairInfo.getTargetInfo(dn);
               if( !targetInfoList.isEmpty() ) {
                  // Targets are resolved in the mapping found by the source's serial number, so
                  // they are looked up on the source's own system.
                  RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
                  for( TargetVolumeInfo targetInfo : targetInfoList ) {
                     DeviceNumber devNum = DeviceNumber.find(targetInfo.getDNString(), mapping.getRMIObject());
                     if( isObjectPath ) {
                        iter.add(getReference2Instrumentation().generateObjectPath(objectName, devNum));
                     } else {
                        // The target's localOnly is always passed as false, whatever the request
                        // asked for.
                        iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, devNum));
                     }
                  }
               }
            }
         } 
         // Second branch: the given volume acts as a target, and the single source named by
         // PairInfo.getSourceDeviceNumber is returned.
         if( objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume") &&
             (null == role || role.equalsIgnoreCase("SyncedElement")) &&
             (null == resultRole || resultRole.equalsIgnoreCase("SystemElement")) &&
             getReference2Instrumentation().instanceExists(objectName)
         ) {
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
            // The source is resolved in a mapping taken from the target's own SystemName, so the
            // source is sought on the same system as the target.
            RMIObjectMapping mapping = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
            CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");  
            String deviceNum = (String) cpDeviceID.getValue();  
            DeviceNumber targetDN = DeviceNumber.find(deviceNum, device.getRMIObject());
            if( null != targetDN ) {
               // A null result means the volume is not a target of any pair, and nothing is added.
               String sourceDNString = PairInfo.getSourceDeviceNumber(targetDN);
               if( null != sourceDNString ) {
                  DeviceNumber dn = DeviceNumber.find(sourceDNString, mapping.getRMIObject());
                  if( isObjectPath ) {
                     iter.add(getReference1Instrumentation().generateObjectPath(objectName, dn));
                  } else {
                     iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, dn));
                  }
               }
            }
         }
      } catch (WBEMException we) {
         // An error is recorded on iter and iter is closed before rethrowing, so the consumer sees
         // the failure and the finally block skips done().
         if( null != iter ) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      } catch (Throwable th) {
         WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
         if( null != iter ) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      } finally {
         // done() runs only while iter is still open, which covers both normal completion and the
         // early return.
         if( null != iter && !iter.isClosed() ) {
             iter.done();
         }
      }
   }
   
   public void enumerate (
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
         ReferenceInfo refInfo
   ) throws WBEMException {
      try {
         // An empty set of managed devices leaves iterList empty, so nothing is merged into iter.
         Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
         final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
         /* Create an iterator for each device*/
         for(RMIObjectMapping device : devices) {
            final CustomCloseableIterator<?> deviceIter;
            // The element type of each per-device iterator follows
            // ProviderLibs.isReturnIteratorForObjectPath with refInfo, while the callback decides
            // between paths and instances from isObjectPath alone.
            if( ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo) ) {
               deviceIter = new CustomCloseableIterator<CIMObjectPath>();
            } else {
               deviceIter = new CustomCloseableIterator<CIMInstance>();
            }
            iterList.add(deviceIter);
            final CallbackHandler<DeviceNumber> callback =
               new CallbackHandler<DeviceNumber>(deviceIter, isObjectPath,
                     refInfo, op, localOnly, includeClassOrigin, propertyList);
            // getDNs feeds each device number of this device to callback.returnItem. The fourth
            // argument is true unless an empty property list was given.
            DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, null == propertyList || propertyList.length > 0, null, true);
         }
         
         // Merges the per-device iterators into iter, using the same path or instance decision
         // that chose their element types.
         ProviderLibs.processMultipleIterators(iter, iterList,
               ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
      } catch (WBEMException we) {
         if( null != iter ) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      } catch (Throwable th) {
         WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
         if( null != iter ) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      } finally {
         if( null != iter && !iter.isClosed() ) {
             iter.done();
         }
      }
   }
   
   public CIMInstance generateInstance(CIMObjectPath objectName, boolean localOnly,
         boolean includeClassOrigin, String[] propertyList, Object... o)
         throws Exception {
      // o is expected to hold the SystemElement path, the SyncedElement path, a Short status and a
      // Short kind; kind is not read here. A missing or non-Short o[2] throws, which the calling
      // methods turn into a WBEMException.
      CIMInstance ret = null;
      // The association path is built from the same arguments, and its two reference keys are
      // reused as the first two properties, so the instance keys always match its path.
      CIMObjectPath opAssoc = generateObjectPath(objectName, o);
      short pairStatus = (Short)o[2];
      // Reference keys followed by the properties specific to this association
      CIMProperty<?>[] props = new CIMProperty<?>[] {
         opAssoc.getKey("SystemElement"),
         opAssoc.getKey("SyncedElement"),
         new CIMProperty<UnsignedInteger16>("CopyType", CIMDataType.UINT16_T, ProviderConstants.UINT16_THREE, false),
         new CIMProperty<Boolean>("SyncMaintained", CIMDataType.BOOLEAN_T, isSyncMaintained(pairStatus), false),
         new CIMProperty<UnsignedInteger16>("CopyState", CIMDataType.UINT16_T, getCopyState(pairStatus), false),
         new CIMProperty<UnsignedInteger16>("Mode", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
         new CIMProperty<UnsignedInteger16>("SyncType", CIMDataType.UINT16_T, ProviderConstants.UINT16_SIX, false),
         new CIMProperty<UnsignedInteger16>("RequestedCopyState", CIMDataType.UINT16_T, getRequestedCopyState(pairStatus), false),
         new CIMProperty<UnsignedInteger16>("SyncState", CIMDataType.UINT16_T, getSyncState(pairStatus), false),
         new CIMProperty<UnsignedInteger16>("ProgressStatus", CIMDataType.UINT16_T, getProgressStatus(pairStatus), false)
      };
      // filterProperties keeps only the properties named in propertyList; localOnly has no effect
      // in this method.
      ret = new CIMInstance(opAssoc, props).filterProperties(propertyList);

      return ret;
   }

   public CIMInstance getInstance(CIMObjectPath opObjectName, boolean localOnly,
         boolean includeClassOrigin, String[] propertyList) throws WBEMException {
      try {
         // A path without the reference key gives a null reference path, which is handed to the
         // lookup below.
         String pnSystemElement = getReference1PropertyName();
         CIMObjectPath opSystemElement =
            opObjectName.getKey(pnSystemElement) != null ?
            (CIMObjectPath)opObjectName.getKey(pnSystemElement).getValue() : null;
         CIMInstance instSystemElement = null;
         // A failed lookup of the source volume is swallowed, so control falls through to the
         // CIM_ERR_NOT_FOUND at the end.
         try {
            instSystemElement =
               getReference1Instrumentation().
               getInstance(opSystemElement, false, true, new String[0]);
         }
         catch (WBEMException we) {
            // NOP
         }
         if (null != instSystemElement) {
            String pnSyncedElement = getReference2PropertyName();
            CIMObjectPath opSyncedElement =
               opObjectName.getKey(pnSyncedElement) != null ?
               (CIMObjectPath)opObjectName.getKey(pnSyncedElement).getValue() : null;
            CIMInstance instSyncedElement = null;
            // A failed lookup of the target volume is swallowed in the same way.
            try {
               instSyncedElement =
                  getReference2Instrumentation().
                  getInstance(opSyncedElement, false, true, new String[0]);
            }
            catch (WBEMException we) {
               // NOP
            }
            if (null != instSyncedElement) {
               // The device is taken from the caller's SystemElement path before both paths are
               // replaced by the object paths of the instances just returned.
               RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opSystemElement, "SystemName");
               opSystemElement = instSystemElement.getObjectPath();
               opSyncedElement = instSyncedElement.getObjectPath();
               String dnStringSystemElement = null != opSystemElement.getKey("DeviceID") ?
                     (String)opSystemElement.getKey("DeviceID").getValue() : null;
               String dnStringSyncedElement = null != opSyncedElement.getKey("DeviceID") ?
                     (String)opSyncedElement.getKey("DeviceID").getValue() : null;
               if( null != dnStringSystemElement && null != dnStringSyncedElement ) {
                  // Both device numbers are resolved on the same device, the one named by the
                  // SystemElement path.
                  DeviceNumber dnSystemElement = DeviceNumber.find(dnStringSystemElement, device.getRMIObject());
                  DeviceNumber dnSyncedElement = DeviceNumber.find(dnStringSyncedElement, device.getRMIObject());
                  // Returns the entry for this exact pair, or null when the two volumes are not
                  // paired, which ends in CIM_ERR_NOT_FOUND.
                  TargetVolumeInfo targetInfo = PairInfo.getTargetInfo(dnSystemElement, dnSyncedElement);
                  if( null != targetInfo ) {
                     // The reference paths come from the fetched instances, not the request, and
                     // status and kind are placed at positions 2 and 3.
                     return generateInstance(opObjectName, localOnly, includeClassOrigin,
                           propertyList, instSystemElement.getObjectPath(),
                           instSyncedElement.getObjectPath(), targetInfo.getStatus(),
                           targetInfo.getKind());
                  }
               }
            }
         }
      } catch (WBEMException we) {
         throw we;
      } catch (Throwable th) {
         // Failures other than WBEMException are reported as CIM_ERR_FAILED with the original as
         // cause.
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      };
      // Reached when either volume is missing, a DeviceID key is absent, or no pair links the two
      // volumes.
      throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,opObjectName.toString());
   }
   
   public void processIndicationFilter(String query, boolean startListening) {
      // The manager is obtained through mHandle on the first call only.
      if( null == mPollingIndicationManager ) {
         mPollingIndicationManager = PollingIndicationManager.getInstance(mHandle);
      }
      // The path carries only the namespace and the association class name, with no keys, so
      // polling covers the whole class.
      CIMObjectPath op = new CIMObjectPath(null, null, null, ProviderLibs.getImplementationNamespace(), "HITACHI_StorageSynchronized", null);
      // Queries must match one of the three strings exactly, ignoring case; any other query
      // changes nothing. Each match sets the listener flag and passes startListening to the
      // manager for the matching operation.
      if("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageSynchronized".equalsIgnoreCase(query)) {
         setListen4InstAdd(startListening);
         mPollingIndicationManager.activate(op, PollingIndicationManager.Operation.InstCreation, startListening);
      } else if("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageSynchronized".equalsIgnoreCase(query)) {
         setListen4InstDel(startListening);
         mPollingIndicationManager.activate(op, PollingIndicationManager.Operation.InstDeletion, startListening);
      }else if("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageSynchronized AND SourceInstance.SyncState <> PreviousInstance.SyncState".equalsIgnoreCase(query)) {
         setListen4InstMod(startListening);
         mPollingIndicationManager.activate(op, PollingIndicationManager.Operation.InstModification, startListening);
      }
   }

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
      // As in assocEnumerate, the early return still runs the finally block, which marks iter done
      // with no entries.
      try {
         if( null == assocName ||
             !"HITACHI_StorageSynchronized".equalsIgnoreCase(assocName.getObjectName()) ) {
            return;
         }
         // As in assocEnumerate both checks run. When role is null the volume is checked as a
         // SystemElement and as a SyncedElement, so its outgoing and incoming pairs are returned.
         if( objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume") &&
             (null == role || role.equalsIgnoreCase("SystemElement")) &&
             getReference1Instrumentation().instanceExists(objectName)
         ) {
            // Device and device number come from the SystemName and DeviceID keys of the given
            // volume path.
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
            CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
            String deviceNum = (String) cpDeviceID.getValue();
            DeviceNumber sourceDN = DeviceNumber.find(deviceNum, device.getRMIObject());
            if( null != sourceDN ) {
               // Copy of the given path with all its components; it serves as both the base path
               // and the SystemElement reference.
               CIMObjectPath opSysElement = new CIMObjectPath(
                  objectName.getScheme(),
                  objectName.getHost(),
                  objectName.getPort(),
                  objectName.getNamespace(),
                  objectName.getObjectName(),
                  objectName.getKeys(),
                  objectName.getXmlSchemaName()
               );
               
               // No isEmpty check here: an empty list simply adds nothing, and the mapping is
               // still looked up by serial number.
               ArrayList<TargetVolumeInfo> targetInfoList = PairInfo.getTargetInfo(sourceDN);
               RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(sourceDN.getSerialNumber());
               for( TargetVolumeInfo targetInfo : targetInfoList ) {
                  DeviceNumber dn = DeviceNumber.find(targetInfo.getDNString(), mapping.getRMIObject());
                  // Each target path is built against the given volume path.
                  CIMObjectPath opSyncedElement = getReference2Instrumentation().generateObjectPath(objectName, dn);
                  if( isObjectPath ) {
                     iter.add(generateObjectPath(opSysElement, opSysElement, opSyncedElement));
                  } else {
                     // Every target entry produces an entry in this branch; status and kind are
                     // passed on as they are, with no -1 check.
                     short status = targetInfo.getStatus();
                     short kind = targetInfo.getKind();
                     iter.add(generateInstance(opSysElement, false, includeClassOrigin,
                        propertyList, opSysElement, opSyncedElement, status, kind));
                  }
               }
            }
         }
         if( objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume") &&
                    (null == role || role.equalsIgnoreCase("SyncedElement")) &&
                    getReference2Instrumentation().instanceExists(objectName) ) {
            CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");  
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
            // One cache serves both the target lookup and the source lookup, so source and target
            // are resolved on the same device.
            RMIObjectCache rmiObj = device.getRMIObject();
            String targetDNString = (String) cpDeviceID.getValue();  
            DeviceNumber targetDN = DeviceNumber.find(targetDNString, rmiObj);
            if( null != targetDN ) {
               // Null means the volume is not a target of any pair, so nothing is added.
               String sourceDNString = PairInfo.getSourceDeviceNumber(targetDN);
               if( null != sourceDNString ) {
                  DeviceNumber sourceDN = DeviceNumber.find(sourceDNString, rmiObj);
                  if( null != sourceDN ) {
                     // Copy of the given path, used as the SyncedElement reference.
                     CIMObjectPath opSyncedElement = new CIMObjectPath(
                        objectName.getScheme(),
                        objectName.getHost(),
                        objectName.getPort(),
                        objectName.getNamespace(),
                        objectName.getObjectName(),
                        objectName.getKeys(),
                        objectName.getXmlSchemaName()
                     );
                     CIMObjectPath opSysElement = getReference1Instrumentation().generateObjectPath(objectName, sourceDN);
                     // Looks up this exact pair to get its status and kind; a null result adds
                     // nothing.
                     TargetVolumeInfo targetInfo = PairInfo.getTargetInfo(sourceDN, targetDN);
                     if( null != targetInfo ) {
                        if( isObjectPath ) {
                           // Object paths are added whatever the status and kind are; only
                           // instances are subject to the -1 check.
                           iter.add(generateObjectPath(opSysElement, opSysElement, opSyncedElement));
                        } else {
                           short status = targetInfo.getStatus();
                           short kind = targetInfo.getKind();
                           // Skip pairs whose status or kind is -1
                           if( status != -1 && kind != -1 ) {
                              iter.add(generateInstance(opSysElement, false, includeClassOrigin, propertyList,
                                    opSysElement, opSyncedElement, status, kind));
                           }
                        }
                     }
                  }
               }
            }
         }
      } catch (WBEMException we) {
         // As in the other entry points, an error is recorded on iter and iter is closed before
         // rethrowing.
         if( null != iter ) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      } catch (Throwable th) {
         WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
         if( null != iter ) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      } finally {
         // done() runs only while iter is still open, so error paths leave it closed and
         // unfinished.
         if( null != iter && !iter.isClosed() ) {
             iter.done();
         }
      }
   }

}
