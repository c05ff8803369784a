package com.elbelio.smi.cache;

import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.common.ProviderConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_BASICVerAllLicense;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Version checker for the licence part of the BASIC branch (child 6). When the licences of the
 * array change, the licence check of the SMI-S security library is run again, so an added or a
 * removed licence takes effect. The maintenance namespace has its own check (BasicVersionChecker).
 */
public class LicenseBranchChecker extends AbstractVersionChecker {

	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

	protected LicenseBranchChecker(String serialNum) {
		super(serialNum);
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
	}

	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren) {
		if (currentChildren == null || prevChildren == null || currentChildren.length < 7 || prevChildren.length < 7) {
			return;
		}
		Robj_interface_BASICVerAllLicense current = (Robj_interface_BASICVerAllLicense) currentChildren[6];
		Robj_interface_BASICVerAllLicense prior = (Robj_interface_BASICVerAllLicense) prevChildren[6];
		if (current == null && prior == null) {
			return;
		}
		if (current == null || prior == null || current.getNVer() != prior.getNVer()) {
			mLogger.log(Level.INFO, "Change detected in License version on {0}, checking the license again", getSerialNumber());
			SMISSecurityLib.init();
		}
	}
}
