/*
 * Holds the class name of the association that hosts the controller configuration service on a
 * storage system, plus the Antecedent and Dependent property names and the class each one points
 * to.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedServiceConstants;

public class HITACHI_HostedControllerConfigurationServiceConstants extends
   CIM_HostedServiceConstants {
   public static final String CCN_HITACHI_HOSTEDCONTROLLERCONFIGURATIONSERVICE = "HITACHI_HostedControllerConfigurationService";
   
   public static final String CPN_ANTECEDENT = "Antecedent";
   public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
        
   public static final String CPN_DEPENDENT = "Dependent";
   public static final String CCN_DEPENDENT = "HITACHI_ControllerConfigurationService";
}
