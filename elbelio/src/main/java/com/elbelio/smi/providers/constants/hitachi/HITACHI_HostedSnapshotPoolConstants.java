/*
 * Names the association that places the snapshot pool within a storage system, using
 * GroupComponent for the system and PartComponent for the pool, as String constants.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedStoragePoolConstants;

public class HITACHI_HostedSnapshotPoolConstants extends CIM_HostedStoragePoolConstants {
  public static final String CCN_NAME = "HITACHI_HostedSnapshotPool";
  public static final String CCN_PARTCOMPONENT = "HITACHI_SnapshotPool";
  public static final String CCN_GROUPCOMPONENT = "HITACHI_StorageSystem";
  public static final String CPN_GROUPCOMPONENT = "GroupComponent";
  public static final String CPN_PARTCOMPONENT = "PartComponent"; 
}
