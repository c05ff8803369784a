/*
 * Serves one association class, passing enumeration, get, reference and associator requests
 * straight to the instrumentation selected in the constructor. Nothing is held beyond that
 * instrumentation, no argument is altered, and exceptions are not caught, so instrumentation
 * failures reach the caller directly.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Adds no indication list, unlike the instance providers that override getSupportedIndications.
 */
public class DiskInStorageProduct extends BaseAssociatorProvider
{
	/**
	 * Binds this provider to its instrumentation.
	 */
	public DiskInStorageProduct()
	{
		// This class-name string is not checked by the compiler, so it must be kept in line with
		// the instrumentation class.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskInStorageProductInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		// iter is the only way results return, because the method is void; null fills the two
		// trailing parameters.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException
	{
		// A throw from authorizeGet here prevents the instrumentation's getInstance from running.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException
	{
		// The reference request is constrained only by role; resultClass and resultRole are not
		// part of it.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
				continueOnError, isObjectPath);
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		// Every argument goes through unchanged, so result filtering by class or role is up to the
		// instrumentation.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath);
	}

}
