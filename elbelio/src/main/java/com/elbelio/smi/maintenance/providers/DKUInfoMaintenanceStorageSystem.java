/*
 * Answers CIM association requests by sending enumeration, instance lookup, reference traversal
 * and associator traversal to one instrumentation object installed in the constructor. The
 * caller's result iterator is passed straight through, so this class never adds results itself.
 * Only getInstance does extra work, calling authorizeGet() before it delegates. Every method reads
 * the instrumentation through getInstrumentation(), and that object is the only state this class
 * sets.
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
public class DKUInfoMaintenanceStorageSystem extends BaseAssociatorProvider 
{
	/**
	 * The base constructor runs before the instrumentation is installed. The fully qualified name
	 * is an ordinary string that the compiler cannot check, so it must match the instrumentation
	 * class exactly.
	 */
	public DKUInfoMaintenanceStorageSystem() 
	{
		super();
		//create the instrumentation instance.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DKUInfoMaintenanceStorageSystemInstrumentation"));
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
		// Two extra instrumentation parameters receive null because this provider has no values to
		// give them.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, 
									    filterQuery, continueOnError, isObjectPath, null, null );
	}
	
	@Override
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propertyList ) throws WBEMException {
		// The instrumentation is reached only when authorizeGet() returns without throwing.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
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
		// The role is the only narrowing value here, since reference traversal carries no
		// resultClass or resultRole.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, 
										  includeClassOrigin, propertyList, 
										  filterQueryLanguage, filterQuery, 
										  continueOnError, isObjectPath );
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
		// resultClass, role and resultRole go through untouched, so any narrowing by them happens
		// in the instrumentation.
		getInstrumentation().assocEnumerate( iter, assocName, objectName, resultClass, role, resultRole,includeClassOrigin, propertyList, 
										 filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
	}
}
