/*
 * Hands the remote copy branch of a device's version tree to RmcpPairInifo, which compares the
 * current and previous AllPair nodes; an instance registers under the REMOTE_COPY id when built.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RmcpPairInifo;

import java.util.logging.Logger;

import lanvivan.common.Robj_interface_RMCPVerAllPair;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Version checker for the RMCP branch.
 * 
 */
public class RCMPBranchChecker extends AbstractVersionChecker {
	
	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);
	
	protected RCMPBranchChecker(String serialNum) {
		super(serialNum);
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.REMOTE_COPY, this);
	}
	
	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren) {
		
		mLogger.info("Change detected in REMOTE COPY branch");
		// The first child of each reading is taken as the AllPair node, and the change message is
		// logged before any comparison runs.
		Robj_interface_RMCPVerAllPair current =  (Robj_interface_RMCPVerAllPair)currentChildren[0];
		
		
		Robj_interface_RMCPVerAllPair prev =  (Robj_interface_RMCPVerAllPair)prevChildren[0];
		
		//Check for and process changes to remote copy.
		RmcpPairInifo.versionChangeChecker(current,prev, getSerialNumber());

	}



}
