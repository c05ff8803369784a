/*
 * Provides a storage pool to disk drive association by passing each request to an instrumentation
 * object that the constructor selects. assocEnumerate, enumerate and refEnumerate write their
 * output through the supplied iterator and return nothing. getInstance returns the instance
 * directly, after authorizeGet() has run. Method order in the class has no effect, since each
 * method only delegates.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StoragePoolDiskDrive extends BaseAssociatorProvider {

	public StoragePoolDiskDrive() {
		// The compiler cannot confirm the string-named instrumentation class.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.StoragePoolDiskDriveInstrumentation"));
	}

	protected void assocEnumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath assocName,
		CIMObjectPath objectName, String resultClass, String role,
		String resultRole, boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// Twelve parameters, including resultClass, role and resultRole, go to the delegate
		// without change.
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

		// Two null arguments follow the caller's nine parameters.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
			propertyList, filterQueryLanguage, filterQuery, continueOnError,
			isObjectPath, null, null);
	}

	public CIMInstance getInstance(
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList)
		throws WBEMException {

		// Authorization comes first, so a thrown exception prevents the lookup.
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

		// Unlike enumerate, no extra null arguments are added here.
		getInstrumentation().refEnumerate(
			iter, assocName, objectName, role, includeClassOrigin, propertyList,
			filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

}
