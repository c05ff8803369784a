/*
 * Gives the association class name and its two end classes, an FCoE Ethernet port as Antecedent
 * and an FC port as Dependent. This class declares no property-name fields.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedDependencyConstants;

public class HITACHI_HostedDependencyFCoEEthernetPortFCPortConstants extends CIM_HostedDependencyConstants {
   public static final String CCN_NAME = "HITACHI_HostedDependencyFCoEEthernetPortFCPort";
      
   public static final String CCN_ANTECEDENT = "HITACHI_FCoEEthernetPort";
   public static final String CCN_DEPENDENT = "HITACHI_FCPort";
}
