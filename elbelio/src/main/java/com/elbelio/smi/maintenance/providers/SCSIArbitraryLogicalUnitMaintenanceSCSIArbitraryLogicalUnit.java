/*
 * Backs the association between arbitrary logical units and protocol controllers by handing each
 * request to an instrumentation object chosen once in the constructor. The provider keeps no data
 * of its own. getInstance returns what the instrumentation builds. enumerate, assocEnumerate and
 * refEnumerate pass their arguments straight through and deliver results by way of the caller's
 * iterator. Only getInstance runs authorizeGet before delegating.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseAssociatorProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * <p> This provider defines an association instance representing a <code> SCSIArbitraryLogicalUnit</code> 
 * class behind another StandardSCSIProtocolController. 
 * 
 */

public class SCSIArbitraryLogicalUnitMaintenanceSCSIArbitraryLogicalUnit
		extends BaseAssociatorProvider {

	public SCSIArbitraryLogicalUnitMaintenanceSCSIArbitraryLogicalUnit() {
		super();
		// The instrumentation is located by a fully qualified class name held in a string, so the
		// compiler does not catch a move or rename of that class. Every request method below
		// relies on what this call installs.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SCSIArbitraryLogicalUnitMaintenanceSCSIArbitraryLogicalUnitInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {

		// If authorizeGet throws, the instrumentation is never reached on this path.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly,
				includeClassOrigin, propertyList);
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Results reach the caller only through iter, since the method returns nothing. Unlike
		// getInstance, no authorizeGet call is made here.
		getInstrumentation().assocEnumerate(iter, assocName, objectName,
				resultClass, role, resultRole, includeClassOrigin, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// The two trailing nulls leave the instrumentation's extra enumerate arguments unset; this
		// provider never supplies them.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
				propertyList, filterQueryLanguage, filterQuery,
				continueOnError, isObjectPath, null, null);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Reference walks carry no resultClass or resultRole, so role is the only selector passed
		// alongside the object name.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role,
				includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath);
	}

}
