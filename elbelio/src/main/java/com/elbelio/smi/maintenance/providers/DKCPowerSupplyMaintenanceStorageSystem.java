/*
 * Serves CIM association requests by handing enumeration, instance lookup, associator traversal
 * and reference traversal to a single instrumentation object chosen in the constructor. Each
 * method passes its arguments on in their own order and in full. The result iterator belongs to
 * the caller and is filled only by the instrumentation. getInstance differs from the rest only by
 * calling authorizeGet() first. No state is kept here apart from the instrumentation reached
 * through getInstrumentation().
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
public class DKCPowerSupplyMaintenanceStorageSystem extends BaseAssociatorProvider 
{
	/**
	 * super() runs first, then the instrumentation is set up from a class-name literal. The
	 * compiler does not check that literal against a real class, so it must be changed along with
	 * any rename.
	 */
	public DKCPowerSupplyMaintenanceStorageSystem() 
	{
		super();
		//create the instrumentation instance.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DKCPowerSupplyMaintenanceStorageSystemInstrumentation"));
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
			boolean isObjectPath ) throws WBEMException {
		// The arguments line up one for one with this method's parameters. The filter and
		// continueOnError values are not read here, only passed on, so their handling is entirely
		// up to the instrumentation.
		getInstrumentation().assocEnumerate(
							iter, 
							assocName, 
							objectName,
							resultClass, 
							role, 
							resultRole, 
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
		// The instrumentation's enumerate has two extra trailing parameters, and this provider
		// always fills them with null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null );
	}

	@Override
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propertyList ) throws WBEMException {
		// authorizeGet() comes before the lookup, so a throw from it stops the call with nothing
		// returned.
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
			boolean isObjectPath ) throws WBEMException {
		// Reference traversal takes no resultClass or resultRole, so only the role narrows what
		// the instrumentation is asked for.
		getInstrumentation().refEnumerate(
							iter, 
							assocName, 
							objectName, 
							role, 
							includeClassOrigin, 
							propertyList, 
							filterQueryLanguage, 
							filterQuery, 
							continueOnError, 
							isObjectPath );
	}
}
