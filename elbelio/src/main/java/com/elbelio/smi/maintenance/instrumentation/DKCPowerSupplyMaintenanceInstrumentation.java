/*
 * Exposes a single CIM instance that reports which DKC power supplies are equipped, using data
 * from MaintenanceUtils.dsvp_GetPowerSupplyInfo. Its only key, InstanceID, is the storage system
 * instance ID, so generateObjectPath builds the same path for every request and getInstance
 * accepts only that ID. enumerate and getInstance both end in generateInstance, which reads the
 * power supply data fresh on each call; the class holds no fields of its own.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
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
import javax.wbem.WBEMException;

public class DKCPowerSupplyMaintenanceInstrumentation extends
        BaseInstrumentation {

    public DKCPowerSupplyMaintenanceInstrumentation() {
        super();
    }

    /**
     * Emits exactly one result: a reference through refInfo when one is given, otherwise the bare
     * object path when isObjectPath is set, otherwise the full instance. The iterator is marked
     * done only after that result is added. On failure the exception is stored on the iterator and
     * the iterator is closed before the exception is rethrown.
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
                iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList));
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
            // Any non-WBEM failure is wrapped as CIM_ERR_FAILED with the original as cause, so
            // callers only see WBEMException.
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
     * Returns null when pOP is null. Otherwise the key comes from generateObjectPath, so the
     * instance path ignores whatever key pOP carried. Every failure is rethrown as CIM_ERR_FAILED.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath pOP, boolean localOnly,
            boolean includeClassOrigin, String[] propList, Object... extra) throws Exception {
        CIMInstance ret = null;
        try {
            DKxPowerSupplyAndBattery pwr = MaintenanceUtils.dsvp_GetPowerSupplyInfo();
            ArrayList<String> equipped;
            if (pwr.getDkcPwrSupply() != null) {
                // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList
                // first; removeAll on the fixed-size list would throw
                // UnsupportedOperationException.
                equipped = new ArrayList<String>(Arrays.asList(pwr.getDkcPwrSupply()));
            } else {
                equipped = new ArrayList<String>(0);
            }
            // Removes every null slot, e.g. {A, null, B} becomes [A, B].
            List<String> nullList = Arrays.asList(new String[] { null });
            equipped.removeAll(nullList);

            if (null != pOP) {
                CIMObjectPath retOP = generateObjectPath(pOP);
                CIMProperty<?>[] keys = retOP.getKeys();
                // keys[0] is the InstanceID key. EquipmentInfo is set to null rather than an empty
                // array when no supply remains.
                @SuppressWarnings("unchecked")
                CIMProperty<?>[] props = new CIMProperty[] {
                        keys[0],
                        new CIMProperty("EquipmentInfo", CIMDataType.STRING_ARRAY_T, equipped
                                .isEmpty() ? null : equipped.toArray(new String[equipped.size()]),
                                false) };

                ret = new CIMInstance(retOP, props).filterProperties(propList);
            }
            return ret;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    /**
     * Copies scheme, host, port, namespace and schema from op, but always uses the storage system
     * instance ID as the key, so the result does not depend on op's own keys or class name; extra
     * is not read.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... extra) throws Exception {
        CIMObjectPath ret = null;
        try {
            @SuppressWarnings("unchecked")
            CIMProperty<?>[] keys = new CIMProperty[] { new CIMProperty("InstanceID",
                    CIMDataType.STRING_T, MaintenanceUtils.createStorageSystemInstanceID(), true) };
            ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                    "HITACHI_DKCPowerSupplyMaintenance", keys, op.getXmlSchemaName());
            return ret;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {
        try {
            // A missing InstanceID key gives null, which never equals the expected ID, so the
            // request ends in CIM_ERR_NOT_FOUND.
            String cvInstanceID = null != op.getKey("InstanceID") ? (String) op
                    .getKey("InstanceID").getValue() : null;
            if (MaintenanceUtils.createStorageSystemInstanceID().equals(cvInstanceID)) {
                return generateInstance(op, localOnly, includeClassOrigin, propertyList);
            } else {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }
        } catch (WBEMException we) {
            // WBEMException is rethrown as-is so that NOT_FOUND is not rewrapped as CIM_ERR_FAILED
            // by the next catch.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

    }

}
