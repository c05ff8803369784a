/*
 * Answers get-instance and enumerate requests for one class by passing each request, unchanged, to
 * an instrumentation object chosen once in the constructor. getInstance checks authorization first
 * and then returns whatever the instrumentation returns. enumerate fills the caller's iterator
 * through the instrumentation and returns nothing.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Flash Memory Microcode Version Maintenance provider
 * 
 */
public class FlashMemoryMicrocodeVersionMaintenance
    extends BaseProvider
{
  /**
   * Constructor
   */
  public FlashMemoryMicrocodeVersionMaintenance()
  {
    // The instrumentation is named by a class-name string, so the compiler does not check it; if
    // that class is renamed or moved, this string must change too.
    setInstrumentation(
        BaseInstrumentation.getInstrumentationInstance(
      "com.elbelio.smi.maintenance.instrumentation.FlashMemoryMicrocodeVersionMaintenanceInstrumentation"));
  }

  /**
   * CIMInstance getInstance method.
   */
  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
       boolean includeClassOrigin, String[] propertyList)
          throws WBEMException
  {
    // Runs before the lookup, so if it throws, no instance is read.
    authorizeGet();
    return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
  }

  /**
   * Delegates enumeration to the instrumentation.
   */
  @Override
  protected void enumerate(CustomCloseableIterator<?> iter,
      CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList,
      String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException
  {
    getInstrumentation().enumerate(iter, op, localOnly,
        includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath, null, null);
  }
}
