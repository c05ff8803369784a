/*
 * Handles CIM association requests by passing associator traversal, enumeration, instance lookup
 * and reference traversal to a single instrumentation object installed in the constructor. The
 * caller's result iterator goes through untouched, so results come only from the instrumentation.
 * getInstance adds one step, authorizeGet(), before it delegates. That instrumentation, reached
 * through getInstrumentation(), is the only state this class sets.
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
public class DKUPowerSupplyMaintenanceStorageSystem extends BaseAssociatorProvider 
{
	/**
	 * super() runs first, then the instrumentation is looked up by a class-name literal. The
	 * compiler does not check that literal, so it has to be edited along with any rename of the
	 * instrumentation class.
	 */
	public DKUPowerSupplyMaintenanceStorageSystem() 
	{
		super();
		//create the instrumentation instance.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DKUPowerSupplyMaintenanceStorageSystemInstrumentation"));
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
		// The arguments are handed over in the same order as this method's parameters. Filtering
		// by query, class or role is left to the instrumentation.
		getInstrumentation().assocEnumerate(	iter, 
												assocName, 
												objectName,
												resultClass, 
												role, resultRole, 
												includeClassOrigin, 
												propertyList, 
												filterQueryLanguage,
												filterQuery, 
												continueOnError, 
												isObjectPath );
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
			boolean isObjectPath ) throws WBEMException {
		// Two trailing nulls fill the instrumentation parameters that this provider leaves unset.
		getInstrumentation().enumerate( iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage,
										filterQuery, continueOnError, isObjectPath, null, null );
	}

	@Override
	public CIMInstance getInstance(
			CIMObjectPath op,            
			boolean localOnly,         
			boolean includeClassOrigin, 
			String[] propertyList) 
				throws WBEMException 
	{	
		// An exception from authorizeGet() stops the request, so no instrumentation lookup takes
		// place.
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
		// Reference traversal has no result-class or result-role parameters, so only role is
		// passed to narrow the references.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin,
										  propertyList, filterQueryLanguage, filterQuery, continueOnError,
										  isObjectPath );	
	}
}
