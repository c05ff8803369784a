/*
 * Provides an association class by forwarding every request unchanged to one instrumentation named
 * in the constructor. Enumeration, lookup, reference traversal and associator traversal share that
 * object. Lookup is the only operation here that is guarded by an authorization call, and that
 * call comes first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class TierServiceAffectsElementStorageTier extends BaseAssociatorProvider 
{
	/**
	 * The instrumentation is looked up by class name once per provider instance, and all later
	 * requests reuse it.
	 */
	public TierServiceAffectsElementStorageTier()
	{
		super();
		setInstrumentation( BaseInstrumentation
				.getInstrumentationInstance( "com.elbelio.smi.instrumentation.TierServiceAffectsElementStorageTierInstrumentation" ) );

	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Output goes into iter; the last two arguments are null on every call from this class.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath, null, null);
		
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		// If this throws, the instrumentation is never called for the lookup.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// assocName, objectName and role are handed on unchanged; no filtering happens in this
		// method.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
		
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Unlike refEnumerate, this also forwards resultClass and resultRole, so both ends of the
		// association can be narrowed.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role,
				resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath);		
	}
	
	
	
}
