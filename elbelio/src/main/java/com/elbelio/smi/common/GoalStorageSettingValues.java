package com.elbelio.smi.common;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The values of a goal StorageSetting (the Goal argument of the size and create methods), read
 * once through the provider handle. Each check tells whether a target value meets the goal: a
 * value equal to the Goal property, or within the Min/Max range, meets it; a property the goal
 * leaves unset places no limit.
 * <p>
 * Example: a goal with DataRedundancyGoal 1, DataRedundancyMin 1, DataRedundancyMax 2 accepts a
 * data redundancy of 1 or 2 and rejects 3.
 */
public class GoalStorageSettingValues {

    private final Number mDataRedundancyGoal;
    private final Number mDataRedundancyMax;
    private final Number mDataRedundancyMin;
    private final Number mDeltaReservationGoal;
    private final Number mDeltaReservationMax;
    private final Number mDeltaReservationMin;
    private final Number mExtentStripeLength;
    private final Number mExtentStripeLengthMax;
    private final Number mExtentStripeLengthMin;
    private final Number mPackageRedundancyGoal;
    private final Number mPackageRedundancyMax;
    private final Number mPackageRedundancyMin;
    private final Number mParityLayout;

    /**
     * Reads the goal setting instance through the handle.
     *
     * @param goal - the object path of the goal StorageSetting
     * @param pHandle - the provider handle
     * @throws WBEMException - when the goal can not be read
     */
    public GoalStorageSettingValues(CIMObjectPath goal, ProviderHandle pHandle)
            throws WBEMException {
        if (null == pHandle) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "No provider handle to read the goal: " + goal);
        }
        CIMInstance inst = pHandle.getInstance(goal, null);
        if (null == inst) {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, String.valueOf(goal));
        }

        try {
            this.mDataRedundancyGoal = (Number) inst.getPropertyValue("DataRedundancyGoal");
            this.mDataRedundancyMax = (Number) inst.getPropertyValue("DataRedundancyMax");
            this.mDataRedundancyMin = (Number) inst.getPropertyValue("DataRedundancyMin");
            this.mDeltaReservationGoal = (Number) inst.getPropertyValue("DeltaReservationGoal");
            this.mDeltaReservationMax = (Number) inst.getPropertyValue("DeltaReservationMax");
            this.mDeltaReservationMin = (Number) inst.getPropertyValue("DeltaReservationMin");
            this.mExtentStripeLength = (Number) inst.getPropertyValue("ExtentStripeLength");
            this.mExtentStripeLengthMax = (Number) inst.getPropertyValue("ExtentStripeLengthMax");
            this.mExtentStripeLengthMin = (Number) inst.getPropertyValue("ExtentStripeLengthMin");
            this.mPackageRedundancyGoal = (Number) inst.getPropertyValue("PackageRedundancyGoal");
            this.mPackageRedundancyMax = (Number) inst.getPropertyValue("PackageRedundancyMax");
            this.mPackageRedundancyMin = (Number) inst.getPropertyValue("PackageRedundancyMin");
            this.mParityLayout = (Number) inst.getPropertyValue("ParityLayout");
        } catch (ClassCastException cce) {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
                    "The goal has a property of an unexpected type: " + goal, null, cce);
        }
    }

    /**
     * A target meets the goal when it equals the Goal value or lies within Min and Max (a missing
     * bound is open). Without any of the three the goal sets no limit. A null target meets only a
     * goal without limits.
     */
    private static boolean check(Number target, Number goalVal, Number min, Number max) {
        if (null == goalVal && null == min && null == max) {
            return true;
        }
        if (null == target) {
            return false;
        }
        long value = target.longValue();
        if (null != goalVal && goalVal.longValue() == value) {
            return true;
        }
        if (null == min && null == max) {
            return false;
        }
        return (null == min || min.longValue() <= value)
                && (null == max || value <= max.longValue());
    }

    public boolean checkDataRedundancy(UnsignedInteger16 target) {
        return check(target, this.mDataRedundancyGoal, this.mDataRedundancyMin, this.mDataRedundancyMax);
    }

    public boolean checkDeltaReservation(UnsignedInteger8 target) {
        return check(target, this.mDeltaReservationGoal, this.mDeltaReservationMin, this.mDeltaReservationMax);
    }

    public boolean checkExtentStripeLength(UnsignedInteger16 target) {
        return check(target, this.mExtentStripeLength, this.mExtentStripeLengthMin, this.mExtentStripeLengthMax);
    }

    public boolean checkPackageRedundancy(UnsignedInteger16 target) {
        return check(target, this.mPackageRedundancyGoal, this.mPackageRedundancyMin, this.mPackageRedundancyMax);
    }

    /**
     * ParityLayout has no range: it meets the goal when the goal leaves it unset or names the same
     * layout.
     */
    public boolean checkParityLayout(UnsignedInteger16 target) {
        return check(target, this.mParityLayout, null, null);
    }
}
