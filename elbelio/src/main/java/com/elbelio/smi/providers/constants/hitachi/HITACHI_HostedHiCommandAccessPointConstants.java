/*
 * Adds a single constant to its parent constants class: the name of the hosted HiCommand access
 * point association class.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedAccessPointConstants;

public class HITACHI_HostedHiCommandAccessPointConstants extends CIM_HostedAccessPointConstants {
	public static final String CCN_HITACHI_HOSTEDHICOMMANDACCESSPOINT = "HITACHI_HostedHiCommandAccessPoint";
}
