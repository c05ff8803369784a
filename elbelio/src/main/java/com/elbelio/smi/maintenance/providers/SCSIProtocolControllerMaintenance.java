/*
 * Serves the maintenance protocol controller class as a plain instance provider. getInstance and
 * enumerate forward to an instrumentation object fixed in the constructor, and
 * getSupportedIndications reports a fixed list of indication filter queries. No state is kept per
 * request; the static query array is the only shared data.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * <p> This Concrete Subclass defines a logical management controller of
 * StorageSystem that is used to define what arbitrary logical units may be
 * behind a StorageProtocolEndpoint, as well as provide a set of mechanisms for
 * protecting sets of StorageVolume.
 * 
 */
public class SCSIProtocolControllerMaintenance extends BaseProvider {

	/**
	 * Holds three queries, one each for instance creation, deletion and modification, each limited
	 * to source instances of the maintenance controller class. Because the field is static, one
	 * array serves every provider instance.
	 */
	private static String[] SUPPORTED_INDICATIONS = new String[] {
			"SELECT * FROM HITACHI_InstCreation WHERE "
					+ "SourceInstance ISA HITACHI_SCSIProtocolControllerMaintenance",
			"SELECT * FROM HITACHI_InstDeletion WHERE "
					+ "SourceInstance ISA HITACHI_SCSIProtocolControllerMaintenance",
			"SELECT * FROM HITACHI_InstModification WHERE "
					+ "SourceInstance ISA HITACHI_SCSIProtocolControllerMaintenance" };

	public SCSIProtocolControllerMaintenance() {
		super();
		// The class name string is not checked by the compiler, so it must track any rename of the
		// instrumentation class.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SCSIProtocolControllerMaintenanceInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// The authorization check comes first, so a refusal that throws stops the lookup.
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
		// The trailing nulls leave two extra instrumentation parameters unset.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
				propertyList, filterQueryLanguage, filterQuery,
				continueOnError, isObjectPath, null, null);
	}

	@Override
	public String[] getSupportedIndications() {

		// Every call yields the same three queries, independent of any request.
		return SUPPORTED_INDICATIONS;

	}

}
