/*
 * Serves instance lookup and enumeration for one CIM class through an instrumentation object
 * chosen in the constructor, and lists the indication filter queries the provider supports.
 * getInstance checks authorization before delegating, and enumerate passes everything through,
 * with results filling the caller's iterator. It extends BaseProvider, so it has no association or
 * reference methods.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageVolume extends BaseProvider {

  /**
   * Ten filter queries: the first two cover HealthState changes on CIM_LogicalDevice and the next
   * two cover OperationalStatus changes on CIM_StorageVolume, each pair written once with the
   * class-qualified property and once without. The rest cover creation, deletion and any
   * modification of CIM_StorageVolume, then the same three events for the prefixed indication and
   * volume classes in the last three strings.
   */
  private static String[] SUPPORTED_INDICATIONS = {
      "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice "
          + "AND SourceInstance.CIM_LogicalDevice::HealthState <> PreviousInstance.CIM_LogicalDevice::HealthState",
      "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice "
          + "AND SourceInstance.HealthState <> PreviousInstance.HealthState",
      "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume "
          + "AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus",
      "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume "
          + "AND SourceInstance.CIM_StorageVolume::OperationalStatus <> PreviousInstance.CIM_StorageVolume::OperationalStatus",
      "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume",
      "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageVolume",
      "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume",
      "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_StorageVolume",
      "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_StorageVolume",
      "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_StorageVolume" };

  public StorageVolume() {
    // The instrumentation is named by a string literal, which the compiler does not check.
    this.setInstrumentation(BaseInstrumentation
        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
      boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath) throws WBEMException {
    this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage,
        filterQuery, continueOnError, isObjectPath, null, null);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
      String[] propertyList) throws WBEMException {
    // Placed first so authorization happens before any instance is read; enumerate makes no such
    // check.
    this.authorizeGet();
    return this.getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
  }

  @Override
  public String[] getSupportedIndications() {
    // Returns the static array itself rather than a copy, so every caller gets the same array
    // object.
    return SUPPORTED_INDICATIONS;
  }
}
