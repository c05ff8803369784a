/*
 * Checks the retention branch of a device's version tree one CU at a time. For each CU whose
 * version changed, it asks LDEVBranchChecker to refresh that CU's LDEVs in the cache.
 * checkVersionDetails takes the first child of each reading, and compareAllRetentionBranch
 * compares the AllLDEV node's versions before walking the per-CU children. An instance registers
 * under the RETENTION id when built.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_ODGDVerAllLDEV;
import lanvivan.common.Robj_interface_ODGDVerLDEVPerCU;
import lanvivan.common.Robj_interface_VerLeaf;

public class RetentionBranchChecker extends AbstractVersionChecker {

	
	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);
	protected RetentionBranchChecker(String serialNum) {
		super(serialNum);
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.RETENTION, this);
	}

	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren) {
		compareAllRetentionBranch((Robj_interface_ODGDVerAllLDEV)currentChildren[0],
				(Robj_interface_ODGDVerAllLDEV)prevChildren[0]);
	}
	
	private void compareAllRetentionBranch(Robj_interface_ODGDVerAllLDEV currentChildren,
			Robj_interface_ODGDVerAllLDEV prevChildren) {
		
		if(currentChildren.getNSummaryVer() != prevChildren.getNSummaryVer() ||
				currentChildren.getNVer() != prevChildren.getNVer()) {
			
			mLogger.info("Change detected in RETENTION version");
			
			Robj_interface_ODGDVerLDEVPerCU[] currentPerCU = 
				      (Robj_interface_ODGDVerLDEVPerCU[])currentChildren.getObjChildren();
						
				      Robj_interface_ODGDVerLDEVPerCU[] priorPerCU =
				      (Robj_interface_ODGDVerLDEVPerCU[])prevChildren.getObjChildren();
				
				
				// CUs are matched by position up to the current array's length, so the prior array
				// must be at least as long.
				for(short x=0; x < currentPerCU.length; x++) {
					this.compareLDEVPerCU(x, currentPerCU[x],
							priorPerCU[x]);
				}
			
		}
	}
	
	private void compareLDEVPerCU(short cuIndex,
			Robj_interface_ODGDVerLDEVPerCU currentLDEVPerCU,
			Robj_interface_ODGDVerLDEVPerCU priorLDEVPerCU) {
		

		
		
		//The LDEVs of changed CUs that need a refresh.
		LinkedList<Short[]> modifiedDNs = new LinkedList<Short[]>();

		
		try {
			// A CU missing from either reading is logged and skipped; the other CUs are still
			// checked.
			if(currentLDEVPerCU == null || priorLDEVPerCU == null) {
				mLogger.warning("Retention check found null chiled." +
						"\nCurrent: "
						+ currentLDEVPerCU + 
						"Prior: " + priorLDEVPerCU);
				return;
			}
			
			if(currentLDEVPerCU.getNVer() != priorLDEVPerCU.getNVer()) {
				
				mLogger.info("Detected change in CU - " + cuIndex);
				// The CU index is queued with -1 as the second value, and processAffectedDNs
				// receives only the modified list, so each changed CU is refreshed on its own
				// rather than batched with others.
				LDEVBranchChecker.addModifiedDN2List(cuIndex, (short) -1,
						modifiedDNs);
				
					LDEVBranchChecker.processAffectedDNs(null, modifiedDNs, null, this.getSerialNumber());
				
			}
			
		} catch (Throwable t) {
			// Errors for one CU stop here, so the loop in compareAllRetentionBranch goes on to the
			// next CU.
			mLogger.log(Level.SEVERE, "Error getting modified LDEVs from device: " + t.toString(), t);
		}
		

	}

}
