/*
 * Publishes HITACHI_StorageProtectionCapabilities with one instance per managed device, keyed only
 * by an InstanceID equal to the device's storage system name. enumerate looks up the devices that
 * match expectedValues and, for each, adds a reference, an object path or a full instance to the
 * iterator. generateInstance takes the path from generateObjectPath and adds fixed descriptive
 * properties. getInstance finds the device from the InstanceID, rebuilds its unfiltered instance
 * and returns it only when the rebuilt InstanceID equals the requested one.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * HITACHI_StorageProtectionCapabilities instrumentation: the capabilities of the storage protection
 * service, one instance per managed device.
 */
public class StorageProtectionCapabilitiesInstrumentation extends BaseInstrumentation {

  /**
   * InstanceID is just the storage system name, so each managed device yields exactly one
   * capabilities instance keyed by that name, and the device is found again from it.
   */
  private String createInstanceID(RMIObjectCache rmiObj) throws Exception {
    return rmiObj.getSMISMappingContainer().getStorageSystemName();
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
    // The device lookup sits inside the try, so if it fails, the exception is also set on iter and
    // iter is closed.
    try {
      List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);
      for (RMIObjectMapping device : devices) {
        // A non-null refInfo takes precedence over isObjectPath. The path is then handed to
        // refInfo together with iter, not added to iter directly.
        if (null != refInfo) {
          refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
        } else if ( isObjectPath ) {
          iter.add(generateObjectPath(op, device.getRMIObject()));
        } else {
          iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject()));
        }
      }
    } catch (WBEMException we) {
      // When iter is null, the exception is only rethrown.
      if ( null != iter ) {
        iter.setException (we);
        iter.close ();
      }
      // A WBEMException is rethrown as it is, so its own status code reaches the caller.
      throw we;
    } catch (Throwable th) {
      // Any other failure is wrapped as CIM_ERR_FAILED, keeping the original as the cause.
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
    // This is reached only on success, because both catch blocks throw, so done is never called
    // after close.
    if ( null != iter ) {
      iter.done ();
    }
  }

  @Override
  public CIMInstance generateInstance (final CIMObjectPath op,
                                       final boolean localOnly,
                                       final boolean includeClassOrigin,
                                       final String[] propList,
                                       final Object... o) throws Exception {
    CIMObjectPath retOP = generateObjectPath(op, o);
    // The path has exactly one key, so keys[0] below is always the InstanceID property.
    CIMProperty<?>[] keys = retOP.getKeys();
    // Strips the "HITACHI_" prefix, so ElementName, Caption and Description all become
    // "StorageProtectionCapabilities".
    String capsStr = "HITACHI_StorageProtectionCapabilities".substring("HITACHI_".length());
    CIMProperty<?>[] props = {
      keys[0],
      new CIMProperty<String>("ElementName", CIMDataType.STRING_T, capsStr, false),
      new CIMProperty<String>("Caption", CIMDataType.STRING_T, capsStr, false),
      new CIMProperty<String>("Description", CIMDataType.STRING_T, capsStr, false),
    };
    return new CIMInstance(retOP, props).filterProperties(propList);
  }

  @Override
  public CIMObjectPath generateObjectPath (final CIMObjectPath op, final Object... o) throws Exception {
    // args must be exactly one RMIObjectCache; anything else is rejected before the cast on the
    // next line.
    ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, o, "HITACHI_StorageProtectionCapabilities");
    RMIObjectCache rmiObj = (RMIObjectCache)o[0];
    CIMProperty<?>[] keys = {
      new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, createInstanceID(rmiObj), true),
    };
    return new CIMObjectPath(op.getScheme(),
                             op.getHost(),
                             op.getPort(),
                             op.getNamespace(),
                             "HITACHI_StorageProtectionCapabilities",
                             keys,
                             op.getXmlSchemaName());
  }

  @Override
  public CIMInstance getInstance (CIMObjectPath op,
                                  boolean localOnly,
                                  boolean includeClassOrigin,
                                  String[] propertyList)
      throws WBEMException {
    // The lookup is outside the try, so its exceptions reach the caller without being wrapped.
    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
    try {
      // Built with no property filter, so InstanceID can be compared before filtering.
      CIMInstance ret = generateInstance(op, localOnly, includeClassOrigin, null, device.getRMIObject());
      String thisInstID = (String)ret.getPropertyValue("InstanceID");
      // A missing InstanceID key gives null, and equals then fails, so the request ends with
      // CIM_ERR_NOT_FOUND.
      String otherInstID = null != op.getKey("InstanceID") ? (String)op.getKey("InstanceID").getValue() : null;
      // Example: a request InstanceID of "SYS1" on a device whose system name is "SYS1" matches;
      // "SYS2" throws CIM_ERR_NOT_FOUND.
      if ( thisInstID.equals(otherInstID) ) {
        return ret.filterProperties(propertyList);
      } else {
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
      }
    } catch (WBEMException we) {
      // The NOT_FOUND thrown above is rethrown here, so the Throwable catch does not turn it into
      // CIM_ERR_FAILED.
      throw we;
    } catch (Throwable th) {
      throw new WBEMException (WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
  }
}
