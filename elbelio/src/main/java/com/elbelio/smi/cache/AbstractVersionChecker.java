package com.elbelio.smi.cache;

/**
 * Base of the version checkers: holds the serial number of the array whose configuration branch
 * the checker watches. Each checker registers itself with CacheUpdater in its own constructor.
 */
public abstract class AbstractVersionChecker implements VersionCheckerIF {

	private final String mSerialNum;

	protected AbstractVersionChecker(String serialNum) {
		mSerialNum = serialNum;
	}

	/**
	 * @return the serial number of this device.
	 */
	@Override
	public String getSerialNumber() {
		return mSerialNum;
	}
}
