package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageCapabilitiesInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This is the super class that describes a storage system's capabilities.
 */
public class StorageCapabilities extends BaseProvider {

  /**
   * Constructor
   */
  public StorageCapabilities() {
    // The base constructor finishes before the instrumentation is attached, so nothing it runs can
    // see it.
    super();
    // The string must name StorageCapabilitiesInstrumentation or a subclass of it, because the
    // getInstrumentation override casts to that type. The compiler does not check this literal.
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesInstrumentation"));
  } // constructor StorageCapabilities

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
  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
      throws WBEMException {
    // The read check runs before the lookup. If it throws, the instrumentation is not consulted.
    authorizeGet();
    // localOnly and includeClassOrigin are both boolean and must keep this order.
    return getInstrumentation().getInstance(op, localOnly,
        includeClassOrigin, propertyList);
  } // getInstance

  /*
   * ============ Overridden policies  =========================================
   */

  @Override
  public StorageCapabilitiesInstrumentation getInstrumentation()
      throws WBEMException {
    // The covariant return type gives callers the specific instrumentation type without a cast of
    // their own. If the instance set in the constructor is of another type, this cast throws
    // ClassCastException on every call.
    return (StorageCapabilitiesInstrumentation) super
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
    // Invoking a method is checked as a set operation, not a get. The check runs before
    // delegation, so if it throws, the method is never invoked.
    authorizeSet();
    // inArgs and outArgs are both CIMArgument arrays and are passed by position. The
    // instrumentation fills outArgs in the caller's array.
    return getInstrumentation().invokeMethod(op, methodName, inArgs,
        outArgs);
  } // invokeMethod
} // class StorageCapabilities
