/*
 * Answers CIM requests for one association class by relaying enumeration, get, reference and
 * associator calls to the instrumentation picked in the constructor. The class keeps no state of
 * its own besides that instrumentation. Each argument is passed through untouched, and exceptions
 * from the instrumentation propagate unchanged because nothing here catches them.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Association provider for DKC processor cards in their chassis; all requests are delegated to its instrumentation.
 */
public class DKCProcessorCardInChassis extends BaseAssociatorProvider
{
	/**
	 * Binds this provider to its instrumentation.
	 */
	public DKCProcessorCardInChassis()
	{
		// Because the instrumentation class is given as a plain string, a rename elsewhere breaks
		// this binding without a compile error.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCProcessorCardInChassisInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		// This method returns nothing, so results can only come back through iter. The last two
		// parameters are always null from here.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException
	{
		// Placed first so that a failure raised by authorizeGet stops the call before getInstance
		// on the instrumentation runs.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException
	{
		// The reference form takes only a role for objectName; resultClass and resultRole belong
		// to assocEnumerate alone.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
				continueOnError, isObjectPath);
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		// Every filter and role argument is forwarded as received, so any narrowing of results
		// happens in the instrumentation, not here.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath);
	}

}
