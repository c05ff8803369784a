/*
 * Serves SIM log instances by passing getInstance and enumerate straight to an instrumentation
 * object chosen by class name in the constructor. getInstance calls authorizeGet first. enumerate
 * returns nothing and leaves its results in the caller's iterator.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * <p>
 * The SIMLog class represents a collection of SIM logs.The number of SIM logs
 * and types thereof are given by the NumberofRecords and the CopiedTypes.
 * 
 */

public class SIMLog extends BaseProvider {

	public SIMLog() {
		super();
		// The instrumentation class is named only in this string, so a wrong name is not caught at
		// compile time.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SIMLogInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// The check precedes the lookup, so a thrown refusal skips the instrumentation entirely.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly,
				includeClassOrigin, propertyList);
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Both trailing nulls fill extra instrumentation arguments that this provider does not
		// use.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
				propertyList, filterQueryLanguage, filterQuery,
				continueOnError, isObjectPath, null, null);
	}
}
