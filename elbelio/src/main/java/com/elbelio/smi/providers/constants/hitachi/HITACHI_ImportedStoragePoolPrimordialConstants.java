/*
 * Holds the imported primordial pool class name, which the association constants classes
 * reference, and the name of its ConsistsOf property.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_StoragePoolConstants;

public class HITACHI_ImportedStoragePoolPrimordialConstants extends CIM_StoragePoolConstants {
    public static final String CCN_HITACHI_IMPORTEDSTORAGEPOOLPRIMORDIAL = "HITACHI_ImportedStoragePoolPrimordial";
    public static final String CPN_CONSISTSOF = "ConsistsOf";
}
