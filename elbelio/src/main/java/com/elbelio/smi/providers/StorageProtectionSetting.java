/*
 * Exposes protection-setting instances. Enumeration and single-instance lookup are forwarded to an
 * instrumentation object named by class in the constructor, and getInstance performs the read
 * check first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageProtectionSetting extends BaseProvider {
  public StorageProtectionSetting() {
    super();
    // This class-name string is resolved at run time, so the compiler will not catch a mismatch
    // with the real instrumentation class.
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProtectionSettingInstrumentation"));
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
    // The instrumentation is asked for the instance only after authorizeGet has returned.
    authorizeGet();
    return getInstrumentation().getInstance(op, localOnly,
        includeClassOrigin, propertyList);

  }

}
