/*
 * Answers WBEM instance requests by delegating to an instrumentation object named in the
 * constructor. Because it extends BaseProvider, it overrides only getInstance and enumerate and
 * has no association hooks.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class PhysicalDiskMedia extends BaseProvider {

	public PhysicalDiskMedia() {
	    setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PhysicalDiskMediaInstrumentation"));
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
	    getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// authorizeGet runs before the lookup, so an exception from it stops the request before
		// any instrumentation call.
		authorizeGet();
	    return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
}
