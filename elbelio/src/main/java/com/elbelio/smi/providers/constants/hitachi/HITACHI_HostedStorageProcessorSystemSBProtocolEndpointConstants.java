/*
 * Unlike the other hosted associations here, the Antecedent is a storage processor system rather
 * than the storage system. The Dependent is the SB protocol endpoint class.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedAccessPointConstants;

public class HITACHI_HostedStorageProcessorSystemSBProtocolEndpointConstants extends CIM_HostedAccessPointConstants {
  public static final String CCN_NAME = "HITACHI_HostedStorageProcessorSystemSBProtocolEndpoint";
  
  public static final String CPN_ANTECEDENT = "Antecedent";
  public static final String CCN_ANTECEDENT = "HITACHI_StorageProcessorSystem";
      
  public static final String CPN_DEPENDENT = "Dependent";
  public static final String CCN_DEPENDENT = "HITACHI_SBProtocolEndpoint";
}
