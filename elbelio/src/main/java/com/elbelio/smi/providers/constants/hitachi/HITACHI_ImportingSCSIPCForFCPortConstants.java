/*
 * Names the association that links the importing SCSI protocol controller (Antecedent) to an FC
 * port (Dependent), pairing each reference property name with the class it refers to.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_ProtocolControllerForPortConstants;

public class HITACHI_ImportingSCSIPCForFCPortConstants extends CIM_ProtocolControllerForPortConstants {
  public static final String CCN_HITACHI_IMPORTINGSCSIPCFORFCPORT = "HITACHI_ImportingSCSIPCForFCPort";
  
  public static final String CPN_ANTECEDENT = "Antecedent";
  public static final String CCN_ANTECEDENT = "HITACHI_ImportingSCSIProtocolController";
  
  public static final String CPN_DEPENDENT = "Dependent";
  public static final String CCN_DEPENDENT = "HITACHI_FCPort";
}
