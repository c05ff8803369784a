/*
 * Serves the association between a storage pool and its primordial disk drives. It holds no data
 * of its own: it passes every request to an instrumentation object that the constructor chooses by
 * class name. Plain enumeration, single-instance lookup, reference walks and associator walks each
 * forward their arguments to that same instrumentation, which writes into the caller's iterator or
 * returns the instance. The constructor must complete first, because every other method reads the
 * instrumentation it sets.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StoragePoolPrimordialDiskDriveView extends
    BaseAssociatorProvider {

  public StoragePoolPrimordialDiskDriveView() {
    super();
    // The fully qualified name is an ordinary string that the compiler never checks, so it must be
    // kept in step with the real name of the instrumentation class.
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolPrimordialDiskDriveViewInstrumentation"));
  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
      boolean localOnly, boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    // Results go into iter rather than being returned. The two trailing nulls are the only
    // arguments this provider adds; every other argument passes through unchanged.
    getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath, null, null);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
      throws WBEMException {
    // authorizeGet runs before the instrumentation is consulted, so the lookup happens only once
    // the inherited read check has returned normally.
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
    // The reference walk takes a role filter but no result class or result role, and unlike
    // enumerate it adds no trailing null arguments.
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
    // resultClass, role and resultRole narrow which associated objects land in iter. None of the
    // three walk methods here calls an authorization step itself; only getInstance does.
    getInstrumentation().assocEnumerate(iter, assocName, objectName,
        resultClass, role, resultRole, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath);
  }
}
