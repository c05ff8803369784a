/*
 * Answers CIM instance enumeration and single-instance requests by forwarding them, unchanged, to
 * an instrumentation object chosen in the constructor.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This is a standard provider.
 */
public class DKUPowerSupplyMaintenance extends BaseProvider 
{
	/**
	 * The instrumentation is picked by a class-name string that the compiler does not check, so a
	 * renamed class must be matched here.
	 */
	public DKUPowerSupplyMaintenance() 
	{
		super();
		//create the instrumentation instance.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DKUPowerSupplyMaintenanceInstrumentation"));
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
			// The last two arguments are null because this provider has nothing to pass for those
			// instrumentation parameters.
			getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, 
										   filterQuery, continueOnError, isObjectPath, null, null );
	}

	@Override
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propertyList )	throws WBEMException {
		// If authorizeGet() throws, getInstance ends before it reaches the instrumentation.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
}
