/*
 * Handles instance, enumeration, association and reference requests for an association class by
 * passing each one straight to an instrumentation object fixed in the constructor. No argument is
 * changed or reordered on the way. getInstance is the only method that calls authorizeGet first.
 * The enumeration methods write into the caller's iterator and return nothing.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseAssociatorProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * LDEV Extent Maintenance LDEV Extent provider
 * 
 */
public class LDEVExtentMaintenanceLDEVExtent
    extends BaseAssociatorProvider
{
  /**
   * Constructor
   */
  public LDEVExtentMaintenanceLDEVExtent()
  {
    // Because the instrumentation is named only by this string, the compiler cannot verify it. It
    // must name the instrumentation class for this association.
    setInstrumentation(
        BaseInstrumentation.getInstrumentationInstance(
      "com.elbelio.smi.maintenance.instrumentation.LDEVExtentMaintenanceLDEVExtentInstrumentation"));
  }

  /**
   * CIMInstance getInstance method.
   */
  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
       boolean includeClassOrigin, String[] propertyList)
          throws WBEMException
  {
    // Authorization precedes delegation, so a throw stops the request before any instance is read.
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
    // The association filters resultClass, role and resultRole are forwarded as received. Results
    // arrive only through iter.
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
    // The two extra parameters of the instrumentation's enumerate are given null.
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
    // Same flow as assocEnumerate, but with no resultClass or resultRole arguments to pass.
    getInstrumentation().refEnumerate(iter,
        assocName, objectName, role, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath);
  }
}
