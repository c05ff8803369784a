/*
 * String constants for the association that hosts the element composition service on a storage
 * system: the association class, the two reference property names, and their target classes.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedServiceConstants;

public class HITACHI_HostedElementCompositionServiceConstants extends
   CIM_HostedServiceConstants {
   public static final String CCN_HITACHI_HOSTEDELEMENTCOMPOSITIONSERVICE = "HITACHI_HostedElementCompositionService";
   
   public static final String CPN_ANTECEDENT = "Antecedent";
   public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
        
   public static final String CPN_DEPENDENT = "Dependent";
   public static final String CCN_DEPENDENT = "HITACHI_ElementCompositionService";
}
