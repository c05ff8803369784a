/*
 * Handles WBEM requests for another association class by handing each one straight to an
 * instrumentation registered by name in the constructor. The only thing it adds is an authorizeGet
 * call ahead of getInstance. It does not narrow getInstrumentation, so every call goes through the
 * base instrumentation type, and only methods declared on that type can be reached. The three
 * enumeration methods deliver their results through the iterator argument, not through a return
 * value.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ThinProvisioningPoolComponentCompositeLDEVExtent extends
		BaseAssociatorProvider {
	
	public ThinProvisioningPoolComponentCompositeLDEVExtent() {
		// The class name is a plain string, so a misspelled name is not caught at compile time.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolComponentCompositeLDEVExtentInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, 
			boolean localOnly, boolean includeClassOrigin, String[] propertyList, 
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// authorizeGet runs before the instrumentation is reached. If it throws, no instance is
		// fetched.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, 
				includeClassOrigin, propertyList);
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
			boolean isObjectPath) 
			throws WBEMException {
		// resultClass and resultRole narrow the far-end objects, and role narrows the side that
		// objectName plays. All three are forwarded as given, null included.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, 
				resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, 
			CIMObjectPath objectName, 
			String role,
			boolean includeClassOrigin, 
			String[] propertyList,
			String filterQueryLanguage, 
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath) 
			throws WBEMException {
		// References take a role but no result class or result role. This matches the WBEM
		// References operation, which returns association instances rather than far-end objects.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, 
				includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}
}
