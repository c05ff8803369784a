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
public class SnapshotVolumeSettingVolumeView extends
    BaseAssociatorProvider {

  /**
   * Constructor
   */
  public SnapshotVolumeSettingVolumeView() {
    // The base constructor finishes before the instrumentation is attached, so nothing it runs can
    // see the instrumentation set on the next line.
    super();
    // The instrumentation class is named by a plain string that the compiler does not check.
    // Renaming or moving that class needs this literal changed too.
    setInstrumentation(
        BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.SnapshotVolumeSettingVolumeViewInstrumentation"));
  } // constructor SnapshotVolumeSettingVolumeView

  /*
   * ============ Delegations to instrumentation =============================
   */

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
    // resultClass comes before role and resultRole, the order of this method's signature. All
    // three are Strings, so a swap would still compile.
    getInstrumentation().assocEnumerate(iter, assocName, op,
        resultClass, role, resultRole, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery, continueOnError,
        isObjectPath);
  } // assocEnumerateInstance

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
    // A straight delegation. The filter Strings and the boolean flags are positional. The last two
    // arguments are always null from this provider.
    getInstrumentation().enumerate(iter, op, localOnly,
        includeClassOrigin, propertyList, filterQueryLanguage,
        filterQuery, continueOnError, isObjectPath, null, null);
  } // enumerateInstance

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
    // The read check runs before the lookup. If it throws, no instance is fetched. No other method
    // in this class calls an authorize method.
    authorizeGet();
    // localOnly and includeClassOrigin share a type and must keep this order.
    return getInstrumentation().getInstance(op, localOnly,
        includeClassOrigin, propertyList);
  } // getInstance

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
    // assocName comes before op. Both are CIMObjectPath, so reversing them would compile but
    // change the source object.
    getInstrumentation().refEnumerate(iter, assocName, op, role,
        includeClassOrigin, propertyList, filterQueryLanguage,
        filterQuery, continueOnError, isObjectPath);
  } // refEnumerateInstance

} // class SnapshotVolumeSettingVolumeView
