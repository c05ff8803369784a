package com.elbelio.smi.common;

import java.io.Serializable;

/**
 * Base of the cached nicknames: the nickname of one device (an LDEV or a pool) of one array.
 * equals and hashCode compare every field, the nickname included, so a changed nickname shows as
 * a difference.
 */
public abstract class AbstractNickName implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mDeviceNumber;
	private String mSerialNum;
	private String mNickname;

	protected AbstractNickName(String deviceNumber, String serialNumber, String nickname) {
		mDeviceNumber = deviceNumber;
		mSerialNum = serialNumber;
		mNickname = nickname;
	}

	/**
	 * @return the device number, as decimal text
	 */
	public String getDeviceNumber() {
		return mDeviceNumber;
	}

	/**
	 * @return the nickname
	 */
	public String getNickname() {
		return mNickname;
	}

	/**
	 * @param nickname the nickname to set
	 */
	public void setNickname(String nickname) {
		mNickname = nickname;
	}

	/**
	 * @return the serial number of the array the device belongs to
	 */
	public String getSerialNumber() {
		return mSerialNum;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractNickName other = (AbstractNickName) obj;
		if (mDeviceNumber == null) {
			if (other.mDeviceNumber != null) {
				return false;
			}
		} else if (!mDeviceNumber.equals(other.mDeviceNumber)) {
			return false;
		}
		if (mSerialNum == null) {
			if (other.mSerialNum != null) {
				return false;
			}
		} else if (!mSerialNum.equals(other.mSerialNum)) {
			return false;
		}
		if (mNickname == null) {
			if (other.mNickname != null) {
				return false;
			}
		} else if (!mNickname.equals(other.mNickname)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mDeviceNumber == null) ? 0 : mDeviceNumber.hashCode());
		result = prime * result + ((mSerialNum == null) ? 0 : mSerialNum.hashCode());
		result = prime * result + ((mNickname == null) ? 0 : mNickname.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[deviceNumber=");
		builder.append(mDeviceNumber);
		builder.append(", serialNum=");
		builder.append(mSerialNum);
		builder.append(", nickname=");
		builder.append(mNickname);
		builder.append("]");
		return builder.toString();
	}
}
