/*
 * Handles WBEM requests for an association between tier domains and storage pools by sending
 * enumerate, getInstance, reference and associator calls to an instrumentation found by class name
 * in the constructor. getInstance runs authorizeGet before delegating, and the other three forward
 * directly. Enumeration results are delivered through the iterator argument, which the caller
 * supplies and reads afterwards.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class TierDomainAssociatedStoragePool extends BaseAssociatorProvider {

    public TierDomainAssociatedStoragePool() {
		// The instrumentation class is named by a plain string, so the compiler cannot catch a
		// mismatch.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.TierDomainAssociatedStoragePoolInstrumentation"));
    }

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
			// The caller's arguments are forwarded in order, followed by two nulls that this
			// provider always supplies.
			getInstrumentation().enumerate(iter, op, localOnly,  includeClassOrigin,
					propertyList,  filterQueryLanguage,
					filterQuery, continueOnError, isObjectPath, 
					null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
			// If authorizeGet throws, the instance lookup below is skipped.
			authorizeGet();
			return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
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
			boolean isObjectPath) throws WBEMException {
		// References take only role, because they return the association instances rather than
		// objects at the far end.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, 
				includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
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
		// resultClass and resultRole narrow the far-end objects. They, along with role, are passed
		// on unchanged for the instrumentation to apply.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

}
