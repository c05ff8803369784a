/*
 * Passes WBEM requests for a settings-to-volume view association through to an instrumentation
 * selected by class name when the provider is built. getInstance is guarded by authorizeGet, while
 * the associator, reference and plain enumeration calls are handed on with their arguments in the
 * same order. The enumeration methods write into the caller's iterator instead of returning
 * results. The order of methods in the class has no effect on behaviour.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ThinProvisioningVolumeSettingVolumeView extends BaseAssociatorProvider {

	public ThinProvisioningVolumeSettingVolumeView() {
		// Uses the same by-name lookup as the other providers. A wrong string is not caught at
		// compile time.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningVolumeSettingVolumeViewInstrumentation"));
	}
	
	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// resultClass and resultRole narrow the far end of the association, and role narrows the
		// side of objectName. All three are forwarded as given.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, 
				includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList, 
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Plain enumeration of the association instances, with two trailing nulls this provider
		// always passes.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,	propertyList, 
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// The check runs before the lookup, so a caller that fails it causes no backend read.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Only role applies to references, since they return association instances rather than
		// far-end objects.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, 
				includeClassOrigin, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

}
