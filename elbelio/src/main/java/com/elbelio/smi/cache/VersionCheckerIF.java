package com.elbelio.smi.cache;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Implemented by branch checkers, each registered with CacheUpdater for one configuration branch.
 * The arrays are that branch's child nodes.
 */
public interface VersionCheckerIF {
	/**
	 * 
	 * @return -		the serial number of this device.
	 */
	public String getSerialNumber();
	/**
	 * Check if the any of the version numbers on the child branch of this parent branch
	 * have changed.
	 *
	 * @param currentChildren
	 * @param prevChildren
	 */
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, 
			Robj_interface_VerLeaf[] prevChildren);
}
