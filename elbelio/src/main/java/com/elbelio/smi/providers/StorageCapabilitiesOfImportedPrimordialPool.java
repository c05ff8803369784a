package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageCapabilitiesOfImportedPrimordialPoolInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for the storage capabilities of imported primordial pools.
 */
public class StorageCapabilitiesOfImportedPrimordialPool extends
    BaseProvider {

  /**
   * Constructor
   */
  public StorageCapabilitiesOfImportedPrimordialPool() {
    // The base constructor finishes before the instrumentation is attached, so nothing it runs can
    // see it.
    super();
    // The string must name the instrumentation type that getInstrumentation casts to, or a
    // subclass of it. Otherwise every delegating call fails at the cast.
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfImportedPrimordialPoolInstrumentation"));
  } // constructor StorageCapabilitiesOfImportedPrimordialPool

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
    // This reaches the instrumentation through the getInstrumentation override, so a read check
    // runs here too. The last two arguments are always null from this provider.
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
    // The read check runs here, and again inside getInstrumentation, so a single getInstance call
    // runs authorizeGet twice.
    authorizeGet();
    // localOnly and includeClassOrigin are both boolean and must keep this order.
    return getInstrumentation().getInstance(op, localOnly,
        includeClassOrigin, propertyList);
  } // getInstance

  /*
   * ============ Overridden policies  ===================================
   */

  @Override
  protected StorageCapabilitiesOfImportedPrimordialPoolInstrumentation getInstrumentation()
      throws WBEMException {
    // Every path to the instrumentation in this class passes through here. As a result, enumerate
    // gets a read check, getInstance gets a second one, and invokeMethod runs authorizeSet and
    // then authorizeGet. The check happens before the cast.
    authorizeGet();
    // The cast throws ClassCastException if the instance attached in the constructor is not of
    // this type.
    return (StorageCapabilitiesOfImportedPrimordialPoolInstrumentation) super
        .getInstrumentation();
  } // getInstrumentation

  /*
   * ============ Methods available to providers =============================
   */

  /**
   * Authorize and delegate to instrumentation.
   * 
   * @param op
   *            Path of instance to invoke on.
   * @param methodName
   *            Method to invoke.
   * @param inArgs
   *            Arguments to pass to method.
   * @param outArgs
   *            Arguments that will be returned by method.
   * @throws WBEMException
   *             with
   *             * CIM_ERR_ACCESS_DENIED the user does not have access
   *             * CIM_ERR_NOT_SUPPORTED operation not supported
   *             * CIM_INVALID_NAMESPACE if another namespace is found
   *             * CIM_ERR_INVALID_PARAMETER if a parameter is malformed
   *             * CIM_ERR_INVALID_CLASS if the class specified was not
   *               found
   *             * CIM_ERR_NOT_FOUND either the instance or method could
   *               not be found
   *             * CIM_ERR_FAILED some other unspecified error occurred
   */
  @Override
  public Object invokeMethod(CIMObjectPath op, String methodName,
      CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
      throws WBEMException {
    // Invoking a method is checked as a set operation. The read check in getInstrumentation
    // follows it, so both checks run before anything is delegated.
    authorizeSet();
    // inArgs and outArgs are both CIMArgument arrays and are matched by position. outArgs is
    // passed on so the instrumentation can fill in the caller's array.
    return getInstrumentation().invokeMethod(op, methodName, inArgs,
        outArgs);
  } // invokeMethod
} // class StorageCapabilitiesOfImportedPrimordialPool
