/*
 * Holds the creation class name of the indication configuration service.
 */
package com.elbelio.smi.providers.constants.hitachi;

public class HITACHI_IndicationConfigurationServiceConstants {
    public static final String CCN_NAME = "HITACHI_IndicationConfigurationService";
}
