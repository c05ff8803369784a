/*
 * Serves read requests for HITACHI_SCSIProtocolController by forwarding them to an instrumentation
 * chosen in the constructor from a class-name string, with getInstance calling authorizeGet before
 * it delegates. It also reports five fixed indication filters: creation and deletion in both the
 * CIM_ProtocolController and HITACHI_SCSIProtocolController forms, and modification only in the
 * HITACHI form.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for HITACHI_SCSIProtocolController. Reads are answered from the bound instrumentation.
 */
public class SCSIProtocolController extends BaseProvider {

	/** The filters the instrumentation's processIndicationFilter recognises. */
	private static String[] SUPPORTED_INDICATIONS = new String[] {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolController",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolController",
			"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIProtocolController",
			"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIProtocolController",
			"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIProtocolController"
		};

	public SCSIProtocolController() {
		// A misspelled or moved class name here is not caught at compile time, because it is only
		// a string.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"));
	}

	protected void enumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// Null fills the two trailing instrumentation parameters.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
			propertyList, filterQueryLanguage, filterQuery, continueOnError,
			isObjectPath, null, null);
	}

	public CIMInstance getInstance(
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList)
		throws WBEMException {

		authorizeGet();

		return getInstrumentation().getInstance(
			op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	public String[] getSupportedIndications() {
		// Returns the static array itself; callers share and can alter it.
		return SUPPORTED_INDICATIONS;
	}

}
