/*
 * Serves a CIM association from a storage pool (Antecedent) to the volume views allocated from it
 * (Dependent). The two search-property methods translate keys across the sides: a view's
 * SPInstanceID matches the pool's InstanceID, and the reverse. generateInstance adds an
 * AFSPSpaceConsumed value looked up from the view's device number.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class AllocatedFromStoragePoolViewInstrumentation extends BaseAssocInstrumentation {

    protected AllocatedFromStoragePoolViewInstrumentation() {
        super("HITACHI_AllocatedFromStoragePoolView", "HITACHI_StoragePool", "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),
                "HITACHI_VolumeView", "Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.VolumeViewInstrumentation"));
    }

    /**
     * Needs at least two args, the pool path then the view path; with null or fewer args it throws
     * IllegalArgumentException naming the association class. Only the view path feeds
     * AFSPSpaceConsumed.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath objectName, boolean localOnly, boolean includeClassOrigin,
                                        String[] propertyList, Object... args) throws Exception {
        if ((null != args) && (args.length >= 2)) {
            CIMObjectPath opAssoc = generateObjectPath(objectName, args[0], args[1]);
            CIMProperty<?> key1 = opAssoc.getKey(getReference1PropertyName());
            CIMProperty<?> key2 = opAssoc.getKey(getReference2PropertyName());
            CIMProperty<UnsignedInteger64> scProp = getSpaceConsumedProperty((CIMObjectPath) args[1]);
            CIMProperty<?>[] props = new CIMProperty<?>[3];

            props[0] = key1;
            props[1] = key2;
            props[2] = scProp;

            return ((new CIMInstance(opAssoc, props)).filterProperties(propertyList));
        }

        throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "HITACHI_AllocatedFromStoragePoolView");
    }

    /**
     * A volume view's SPInstanceID becomes the pool's InstanceID search key. If the key is absent
     * no value is stored.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {
        Hashtable<String, Object> hTable = new Hashtable<>();

        CIMProperty<?> cpSearchKey = objectName.getKey("SPInstanceID");
        String instID = ((null != objectName) && (null != cpSearchKey))
                ? (String) cpSearchKey.getValue()
                : (null);

        if (null != instID)
            hTable.put("InstanceID", instID);

        return hTable;
    }

    /**
     * Mirrors the reference1 mapping: a pool's InstanceID becomes the SPInstanceID search key for
     * views, and an absent key leaves the table empty.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
        Hashtable<String, Object> hTable = new Hashtable<>();

        CIMProperty<?> cpSearchKey = objectName.getKey("InstanceID");
        String deviceID = ((null != objectName) && (null != cpSearchKey))
                ? (String) cpSearchKey.getValue()
                : (null);

        if (null != deviceID)
            hTable.put("SPInstanceID", deviceID);

        return hTable;
    }

    /**
     * Finds the view's device from its SPInstanceID key, then looks up the DeviceNumber for the
     * view's SVDeviceID string on that device.
     */
    private CIMProperty<UnsignedInteger64> getSpaceConsumedProperty(CIMObjectPath opVolView) throws WBEMException {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opVolView, "SPInstanceID");
        CIMProperty<?> devID = opVolView.getKey("SVDeviceID");
        String devIDVal = (String) devID.getValue();

        // Set SpaceConsumed
        UnsignedInteger64 scVal = null;
        DeviceNumber dn = DeviceNumber.find(devIDVal, true, device.getRMIObject());

        // When no DeviceNumber matches, the failure is logged at SEVERE with a stack trace and the
        // UINT64_ZED constant is used instead, so instance generation still succeeds.
        if (dn != null)
            scVal = new UnsignedInteger64(BigInteger.valueOf(dn.getSpaceConsumed()));
        else {
            String msg = "Unable to find DevNum: " + devIDVal;
            mLogger.log(Level.SEVERE, msg, new Exception(msg));
            scVal = ProviderConstants.UINT64_ZED;
        }

        // The value is returned under the name AFSPSpaceConsumed, not SpaceConsumed.
        return (new CIMProperty<UnsignedInteger64>("AFSPSpaceConsumed", CIMDataType.UINT64_T, scVal, false));
    }
}
