package com.elbelio.smi.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_GetTierInfo2;

/**
 * TierInfo - Holds the data of one tier of a pool
 * 
 *
 */
public class TierInfo {

	/**
	 * These fields are package-visible and not final, so package code can change them after
	 * construction.
	 */
	int mDriveAttribute;
	ArrayList<Long> mLdevList;
	int mRaidLevel;
	int mTierOrder;
	long mTierRangeDelta;
	long mTierRangeValue;
	long mTotalTier;
	long mUseTier;
	/**
	 * Pool ID, part of the InstanceID created
	 * as <storagesystemname.>dtPoolID.mTierOrder
	 */
	short mDTPoolID;

	/**
	 * The allocate and relocate capacities are left out of equals and hashCode, so tiers that
	 * differ only in these compare equal.
	 */
	private final short mTierAllocateCapa;

	private final short mTierRelocateCapa;

	private final String mSerialNumber;

	/**
	 * getStorageTierInstanceIDValues - Get the values
	 * out of the instanceID and return the array of 
	 * poolID and tierID
	 * 
	 * @param instID - System name may or may not be included
	 * @param retSystemName - if not null and not empty, element 0 receives the system name
	 * @return short[2] with element 0 = poolID and element 1 = tierID, null if instID is null
	 * @throws WBEMException - If instance ID is improperly formatted.
	 */
	public static final short [] getStorageTierInstanceIDValues(String instID, String [] retSystemName) throws WBEMException {
		final short [] ret;

		if (null != instID) {
			try {
				// Example: for "sys.5.2", tierOrderIdx is 5 and poolIDIdx is 3, giving {5, 2} and
				// system name "sys". The search runs from the end, so a system name containing
				// dots stays whole.
				int tierOrderIdx = instID.lastIndexOf(".");
				int poolIDIdx = (-1 == tierOrderIdx)?(-1):(instID.lastIndexOf(".", tierOrderIdx - 1));


				// poolIDIdx is -1 whenever tierOrderIdx is, so this rejects only an ID with no dot
				// at all.
				if (tierOrderIdx == -1 && poolIDIdx == -1) {
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Instance ID is not valid: "+instID);
				}
				final String poolIDStr = instID.substring(tierOrderIdx+1);
				final String tierOrderString = instID.substring(poolIDIdx+1,tierOrderIdx);

				if (null != retSystemName && retSystemName.length > 0) {
					retSystemName[0] = (-1 == poolIDIdx) ? null : instID.substring(0,poolIDIdx);
				}

				// Element 0 comes from the middle segment and element 1 from the last one. This
				// matches the name.pool.tier layout built by getStorageTierInstanceID.
				ret = new short [] {-1,-1};
				ret[0] = Short.parseShort(tierOrderString);
				ret[1] = Short.parseShort(poolIDStr);
			} catch (NumberFormatException nfe) {
				// Non-numeric or out-of-short-range segments, such as "sys.x.2" or "sys.40000.2",
				// are reported as CIM_ERR_FAILED.
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Failed to convert string ("+instID+")to short values", null, nfe);
			}
		} else {
			ret = null;
		}

		return ret;
	}

	/**
	 * The caller's list is kept, not copied, and is sorted in place. That sort is what lets
	 * createdFromLDev use a binary search. A null list throws here.
	 */
	public TierInfo(String serialNum, short dtPoolID, short tierOrder, Robj_interface_GetTierInfo2 getTierInfo,
			ArrayList<Long> ldevList) {
		mSerialNumber = serialNum;
		mDTPoolID = dtPoolID;
		mTierOrder = tierOrder;
		mDriveAttribute = getTierInfo.getIDriveAttribute();
		mRaidLevel = getTierInfo.getIRAIDLevel();
		mTierRangeDelta = getTierInfo.getLTierRangeDelta();
		mTierRangeValue = getTierInfo.getLTierRangeValue();
		mTotalTier = getTierInfo.getLTotalTier();
		mUseTier = getTierInfo.getLUseTier();
		mTierAllocateCapa = getTierInfo.getSTierAlocateCapa();
		mTierRelocateCapa = getTierInfo.getSTierRelocateCapa();
		mLdevList = ldevList;
		Collections.sort(mLdevList);
	}

	public TierInfo(TierInfo orig) {
		mSerialNumber = orig.mSerialNumber;
		mTierAllocateCapa = orig.mTierAllocateCapa;
		mTierRelocateCapa = orig.mTierRelocateCapa;
		mDTPoolID = orig.mDTPoolID;
		mTierOrder = orig.mTierOrder;
		mDriveAttribute = orig.mDriveAttribute;
		mRaidLevel = orig.mRaidLevel;
		mTierRangeDelta = orig.mTierRangeDelta;
		mTierRangeValue = orig.mTierRangeValue;
		mTotalTier = orig.mTotalTier;
		mUseTier = orig.mUseTier;
		// Shallow copy of an already sorted list, so the copy stays sorted. Later adds or removals
		// on either list do not affect the other.
		mLdevList = (ArrayList<Long>)orig.mLdevList.clone();

		// No reason to re-sort this list, so we won't do it here...
	}

	/**
	 * checks to see if a ldev is included in the pool id
	 * @param ldev - the ldev to look for
	 * @return true if the ldev is in the sorted ldev list
	 */
	public boolean createdFromLDev(Long ldev) {
		boolean ret = false;

		if (null != ldev && null != mLdevList) {
			if (Collections.binarySearch(mLdevList, ldev) >= 0) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * 
	 * @param ldev - the string used for comparison
	 * @return true if the ldev is in the ldev list, false otherwise or if it is not a number
	 */
	public boolean createdFromLDev(String ldev) {
		boolean ret = false;

		if (null != ldev && null != mLdevList) {
			try {
				// Long.parseLong takes decimal only, so a value like "0x10" is logged as SEVERE
				// and yields false instead of throwing.
				ret = createdFromLDev(Long.valueOf(Long.parseLong(ldev)));
			} catch (NumberFormatException nfe) {
				final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.log(Level.SEVERE, "Unable to convert "+ldev+" to a long!", nfe);
			}
		}

		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TierInfo other = (TierInfo) obj;
		if (mSerialNumber == null) {
			if (other.mSerialNumber != null)
				return false;
		} else if (!mSerialNumber.equals(other.mSerialNumber))
			return false;
		if (mDTPoolID != other.mDTPoolID)
			return false;
		if (mDriveAttribute != other.mDriveAttribute)
			return false;
		if (mLdevList == null) {
			if (other.mLdevList != null)
				return false;
		} else if (!mLdevList.equals(other.mLdevList))
			return false;
		if (mRaidLevel != other.mRaidLevel)
			return false;
		if (mTierOrder != other.mTierOrder)
			return false;
		if (mTierRangeDelta != other.mTierRangeDelta)
			return false;
		if (mTierRangeValue != other.mTierRangeValue)
			return false;
		if (mTotalTier != other.mTotalTier)
			return false;
		if (mUseTier != other.mUseTier)
			return false;
		return true;
	}

	public int getDriveAttribute() {
		return mDriveAttribute;
	}

	public Long[] getLDevs() {
		return mLdevList.toArray(new Long[mLdevList.size()]);
	}

	public short getPoolID() {
		return mDTPoolID;
	}

	public int getRaidLevel() {
		return mRaidLevel;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	/**
	 * getStorageTierInstanceID - returns the instance ID for
	 * this TierInfo class (for StorageTier)
	 * 
	 * @return storagesystemname.poolID.tierOrder
	 * @throws Exception 
	 */
	public String getStorageTierInstanceID() throws Exception {
		// Produces name.pool.tier, for example "sys.5.2" for pool 5, tier 2.
		// getStorageTierInstanceIDValues splits it back apart.
		return RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getStorageSystemName() +"."+
				String.valueOf(mDTPoolID) + "." + String.valueOf(mTierOrder);
	}

	public short getTierAllocateCapa() {
		return mTierAllocateCapa;
	}

	public int getTierOrder() {
		return mTierOrder;
	}

	public long getTierRangeDelta() {
		return mTierRangeDelta;
	}

	public long getTierRangeValue() {
		return mTierRangeValue;
	}

	public short getTierRelocateCapa() {
		return mTierRelocateCapa;
	}

	public long getTotalTier() {
		return mTotalTier;
	}

	public long getUseTier() {
		return mUseTier;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mDTPoolID;
		result = prime * result + mDriveAttribute;
		result = prime * result
				+ ((mLdevList == null) ? 0 : mLdevList.hashCode());
		result = prime * result + mRaidLevel;
		result = prime * result + mTierOrder;
		result = prime * result
				+ ((mSerialNumber == null) ? 0 : mSerialNumber.hashCode());
		result = prime * result + (int) (mTierRangeDelta ^ (mTierRangeDelta >>> 32));
		result = prime * result + (int) (mTierRangeValue ^ (mTierRangeValue >>> 32));
		result = prime * result + (int) (mTotalTier ^ (mTotalTier >>> 32));
		result = prime * result + (int) (mUseTier ^ (mUseTier >>> 32));
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TierInfo [mSerialNumber=");
		builder.append(mSerialNumber);
		builder.append(", mDTPoolID=");
		builder.append(mDTPoolID);
		builder.append(", mTierOrder=");
		builder.append(mTierOrder);
		builder.append(", mDriveAttribute=");
		builder.append(mDriveAttribute);
		builder.append(", mRaidLevel=");
		builder.append(mRaidLevel);
		builder.append(", mTierRangeDelta=");
		builder.append(mTierRangeDelta);
		builder.append(", mTierRangeValue=");
		builder.append(mTierRangeValue);
		builder.append(", mTotalTier=");
		builder.append(mTotalTier);
		builder.append(", mUseTier=");
		builder.append(mUseTier);
		builder.append(", mTierAllocateCapa=");
		builder.append(mTierAllocateCapa);
		builder.append(", mTierRelocateCapa=");
		builder.append(mTierRelocateCapa);
		builder.append(", mLdevList=");
		builder.append(mLdevList);
		builder.append("]");
		return builder.toString();
	}
}
