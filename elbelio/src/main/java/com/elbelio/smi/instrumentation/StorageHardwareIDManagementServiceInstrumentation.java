/*
 * Serves HITACHI_StorageHardwareIDManagementService, one instance per managed storage system, and
 * implements its createStorageHardwareID and deleteStorageHardwareID methods. enumerate and
 * getInstance build a service path keyed by class names, the service name and the storage system
 * name, plus an instance of fixed status properties. invokeMethod dispatches on the method name to
 * two handlers. Each handler parses its arguments, checks the upper-cased WWN against
 * StorageHardwareIDInstrumentation's static bookkeeping, updates the unassigned list and the
 * client-setting association, and raises indications through mHandle when requested. Outcomes are
 * returned as UnsignedInteger32 codes; only unexpected errors are thrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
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

public class StorageHardwareIDManagementServiceInstrumentation extends BaseInstrumentation
{
  /**
   * Holds the class name minus its 8-character HITACHI_ prefix, which is
   * StorageHardwareIDManagementService. It is used as the Name key and as the Caption, Description
   * and ElementName values. getInstance requires the Name key to equal it exactly.
   */
  private final static String sServiceName =
      "HITACHI_StorageHardwareIDManagementService".substring("HITACHI_".length());
  
  /**
   * Shared instance obtained in the constructor. It builds hardware ID paths and instances and
   * reports whether creation or deletion indications are wanted.
   */
  private final StorageHardwareIDInstrumentation mStorageHardwareIDInstrumentation;

  // Method return values
  private static final int MRV_SUCCESS = 0;
  private static final int MRV_FAILED = 4;
  private static final int MRV_INVALID_PARAMETER = 5;
  /**
   * ID already created and instance not found share the value 4096, so a caller can tell them
   * apart only by which method it invoked. Invalid ID type is 4096 + 1 = 4097.
   */
  private static final int MRV_ID_ALREADY_CREATED = 4096;
  private static final int MRV_INSTANCE_NOT_FOUND = 4096;
  private static final int MRV_INVALID_IDTYPE = 4096 + 1;

  protected StorageHardwareIDManagementServiceInstrumentation()
  {
    // Looked up by fully qualified class name; the cast requires that name to resolve to a
    // StorageHardwareIDInstrumentation.
    mStorageHardwareIDInstrumentation =
      (StorageHardwareIDInstrumentation) BaseInstrumentation.getInstrumentationInstance(
          "com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation");
  }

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
      ReferenceInfo refInfo)
    throws WBEMException
  {
    // Loop across devices and generate instances
    List<RMIObjectMapping> devices =
      ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
    // Paths for references and path-only requests are built directly, and the full instance is
    // generated only when instances are requested. On failure the error is set on the iterator and
    // the iterator is closed before rethrowing.
    try
    {
      for (RMIObjectMapping device : devices)
      {
        if (null != refInfo)
          refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
        else if (isObjectPath)
          iter.add(generateObjectPath(op, device.getRMIObject()));
        else
          iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject()));
      }
    }
    catch (WBEMException we)
    {
      if (null != iter)
      {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
    catch (Throwable th)
    {
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if (null != iter)
      {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }

    // done runs only after every device was added without error.
    if (null != iter)
      iter.done();
  }

  private UnsignedInteger32 extrinsic_CreateStorageHardwareID(CIMObjectPath pOp,
      CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs) throws WBEMException
  {
    // The device comes from the SystemName key of the service path. It is looked up before the
    // try, so a lookup failure propagates as thrown instead of being wrapped below.
    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");

    // Retrieve the Method Parameters
    //
    try
    {
      String storageID = null;
      CIMObjectPath opSetting = null;

      // Arguments are checked in the order given. A null entry is skipped, an unsupported IDType
      // or any non-null OtherIDType returns 4097 at once, and an unrecognised name returns 5. A
      // bad argument can therefore end the call before StorageID is seen. A repeated StorageID or
      // Setting keeps the last value.
      for (CIMArgument<?> arg : pInArgs)
      {
        if (null == arg)
          continue;

        String argName = arg.getName();
        if ("ElementName".equalsIgnoreCase(argName)) 
        {
          // ignored
        }
        else if ("StorageID".equalsIgnoreCase(argName)) 
        {
          storageID = (String) arg.getValue();
        }
        else if ("IDType".equalsIgnoreCase(argName)) 
        {
          UnsignedInteger16 iDType = (UnsignedInteger16) arg.getValue();
          // A null IDType is accepted; only a value different from CPV_IDTYPE is rejected.
          if (null != iDType && !iDType.equals(StorageHardwareIDInstrumentation.CPV_IDTYPE))
          {
            mLogger.info("IDType value of " + iDType + " is not supported.  Only supported " +
                "type is " + StorageHardwareIDInstrumentation.CPV_IDTYPE + "\nReturning value of " +
                MRV_INVALID_IDTYPE + " (invalid ID Type) ");
            return new UnsignedInteger32(MRV_INVALID_IDTYPE);
          }
        }
        else if ("OtherIDType".equalsIgnoreCase(argName)) 
        {
          if (arg.getValue() != null)
          {
            mLogger.info("Non-null \"OtherIDType\" Parameter not supported.\n" +
                "Returning value of " + MRV_INVALID_IDTYPE + " (invalid ID Type) ");
            return new UnsignedInteger32(MRV_INVALID_IDTYPE);
          }
        }
        else if ("Setting".equalsIgnoreCase(argName)) 
        {
          opSetting = (CIMObjectPath) arg.getValue();
        }
        else
        {
          mLogger.info("Parameter " + argName + " is npt a valid " + "Parameter for method " +
              "createStorageHardwareID" + "\n" + "Returning value of " + MRV_INVALID_PARAMETER +
              " (invalid parameter) ");
          return new UnsignedInteger32(MRV_INVALID_PARAMETER);
        }
      }

      // StorageID is the only required argument; without it the method returns 5 and changes
      // nothing.
      if (null == storageID)
      {
        mLogger.info("Parameter StorageID is required for method " + "createStorageHardwareID" +
            "\n" + "Returning value of " + MRV_INVALID_PARAMETER + " (invalid parameter) ");
        return new UnsignedInteger32(MRV_INVALID_PARAMETER);
      }

      // Force the WWN to all UpperCase
      storageID = storageID.toUpperCase();

      // The duplicate check uses the upper-cased WWN, so abcd and ABCD count as the same ID.
      if (StorageHardwareIDInstrumentation.isWWNCreated(device, storageID))
      {
        mLogger.info("Cannot create a StorageHardwareID with StorageID value of " + storageID +
            "because one already exists" + "\n" + "Returning value of " + MRV_ID_ALREADY_CREATED +
            " (ID already created) ");
        return new UnsignedInteger32(MRV_ID_ALREADY_CREATED);
      }

      // generate op
      CIMObjectPath opStorageHardwareID =
        mStorageHardwareIDInstrumentation.generateObjectPath(
            pOp, device.getRMIObject(), storageID);

      // The client-setting association is recorded only when a Setting path is passed and that
      // path has an InstanceID key. Otherwise the hardware ID is created without the association.
      if (null != opSetting)
      {
        ElementStorageClientSettingDataStorageHardwareIDInstrumentation assocInst = 
          (ElementStorageClientSettingDataStorageHardwareIDInstrumentation)
          BaseInstrumentation.getInstrumentationInstance(
              "com.elbelio.smi.instrumentation.ElementStorageClientSettingDataStorageHardwareIDInstrumentation");
          CIMProperty<?> cvValue = opSetting.getKey("InstanceID");
          if (cvValue != null) {
            String clientSettingID = (String) cvValue.getValue();
            assocInst.addAssociatedHardwareID(device.getRMIObject(), storageID, clientSettingID);
          }
      }

      // pOutArgs must have at least one slot. Slot 0 receives the new hardware ID's path, typed as
      // a reference to HITACHI_StorageHardwareID.
      pOutArgs[0] = new CIMArgument("HardwareID",
          new CIMDataType("HITACHI_StorageHardwareID"), opStorageHardwareID);
      // Registers the WWN as unassigned under the device serial number; deleteStorageHardwareID
      // later removes it from this same list.
      StorageHardwareIDInstrumentation.addUnassignedStorageHardwareID(device.getSerialNumber(), storageID);

      // Raise an instance creation indication
      if (mStorageHardwareIDInstrumentation.isListen4InstAdd()) 
      {
        // The indication carries the full new instance, built from the same path and WWN that are
        // returned to the caller.
        CIMInstance sourceInstance = 
          mStorageHardwareIDInstrumentation.generateInstance(
              opStorageHardwareID, false/*localOnly*/, true/*includeClassOrigin*/,
              null/*all properties*/, device.getRMIObject(), storageID);
        IndicationHelper helper = new IndicationHelper(mHandle);
        CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
        mHandle.deliverEvent(indication, null);        
      }

      return new UnsignedInteger32(MRV_SUCCESS);
    }
    catch (Throwable t)
    {
      // Every throwable here, including a WBEMException from the helpers, is logged and rethrown
      // as CIM_ERR_FAILED.
      mLogger.log(Level.SEVERE, 
          "Caught exception trying to invoke method " + "createStorageHardwareID", t);
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
    }
  }

  private UnsignedInteger32 extrinsic_DeleteStorageHardwareID(CIMObjectPath pOp,
      CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs) throws WBEMException
  {
    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");

    try
    {
      // Retrieve the Method Parameters
      //
      CIMObjectPath opHardwareID = null;

      // Only HardwareID is accepted, and any other named argument returns UINT32_FIVE immediately.
      // Null entries are skipped, and a repeated HardwareID keeps the last value.
      for (CIMArgument<?> arg : pInArgs)
      {
        if (null == arg)
          continue;

        if (!"HardwareID".equalsIgnoreCase(arg.getName()))
          return ProviderConstants.UINT32_FIVE;

        opHardwareID = (CIMObjectPath) arg.getValue();
      }

      // Get the instanceID
      //
      if (null != opHardwareID)
      {
        String cvInstanceID = null != opHardwareID.getKey("InstanceID") 
          ? (String) opHardwareID.getKey("InstanceID").getValue() : null ;

        if (null != cvInstanceID)
        {
          // The InstanceID is split at the separator into a storage system part and a WWN part.
          // The WWN is upper-cased so it matches how creation stored it.
          String storageSystemName = ProviderLibs.getAllButEndString(cvInstanceID, 
              ProviderConstants.ID_SEPERATOR_AS_CHAR);
          String hostWWN = ProviderLibs.getEndString(cvInstanceID,
              ProviderConstants.ID_SEPERATOR_AS_CHAR);

          // Force the WWN to all UpperCase
          hostWWN = hostWWN.toUpperCase();
          
          // The storage system part must name the device addressed by the service path, ignoring
          // case; otherwise 4096 is returned.
          if ( (null == storageSystemName) || 
              !storageSystemName.equalsIgnoreCase(device.getStorageSystemName()))
          {
            mLogger.info("StorageHardwareID with instanceID of \"" + cvInstanceID + "\" " +
                "cannot be deleted because the " + "StorageSystem Name part of the instanceID " +
                "does not match the actual StorageSystem name." + "\nReturning value of " +
                MRV_INSTANCE_NOT_FOUND + " (instance not found) ");
            return new UnsignedInteger32(MRV_INSTANCE_NOT_FOUND);
          }

          // Checks run in order. A WWN that is still assigned returns 4, then a WWN missing from
          // the unassigned list returns 4096. Only after the removal succeeds is the association
          // dropped and the indication raised.
          if (StorageHardwareIDInstrumentation.isWWNAssigned(device, hostWWN))
          {
            mLogger.info("StorageHardwareID with instanceID of \"" + cvInstanceID + "\" " +
                "cannot be deleted because it is mapped." + "\nReturning value " + MRV_FAILED +
                " (Failed)");
            return new UnsignedInteger32(MRV_FAILED);
          }

          if (!StorageHardwareIDInstrumentation.removeUnassignedStorageHardwareID(
              device.getSerialNumber(), hostWWN))
          {
            mLogger.info("StorageHardwareID with instanceID of \"" + cvInstanceID + "\" " +
                "cannot be deleted because it " + "does not exists." + "\nReturning value of " +
                MRV_INSTANCE_NOT_FOUND + " (instance not found) ");
            return new UnsignedInteger32(MRV_INSTANCE_NOT_FOUND);
          }
          
          ElementStorageClientSettingDataStorageHardwareIDInstrumentation assocInst = 
            (ElementStorageClientSettingDataStorageHardwareIDInstrumentation)
            BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.ElementStorageClientSettingDataStorageHardwareIDInstrumentation");
            // The association is removed by WWN alone, without the storage system.
            assocInst.removeAssociatedHardwareID(hostWWN);

            // Raise an instance deletion indication
            if (mStorageHardwareIDInstrumentation.isListen4InstDel()) 
            {
              // The deletion indication's source instance is built from the service path pOp and
              // the WWN, not from the hardware ID path.
              CIMInstance sourceInstance = 
                mStorageHardwareIDInstrumentation.generateInstance(
                    pOp, false/*localOnly*/, true/*includeClassOrigin*/,
                    null/*all properties*/, device.getRMIObject(), hostWWN);
              IndicationHelper helper = new IndicationHelper(mHandle);
              CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
              mHandle.deliverEvent(indication, null);        
            }

            return new UnsignedInteger32(MRV_SUCCESS);
          }
      }
      // Reached when no HardwareID argument, no InstanceID key or a null InstanceID was supplied;
      // it returns 5.
      return new UnsignedInteger32(MRV_INVALID_PARAMETER);
    }
    catch (Throwable th)
    {
      // All throwables become CIM_ERR_FAILED here as well.
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
  }

  /**
   * This routine retrieves the CIMInstance for the given CIMObjectPath.
   */
  public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList, Object... o) throws WBEMException
  {
    try
    {
      // Define Prop's array to build up the instance from
      //
      CIMObjectPath retOP = generateObjectPath(op, o);
      ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

      // Get the shared Keys
      CIMProperty<?>[] keys = retOP.getKeys();
      // The four key properties from the generated path come first, followed by fixed service
      // status values that do not depend on the device.
      ProviderLibs.addKeysToProperties(keys, props);

      // Manually add the service properties
      //
      props.add(new CIMProperty<String>("StartMode", CIMDataType.STRING_T, "Automatic", false));
      props.add(new CIMProperty<Boolean>("Started", CIMDataType.BOOLEAN_T, new Boolean(true), false));
      props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, 
          ProviderConstants.UINT16_FIVE, false));
      props.add(new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, 
          ProviderConstants.UINT16_TWELVE, false));
      props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, 
          ProviderConstants.UINT16_TWO, false));
      props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, 
          new UnsignedInteger16[]
          { ProviderConstants.UINT16_TWO }, false));
      props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
          new String[]
          { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false));
      props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T,
          ProviderConstants.UINT16_FIVE, false));
      props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, sServiceName, false));
      props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, sServiceName, false));
      props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, sServiceName, false));

      // Return the instance
      //
      CIMInstance ci = new CIMInstance(retOP, props.toArray(new CIMProperty[props.size()]));
      // Trims the instance to the properties listed in propertyList.
      return ci.filterProperties(propertyList);
    }
    catch (Throwable th)
    {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
  }

  /**
   * This routine retrieves the CIMObjectPath for the given CIMObjectPath.
   */
  public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception
  {
    // Validate VarArg paramaters
    //
    ProviderLibs.validateVARArgs(
        new Class[] { RMIObjectCache.class }, o, "HITACHI_StorageHardwareIDManagementService");
    // validateVARArgs has checked o for one RMIObjectCache. Only the storage system name read from
    // it varies between devices.
    RMIObjectCache rmiObj = (RMIObjectCache) o[0];

    String name = null;
    try 
    {
      name = rmiObj.getSMISMappingContainer().getStorageSystemName();
    }
    catch (Exception e)
    {
      // A failure to read the name is wrapped as CIM_ERR_FAILED, keeping the cause.
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get storage system name!", null, e);
    }
    // Return the new instance
    //
    CIMProperty<?>[] keys =
      {
        new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, 
            "HITACHI_StorageHardwareIDManagementService", true),
        new CIMProperty<String>("Name", CIMDataType.STRING_T,
            sServiceName, true),
        new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T,
            "HITACHI_StorageSystem", true),
        new CIMProperty<String>("SystemName", CIMDataType.STRING_T, name, true)
      };
    // Transport and namespace parts are copied from the request path; the four keys above are the
    // ones getInstance checks.
    return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
        "HITACHI_StorageHardwareIDManagementService", keys, op.getXmlSchemaName());
  }

  /**
   * This routine retrieves the CIMInstance for the given CIMObjectPath.
   */
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
      String[] propertyList) throws WBEMException
  {
    // Lookup the device
    //
    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

    try
    {
      // Validate the keys
      //
      String ccName = 
        null != op.getKey("CreationClassName") ? (String) op.getKey("CreationClassName").getValue() : null;
      // Each key is compared case-sensitively with the value generateObjectPath writes. A missing,
      // null or different key yields CIM_ERR_NOT_FOUND.
      if ((null == ccName) || !ccName.equals("HITACHI_StorageHardwareIDManagementService"))
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

      String sccName = 
        null != op.getKey("SystemCreationClassName") ? (String) op.getKey(
            "SystemCreationClassName").getValue() : null;
      if ((null == sccName) || !sccName.equals("HITACHI_StorageSystem"))
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

      String name = null != op.getKey("Name") ? (String) op.getKey("Name").getValue() : null;
      if ((null == name) || !name.equals(sServiceName))
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

      String ssName = device.getStorageSystemName();
      String sysNameVal = 
        (null != op.getKey("SystemName") && null != op.getKey("SystemName").getValue()) 
        ? (String) op.getKey("SystemName").getValue() : null;

        // SystemName must exactly equal the name of the device found from that same key.
        if ((null == sysNameVal) || !sysNameVal.equals(ssName))
          throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
              (null != op ? op.toString() : null));

        return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
    }
    catch (WBEMException we)
    {
      // NOT_FOUND errors pass through unchanged; other throwables become CIM_ERR_FAILED.
      throw we;
    }
    catch (Throwable th)
    {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
  }

  public Object invokeMethod(CIMObjectPath pOp, String pMethodName,
      CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs) throws WBEMException
  {
    Object oRet = null;

    // Method names match regardless of case. The returned object is the handler's
    // UnsignedInteger32 code, and any other name raises CIM_ERR_METHOD_NOT_FOUND.
    if ("createStorageHardwareID".equalsIgnoreCase(pMethodName))
    {
      oRet = extrinsic_CreateStorageHardwareID(pOp, pInArgs, pOutArgs);
    }
    else if ("deleteStorageHardwareID".equalsIgnoreCase(pMethodName))
    {
      oRet = extrinsic_DeleteStorageHardwareID(pOp, pInArgs, pOutArgs);
    }
    else
    {
      throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, pOp.getObjectName() +
          " does not support the method: " + pMethodName);
    }

    return oRet;
  }
}
