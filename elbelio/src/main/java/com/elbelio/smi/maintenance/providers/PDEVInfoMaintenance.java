/*
 * Serves PDEV information maintenance instances by passing reads and enumerations to an
 * instrumentation object that the constructor resolves by class name. getInstance calls
 * authorizeGet before delegating. The provider declares three indication queries, covering
 * creation, deletion and modification of its instances.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class PDEVInfoMaintenance extends BaseProvider
{
	 /**
	  * Each query selects a lifecycle indication whose SourceInstance is of this provider's class.
	  * ISA also matches subclasses, so instances of derived classes raise the same indications.
	  * The array is returned as is by getSupportedIndications.
	  */
	 private static String[] SUPPORTED_INDICATIONS =
	 {
		 "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_PDEVInfoMaintenance",
		 "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_PDEVInfoMaintenance",
		 "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_PDEVInfoMaintenance"
	 };
	 
	 public PDEVInfoMaintenance() 
	 {
		 // The instrumentation class is named by a string, so a wrong name is not caught by the
		 // compiler.
		 setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.PDEVInfoMaintenanceInstrumentation"));
	 }
	 
	 @Override
	  public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException 
	  {
		  // Runs ahead of the instrumentation so the instance is fetched only if authorizeGet does
		  // not throw.
		  authorizeGet();
		  return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	  }
	
	  @Override
	  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException 
	  {
		  // The last two arguments are passed as null, since this method has no values for them.
		  getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);	
	  }
	  
	  @Override
	  public String[] getSupportedIndications()
	  {
		  // Returns the same static array on every call.
		  return SUPPORTED_INDICATIONS;
	  }
}
