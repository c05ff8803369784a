/*
 * Serves one association class by forwarding each CIM operation (instance enumeration,
 * single-instance get, reference enumeration and associator enumeration) to a single
 * instrumentation object set in the constructor. No other state is held here. Arguments pass
 * through unchanged, and a WBEMException from the instrumentation reaches the caller as is, since
 * nothing here catches it.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Association provider for the DKC chassis to disk drive view; all requests are delegated to its instrumentation.
 */
public class DKCChassisDiskDriveView extends BaseAssociatorProvider
{
	/**
	 * Binds this provider to its instrumentation.
	 */
	public DKCChassisDiskDriveView()
	{
		// The instrumentation is named by a string literal, so renaming or moving that class must
		// be mirrored here; the compiler will not flag a mismatch.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCChassisDiskDriveViewInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		// Nothing is returned, so iter, handed to the instrumentation, is the channel back to the
		// caller; this class always passes the two trailing arguments as null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException
	{
		// authorizeGet runs before the lookup, so if it throws, the instrumentation is never
		// reached.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException
	{
		// Unlike assocEnumerate, this call carries only role, with no resultClass or resultRole.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
				continueOnError, isObjectPath);
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath);
	}

}
