/*
 * Forwards each WBEM request for an association between a composite extent and an LDEV extent to
 * an instrumentation picked by class name in the constructor. getInstance runs authorizeGet before
 * delegating, and the enumerate, associator and reference methods forward straight away. Results
 * of the enumeration methods travel through the iterator argument, so nothing is returned from
 * them.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtent
		extends BaseAssociatorProvider {

	public ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtent() {
		// The name string is not checked by the compiler, so it must stay in step with the
		// instrumentation class by hand.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Arguments keep the caller's order, and two trailing nulls are appended that no caller of
		// this provider can set.
		getInstrumentation().enumerate(iter, op, localOnly,
				includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError,
				isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath path, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// A throw from authorizeGet ends the request before any instrumentation call is made.
		authorizeGet();
		return getInstrumentation().getInstance(path, localOnly,
				includeClassOrigin, propertyList);
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// resultClass, role and resultRole are passed through unchanged. Any narrowing they ask
		// for is left to the instrumentation.
		getInstrumentation().assocEnumerate(iter, assocName, objectName,
				resultClass, role, resultRole, includeClassOrigin,
				propertyList, filterQueryLanguage, filterQuery,
				continueOnError, isObjectPath);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// References take no resultClass or resultRole, because they return association instances
		// rather than far-end objects.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role,
				includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath);
	}

}
