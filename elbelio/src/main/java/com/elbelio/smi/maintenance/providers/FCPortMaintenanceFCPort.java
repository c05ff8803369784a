/*
 * Serves CIM association requests by passing associator traversal, enumeration, instance lookup
 * and reference traversal to a single instrumentation object installed in the constructor.
 * Arguments go through in the order received, and the caller's result iterator is filled only by
 * the instrumentation. getInstance runs authorizeGet() before it delegates, which is the only work
 * done here beyond forwarding. The instrumentation, read through getInstrumentation(), is the only
 * state this class sets.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseAssociatorProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Associator provider that delegates all requests to its instrumentation.
 */
public class FCPortMaintenanceFCPort extends BaseAssociatorProvider 
{	
	public FCPortMaintenanceFCPort() 
	{
		super();
		// The instrumentation class is named by a plain string, not checked by the compiler, so
		// any rename of that class must be copied here.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.FCPortMaintenanceFCPortInstrumentation"));
	}

	@Override
	protected void assocEnumerate(
							CustomCloseableIterator<?> iter,
							CIMObjectPath assocName, 
							CIMObjectPath objectName,
							String resultClass, 
							String role, 
							String resultRole,
							boolean includeClassOrigin, 
							String[] propertyList, 
							String filterQueryLanguage,
							String filterQuery, 
							boolean continueOnError,
							boolean isObjectPath) throws WBEMException {
			// resultClass, role and resultRole are forwarded untouched, leaving any narrowing by
			// them to the instrumentation.
			getInstrumentation().assocEnumerate( iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, 
												 propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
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
							boolean isObjectPath) throws WBEMException {
		// Two trailing nulls fill the instrumentation parameters that this provider does not
		// supply.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, 
									   filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
									   null, null );
	}

	@Override
	public CIMInstance getInstance(
									CIMObjectPath op, 
									boolean localOnly, 
									boolean includeClassOrigin, 
									String[] propertyList) 
									throws WBEMException {
			// If authorizeGet() throws, the instance lookup on the next line never runs.
			authorizeGet();
	        return getInstrumentation().getInstance( op, localOnly, includeClassOrigin, propertyList );
	}
	
	@Override
	protected void refEnumerate(
							CustomCloseableIterator<?> iter,
							CIMObjectPath assocName, 
							CIMObjectPath objectName,
							String role, 
							boolean includeClassOrigin, 
							String[] propertyList, 
							String filterQueryLanguage, 
							String filterQuery, 
							boolean continueOnError, 
							boolean isObjectPath) throws WBEMException {
			// Only role can narrow reference traversal here, since this method has no resultClass
			// or resultRole to forward.
			getInstrumentation().refEnumerate( iter, assocName, objectName, role, includeClassOrigin, 
											   propertyList, filterQueryLanguage, filterQuery, continueOnError,
											   isObjectPath );
	}
}
