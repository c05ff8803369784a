/*
 * Models one storage device address built from LDKC, CU and LDEV, which it packs into a single
 * numeric DN, plus an emulation type name resolved from its integer value. Static helpers split a
 * decimal device ID back into those three parts, resolve emulation names through ProviderLibs, and
 * give pool size bounds for OPEN emulation types. The constructor derives the DN and the
 * open-volume flag from its arguments, and copyBDN overwrites every field from another instance.
 * equals and hashCode cover all fields after the superclass state.
 */
package com.elbelio.smi.common;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.serverux.data.GetRmiException;

public class BaseDeviceNumber extends AbstractBaseCommonObject {

	private static final long HITACHI_BYTE = 1024;

	private static final String OPEN_3 = "OPEN-3";
	/**
	 * The *_MAX_KB limits are in kilobytes; getMaxPoolSize multiplies them by 1024 to return
	 * bytes.
	 */
	private static final long OPEN_3_MAX_KB = 2403360;

	private static final String OPEN_8 = "OPEN-8";
	private static final long OPEN_8_MAX_KB = 7175520;

	private static final String OPEN_9 = "OPEN-9";
	private static final long OPEN_9_MAX_KB = 7211520;

	private static final String OPEN_K = "OPEN-K";
	private static final long OPEN_K_MAX_KB = 1830960;

	private static final String OPEN_E = "OPEN-E";
	private static final long OPEN_E_MAX_KB = 14226480;

	private static final String OPEN_V = "OPEN-V";
	/**
	 * This value is above the int range, so the long suffix is required for it to compile.
	 */
	private static final long OPEN_V_MAX_KB = 3221159680l;
	
	/**
	 * getMinPoolSize returns these two minimums as they are, without the 1024 scaling applied to
	 * the maximums.
	 */
	private static final long NON_OPEN_V_MIN_SIZE = 36864000L;
	private static final long OPEN_V_MIN_SIZE = 49152000L;

	private static final long serialVersionUID = 1L;
	private short mCU;
	private long mDN;
	private String mEmulationType;
	private int mEmulationTypeVal;
	private short mLdev;
	private short mLdkc;
	/**
	 * Set only when the resolved emulation name starts with "OPEN", which is a case-sensitive
	 * check; otherwise it stays false.
	 */
	private boolean mOpenVolume;
	
	/**
	 * This method takes the device number string and breaks it into its component parts
	 * the parts being the DKC, CU and LDEV in that order
	 * @param deviceIDKeyVal device ID as a decimal string
	 * @return array of DKC, CU and LDEV
	 */
	public static short[] getDevIdStringValues(String deviceIDKeyVal) {
		short ldev = -1;
		short cu = -1;
		short dkc = -1;

		// Long.parseLong throws NumberFormatException for null or non-numeric input.
		long devID = Long.parseLong(deviceIDKeyVal);

		// The DKC is the multiple of 65536; for example, 131331 gives dkc 2 and leaves 259.
		if (devID < 0x10000) {
			dkc = 0;
		} else {
			dkc = (short)(devID / 0x10000);
			devID -= (dkc * 0x10000);
		}

		// The CU is the multiple of 256 in the remainder, so 259 gives cu 1 and ldev 3.
		if (devID < 0x100) {
			cu = 0;
		} else {
			cu = (short)(devID / 0x100);
			devID -= (cu * 0x100);
		}

		if (devID > 0x7fff) {
			// Too large of a value
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			logger.log(Level.SEVERE, deviceIDKeyVal + " is not a valid device ID");
		} else {
			ldev = (short)devID;
		}

		// The order is DKC, CU, LDEV, which differs from the constructor's ldkc, ldev, cu
		// parameter order.
		short[] ret = {dkc, cu, ldev};
		return ret;
	}

	public static String getEmulationTypeStr(int emulationTypeVal)
		throws RemoteException, GetRmiException, WBEMException{
		
		String ret;
		// On a miss, the lookup is repeated with the flag set to true. If the value is still
		// absent, a WBEMException is thrown that lists the known values, so a non-null name is
		// always returned.
		Hashtable<Integer, String> emulationHash = ProviderLibs.getSupportedEmulation(false);
		ret = emulationHash.get(emulationTypeVal);
		if (null == ret) {
			emulationHash = ProviderLibs.getSupportedEmulation(true);

			ret = emulationHash.get(emulationTypeVal);
			if(null == ret){
				String msg = String.format("%d is an unknown emulation type, known values: %s", emulationTypeVal, emulationHash.toString());
				throw new WBEMException(msg);
			}
		}
		
		return ret;
	}

	// The value returned is in bytes
	public static long getMaxPoolSize(String emulationType) {
		long ret = 0;
		// Null names and names not starting with "OPEN" (a case-sensitive check) return 0 and log
		// a warning. A lowercase "open-v" therefore returns 0 even though the comparisons below
		// ignore case.
		if ((emulationType != null) && (emulationType.startsWith("OPEN"))) {
			if (emulationType.equalsIgnoreCase(OPEN_3)) {
				// For example, OPEN-3 gives 2403360 * 1024 = 2461040640 bytes.
				ret = OPEN_3_MAX_KB * 1024;
			} else if (emulationType.equalsIgnoreCase(OPEN_8)) {
				ret = OPEN_8_MAX_KB * 1024;
			} else if (emulationType.equalsIgnoreCase(OPEN_9)) {
				ret = OPEN_9_MAX_KB * 1024;
			} else if (emulationType.equalsIgnoreCase(OPEN_K)) {
				ret = OPEN_K_MAX_KB * 1024;
			} else if (emulationType.equalsIgnoreCase(OPEN_E)) {
				ret = OPEN_E_MAX_KB * 1024;
			} else if (emulationType.equalsIgnoreCase(OPEN_V)) {
				ret = OPEN_V_MAX_KB * 1024;
			} else {
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.log(Level.WARNING, "The following is an unknown open type: " + emulationType);
			}
		} else {
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			logger.warning("The volume is not an OPEN volume: " + emulationType);
		}
		return ret;
	}

	public static long getMinPoolSize(String emulationType) {
		long ret = 0;
		if ((emulationType != null) && (emulationType.startsWith("OPEN"))) {
			// OPEN-V gets the larger minimum. Any other OPEN name, including one that
			// getMaxPoolSize would reject, gets the smaller one.
			if (emulationType.equalsIgnoreCase(OPEN_V)) {
				ret = OPEN_V_MIN_SIZE;
			} else {
				ret = NON_OPEN_V_MIN_SIZE;
			}
		} else {
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			logger.warning("Not an OPEN volume: " + emulationType);
		}
		return ret;
	}

	public static long makeUniqueDN(short ldkc, short cu, short ldev) {
		// The sum is computed in int and then widened to long. For example, (2, 1, 3) gives 131072
		// + 256 + 3 = 131331, which getDevIdStringValues splits back apart.
		return (ldkc * 256 * 256) + (cu * 256) + ldev;
	}

	/**
	 * Constructor
	 * 
	 * @param serialNum
	 *            serial number of the storage system
	 * @param ldkc
	 *            (logical device controller ID)
	 * @param ldev
	 *            (logical device ID)
	 * @param cu
	 *            (control Unit ID)
	 * @param iEmulationType
	 *            emulation type value
	 * @throws RemoteException
	 * @throws GetRmiException
	 * @throws WBEMException
	 */
	protected BaseDeviceNumber(String serialNum, short ldkc, short ldev, short cu,
			int iEmulationType)
		throws RemoteException, GetRmiException, WBEMException {
		super(serialNum);
		
		mLdev = ldev;
		mCU = cu;
		mLdkc = ldkc;
		// makeUniqueDN takes cu before ldev, unlike this constructor's own parameter order.
		mDN = makeUniqueDN(ldkc, cu, ldev);
		mEmulationTypeVal = iEmulationType;
		// This can throw WBEMException, so construction fails for an unknown emulation value. A
		// non-null result makes the startsWith call below safe from null.
		mEmulationType = getEmulationTypeStr(iEmulationType);

		if (mEmulationType.startsWith("OPEN")) {
			mOpenVolume = true;
		}
	}

	/**
	 * Replaces every field of this object with the values from newBDN, which must not be null.
	 */
	protected void copyBDN(BaseDeviceNumber newBDN) {
		setSerialNumber(newBDN.getSerialNumber());
		mDN = newBDN.mDN;
		mCU = newBDN.mCU;
		mEmulationType = new String(newBDN.mEmulationType);
		mEmulationTypeVal = newBDN.mEmulationTypeVal;
		mLdev = newBDN.mLdev;
		mLdkc = newBDN.mLdkc;
		mOpenVolume = newBDN.mOpenVolume;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(java.lang.Object obj) {
		if (this == obj) {
			return true;
		}

		// The superclass comparison runs first, so differing superclass state makes the objects
		// unequal before any field here is checked.
		if (!super.equals(obj)) {
			return false;
		}

		// Requires the exact same runtime class, so a subclass instance never equals a base
		// instance.
		if (getClass() != obj.getClass()) {
			return false;
		}

		final BaseDeviceNumber other = (BaseDeviceNumber) obj;
		if (mCU != other.mCU) {
			return false;
		}
		if (mDN != other.mDN) {
			return false;
		}
		if (mEmulationType == null) {
			if (other.mEmulationType != null) {
				return false;
			}
		} else if (!mEmulationType.equals(other.mEmulationType)) {
			return false;
		}
		if (mEmulationTypeVal != other.mEmulationTypeVal) {
			return false;
		}
		if (mLdev != other.mLdev) {
			return false;
		}
		if (mLdkc != other.mLdkc) {
			return false;
		}
		if (mOpenVolume != other.mOpenVolume) {
			return false;
		}
		return true;
	}
	
	public short getCu() {
		return mCU;
	}

	public long getDn() {
		return mDN;
	}

	public String getDNAsString() {
		return String.valueOf(mDN);

	}
	public String getEmulationType() {
		return mEmulationType;
	}

	public int getEmulationTypeVal() {
		return mEmulationTypeVal;
	}

	public short getLdev() {
		return mLdev;
	}
	
	public String getLDEVIDString() {
		// Each part is printed as at least two hex digits; for example, (2, 1, 3) prints
		// "02:01:03".
		return String.format("%02x:%02x:%02x", mLdkc, mCU, mLdev);
	}
	
	public short getLdkc() {
		return mLdkc;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mCU;
		// Folds the high and low 32 bits of the long DN into one int.
		result = prime * result + (int) (mDN ^ (mDN >>> 32));
		result = prime * result
				+ ((mEmulationType == null) ? 0 : mEmulationType.hashCode());
		result = prime * result + mEmulationTypeVal;
		result = prime * result + mLdev;
		result = prime * result + mLdkc;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (mOpenVolume ? 1231 : 1237);
		return result;
	}

	public boolean isOpenVolume() {
		return mOpenVolume;
	}
	
	boolean isSame(BaseDeviceNumber newDN) {
		// Package-private alias for equals, so it carries the same exact-class and all-field
		// rules.
		return this.equals(newDN);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Includes the superclass serial number alongside every field of this class.
		StringBuilder builder = new StringBuilder();
		builder.append("BaseDeviceNumber [serialNum=");
		builder.append(getSerialNumber());
		builder.append(", mCU=");
		builder.append(mCU);
		builder.append(", mDN=");
		builder.append(mDN);
		builder.append(", mEmulationType=");
		builder.append(mEmulationType);
		builder.append(", mEmulationTypeVal=");
		builder.append(mEmulationTypeVal);
		builder.append(", mLdev=");
		builder.append(mLdev);
		builder.append(", mLdkc=");
		builder.append(mLdkc);
		builder.append(", mOpenVolume=");
		builder.append(mOpenVolume);
		builder.append("]");
		return builder.toString();
	}	

}
