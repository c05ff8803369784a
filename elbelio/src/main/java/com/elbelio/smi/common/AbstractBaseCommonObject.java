package com.elbelio.smi.common;

import java.io.Serializable;

/**
 * Base of the cached data objects that belong to one array: it holds the array's serial number.
 * Subclasses chain equals and hashCode to this class.
 */
public abstract class AbstractBaseCommonObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mSerialNum;

	protected AbstractBaseCommonObject(String serialNum) {
		mSerialNum = serialNum;
	}

	/**
	 * @return the serial number of the array this object belongs to
	 */
	public String getSerialNumber() {
		return mSerialNum;
	}

	/**
	 * @param serialNum the serial number of the array this object belongs to
	 */
	public void setSerialNumber(String serialNum) {
		mSerialNum = serialNum;
	}

	/**
	 * Equal when the other object is of this base and has the same serial number.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AbstractBaseCommonObject)) {
			return false;
		}
		AbstractBaseCommonObject other = (AbstractBaseCommonObject) obj;
		if (mSerialNum == null) {
			return other.mSerialNum == null;
		}
		return mSerialNum.equals(other.mSerialNum);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mSerialNum == null) ? 0 : mSerialNum.hashCode());
		return result;
	}
}
