/*
 * Constants for the association that hosts the indication configuration service on a storage
 * system: the class name, the reference property names, and the class each reference holds.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedServiceConstants;

public class HITACHI_HostedIndicationConfigurationServiceConstants extends CIM_HostedServiceConstants {
    public static final String CCN_NAME = "HITACHI_HostedIndicationConfigurationService";
    
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
         
    public static final String CPN_DEPENDENT = "Dependent";
    /**
     * Taken from the service's own constants class, so both spell the name the same way.
     */
    public static final String CCN_DEPENDENT = HITACHI_IndicationConfigurationServiceConstants.CCN_NAME;
}
