/*
 * Answers CIM requests for one association class by passing them to an instrumentation object
 * picked when the provider is built. The constructor looks that object up by a class name string
 * and stores it through the base class. Each of the four overridden operations then fetches it
 * with getInstrumentation and forwards the caller's arguments. Only getInstance does anything of
 * its own: it runs an authorization check before the lookup. The enumerations return nothing, so
 * their results reach the caller only through the iterator that is passed down.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ElementConfigurationCapabilitiesThinProvisioningPool extends BaseAssociatorProvider {

	public ElementConfigurationCapabilitiesThinProvisioningPool() {
		// The class name is a plain string, so the compiler never checks it, and renaming the
		// instrumentation class without editing this literal shows up only at run time.
		this.setInstrumentation(BaseInstrumentation
			.getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementConfigurationCapabilitiesThinProvisioningPoolInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
							 boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
							 String filterQuery, boolean continueOnError, boolean isObjectPath)
		throws WBEMException {
		// The nine request arguments keep their order, and two nulls fill the instrumentation's
		// extra trailing parameters.
		this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
			filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin,
								   String[] propertyList) throws WBEMException {
		this.authorizeGet();
		return this.getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
	}


	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
								CIMObjectPath objectName, String role, boolean includeClassOrigin,
								String[] propertyList, String filterQueryLanguage, String filterQuery,
								boolean continueOnError, boolean isObjectPath)
		throws WBEMException {
		this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin,
			propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
								  CIMObjectPath objectName, String resultClass, String role,
								  String resultRole, boolean includeClassOrigin, String[] propertyList,
								  String filterQueryLanguage, String filterQuery, boolean continueOnError,
								  boolean isObjectPath) throws WBEMException {
		this.getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role,
			resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
			continueOnError, isObjectPath);
	}

}
