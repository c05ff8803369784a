/*
 * Fixed strings for the hosted storage pool association: its class name, the two role property
 * names and the class expected in each role, with no logic.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedStoragePoolConstants;

/**
 * Pool association that uses GroupComponent for the storage system and PartComponent for
 * HITACHI_StoragePool.
 */
public class HITACHI_HostedStoragePoolConstants extends CIM_HostedStoragePoolConstants {
   public static final String CCN_HITACHI_HOSTEDSTORAGEPOOL = "HITACHI_HostedStoragePool";
   
   public static final String CPN_GROUPCOMPONENT = "GroupComponent";
   public static final String CCN_GROUPCOMPONENT = "HITACHI_StorageSystem";
      
   public static final String CPN_PARTCOMPONENT = "PartComponent";
   /**
    * Apart from the association name, only this class sets it apart from the primordial variant's
    * constants.
    */
   public static final String CCN_PARTCOMPONENT = "HITACHI_StoragePool";
}
