/*
 * Serves requests for CIM_StorageHardwareID objects by handing each one to an instrumentation
 * object that the constructor installs, and it also advertises the indication queries it supports.
 * The constructor has to run before any request, because enumerate and getInstance both reach the
 * delegate through getInstrumentation(). getInstance passes through authorizeGet() first, while
 * enumerate forwards directly.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageHardwareID extends BaseProvider {

	/**
	 * Six filters: one for creation and one for deletion of any CIM_StorageHardwareID, plus
	 * modification filters that fire when IDType or StorageID changes. Each modification filter
	 * appears twice, once with the bare property name and once qualified as
	 * CIM_StorageHardwareID::Property, so the list carries both spellings.
	 */
	private static String[] SUPPORTED_INDICATIONS = new String[] {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA " +
				"CIM_StorageHardwareID",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA " +
				"CIM_StorageHardwareID",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA " +
				"CIM_StorageHardwareID AND " +
				"SourceInstance.IDType <> PreviousInstance.IDType",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA " +
				"CIM_StorageHardwareID AND " +
				"SourceInstance.CIM_StorageHardwareID::IDType <> " +
					"PreviousInstance.CIM_StorageHardwareID::IDType",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance " +
				"ISA CIM_StorageHardwareID AND " +
				"SourceInstance.StorageID <> PreviousInstance.StorageID",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA " +
				"CIM_StorageHardwareID AND " +
				"SourceInstance.CIM_StorageHardwareID::StorageID <> " +
					"PreviousInstance.CIM_StorageHardwareID::StorageID"
		};

	public StorageHardwareID() {
		// The instrumentation class is named by a string rather than a class literal, so the
		// compiler does not check that the name exists.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation"));
	}

	protected void enumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// Each request parameter is forwarded unchanged, and two null arguments are appended to
		// the end of the call.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
			propertyList, filterQueryLanguage, filterQuery, continueOnError,
			isObjectPath, null, null);
	}

	public CIMInstance getInstance(
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList)
		throws WBEMException {

		// Runs before the delegate, so an exception from the check ends the call before the
		// instrumentation is reached.
		authorizeGet();

		return getInstrumentation().getInstance(
			op, localOnly, includeClassOrigin, propertyList);
	}

	public String[] getSupportedIndications() {
		// Returns the static array itself, not a copy, so every instance shares one list.
		return SUPPORTED_INDICATIONS;
	}

}
