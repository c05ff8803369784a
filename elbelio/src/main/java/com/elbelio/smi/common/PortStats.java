package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_PortStatisticInfo;
import lanvivan.common.Robj_interface_RJiPortIndex;
import lanvivan.serverux.data.SANRmiException;

/**
 * This class holds the information that represents the port stats for a port, or for all ports.
 */
public class PortStats {
    /**
     * All three values stay null until stats have been read. Sums are gathered in long and stored
     * as unsigned 64-bit.
     */
    UnsignedInteger64 mIOs; // Total IO's
    UnsignedInteger64 mTransRate; // Total transfer rate
    CIMDateTime mTargetTime; // the target time.

    String serialNumber; // serial number of device this stats object is for

    /**
     * This method will go out to the device and get the statistics information for all ports, therefore it can be expensive due to the queries being done to collect the stats.
     * 
     * @param serialNum
     *            Serial Number of the device to get the stats for
     * @return {@code PortStats} object which contains a totality of stats information, or null if no ports were found for the device
     * @throws WBEMException
     *             Thrown if any errors occur
     * @throws SANRmiException
     *             Thrown if errors occur in RMI code
     * @throws RemoteException
     *             Thrown if network errors occur or errors are raised on remote machine
     */
    public static PortStats getAllPortStats(String serialNum) throws RemoteException, SANRmiException, WBEMException {

        // Checked before the mapping lookup, which needs a serial number.
        if (null == serialNum) {
            throw new WBEMException("Must pass valid device serial number");
        }

        PortStats ret = null;

        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();

        Robj_interface_RJiPortIndex[] piArray = rmiObj.getPortIndex();

        // With no ports, null is returned and a severe message is logged.
        if (piArray.length > 0) {
            Robj_interface_PortStatisticInfo[] statsArray = rmiObj.getPortStatisticInfo(piArray);
            long tranRate = 0;
            long ios = 0;
            Date maxTime = null;

            for (Robj_interface_PortStatisticInfo stats : statsArray) {
                // Values from each port are added. For example, ports with rates 100 and 250 give
                // 350.
                tranRate += stats.getTotalTransRate();
                ios += stats.getTotalIO();

                Date statsTime = stats.getTargetTime();
                // The first time seeds the maximum. Later times replace it only when strictly
                // later, so equal times keep the first.
                if (null == maxTime) {
                    maxTime = statsTime;
                } else {
                    if (maxTime.before(statsTime)) {
                        maxTime = statsTime;
                    }
                }
            }

            ret = new PortStats(serialNum, ios, tranRate, maxTime);
        } else {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            logger.log(Level.SEVERE, "No ports on {0}, can not get stats info", serialNum);
        }
        return ret;
    }

    /**
     * Gets the latest target time of the port statistics for all ports on the device. If multiple stats were collected, the latest target time is returned.
     * 
     * @see getAllPortStats(String)
     * 
     * @param serialNum
     *            - Serial Number of device to get the stats for
     * @return The latest CIMDateTime, or null if no ports were found.
     * @throws RemoteException if RMI errors occur
     * @throws SANRmiException
     * @throws WBEMException
     */
    public static CIMDateTime getMaxPortStatisticTime(String serialNum) throws RemoteException, SANRmiException, WBEMException {
        if (null == serialNum) {
            throw new WBEMException("Must pass valid device serial number");
        }

        CIMDateTime ret = null;

        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();

        Robj_interface_RJiPortIndex[] piArray = rmiObj.getPortIndex();

        if (piArray.length > 0) {
            Robj_interface_PortStatisticInfo[] statsArray = rmiObj.getPortStatisticInfo(piArray);
            Date maxTime = null;

            for (Robj_interface_PortStatisticInfo stats : statsArray) {
                Date statsTime = stats.getTargetTime();
                if (null == maxTime) {
                    maxTime = statsTime;
                } else {
                    if (maxTime.before(statsTime)) {
                        maxTime = statsTime;
                    }
                }
            }

            {
                // Calendar.getInstance uses the default time zone. The CIM time is built from that
                // calendar.
                Calendar cal = Calendar.getInstance();
                cal.setTime(maxTime);
                ret = new CIMDateTimeAbsolute(cal);
            }
        } else {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            logger.log(Level.SEVERE, "No ports on {0}, can not get stats info", serialNum);
        }
        return ret;
    }

    /**
     * Gets the total number of IOs performed on the device, by totaling all of the IOs for all of the ports on the device.
     * 
     * <p>This method can be expensive because all of the individual port info has to be gathered before the total can be computed.</p>
     * 
     * @param serialNum
     *            The serial number of the device to get port stats info for
     * @return The total number of IOs for all of the ports, or @p null if no ports were found.
     * @throws RemoteException
     *             If RMI errors occur
     * @throws SANRmiException
     *             If SAN RMI errors occur
     * @throws WBEMException
     *             If any other errors occur.
     */
    public static UnsignedInteger64 getTotalAllIOs(String serialNum) throws RemoteException, SANRmiException, WBEMException {
        if (null == serialNum) {
            throw new WBEMException("Must pass valid device serial number");
        }

        UnsignedInteger64 ret = null;

        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();

        Robj_interface_RJiPortIndex[] piArray = rmiObj.getPortIndex();

        if (piArray.length > 0) {
            Robj_interface_PortStatisticInfo[] statsArray = rmiObj.getPortStatisticInfo(piArray);
            long ios = 0;

            for (Robj_interface_PortStatisticInfo stats : statsArray) {
                ios += stats.getTotalIO();
            }

            // The summed long is converted through BigInteger into the CIM unsigned type.
            ret = new UnsignedInteger64(BigInteger.valueOf(ios));
        } else {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            logger.log(Level.SEVERE, "No ports on {0}, can not get stats info", serialNum);
        }
        return ret;
    }

    /**
     * Gets the total transfer rate for the device, by totaling all of the transfer rates for all of the ports on the device.
     * 
     * <p>This method can be expensive because all of the individual port info has to be gathered before the total can be computed.</p>
     * 
     * @param serialNum
     *            Serial Number of the device to get port info for
     * @return The total transfer rate for the device, or null if no ports were found.
     * @throws RemoteException
     *             if RMI errors occur
     * @throws SANRmiException
     *             if SAN RMI errors occur
     * @throws WBEMException
     *             if any other errors occur
     */
    public static UnsignedInteger64 getTotalTransRate(String serialNum) throws RemoteException, SANRmiException, WBEMException {
        if (null == serialNum) {
            throw new WBEMException("Must pass valid device serial number");
        }

        UnsignedInteger64 ret = null;

        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();

        Robj_interface_RJiPortIndex[] piArray = rmiObj.getPortIndex();

        if (piArray.length > 0) {
            Robj_interface_PortStatisticInfo[] statsArray = rmiObj.getPortStatisticInfo(piArray);
            long tranRate = 0;

            for (Robj_interface_PortStatisticInfo stats : statsArray) {
                tranRate += stats.getTotalTransRate();
            }

            ret = new UnsignedInteger64(BigInteger.valueOf(tranRate));
        } else {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            logger.log(Level.SEVERE, "No ports on {0}, can not get stats info", serialNum);
        }
        return ret;
    }

    /**
     * Makes remote calls during construction to read the stats of this one port.
     */
    public PortStats(FCPort port) throws WBEMException, RemoteException, SANRmiException {
        this(port.getSerialNumber());

        getStatsInfo(port.getPort());
    }

    /**
     * Fields start null. The other constructors and getStatsInfo fill them in.
     */
    private PortStats(String serialNumber) {
        this.serialNumber = serialNumber;
        mTransRate = null;
        mIOs = null;
        mTargetTime = null;
    }

    /**
     * Aggregate form used by getAllPortStats, holding totals over all ports.
     */
    private PortStats(String serialNum, long ios, long tranRate, Date maxTime) {
        this(serialNum);

        mTransRate = new UnsignedInteger64(BigInteger.valueOf(tranRate));
        mIOs = new UnsignedInteger64(BigInteger.valueOf(ios));

        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(maxTime);
            mTargetTime = new CIMDateTimeAbsolute(cal);
        }
    }

    public UnsignedInteger64 getIOs() {
        return mIOs;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Builds a one-element index with only the port number set, so stats are read for that port
     * alone.
     */
    private void getStatsInfo(short pPortID) throws WBEMException, RemoteException, SANRmiException {
        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getRMIObject();
        Robj_interface_RJiPortIndex[] port = new Robj_interface_RJiPortIndex[1];
        port[0] = (Robj_interface_RJiPortIndex) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJIPORTINDEX);
        port[0].setSPort(pPortID);

        Robj_interface_PortStatisticInfo[] statsArray = rmiObj.getPortStatisticInfo(port);
        long ios = 0;
        long transRate = 0;
        Date maxTime = null;
        // Every returned entry is added to the totals, and the latest target time is kept.
        for (Robj_interface_PortStatisticInfo stats : statsArray) {
            {
                ios += stats.getTotalIO();
                transRate += stats.getTotalTransRate();
                Date statsTime = stats.getTargetTime();
                if (null == maxTime) {
                    maxTime = statsTime;
                } else {
                    if (maxTime.before(statsTime)) {
                        maxTime = statsTime;
                    }
                }
            }
        }

        {
            // All three fields are set together from the same read.
            Calendar cal = Calendar.getInstance();
            cal.setTime(maxTime);
            mTargetTime = new CIMDateTimeAbsolute(cal);
            mIOs = new UnsignedInteger64(BigInteger.valueOf(ios));
            mTransRate = new UnsignedInteger64(BigInteger.valueOf(transRate));
        }
    }

    public CIMDateTime getTargetTime() {
        return mTargetTime;
    }

    public UnsignedInteger64 getTransRate() {
        return mTransRate;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PortStats [serialNumber=");
        builder.append(serialNumber);
        builder.append(", mIOs=");
        builder.append(mIOs);
        builder.append(", mTransRate=");
        builder.append(mTransRate);
        builder.append(", mTargetTime=");
        builder.append(mTargetTime);
        builder.append("]");
        return builder.toString();
    }

}
