/*
 * Answers WBEM instance and association requests for one CIM class by delegating each of them to
 * an instrumentation object chosen in the constructor. No data or logic lives in the provider
 * itself. getInstance runs authorizeGet before delegating. enumerate, refEnumerate and
 * assocEnumerate pass all their arguments straight through, leaving any filtering to the
 * instrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ProductPhysicalComponentDKU extends BaseAssociatorProvider {

	/**
	 * The instrumentation class is given by name as a string, so a rename there is not caught at
	 * compile time. All the overrides below read the instrumentation set here.
	 */
	public ProductPhysicalComponentDKU() {
	    setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ProductPhysicalComponentDKUInstrumentation"));
	}

	@Override
    protected void enumerate(CustomCloseableIterator<?> iter, 
    		CIMObjectPath op, 
    		boolean localOnly, 
    		boolean includeClassOrigin, 
    		String[] propertyList, 
    		String filterQueryLanguage, 
    		String filterQuery, 
    		boolean continueOnError, boolean isObjectPath) throws WBEMException {
	    // The caller's nine arguments are forwarded unchanged, and the last two positions are
	    // filled with null literals.
	    getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// An exception thrown here ends the call before the instrumentation's getInstance runs.
		authorizeGet();
	    return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
    protected void refEnumerate(CustomCloseableIterator<?> iter, 
	        CIMObjectPath assocName, 
	        CIMObjectPath objectName, 
	        String role, boolean includeClassOrigin, String[] propertyList, 
	        String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
	    getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	@Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
	    getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}
}
