/*
 * Provides instances of a composite extent class and declares which change events can be
 * subscribed to for it. enumerate and getInstance pass through to an instrumentation chosen by
 * name in the constructor, with authorizeGet guarding single-instance reads.
 * getSupportedIndications hands back a fixed list of two filters, both watching for HealthState
 * changes on logical devices.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ThinProvisioningVolumeCompositeExtent extends BaseProvider {
	
	/**
	 * Both filters select CIM_InstModification events whose source is a CIM_LogicalDevice with a
	 * HealthState different from its previous value. The only difference is that the first
	 * qualifies HealthState with its class name.
	 */
	private static String[] SUPPORTED_INDICATIONS = {
		"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice AND SourceInstance.CIM_LogicalDevice::HealthState <> PreviousInstance.CIM_LogicalDevice::HealthState",
		"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice AND SourceInstance.HealthState <> PreviousInstance.HealthState"
	};

    public ThinProvisioningVolumeCompositeExtent() {
		// A plain-string class name, so the compiler does not check it.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningVolumeCompositeExtentInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, 
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath path, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		authorizeGet();
		return getInstrumentation().getInstance(path, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	public String[] getSupportedIndications() {
		// The static array itself is returned, not a copy. Every caller shares it, and a change by
		// one caller is seen by the rest.
		return SUPPORTED_INDICATIONS;
	}
}
