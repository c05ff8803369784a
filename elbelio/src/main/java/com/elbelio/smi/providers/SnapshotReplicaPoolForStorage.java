package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Top of SPAN in the storage namespace.
 * A folder-like collection of snapshot resources available for
 * the StorageElement.  Note when going down the dependency path 
 * SnapshotReplicaPool -> SnapshotVolumeSetting -> SnapshotVolumeView -> 
 * SnapshotVolumeBasedOnSnapshotVolumeExtent -> SnapshotVolumeExtent ->
 * SnapshotVolumeCompositExtent to the CLDEV we will have multiple
 * SnapshotVolumeExtents leading to a SnapshotVolumeCompositExtent but
 * we will all ways have only one SnapshotVolumeCompositExtent that uses
 * the CLDEV.
 * There is no methods that operate on Instance of this class, the
 * method invokeMethod is not defined.
 */
public class SnapshotReplicaPoolForStorage extends 
        BaseAssociatorProvider {

  /** Subscribed indications */
  private static String[] SUPPORTED_INDICATIONS = { };

  /**
   * Constructor
   */
  public SnapshotReplicaPoolForStorage() {
    // The base constructor finishes before the instrumentation is attached, so nothing it runs can
    // see the instrumentation set on the next line.
    super();
    // The instrumentation is found by its fully qualified class name, given as a plain string. The
    // compiler does not tie this string to that class, so renaming or moving the class means
    // changing this literal too. Every method below delegates to the instance set here.
    setInstrumentation(
        BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.SnapshotReplicaPoolForStorageInstrumentation"));
  } // constructor SnapshotReplicaPoolForStorage

  /*
   * ============ Overridden policies  ==================================
   */

  /**
   * Authorize and delegate to instrumentation
   * 
   * @param op
   *            Path of instance to get.
   * @param localOnly
   *            flag to tell to return inherited properties.
   * @param includeClassOrigin
   *            Flag to indicate that class origin qualifiers be set.
   * @param propertyList
   *            Only this list of properties shall have values set by
   *            the provider
   * @return CIMInstance of the requested instance.
   * @throws WBEMException
   *             with
   *             * CIM_ERR_ACCESS_DENIED the user does not have access
   *             * CIM_ERR_NOT_SUPPORTED operation not supported
   *             * CIM_INVALID_NAMESPACE if another namespace is found
   *             * CIM_ERR_INVALID_PARAMETER if a parameter is malformed
   *             * CIM_ERR_INVALID_CLASS if the class specified was not
   *               found
   *             * CIM_ERR_NOT_FOUND if the instance could not be found
   *             * CIM_ERR_FAILED some other unspecified error occurred
   */
  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
      throws WBEMException {
    // The read check runs before the lookup. If it throws, the instrumentation is never reached.
    // In this class, getInstance is the only method that calls an authorize method itself.
    authorizeGet();
    // All four request options are passed through unchanged. localOnly and includeClassOrigin are
    // both boolean, so they are matched by position only and must stay in this order.
    return getInstrumentation().getInstance(op, localOnly,
        includeClassOrigin, propertyList);
  } // getInstance

  /*
   * ============ Delegations to instrumentation =============================
   */

  /**
   * Delegate to instrumentation.
   * 
   * @param op
   *            the {@link CIMObjectPath} to begin enumerate from
   * @param localOnly
   *            only include properties local to this instance
   * @param includeClassOrigin
   *            include properties origin in this instance
   * @param propertyList
   *            the properties to be returned
   * @param filterQueryLanguage
   *            the {@link QueryLanguageType}
   * @param filterQuery
   *            the query {@link String}
   * @param continueOnError
   *            continue on error
   * @param isObjectPath
   *            specifies type of result to return,
   *            <code>true</code> for object path,
   *            <code>false</code> for instance
   * @throws WBEMException
   *             with
   *             * CIM_ERR_ACCESS_DENIED the user does not have access
   *             * CIM_ERR_NOT_SUPPORTED operation not supported
   *             * CIM_INVALID_NAMESPACE namespace not found
   *             * CIM_ERR_INVALID_PARAMETER if parameters are
   *             malformed
   *             * CIM_ERR_INVALID_CLASS if the class is not found
   *             * CIM_ERR_FAILED some other unspecified error occurred
   * 
   */
  @Override
  protected void enumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
      String[] propertyList, String filterQueryLanguage,
      String filterQuery, boolean continueOnError, boolean isObjectPath)
      throws WBEMException {
    // A straight pass-through. filterQueryLanguage and filterQuery are both Strings, and four
    // flags are booleans, so swapping any of them would still compile. This provider always passes
    // null for the last two arguments.
    getInstrumentation().enumerate(iter, op, localOnly,
        includeClassOrigin, propertyList, filterQueryLanguage,
        filterQuery, continueOnError, isObjectPath, null, null);
  } // enumerateInstance

  /**
   * Delegate to instrumentation.
   * 
   * @param op
   *            the {@link CIMObjectPath} to begin enumerate from
   * @param assocName
   *            the {@link CIMObjectPath} of the association
   * @param role
   *            the {@link String} role
   * @param includeClassOrigin
   *            include properties origin in this instance
   * @param propertyList
   *            the properties to be returned
   * @param filterQueryLanguage
   *            the {@link QueryLanguageType}
   * @param filterQuery
   *            the query {@link String}
   * @param continueOnError
   *            continue on error
   * @param isObjectPath
   *            specifies type of result to return,
   *            <code>true</code> for object path,
   *            <code>false</code> for instance
   * @throws WBEMException
   *             with
   *             * CIM_ERR_ACCESS_DENIED the user does not have access
   *             * CIM_ERR_NOT_SUPPORTED operation not supported
   *             * CIM_INVALID_NAMESPACE namespace not found
   *             * CIM_ERR_INVALID_PARAMETER if parameters are
   *             malformed
   *             * CIM_ERR_INVALID_CLASS if the class is not found
   *             * CIM_ERR_FAILED some other unspecified error occurred
   */
  @Override
  protected void refEnumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath assocName, CIMObjectPath op, String role,
      boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath)
      throws WBEMException {
    // assocName comes before op, as in this method's own signature. Both are CIMObjectPath, so
    // reversing them would still compile but send the wrong path as the source object.
    getInstrumentation().refEnumerate(iter, assocName, op, role,
        includeClassOrigin, propertyList, filterQueryLanguage,
        filterQuery, continueOnError, isObjectPath);
  } // refEnumerateInstance

  /**
   * Delegate to instrumentation.
   * 
   * @param op
   *            the {@link CIMObjectPath} to begin enumerate from
   * @param assocName
   *            the {@link CIMObjectPath} of the association
   * @param role
   *            the {@link String} role
   * @param resultClass
   *            the {@link String} result class
   * @param resultRole
   *            the {@link String} result role
   * @param includeClassOrigin
   *            include properties origin in this instance
   * @param propertyList
   *            the properties to be returned
   * @param filterQueryLanguage
   *            the {@link QueryLanguageType}
   * @param filterQuery
   *            the query {@link String}
   * @param continueOnError
   *            continue on error
   * @param isObjectPath
   *            specifies type of result to return,
   *            <code>true</code> for object path,
   *            <code>false</code> for instance
   * @throws WBEMException
   *             with
   *             * CIM_ERR_ACCESS_DENIED the user does not have access
   *             * CIM_ERR_NOT_SUPPORTED operation not supported
   *             * CIM_INVALID_NAMESPACE namespace not found
   *             * CIM_ERR_INVALID_PARAMETER if parameters are
   *             malformed
   *             * CIM_ERR_INVALID_CLASS if the class is not found
   *             * CIM_ERR_FAILED some other unspecified error occurred
   */
  @Override
  protected void assocEnumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath assocName, CIMObjectPath op, String resultClass,
      String role, String resultRole, boolean includeClassOrigin,
      String[] propertyList, String filterQueryLanguage,
      String filterQuery, boolean continueOnError, boolean isObjectPath)
      throws WBEMException {
    // resultClass comes before role and resultRole, the same order as this method's signature. All
    // three are Strings, so only their position tells them apart.
    getInstrumentation().assocEnumerate(iter, assocName, op,
        resultClass, role, resultRole, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery, continueOnError,
        isObjectPath);
  } // assocEnumerateInstance

  /*
   * ============= Providers Built-in Methods ================================
   */

  // There no expose methods associated with this class

  /*
   * ============ Subscriptions ==============================================
   */

  /** {@inheritDoc} */
  @Override
  public String[] getSupportedIndications() {
    // The array is empty, so this provider subscribes to no indications. The same static array
    // instance is handed to every caller.
    return SUPPORTED_INDICATIONS;
  } // getSupportedIndications

} // class SnapshotReplicaPoolForStorage
