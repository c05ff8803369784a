/*
 * Exposes protection-capability instances. Enumeration and single-instance lookup are forwarded to
 * an instrumentation object that the constructor loads by class name, and getInstance applies the
 * read check first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageProtectionCapabilities extends BaseProvider {
  public StorageProtectionCapabilities() {
    super();
    // Because this is a plain string, renaming the instrumentation class requires a matching edit
    // here.
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProtectionCapabilitiesInstrumentation"));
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
    // authorizeGet runs before the instance is requested from the instrumentation.
    authorizeGet();
    return getInstrumentation().getInstance(op, localOnly,
        includeClassOrigin, propertyList);

  }
}
