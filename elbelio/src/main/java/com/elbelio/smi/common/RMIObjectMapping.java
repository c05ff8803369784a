package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheStarter;
import com.elbelio.smi.cache.DeviceData;
import com.elbelio.smi.cache.RMIObjectCache;

import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import lanvivan.common.Robj_interface_DISKgetSubsystemInfoEx2;
import lanvivan.serverux.data.GetRmiException;

public class RMIObjectMapping
{
    /**
     * Connects to the managed devices, retrying until all are connected, and then waits for the
     * cache starters of the connected devices to finish.
     */
    private static final class RMIInitializerThread implements Runnable
    {
        /**
         * Holds the cache starters still being watched. Entries are added only by
         * initializeRMIObjects and removed only by validateCacheStatus, both on the initializer
         * thread.
         */
        static List<CacheStarter> threads = new ArrayList<CacheStarter>();

        /**
         * Tries to connect to each remaining managed device, starts its cache loading and removes it
         * from the managed devices once connected.
         */
        private static final void initializeRMIObjects()
        {
            // The iterator's remove() drops a device only once it is connected. Devices that fail
            // stay in the set for the next pass of run().
            Iterator<DeviceData> iter = managedDevices.iterator();

            while(iter.hasNext())
            {
                DeviceData dd = iter.next();
                mLogger.log(Level.INFO, "Attempting to connect to {0}", dd.getServer());

                try
                {
                    // The constructor connects and resolves the storage system name. It throws
                    // WBEMException on any failure, which skips the rest of this block for the
                    // device.
                    RMIObjectMapping mapping = new RMIObjectMapping(dd);
                    String serialNum = mapping.getSerialNumber();
                    mLogger.log(Level.INFO, "Connected to {0} it will be referred to as {1} now", new Object[]{dd.getServer(), serialNum});

                    // This publishes the serial that getEmbeddedRMIObjectMapping polls for.
                    if(ProviderProperties.isEmbedded())
                        embeddedSerial = serialNum;

                    CacheStarter cs = new CacheStarter(mapping);
                    exec.execute(cs);
                    threads.add(cs);
                    // Mappings are keyed by serial number, which is what getRMIObjectMapping looks
                    // them up by.
                    rmiObjects.put(serialNum, mapping);
                    iter.remove();
                }
                catch(WBEMException we)
                {
                    mLogger.log(Level.SEVERE, "Could not get RMI object for " + dd.getServer(), we);
                }
            }
        }

        @Override
        public void run()
        {
            // The first pass connects at once; later passes wait first.
            boolean firstRun = true;
            mLogger.info("RMI initializer starting to populate cache for "
                    + managedDevices.size() + " managed devices");

            while(0 != managedDevices.size())
            {
                if(firstRun)
                    firstRun = false;
                else
                {
                    try
                    {
                        int wait = ProviderProperties.getVersionCheckIntervalSeconds();
                        mLogger.info("Did not connect to all managed devices, waiting " + wait + " seconds before trying again");
                        // The interval is in seconds; for example, 60 gives a sleep of 60000 ms.
                        Thread.sleep(wait * 1000);
                    }
                    catch(InterruptedException e)
                    {
                        mLogger.log(Level.WARNING, "Sleep interrupted - non-fatal", e);
                    }
                }

                // Catching Throwable keeps the thread alive. This loop only ends once every
                // managed device has been connected.
                try{initializeRMIObjects();}
                catch(Throwable t)
                {mLogger.log(Level.SEVERE, "Unexpected exception while initailizing RMI Objects", t);}
            }

            // Starting at -1 makes the first increment 0, so the message is logged on the first
            // wait and then on every tenth one, which is about every 50 seconds.
            int count = -1;

            while(0 != threads.size())
            {
                // Finished starters are removed before the check, so the thread does not sleep
                // when none are left.
                validateCacheStatus();

                if(0 != threads.size())
                {
                    count++;

                    if(0 == (count%10))
                        mLogger.info("Not all CacheStarters are done, waiting 5 seconds before checking again");

                    try{Thread.sleep(5000);}
                    catch(InterruptedException e){mLogger.log(Level.WARNING, "Sleep interrupted - non-fatal", e);}
                }
            }

            mLogger.info("RMI Initializer thread exiting.");
        }

        /**
         * Removes the cache starters that finished without error and resubmits a failed one once.
         */
        private void validateCacheStatus()
        {
            // A starter still processing is kept. One that finished cleanly is removed. One that
            // finished with an error is resubmitted once and stays in the list after that.
            Iterator<CacheStarter> iter = threads.iterator();
            mLogger.log(Level.FINE, "Validating {0} cache threads", threads.size());

            while(iter.hasNext())
            {
                CacheStarter cs = iter.next();

                if(!cs.isProcessing())
                {
                    if(!cs.isProcessingError())
                        iter.remove();
                    else
                    {
                        if(!cs.isCacheStarterReAddedToThreadPool())
                        {
                            // The starter is marked before it is resubmitted, so a later pass will
                            // not submit it a second time.
                            cs.CacheStarterReAddedToThreadPool();
                            exec.execute(cs);
                        }
                    }
                }
            }
        }
    }

    /**
     * The vendor and storage type combinations of a device.
     */
    public enum VendorAndType
    {
        /**
         * DEFAULT is what getVendorAndType returns for any vendor and storage type combination it
         * does not recognise.
         */
        Hitachi_R800, HP_R800, HITACHI_HM700, DEFAULT
    }

    /** List of device data objects used to initialize the RMI layer of the provider */
    private static AbstractSet<DeviceData> managedDevices = new HashSet<DeviceData>();

    /** The mapping to use to find an RMI object from a serial number */
    private static Map<String, RMIObjectMapping> rmiObjects = new HashMap<String, RMIObjectMapping>();
    private static final String VENDOR_HITACHI = "HITACHI";

    private static final String VENDOR_HP = "Hewlett-Packard Company";

    // Values for the ManagementConsoleName property
    private static final String MGT_CONSOLE_HITACHI = "Storage Navigator";
    private static final String MGT_CONSOLE_HP = "XP Remote Web Console";
    /**
     * The subsystem info is cached once it is non-null. A null result is requested again on the
     * next call to getSubsystemInfo.
     */
    private Robj_interface_DISKgetSubsystemInfoEx2 mSysInfo = null;

    /**
     * A cached pool gives every submitted CacheStarter its own thread.
     */
    private static Executor exec = Executors.newCachedThreadPool();

    private final static String MODEL_VSP = "VSP G1000", MODEL_HP_VSP = "XP7", HM700 = "HM700";

    private final static String RAID800 = "RAID800";

    /** This is the serial number of the embedded connection */
    private static String embeddedSerial = null;

    /** The connection to the SVP. */
    private RMIObjectCache rmiObj;

    private String mVendor;
    private String mModel;
    private String mSerialNumber;
    private String mMgtConsole;
    private String StorageVolumeName;
    /**
     * This field is static, so it is shared by all mappings, and every constructor resets it to
     * null.
     */
    private static Exception exceptionOccurred;

    /**
     * Waits until the embedded connection is known and returns its mapping.
     *
     * @return The mapping of the embedded connection
     */
    public static RMIObjectMapping getEmbeddedRMIObjectMapping()
    {
        if(ProviderProperties.isEmbedded())
        {
            // This waits with no limit, polling every 10 seconds, until the initializer thread has
            // connected to the embedded device.
            while(null == embeddedSerial)
            {
                try
                {Thread.sleep(10000);}
                catch(InterruptedException e)
                {mLogger.log(Level.INFO, "Sleep interuptted waiting for embedded serial", e);}
            }
        }
        else
            throw new IllegalArgumentException("getEmbeddedRMIObjectMapping() can only be used when in embedded mode");

        return getRMIObjectMapping(embeddedSerial);
    }

    /**
     * @param serialNumber Serial number of the device
     * @return The mapping for the serial number or null if there is none
     */
    public static final RMIObjectMapping getRMIObjectMapping(String serialNumber)
    {
        // Returns null for a serial number that has not been connected yet.
        return rmiObjects.get(serialNumber);
    }

    /**
     * Finds the managed devices and starts the thread that connects to them.
     *
     * @param handle Provider handle
     * @throws WBEMException If no device to manage was found
     */
    public static void initializeRMIMapping(ProviderHandle handle)
    throws WBEMException
    {
        // Devices are collected on the calling thread; only the connecting happens in the
        // background.
        populateManagedDevices(handle);

        if(0 == managedDevices.size())
            throw new WBEMException("Unable to find any devices to manage");

        Thread t = new Thread(new RMIInitializerThread(), "RMI object initializer thread");
        // A daemon thread so that the retry loops never keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads the device data of the managed devices until no further properties file is found,
     * retrying while the first one is missing.
     *
     * @param handle Provider handle
     * @throws WBEMException
     */
    private static final int populateManagedDevices(ProviderHandle handle)
    throws WBEMException
    {
        // In embedded mode exactly one DeviceData is added. Otherwise devices 1, 2, 3 and so on
        // are read until a properties file is missing. For example, with files 1 and 2 present,
        // the loop ends when 3 is missing and returns 3.
        boolean stop = false;
        int count = 0;

        while(!stop)
        {
            try{

                DeviceData dev;

                if(ProviderProperties.isEmbedded())
                {
                    dev = new DeviceData();
                    stop = true;
                }
                else
                    dev = new DeviceData(++count);

                managedDevices.add(dev);
            }
            catch(FileNotFoundException fne)
            {
                // Only a missing first file is retried, and it is retried with no limit. A missing
                // later file just ends the list.
                if(1 == count && !ProviderProperties.isEmbedded())
                {
                    int seconds = ProviderProperties.getLockWaitTime();
                    mLogger.log(Level.SEVERE, "Unable to locate required properties file, will retry in {0} seconds", seconds);
                    // Resetting the count makes the next attempt read device 1 again.
                    count = 0;

                    try{Thread.sleep(seconds * 1000);}
                    catch(InterruptedException ie){}
                }
                else
                    stop = true;
            }
        }

        return count;
    }

    /**
     * Logger used to record messages to the cache logging file
     */
    private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

    /**
     * Gets a collection of available device's RMI objects
     *
     * @return Collection of RMI objects
     */
    public static Collection<RMIObjectMapping> getAllRMIObjectMappings()
    {
        return rmiObjects.values();
    }

    /**
     * Connects to the device and determines its storage system name.
     *
     * @param dd Data of the device to connect to
     * @throws WBEMException
     */
    public RMIObjectMapping(DeviceData dd)
    throws WBEMException
    {
        exceptionOccurred = null;
        StorageVolumeName = null;
        // "UNKNOWN" is the marker the lazy getters test to decide that a value still has to be
        // determined.
        mVendor = "UNKNOWN";
        mMgtConsole = "UNKNOWN";
        mModel = "UNKNOWN";
        mSerialNumber = "UNKNOWN";

        try{
            rmiObj = new RMIObjectCache(dd, this);
            // The name is resolved eagerly so that a device that cannot be reached fails here. Any
            // exception is wrapped in a WBEMException naming the server.
            getStorageSystemName();
        }
        catch(Exception e)
        {throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                "Unable to get RMI connection to " + dd.getServer(), null, e);}
    }

    /**
     * XP R800 & VSP hostmode to HP DiskArray hostmode mapping
     *
     * XP R800   HP 	VSP HOSTMODE 	HP 	HOSTMODE
     * WI 		WI 		0x00 	WI 	0
     * WI 		AIX 		0x01 	AIX 	1
     * WI 		WI OB 		0x03 	Unsupported WI OB 	3
     * WI 		WI 		0x05 	WI 	5
     * WI 		Solaris 	0x07 	Solaris 	7
     * n/a 		Standard (EFC) 0x08 	n/a 	8
     * WI 		HP-UX 		0x09 	HP-UX 	9
     * WI 		VMware 		0x0A 	VMWare WI 	10
     * WI 		TRU64 UNIX 	0x0C 	TRU64 UNIX 	12
     * WI 		Windows 	0x0F 	Windows 	15
     * WI 		VMware Extension 0x21 	VMWare WI Extension 	33
     * n/a 		Windows Extension (EFC) 0x2C 	n/a 	44
     * WI 		TPRLO 		0x4C 	TPRLO WI 	76
     *
     * @param pHost BYTE value of the host mode.
     * @return UnsignedInteger16 with the corresponding HP DiskArray host mode or 0 for unsupported host modes.
     */
    public UnsignedInteger16 getHostMode(byte pHost)
    {
        // This queries the vendor from the device on every call and also fills in the vendor and
        // console names if they are unset.
        boolean isHitachiSystem = isHitachiSystem();
        UnsignedInteger16 ret = ProviderConstants.UINT16_ZED;

        // Host mode 0x03 is kept only for Hitachi systems and 0x08 only for other systems. The
        // rejected case and any unlisted value return 0.
        switch(pHost)
        {
            case (byte)0x00:
                ret = ProviderConstants.UINT16_ZED;
                break;

            case (byte)0x01:
                ret = ProviderConstants.UINT16_ONE;
                break;

            case (byte)0x03:
                if(isHitachiSystem)
                    ret = ProviderConstants.UINT16_THREE;
                else
                    mLogger.log(Level.SEVERE, "Host mode is 0x03 but shouldn't be");

                break;

            case (byte)0x05:
                ret = ProviderConstants.UINT16_FIVE;
                break;

            case (byte)0x07:
                ret = ProviderConstants.UINT16_SEVEN;
                break;

            case (byte)0x08:
                if(isHitachiSystem)
                    mLogger.log(Level.SEVERE, "Host mode is 0x08 but shouldn't be");
                else
                    ret = ProviderConstants.UINT16_EIGHT;
                break;

            case (byte)0x09:
                ret = ProviderConstants.UINT16_NINE;
                break;

            case (byte)0x0A:
                ret = ProviderConstants.UINT16_TEN;
                break;

            case (byte)0x0C:
                ret = ProviderConstants.UINT16_TWELVE;
                break;

            case (byte)0x0F:
                ret = new UnsignedInteger16(15);
                break;

            case (byte)0x21:
                ret = new UnsignedInteger16(33);
                break;

            case (byte)0x2C:
                ret = new UnsignedInteger16(44);
                break;

            case (byte)0x4C:
                ret = new UnsignedInteger16(76);
                break;

            default:
                // Did not find a match do nothing ret will stay at 0x0
                break;
        }

        return ret;
    }

    /*
     * This will return "Storage Navigator" or "XP Remote Web Console" as is consistent with each vendor
     */
    public String getMgtConsoleName()
    throws Exception
    {
        // Null or "UNKNOWN" triggers a vendor lookup. The result can still be "UNKNOWN" if there
        // is no connection or the type lookup fails.
        if(mMgtConsole==null || mMgtConsole.equals("UNKNOWN"))
        {
            isHitachiSystem();
        }

        return mMgtConsole;
    }

    /**
     * Returns the storage system model, determining it from the vendor and type if it is not known yet.
     * @return String - Storage system model.
     */
    public String getModel()
    throws WBEMException
    {
        // Only Hitachi_R800 and HP_R800 get a model name. Any other type, including HITACHI_HM700,
        // stays "UNKNOWN" and is looked up and logged again on every call.
        if("UNKNOWN".equals(mModel))
        {
             VendorAndType vt = getVendorAndType();

             if(VendorAndType.Hitachi_R800 == vt)
                 mModel = MODEL_VSP;
             else if(VendorAndType.HP_R800 == vt)
                 mModel = MODEL_HP_VSP;
             else
                 mLogger.log(Level.SEVERE, "Unknown model detected: {0}", vt);
        }

        return mModel;
    }

    /**
     * Maps the port kind reported by the subsystem to a port role:
     * 0x03 and 0x04 map to 3, 0x05 and 0x06 map to 2, everything else maps to 0.
     *
     * @param pPortKind Port kind reported by the subsystem
     * @return The port role
     */
    public UnsignedInteger16 getPortRole(Byte pPortKind)
    {
        UnsignedInteger16 ret;

        // The Byte is unboxed here, so pPortKind must not be null.
        switch((byte)pPortKind)
        {
            case (byte)0x00:
                ret = ProviderConstants.UINT16_ZED;
                break;

            case (byte)0x03:
                ret = ProviderConstants.UINT16_THREE;
                break;

            case (byte)0x04:
                ret = ProviderConstants.UINT16_THREE;
                break;

            case (byte)0x05:
                ret = ProviderConstants.UINT16_TWO;
                break;

            case (byte)0x06:
                ret = ProviderConstants.UINT16_TWO;
                break;

            default:
                ret = ProviderConstants.UINT16_ZED;
                break;
        }

        return ret;
    }

    /**
     * @return The connection to the SVP
     * @throws WBEMException If there is no connection
     */
    public RMIObjectCache getRMIObject()
    throws WBEMException
    {
        if(null == rmiObj)
            throw new WBEMException("No RMI object for device with serial number " + mSerialNumber);

        return rmiObj;
    }

    /**
     * Returns the serial number of the connection. This will never be null and will throw an exception if it
     * is.
     */
    public String getSerialNumber()
    throws WBEMException
    {
        String ret = mSerialNumber;

        if("UNKNOWN".equals(mSerialNumber))
        {

            // While unresolved, mSerialNumber holds the interned literal "UNKNOWN", so every
            // instance without a serial locks on the same object here.
            synchronized(mSerialNumber)
            {
                if("UNKNOWN".equals(mSerialNumber))
                {
                    Robj_interface_DISKgetSubsystemInfoEx2 info = getSubsystemInfo();
                    if(null==info)
                    {
                        WBEMException we = null;

                        // The cause is attached only when exceptionOccurred has been set.
                        if(null == exceptionOccurred)
                            we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Serial number is NULL");
                        else
                            we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Serial number is NULL", null, exceptionOccurred);

                        throw we;
                    }
                    else
                        ret = String.valueOf(info.getStrDKCFullSerialNumber());
                }

                mSerialNumber = ret;
            }
        }

        return ret;
    }

    /**
     * Returns the storage system name, built from the model and the serial number
     */
    public final String getStorageSystemName()
    throws WBEMException
    {
        // For example, model "VSP G1000" and serial "12345" give "VSP G1000.12345".
        if(null == StorageVolumeName)
        {
            synchronized(this)
            {
                if(null == StorageVolumeName)
                {
                    // This sets the vendor and console names before the model and serial are read.
                    isHitachiSystem();
                    String model = getModel();
                    String serialNumber = getSerialNumber();
                    StorageVolumeName = model + "." + serialNumber;
                }
            }
        }

        return StorageVolumeName;
    }

    /**
     * Gets the subsystem info.
     * @return The local subsystem info or requests it and stores it before returning it.
     */
    public Robj_interface_DISKgetSubsystemInfoEx2 getSubsystemInfo()
    {
        if(mSysInfo == null)
        {
            // The lock is on the class, so subsystem info requests from all mappings run one at a
            // time.
            synchronized(RMIObjectMapping.class)
            {
                // Without a connection this returns null and logs nothing.
                if(mSysInfo == null && null != rmiObj)
                {
                    Exception e = null;

                    try{mSysInfo = (Robj_interface_DISKgetSubsystemInfoEx2)rmiObj.getSubsystemInfoEx();}
                    catch(RemoteException re)
                    { e = re;}
                    catch(GetRmiException ge)
                    { e = ge;}

                    // Remote failures are logged with their cause and leave the cache null, so the
                    // next call asks again.
                    if(null == mSysInfo)
                        mLogger.log(Level.SEVERE, "SVP getSubSystemInfo returned null", e);
                }
            }
        }

        return mSysInfo;
    }

    /*
     * This will return "HITACHI" or "Hewlett-Packard Company" as is consistent with each vendor
     */
    public String getVendor()
    throws Exception
    {
        if(mVendor==null || mVendor.equals("UNKNOWN"))
        {
            isHitachiSystem();
        }

        return mVendor;
    }

    /**
     * @return The VendorAndType enum associated with the current subsystem info
     */
    public VendorAndType getVendorAndType()
    throws WBEMException
    {
        VendorAndType ret = VendorAndType.DEFAULT;
        // getRMIObject throws if there is no connection.
        String storageType = getRMIObject().smisGetStorageType();
        String vendor;

        try{vendor = getVendor();}
        catch(Exception e){vendor = "UNKNOWN";}

        if(VENDOR_HITACHI.equals(vendor))
        {
            if(RAID800.equals(storageType))
                ret = VendorAndType.Hitachi_R800;
            else if(HM700.equals(storageType))
                ret = VendorAndType.HITACHI_HM700;
        }
        else if(VENDOR_HP.equals(vendor))
        {
            if(RAID800.equals(storageType))
                ret = VendorAndType.HP_R800;
        }

        return ret;
    }

    /**
     * Determines the vendor of the device and sets the vendor and management console names.
     * @return boolean. True.  Indicates device is a HITACHI storage system.
     *                  False. Indicates device is an XP or VSP series storage system.
     */
    public boolean isHitachiSystem()
    {
        boolean ret = false;

        // Without a connection this returns false and leaves the vendor and console names unset.
        if(rmiObj != null)
        {
            RMIObjectCache.vendorType vendor = rmiObj.smisGetVendor();
            // Any vendor other than HITACHI is treated as non-Hitachi and gets the HP vendor
            // string.
            switch(vendor)
            {
                case HITACHI:
                    ret = true;
                    break;

                case HP:
                    ret = false;
                    break;

                default:
                    ret = false;
                    break;
            }

            // The vendor must be set before the console. setMgtConsole reaches getVendor, which
            // would call back into isHitachiSystem if the vendor were still "UNKNOWN".
            setVendorString(ret);
            setMgtConsole();
        }
        else
            mLogger.log(Level.SEVERE, "unable to determine vendor, no connection");

        return ret;
    }

    /**
     * Sets the management console name from the vendor and type if it is not known yet.
     */
    private void setMgtConsole()
    {
        if((null == mMgtConsole) || mMgtConsole.equals("UNKNOWN"))
        {
            synchronized(this)
            {
                if((null == mMgtConsole) || mMgtConsole.equals("UNKNOWN"))
                {
                    try{
                        VendorAndType vt = getVendorAndType();

                        // Every type except HP_R800, including DEFAULT, gets the Hitachi console
                        // name.
                        if(VendorAndType.HP_R800 != vt)
                            mMgtConsole = MGT_CONSOLE_HITACHI;
                        else
                            mMgtConsole = MGT_CONSOLE_HP;
                    }
                    catch(WBEMException e)
                    {
                        mLogger.log(Level.WARNING, "Failed to get vendor type will default to UNKNOWN", e);
                        // Leaving "UNKNOWN" here makes the next call try again.
                        mMgtConsole = "UNKNOWN";
                    }
                }
            }
        }
    }

    /**
     * Sets the vendor name if it is not known yet.
     *
     * @param ret True for a Hitachi system, false otherwise
     */
    private void setVendorString(boolean ret)
    {
        if((null == mVendor) || mVendor.equals("UNKNOWN"))
        {
            synchronized(this)
            {
                if((null == mVendor) || mVendor.equals("UNKNOWN"))
                {
                    if(ret)
                        mVendor = VENDOR_HITACHI;
                    else
                        mVendor = VENDOR_HP;
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // This returns "UNKNOWN" until the serial number has been resolved.
        return mSerialNumber;
    }
}
