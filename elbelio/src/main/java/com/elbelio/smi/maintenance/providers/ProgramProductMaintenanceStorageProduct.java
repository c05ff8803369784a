/*
 * Serves the association between program product maintenance and the storage product, routing
 * every operation to one instrumentation object resolved by name at construction. getInstance and
 * enumerate handle the association instances directly. assocEnumerate follows the WBEM Associators
 * operation and returns the objects at the other end of the link, while refEnumerate follows
 * References and returns the linking instances. Only getInstance calls authorizeGet first, and
 * indication support is left to BaseAssociatorProvider.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseAssociatorProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ProgramProductMaintenanceStorageProduct extends BaseAssociatorProvider {

	public ProgramProductMaintenanceStorageProduct(){
		// The instrumentation class name is a string, so the compiler does not verify it.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.ProgramProductMaintenanceStorageProductInstrumentation"));	
	}
	
	@Override
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propertyList) 
	throws WBEMException {
		// Runs ahead of the instrumentation, so the instance is looked up only if authorizeGet
		// completes without throwing.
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
			boolean isObjectPath) 
	throws WBEMException {
		// Forwards all twelve arguments in their received order, so resultClass and resultRole
		// narrow the far-end objects only as far as the instrumentation applies them.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}
	
	@Override
	protected void enumerate(
			CustomCloseableIterator<?> iter, 
			CIMObjectPath op, 
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propertyList, 
			String filterQueryLanguage, 
			String filterQuery, 
			boolean continueOnError, 
			boolean isObjectPath) 
	throws WBEMException {
		// The two trailing instrumentation arguments are set to null, because enumerate receives
		// nothing for them.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);	
	}
	
	@Override
	protected void refEnumerate(
			CustomCloseableIterator<?> iter, 
			CIMObjectPath assocName,  
			CIMObjectPath objectName, 
			String role, 
			boolean includeClassOrigin, 
			String[] propertyList,
			String filterQueryLanguage, 
			String filterQuery, 
			boolean continueOnError, 
			boolean isObjectPath) 
	throws WBEMException {
		// Has no resultClass or resultRole, because a references request returns the association
		// instances themselves rather than the objects they point to.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);		
	}
}
