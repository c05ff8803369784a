/*
 * Holds the class name of the association from a storage system to its statistics collection, plus
 * the Antecedent and Dependent property names and the class each one points to.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedCollectionConstants;

public class HITACHI_HostedStatisticsCollectionConstants extends CIM_HostedCollectionConstants {
   public static final String CCN_HITACHI_HOSTEDSTATISTICSCOLLECTION = "HITACHI_HostedStatisticsCollection";
   
   public static final String CPN_ANTECEDENT = "Antecedent";
   public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
        
   public static final String CPN_DEPENDENT = "Dependent";
   public static final String CCN_DEPENDENT = "HITACHI_StatisticsCollection";        
}
