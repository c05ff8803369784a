/*
 * Holds power-supply and battery status strings plus per-slot battery-life readings, in fixed-size
 * arrays whose bounds come from the MAX_ constants. Each of the four battery-life series has 16
 * slots. They are written one slot at a time by global index and read back per cluster: cluster c
 * covers slots c*8 to c*8+7, and unset slots are dropped from the result. The power-supply and
 * battery string arrays are kept and returned as the very references passed in. Bad setter input
 * raises IndexOutOfBoundsException, and a bad cluster in a getter raises WBEMException.
 */
package com.elbelio.smi.maintenance.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class DKxPowerSupplyAndBattery implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * MAX_DKU_1 (16) equals MAX_BATTERY clusters times MAX_DKC slots (2 x 8). The cluster getters
     * depend on this, since clusterIndex * MAX_DKC + x then stays within the 16-slot arrays.
     */
    public static final int MAX_DKC = 8;
    public static final int MAX_DKU_1 = 16;
    public static final int MAX_DKU_2 = 4;
    public static final int MAX_BATTERY = 2;
    
    /**
     * Null until setDkcPwrSupply succeeds; after that it has exactly MAX_DKC entries, because that
     * setter rejects any other length.
     */
    private String[] dkcPwrSupply = null;
    /**
     * The outer length is fixed at 16. Each row starts null and is replaced whole by
     * setDkuPwrSupply, either with null or with at most MAX_DKU_2 entries.
     */
    private String[][] dkuPwrSupply = new String[MAX_DKU_1][];
    /**
     * One row per battery cluster (2 rows); each row is null or holds at most MAX_DKC entries.
     */
    private String[][] dkcBattery = new String[MAX_BATTERY][];
    /**
     * The four battery-life arrays share one 16-slot layout, and a null element marks a slot that
     * was never set. Boolean wrappers let an unset slot (null) be told apart from FALSE, which the
     * cluster getter relies on when it drops unset slots.
     */
    private Boolean[] batteryLifeValid = new Boolean[MAX_DKU_1];
    private CIMDateTime[] batteryLifeInstallDay = new CIMDateTime[MAX_DKU_1];
    private UnsignedInteger16[] batteryLifeUsedDay = 
        new UnsignedInteger16[MAX_DKU_1];
    private UnsignedInteger16[] batteryLifeSIMReportDay = 
        new UnsignedInteger16[MAX_DKU_1];
    
    // Battery life stuff
    public Boolean[] getBatteryLifeValid(int clusterIndex) 
            throws WBEMException {
        // Only 0 and 1 pass, one per MAX_BATTERY cluster. Anything else raises WBEMException
        // rather than the IndexOutOfBoundsException the setters use.
        if(clusterIndex >= 0 && clusterIndex < MAX_BATTERY) {
            // batteryLifeValid contains two sets of 8 - one for each cluster
            ArrayList<Boolean> ret = new ArrayList<Boolean>(MAX_DKC);
            for(int x = 0; x < MAX_DKC; x++) {
                // Cluster 0 reads slots 0..7, cluster 1 slots 8..15.
                ret.add(batteryLifeValid[(clusterIndex * MAX_DKC + x)]);
            }
            // ArrayList.removeAll tests each element with contains on this list, so a list holding
            // only null matches exactly the null elements.
            List<Boolean> nullList = Arrays.asList(new Boolean[] {null});      
            // Drops every unset (null) slot, so the result holds only TRUE and FALSE entries. Its
            // length is anywhere from 0 to 8, and the slot positions are lost.
            ret.removeAll(nullList);
            // The array is sized to the filtered count, so it has no trailing nulls. A cluster
            // with no slots set yields an empty array, not null.
            return ret.toArray(new Boolean[ret.size()]);
        } else {
            throw new WBEMException("Passed in index(" + clusterIndex +
                    ") is invalid.");
        }
    }

    /**
     * Takes a global slot 0..15, not a cluster index; slot 11, for example, is entry 3 of cluster
     * 1. A later call for the same slot overwrites it.
     */
    public void setBatteryLifeValid(int index, boolean batteryLifeValid) {
        if(index >= 0 && index < MAX_DKU_1) {
            this.batteryLifeValid[index] = batteryLifeValid;
        } else {
            throw new IndexOutOfBoundsException("Passed in index(" + 
                    index + ") is invalid.");
        }
    }

    public CIMDateTime[] getBatteryLifeInstallDay(int clusterIndex)
            throws WBEMException {
        // Same cluster mapping and null-dropping as getBatteryLifeValid. Example: if only slots 8
        // and 12 are set, cluster 1 returns two dates and cluster 0 returns an empty array.
        if(clusterIndex >= 0 && clusterIndex < MAX_BATTERY) {
            ArrayList<CIMDateTime> ret = new ArrayList<CIMDateTime>();
            for(int x = 0; x < MAX_DKC; x++) {
                ret.add(batteryLifeInstallDay[(clusterIndex * MAX_DKC + x)]);
            }
            List<CIMDateTime> nullList = 
                Arrays.asList(new CIMDateTime[] {null});
            ret.removeAll(nullList);
            return ret.toArray(new CIMDateTime[ret.size()]);
        } else {
            throw new WBEMException("Passed in index(" + clusterIndex +
                    ") is invalid.");
        }
    }

    public void setBatteryLifeInstallDay(int index, 
            String batteryLifeInstallDay) throws IndexOutOfBoundsException, 
                                                 IllegalArgumentException {
        if(index >= 0 && index < MAX_DKU_1) {
            // CIMDateTimeAbsolute parses the string and throws IllegalArgumentException for text
            // not in CIM absolute date-time form. The exception reaches the caller before the
            // assignment, so the slot keeps its old value.
            this.batteryLifeInstallDay[index] =
                new CIMDateTimeAbsolute(batteryLifeInstallDay);
        } else {
            throw new IndexOutOfBoundsException("Passed in index(" + 
                        index + ") is invalid.");
        }
    }

    public UnsignedInteger16[] getBatteryLifeUsedDay(int clusterIndex) 
            throws WBEMException {
        // Reads the cluster's eight slots the same way as the other battery-life getters,
        // returning day counts in slot order with unset slots removed.
        if(clusterIndex >= 0 && clusterIndex < MAX_BATTERY) {
            ArrayList<UnsignedInteger16> ret = 
                new ArrayList<UnsignedInteger16>();
            for(int x = 0; x < MAX_DKC; x++) {
                ret.add(batteryLifeUsedDay[(clusterIndex * MAX_DKC + x)]);
            }
            List<CIMDateTime> nullList = 
                Arrays.asList(new CIMDateTime[] {null});
            ret.removeAll(nullList);
            return ret.toArray(new UnsignedInteger16[ret.size()]);
        } else {
            throw new WBEMException("Passed in index(" + clusterIndex +
                    ") is invalid.");
        }
    }

    public void setBatteryLifeUsedDay(int index, int batteryLifeUsedDay) {
        if(index >= 0 && index < MAX_DKU_1) {
            // The int is wrapped in UnsignedInteger16, so it must lie in 0..65535. A value outside
            // that range is rejected by the constructor before the slot is written.
            this.batteryLifeUsedDay[index] = 
                new UnsignedInteger16(batteryLifeUsedDay);
        } else {
            throw new IndexOutOfBoundsException("Passed in index(" + 
                    index + ") is invalid.");
        }
    }

    public UnsignedInteger16[] getBatteryLifeSIMReportDay(int clusterIndex) 
            throws WBEMException {
        // Same per-cluster read and null removal as getBatteryLifeUsedDay.
        if(clusterIndex >= 0 && clusterIndex < MAX_BATTERY) {
            ArrayList<UnsignedInteger16> ret = 
                new ArrayList<UnsignedInteger16>();
            for(int x = 0; x < MAX_DKC; x++) {
                ret.add(batteryLifeSIMReportDay[(clusterIndex * MAX_DKC + x)]);
            }
            List<CIMDateTime> nullList = 
                Arrays.asList(new CIMDateTime[] {null});
            ret.removeAll(nullList);
            return ret.toArray(new UnsignedInteger16[ret.size()]);
        } else {
            throw new WBEMException("Passed in index(" + clusterIndex +
                    ") is invalid.");
        }
    }

    public void setBatteryLifeSIMReportDay(int index, final int batteryLifeSIMReportDay) {
        // Same rules as setBatteryLifeUsedDay: slot 0..15, and the value must fit
        // UnsignedInteger16.
        if(index >= 0 && index < MAX_DKU_1) {
            this.batteryLifeSIMReportDay[index] = 
                new UnsignedInteger16(batteryLifeSIMReportDay);
        } else {
            throw new IndexOutOfBoundsException("Passed in index(" + 
                    index + ") is invalid.");
        }
    }

    // Power Supply getter/setter methods
    public String[] getDkcPwrSupply() {
        // Returns the stored array itself, or null if it was never set; writing into it changes
        // this object.
        return dkcPwrSupply;
    }

    public void setDkcPwrSupply(String[] dkcPwrSupply)
            throws IndexOutOfBoundsException {
        // Exactly MAX_DKC (8) entries are required. Null or any other length is rejected, and the
        // previously stored array stays in place.
        if(dkcPwrSupply == null || dkcPwrSupply.length != MAX_DKC) {
            throw new IndexOutOfBoundsException("Array has an invalid size: " + 
                (dkcPwrSupply == null ? "null" : dkcPwrSupply.length));
        }
        // Keeps the caller's array reference, not a copy.
        this.dkcPwrSupply = dkcPwrSupply;
    }

    public String[][] getDkuPwrSupply() {
        return dkuPwrSupply;
    }

    public void setDkuPwrSupply(int index, String[] dkuPwrSupply)
            throws IndexOutOfBoundsException {
        // The index picks one of the 16 rows.
        if(index < 0 || index >= MAX_DKU_1) {
            throw new IndexOutOfBoundsException("Index is invalid: " + index);
        }
        // Null is allowed and clears the row. An array longer than MAX_DKU_2 (4) is rejected,
        // while shorter ones, even empty ones, are accepted.
        if ((null!=dkuPwrSupply) && (dkuPwrSupply.length>MAX_DKU_2)) {
			throw new IndexOutOfBoundsException(
					"String array is invalid, " + " dkuPwrSupply.length="
							+ dkuPwrSupply.length);
		}
        this.dkuPwrSupply[index] = dkuPwrSupply;
    }

    public String[][] getDkcBattery() {
        // Returns the two-row array itself, so callers see later setDkcBattery changes.
        return dkcBattery;
    }

    public void setDkcBattery(int index, String[] dkcBattery)
            throws IndexOutOfBoundsException {
        // Only battery clusters 0 and 1 are valid.
        if(index < 0 || index >= MAX_BATTERY) {
            throw new IndexOutOfBoundsException("Passed in index(" +
                    index + ") is invalid.");
        }
        // Null clears the row and up to MAX_DKC (8) entries are accepted, so unlike
        // setDkcPwrSupply a shorter array is allowed.
        if(dkcBattery != null && dkcBattery.length > MAX_DKC) {
            throw new IndexOutOfBoundsException(
                    "Passed in array has invalid size: " + 
                    (dkcBattery == null ? "null" : dkcBattery.length));
        }
        this.dkcBattery[index] = dkcBattery;
    }
}
