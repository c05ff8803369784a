package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This represents an individual device micro-code version.
 */
public class SoftwareIdentity extends BaseProvider {

  /**
   * Constructor
   */
  public SoftwareIdentity() {
    // The base constructor finishes before the instrumentation is attached, so nothing it runs can
    // see it.
    super();
    // The instrumentation is named by a string that the compiler does not check against the class.
    // Renaming the class means updating this literal.
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.SoftwareIdentityInstrumentation"));
  } // constructor SoftwareIdentity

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
  protected void enumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
      String[] propertyList, String filterQueryLanguage,
      String filterQuery, boolean continueOnError, boolean isObjectPath)
      throws WBEMException {
    // A plain delegation. The two filter Strings and the booleans are positional, and the last two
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
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
      throws WBEMException {
    // The read check runs before the instance is looked up. If it throws, the instrumentation is
    // not reached.
    authorizeGet();
    // localOnly and includeClassOrigin are both boolean, so only their position separates them.
    return getInstrumentation().getInstance(op, localOnly,
        includeClassOrigin, propertyList);
  } // getInstance

} // class SoftwareIdentity
