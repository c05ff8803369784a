/*
 * Serves maintenance SSID instances by forwarding getInstance and enumerate to an instrumentation
 * object chosen in the constructor. getSupportedIndications reports an empty query list.
 * getInstance alone calls authorizeGet. The static array is the only data held by the class.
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
 * This Concrete Subclass instantiates a means for a maintenance SSID
 * ArrayPartition.
 * 
 */

public class SSIDMaintenance extends BaseProvider {

	/**
	 * Being empty, this array makes the provider advertise no indication queries. A query added
	 * here is reported by getSupportedIndications with no other change in this class.
	 */
	private static String[] SUPPORTED_INDICATIONS = new String[] {};

	public SSIDMaintenance() {
		super();
		// The compiler does not check this class name string.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SSIDMaintenanceInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// The check runs before delegation, so a thrown refusal skips the instrumentation.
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
		// The trailing nulls fill extra instrumentation arguments that this provider does not use.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
				propertyList, filterQueryLanguage, filterQuery,
				continueOnError, isObjectPath, null, null);
	}

	@Override
	public String[] getSupportedIndications() {

		// Returns the same empty array on every call.
		return SUPPORTED_INDICATIONS;
	}
}
