/*
 * Answers CIM instance enumeration and single-instance lookups by forwarding them to an
 * instrumentation object fixed in the constructor, with no change to the arguments or the results
 * on the way through.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 *  This is a standard provider
 */
public class DKCPowerSupplyMaintenance extends BaseProvider 
{
	/**
	 * The instrumentation is chosen by a class-name string that the compiler does not check, so it
	 * must follow any rename of that class.
	 */
	public DKCPowerSupplyMaintenance() 
	{
		super();
		//create the instrumentation instance.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DKCPowerSupplyMaintenanceInstrumentation"));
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
			boolean isObjectPath ) throws WBEMException {
			// The two trailing nulls fill instrumentation parameters that this provider has no
			// values for.
			getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, 
				isObjectPath, null, null );
	}

	@Override
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propertyList)
				throws WBEMException {
		// An exception from authorizeGet() ends the request before the instrumentation is asked.
		authorizeGet();
		return getInstrumentation().getInstance( op, localOnly, includeClassOrigin, propertyList );
	}
}
