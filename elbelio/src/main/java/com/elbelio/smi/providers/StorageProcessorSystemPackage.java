/*
 * Provides the association between a storage processor system and its physical package by passing
 * every operation to an instrumentation object loaded from a class name in the constructor.
 * Enumeration and the reference and associator walks fill the caller's iterator, and getInstance
 * returns a single instance after the read check. Nothing is cached in the provider, so each call
 * reaches the instrumentation afresh.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageProcessorSystemPackage extends
    BaseAssociatorProvider {
  public StorageProcessorSystemPackage() {
    super();
    // The compiler does not check this class-name string, so it has to stay aligned with the
    // instrumentation class's actual name.
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemPackageInstrumentation"));

  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
      boolean localOnly, boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    // The two nulls at the end are this provider's only additions to the forwarded arguments.
    getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath, null, null);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
      throws WBEMException {
    // authorizeGet precedes the lookup, so the instance is fetched only after that check returns
    // normally.
    authorizeGet();
    return getInstrumentation().getInstance(op, localOnly,
        includeClassOrigin, propertyList);

  }

  @Override
  protected void refEnumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath assocName, CIMObjectPath objectName, String role,
      boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    // The reference walk receives a role filter but no result class or result role.
    getInstrumentation().refEnumerate(iter, assocName, objectName, role,
        includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath);
  }

  @Override
  protected void assocEnumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath assocName, CIMObjectPath objectName,
      String resultClass, String role, String resultRole,
      boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    // The associator walk forwards all three narrowing arguments (resultClass, role, resultRole)
    // unchanged. As with the other walks here, it calls no authorization step itself.
    getInstrumentation().assocEnumerate(iter, assocName, objectName,
        resultClass, role, resultRole, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath);
  }
}
