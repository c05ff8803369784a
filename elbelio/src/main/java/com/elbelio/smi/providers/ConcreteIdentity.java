/*
 * Serves the identity association between concrete objects to CIM clients by delegating every
 * request to an instrumentation object that the constructor selects by class name. Only
 * getInstance checks authorization, and it does so before the fetch. enumerate, refEnumerate and
 * assocEnumerate forward their arguments unchanged. enumerate carries @Override here, so the base
 * class must declare it with exactly this signature.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ConcreteIdentity Provider
 */
public class ConcreteIdentity extends BaseAssociatorProvider {
	public ConcreteIdentity() {
		// A string class name, which the compiler does not check against real classes.
		this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ConcreteIdentityInstrumentation"));
	}
	
	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException{
		// null is supplied for the two trailing parameters that this method's signature lacks.
		this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		//authorize user
		this.authorizeGet();
		
		// Reached only after authorizeGet returns without throwing.
		return this.getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
	
	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Reference requests take a role but no result class or result role.
		this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}
	
	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Forwards all twelve arguments in declaration order, including result class and result
		// role.
		this.getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}
}
