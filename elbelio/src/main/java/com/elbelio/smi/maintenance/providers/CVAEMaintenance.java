/*
 * Serves the HITACHI_CVAEMaintenance class by delegating to an instrumentation object that the
 * constructor fetches by name. getInstance calls authorizeGet first. enumerate forwards its
 * iterator directly.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The CIM provider class for the associated CIM class,
 * HITACHI_CVAEMaintenance. This class provides
 * enumeration logic AND getInstance logic.
 * 
 *
 */
public class CVAEMaintenance extends BaseProvider
{
	public CVAEMaintenance()
	{
		// The instrumentation is named by a string, so the compiler cannot catch a mismatch with
		// the real class name.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.CVAEMaintenanceInstrumentation"));
	}

	/*
	 * Checks authorization, then returns the instance from the instrumentation.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException
	{
		// If authorizeGet throws, no instance is fetched.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
	
	@Override
	protected void enumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath op,
			boolean localOnly,
			boolean includeClassOrigin,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath) throws WBEMException
	{
		// The trailing null, null fill the expected-value map and ReferenceInfo slots, so no
		// matching and no reference output is requested.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null );
	}
}
