package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;

import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_LDEVStatisticInfo;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.data.SANRmiException;

/**
 * This class will allow us easily aggregate LDEV statistical data.
 */
public class LDEVStats {

	private UnsignedInteger64 mReadIOs;
	private UnsignedInteger64 mReadHits;
	private UnsignedInteger64 mReadTrans = null;
	private UnsignedInteger64 mWriteIOs;
	private UnsignedInteger64 mWriteHits;
	private UnsignedInteger64 mWriteTrans;
	private Date mTargetTime;
	private UnsignedInteger64 mTotalIOs;

	/**
	 * Constructor.
	 * 
	 * @param dn
	 *            Device number to look for (can be composite also!)
	 * @throws WBEMException
	 *             if occurs
	 * @throws RemoteException
	 *             if occurs
	 * @throws SANRmiException
	 *             if occurs
	 */
	public LDEVStats(final DeviceNumber dn) throws WBEMException,
			RemoteException, SANRmiException {
		// Every statistic starts as null until getStatsInfo fills it in. The constructor does the
		// remote fetch, and its exceptions reach the caller.
		mTotalIOs = mReadHits = mReadIOs = mWriteTrans = mWriteHits = mWriteIOs = mTotalIOs = null;
		mTargetTime = null;
		getStatsInfo(dn);
	}

	/**
	 * @return total IO count
	 */
	public UnsignedInteger64 getGetTotalIOs() {
		return this.mTotalIOs;
	}

	/**
	 * @return Total read hits statistics
	 */
	public UnsignedInteger64 getReadHitStatistic() {
		return mReadHits;
	}

	/**
	 * @return total read IO statistics
	 * @throws SANRmiException
	 * @throws RemoteException
	 * @throws WBEMException
	 */
	public UnsignedInteger64 getReadIOStatistic() throws WBEMException,
			RemoteException, SANRmiException {
		return mReadIOs;
	}

	/**
	 * @return total value of the data transfer rate that was forwarded for read
	 */
	public UnsignedInteger64 getReadTransRateStatistic() {
		return this.mReadTrans;
	}

	/**
	 * Method to retrieve hitachi defined stats information.
	 * @param dn identifying device number from CIM info.
	 * 
	 * @throws WBEMException
	 * @throws RemoteException
	 * @throws SANRmiException
	 */
	private void getStatsInfo(final DeviceNumber dn) throws WBEMException,
			RemoteException, SANRmiException {
		// The remote object is chosen by the device's serial number.
		final RMIObjectCache rmiobj = RMIObjectMapping
				.getRMIObjectMapping(dn.getSerialNumber()).getRMIObject();

		final ArrayList<Robj_interface_RJiLDEVIndex> ldevs = new ArrayList<Robj_interface_RJiLDEVIndex>();
		Robj_interface_RJiLDEVIndex ldev = null;
		ldev = (Robj_interface_RJiLDEVIndex) rmiobj
				.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
		// The device itself is always the first entry in the request array.
		ldev.setSLDKC(dn.getLdkc());
		ldev.setSCU(dn.getCu());
		ldev.setSLDEV(dn.getLdev());
		ldevs.add(ldev);
		ldev = null;

		// now add the associated ones.
		final Long[] components = dn.getCompositeComponents();
		// Each composite component is split into three values used as LDKC, CU and LDEV, indices
		// 0, 1 and 2.
		for (final Long component : components) {
			ldev = (Robj_interface_RJiLDEVIndex) rmiobj
					.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
			final short[] devNum = BaseDeviceNumber
					.getDevIdStringValues(Long.toString(component));
			ldev.setSLDKC(devNum[0]);
			ldev.setSCU(devNum[1]);
			ldev.setSLDEV(devNum[2]);
			ldevs.add(ldev);
			ldev = null;
		}
		final Robj_interface_RJiLDEVIndex[] ldevArray = ldevs
				.toArray(new Robj_interface_RJiLDEVIndex[ldevs.size()]);

		// One remote call covers the device and all its components. The per-LDEV results are
		// summed in setValues.
		setValues(rmiobj.getLDEVStatisticInfo(ldevArray));
	}

	/**
	 * @return the date and time the statistics were processed.
	 */
	public Date getTargetTime() {
		return this.mTargetTime;
	}

	/**
	 * @return total value of the write hits
	 */
	public UnsignedInteger64 getWriteHitStatistic() {
		return this.mWriteHits;
	}

	/**
	 * @return total write IO statistics
	 */
	public UnsignedInteger64 getWriteIOStatistic() {
		return this.mWriteIOs;
	}

	/**
	 * @return total value of the data transfer rate that was forwarded for
	 *         write.
	 */
	public UnsignedInteger64 getWriteTransRateStatistic() {
		return this.mWriteTrans;
	}

	/**
	 * Private method to set values containing stats information, with multiple
	 * stats arrays added together.
	 * 
	 * @param infos
	 *            The stats info.
	 */
	private void setValues(final Robj_interface_LDEVStatisticInfo[] infos) {
		
		// init the counts to add as we go
		BigInteger readTrans;
		BigInteger readHits;
		BigInteger readIOs;
		
		BigInteger writeTrans;
		BigInteger writeHits;
		BigInteger writeIOs;

		// Sums are kept as BigInteger so adding many long counters cannot overflow. Each total
		// must still fit the unsigned 64-bit range of UnsignedInteger64.
		readTrans = readHits = readIOs = BigInteger.ZERO;
		
		writeTrans = writeHits = writeIOs = BigInteger.ZERO;
		
		for (final Robj_interface_LDEVStatisticInfo info : infos) {
			readIOs = readIOs.add(BigInteger.valueOf(info.getReadIOStatistic()));
			readHits = readHits.add(BigInteger.valueOf(info.getReadHitStatistic()));
			readTrans = readTrans.add(BigInteger.valueOf(info.getReadTransRateStatistic()));
			
			writeIOs = writeIOs.add(BigInteger.valueOf(info.getWriteIOStatistic()));
			writeHits = writeHits.add(BigInteger.valueOf(info.getWriteHitStatistic()));
			writeTrans = writeTrans.add(BigInteger.valueOf(info.getWriteTransRateStatistic()));
			
			// Only the first entry's target time is kept. If infos is empty, every total is zero
			// and the target time stays null.
			if (null == this.mTargetTime) {
				// keep the first target time
				this.mTargetTime = info.getTargetTime();
			}
		}
		this.mReadIOs = new UnsignedInteger64(readIOs);
		this.mReadHits = new UnsignedInteger64(readHits);
		this.mReadTrans = new UnsignedInteger64(readTrans);
		
		this.mWriteIOs = new UnsignedInteger64(writeIOs);
		this.mWriteHits = new UnsignedInteger64(writeHits);
		this.mWriteTrans = new UnsignedInteger64(writeTrans);
		
		// Total is read IOs + read hits + write IOs + write hits; transfer rates are left out. For
		// example, 10 + 4 + 6 + 2 = 22.
		BigInteger total = readIOs.add(readHits);
		total = total.add(writeIOs);
		total = total.add(writeHits);
		
		this.mTotalIOs = new UnsignedInteger64(total);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("LDEVStats [mReadIOs=");
		builder.append(this.mReadIOs);
		builder.append(", mReadHits=");
		builder.append(this.mReadHits);
		builder.append(", mReadTrans=");
		builder.append(this.mReadTrans);
		builder.append(", mWriteIOs=");
		builder.append(this.mWriteIOs);
		builder.append(", mWriteHits=");
		builder.append(this.mWriteHits);
		builder.append(", mWriteTrans=");
		builder.append(this.mWriteTrans);
		builder.append(", mTargetTime=");
		builder.append(this.mTargetTime);
		builder.append(", mTotalIOs=");
		builder.append(this.mTotalIOs);
		builder.append("]");
		return builder.toString();
	}
}
