/*
 * Serves the association between a storage processor system and its SCSI protocol endpoints. Every
 * request goes to an instrumentation object that the constructor loads by class name. The
 * enumeration and walk methods put their results into the caller's iterator, and getInstance
 * performs the read check before it returns one instance. The provider has no fields of its own,
 * so all behaviour follows from the instrumentation chosen at construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageProcessorSystemDeviceSCSIProtocolEndpoint extends
    BaseAssociatorProvider {
  public StorageProcessorSystemDeviceSCSIProtocolEndpoint() {
    super();
    // The instrumentation name uses the shortened form SCSIPE rather than this class's full name,
    // so a search for the provider's own name will not find its instrumentation.
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemDeviceSCSIPEInstrumentation"));

  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
      boolean localOnly, boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    // Only the two trailing nulls are supplied here; all other arguments go through unchanged.
    getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath, null, null);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
      throws WBEMException {
    // The instance lookup below runs only after authorizeGet returns.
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
    // The reference walk is filtered by role only; it has no result class or result role.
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
    // The associator walk forwards the caller's result class and role filters so the
    // instrumentation can restrict what goes into iter. No authorization step is called here.
    getInstrumentation().assocEnumerate(iter, assocName, objectName,
        resultClass, role, resultRole, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath);
  }
}
