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
public class SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent extends 
    BaseAssociatorProvider {

  /**
   * Constructor
   */
  public SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent() {
    // The base constructor finishes before the instrumentation is attached, so nothing it runs can
    // see the instrumentation set on the next line.
    super();
    // The instrumentation class is named by a plain string that the compiler does not check.
    // Renaming or moving the class means updating this literal. Every delegating method below uses
    // the instance set here.
    setInstrumentation(
        BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.SnapshotVolumeBasedOnSnapshotVolumeCompositeExtentInstrumentation"));
  } // constructor SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent

  /*
   * ============ Overriden policies ===============================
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
    // The read check runs first. If it throws, the instrumentation is never asked for the
    // instance. No other method in this class calls an authorize method.
    authorizeGet();
    // The request options pass through unchanged. localOnly and includeClassOrigin share a type,
    // so only their position keeps them apart.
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
    // A plain delegation. filterQueryLanguage and filterQuery are both Strings and must keep this
    // order. This provider always passes null for the last two arguments.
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
    // assocName comes before op, as in this method's signature. Both are CIMObjectPath, so a swap
    // would compile but start the reference walk from the wrong object.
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
    // resultClass comes before role and resultRole, matching this method's signature. The three
    // Strings are told apart only by position.
    getInstrumentation().assocEnumerate(iter, assocName, op,
        resultClass, role, resultRole, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery, continueOnError,
        isObjectPath);
  } // assocEnumerateInstance

  /*
   * ============= Providers Built-in Methods ================================
   */

  // There no expose methods associated with this class
} // class SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent
