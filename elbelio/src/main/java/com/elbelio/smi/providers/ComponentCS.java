/*
 * Exposes an association class to CIM clients by forwarding instance, enumeration, reference and
 * associator requests to an instrumentation object that the constructor fixes. Only getInstance
 * runs an authorization check, authorizeGet, before it delegates. The enumerate, refEnumerate and
 * assocEnumerate overrides pass their arguments through in the same order, with no filtering of
 * their own.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ComponentCS extends BaseAssociatorProvider {
	public ComponentCS() {
		// The instrumentation class name is a plain string, so the compiler cannot check it
		// against a real class.
		this.setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.ComponentCSInstrumentation"));
	}

	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// The two trailing parameters, which this signature does not have, are passed as null.
		this.getInstrumentation().enumerate(iter, op, localOnly,
				includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		/* authorize user */
		this.authorizeGet();

		// This line is reached only after authorizeGet returns without throwing.
		return this.getInstrumentation().getInstance(op, localOnly,
				includeClassOrigin, propertyList);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// A reference request carries a role but no result class or result role, unlike
		// assocEnumerate below.
		this.getInstrumentation()
				.refEnumerate(iter, assocName, objectName, role,
						includeClassOrigin, propertyList, filterQueryLanguage,
						filterQuery, continueOnError, isObjectPath);

	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// All twelve arguments go through in declaration order, so a change to the instrumentation
		// signature has to be matched here.
		this.getInstrumentation().assocEnumerate(iter, assocName, objectName,
				resultClass, role, resultRole, includeClassOrigin,
				propertyList, filterQueryLanguage, filterQuery, continueOnError,
				isObjectPath);
	}
}
