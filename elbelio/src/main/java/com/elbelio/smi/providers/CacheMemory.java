/*
 * Serves cache memory instances to CIM clients by handing each request to an instrumentation
 * object that the constructor picks once and stores through setInstrumentation. getInstance runs
 * the read authorization check before it delegates, and enumerate forwards its arguments
 * unchanged. The class also advertises a fixed list of indication filter queries that clients may
 * subscribe to.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * CacheMemory Provider
 */
public class CacheMemory extends BaseProvider {
	/**
	 * Holds five filters. The first two both match modification events on any CIM_LogicalDevice
	 * whose HealthState changed, one using class-qualified property names and one using plain
	 * names. The last three cover creation, modification and deletion of the cache memory class.
	 * The field is not final.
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
					+ "SourceInstance ISA HITACHI_CacheMemory",
			"SELECT * FROM HITACHI_InstModification WHERE "
					+ "SourceInstance ISA HITACHI_CacheMemory",
			"SELECT * FROM HITACHI_InstDeletion WHERE "
					+ "SourceInstance ISA HITACHI_CacheMemory" };

	public CacheMemory() {
		// The instrumentation class is named by a plain string, so the compiler will not flag a
		// rename or a typo here.
		this.setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.CacheMemoryInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		/* authorize user */
		this.authorizeGet();

		// This line runs only if authorizeGet returns normally; an exception from the check ends
		// the call before any lookup.
		return this.getInstrumentation().getInstance(op, localOnly,
				includeClassOrigin, propertyList);
	}

	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// The instrumentation's enumerate takes two more parameters than this method does, and
		// this provider passes null for both.
		this.getInstrumentation().enumerate(iter, op, localOnly,
				includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public String[] getSupportedIndications() {
		// The same array object is returned on every call.
		return SUPPORTED_INDICATIONS;
	}
}
