/*
 * Provides the snapshot-pool allocation association by handing every request to an instrumentation
 * picked by class name when the object is built. Enumeration, instance lookup, reference and
 * associator queries each pass their arguments unchanged to that object. Of these, only
 * getInstance checks access first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AllocatedFromSnapshotPool extends BaseAssociatorProvider {
	public AllocatedFromSnapshotPool() {
		super();
		this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedFromSnapshotPoolInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Unlike the other calls, enumerate adds two null arguments that the caller never
		// supplies; output can only return through iter, since the method is void.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		authorizeGet();
		// The result is returned exactly as the instrumentation gives it, with no null check, so a
		// missing instance shows up however the instrumentation reports it.
		return this.getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}	
	
	
	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, 
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}
	
	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Any WBEMException from the instrumentation propagates unchanged to the caller, since
		// nothing here catches it.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, 
				resultClass, role, resultRole, includeClassOrigin, propertyList, 
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}	
}
