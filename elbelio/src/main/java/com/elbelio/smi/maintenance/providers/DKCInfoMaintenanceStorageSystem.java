/*
 * Answers CIM association queries by handing each call, with its arguments unchanged, to one
 * instrumentation object that the constructor installs. Enumeration, associator and reference
 * traversal all pass the caller's result iterator straight through, so results reach the caller
 * only through what the instrumentation adds to it. getInstance alone runs a step of its own,
 * authorizeGet(), before it hands off. The instrumentation is the only state this class sets, and
 * every method reaches it through getInstrumentation().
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
public class DKCInfoMaintenanceStorageSystem extends BaseAssociatorProvider 
{
	/**
	 * The base constructor runs before the instrumentation is installed. The instrumentation class
	 * is named by a string literal that the compiler does not check, so a rename or move of that
	 * class must be copied here by hand.
	 */
	public DKCInfoMaintenanceStorageSystem() 
	{
		super();
		//create the instrumentation instance.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DKCInfoMaintenanceStorageSystemInstrumentation"));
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
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, 
			resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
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
		// The instrumentation's enumerate takes two more arguments than this method receives, and
		// this provider passes null for both.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, 
			filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null );
	}

	@Override
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propertyList ) throws WBEMException {
		// If authorizeGet() throws, the next line never runs, so the instrumentation is not
		// consulted and no instance is returned.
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
		// The association name, object name and role go through as given, with no result-class
		// filtering added, because reference traversal has no result-class or result-role
		// parameters.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, 
			propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
	}
}
