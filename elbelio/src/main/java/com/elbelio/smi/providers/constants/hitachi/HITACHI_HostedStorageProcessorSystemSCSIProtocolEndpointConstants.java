/*
 * Fixed strings naming the hosted SCSI protocol endpoint association, its Antecedent and Dependent
 * role properties and the class in each role. All are compile-time constants.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedAccessPointConstants;

/**
 * SCSI counterpart of the SB endpoint constants. Both hang off HITACHI_StorageProcessorSystem
 * rather than HITACHI_StorageSystem.
 */
public class HITACHI_HostedStorageProcessorSystemSCSIProtocolEndpointConstants extends CIM_HostedAccessPointConstants {
  public static final String CCN_HITACHI_HOSTEDSTORAGEPROCESSORSYSTEMSCSIPROTOCOLENDPOINT = "HITACHI_HostedStorageProcessorSystemSCSIProtocolEndpoint";
   
  public static final String CPN_ANTECEDENT = "Antecedent";
  /**
   * This matches the SB endpoint constants' Antecedent, so only the association name and the
   * Dependent class tell the two apart.
   */
  public static final String CCN_ANTECEDENT = "HITACHI_StorageProcessorSystem";
      
  public static final String CPN_DEPENDENT = "Dependent";
  public static final String CCN_DEPENDENT = "HITACHI_SCSIProtocolEndpoint";
}
