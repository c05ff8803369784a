/*
 * Answers queries on the association between a storage processor system and its Fibre Channel port
 * devices. Every operation forwards to an instrumentation object that the constructor resolves
 * from a class name: instance enumeration and the reference and associator walks fill the caller's
 * iterator, and getInstance returns a single result. The provider keeps no state beyond that
 * instrumentation, so the constructor must finish before any query runs.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageProcessorSystemDeviceFCPort extends
    BaseAssociatorProvider {
  public StorageProcessorSystemDeviceFCPort() {
    super();
    // The class name is a plain string, so renaming the instrumentation class needs a matching
    // edit here; the compiler will not catch a mismatch.
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemDeviceFCPortInstrumentation"));

  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
      boolean localOnly, boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    // The two trailing nulls are the only values this provider contributes, and everything else is
    // forwarded unchanged into the instrumentation's enumerate.
    getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath, null, null);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
      throws WBEMException {
    // The read authorization check comes first, so the instrumentation is asked for the instance
    // only after authorizeGet has returned.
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
    // The reference walk filters by role alone; it carries no result class or result role and adds
    // no trailing nulls.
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
    // The associator walk forwards resultClass, role and resultRole so the instrumentation can
    // narrow what goes into iter. It calls no authorization step of its own.
    getInstrumentation().assocEnumerate(iter, assocName, objectName,
        resultClass, role, resultRole, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath);
  }
}
