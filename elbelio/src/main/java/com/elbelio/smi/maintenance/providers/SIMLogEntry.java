/*
 * Serves single SIM log entry instances by forwarding getInstance and enumerate to an
 * instrumentation object fixed in the constructor. Only getInstance runs authorizeGet. Enumeration
 * results go into the caller's iterator rather than being returned.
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
 * The class represents a single SIM Log Entry.
 * 
 * 
 */

public class SIMLogEntry extends BaseProvider {

	public SIMLogEntry() {
		super();
		// Renaming the instrumentation class requires changing this string, because nothing else
		// links the two.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SIMLogEntryInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// Authorization is checked before any data is requested from the instrumentation.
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

		// The two nulls leave the instrumentation's additional enumerate parameters empty.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
				propertyList, filterQueryLanguage, filterQuery,
				continueOnError, isObjectPath, null, null);
	}
}
