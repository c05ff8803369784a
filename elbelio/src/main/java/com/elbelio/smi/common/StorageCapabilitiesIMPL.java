package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * The storage capabilities of one pool: a visible array group (concrete pool), a thin or snapshot
 * pool, or the primordial (or imported primordial) pool of an array. The redundancy, stripe and
 * parity values follow the RAID level through the ProviderLibs helpers.
 * GeneratedStorageSettingsIMPL extends this class and reads the protected fields directly, and its
 * instances are written to .ser files, so the field set is part of the stored form.
 * <p>
 * Note the naming split kept for the subclass: the delta reservation fields are mDeltaRes*, their
 * getters getDeltaReservation*; the field mExtentStripLength carries the CIM property
 * "ExtentStripeLength".
 */
public class StorageCapabilitiesIMPL implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Delta reservation reported by every capability (and checked as 100 by the goal checks).
     */
    private static final UnsignedInteger16 UINT16_100 = new UnsignedInteger16(100);

    /**
     * The RAID levels the array builds array groups with. The primordial capabilities span the
     * values of these levels, and the first one gives their defaults.
     */
    private static final String[] PRIMORDIAL_RAID_LEVELS = {
            ThinPool.RAID5_3D_1P,
            ThinPool.RAID5_7D_1P,
            ThinPool.RAID1_2D_2P,
            ThinPool.RAID6_6D_2P };

    private static final String PRIMORDIAL = "Primordial";
    private static final String IMPORTED_PRIMORDIAL = "ImportedPrimordial";

    /**
     * Array group, or pool ID for thin and snapshot pools. -1 for primordial capabilities.
     */
    protected int mArrayGroup = -1;
    /**
     * Chassis (FB4) of the array group. -1 for pools and primordial capabilities.
     */
    protected int mChassis = -1;

    protected UnsignedInteger16 mDataRedun;
    protected UnsignedInteger16 mDataRedunMax;
    protected UnsignedInteger16 mDataRedunMin;
    protected UnsignedInteger16 mPkgRedun;
    protected UnsignedInteger16 mPkgRedunMax;
    protected UnsignedInteger16 mPkgRedunMin;
    /**
     * Value of the CIM property ExtentStripeLength; null where the pool has none (thin, snapshot
     * and imported primordial).
     */
    protected UnsignedInteger16 mExtentStripLength;
    protected UnsignedInteger16 mParityLayout;
    protected UnsignedInteger16 mDeltaRes = UINT16_100;
    protected UnsignedInteger16 mDeltaResMax = UINT16_100;
    protected UnsignedInteger16 mDeltaResMin = UINT16_100;

    protected boolean mNoSinglePointOfFailure = false;
    protected boolean mThin = false;
    protected boolean mPrimordial = false;
    protected boolean mImported = false;

    protected String mRaidLevel;
    /**
     * The storage system name, model.serial; the serial number is taken from it.
     */
    protected String mSystemName;

    private boolean mOpenVolume = true;
    private UnsignedInteger16 mElementType = ProviderConstants.UINT16_FIVE;

    public StorageCapabilitiesIMPL() {
    }

    /**
     * Capabilities of a concrete pool (an array group), from its RAID level.
     */
    public StorageCapabilitiesIMPL(ChassisArrayGroup cag, String systemName) {
        this();
        this.mSystemName = systemName;
        this.mChassis = cag.getChassis();
        this.mArrayGroup = cag.getArrayGroup();
        this.mOpenVolume = cag.isContainedDNsOpenVolume();
        setFromRaidLevel(cag.getRaidLevel());
    }

    /**
     * Capabilities of a thin provisioning or snapshot pool. The pool ID takes the place of the
     * array group. The volumes of these pools have data redundancy 1, package redundancy 0 and
     * no stripe length or parity layout of their own.
     */
    public StorageCapabilitiesIMPL(ThinPool tp, String systemName) {
        this();
        this.mSystemName = systemName;
        this.mThin = true;
        this.mArrayGroup = tp.getPoolID();
        this.mRaidLevel = tp.getRAIDLevel();
        this.mOpenVolume = tp.isOPENPool();
        this.mNoSinglePointOfFailure = false;
        this.mDataRedun = ProviderConstants.UINT16_ONE;
        this.mDataRedunMax = ProviderConstants.UINT16_ONE;
        this.mDataRedunMin = ProviderConstants.UINT16_ONE;
        this.mPkgRedun = ProviderConstants.UINT16_ZED;
        this.mPkgRedunMax = ProviderConstants.UINT16_ZED;
        this.mPkgRedunMin = ProviderConstants.UINT16_ZED;
        this.mExtentStripLength = null;
        this.mParityLayout = null;
    }

    /**
     * Finds the array group and returns its capabilities, or null when it does not exist.
     */
    public static StorageCapabilitiesIMPL findCapabilities(Integer chassis, Integer arrayGroup, RMIObjectCache rmiObj)
            throws WBEMException {
        StorageCapabilitiesIMPL ret = null;
        ChassisArrayGroup cag = ChassisArrayGroup.find(rmiObj, null, chassis, arrayGroup, false);
        if (null != cag) {
            ret = new StorageCapabilitiesIMPL(cag, rmiObj.getSMISMappingContainer().getStorageSystemName());
        }
        return ret;
    }

    /**
     * Finds the thin provisioning (AOU) pool and returns its capabilities, or null when it does
     * not exist.
     */
    public static StorageCapabilitiesIMPL findThinPoolCapability(short poolID, RMIObjectCache rmiObj)
            throws WBEMException {
        StorageCapabilitiesIMPL ret = null;
        ThinPool tp = ThinPool.find(rmiObj, poolID, ThinPool.ThinPoolType.AOU);
        if (null != tp) {
            ret = new StorageCapabilitiesIMPL(tp, rmiObj.getSMISMappingContainer().getStorageSystemName());
        }
        return ret;
    }

    /**
     * The capabilities of the imported (external storage) primordial pool of a system. External
     * volumes bring their own redundancy, so they are reported as data redundancy 1, package
     * redundancy 0, with no stripe length or parity layout.
     */
    public static StorageCapabilitiesIMPL getImportedPrimordialCaps(String sysName) {
        StorageCapabilitiesIMPL ret = new StorageCapabilitiesIMPL();
        ret.mSystemName = sysName;
        ret.mPrimordial = true;
        ret.mImported = true;
        ret.mRaidLevel = ThinPool.EXTERNAL_STORAGE;
        ret.mNoSinglePointOfFailure = false;
        ret.mDataRedun = ProviderConstants.UINT16_ONE;
        ret.mDataRedunMax = ProviderConstants.UINT16_ONE;
        ret.mDataRedunMin = ProviderConstants.UINT16_ONE;
        ret.mPkgRedun = ProviderConstants.UINT16_ZED;
        ret.mPkgRedunMax = ProviderConstants.UINT16_ZED;
        ret.mPkgRedunMin = ProviderConstants.UINT16_ZED;
        ret.mExtentStripLength = null;
        ret.mParityLayout = null;
        return ret;
    }

    /**
     * The capabilities of the primordial pool of a system: the range of the RAID levels an array
     * group can be built with, defaults from the first of them.
     */
    public static StorageCapabilitiesIMPL getPrimordialCaps(String sysName) {
        StorageCapabilitiesIMPL ret = new StorageCapabilitiesIMPL();
        ret.mSystemName = sysName;
        ret.mPrimordial = true;
        ret.setFromRaidLevel(PRIMORDIAL_RAID_LEVELS[0]);

        int dataMin = ret.mDataRedun.intValue();
        int dataMax = dataMin;
        int pkgMin = ret.mPkgRedun.intValue();
        int pkgMax = pkgMin;
        for (String rl : PRIMORDIAL_RAID_LEVELS) {
            int data = ProviderLibs.getDataRedudancy(rl);
            int pkg = ProviderLibs.getPackageRedudancy(rl);
            dataMin = Math.min(dataMin, data);
            dataMax = Math.max(dataMax, data);
            pkgMin = Math.min(pkgMin, pkg);
            pkgMax = Math.max(pkgMax, pkg);
        }
        ret.mDataRedunMin = new UnsignedInteger16(dataMin);
        ret.mDataRedunMax = new UnsignedInteger16(dataMax);
        ret.mPkgRedunMin = new UnsignedInteger16(pkgMin);
        ret.mPkgRedunMax = new UnsignedInteger16(pkgMax);
        ret.mNoSinglePointOfFailure = pkgMin > 0;
        return ret;
    }

    /**
     * Sets the redundancy, stripe length and parity layout of one RAID level; a RAID level
     * without package redundancy (RAID0, unknown) has a single point of failure.
     */
    private void setFromRaidLevel(String raidLevel) {
        this.mRaidLevel = (null != raidLevel) ? raidLevel : "UNKNOWN";

        UnsignedInteger16 data = new UnsignedInteger16(ProviderLibs.getDataRedudancy(this.mRaidLevel));
        UnsignedInteger16 pkg = new UnsignedInteger16(ProviderLibs.getPackageRedudancy(this.mRaidLevel));

        this.mDataRedun = data;
        this.mDataRedunMax = data;
        this.mDataRedunMin = data;
        this.mPkgRedun = pkg;
        this.mPkgRedunMax = pkg;
        this.mPkgRedunMin = pkg;
        this.mExtentStripLength = new UnsignedInteger16(ProviderLibs.getExtentStripeLen(this.mRaidLevel));
        this.mParityLayout = ProviderLibs.getParityLayout(this.mRaidLevel);
        this.mNoSinglePointOfFailure = pkg.intValue() > 0;
    }

    public int getArrayGroup() {
        return this.mArrayGroup;
    }

    public int getChassis() {
        return this.mChassis;
    }

    public UnsignedInteger16 getDataRedun() {
        return this.mDataRedun;
    }

    public UnsignedInteger16 getDataRedunMax() {
        return this.mDataRedunMax;
    }

    public UnsignedInteger16 getDataRedunMin() {
        return this.mDataRedunMin;
    }

    public UnsignedInteger16 getDeltaReservation() {
        return this.mDeltaRes;
    }

    public UnsignedInteger16 getDeltaReservationMax() {
        return this.mDeltaResMax;
    }

    public UnsignedInteger16 getDeltaReservationMin() {
        return this.mDeltaResMin;
    }

    public UnsignedInteger16 getElementType() {
        return this.mElementType;
    }

    public UnsignedInteger16 getExtentStripLength() {
        return this.mExtentStripLength;
    }

    /**
     * The InstanceID of the capabilities: system name and chassis and array group
     * ("VSP.12345.1.5"), system name and pool ID for thin and snapshot pools ("VSP.12345.3"), and
     * system name and "Primordial" or "ImportedPrimordial" for the primordial pools. The serial is
     * always the second token. GeneratedStorageSettingsIMPL.createSetting parses it back and
     * compares it with the InstanceID of a path, so the format must not change.
     */
    public String getInstanceID() {
        StringBuilder ret = new StringBuilder(String.valueOf(this.mSystemName));
        ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
        if (this.mPrimordial) {
            ret.append(this.mImported ? IMPORTED_PRIMORDIAL : PRIMORDIAL);
        } else {
            if (!this.mThin) {
                ret.append(this.mChassis);
                ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
            }
            ret.append(this.mArrayGroup);
        }
        return ret.toString();
    }

    public UnsignedInteger16 getParityLayout() {
        return this.mParityLayout;
    }

    public UnsignedInteger16 getPkgRedun() {
        return this.mPkgRedun;
    }

    public UnsignedInteger16 getPkgRedunMax() {
        return this.mPkgRedunMax;
    }

    public UnsignedInteger16 getPkgRedunMin() {
        return this.mPkgRedunMin;
    }

    public String getRaidLevel() {
        return this.mRaidLevel;
    }

    /**
     * The serial number, the second token of the system name (model.serial); null without one.
     */
    public String getSerialNumber() {
        return (null != this.mSystemName) ? ProviderLibs.getSerialFromString(this.mSystemName) : null;
    }

    public boolean isNoSinglePointOfFailure() {
        return this.mNoSinglePointOfFailure;
    }

    /**
     * True when the pool holds open-system volumes; settings are generated only for these.
     */
    public boolean isOpenVolume() {
        return this.mOpenVolume;
    }
}
