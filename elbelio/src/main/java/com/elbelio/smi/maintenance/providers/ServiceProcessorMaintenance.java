/*
 * Answers get and enumerate requests by forwarding them, arguments unchanged, to an
 * instrumentation object that the constructor loads by class name. Only getInstance runs the
 * inherited authorizeGet check before delegating.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ServiceProcessorMaintenance extends BaseProvider {
	public ServiceProcessorMaintenance() {
		super();
		// The class name is a string literal, so a renamed or moved instrumentation class is not
		// caught at compile time.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.ServiceProcessorMaintenanceInstrumentation"));
	}

	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		authorizeGet();
		return this.getInstrumentation().getInstance(op, localOnly,
				includeClassOrigin, propertyList);
	}

	protected void enumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Returns nothing, so results reach the caller only through iter; the two trailing
		// arguments are always null here.
		this.getInstrumentation().enumerate(iter, op, localOnly,
				includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath, null, null);
	}
}
