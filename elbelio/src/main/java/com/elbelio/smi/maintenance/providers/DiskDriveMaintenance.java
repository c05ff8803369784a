/*
 * Serves CIM instance enumeration and single-instance lookup by forwarding both to an
 * instrumentation object fixed in the constructor, and reports through getSupportedIndications
 * that it offers no indication classes.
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
public class DiskDriveMaintenance extends BaseProvider 
{
	/**
	 * A zero-length array shared by all instances of this class. getSupportedIndications hands
	 * back this same array on every call.
	 */
	private static String[] SUPPORTED_INDICATIONS = new String[0];
	
	/**
	 * The instrumentation is found through a class-name string that the compiler does not check,
	 * so it must match that class exactly.
	 */
	public DiskDriveMaintenance() 
	{
		super();
		//create the instrumentation instance.
		setInstrumentation( BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DiskDriveMaintenanceInstrumentation"));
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
		// The two nulls fill extra instrumentation parameters that this provider does not supply.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
									   propertyList, filterQueryLanguage, filterQuery, continueOnError, 
									   isObjectPath, null, null );
	}

	@Override
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propertyList ) throws WBEMException {
		// If authorizeGet() throws, nothing further runs and no instance is returned.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
	
	@Override
	public String[] getSupportedIndications() {
		return SUPPORTED_INDICATIONS;
	}
}
