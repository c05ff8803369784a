/*
 * Exposes product instances by passing enumeration and single-instance lookup to an
 * instrumentation object named in the constructor, with getInstance performing the read check
 * first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageProduct extends BaseProvider {

  public StorageProduct() {
    super();
    // The name is resolved at run time from this string and must match the instrumentation class
    // exactly.
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProductInstrumentation"));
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
    // The instance is fetched only after authorizeGet returns.
    authorizeGet();
    return getInstrumentation().getInstance(op, localOnly,
        includeClassOrigin, propertyList);

  }

}
