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
public class SnapshotVolumeSetting extends BaseProvider {

  /** Subscribed indications */
  private static String[] SUPPORTED_INDICATIONS = { };

  /**
   * Constructor
   */
  public SnapshotVolumeSetting() {
    // The base constructor finishes before the instrumentation is attached, so nothing it runs can
    // see it.
    super();
    // The instrumentation is looked up by a string class name that the compiler does not check.
    // Renaming the instrumentation class means changing this literal.
    setInstrumentation(
        BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.SnapshotVolumeSettingInstrumentation"));
  } // constructor SnapshotVolumeSetting

  /*
   * ============ Overriden policies ============================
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
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
      throws WBEMException {
    // The read check comes before the lookup. If it throws, the instrumentation is never reached.
    authorizeGet();
    // localOnly and includeClassOrigin are both boolean and are matched only by position.
    return getInstrumentation().getInstance(op, localOnly,
        includeClassOrigin, propertyList);
  } // getInstance

  /*
   * ============ Delegations to instrumentation ==============================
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
  protected void enumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
      String[] propertyList, String filterQueryLanguage,
      String filterQuery, boolean continueOnError, boolean isObjectPath)
      throws WBEMException {
    // A plain delegation. The two filter Strings must keep their order, and this provider always
    // passes null for the last two arguments.
    getInstrumentation().enumerate(iter, op, localOnly,
        includeClassOrigin, propertyList, filterQueryLanguage,
        filterQuery, continueOnError, isObjectPath, null, null);
  } // enumerateInstance

  /*
   * ============ Subscriptions ==============================================
   */

  /** {@inheritDoc} */
  @Override
  public String[] getSupportedIndications() {
    // The array is empty, so no indications are subscribed. The same static array instance goes to
    // every caller.
    return SUPPORTED_INDICATIONS;
  } // getSupportedIndications

} // class SnapshotVolumeSetting
