/*
 * Turns CIM requests for one class into direct calls on an instrumentation object that the
 * constructor selects and stores on the base class. getInstance performs an authorization check
 * and then returns the instrumentation's result. enumerate, refEnumerate and assocEnumerate
 * forward every argument untouched, with results written into the iterator the caller passes in.
 * Changing behaviour means changing the instrumentation, since nothing else is decided here.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSystemPackageDKC extends BaseAssociatorProvider {

  public StorageSystemPackageDKC() {
    // The class name is a plain string literal, so the compiler cannot catch a mismatch with the
    // instrumentation class.
    this.setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemPackageDKCInstrumentation"));
  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    // Two extra trailing parameters of the instrumentation's enumerate are always null from this
    // provider.
    this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage,
        filterQuery, continueOnError, isObjectPath, null, null);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
      String[] propertyList) throws WBEMException {
    // Ordered before the fetch so the check comes first; enumeration and association calls here do
    // not make it.
    this.authorizeGet();
    return this.getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
  }

  @Override
  protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
      String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList,
        filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
  }

  @Override
  protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
      String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
      throws WBEMException {
    this.getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole,
        includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
  }
}
