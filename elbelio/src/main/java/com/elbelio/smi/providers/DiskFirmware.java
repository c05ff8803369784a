/*
 * Serves an instance class by forwarding enumeration and single-instance get unchanged to the
 * instrumentation bound in the constructor.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Declares no indication queries and overrides only enumerate and getInstance.
 */
public class DiskFirmware extends BaseProvider
{
	/**
	 * Binds this provider to its instrumentation.
	 */
	public DiskFirmware()
	{
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskFirmwareInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		// The results come back through iter, and two trailing nulls are passed; no authorizeGet
		// runs before this call.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException
	{
		// authorizeGet comes before the lookup, so an exception from it stops the request before
		// the instrumentation is reached.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

}
