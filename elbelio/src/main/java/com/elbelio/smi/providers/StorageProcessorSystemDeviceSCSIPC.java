/*
 * Handles the association between a storage processor system and its SCSI protocol controller
 * devices by delegating each request to an instrumentation object named in the constructor.
 * Enumeration, reference walks and associator walks write into the iterator the caller supplies,
 * and getInstance returns one instance after the read check. Apart from the instrumentation set at
 * construction, the provider holds no state, and every method depends on that object being in
 * place.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageProcessorSystemDeviceSCSIPC extends
    BaseAssociatorProvider {
  public StorageProcessorSystemDeviceSCSIPC() {
    super();
    // This is resolved at run time from the string, so the name must match the instrumentation
    // class exactly.
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemDeviceSCSIPCInstrumentation"));

  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
      boolean localOnly, boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    // Apart from the two trailing nulls it adds, the call forwards the caller's arguments in their
    // original order.
    getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath, null, null);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
      throws WBEMException {
    // Because authorizeGet runs first, the instrumentation is never asked for the instance unless
    // that check completes normally.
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
    // The reference walk forwards only a role filter, with no result class or result role and no
    // extra null arguments.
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
    // The associator walk passes on the result class and both role filters that restrict what
    // lands in iter. Like refEnumerate, it calls no authorization step here.
    getInstrumentation().assocEnumerate(iter, assocName, objectName,
        resultClass, role, resultRole, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath);
  }
}
