/*
 * Serves an instance class through two overrides, enumeration and single-instance get. Both
 * forward their arguments unchanged to the instrumentation chosen in the constructor.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Instance provider for disk drive views; all requests are delegated to its instrumentation.
 */
public class DiskDriveView extends BaseProvider
{
	/**
	 * Binds this provider to its instrumentation.
	 */
	public DiskDriveView()
	{
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		// Results are delivered via iter, and two trailing nulls are added; no authorizeGet
		// precedes this, unlike getInstance.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException
	{
		// It sits before the lookup, so that if authorizeGet throws, the instrumentation is never
		// called.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

}
