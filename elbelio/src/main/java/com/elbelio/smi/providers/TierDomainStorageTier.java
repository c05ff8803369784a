/*
 * Serves an association class through a provider that keeps no data of its own: each operation
 * passes its arguments unchanged to one instrumentation object bound in the constructor. Instance
 * enumeration, single-instance lookup, reference walks and associator walks all go through that
 * one object, so it must be set before any of them runs. Of these operations, only getInstance
 * runs an authorization step, and it runs it before the lookup.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class TierDomainStorageTier extends BaseAssociatorProvider 
{
	/**
	 * Binds the instrumentation by its fully qualified class name, after the base constructor has
	 * run; all four operations below use this one object.
	 */
	public TierDomainStorageTier()
	{
		super();
		setInstrumentation( BaseInstrumentation
				.getInstrumentationInstance( "com.elbelio.smi.instrumentation.TierDomainStorageTierInstrumentation" ) );

	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Results are written into iter, not returned, and the two trailing arguments are always
		// passed as null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath, null, null);
		
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		// Runs before the instrumentation is reached, so if it throws, no lookup happens.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Forwards role and the filter arguments as given; this method filters nothing itself.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
		
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role,
				resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath);		
	}
}
