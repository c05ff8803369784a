/*
 * Backs an association class with a thin provider: each request is passed as it stands to one
 * instrumentation that the constructor binds by class name. All four operations depend on that
 * binding: instance enumeration, instance lookup, reference traversal and associator traversal.
 * Only the lookup path calls authorizeGet, and it does so before the instrumentation is touched.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class TierServiceAffectsElementTierDomain extends BaseAssociatorProvider 
{
	/**
	 * The class name passed here picks the instrumentation that serves every request to this
	 * provider.
	 */
	public TierServiceAffectsElementTierDomain()
	{
		super();
		setInstrumentation( BaseInstrumentation
				.getInstrumentationInstance( "com.elbelio.smi.instrumentation.TierServiceAffectsElementTierDomainInstrumentation" ) );

	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Fills iter in place; the final two arguments are fixed at null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath, null, null);
		
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		// Guards the lookup; when it throws, the instrumentation is not consulted.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Role and filter arguments are passed through unchanged; nothing is filtered here.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
		
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Forwards resultClass and resultRole in addition to the refEnumerate arguments, so the
		// instrumentation can restrict the far end of the association.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role,
				resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath);		
	}

}
