/*
 * String constants for a hosted-collection association: its class name, the two reference property
 * names, and the class each reference holds, which are a storage system and a snapshot source
 * resources collection.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_HostedCollectionConstants;

public class HITACHI_HostedAllocatedSnapshotSourceResourcesCollectionConstants extends
		CIM_HostedCollectionConstants {
	public static final String CCN_NAME = "HITACHI_HostedAllocatedSnapshotSourceResourcesCollection";
	
	public static final String CCN_DEPENDENT = "HITACHI_AllocatedSnapshotSourceResources"; 
	public static final String CCN_ANTECEDENT = "HITACHI_StorageSystem";
	public static final String CPN_ANTECEDENT = "Antecedent";
	public static final String CPN_DEPENDENT = "Dependent";

}
