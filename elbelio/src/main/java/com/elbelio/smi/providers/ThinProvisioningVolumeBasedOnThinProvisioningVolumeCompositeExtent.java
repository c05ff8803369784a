/*
 * Answers WBEM requests for an association between two kinds of extents by forwarding enumerate,
 * getInstance, associator and reference calls to an instrumentation selected by class name in the
 * constructor. No request data is changed on the way through. getInstance is the only path that
 * runs authorizeGet first. The enumeration methods fill the iterator they are given, so the caller
 * owns that iterator and reads results from it after the call returns.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtent extends BaseAssociatorProvider {
	
	public ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtent() {
		// The instrumentation is chosen from a string, not a class literal, so renaming the
		// instrumentation class needs this string updated by hand.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtentInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// The last two arguments are always null from this provider. Any behaviour they control in
		// the instrumentation is left at its null case.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath path, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// The authorization check comes before the lookup, so a rejected caller causes no backend
		// work.
		authorizeGet();
		return getInstrumentation().getInstance(path, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void assocEnumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, 
			CIMObjectPath objectName, 
			String resultClass, 
			String role, 
			String resultRole, 
			boolean includeClassOrigin,	
			String[] propertyList,
			String filterQueryLanguage, 
			String filterQuery,	
			boolean continueOnError,
			boolean isObjectPath) 
			throws WBEMException {
		// Associator results come from the instrumentation alone. This method adds no filtering of
		// its own beyond what resultClass, role and resultRole ask for.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, 
				resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, 
			CIMObjectPath objectName, 
			String role,
			boolean includeClassOrigin, 
			String[] propertyList,
			String filterQueryLanguage, 
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath) 
			throws WBEMException {
		// Same forwarding for references, which take only role because the returned objects are
		// the association instances themselves.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, 
				includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

}
