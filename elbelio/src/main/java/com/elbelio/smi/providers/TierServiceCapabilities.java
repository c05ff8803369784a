/*
 * Publishes a capabilities class that supports only instance lookup and enumeration. Both are
 * forwarded to the instrumentation named in the constructor, and lookup is preceded by
 * authorizeGet.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class TierServiceCapabilities extends BaseProvider 
{
	/**
	 * Empty, so no indication filters are advertised; getSupportedIndications returns this same
	 * array on each call.
	 */
	private static String[] SUPPORTED_INDICATIONS = new String[0];

	public TierServiceCapabilities()
	{
		super();
		setInstrumentation( BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.TierServiceCapabilitiesInstrumentation" ) );
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Results go into iter; the two trailing arguments are always null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath, null, null);
		
	}
	
	@Override
	public String[] getSupportedIndications()
	{
		return SUPPORTED_INDICATIONS;
	}	
}
