/*
 * Connects one CIM association to its instrumentation and forwards instance, enumeration,
 * reference and associator requests to it. The constructor resolves the instrumentation from a
 * fully qualified class name and hands it to the base class. Each overridden method reads it back
 * through getInstrumentation. The only local step is the authorization call in getInstance, which
 * runs before anything is read. Enumeration results are not returned; the instrumentation fills
 * the supplied iterator.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ElementConfigurationCapabilitiesUnpairedSnapshotVolumePool extends BaseAssociatorProvider {

	public ElementConfigurationCapabilitiesUnpairedSnapshotVolumePool() {
		// The lookup is by string, so a typo or a renamed class compiles cleanly and fails only
		// when the provider is constructed.
		this.setInstrumentation(BaseInstrumentation
			.getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementConfigurationCapabilitiesUnpairedSnapshotVolumePoolInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
							 boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
							 String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin,
								   String[] propertyList) throws WBEMException {
		// Authorization comes first, so the instrumentation is asked for the instance only after
		// this check has run.
		this.authorizeGet();
		return this.getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
	}


	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
								CIMObjectPath objectName, String role, boolean includeClassOrigin,
								String[] propertyList, String filterQueryLanguage, String filterQuery,
								boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin,
				propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
								  CIMObjectPath objectName, String resultClass, String role,
								  String resultRole, boolean includeClassOrigin, String[] propertyList,
								  String filterQueryLanguage, String filterQuery, boolean continueOnError,
								  boolean isObjectPath) throws WBEMException {
		// All twelve arguments are forwarded unchanged; no result filtering happens in this class.
		this.getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role,
				resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
				continueOnError, isObjectPath);
	}

}
