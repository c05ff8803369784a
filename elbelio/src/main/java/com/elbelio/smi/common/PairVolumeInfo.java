/*
 * Immutable record of one volume's pair attribute and the source and target flags PairInfo derives
 * from it, tagged with serial and device number. equals and hashCode both cover all five fields,
 * so two records match only when every field does.
 */
package com.elbelio.smi.common;

public class PairVolumeInfo {
    private final String mDeviceNumber;
    private final short mPairVolAttribute;
    private final boolean mSourceCandidate;
    private final boolean mTargetCandidate;
    private final String mSerialNumber;

    /**
     * Package-private, so only code in this package, such as PairInfo's workers, builds these.
     */
    PairVolumeInfo(final String serialNum, final String pDeviceNumber,
	    final short pPairVolAttribute, final boolean pSourceCandidate,
	    final boolean pTargetCandidate) {
	mSerialNumber = serialNum;
	mDeviceNumber = pDeviceNumber;
	mPairVolAttribute = pPairVolAttribute;
	mSourceCandidate = pSourceCandidate;
	mTargetCandidate = pTargetCandidate;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a base one; a null string
     * field equals only null.
     */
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
	final PairVolumeInfo other = (PairVolumeInfo) obj;
	if (mDeviceNumber == null) {
	    if (other.mDeviceNumber != null) {
		return false;
	    }
	} else if (!mDeviceNumber.equals(other.mDeviceNumber)) {
	    return false;
	}
	if (mPairVolAttribute != other.mPairVolAttribute) {
	    return false;
	}
	if (mSerialNumber == null) {
	    if (other.mSerialNumber != null) {
		return false;
	    }
	} else if (!mSerialNumber.equals(other.mSerialNumber)) {
	    return false;
	}
	if (mSourceCandidate != other.mSourceCandidate) {
	    return false;
	}
	if (mTargetCandidate != other.mTargetCandidate) {
	    return false;
	}
	return true;
    }

    public String getDeviceNumber() {
	return mDeviceNumber;
    }

    public short getPairVolAttribute() {
	return mPairVolAttribute;
    }

    public String getSerialNumber() {
	return mSerialNumber;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result
		+ ((mDeviceNumber == null) ? 0 : mDeviceNumber.hashCode());
	result = prime * result + mPairVolAttribute;
	result = prime * result
		+ ((mSerialNumber == null) ? 0 : mSerialNumber.hashCode());
	// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
	result = prime * result + (mSourceCandidate ? 1231 : 1237);
	result = prime * result + (mTargetCandidate ? 1231 : 1237);
	return result;
    }

    public boolean isSourceCandidate() {
	return mSourceCandidate;
    }

    public boolean isTargetCandidate() {
	return mTargetCandidate;
    }

    @Override
    public String toString() {
	final StringBuilder builder = new StringBuilder();
	builder.append("PairVolumeInfo [mSerialNumber=");
	builder.append(mSerialNumber);
	builder.append(", mDeviceNumber=");
	builder.append(mDeviceNumber);
	builder.append(", mPairVolAttribute=");
	builder.append(mPairVolAttribute);
	builder.append(", mSourceCandidate=");
	builder.append(mSourceCandidate);
	builder.append(", mTargetCandidate=");
	builder.append(mTargetCandidate);
	builder.append("]");
	return builder.toString();
    }
}
