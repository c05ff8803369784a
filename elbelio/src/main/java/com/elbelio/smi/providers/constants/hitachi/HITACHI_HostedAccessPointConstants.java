/*
 * Names a Hitachi association class, its Antecedent and Dependent reference properties, and the
 * class each reference targets, all as compile-time String constants.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedAccessPointConstants;

public class HITACHI_HostedAccessPointConstants extends CIM_HostedAccessPointConstants {
   public static final String CCN_HITACHI_HOSTEDACCESSPOINT = "HITACHI_HostedAccessPoint";

   public static final String CPN_ANTECEDENT = "Antecedent";
   public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";

   public static final String CPN_DEPENDENT = "Dependent";
   public static final String CCN_DEPENDENT = "HITACHI_RemoteServiceAccessPoint";
}
