/*
 * Names the association that ties a Hitachi storage system (Antecedent) to its block statistics
 * manifest collection (Dependent). Each reference property name is paired with the class it
 * targets, all as plain String constants.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedCollectionConstants;

public class HITACHI_HostedBlockStatisticsManifestCollectionConstants extends CIM_HostedCollectionConstants {
   public static final String CCN_HITACHI_HOSTEDBLOCKSTATISTICSMANIFESTCOLLECTION = "HITACHI_HostedBlockStatisticsManifestCollection";
    
   public static final String CPN_ANTECEDENT = "Antecedent";
   public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
        
   public static final String CPN_DEPENDENT = "Dependent";
   public static final String CCN_DEPENDENT = "HITACHI_BlockStatisticsManifestCollection";
}
