/*
 * String constants for the association that hosts the replication service on a storage system. The
 * CPN_ fields name its reference properties and the CCN_ fields name their classes.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedServiceConstants;

public class HITACHI_HostedReplicationServiceConstants extends CIM_HostedServiceConstants {
  public static final String CCN_NAME = "HITACHI_HostedReplicationService";
  public static final String CCN_DEPENDENT = "HITACHI_ReplicationService";
  public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
  public static final String CPN_ANTECEDENT = "Antecedent";
  public static final String CPN_DEPENDENT = "Dependent"; 
}
