/*
 * Handles instance, enumeration, association and reference requests for an association class by
 * forwarding each one to an instrumentation object set in the constructor. Arguments keep their
 * values and order. getInstance alone calls authorizeGet before delegating. The enumeration
 * methods fill the caller's iterator instead of returning results.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseAssociatorProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Local Mode Table Maintenance Storage System provider
 * 
 */
public class LocalModeTableMaintenanceStorageSystem
    extends BaseAssociatorProvider
{
  /**
   * Constructor
   */
  public LocalModeTableMaintenanceStorageSystem()
  {
    // The instrumentation is looked up by a class-name string, so the compiler does not verify it.
    // Keep this string in step with the matching instrumentation class.
    setInstrumentation(
        BaseInstrumentation.getInstrumentationInstance(
      "com.elbelio.smi.maintenance.instrumentation.LocalModeTableMaintenanceStorageSystemInstrumentation"));
  }

  /**
   * CIMInstance getInstance method.
   */
  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
       boolean includeClassOrigin, String[] propertyList)
          throws WBEMException
  {
    // Authorization is checked first, so if it throws, the instrumentation never sees the request.
    authorizeGet();
    return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
  }

  /**
   * Delegates association enumeration to the instrumentation.
   */
  @Override
  protected void assocEnumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath assocName, CIMObjectPath objectName,
      String resultClass, String role, String resultRole,
      boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException
  {
    // Forwards the association filters resultClass, role and resultRole as given, and writes the
    // results into iter.
    getInstrumentation().assocEnumerate(iter,
        assocName, objectName, resultClass, role, resultRole,
        includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath);
  }
 
  /**
   * Delegates enumeration to the instrumentation.
   */
  @Override
  protected void enumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException
  {
    // The instrumentation's enumerate takes two parameters beyond this method's, and both receive
    // null.
    getInstrumentation().enumerate(iter, op, localOnly,
        includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath, null, null);
  }

  /**
   * Delegates reference enumeration to the instrumentation.
   */
  @Override
  protected void refEnumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath assocName, CIMObjectPath objectName,
      String role,
      boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException
  {
    // Follows the same pattern as assocEnumerate, but without the resultClass and resultRole
    // arguments.
    getInstrumentation().refEnumerate(iter,
        assocName, objectName, role, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath);
  }
}
