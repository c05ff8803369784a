/*
 * Provides a storage pool to free space association by routing its four request kinds to an
 * instrumentation object installed by the constructor: instance enumeration, instance lookup,
 * references and associators. Only getInstance performs an authorization step before delegating.
 * Results for the enumeration calls are produced through the iterator passed in, since none of
 * those methods returns a value.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StoragePoolComponentFreeSpace extends BaseAssociatorProvider {

	public StoragePoolComponentFreeSpace() {
		// Instrumentation is identified by a string rather than a type, so the compiler does not
		// verify it.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.StoragePoolComponentFreeSpaceInstrumentation"));
	}

	protected void enumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// Request parameters pass through unchanged, with two nulls appended after isObjectPath.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
			propertyList, filterQueryLanguage, filterQuery, continueOnError,
			isObjectPath, null, null);
	}

	public CIMInstance getInstance(
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList)
		throws WBEMException {

		// If this check throws, the instrumentation's getInstance is never called.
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

		// Forwards the association name, source object, role and filters without change, and adds
		// no trailing arguments.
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

		// Adds resultClass and resultRole to the refEnumerate parameter set and forwards all
		// twelve parameters as received.
		getInstrumentation().assocEnumerate(
			iter, assocName, objectName, resultClass, role, resultRole,
			includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
			continueOnError, isObjectPath);
	}

}
