/*
 * Answers WBEM requests for one association class by passing each enumerate, get, associator and
 * reference call unchanged to an instrumentation object that the constructor selects. The
 * constructor must call setInstrumentation before any request arrives, because every method
 * reaches the backend only through getInstrumentation. Only getInstance calls authorizeGet first.
 * If that call throws, the instrumentation is never asked. The narrowed getInstrumentation
 * override means every delegate call below goes through a cast to the specific instrumentation
 * type.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.ThinProvisioningPoolAllocatedFromStoragePoolInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ThinProvisioningPoolAllocatedFromStoragePool extends BaseAssociatorProvider {

    public ThinProvisioningPoolAllocatedFromStoragePool() {
		// The instrumentation is looked up by its fully qualified class name, given as a plain
		// string. The compiler cannot check that this string names an existing class.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolAllocatedFromStoragePoolInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Results go into iter instead of being returned. The filter language, query and
		// continueOnError flag pass through untouched for the instrumentation to act on.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, 
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void assocEnumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, 
			CIMObjectPath objectName, 
			String resultClass, 
			String role, 
			String resultRole, 
			boolean includeClassOrigin,	
			String[] propertyList,
			String filterQueryLanguage, 
			String filterQuery,	
			boolean continueOnError, 
			boolean isObjectPath) throws WBEMException {
		// Unlike refEnumerate, this method takes resultClass and resultRole, which narrow the
		// objects at the far end of the association. They are forwarded in the same order they
		// arrive.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, 
				includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, 
			CIMObjectPath objectName, 
			String role,
			boolean includeClassOrigin, 
			String[] propertyList,
			String filterQueryLanguage, 
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath) throws WBEMException {
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, 
				includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	/**
	 * super.getInstrumentation() returns the wider type, so this cast throws ClassCastException if
	 * the object set in the constructor is of any other type.
	 */
	@Override
	protected ThinProvisioningPoolAllocatedFromStoragePoolInstrumentation getInstrumentation() throws WBEMException {
		return (ThinProvisioningPoolAllocatedFromStoragePoolInstrumentation) super.getInstrumentation();
	}
}
