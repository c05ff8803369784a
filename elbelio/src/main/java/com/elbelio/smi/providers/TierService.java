/*
 * Exposes a service class by forwarding enumeration, single-instance lookup and extrinsic method
 * calls to one instrumentation bound at construction. The getInstrumentation override casts that
 * object to TierServiceInstrumentation, and every operation here goes through it. If the
 * constructor bound any other type, each call fails with ClassCastException. Lookups are preceded
 * by authorizeGet, and method calls by authorizeSet.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.TierServiceInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class TierService extends BaseProvider 
{
	/**
	 * An empty array, so the provider advertises no indication filters.
	 */
	private static String[] SUPPORTED_INDICATIONS = new String[0];

	public TierService()
	{
		super();
		setInstrumentation( BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.TierServiceInstrumentation" ) );

	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath, null, null);
		
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected TierServiceInstrumentation getInstrumentation() throws WBEMException {
		return (TierServiceInstrumentation) super.getInstrumentation();
	}

	@Override
	public String[] getSupportedIndications()
	{
		return SUPPORTED_INDICATIONS;
	}
	
	@Override
	public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs,
			CIMArgument<?>[] outArgs) throws WBEMException {
		// Invocation is checked with the set-side authorization, not the get-side one, before the
		// method name and arguments reach the instrumentation.
		authorizeSet();
		return getInstrumentation().invokeMethod(op, methodName, inArgs, outArgs);
	}
}
