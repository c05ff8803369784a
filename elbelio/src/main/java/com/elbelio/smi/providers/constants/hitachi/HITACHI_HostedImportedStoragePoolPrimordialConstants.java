/*
 * Names the association that places the imported primordial storage pool within a storage system,
 * using GroupComponent and PartComponent references rather than Antecedent and Dependent.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedStoragePoolConstants;

public class HITACHI_HostedImportedStoragePoolPrimordialConstants extends CIM_HostedStoragePoolConstants {
  public static final String CCN_HITACHI_HOSTEDIMPORTEDSTORAGEPOOLPRIMORDIAL = "HITACHI_HostedImportedStoragePoolPrimordial";
   
  public static final String CPN_GROUPCOMPONENT = "GroupComponent";
  public static final String CCN_GROUPCOMPONENT = "HITACHI_StorageSystem"; 
      
  public static final String CPN_PARTCOMPONENT = "PartComponent";
  /**
   * Reuses the pool class name from that pool's own constants class, so the two spellings stay
   * identical.
   */
  public static final String CCN_PARTCOMPONENT = HITACHI_ImportedStoragePoolPrimordialConstants.CCN_HITACHI_IMPORTEDSTORAGEPOOLPRIMORDIAL;
}
