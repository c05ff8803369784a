/*
 * Names the association that places the unpaired snapshot volume pool within a storage system,
 * using GroupComponent for the system and PartComponent for the pool.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedStoragePoolConstants;

public class HITACHI_HostedUnpairedSnapshotVolumePoolConstants extends
		CIM_HostedStoragePoolConstants {
	public static final String CCN_NAME = "HITACHI_HostedUnpairedSnapshotVolumePool";
	public static final String CCN_PARTCOMPONENT = "HITACHI_UnpairedSnapshotVolumePool"; 
	public static final String CCN_GROUPCOMPONENT = "HITACHI_StorageSystem";
	public static final String CPN_GROUPCOMPONENT = "GroupComponent";
	public static final String CPN_PARTCOMPONENT = "PartComponent";

}
