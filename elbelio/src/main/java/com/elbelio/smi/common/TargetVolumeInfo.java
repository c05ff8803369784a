/*
 * Immutable holder pairing a storage serial number with a DN string, a status code and a kind
 * code. The constructor is package-private, so instances come only from code in
 * com.elbelio.smi.common.
 */
package com.elbelio.smi.common;

public class TargetVolumeInfo {

	final String mDNString;
	final short mStatus;
	final short mKind;
	private final String mSerialNumber;

	TargetVolumeInfo(String pSerialNum, String pDNString, short pStatus, short pKind) {
		mSerialNumber = pSerialNum;
		mDNString = pDNString;
		mStatus = pStatus;
		mKind = pKind;
	}

	public String getDNString() {
		return mDNString;
	}

	public short getKind() {
		return mKind;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	public short getStatus() {
		return mStatus;
	}

	/**
	 * Prints all four fields, the serial number first, which is not the order in which they are
	 * declared.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TargetVolumeInfo [mSerialNumber=");
		builder.append(mSerialNumber);
		builder.append(", mDNString=");
		builder.append(mDNString);
		builder.append(", mStatus=");
		builder.append(mStatus);
		builder.append(", mKind=");
		builder.append(mKind);
		builder.append("]");
		return builder.toString();
	}
}
