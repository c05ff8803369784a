/*
 * Constants for the association that hosts the storage configuration service on a storage system:
 * the association class, its Antecedent and Dependent property names, and each one's target class.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedServiceConstants;

public class HITACHI_HostedStorageConfigurationServiceConstants extends
   CIM_HostedServiceConstants {
   public static final String CCN_HITACHI_HOSTEDSTORAGECONFIGURATIONSERVICE = "HITACHI_HostedStorageConfigurationService";
   
   public static final String CPN_ANTECEDENT = "Antecedent";
   public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
        
   public static final String CPN_DEPENDENT = "Dependent";
   public static final String CCN_DEPENDENT = "HITACHI_StorageConfigurationService";
}
