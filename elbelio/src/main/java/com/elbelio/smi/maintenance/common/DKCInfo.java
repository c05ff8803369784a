/*
 * Keeps two back-end counts, the maximum CU count from the SSID detail and the number of DKA
 * location entries, in one shared static instance built on first use. getDKCInfo builds that
 * instance through refresh only while it is null. refresh reads both values through the embedded
 * mapping's RMI object, replaces the instance, and wraps any failure as a CIM_ERR_FAILED
 * WBEMException.
 */
package com.elbelio.smi.maintenance.common;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;

import java.io.Serializable;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiDkaInfo;
import lanvivan.common.Robj_interface_RJiSSIDInfoDetail;

public class DKCInfo implements Serializable{
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "DKCInfo [mNumOfCUs=" + mNumOfCUs + ", mNumOfDKAs="
				+ mNumOfDKAs + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mNumOfCUs;
		result = prime * result + mNumOfDKAs;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DKCInfo other = (DKCInfo) obj;
		if (mNumOfCUs != other.mNumOfCUs)
			return false;
		if (mNumOfDKAs != other.mNumOfDKAs)
			return false;
		return true;
	}

	/**
	 * Shared by all callers. It is assigned only after both reads succeed, so a failed refresh
	 * leaves the previous value in place.
	 */
	private static DKCInfo mDKCInfo = null;
	
	private short mNumOfCUs;
	private int mNumOfDKAs;

	private DKCInfo(short numOfCUs, int numOfDKAs) {
		mNumOfCUs = numOfCUs;
		mNumOfDKAs = numOfDKAs;
	}
	
	public short getNumberOfCUs() {
		return mNumOfCUs;
	}
	
	public int getNumberOfDKAs() {
		return mNumOfDKAs;
	}

	/**
	 * Once an instance exists, returns it without contacting the back end; call refresh to reread
	 * the counts.
	 */
	public static DKCInfo getDKCInfo() throws WBEMException {
		try {
			if(null == mDKCInfo) {
				refresh();
			}
			return mDKCInfo;
		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.toString(), null, e);

			throw we;
		}
	}
	
	
	public static void refresh() throws WBEMException {
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping()
					.getRMIObject();
			
			Robj_interface_RJiSSIDInfoDetail infoDetail = rmiObj.getSSIDInfoDetail();
			short maxCUCount = infoDetail.getSMaxCUCount();

			Robj_interface_RJiDkaInfo[] dkaInfoArray = rmiObj.getDKALocation();
			// Only the length of the DKA array is kept, not its entries.
			int numOfDKAs = dkaInfoArray.length;
			mDKCInfo = new DKCInfo(maxCUCount, numOfDKAs);
		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.toString(), null, e);

			throw we;
		}
	}
}
