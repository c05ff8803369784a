package com.elbelio.smi.maintenance.cache;

/**
 * Instantiate the Update Objects that check versions and update the Updater objects
 *
 * This class should be modified to add new Updater objects that need to be associated
 * with a specified subsystem
 *
 */
public class Updater {

	/**
	 * Constructing each checker is enough to activate it for this serial number, and no reference
	 * is kept here.
	 */
	public Updater(String deviceSerialNumber) {
                //each checker registers itself with CacheUpdater when constructed
                new BasicVersionChecker(deviceSerialNumber);
                new CacheVersionChecker(deviceSerialNumber);
                new DCRInfoVersionChecker(deviceSerialNumber);
                new EXDStatusVersionChecker(deviceSerialNumber);
                new ResourceGroupInfoVersionChecker(deviceSerialNumber);
		new AuthUserInfoFCSPVersionChecker(deviceSerialNumber);
        }

}
