/*
 * Serves the composed thin provisioning pool association to CIM clients. Each request is passed on
 * to an instrumentation object that the constructor looks up once by class name. Only getInstance
 * checks authorization, calling authorizeGet before it delegates. The enumeration, reference and
 * associator overrides forward their arguments unchanged, and enumerate adds two null trailing
 * arguments that its own signature lacks.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ComposedThinProvisioningPool extends BaseAssociatorProvider {
	public ComposedThinProvisioningPool() {
		// The class is named by a string literal, which the compiler does not check, so a rename
		// of the instrumentation class must be mirrored here by hand.
		this.setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.ComposedThinProvisioningPoolInstrumentation"));
	}

	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// null is passed for the two trailing parameters of the instrumentation's enumerate.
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

		// Reached only when authorizeGet returns without throwing.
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
		// Reference requests carry a role but no result class or result role.
		this.getInstrumentation().refEnumerate(iter, assocName, objectName,
				role, includeClassOrigin, propertyList, filterQueryLanguage,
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
		// Associator requests add result class and result role to what reference requests carry,
		// and every argument is forwarded as given.
		this.getInstrumentation().assocEnumerate(iter, assocName, objectName,
				resultClass, role, resultRole, includeClassOrigin,
				propertyList, filterQueryLanguage, filterQuery, continueOnError,
				isObjectPath);
	}
}
