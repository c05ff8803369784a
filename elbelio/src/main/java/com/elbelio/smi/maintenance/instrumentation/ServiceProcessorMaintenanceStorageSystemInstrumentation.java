/*
 * Declares the HITACHI_ServiceProcessorMaintenanceStorageSystem association, linking an
 * HITACHI_StorageSystem as Antecedent to the HITACHI_ServiceProcessorMaintenance Dependent.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ServiceProcessorMaintenanceStorageSystemInstrumentation
		extends BaseAssocInstrumentation {

	public ServiceProcessorMaintenanceStorageSystemInstrumentation() {
		// Each role is given with its CIM class, its role name and the instrumentation instance
		// obtained by fully qualified class name.
		super(
				"HITACHI_ServiceProcessorMaintenanceStorageSystem",
				"HITACHI_StorageSystem",
				"Antecedent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_ServiceProcessorMaintenance",
				"Dependent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.ServiceProcessorMaintenanceInstrumentation"));
	}
}
