/*
 * Fixed strings for the primordial hosted pool association. Java inlines these compile-time
 * constants into callers, so a changed value needs its users recompiled.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedStoragePoolConstants;

/**
 * Primordial pool variant. Keep it apart from HITACHI_HostedStoragePool, since the part component
 * class differs.
 */
public class HITACHI_HostedStoragePoolPrimordialConstants extends CIM_HostedStoragePoolConstants {
  public static final String CCN_HITACHI_HOSTEDSTORAGEPOOLPRIMORDIAL = "HITACHI_HostedStoragePoolPrimordial";
   
  public static final String CPN_GROUPCOMPONENT = "GroupComponent";
  public static final String CCN_GROUPCOMPONENT = "HITACHI_StorageSystem";
      
  public static final String CPN_PARTCOMPONENT = "PartComponent";
  /**
   * This is not the imported primordial pool class, which is paired with the storage system
   * through its own constants class.
   */
  public static final String CCN_PARTCOMPONENT = "HITACHI_StoragePoolPrimordial";
}
