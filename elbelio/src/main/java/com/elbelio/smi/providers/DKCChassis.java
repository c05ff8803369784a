/*
 * Serves chassis instances to CIM clients by delegating to an instrumentation object that the
 * constructor selects by class name. getInstance runs authorizeGet before it fetches, and
 * enumerate forwards its arguments unchanged.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * DKCChassis Provider
 */
public class DKCChassis extends BaseProvider {
	public DKCChassis() {
		// The class name is a plain string, so the compiler cannot verify it.
		this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCChassisInstrumentation"));
	}
	
	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException{
		// Passes null for the two extra trailing parameters of the instrumentation's enumerate.
		this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		//authorize user
		this.authorizeGet();
		
		// Reached only after authorizeGet returns normally.
		return this.getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
}
