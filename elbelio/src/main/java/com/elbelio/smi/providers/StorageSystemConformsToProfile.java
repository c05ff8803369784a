/*
 * Serves the association between the array registered-profile entries and the storage systems this
 * provider knows about. It builds every result from the shared device list and keeps no
 * association data of its own. Two profile versions, 1.6.0 and 1.5.0, are paired with every
 * device, so enumerate yields two entries per device. assocEnumerate and refEnumerate accept
 * either endpoint: from a profile path they fan out to all devices, and from a storage-system path
 * they return the profile versions. getInstance rebuilds both endpoints and answers only when they
 * match an accepted version and a known device. Each enumeration calls done on success; on a
 * WBEMException it records the error, closes the iterator and rethrows.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageSystemInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * HITACHI_StorageSystemConformsToProfile provider.
 * 
 */
public class StorageSystemConformsToProfile extends BaseAssociatorProvider
{
  /**
   * Association class name, compared without case against the requested association and the
   * getInstance path, and used as the class of every association path built here.
   */
  private static final String         CLASSNAME = "HITACHI_StorageSystemConformsToProfile";
  /**
   * Format for the profile class name, where the %s is filled with 15 or 16 both in getProfileName
   * and in isArrayProfile, so the two must stay in step.
   */
  private static final String         CCN_REGISTERED_PROFILE      = "HITACHI_Array%sProfile";
  /**
   * Version suffixes that build the accepted InstanceIDs; getProfileName also tests InstanceIDs
   * against them with endsWith to choose the profile class.
   */
  private static final String         CPV_RP_150                  = "1.5.0";
  private static final String         CPV_RP_160                  = "1.6.0";
  /**
   * Storage-system instrumentation, looked up by class name and cast. It generates storage-system
   * paths and instances from a device's cached RMI object, and isValidSSID uses it to match paths.
   */
  private final StorageSystemInstrumentation mSSInstrumentation = (StorageSystemInstrumentation) BaseInstrumentation
                                          .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation");

  /**
   * The role names double as the reference property names of the association keys, and role and
   * resultRole arguments are compared against them without case.
   */
  private static final String         CPN_CONFORMANT_STANDARD = "ConformantStandard";
  private static final String         CPN_MANAGED_ELEMENT = "ManagedElement";

  /**
   * Key of the registered-profile path: it is read from the incoming profile path and set as the
   * only key when createRegisteredProfileOP rebuilds that path.
   */
  private static final String         CPN_INSTANCE_ID          = "InstanceID";
  private static final String         CPV_RP_150_INSTANCE_ID    = "Array:"+CPV_RP_150;
  private static final String         CPV_RP_160_INSTANCE_ID    = "Array:"+CPV_RP_160;
  /**
   * The only InstanceIDs accepted. Their order fixes output order, so 1.6.0 entries come before
   * 1.5.0 entries in enumerate and in storage-system-side traversals.
   */
  private static final String[]       VALID_INSTANCE_IDS          = {CPV_RP_160_INSTANCE_ID, CPV_RP_150_INSTANCE_ID};

  /**
   * {@inheritDoc}.
   */
  @Override
  protected void assocEnumerate(
    CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, 
    String resultClass, String role, String resultRole, boolean includeClassOrigin, 
    String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) 
      throws WBEMException
  {     
    try
    {
      // Requests for another association class, or with a null endpoint or association name, skip
      // both branches and reach only done, which gives an empty result.
      if (null != objectName &&
          null != assocName &&
          CLASSNAME.equalsIgnoreCase(assocName.getObjectName()) )
      {
        // Profile-side traversal: the endpoint must be one of the two profile classes in the
        // interop namespace, any role given must name the profile end, and any resultRole must
        // name the storage-system end.
        if (isArrayProfile(objectName) &&
            ProviderLibs.getInteropNamespace().equalsIgnoreCase(objectName.getNamespace()) &&
            (null == role || role.equalsIgnoreCase(CPN_CONFORMANT_STANDARD)) &&
            (null == resultRole || resultRole.equalsIgnoreCase(CPN_MANAGED_ELEMENT)))
        {
          CIMProperty<?> cpRPInstanceID = objectName.getKey(CPN_INSTANCE_ID);
          String cvRPInstanceID = cpRPInstanceID != null ? (String)cpRPInstanceID.getValue() : null;
          // isValidInstanceID rejects null first, so createRegisteredProfileOP never returns null
          // here. Rebuilding the path and comparing model paths ties class to version: InstanceID
          // Array:1.5.0 yields the 15 class, so the check fails if objectName names the 16 class.
          if (isValidInstanceID(cvRPInstanceID) &&
              createRegisteredProfileOP(objectName, cvRPInstanceID).equalsModelPath(objectName))
          {
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            // Template path in the implementation namespace with no keys; the instrumentation
            // fills in each device's keys, reusing the scheme, host and port of the request.
            CIMObjectPath ssImplOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), 
                ProviderLibs.getImplementationNamespace(), "HITACHI_StorageSystem", null);
            // Every known device conforms to the requested profile, so all of them are returned;
            // with no devices the result is empty.
            for (RMIObjectMapping device : devices)
            {
              if (isObjectPath)
              {
                iter.add(mSSInstrumentation.generateObjectPath(ssImplOP, device.getRMIObject()));
              }
              else
              {
                // localOnly is passed as false, while includeClassOrigin and propertyList come
                // from the request.
                iter.add(mSSInstrumentation.generateInstance(ssImplOP, false, includeClassOrigin, propertyList, device.getRMIObject()));
              }
            }
          }
        }
        else if ("HITACHI_StorageSystem".equalsIgnoreCase(objectName.getObjectName()) &&
                 (null == role || role.equalsIgnoreCase(CPN_MANAGED_ELEMENT)) &&
                 (null == resultRole || resultRole.equalsIgnoreCase(CPN_CONFORMANT_STANDARD)))
        {
          for (String rpInstanceID : VALID_INSTANCE_IDS)
          {
            CIMObjectPath rpOP = createRegisteredProfileOP(objectName, rpInstanceID);
            if (isObjectPath)
            {
              iter.add(rpOP);
            }
            else
            {
              // Instances are fetched through mHandle using the rebuilt profile path.
              iter.add(mHandle.getInstance(rpOP, propertyList));
            }
          }
        }
      }
    }
    catch (WBEMException we)
    {
      // On failure the error is stored on the iterator and the iterator is closed before
      // rethrowing, so done below is reached only after a complete traversal.
      if (null != iter)
      {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
   
    if (null != iter)
    {
      iter.done();
    }
  }

  /**
   * Creates an Instance of this association, given a ConformsToProfile OP and the inst which
   * the OP represents.
   * 
   * @param objectName
   *          the ConformsToProfile OP.
   * @param localOnly
   *          localOnly flag.
   * @param includeClassOrigin
   *          includeClassOrigin flag.
   * @param propertyList
   *          list of proeprties to fill.
   * @param rpInstanceID
   *          instance ID of the registered profile.
   * @param deviceRMIObject
   *          an RMI Object for the device.
   * @return resulting instance of this association.
   * @throws WBEMException
   *           if any problem accessing data or creating the instance.
   */
  private CIMInstance createECTPInstance(CIMObjectPath objectName, 
    @SuppressWarnings("unused") boolean localOnly, boolean includeClassOrigin, String[] propertyList, String rpInstanceID, RMIObjectCache deviceRMIObject)
      throws WBEMException
  {
    // Builds the storage-system endpoint by letting the instrumentation add this device's keys to
    // a keyless template.
    CIMObjectPath impOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), 
                                            ProviderLibs.getImplementationNamespace(), "HITACHI_StorageSystem", null);
    CIMObjectPath ssOP = mSSInstrumentation.generateObjectPath(impOP, deviceRMIObject);
    // rpInstanceID must be non-null and end in an accepted version, otherwise getProfileName
    // throws.
    CIMObjectPath rpOP = createRegisteredProfileOP(objectName, rpInstanceID);

    // Both references are keys. keys[0] is the profile end and keys[1] the storage-system end, and
    // the property selection below relies on that order.
    CIMProperty<?>[] keys = {
        new CIMProperty<CIMObjectPath>(CPN_CONFORMANT_STANDARD, 
                                new CIMDataType(rpOP.getObjectName()), rpOP, true),
        new CIMProperty<CIMObjectPath>(CPN_MANAGED_ELEMENT, 
                                new CIMDataType("HITACHI_StorageSystem"), ssOP, true)};
    // The association path takes the namespace of objectName, whichever endpoint or class path the
    // caller passed.
    CIMObjectPath retOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), 
                                objectName.getNamespace(), CLASSNAME, keys);
    CIMProperty<?>[] props;
    // A null propertyList means all properties, which here are just the two keys.
    if (null == propertyList)
    {
      props = keys;
    }
    else
    {
      ArrayList<CIMProperty<?>> propList = new ArrayList<CIMProperty<?>>();
      // Sorts the caller's array in place so that binary search works. Matching is exact and
      // case-sensitive: {"ManagedElement"} keeps only keys[1], and {"managedelement"} keeps
      // neither key.
      Arrays.sort(propertyList);
      if (Arrays.binarySearch(propertyList, CPN_CONFORMANT_STANDARD) >= 0)
      {
        propList.add(keys[0]);
      }
      if (Arrays.binarySearch(propertyList, CPN_MANAGED_ELEMENT) >= 0)
      {
        propList.add(keys[1]);
      }
      props = propList.toArray(new CIMProperty[propList.size()]);
    }
    return new CIMInstance(retOP, props).filterProperties(propertyList);
  }

  /**
   * Creates an ObjectPath of this association, given a ConformsToProfile OP and the inst which
   * the OP represents.
   * 
   * @param objectName
   *          the ConformsToProfile OP.
   * @param rpInstanceID
   *          instance ID of the registered profile.
   * @param deviceRMIObject
   *          an RMI Object for the device.
   * @return resulting OP of this association.
   * @throws WBEMException
   *           if any problem accessing data or creating the instance.
   */
  private CIMObjectPath createECTPObjectPath(CIMObjectPath objectName, String rpInstanceID, RMIObjectCache deviceRMIObject)
      throws WBEMException
  {
    // Builds the same two keys as createECTPInstance but returns only the path, with no property
    // filtering.
    CIMObjectPath impOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), 
                                            ProviderLibs.getImplementationNamespace(), "HITACHI_StorageSystem", null);
    CIMObjectPath ssOP = mSSInstrumentation.generateObjectPath(impOP, deviceRMIObject);
    CIMObjectPath rpOP = createRegisteredProfileOP(objectName, rpInstanceID);

    CIMProperty<?>[] keys = {
        new CIMProperty<CIMObjectPath>(CPN_CONFORMANT_STANDARD, 
                                new CIMDataType(rpOP.getObjectName()), rpOP, true),
        new CIMProperty<CIMObjectPath>(CPN_MANAGED_ELEMENT, 
                                new CIMDataType("HITACHI_StorageSystem"), ssOP, true)};
    return new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), 
                                objectName.getNamespace(), CLASSNAME, keys);
  }

  /**
   * Creates an RP OP given the instance ID.
   * 
   * @param objectName
   *          the OP of the ECTP (needed to construct the OP for the RP).
   * @param instanceID
   *          instance ID of the registered profile.
   * @return resultingOP.
   * @throws WBEMException
   *           if any problem accessing data or creating the instance.
   */
  private CIMObjectPath createRegisteredProfileOP(CIMObjectPath objectName, String instanceID)
      throws WBEMException
  {
    // Returns null for a null instanceID, so callers check validity first. For Array:1.6.0 the
    // result is the 16 profile class in the interop namespace, keyed by that InstanceID, on the
    // scheme, host and port of objectName.
    CIMObjectPath ret = null;
    if (null != instanceID)
    {
      String profileName = getProfileName(instanceID);
      CIMProperty<?>[] keys = {new CIMProperty<String>(CPN_INSTANCE_ID, CIMDataType.STRING_T, instanceID, true)};
      ret = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                            ProviderLibs.getInteropNamespace(), profileName, keys);
    }
    return ret;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
    boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) 
      throws WBEMException
  {
    try
    {
      // The outer loop runs over versions and the inner loop over devices. With three devices this
      // yields six entries, the three 1.6.0 pairs first. The device list is fetched again for each
      // version.
      for (String rpInstanceID : VALID_INSTANCE_IDS)
      {
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        for (RMIObjectMapping device : devices)
        {
          if (isObjectPath)
          {
            iter.add(createECTPObjectPath(op, rpInstanceID, device.getRMIObject()));
          }
          else
          {
            // includeClassOrigin is always passed as true and localOnly as false here, whatever
            // the request held.
            iter.add(createECTPInstance(op, false, true, propertyList, rpInstanceID, device.getRMIObject()));
          }
        }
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
   
    if (null != iter)
    {
      iter.done();
    }
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public CIMInstance getInstance(CIMObjectPath objectName, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
      throws WBEMException
  {
    // Authorization is checked before the path is examined.
    authorizeGet();
    if (objectName.getObjectName().equalsIgnoreCase(CLASSNAME))
    {
      // Both reference keys must be present; a missing key leads to CIM_ERR_NOT_FOUND below rather
      // than to an error about the path's shape.
      CIMObjectPath rpOP = 
        null != objectName.getKey(CPN_CONFORMANT_STANDARD) ? (CIMObjectPath) objectName.getKey(CPN_CONFORMANT_STANDARD).getValue() : null;
      CIMObjectPath ssOP = 
        null != objectName.getKey(CPN_MANAGED_ELEMENT) ? (CIMObjectPath) objectName.getKey(CPN_MANAGED_ELEMENT).getValue() : null;
      if (null != rpOP &&
          null != ssOP)
      {
        CIMProperty<?> cpRPInstanceID = rpOP.getKey(CPN_INSTANCE_ID);
        String cvRPInstanceID = cpRPInstanceID != null ? (String)cpRPInstanceID.getValue() : null;
        // Finds the device whose generated path equals ssOP; the result is null when none matches
        // or when path generation fails.
        RMIObjectCache cache = isValidSSID(ssOP);
        // The profile reference must equal the path rebuilt from its InstanceID, including the
        // interop namespace and the scheme, host and port of objectName, so a profile reference on
        // another host or in another namespace is not found.
        if (null != cvRPInstanceID && isValidInstanceID(cvRPInstanceID) &&
            rpOP.equalsModelPath(createRegisteredProfileOP(objectName, cvRPInstanceID)) &&
            null != cache)
        {
          return createECTPInstance(objectName, localOnly, includeClassOrigin, propertyList, cvRPInstanceID, cache);
        }
      }
    }
    // Any path that fails the checks above, including one with another class name, ends here.
    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, objectName.toString());
  }

  /**
   * Turns a instance ID value into a profile name.
   * 
   * @param instanceID
   *          the ID value.
   * @return resulting profile name.
   * @throws WBEMException
   *           if bad InstanceID
   */
  private String getProfileName(String instanceID)
    throws WBEMException
  {
    String profileVersion;

    // Only the suffix is tested, so any InstanceID ending in 1.5.0 maps to 15; callers pass only
    // values from VALID_INSTANCE_IDS.
    if (instanceID.endsWith(CPV_RP_150))
    {
      profileVersion = "15";
    }
    else if (instanceID.endsWith(CPV_RP_160))
    {
      profileVersion = "16";
    }
    else
    {
      throw new WBEMException(instanceID + " is an unknown profile");
    }
    
    return String.format(CCN_REGISTERED_PROFILE, profileVersion);
  }

  /**
   * determine if this op contains a registered Profile class name.
   * @param objectName op
   * @return  if this op contains a registered Profile class name.
   */
  private boolean isArrayProfile(CIMObjectPath objectName)
  {
    boolean ret = false;
    // The integers 15 and 16 format through %s to the same text that getProfileName produces, so
    // both profile classes match, compared without case.
    if (String.format(CCN_REGISTERED_PROFILE, 15).equalsIgnoreCase(objectName.getObjectName()) ||
        String.format(CCN_REGISTERED_PROFILE, 16).equalsIgnoreCase(objectName.getObjectName()))
    {
      ret = true;
    }
    return ret;
  }

  /**
   * Checks to see if the instanceID is equal to the valid profile IDs this this provider understands. 
   * @param instanceID instance ID to check.
   * @return if valid.
   */
  private boolean isValidInstanceID(String instanceID)
  {
    boolean ret = false;
    if (null != instanceID)
    {
      for (String validInstID : VALID_INSTANCE_IDS)
      {
        // The comparison is exact and case-sensitive, unlike the class-name checks elsewhere; a
        // null instanceID returns false.
        if (instanceID.equals(validInstID))
        {
          ret = true;
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Checks to see if the OP of the storage system matches one of our storage systems.
   * @param ssOP op of storage system.
   * @return rmi cache if valid, null if not.
   */
  private RMIObjectCache isValidSSID(CIMObjectPath ssOP)
  {
    try
    {
      Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
      for (RMIObjectMapping device : devices)
      {
        // ssOP serves as the template, so the generated path shares its scheme, host, port and
        // namespace, and only the device keys can differ. The first device whose path equals ssOP
        // is returned.
        CIMObjectPath p = mSSInstrumentation.generateObjectPath(ssOP, device.getRMIObject());
        if (p.equalsModelPath(ssOP))
        {
          return device.getRMIObject();
        }
      }
    }
    catch (WBEMException e)
    {
      // treated as not matching any storage system
    }
    return null;
  }

  /**
   * Returns the association entries themselves for one endpoint, built with createECTPObjectPath
   * or createECTPInstance and placed in objectName's namespace. There is no resultRole here, so
   * only role narrows the direction.
   */
  @Override
  protected void refEnumerate(
    CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, 
    boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
    throws WBEMException
  {
    try
    {
      if (null != objectName &&
          null != assocName &&
          CLASSNAME.equalsIgnoreCase(assocName.getObjectName()) )
      {
        // Profile side: every device is paired with the one version named by the InstanceID, after
        // the same class-to-version check as in assocEnumerate.
        if (isArrayProfile(objectName) &&
            (null == role || role.equalsIgnoreCase(CPN_CONFORMANT_STANDARD)))
        {
          CIMProperty<?> cpRPInstanceID = objectName.getKey(CPN_INSTANCE_ID);
          String cvRPInstanceID = cpRPInstanceID != null ? (String)cpRPInstanceID.getValue() : null;
          if (isValidInstanceID(cvRPInstanceID) &&
              createRegisteredProfileOP(objectName, cvRPInstanceID).equalsModelPath(objectName))
          {
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            for (RMIObjectMapping device : devices)
            {
              if (isObjectPath)
              {
                iter.add(createECTPObjectPath(objectName, cvRPInstanceID, device.getRMIObject()));
              }
              else
              {
                iter.add(createECTPInstance(objectName, false, includeClassOrigin, propertyList, cvRPInstanceID, device.getRMIObject()));
              }
            }
          }
        }
        else if ("HITACHI_StorageSystem".equalsIgnoreCase(objectName.getObjectName()) &&
                 (null == role || role.equalsIgnoreCase(CPN_MANAGED_ELEMENT)))
        {
          // From the storage-system end, the device matching objectName is paired with every
          // profile version, all built from objectName.
          RMIObjectCache cache = isValidSSID(objectName);
          // A null cache stops the loop before anything is added, so an unknown storage system
          // gives an empty but completed result.
          for (String rpInstanceID : VALID_INSTANCE_IDS)
          {
            if (null == cache)
            {
              break;
            }
            if (isObjectPath)
            {
              iter.add(createECTPObjectPath(objectName, rpInstanceID, cache));
            }
            else
            {
              iter.add(createECTPInstance(objectName, false, includeClassOrigin, propertyList, rpInstanceID, cache));
            }
          }
        }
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
   
    if (null != iter)
    {
      iter.done();
    }
  }
}
