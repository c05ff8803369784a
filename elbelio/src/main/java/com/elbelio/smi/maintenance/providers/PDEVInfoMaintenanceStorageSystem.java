/*
 * Serves the association between PDEV information maintenance and the storage system, forwarding
 * each operation to an instrumentation object resolved by name in the constructor. getInstance and
 * enumerate cover the association instances. refEnumerate answers WBEM References requests with
 * the linking instances, and assocEnumerate answers Associators requests with the objects at the
 * far end. Only getInstance applies authorizeGet before delegating.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseAssociatorProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class PDEVInfoMaintenanceStorageSystem extends BaseAssociatorProvider{
	
	public PDEVInfoMaintenanceStorageSystem(){
		// The name is a string literal, so the compiler cannot confirm that the instrumentation
		// class exists.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.PDEVInfoMaintenanceStorageSystemInstrumentation"));	
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException
	{
		// Coming first, this check ensures the instrumentation is reached only when authorizeGet
		// returns normally.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
	
	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,	boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Every filter, including resultClass, role and resultRole, is passed on untouched, so the
		// instrumentation decides how the far-end objects are narrowed.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);

	}
	
	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException 
	{
		// Fills the two trailing instrumentation arguments with null, because enumerate has
		// nothing to supply for them.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);		
	}
	
	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,  
			CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// role is the only filter on the referencing side, since a references request has no
		// result class or result role to match.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);		
	}
}
