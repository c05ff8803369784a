/*
 * Publishes one capabilities instance for each managed storage system, using fixed property
 * values. enumerate walks the devices that match the request and builds each instance through
 * generateInstance. generateInstance calls generateObjectPath, which forms the single InstanceID
 * key from the device's storage system name. enumerate then passes the reference, the path or the
 * full instance to the caller's iterator. getInstance rebuilds the expected InstanceID for the
 * device named in the path and builds the instance only when the requested key matches it. Only
 * the InstanceID depends on the device; every other property is a constant.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation extends BaseInstrumentation
{

  //=============================================================
  // Instance Variables
  //=============================================================
  private final String
      mPlaneClzName = "HITACHI_StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool".substring(
          "HITACHI_".length());

  //=============================================================
  // Member Functions
  //=============================================================
  private String createInstanceID(RMIObjectMapping device) throws Exception
  {
    // Builds the InstanceID as the storage system name, the separator, then mPlaneClzName, which
    // is the class name minus its 8-character HITACHI_ prefix. For example, a system named SYS1
    // yields SYS1<separator>StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool.
    // generateObjectPath and getInstance both use this method, so their IDs agree.
    StringBuilder ret = new StringBuilder(device.getStorageSystemName());
    ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
    ret.append(mPlaneClzName);
    return ret.toString();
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
    // Any failure while building instances is recorded on the iterator, and the iterator is closed
    // before the error is rethrown. This lets the consumer see the error instead of waiting.
    // Throwables that are not WBEMExceptions are wrapped as CIM_ERR_FAILED.
    try
    {

      for (RMIObjectMapping device : devices)
      {
        // ...then add to enumeration | reference.
        CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin, propertyList,
            device.getRMIObject());

        // The full instance is built even when only a reference or a path is wanted, and the path
        // is taken from it, so it carries the same InstanceID key. refInfo takes precedence over
        // isObjectPath.
        if (null != refInfo)
          refInfo.addReference(iter, ci.getObjectPath());
        else if (isObjectPath)
          iter.add(ci.getObjectPath());
        else
          iter.add(ci);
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

    // done is reached only after every device was added without error; the error paths above close
    // the iterator instead.
    if (null != iter)
      iter.done();
  }

  /**
   * This routine retrieves the CIMInstance for the given CIMObjectPath.
   */
  public CIMInstance generateInstance(
      CIMObjectPath op,
      boolean localOnly,
      boolean includeClassOrigin,
      String[] propList,
      Object... o) throws Exception
  {
    try
    {
      CIMObjectPath retOP = generateObjectPath(op, o);
      // generateObjectPath creates exactly one key property, InstanceID, so keys[0] reuses it as
      // the instance's key property.
      CIMProperty<?>[] keys = retOP.getKeys();
      // Create properties
      CIMProperty<?>[] props = new CIMProperty<?>[]{
        keys[0], // InstanceID
        new CIMProperty<Boolean>(
            "ThinProvisionedClientSettableReserve", CIMDataType.BOOLEAN_T, 
            new Boolean(false),  false),
        new CIMProperty(
            "ThinProvisionedDefaultReserve", CIMDataType.UINT64_T, 
            ProviderConstants.UINT64_ZED,  false),
        new CIMProperty<UnsignedInteger16[]>(
            "SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, 
            new UnsignedInteger16[0], false), 
        new CIMProperty<UnsignedInteger16[]>(
            "SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T, 
            new UnsignedInteger16[0], false), 
        new CIMProperty<UnsignedInteger16[]>(
            "SupportedStorageElementTypes", CIMDataType.UINT16_ARRAY_T, 
            new UnsignedInteger16[0], false), 
        new CIMProperty<UnsignedInteger16[]>(
            "SupportedStoragePoolFeatures", CIMDataType.UINT16_ARRAY_T, 
            new UnsignedInteger16[0], false), 
        new CIMProperty<UnsignedInteger16[]>(
            "SupportedStorageElementFeatures", CIMDataType.UINT16_ARRAY_T, 
            new UnsignedInteger16[0], false), 
        new CIMProperty<String>(
            "ElementName", CIMDataType.STRING_T, 
            mPlaneClzName,  false),
        new CIMProperty<String>(
            "Caption", CIMDataType.STRING_T, 
            mPlaneClzName,  false),
        new CIMProperty<String>(
            "Description", CIMDataType.STRING_T, 
            mPlaneClzName,  false),
      };


      // Add properties
      CIMInstance ci = new CIMInstance(retOP, props);

      // Narrows the instance to the properties the caller listed in propList.
      return ci.filterProperties(propList);
    }
    catch (WBEMException we)
    {
      throw we;
    }
    catch (Throwable th)
    {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
          th.toString(), null, th);
    }
  }

  /**
   * This routine retrieves the CIMObjectPath for the given CIMObjectPath.
   */
  public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception
  {
    // Validate VarArgs
    ProviderLibs.validateVARArgs(new Class[]
        {
      RMIObjectCache.class
        },
        o, "HITACHI_StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool");

    try
    {
      // validateVARArgs has checked o against a single RMIObjectCache slot, so o[0] is that cache,
      // and its mapping container supplies the storage system name.
      RMIObjectCache objCache = (RMIObjectCache) o[0];
      String instID = createInstanceID(objCache.getSMISMappingContainer());
      
      CIMProperty<?>[] keys = new CIMProperty<?>[] {
          new CIMProperty<String>(
              "InstanceID", CIMDataType.STRING_T, 
              instID,  true),
      };

      // Scheme, host, port, namespace and schema are copied from the request path; only the class
      // name and the InstanceID key are replaced.
      return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
          op.getNamespace(), "HITACHI_StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool", keys,
          op.getXmlSchemaName());
    }
    catch (WBEMException we)
    {
      throw we;
    }
    catch (Throwable th)
    {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
          th.toString(), null, th);
    }
  }

  /**
   * This routine retrieves the CIMInstance for the given CIMObjectPath.
   */
  public CIMInstance getInstance(
      CIMObjectPath op,
      boolean localOnly,
      boolean includeClassOrigin,
      String[] propertyList)
    throws WBEMException
  {
    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
    try
    {
      String instID = createInstanceID(device);
      
      CIMProperty<?> cpInstID = op.getKey("InstanceID");
      // A missing InstanceID key gives null, which is treated as not found.
      String nameVal = null != cpInstID ? (String) cpInstID.getValue() : null;

      // The comparison ignores case, so a requested sys1<separator>... matches a built
      // SYS1<separator>.... On a match the instance is rebuilt from the device, not from the
      // request's key value.
      if (null == nameVal ||
          !nameVal.equalsIgnoreCase(instID))
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
            null != op ? op.toString() : null);

      return generateInstance(op, localOnly, includeClassOrigin,
          propertyList, device.getRMIObject());
    }
    catch (WBEMException we)
    {
      // CIM errors, including the NOT_FOUND above, pass through unchanged; anything else becomes
      // CIM_ERR_FAILED.
      throw we;
    }
    catch (Throwable th)
    {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
          th.toString(), null, th);
    }
  }

}
