/*
 * Names the association that hosts the LUN mask privilege service on a storage system, with the
 * Antecedent and Dependent property names paired with the class each one references.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedServiceConstants;

public class HITACHI_HostedLunMaskPrivilegeServiceConstants extends CIM_HostedServiceConstants {
   public static final String CCN_HITACHI_HOSTEDLUNMASKPRIVILEGESERVICE = "HITACHI_HostedLunMaskPrivilegeService";
    
   public static final String CPN_ANTECEDENT = "Antecedent";
   public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
        
   public static final String CPN_DEPENDENT = "Dependent";
   public static final String CCN_DEPENDENT = "HITACHI_LunMaskPrivilegeService";
}
