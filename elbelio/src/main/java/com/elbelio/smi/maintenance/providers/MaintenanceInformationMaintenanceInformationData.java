/*
 * Serves the association that links maintenance information to its data, forwarding every
 * operation to one instrumentation object chosen by class name in the constructor. Besides plain
 * instance reads and enumerations, it answers the two association traversals WBEM defines:
 * references, which return the linking instances, and associators, which return the objects at the
 * far end. getInstance alone calls authorizeGet before delegating. getSupportedIndications is not
 * overridden, so the result comes from BaseAssociatorProvider.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseAssociatorProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class MaintenanceInformationMaintenanceInformationData extends BaseAssociatorProvider {
	public MaintenanceInformationMaintenanceInformationData(){
		// The instrumentation is resolved from a string, so the compiler cannot catch a misspelled
		// name.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.MaintenanceInformationMaintenanceInformationDataInstrumentation"));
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
		// The last two arguments have no counterpart among this method's parameters and are passed
		// as null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);				
	}

	@Override
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propertyList) 
	throws WBEMException {
		// Runs before the instrumentation is reached, so the lookup happens only if authorizeGet
		// does not throw.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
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
			boolean isObjectPath) throws WBEMException {
		
		// Unlike assocEnumerate, there is no resultClass or resultRole here, because a references
		// request returns the association instances themselves rather than the objects they point
		// to.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
		
	}
	
	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String  resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		
		// All twelve parameters are forwarded in their received order, so resultClass and
		// resultRole narrow the far-end objects only as far as the instrumentation applies them.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}	
}
