package com.elbelio.smi.providers.constants.hitachi;

/**
 * The computer system that hosts the WBEM server.
 */
public class HITACHI_WBEMServerSystemConstants {
    public static final String CCN_HITACHI_COMPUTERSYSTEM = "HITACHI_WBEMServerSystem";
}
