/*
 * Publishes one CIM instance for each DKU slot that has at least one equipped power supply, taken
 * from the per-slot arrays returned by MaintenanceUtils.dsvp_GetPowerSupplyInfo. Each instance is
 * keyed by the storage system instance ID, a dot and the slot index. It carries that index as
 * DKUNumber and the non-null supply entries as EquipmentInfo. enumerate scans all MAX_DKU_1 slots
 * and skips empty ones, while getInstance parses the index back out of the InstanceID and rereads
 * the data for that slot. The slot index, and for instances also the filtered list, reach
 * generateObjectPath and generateInstance through their varargs.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.DKxPowerSupplyAndBattery;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class DKUPowerSupplyMaintenanceInstrumentation extends
        BaseInstrumentation {

    public DKUPowerSupplyMaintenanceInstrumentation() {
        super();
    }

    /**
     * Reads the power supply data once and emits a reference, path or instance for each non-empty
     * slot, in slot order. Slots whose array is null or holds only nulls produce nothing, so the
     * result can be empty. The iterator is marked done only after the loop. On failure the error
     * is stored on the iterator and the iterator is closed before rethrowing.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        try {
            DKxPowerSupplyAndBattery pwr = MaintenanceUtils.dsvp_GetPowerSupplyInfo();
            String[][] dkuPwrs = pwr.getDkuPwrSupply();
            // dkuPwrs must have at least MAX_DKU_1 rows, since every index below that bound is
            // read.
            for (int x = 0; x < DKxPowerSupplyAndBattery.MAX_DKU_1; x++) {

                ArrayList<String> pwrs;
                // The array is copied into an ArrayList because the list from Arrays.asList is
                // fixed-size and removeAll on it would throw. removeAll then strips every null,
                // e.g. {null, A} becomes [A].
                if (dkuPwrs[x] != null) {
                    pwrs = new ArrayList<String>(Arrays.asList(dkuPwrs[x]));
                } else {
                    pwrs = new ArrayList<String>(0);
                }
                List<String> nullList = Arrays.asList(new String[] { null });
                pwrs.removeAll(nullList);

                if (!pwrs.isEmpty()) {
                    if (null != refInfo) {
                        refInfo.addReference(iter, generateObjectPath(op, new Integer(x)));
                    } else if (isObjectPath) {
                        iter.add(generateObjectPath(op, new Integer(x)));
                    } else {
                        // The slot index goes first and the filtered list second, which is the
                        // order generateInstance expects in extra.
                        iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList,
                                new Integer(x), pwrs));
                    }
                }
            }
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                    null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Requires exactly two extras: an Integer slot index and an ArrayList<String> of supplies. Any
     * other count throws IllegalArgumentException outside the try, so it is not converted to
     * WBEMException. Wrong types fail the casts inside the try and surface as CIM_ERR_FAILED. A
     * null pOP returns null.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath pOP, boolean localOnly,
            boolean includeClassOrigin, String[] propList, Object... extra) throws Exception {

        if (extra != null && extra.length == 2) {
            CIMInstance ret = null;
            try {
                if (null != pOP) {
                    CIMObjectPath retOP = generateObjectPath(pOP, extra[0]);
                    @SuppressWarnings("unchecked")
                    ArrayList<String> equipped = (ArrayList<String>) extra[1];

                    CIMProperty<?>[] keys = retOP.getKeys();
                    // DKUNumber is the slot index as a 16-bit unsigned value. EquipmentInfo is
                    // null rather than an empty array if the list is empty, which enumerate and
                    // getInstance never pass.
                    @SuppressWarnings("unchecked")
                    CIMProperty<?>[] props = new CIMProperty[] {
                            keys[0],
                            new CIMProperty("DKUNumber", CIMDataType.UINT16_T, new UnsignedInteger16(
                                    ((Integer) extra[0]).intValue()), false),
                            new CIMProperty("EquipmentInfo", CIMDataType.STRING_ARRAY_T, equipped
                                    .isEmpty() ? null : equipped
                                    .toArray(new String[equipped.size()]), false) };

                    ret = new CIMInstance(retOP, props).filterProperties(propList);
                }
            } catch (Throwable th) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            }
            return ret;
        }
        throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT
                + " " + "HITACHI_DKUPowerSupplyMaintenance");
    }

    /**
     * Requires exactly one extra, the slot index, and appends it after a dot to the storage system
     * instance ID; e.g. index 3 gives the system ID followed by .3. Any other count throws
     * IllegalArgumentException.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... extra) throws Exception {
        if (extra != null && extra.length == 1) {
            CIMObjectPath ret = null;
            try {
                String instID = MaintenanceUtils.createStorageSystemInstanceID() + "."
                        + extra[0];
                @SuppressWarnings("unchecked")
                CIMProperty<?>[] keys = new CIMProperty[] { new CIMProperty("InstanceID",
                        CIMDataType.STRING_T, instID, true) };
                ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                        op.getNamespace(), "HITACHI_DKUPowerSupplyMaintenance", keys,
                        op.getXmlSchemaName());
            } catch (Throwable th) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            }

            return ret;
        }
        throw new IllegalArgumentException(ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT
                + " " + "HITACHI_DKUPowerSupplyMaintenance");
    }

    @SuppressWarnings("deprecation")
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {
        try {
            String cvInstanceID = null != op.getKey("InstanceID") ? (String) op
                    .getKey("InstanceID").getValue() : null;
            // The path is accepted only when the part of InstanceID before the final separator, as
            // returned by getAllButEndString, equals the storage system instance ID; the end part
            // is then parsed as the slot index.
            if (MaintenanceUtils.createStorageSystemInstanceID().equals(
                    ProviderLibs.getAllButEndString(cvInstanceID,
                            ProviderConstants.ID_SEPERATOR_AS_CHAR))) {
                // A non-numeric end part makes Integer.valueOf throw NumberFormatException, which
                // the last catch turns into CIM_ERR_FAILED rather than NOT_FOUND.
                int dkuNumber = Integer.valueOf(ProviderLibs.getEndString(cvInstanceID));
                // Indexes outside 0 to MAX_DKU_1 - 1 are logged and fall through to
                // CIM_ERR_NOT_FOUND, as does a slot with no non-null supply.
                if (dkuNumber >= 0 && dkuNumber < DKxPowerSupplyAndBattery.MAX_DKU_1) {
                    DKxPowerSupplyAndBattery pwr = MaintenanceUtils.dsvp_GetPowerSupplyInfo();
                    String[][] dkuPwrs = pwr.getDkuPwrSupply();
                    ArrayList<String> pwrVals;
                    if (dkuPwrs[dkuNumber] != null) {
                        pwrVals = new ArrayList<String>(Arrays.asList(dkuPwrs[dkuNumber]));
                    } else {
                        pwrVals = new ArrayList<String>(0);
                    }
                    // Uses the same null stripping as enumerate, so a path is found here only if
                    // enumerate would also list it.
                    List<String> nullList = Arrays.asList(new String[] { null });
                    pwrVals.removeAll(nullList);
                    if (!pwrVals.isEmpty()) {
                        return generateInstance(op, localOnly, includeClassOrigin, propertyList,
                                new Integer(dkuNumber), pwrVals);
                    } else {
                        mLogger.info("DKUPowerSupply(" + dkuNumber + ") is empty");
                    }
                } else {
                    mLogger.info("DKUPowerSupply(" + dkuNumber + ") is null");
                }
            } else {
                mLogger.info("InstanceID contains an invalid index: " + cvInstanceID);
            }
            // Every rejection branch above reaches this line; the next catch passes the exception
            // through unchanged.
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

    }

}
