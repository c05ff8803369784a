/*
 * Serves composite extent instances to CIM clients by delegating to an instrumentation object that
 * the constructor selects by class name. getInstance runs authorizeGet before it fetches, and
 * enumerate forwards its arguments unchanged. The class also lists the indication filters it
 * supports: health-state changes on logical devices, plus creation, deletion and modification of
 * its own class.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * CompositeLDEVExtent Provider
 */
public class CompositeLDEVExtent extends BaseProvider {
	/**
	 * Holds five filters. The first two match the same HealthState change, once with
	 * class-qualified property names and once with plain names. The last three cover creation,
	 * deletion and modification, in that order.
	 */
	private static String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstModification WHERE "
					+ "SourceInstance ISA CIM_LogicalDevice AND "
					+ "SourceInstance.CIM_LogicalDevice::HealthState <> "
					+ "PreviousInstance.CIM_LogicalDevice::HealthState",

			"SELECT * FROM CIM_InstModification WHERE "
					+ "SourceInstance ISA CIM_LogicalDevice AND "
					+ "SourceInstance.HealthState <> "
					+ "PreviousInstance.HealthState",
			"SELECT * FROM HITACHI_InstCreation WHERE "
					+ "SourceInstance ISA HITACHI_CompositeLDEVExtent",
			"SELECT * FROM HITACHI_InstDeletion WHERE "
					+ "SourceInstance ISA HITACHI_CompositeLDEVExtent",
			"SELECT * FROM HITACHI_InstModification WHERE "
					+ "SourceInstance ISA HITACHI_CompositeLDEVExtent" };

	public CompositeLDEVExtent() {
		// The instrumentation class is named by string, so the compiler will not catch a mismatch
		// with a real class name.
		this.setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation"));
	}

	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// The two trailing parameters, which this method lacks, are passed as null.
		this.getInstrumentation().enumerate(iter, op, localOnly,
				includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		/* authorize user */
		this.authorizeGet();

		// Runs only after authorizeGet returns normally.
		return this.getInstrumentation().getInstance(op, localOnly,
				includeClassOrigin, propertyList);
	}

	@Override
	public String[] getSupportedIndications() {
		// Returns the same static array object on every call.
		return SUPPORTED_INDICATIONS;
	}
}
