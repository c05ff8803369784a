/*
 * Forwards instance lookups and enumerations for one CIM class to an instrumentation object set in
 * the constructor, and advertises no indications. Unlike the associator providers, it extends
 * BaseProvider and has no association or reference methods.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageTier extends BaseProvider {

  /**
   * Empty, so the provider offers no indication filters.
   */
  private static String[] SUPPORTED_INDICATIONS = {};

  public StorageTier() {
    this.setInstrumentation(
        BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageTierInstrumentation"));
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
      String[] propertyList) throws WBEMException {
    // The authorization check runs before the instance is fetched; enumerate skips it.
    this.authorizeGet();
    return this.getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    // The two trailing nulls fill instrumentation parameters this provider does not use.
    this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage,
        filterQuery, continueOnError, isObjectPath, null, null);
  }

  @Override
  public String[] getSupportedIndications() {
    return SUPPORTED_INDICATIONS;
  }
}
