/*
 * Reports which DKU boxes are equipped, as a single CIM instance keyed by the storage system
 * instance ID. getDKUEquipedInfo reads a bit mask from MaintenanceUtils.getDKUEquipInfo, tests
 * bits 31 down to 16 and maps each set bit to a box label from DKUBOX_TEXT; generateInstance
 * stores those labels in the EquipInfo property. enumerate yields that one instance, its path or a
 * reference, and getInstance serves it only when the requested InstanceID matches.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class DKUInfoMaintenanceInstrumentation extends BaseInstrumentation {

    /**
     * The scan walks single bits from bit 31 down to bit 16, halving each step. As long values,
     * 0x80000000 stays positive.
     */
    private static final long DKUBOX_MAX = 0x80000000L;
    /**
     * Lowest bit tested, bit 16. Together with DKUBOX_MAX it bounds the scan to 16 bits, one for
     * each DKUBOX_TEXT entry.
     */
    private static final long DKUBOX_MIN = 0x00010000L;

    /**
     * Indexed by scan step: index 0 labels bit 31, index 1 labels bit 30, and so on down to index
     * 15 for bit 16. The order here therefore fixes which bit means which box.
     */
    private static final String[] DKUBOX_TEXT = { "DKUBOX00", "DKUBOX10", "DKUBOX01", "DKUBOX11",
            "DKUBOX02", "DKUBOX12", "DKUBOX03", "DKUBOX13", "DKUBOX04", "DKUBOX14", "DKUBOX05",
            "DKUBOX15", "DKUBOX06", "DKUBOX16", "DKUBOX07", "DKUBOX17" };

    /**
     * Adds one reference, path or instance depending on refInfo and isObjectPath, then marks the
     * iterator done. On any failure the exception is stored on the iterator and the iterator is
     * closed before rethrowing, with non-WBEM errors wrapped as CIM_ERR_FAILED.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        try {
            if (null != refInfo) {
                refInfo.addReference(iter, generateObjectPath(op));
            } else if (isObjectPath) {
                iter.add(generateObjectPath(op));
            } else {
                // (Object[]) null passes a null varargs array rather than an array holding one
                // null; generateInstance does not read extra either way.
                iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList,
                        (Object[]) null));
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
     * Returns null for a null pOP. EquipInfo always holds an array, never null: it is empty when
     * no bit is set or the read failed. A WBEMException from the helper passes through unchanged.
     */
    @SuppressWarnings("unchecked")
    @Override
    public CIMInstance generateInstance(CIMObjectPath pOP, boolean localOnly,
            boolean includeClassOrigin, String[] propList, Object... extra) throws Exception {
        CIMInstance ret = null;
        try {
            if (null != pOP) {
                CIMObjectPath retOP = generateObjectPath(pOP);
                CIMProperty<?>[] keys = retOP.getKeys();
                String[] equipedInfo = getDKUEquipedInfo();
                CIMProperty<?>[] props = new CIMProperty[] {
                        keys[0],
                        new CIMProperty("EquipInfo", CIMDataType.STRING_ARRAY_T, equipedInfo,
                                false) };

                ret = new CIMInstance(retOP, props).filterProperties(propList);
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        return ret;
    }

    /**
     * Builds the one fixed path from op's location fields, the storage system instance ID and this
     * class name; extra is not read.
     */
    @SuppressWarnings("unchecked")
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... extra) throws Exception {
        CIMObjectPath ret = null;
        try {
            CIMProperty<?>[] keys = new CIMProperty[] { new CIMProperty("InstanceID",
                    CIMDataType.STRING_T, MaintenanceUtils.createStorageSystemInstanceID(), true) };
            ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                    "HITACHI_DKUInfoMaintenance", keys, op.getXmlSchemaName());
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        return ret;
    }

    /**
     * A negative value from getDKUEquipInfo is treated as an error code: its magnitude is logged
     * and an empty array is returned. Zero also yields an empty array, and bits outside 16 to 31
     * are ignored.
     */
    private String[] getDKUEquipedInfo() throws WBEMException {

        List<String> retVals = new ArrayList<String>(DKUBOX_TEXT.length);

        long dkuEquip = MaintenanceUtils.getDKUEquipInfo();

        mLogger.info("dkuEquip: " + dkuEquip);

        if (dkuEquip > -1) {
            int txtIndex = 0;
            // bit /= 2 moves the test one position right on each step, and txtIndex advances with
            // it; the loop stops after bit 16, so there are 16 steps in total. Example: mask
            // 0xC0010000 sets bits 31, 30 and 16, which gives DKUBOX00, DKUBOX10 and DKUBOX17.
            for (long bit = DKUBOX_MAX; bit >= DKUBOX_MIN; bit /= 2, txtIndex++) {
                // for each possible flag value, if it is set we add it to the properties
                if ((bit & dkuEquip) == bit) {
                    retVals.add(DKUBOX_TEXT[txtIndex]);
                }
            }
        } else {
            mLogger.severe("dsvp_GetDKCEquipInfo failed with code: " + Math.abs(dkuEquip));
        }

        return retVals.toArray(new String[retVals.size()]);
    }

    /**
     * A missing or different InstanceID ends in CIM_ERR_NOT_FOUND, which the first catch lets
     * through without rewrapping.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {
        try {
            String cvInstanceID = null != op.getKey("InstanceID") ? (String) op
                    .getKey("InstanceID").getValue() : null;
            if (MaintenanceUtils.createStorageSystemInstanceID().equals(cvInstanceID)) {
                return generateInstance(op, localOnly, includeClassOrigin, propertyList,
                        (Object[]) null);
            } else {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

}
