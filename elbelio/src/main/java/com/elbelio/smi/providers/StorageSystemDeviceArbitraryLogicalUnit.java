/*
 * Answers the CIM operations for one association class by handing every call, with its arguments
 * unchanged, to an instrumentation object that the constructor looks up by class name. The
 * provider holds no data of its own, and the enumeration, reference and associator traversals are
 * filled into the caller's iterator by the instrumentation. getInstance runs authorizeGet before
 * delegating, so a refused caller never reaches the instrumentation. The constructor must set the
 * instrumentation before any operation runs, because every method reads it back through
 * getInstrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider delegating to StorageSystemDeviceArbitraryLogicalUnitInstrumentation.
 * 
 */
public class StorageSystemDeviceArbitraryLogicalUnit extends BaseAssociatorProvider
{
  /**
   * Fetches the instrumentation by its fully qualified class name and registers it with the base
   * provider for later calls.
   */
  public StorageSystemDeviceArbitraryLogicalUnit()
  {
    setInstrumentation(
           BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemDeviceArbitraryLogicalUnitInstrumentation"));
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
    boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
      throws WBEMException
  {
    // The instrumentation's enumerate takes two trailing arguments beyond this method's own, and
    // both are passed as null.
    getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
        propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
  }

  /**
   * {@inheritDoc}.
   * 
   * @throws WBEMException if problem with instance.
   */
  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
    boolean includeClassOrigin, String[] propertyList) throws WBEMException
  {
    // The authorization check comes first, so a refused request never touches the instrumentation.
    authorizeGet();
    return getInstrumentation().getInstance(op, localOnly, includeClassOrigin,
        propertyList);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  protected void refEnumerate(CustomCloseableIterator<?> iter,
                              CIMObjectPath assocName,
                              CIMObjectPath objectName, String role,
                              boolean includeClassOrigin,
                              String[] propertyList,
                              String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
    throws WBEMException
  {
    // Reference and associator calls map one to one onto the instrumentation; only enumerate adds
    // extra arguments.
    getInstrumentation().refEnumerate(iter, assocName, objectName, role,
                                    includeClassOrigin, propertyList,
                                    filterQueryLanguage, filterQuery, continueOnError, isObjectPath); 
  }
  
  /**
   * {@inheritDoc}.
   */
  @Override
  protected void assocEnumerate(CustomCloseableIterator<?> iter,
                                CIMObjectPath assocName,
                                CIMObjectPath objectName, String resultClass,
                                String role, String resultRole,
                                boolean includeClassOrigin,
                                String[] propertyList,
                                String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
      throws WBEMException
  {
    getInstrumentation().assocEnumerate(iter, assocName, objectName,
                                        resultClass, role, resultRole, 
                                        includeClassOrigin, propertyList,
                                        filterQueryLanguage, filterQuery, continueOnError, isObjectPath); 
  }
}
