/*
 * Names the association that places the thin provisioning pool within a storage system, with
 * GroupComponent for the system and PartComponent for the pool.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedStoragePoolConstants;

public class HITACHI_HostedThinProvisioningPoolConstants extends CIM_HostedStoragePoolConstants {
  /**
   * In this class the association's own class name is kept under CLASSNAME.
   */
  public static final String CLASSNAME = "HITACHI_HostedThinProvisioningPool";
  
  public static final String CPN_GROUPCOMPONENT = "GroupComponent";
  public static final String CCN_GROUPCOMPONENT = "HITACHI_StorageSystem";
  
  public static final String CPN_PARTCOMPONENT = "PartComponent";
  public static final String CCN_PARTCOMPONENT = "HITACHI_ThinProvisioningPool";
}
