/*
 * Serves an association between composite storage extents and a storage view by forwarding CIM
 * requests to an instrumentation object that the constructor looks up by class name. getInstance
 * alone calls authorizeGet, and it does so before delegating. assocEnumerate, enumerate and
 * refEnumerate hand their arguments straight to the matching instrumentation methods. The
 * declaration order here differs from its sibling providers but does not change behavior.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * CompositeStorageExtentStorageView Provider
 */
public class CompositeStorageExtentStorageView extends BaseAssociatorProvider {

	public CompositeStorageExtentStorageView() {
		// The instrumentation class is named as a string literal, so renaming that class will not
		// cause a compile error here.
		this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeStorageExtentStorageViewInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		//authorize user
		this.authorizeGet();
		
		// Runs only once authorizeGet has returned normally.
		return this.getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
	
	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException{
		// Associator requests forward result class, role and result role unchanged, in the order
		// the instrumentation declares them.
		this.getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}
	
	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException{
		// The two trailing arguments of the instrumentation's enumerate are always null from this
		// provider.
		this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}
	
	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Reference requests carry a role but no result class or result role.
		this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}
}
