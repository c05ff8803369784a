/*
 * Serves a settings class that is not an association, so it offers only enumerate and getInstance.
 * Each goes to an instrumentation chosen by name in the constructor, with authorizeGet checked
 * before single-instance reads.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ThinProvisioningVolumeSetting extends BaseProvider {
	
	public ThinProvisioningVolumeSetting() {
		// The class name is a plain string and is not checked when compiling.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningVolumeSettingInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList, 
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath path, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// authorizeGet must come first. If it throws, the instrumentation never sees the path.
		authorizeGet();
		return getInstrumentation().getInstance(path, localOnly, includeClassOrigin, propertyList);
	}
}
