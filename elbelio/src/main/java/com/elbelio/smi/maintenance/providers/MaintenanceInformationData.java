/*
 * Serves maintenance information data instances by handing single-instance reads and enumerations
 * to an instrumentation object resolved by name at construction. Reads are gated by authorizeGet
 * before delegation, and no indication queries are declared.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class MaintenanceInformationData extends BaseProvider
{
	/**
	 * Zero-length array, so getSupportedIndications lists no indication queries for this provider.
	 */
	private static String[] SUPPORTED_INDICATIONS = {};

	public MaintenanceInformationData()
	{
		// The instrumentation class name is a plain string, so a typo here is not checked by the
		// compiler.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.MaintenanceInformationDataInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException 
	{
		// The access check comes before the instrumentation call, so a thrown WBEMException stops
		// the read before any instance is fetched.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException 
	{
		// No authorizeGet call comes before this delegation; the two trailing arguments are fixed
		// at null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}
	
	@Override
	public String[] getSupportedIndications()
	{
		return SUPPORTED_INDICATIONS;
	}
}
