/*
 * Fixed strings for the hosted storage protection service association: its class name, the
 * Antecedent and Dependent role names, and the classes that fill them.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedServiceConstants;

/**
 * Storage protection service hosted by HITACHI_StorageSystem, with the usual Antecedent and
 * Dependent role pairing.
 */
public class HITACHI_HostedStorageProtectionServiceConstants extends
   CIM_HostedServiceConstants {
   public static final String CCN_HITACHI_HOSTEDSTORAGEPROTECTIONSERVICE = "HITACHI_HostedStorageProtectionService";
   
   public static final String CPN_ANTECEDENT = "Antecedent";
   public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
        
   public static final String CPN_DEPENDENT = "Dependent";
   /**
    * Only this class and the association name set this apart from the other hosted service
    * constants.
    */
   public static final String CCN_DEPENDENT = "HITACHI_StorageProtectionService";          
}
