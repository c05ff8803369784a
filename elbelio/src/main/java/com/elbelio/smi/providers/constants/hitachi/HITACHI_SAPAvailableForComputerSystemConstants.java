package com.elbelio.smi.providers.constants.hitachi;

public class HITACHI_SAPAvailableForComputerSystemConstants {
    /**
     * The ManagedElement end is the computer system that hosts the WBEM server.
     */
    public static final String CCN_MANAGEDELEMENT = HITACHI_WBEMServerSystemConstants.CCN_HITACHI_COMPUTERSYSTEM;
}
