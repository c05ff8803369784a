/*
 * Serves a settings class that is not an association, so it exposes only enumerate and
 * getInstance. Both go to an instrumentation looked up by name in the constructor, and
 * authorizeGet is checked before a single-instance read.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ThinProvisioningPoolSetting extends BaseProvider {

    public ThinProvisioningPoolSetting() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolSettingInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {

		// Enumeration writes into iter and makes no authorization call of its own here.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath path, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// If the authorization check throws, the instrumentation is never asked for the instance.
		authorizeGet();
		return getInstrumentation().getInstance(path, localOnly, includeClassOrigin, propertyList);
	}

}
