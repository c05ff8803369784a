/*
 * Provides an association between primordial storage pools and disk extents by forwarding instance
 * enumeration, instance lookup, references and associators to an instrumentation object named in
 * the constructor. getInstance alone calls authorizeGet() before delegating. The three enumeration
 * methods write results into the iterator argument, and getInstance returns the fetched instance.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StoragePoolPrimordialComponentDiskExtent
	extends BaseAssociatorProvider {

	public StoragePoolPrimordialComponentDiskExtent() {
		// The instrumentation is chosen by a string class name that the compiler does not verify.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.StoragePoolPrimordialComponentDiskExtentInstrumentation"));
	}

	protected void enumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// Passes every caller parameter unchanged, followed by two null arguments.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
			propertyList, filterQueryLanguage, filterQuery, continueOnError,
			isObjectPath, null, null);
	}

	public CIMInstance getInstance(
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList)
		throws WBEMException {

		// Throws before the delegate runs if the check fails, so no instance is returned.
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

		// Reference enumeration passes its ten parameters through with nothing added.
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

		// Associator enumeration additionally forwards resultClass and resultRole. All twelve
		// values reach the instrumentation as given.
		getInstrumentation().assocEnumerate(
			iter, assocName, objectName, resultClass, role, resultRole,
			includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
			continueOnError, isObjectPath);
	}

}
