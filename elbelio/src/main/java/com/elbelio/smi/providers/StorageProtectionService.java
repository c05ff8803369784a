/*
 * Exposes the protection service: it enumerates and reads service instances, and it runs extrinsic
 * methods on them. Each operation is forwarded to an instrumentation object loaded by class name.
 * Reads go through authorizeGet, while method invocation goes through authorizeSet, the check used
 * where a call may change state.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageProtectionServiceInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageProtectionService extends BaseProvider {

  public StorageProtectionService() {
    super();
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProtectionServiceInstrumentation"));
  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
      boolean localOnly, boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath, null, null);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
      throws WBEMException {
    authorizeGet();
    return getInstrumentation().getInstance(op, localOnly,
        includeClassOrigin, propertyList);
  }

  // Narrows the return type to the service-specific instrumentation.
  @Override
  public StorageProtectionServiceInstrumentation getInstrumentation()
      throws WBEMException {
    // The cast succeeds only if the object set in the constructor is a
    // StorageProtectionServiceInstrumentation or a subclass of it; any other type throws
    // ClassCastException when the cast runs.
    return (StorageProtectionServiceInstrumentation) super.getInstrumentation();
  }

  @Override
  public Object invokeMethod(CIMObjectPath op, String methodName,
      CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
      throws WBEMException {
    // Method calls use the write authorization step rather than the read step used by getInstance,
    // and they are forwarded only after it returns. Output values are written into outArgs by the
    // instrumentation, and the method's return value is passed back unchanged.
    authorizeSet();
    return getInstrumentation().invokeMethod(op, methodName, inArgs, outArgs);
  }
}
