/*
 * Serves an association class by passing each request unchanged to one instrumentation object that
 * the constructor binds by class name. Enumeration, instance lookup, reference traversal and
 * associator traversal all go through that object, so the binding must succeed before any request
 * is served. Authorization is requested only on the lookup path, and always before the
 * instrumentation runs.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class UnpairedSnapshotVolumePoolAllocatedFromStoragePoolPrimordial extends BaseAssociatorProvider 
{
	/**
	 * Binds the instrumentation used by all four operations of this provider.
	 */
	public UnpairedSnapshotVolumePoolAllocatedFromStoragePoolPrimordial()
	{
		super();
		setInstrumentation( BaseInstrumentation
				.getInstrumentationInstance( "com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolAllocatedFromStoragePoolPrimordialInstrumentation" ) );

	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// The caller's iter receives the results; the last two arguments are null on every call.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath, null, null);
		
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		// Stops the lookup before it starts if the check throws.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Passes role and filters through untouched; the instrumentation receives exactly what the
		// caller sent.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
		
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Carries resultClass and resultRole on top of the refEnumerate arguments, so the
		// instrumentation can narrow the associated objects that are returned.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role,
				resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath);		
	}
	
}
