/*
 * Names the association that hosts the storage hardware ID management service on a storage system,
 * pairing each reference property name, Antecedent and Dependent, with the class it refers to.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedServiceConstants;

public class HITACHI_HostedStorageHardwareIDManagementServiceConstants extends
   CIM_HostedServiceConstants {
   public static final String CCN_HITACHI_HOSTEDSTORAGEHARDWAREIDMANAGEMENTSERVICE = "HITACHI_HostedStorageHardwareIDManagementService";
   
   public static final String CPN_ANTECEDENT = "Antecedent";
   public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
        
   public static final String CPN_DEPENDENT = "Dependent";
   public static final String CCN_DEPENDENT = "HITACHI_StorageHardwareIDManagementService";
}
