/*
 * Maps a CIM association onto an instrumentation class. The constructor loads the instrumentation
 * by its fully qualified name, and each of the four request methods forwards to it with unchanged
 * arguments. The provider owns no data, so every result is whatever the instrumentation yields.
 * getInstance differs only in calling authorizeGet before forwarding.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ElementConfigurationCapabilitiesConcretePool extends BaseAssociatorProvider {

	/**
	 * Registers the delegate with the base class. The request methods below depend on it already
	 * being set.
	 */
	public ElementConfigurationCapabilitiesConcretePool() {
		super();
		setInstrumentation(
	       BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementConfigurationCapabilitiesConcretePoolInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError,
			boolean isObjectPath)
			throws WBEMException {
		// Null is passed for both trailing instrumentation parameters, since the provider's own
		// signature has no matching inputs.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
		   propertyList, filterQueryLanguage, filterQuery,
		   continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// Order matters here: the check precedes delegation, so an exception prevents the
		// instrumentation lookup.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly,
				includeClassOrigin, propertyList);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		getInstrumentation().refEnumerate(iter, assocName, objectName, role,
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
		// The argument order mirrors this method's own parameters: resultClass, then role, then
		// resultRole.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass,
				role, resultRole, includeClassOrigin, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}
}
