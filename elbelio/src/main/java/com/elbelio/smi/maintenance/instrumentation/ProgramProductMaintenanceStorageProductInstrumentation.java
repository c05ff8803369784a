/*
 * Defines the association HITACHI_ProgramProductMaintenanceStorageProduct, which links each
 * program product maintenance instance (Antecedent) to the storage product (Dependent). The base
 * class does the association work using the two instrumentation singletons passed to it, and this
 * class only says how to find the antecedent side from a storage product path.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public final class ProgramProductMaintenanceStorageProductInstrumentation extends BaseAssocInstrumentation
{
	public ProgramProductMaintenanceStorageProductInstrumentation() {
		super("HITACHI_ProgramProductMaintenanceStorageProduct",
			"HITACHI_ProgramProductMaintenance", "Antecedent",
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.ProgramProductMaintenanceInstrumentation"),
			"HITACHI_StorageProduct", "Dependent",
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProductInstrumentation"));
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
		String cvInstID = (String)cpInstID.getValue();
		if (cvInstID != null) {
			cvInstID = "UNKNOWN." + ProviderLibs.getSerialFromString(cvInstID, ".", 0);
			ret.put("IdentifyingNumber", cvInstID);
		}
		return ret;
	}
}
