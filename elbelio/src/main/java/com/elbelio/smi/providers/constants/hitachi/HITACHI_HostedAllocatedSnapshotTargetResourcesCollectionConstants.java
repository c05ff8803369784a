/*
 * Same layout as the snapshot source variant, but the Dependent side names the target resources
 * collection. The Antecedent side is again the storage system class.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedCollectionConstants;

public class HITACHI_HostedAllocatedSnapshotTargetResourcesCollectionConstants extends
		CIM_HostedCollectionConstants {
	public static final String CCN_NAME = "HITACHI_HostedAllocatedSnapshotTargetResourcesCollection";
	
	public static final String CCN_DEPENDENT = "HITACHI_AllocatedSnapshotTargetResources"; 
	public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
	public static final String CPN_ANTECEDENT = "Antecedent";
	public static final String CPN_DEPENDENT = "Dependent";

}
