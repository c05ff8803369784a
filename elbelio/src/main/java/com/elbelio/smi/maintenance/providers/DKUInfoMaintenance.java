/*
 * Serves CIM instance enumeration and single-instance lookup through an instrumentation object set
 * in the constructor, and reports through getSupportedIndications that it offers no indication
 * classes.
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
public class DKUInfoMaintenance extends BaseProvider 
{
	/**
	 * A zero-length array shared by every instance of this class. getSupportedIndications returns
	 * this same array on each call.
	 */
	private static String[] SUPPORTED_INDICATIONS = new String[0];
	
	/**
	 * The instrumentation class is named by an unchecked string, so the string must be kept in
	 * step with that class's name.
	 */
	public DKUInfoMaintenance() 
	{
		super();
		//create the instrumentation instance.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DKUInfoMaintenanceInstrumentation"));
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
		// The trailing nulls stand for the two instrumentation parameters that this provider does
		// not supply.
		getInstrumentation().enumerate( iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, 
			isObjectPath, null, null );
	}

	@Override
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propertyList ) throws WBEMException {
		// A throw from authorizeGet() stops the request before the instrumentation is consulted.
		authorizeGet();
		return getInstrumentation().getInstance( op, localOnly, includeClassOrigin, propertyList );
	}

	@Override
	public String[] getSupportedIndications() {
		return SUPPORTED_INDICATIONS;
	}
}
