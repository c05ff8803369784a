/*
 * Declares the association that links the HITACHI_MaintenanceInformation instance, in the
 * MaintenanceInformation role, to HITACHI_MaintenanceInformationData instances, in the Data role,
 * by handing both endpoint instrumentations to the base association class.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class MaintenanceInformationMaintenanceInformationDataInstrumentation extends BaseAssocInstrumentation {

	/**
	 *  Connects MaintenanceInformation and MaintenanceInformationData
	 */
	public MaintenanceInformationMaintenanceInformationDataInstrumentation() {
		// Each end is given as class name, role name and an instrumentation fetched by its fully
		// qualified class name, so renaming either instrumentation class means updating these
		// strings too.
		super(
				"HITACHI_MaintenanceInformationMaintenanceInformationData",
				"HITACHI_MaintenanceInformation",
				"MaintenanceInformation", 
					BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.maintenance.instrumentation.MaintenanceInformationInstrumentation"),
				"HITACHI_MaintenanceInformationData",
				"Data",
					BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.maintenance.instrumentation.MaintenanceInformationDataInstrumentation"));
	}
}
