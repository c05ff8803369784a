/*
 * Provides an association between storage pools and array groups by forwarding plain enumeration,
 * single-instance lookup, reference enumeration and associator enumeration to an instrumentation
 * object set in the constructor. Of the four paths, only getInstance calls an authorization method
 * before delegating. enumerate adds two null arguments, while the reference and associator calls
 * pass their parameters straight through.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StoragePoolComponentArrayGroup extends BaseAssociatorProvider {

	public StoragePoolComponentArrayGroup() {
		// The class name is given as a string, so a misspelled name is not caught at compile time.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.StoragePoolComponentArrayGroupInstrumentation"));
	}

	protected void enumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// The two trailing nulls are the only arguments not taken from the caller.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
			propertyList, filterQueryLanguage, filterQuery, continueOnError,
			isObjectPath, null, null);
	}

	public CIMInstance getInstance(
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList)
		throws WBEMException {

		// Must precede the delegate call so that a failed check keeps the instance from being
		// fetched.
		authorizeGet();

		return getInstrumentation().getInstance(
			op, localOnly, includeClassOrigin, propertyList);
	}

	protected void refEnumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath assocName,
		CIMObjectPath objectName, String role, boolean includeClassOrigin,
		String[] propertyList, String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// All ten parameters, including role and the filter query pair, go to the instrumentation
		// exactly as received, and nothing is added.
		getInstrumentation().refEnumerate(
			iter, assocName, objectName, role, includeClassOrigin, propertyList,
			filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	protected void assocEnumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath assocName,
		CIMObjectPath objectName, String resultClass, String role,
		String resultRole, boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// Like refEnumerate, but it also forwards resultClass and resultRole, which narrow the
		// objects on the far side of the association.
		getInstrumentation().assocEnumerate(
			iter, assocName, objectName, resultClass, role, resultRole,
			includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
			continueOnError, isObjectPath);
	}

}
