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
public class SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent
    extends BaseAssociatorProvider {

  /**
   * Constructor
   */
  public SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent() {
    // The base constructor finishes before the instrumentation is attached, so nothing it runs can
    // see the instrumentation set on the next line.
    super();
    // The instrumentation class is named by a string literal that the compiler does not check. It
    // must be kept in step with that class's real name and package.
    setInstrumentation(
        BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation"));
  } // constructor SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent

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
    // A straight delegation. The two filter Strings and the boolean flags are positional, so
    // reordering them would still compile. The last two arguments are always null from this
    // provider.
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
    // assocName comes before op, as in this method's signature. Both are CIMObjectPath, so
    // reversing them would compile silently.
    getInstrumentation().refEnumerate(iter, assocName, op, role,
        includeClassOrigin, propertyList, filterQueryLanguage,
        filterQuery, continueOnError, isObjectPath);
  } // refEnumerateInstance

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
    // The read check runs first. If it throws, the instrumentation is not consulted. No other
    // method in this class calls an authorize method itself.
    authorizeGet();
    // The options pass through unchanged. The two booleans must keep their order.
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
    // resultClass comes before role and resultRole. All three are Strings, so only their position
    // distinguishes them.
    getInstrumentation().assocEnumerate(iter, assocName, op,
        resultClass, role, resultRole, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery, continueOnError,
        isObjectPath);
  } // assocEnumerateInstance
} // class SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent
