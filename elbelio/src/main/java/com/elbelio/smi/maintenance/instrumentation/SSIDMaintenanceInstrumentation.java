/*
 * Serves HITACHI_SSIDMaintenance instances, one for each SSID entry reported for each managed
 * storage device. Each instance has a single InstanceID key of the form
 * HITACHI_StorageSystem.<storage system name>.<ssid>, which createInstanceID builds and
 * parseInstanceID splits back. enumerate walks the matching devices and their SSID lists and emits
 * a reference, an object path or a full instance for each entry. getInstance reverses the key to
 * find the device and the SSID. generateInstance builds its path through generateObjectPath, so
 * both depend on the var-arg order of device cache, SSID info and then SSID detail.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiSSIDInfo;
import lanvivan.common.Robj_interface_RJiSSIDInfoDetail;

public class SSIDMaintenanceInstrumentation extends BaseInstrumentation {

  /**
   * Takes the storage system name from the cache's mapping container and appends the SSID exactly
   * as getISSID returns it.
   */
  public static String createInstanceID(
      RMIObjectCache rmiObj, 
      Robj_interface_RJiSSIDInfo ssidInfo) throws Exception {
    
    StringBuilder ret = new StringBuilder("HITACHI_StorageSystem");
    ret.append(".");
    ret.append(rmiObj.getSMISMappingContainer().getStorageSystemName());
    ret.append(".");
    ret.append(ssidInfo.getISSID());
    return ret.toString();
  }
  
  /**
   * Returns {storage system name, ssid}. It returns null and logs a warning when the value is null
   * or does not have exactly four dot-separated tokens. The name must itself hold exactly one dot,
   * so it is rebuilt from two tokens: HITACHI_StorageSystem.X.Y.12 gives {"X.Y", "12"}.
   * StringTokenizer drops empty tokens, so doubled dots collapse and can change the count.
   */
  public static String[] parseInstanceID(String instanceID) {
    
    String[] ret = null;
    if (null != instanceID) {
      // The structure of an Instance ID is:
      //   <CIM_class_name>.<storage_system_name>.<ssid>
      StringTokenizer tok = new StringTokenizer(instanceID, ".");
      int items = tok.countTokens();
      if (items == 4) {
        // We don't care about the <class_name>.
        tok.nextToken();
        // We want the <storage_system_name> and <ssid> portions.
        ret = new String[2];
        ret[0] = tok.nextToken() + "." + tok.nextToken();
        ret[1] = tok.nextToken();
      }
    }
    if (null == ret) {
      mLogger.warning("Could not parse SSIDMaintenance instanceID: " + instanceID);
    }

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
      ReferenceInfo refInfo) throws WBEMException {
    
    try {
      List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(
          op, "InstanceID", ".", 2, 
          expectedValues, "InstanceID", ".", 1);
      
      for (RMIObjectMapping device : devices) {
        // This one-element holder is passed to getSSIDInfo. Its slot 0 is read back afterwards and
        // given to generateInstance as the detail for every SSID of this device.
        Robj_interface_RJiSSIDInfoDetail[] infoDetail = new Robj_interface_RJiSSIDInfoDetail[1];
        Robj_interface_RJiSSIDInfo[] ssIDInfos = 
          ProviderLibs.getSSIDInfo(device.getRMIObject(), infoDetail);
        for (Robj_interface_RJiSSIDInfo ssIDInfo : ssIDInfos) {
          // A non-null refInfo takes precedence over isObjectPath, so association traversal
          // receives object paths through refInfo rather than instances.
          if (null != refInfo) {
            CIMObjectPath retOP = generateObjectPath(op, device.getRMIObject(), ssIDInfo);
            refInfo.addReference(iter, retOP);
          } else if (isObjectPath) {
            CIMObjectPath retOP = generateObjectPath(op, device.getRMIObject(), ssIDInfo);
            iter.add(retOP);
          } else {
            iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject(), ssIDInfo, infoDetail[0]));
          }
        }
      }
    } catch(WBEMException we) {
      // On failure the iterator records the exception and is closed before the rethrow, so its
      // consumer sees the error. Throwables other than WBEMException are wrapped as
      // CIM_ERR_FAILED. done() is reached only after every device has been processed.
      if(null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    } catch(Throwable th) {
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if(null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
    
    if(null != iter) {
      iter.done();
    }
  }

  @Override
  public CIMInstance generateInstance(
    CIMObjectPath op, 
    boolean localOnly, 
    boolean includeClassOrigin, 
    String[] propList, 
    Object... o) throws Exception {

    // The var-args must be (RMIObjectCache, SSID info, SSID detail). The path is built first, and
    // its single InstanceID key becomes the first property of the instance.
    CIMObjectPath retOP = generateObjectPath(op, o);
    ProviderLibs.validateVARArgs(
        new Class[] {RMIObjectCache.class, Robj_interface_RJiSSIDInfo.class, Robj_interface_RJiSSIDInfoDetail.class}, o,
        "HITACHI_SSIDMaintenance");
      
    Robj_interface_RJiSSIDInfo ssIDInfo = (Robj_interface_RJiSSIDInfo)o[1];
    Robj_interface_RJiSSIDInfoDetail ssIDInfoDetail = (Robj_interface_RJiSSIDInfoDetail)o[2];
    
    try {
      CIMProperty<?>[] keys = retOP.getKeys();
      // SSID is exposed as uint32 and the other values as uint16. Boundary comes from the
      // per-device detail and the rest come from the individual SSID entry. An out-of-range value
      // makes the unsigned wrapper constructor throw, which is reported as CIM_ERR_FAILED.
      CIMProperty<?>[] props = 
        new CIMProperty[] {
            keys[0],
            new CIMProperty<UnsignedInteger32>(
                "SSID", CIMDataType.UINT32_T, new UnsignedInteger32(ssIDInfo.getISSID()), false),
            new CIMProperty<UnsignedInteger16>(
                "Boundary", CIMDataType.UINT16_T, new UnsignedInteger16(ssIDInfoDetail.getSSSIDBoundary()), false),
            new CIMProperty<UnsignedInteger16>(
                "LDKC", CIMDataType.UINT16_T, new UnsignedInteger16(ssIDInfo.getSLDKC()), false),
            new CIMProperty<UnsignedInteger16>(
                "CU", CIMDataType.UINT16_T, new UnsignedInteger16(ssIDInfo.getSCU()), false),
            new CIMProperty<UnsignedInteger16>(
                "StartLDEV", CIMDataType.UINT16_T, new UnsignedInteger16(ssIDInfo.getSStartLDEV()), false),
            new CIMProperty<UnsignedInteger16>(
                "EndLDEV", CIMDataType.UINT16_T, new UnsignedInteger16(ssIDInfo.getSEndLDEV()), false)};
      return new CIMInstance(retOP, props).filterProperties(propList); 
    } catch(Throwable th) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
  }

  @Override
  public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
    
    // Only the device cache and the SSID info are needed for the key. Scheme, host, port,
    // namespace and schema name are copied from op, while the class name and the keys are
    // replaced.
    ProviderLibs.validateVARArgs(
        new Class[] {RMIObjectCache.class, Robj_interface_RJiSSIDInfo.class}, o,
        "HITACHI_SSIDMaintenance");
      
    RMIObjectCache rmiObj = (RMIObjectCache)o[0];
    Robj_interface_RJiSSIDInfo ssIDInfo = (Robj_interface_RJiSSIDInfo)o[1];
    String instID = createInstanceID(rmiObj, ssIDInfo);

    CIMProperty<?>[] keys = 
      new CIMProperty[] {
        new CIMProperty<String>(
            "InstanceID", CIMDataType.STRING_T, instID, true)};
      
    return new CIMObjectPath(
        op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), 
        "HITACHI_SSIDMaintenance", keys, op.getXmlSchemaName());
  }

  @Override
  public CIMInstance getInstance(
      CIMObjectPath op, 
      boolean localOnly, 
      boolean includeClassOrigin, 
      String[] propertyList) throws WBEMException {

    // Retrieve the value of the InstanceID property.
    String cvInstID = null != op.getKey("InstanceID") ?
        (String)op.getKey("InstanceID").getValue() : null;

    // A missing InstanceID key, an unparsable value, a name mismatch or no matching SSID all fall
    // through to CIM_ERR_NOT_FOUND at the end.
    if (cvInstID != null) {
      String[] instIDValues = parseInstanceID(cvInstID);
      if (null != instIDValues) {
        try {
          // First, get the storage system name values from the values of the
          // InstanceID field.
          String ssName = instIDValues[0];
          // The serial derived from the name selects the device mapping. The equality check then
          // rejects a key whose full name differs from that device's name, even when the serial
          // matches.
          String serial = ProviderLibs.getSerialFromString(ssName);
          
          RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
          if (ssName.equals(device.getStorageSystemName())) {
            // A non-numeric SSID part throws NumberFormatException, which the catch below reports
            // as CIM_ERR_FAILED rather than NOT_FOUND.
            int ssID = Integer.parseInt(instIDValues[1]);
            Robj_interface_RJiSSIDInfoDetail[] infoDetail = new Robj_interface_RJiSSIDInfoDetail[1];
            Robj_interface_RJiSSIDInfo[] ssIDInfos = ProviderLibs.getSSIDInfo(device.getRMIObject(), infoDetail);

            for (Robj_interface_RJiSSIDInfo ssIDInfo : ssIDInfos) {
              // The first entry whose SSID equals the parsed number yields the instance. A null
              // result lets the search continue.
              if (ssID == ssIDInfo.getISSID()) {
                CIMInstance ret = generateInstance(
                    op, localOnly, includeClassOrigin, propertyList, 
                    device.getRMIObject(), ssIDInfo, infoDetail[0]);
                if (ret != null) {
                  return ret;
                }
              }
            }
          }
        } catch (Exception e) {
          // Any exception here, including a WBEMException from generateInstance, is replaced by a
          // CIM_ERR_FAILED that carries only its message.
          throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.getMessage());
        }
      } else {
        mLogger.severe("Unable to determine SSID value from from InstanceID value: " + cvInstID);
      }
    }
    throw new WBEMException(
        WBEMException.CIM_ERR_NOT_FOUND, "Unable to find an instance that matches: " + op);
  }

}
