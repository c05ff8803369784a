/*
 * Serves a single capabilities instance per managed storage device and answers five extrinsic
 * methods about replication support. enumerate and getInstance look up devices through
 * ProviderLibs and pass each device's cached RMI object to generateObjectPath, which builds the
 * InstanceID key; generateInstance adds fixed capability properties to that key. invokeMethod
 * dispatches by method name to private handlers. Each handler checks its input arguments against
 * fixed expected values, writes fixed results into caller-supplied outArgs slots, and returns
 * UINT32_ZED on success or UINT32_FIVE on any failed check.
 */
package com.elbelio.smi.instrumentation;

import static com.elbelio.smi.common.ProviderConstants.UINT16_FIVE;
import static com.elbelio.smi.common.ProviderConstants.UINT16_FOUR;
import static com.elbelio.smi.common.ProviderConstants.UINT16_NINE;
import static com.elbelio.smi.common.ProviderConstants.UINT16_SEVEN;
import static com.elbelio.smi.common.ProviderConstants.UINT16_SIX;
import static com.elbelio.smi.common.ProviderConstants.UINT16_THREE;
import static com.elbelio.smi.common.ProviderConstants.UINT16_TWELVE;
import static com.elbelio.smi.common.ProviderConstants.UINT16_TWO;
import static com.elbelio.smi.common.ProviderConstants.UINT32_FIVE;
import static com.elbelio.smi.common.ProviderConstants.UINT32_ZED;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

public class ReplicationServiceCapabilitiesInstrumentation extends BaseInstrumentation {

  /**
   * Used only as the SupportedAsynchronousActions value in generateInstance;
   * SupportedSynchronousActions is given an empty array instead.
   */
  private static final UnsignedInteger16[] SYNC_ASYNC_ACTIONS = { UINT16_TWO, UINT16_FIVE };

  /**
   * The InstanceID is exactly the device's storage system name. getInstance depends on this when
   * it matches a regenerated ID against the requested key.
   */
  private String createInstanceID(RMIObjectCache rmiObj) throws Exception {
    StringBuilder ret = new StringBuilder(rmiObj.getSMISMappingContainer().getStorageSystemName());
    return ret.toString();
  }

  @Override
  public void enumerate (CustomCloseableIterator<?> iter,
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
      // Only devices whose InstanceID agrees with expectedValues are returned, so a filtered
      // enumeration can yield an empty list; in that case done() is still reached.
      List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);
      for (RMIObjectMapping device : devices) {
        // refInfo takes precedence over isObjectPath: reference walks always receive object paths,
        // even when isObjectPath is false.
        if (null != refInfo) {
          refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
        } else if ( isObjectPath ) {
          iter.add(generateObjectPath(op, device.getRMIObject()));
        } else {
          iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject()));
        }
      }
    } catch (WBEMException we) {
      // The iterator is handed the error and closed before rethrowing, so a consumer reading from
      // it sees the failure instead of waiting for done().
      if ( null != iter ) {
        iter.setException (we);
        iter.close ();
      }
      throw we;
    } catch (Throwable th) {
      // Any non-WBEM failure, including runtime errors from device lookup, is wrapped as
      // CIM_ERR_FAILED with the original kept as the cause.
      WBEMException we = new WBEMException (WBEMException.CIM_ERR_FAILED,
                                            th.toString (),
                                            null,
                                            th);
      if ( null != iter ) {
        iter.setException (we);
        iter.close ();
      }
      throw we;
    }
    // done() runs only after every device has been added without error; both catch paths leave by
    // throwing.
    if ( null != iter ) {
      iter.done ();
    }
  }

  private Object extrinsic_convertSyncTypeToReplicationType(CIMObjectPath op, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException {
    UnsignedInteger32 ret = null;
    UnsignedInteger16 localOrRemote = null;
    UnsignedInteger16 mode = null;
    UnsignedInteger16 syncType = null;
    // Argument names are matched case-sensitively here, unlike the method-name dispatch in
    // invokeMethod. If a name repeats, the last value wins. Each matched value is cast, so it must
    // be an UnsignedInteger16.
    for ( int x = 0; x < inArgs.length && ret == null; x++ ) {
      CIMArgument<?> arg = inArgs[x];
      String argName = arg.getName();
      if ( argName.equals("LocalOrRemote") ) localOrRemote = (UnsignedInteger16)arg.getValue();
      else if ( argName.equals("Mode") ) mode = (UnsignedInteger16)arg.getValue();
      if ( argName.equals("SyncType") ) syncType = (UnsignedInteger16)arg.getValue();
    }
    // The checks run in order LocalOrRemote, then Mode, then SyncType, and only the first failing
    // one is logged. For example, LocalOrRemote=2 with Mode=3 logs the Mode message and returns
    // UINT32_FIVE without examining SyncType.
    if ( localOrRemote != null && localOrRemote.intValue() == 2 ) {
      if ( mode != null && mode.intValue() == 2 ) {
        if ( syncType == null || syncType.intValue() != 7 ) {
          ret = UINT32_FIVE;
          mLogger.severe("SyncType has value " + syncType + " but this method requires a value of 7");
        }
      } else {
        ret = UINT32_FIVE;
        mLogger.severe("Mode has value " + mode + " but this method requires a value of 2");
      }
    } else {
      ret = UINT32_FIVE;
      mLogger.severe("LocalOrRemote has value " + localOrRemote + " but this method requires a value of 2");
    }
    // The only accepted input combination is LocalOrRemote=2, Mode=2, SyncType=7, and it always
    // maps to the single replication type UINT16_SIX. This is the reverse of
    // ConvertReplicationTypeToSyncType.
    if ( ret == null ) {
      CIMArgument<UnsignedInteger16> outVal = new CIMArgument("SupportedReplicationTypes", CIMDataType.UINT16_T, UINT16_SIX);
      // The caller must supply at least one out slot. Without one, the call fails even though the
      // inputs were valid.
      if ( outArgs != null && outArgs.length > 0 ) {
        outArgs[0] = outVal;
        ret = UINT32_ZED;
      } else {
        ret = UINT32_FIVE;
        mLogger.severe("invalid out arguments in ConvertSyncTypeToReplicationType, outArgs:\n" + Arrays.toString(outArgs));
      }
    }
    return ret;
  }

  private Object extrinsic_convetReplicationTypeToSyncType(CIMObjectPath op, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) {
    UnsignedInteger32 ret = null;
    UnsignedInteger16 replicationType = null;
    for ( int x = 0; x < inArgs.length && ret == null; x++ ) {
      CIMArgument<?> arg = inArgs[x];
      if ( arg.getName().equals("ReplicationType") ) {
        replicationType = (UnsignedInteger16)arg.getValue();
      }
    }
    // Only replication type 6 is accepted. A missing ReplicationType argument leaves the value
    // null and fails the same way.
    if ( replicationType == null || replicationType.intValue() != 6 ) {
      ret = UINT32_FIVE;
      mLogger.severe("ReplicationType has value " + replicationType + " but this method requires a value of 6");
    }
    if ( ret == null ) {
      // Three out slots are required because the result is split across SyncType, Mode and
      // LocalOrRemote.
      if ( outArgs == null || outArgs.length < 3 ) {
        ret = UINT32_FIVE;
        mLogger.severe("invalid out arguments in ConvertReplicationTypeToSyncType, outArgs:\n" + Arrays.toString(outArgs));
      } else {
        // Produces SyncType 7, Mode 2, LocalOrRemote 2, the same triple that
        // ConvertSyncTypeToReplicationType accepts, so converting 6 one way and back again returns
        // 6.
        outArgs[0] = new CIMArgument("SyncType", CIMDataType.UINT16_T, UINT16_SEVEN);
        outArgs[1] = new CIMArgument("Mode", CIMDataType.UINT16_T, UINT16_TWO);
        outArgs[2] = new CIMArgument("LocalOrRemote", CIMDataType.UINT16_T, UINT16_TWO);
        ret = UINT32_ZED;
      }
    }
    return ret;
  }

  private Object extrinsic_getSupportedCopyStates(CIMObjectPath op, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) {
    UnsignedInteger32 ret = null;
    UnsignedInteger16 replicationType = null;
    for ( int x = 0; x < inArgs.length && ret == null; x++ ) {
      CIMArgument<?> arg = inArgs[x];
      if ( arg.getName().equals("ReplicationType") ) {
        replicationType = (UnsignedInteger16)arg.getValue();
      }
    }
    // Accepts replication type 6, like the conversion methods, while GetSupportedFeatures and
    // GetSupportedOperations require 7.
    if ( replicationType == null || replicationType.intValue() != 6 ) {
      ret = UINT32_FIVE;
      mLogger.severe("ReplicationType has value " + replicationType + " but this method requires a value of 6");
    }
    if ( ret == null ) {
      // Two out slots are needed because the copy states and their accessibility flags are
      // returned as separate arrays.
      if ( outArgs == null || outArgs.length < 2 ) {
        ret = UINT32_FIVE;
        mLogger.severe("invalid out arguments in GetSupportedCopyStates, outArgs:\n" + Arrays.toString(outArgs));
      } else {
        // SupportedCopyStates and HostAccessible are parallel arrays of length four. Index i of
        // HostAccessible applies to copy state i, so only UINT16_FOUR is marked host-accessible.
        // Any edit must keep both arrays the same length and order.
        outArgs[0] = new CIMArgument("SupportedCopyStates", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { UINT16_TWO, UINT16_THREE, UINT16_FOUR, UINT16_FIVE });
        outArgs[1] = new CIMArgument("HostAccessible", CIMDataType.BOOLEAN_ARRAY_T, new Boolean[] { false, false, true, false });
        ret = UINT32_ZED;
      }
    }
    return ret;
  }

  private Object extrinsic_getSupportedFeatures(CIMObjectPath op, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) {
    UnsignedInteger32 ret = null;
    UnsignedInteger16 replicationType = null;
    for ( int x = 0; x < inArgs.length && ret == null; x++ ) {
      CIMArgument<?> arg = inArgs[x];
      if ( arg.getName().equals("ReplicationType") ) {
        replicationType = (UnsignedInteger16)arg.getValue();
      }
    }
    // Requires replication type 7, not 6; a caller passing 6 here gets UINT32_FIVE.
    if ( replicationType == null || replicationType.intValue() != 7 ) {
      ret = UINT32_FIVE;
      mLogger.severe("ReplicationType has value " + replicationType + " but this method requires a value of 7");
    }
    if ( ret == null ) {
      if ( outArgs == null || outArgs.length < 1 ) {
        ret = UINT32_FIVE;
        mLogger.severe("invalid out arguments in GetSupportedFeatures, outArgs:\n" + Arrays.toString(outArgs));
      } else {
        // Features is a two-element array, UINT16_NINE and UINT16_TWELVE, written into the first
        // out slot.
        outArgs[0] = new CIMArgument("Features", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { UINT16_NINE, UINT16_TWELVE });
        ret = UINT32_ZED;
      }
    }
    return ret;
  }

  private Object extrinsic_getSupportedOperations(CIMObjectPath op, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) {
    UnsignedInteger32 ret = null;
    UnsignedInteger16 replicationtype = null;
    for ( int x = 0; x < inArgs.length && ret == null; x++ ) {
      CIMArgument<?> arg = inArgs[x];
      if ( arg.getName().equals("ReplicationType") ) {
        replicationtype = (UnsignedInteger16)arg.getValue();
      }
    }
    // Same type-7 requirement and single-slot output as GetSupportedFeatures.
    if ( replicationtype == null || replicationtype.intValue() != 7 ) {
      ret = UINT32_FIVE;
      mLogger.severe("ReplicationType has value " + replicationtype + " but this method requires a value of 7");
    }
    if ( ret == null ) {
      if ( outArgs == null || outArgs.length < 1 ) {
        ret = UINT32_FIVE;
        mLogger.severe("invalid out arguments in GetSupportedOperations, outArgs:\n" + Arrays.toString(outArgs));
      } else {
        // The single supported operation, 19, is built inline rather than taken from
        // ProviderConstants.
        outArgs[0] = new CIMArgument("SupportedOperations", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { new UnsignedInteger16(19) });
        ret = UINT32_ZED;
      }
    }
    return ret;
  }

  @Override
  public CIMInstance generateInstance (final CIMObjectPath op,
                                       final boolean localOnly,
                                       final boolean includeClassOrigin,
                                       final String[] propList,
                                       final Object... o) throws Exception {
    // The key comes from generateObjectPath, so keys[0] is the InstanceID property, and the
    // instance shares that path.
    CIMObjectPath retOP = generateObjectPath(op, o);
    CIMProperty<?>[] keys = retOP.getKeys();
    // Produces the class name with its leading vendor prefix removed. That string is used for
    // ElementName, Caption and Description alike.
    String RepSrvcStr = "HITACHI_ReplicationServiceCapabilities".substring("HITACHI_".length());
    CIMProperty<?>[] props = {
      keys[0],
      new CIMProperty("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
      new CIMProperty("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, SYNC_ASYNC_ACTIONS, false),
      new CIMProperty("SupportedReplicationTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { UINT16_SIX }, false),
      new CIMProperty("SupportedStorageObjects", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { UINT16_TWO }, false),

      new CIMProperty("ElementName", CIMDataType.STRING_T, RepSrvcStr, false),
      new CIMProperty("Caption", CIMDataType.STRING_T, RepSrvcStr, false),
      new CIMProperty("Description", CIMDataType.STRING_T, RepSrvcStr, false),
    };
    // The property list is applied only after every property has been built, so all values are
    // computed regardless of which ones the caller asked for.
    return new CIMInstance(retOP, props).filterProperties(propList);
  }

  @Override
  public CIMObjectPath generateObjectPath (final CIMObjectPath op, final Object... o) throws Exception {
    // Checks that the varargs hold exactly the expected RMIObjectCache argument before o[0] is
    // cast.
    ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, o, "HITACHI_ReplicationServiceCapabilities");
    RMIObjectCache rmiObj = (RMIObjectCache)o[0];
    String instID = createInstanceID(rmiObj);
    CIMProperty<?>[] keys = {
      new CIMProperty("InstanceID", CIMDataType.STRING_T, instID, true),
    };
    // Keeps the caller's scheme, host, port, namespace and XML schema name, but replaces the class
    // name and keys with this class and the computed InstanceID.
    return new CIMObjectPath(op.getScheme(),
                             op.getHost(),
                             op.getPort(),
                             op.getNamespace(),
                             "HITACHI_ReplicationServiceCapabilities",
                             keys,
                             op.getXmlSchemaName());
  }

  @Override
  public CIMInstance getInstance (CIMObjectPath op,
                                  boolean localOnly,
                                  boolean includeClassOrigin,
                                  String[] propertyList)
      throws WBEMException {
    // The lookup runs outside the try block, so its exceptions reach the caller without being
    // wrapped.
    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
    try {
      // A null property list is passed so that the InstanceID can be read back from the full
      // instance; the caller's propertyList is not applied to the returned instance.
      CIMInstance ret = generateInstance(op, localOnly, includeClassOrigin, null, device.getRMIObject());
      String thisInstID = (String)ret.getPropertyValue("InstanceID");
      String otherInstID = (String)op.getKey("InstanceID").getValue();
      // make sure the generated instance actually matches the provided instance
      if ( thisInstID.equalsIgnoreCase(otherInstID) ) {
        return ret;
      } else {
        // A device was found but its storage-system-derived ID does not match the requested key,
        // so this reports not-found. The comparison ignores case.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
      }
    } catch (WBEMException we) {
      // Rethrown unchanged so that the NOT_FOUND above is not turned into CIM_ERR_FAILED by the
      // next catch.
      throw we;
    } catch (Throwable th) {
      throw new WBEMException (WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
  }

  public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException {
    Object oRet = null;
    // The argument check comes before name dispatch. A call with null or empty inArgs returns
    // UINT32_FIVE even for an unknown method name, rather than METHOD_NOT_FOUND.
    if (inArgs != null && inArgs.length != 0 ) {
      // Method names are matched case-insensitively, so "getsupportedfeatures" reaches the same
      // handler.
      if ( "ConvertSyncTypeToReplicationType".equalsIgnoreCase(methodName) ) {
        oRet = extrinsic_convertSyncTypeToReplicationType(op, inArgs, outArgs);
      } else if ( "ConvertReplicationTypeToSyncType".equalsIgnoreCase(methodName) ) {
        oRet = extrinsic_convetReplicationTypeToSyncType(op, inArgs, outArgs);
      } else if ( "GetSupportedCopyStates".equalsIgnoreCase(methodName) ) {
        oRet = extrinsic_getSupportedCopyStates(op, inArgs, outArgs);
      } else if ( "GetSupportedFeatures".equalsIgnoreCase(methodName) ) {
        oRet = extrinsic_getSupportedFeatures(op, inArgs, outArgs);
      } else if ( "GetSupportedOperations".equalsIgnoreCase(methodName) ) {
        oRet = extrinsic_getSupportedOperations(op, inArgs, outArgs);
      } else {
        // Raised only for unrecognised names that arrive with non-empty inArgs.
        throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
                                "HITACHI_ReplicationServiceCapabilities doesn't know the method: " + methodName);
      }
    } else {
      mLogger.log (Level.WARNING,"input arguments are null or empty");
      oRet = UINT32_FIVE;
    }
    return oRet;
  }

}
