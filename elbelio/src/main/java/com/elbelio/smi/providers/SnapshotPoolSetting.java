/*
 * Serves read requests for HITACHI_SnapshotPoolSetting through an instrumentation chosen in the
 * constructor from a class-name string; enumeration forwards its arguments untouched, and
 * getInstance calls authorizeGet before asking the instrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for HITACHI_SnapshotPoolSetting. Reads are answered from the bound instrumentation.
 */
public class SnapshotPoolSetting extends BaseProvider {

	public SnapshotPoolSetting() {
		// This name is a plain string, so renaming the instrumentation class needs a matching edit
		// here.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.SnapshotPoolSettingInstrumentation"));
	}

	protected void enumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// Nulls fill two extra parameters.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
			propertyList, filterQueryLanguage, filterQuery, continueOnError,
			isObjectPath, null, null);
	}

	public CIMInstance getInstance(
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList)
		throws WBEMException {

		// If this throws, no lookup is made.
		authorizeGet();

		return getInstrumentation().getInstance(
			op, localOnly, includeClassOrigin, propertyList);
	}

}
