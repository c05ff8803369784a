/*
 * Publishes processor card instances and the indication filters that may be subscribed against
 * them, and hands all instance work to an instrumentation object loaded by class name in the
 * constructor. Enumeration fills the caller's iterator, while getInstance runs the read
 * authorization step before it asks the instrumentation for a single instance.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageProcessorCard extends BaseProvider {
  /**
   * These SELECT-style filters cover creation, deletion and modification of the card class. The
   * modification filter has no property condition, so it matches a change to any property.
   */
  private static String[] SUPPORTED_INDICATIONS = {
      "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_StorageProcessorCard",
      "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_StorageProcessorCard",
      "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_StorageProcessorCard"};

  public StorageProcessorCard() {
    super();
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorCardInstrumentation"));
  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
      boolean localOnly, boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    // Only the two trailing nulls are added here; the iterator, path, flags, property list and
    // filter arguments pass through as received.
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

  @Override
  public String[] getSupportedIndications() {
    // Returns the static array itself rather than a copy, so every instance and every caller
    // shares the one array.
    return SUPPORTED_INDICATIONS;
  }

}
