package com.elbelio.smi.providers.constants.snia;

/**
 * Property names of the SB (mainframe) protocol endpoint.
 */
public class SNIA_SBProtocolEndpointConstants {
    public static final String CPN_CONNECTIONTYPE = "ConnectionType";
    public static final String CPN_ROLE = "Role";
}
