/*
 * Serves the association between composite extents and the extents they are built on, answering
 * CIM instance, enumeration, reference and associator requests. Each request goes to an
 * instrumentation object that the constructor picks by class name. Only getInstance runs an
 * authorization check, and it runs before the lookup. The other three overrides pass their
 * arguments through unchanged; enumerate also supplies two null trailing arguments.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * CompositeLDEVExtentBasedOnLDEVExtent Provider
 */
public class CompositeLDEVExtentBasedOnLDEVExtent extends BaseAssociatorProvider {
	public CompositeLDEVExtentBasedOnLDEVExtent() {
		// The class-name string is not checked by the compiler, so it must match the
		// instrumentation class exactly.
		this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentBasedOnLDEVExtentInstrumentation"));
	}
	
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException{
		// The instrumentation's enumerate has two more parameters than this method, and both are
		// given null.
		this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		//authorize user
		this.authorizeGet();
		
		// Reached only if authorizeGet did not throw.
		return this.getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
	
	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Reference requests pass a role but no result class or result role.
		this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}
	
	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Adds result class and result role to the reference arguments and forwards all twelve in
		// declaration order, so any change to the instrumentation signature must be matched here.
		this.getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}
}
