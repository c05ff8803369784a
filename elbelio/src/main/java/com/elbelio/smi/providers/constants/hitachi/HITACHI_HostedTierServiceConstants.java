/*
 * String constants for the association that hosts the tier service on a storage system: the class
 * name, the Antecedent and Dependent property names, and the class behind each.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedServiceConstants;

public class HITACHI_HostedTierServiceConstants extends
		CIM_HostedServiceConstants {
	public static final String CCN_NAME = "HITACHI_HostedTierService";
	public static final String CCN_DEPENDENT = "HITACHI_TierService"; 
	public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
	public static final String CPN_ANTECEDENT = "Antecedent";
	public static final String CPN_DEPENDENT = "Dependent";
}
