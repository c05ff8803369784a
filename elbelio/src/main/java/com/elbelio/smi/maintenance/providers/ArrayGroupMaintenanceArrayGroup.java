/*
 * Serves the HITACHI_ArrayGroupMaintenanceArrayGroup association by passing every request to one
 * instrumentation object fetched at construction. Associator, reference and plain enumerations
 * forward their arguments unchanged, except that plain enumeration adds two trailing nulls.
 * getInstance calls authorizeGet before it delegates.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseAssociatorProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The class that provides associations for HITACHI_ArrayGroupMaintenanceArrayGroup
 * 
 *
 */
public class ArrayGroupMaintenanceArrayGroup extends BaseAssociatorProvider
{
	public ArrayGroupMaintenanceArrayGroup()
	{
		// Every other method reads this object back through getInstrumentation, so it has to be
		// set here. The class name is a plain string that the compiler does not check.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.ArrayGroupMaintenanceArrayGroupInstrumentation"));
	}

	/*
	 * Checks authorization, then returns the instance from the instrumentation.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException
	{
		// If authorizeGet throws, the instrumentation's getInstance is never reached.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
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
			boolean isObjectPath )
			throws WBEMException
	{
		// resultClass, role and resultRole are passed exactly as received, so any narrowing of the
		// associated objects happens inside the instrumentation, not here.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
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
			boolean isObjectPath )
			throws WBEMException
	{
		// The two trailing nulls stand for the expected-value map and the ReferenceInfo, so this
		// is an ordinary enumeration with no property matching and no reference results.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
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
			boolean isObjectPath )
			throws WBEMException
	{
		// Unlike assocEnumerate, this call takes a role but no resultClass or resultRole, and it
		// forwards only what it receives.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
	}
}
