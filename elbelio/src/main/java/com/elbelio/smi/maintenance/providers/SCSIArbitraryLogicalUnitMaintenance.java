/*
 * Serves maintenance instances for SCSI arbitrary logical units by passing reads and enumerations
 * to an instrumentation object that the constructor resolves by class name. getInstance calls
 * authorizeGet before delegating. The provider declares modification, creation and deletion
 * indication queries for its class.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class SCSIArbitraryLogicalUnitMaintenance extends BaseProvider
{
	 /**
	  * The queries select lifecycle indications whose SourceInstance is of this class or, through
	  * ISA, of any subclass. They are listed modification first, unlike the other maintenance
	  * providers, and getSupportedIndications returns them in this order.
	  */
	 private static String[] SUPPORTED_INDICATIONS =
	 {
		 "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnitMaintenance",
		 "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnitMaintenance",
		 "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnitMaintenance"
		 
	 };
	 
	 public SCSIArbitraryLogicalUnitMaintenance()
	 {
		 // Resolved from a string, so an incorrect instrumentation class name is not caught at
		 // compile time.
		 setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SCSIArbitraryLogicalUnitMaintenanceInstrumentation"));
	 }
	 
	 @Override
	  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException 
	  {
		  // Placed first so the instrumentation is called only if authorizeGet returns without
		  // throwing.
		  authorizeGet();
		  return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	  }
	
	  @Override
	  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException 
	  {
		  // Both trailing arguments are null because enumerate has nothing to supply for them.
		  getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);		
	  }
	  
	  
	  @Override
	  public String[] getSupportedIndications()
	  {
		  // Returns the static array itself, so every caller sees the same array.
		  return SUPPORTED_INDICATIONS;
	  }
}
