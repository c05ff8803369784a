/*
 * Answers CIM instance enumeration and single-instance lookups by forwarding each call, unchanged,
 * to an instrumentation object chosen in the constructor.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider that delegates all requests to its instrumentation.
 */
public class FCPortMaintenance extends BaseProvider 
{
	/**
	 * The instrumentation class is picked by a string that the compiler does not check, so that
	 * string must be kept in step with the class name.
	 */
	public FCPortMaintenance() 
	{
		super();
		//create the instrumentation instance.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.FCPortMaintenanceInstrumentation"));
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
		// The trailing two nulls fill instrumentation parameters that this provider has no values
		// for.
		getInstrumentation().enumerate( iter, op, localOnly, includeClassOrigin, propertyList,
										filterQueryLanguage, filterQuery, continueOnError,
										isObjectPath, null, null );
	}

	@Override
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly, 
			boolean includeClassOrigin,
			String[] propertyList) 
				throws WBEMException {
		// A throw from authorizeGet() ends the call before the instrumentation is asked for the
		// instance.
		authorizeGet();
        return getInstrumentation().getInstance( op, localOnly, includeClassOrigin, propertyList );
	}
}
