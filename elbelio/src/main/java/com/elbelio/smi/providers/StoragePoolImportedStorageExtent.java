/*
 * Provides an association between storage pools and imported storage extents by delegating
 * associator, reference, plain enumeration and instance lookup requests to an instrumentation
 * object that the constructor sets. Every operation is a direct pass-through, and getInstance
 * calls authorizeGet() before delegating. The three enumeration calls hand their results back
 * through the iterator argument, not a return value.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StoragePoolImportedStorageExtent
	extends BaseAssociatorProvider {

	public StoragePoolImportedStorageExtent() {
		// This string is not type-checked, so the named class is only resolved when the string is
		// used.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.StoragePoolImportedStorageExtentInstrumentation"));
	}

	protected void assocEnumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath assocName,
		CIMObjectPath objectName, String resultClass, String role,
		String resultRole, boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// resultClass and resultRole travel with the other parameters unchanged to the
		// instrumentation.
		getInstrumentation().assocEnumerate(
			iter, assocName, objectName, resultClass, role, resultRole,
			includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
			continueOnError, isObjectPath);
	}

	protected void enumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// The instrumentation's enumerate receives two extra null arguments after the caller's
		// parameters.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
			propertyList, filterQueryLanguage, filterQuery, continueOnError,
			isObjectPath, null, null);
	}

	public CIMInstance getInstance(
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList)
		throws WBEMException {

		// A failing check, signalled by an exception, ends the call before the instrumentation
		// runs.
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

		// Forwards the caller's parameters verbatim and appends nothing, unlike enumerate.
		getInstrumentation().refEnumerate(
			iter, assocName, objectName, role, includeClassOrigin, propertyList,
			filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

}
