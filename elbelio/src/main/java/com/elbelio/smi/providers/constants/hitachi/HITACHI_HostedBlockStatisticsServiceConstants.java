/*
 * String constants for the hosted-service association from the storage system to the block
 * statistics service. Each CPN_ field gives a reference property, and the CCN_ field beside it
 * gives that reference's class.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedServiceConstants;

public class HITACHI_HostedBlockStatisticsServiceConstants extends
   CIM_HostedServiceConstants {
   public static final String CCN_HITACHI_HOSTEDBLOCKSTATISTICSSERVICE = "HITACHI_HostedBlockStatisticsService";
   
   public static final String CPN_ANTECEDENT = "Antecedent";
   public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
        
   public static final String CPN_DEPENDENT = "Dependent";
   public static final String CCN_DEPENDENT = "HITACHI_BlockStatisticsService";

}
