/*
 * Forwards get-instance and enumerate requests for one class to an instrumentation object set in
 * the constructor, and publishes the indication queries this provider supports. getInstance calls
 * authorizeGet before delegating. enumerate returns results only through the iterator it is given.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * LDEV Extent Maintenance provider
 * 
 */
public class LDEVExtentMaintenance
    extends BaseProvider
{
  /**
   * Defines three filter queries covering creation, deletion and modification indications for
   * instances of the maintenance class named in the strings.
   */
  private static String [] SUPPORTED_INDICATIONS = {
    "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA " +
        "HITACHI_LDEVExtentMaintenance",
    "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA " +
        "HITACHI_LDEVExtentMaintenance",
    "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA " +
        "HITACHI_LDEVExtentMaintenance"
  };

  /**
   * Constructor
   */
  public LDEVExtentMaintenance()
  {
    // The instrumentation is chosen by class-name string, so renaming that class without changing
    // this string is not detected at compile time.
    setInstrumentation(
        BaseInstrumentation.getInstrumentationInstance(
      "com.elbelio.smi.maintenance.instrumentation.LDEVExtentMaintenanceInstrumentation"));
  }

  /**
   * CIMInstance getInstance method.
   */
  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
       boolean includeClassOrigin, String[] propertyList)
          throws WBEMException
  {
    // Runs ahead of the lookup, so if it throws, no instance is fetched.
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
    // Both trailing arguments are null; this method has no values of its own to give them.
    getInstrumentation().enumerate(iter, op, localOnly,
        includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
        continueOnError, isObjectPath, null, null);
  }

  /**
   * getSupportedIndications
   *
   * @return the supported indication queries
   */
  @Override
  public String[] getSupportedIndications() {
    // Returns the shared static array itself on each call.
    return SUPPORTED_INDICATIONS;
  }
}
