/*
 * Exposes the storage processor as computer-system instances and lists the indication filters it
 * supports. All instance work goes to an instrumentation object that the constructor loads by
 * class name. Enumeration writes its results into the caller's iterator, and getInstance calls
 * authorizeGet before the lookup.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageProcessorSystem extends BaseProvider {
  /**
   * The creation and deletion filters match any computer system. The three modification filters
   * all compare OperationalStatus in the new instance with the previous one, so only a status
   * change satisfies them. They spell the property three ways: class-qualified with the [*]
   * element form, bare, and class-qualified without [*].
   */
  private static String[] SUPPORTED_INDICATIONS = {
      "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ComputerSystem",
      "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ComputerSystem",
      "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ComputerSystem AND SourceInstance.CIM_ComputerSystem::OperationalStatus[*] <> PreviousInstance.CIM_ComputerSystem::OperationalStatus[*]",
      "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ComputerSystem AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus",
      "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ComputerSystem AND SourceInstance.CIM_ComputerSystem::OperationalStatus <> PreviousInstance.CIM_ComputerSystem::OperationalStatus"};

  public StorageProcessorSystem() {
    super();
    setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"));

  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
      boolean localOnly, boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    // Results land in iter, and the two trailing nulls are the only arguments this provider
    // supplies itself.
    getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
        propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath, null, null);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList)
      throws WBEMException {
    authorizeGet();
    // Reached only after authorizeGet has returned without throwing.
    return getInstrumentation().getInstance(op, localOnly,
        includeClassOrigin, propertyList);

  }

  @Override
  public String[] getSupportedIndications() {
    // Hands out the shared static array, not a copy.
    return SUPPORTED_INDICATIONS;
  }
}
