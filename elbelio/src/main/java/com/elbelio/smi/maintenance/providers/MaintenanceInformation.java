/*
 * Serves maintenance information instances by passing each request to an instrumentation object
 * that the constructor looks up by class name. getInstance checks read access before it delegates,
 * while enumerate forwards straight through, and the provider advertises no indication queries.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class MaintenanceInformation extends BaseProvider
{
	/**
	 * Empty, so getSupportedIndications returns a zero-length array and no indication
	 * subscriptions are declared for this class.
	 */
	private static String[] SUPPORTED_INDICATIONS = {};
	
	public MaintenanceInformation()
	{
		// The instrumentation is named by a string rather than a type, so the compiler cannot
		// catch a misspelled class name.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.MaintenanceInformationInstrumentation"));
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException 
	{
		// authorizeGet runs first, so the instrumentation is reached only if this call returns
		// without throwing.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException 
	{
		// The last two arguments have no matching parameter here and are always passed as null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}
	
	@Override
	public String[] getSupportedIndications()
	{
		return SUPPORTED_INDICATIONS;
	}
}
