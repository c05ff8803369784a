/*
 * Serves a CIM association that pairs a storage volume (SystemElement, reference1) with a SCSI
 * arbitrary logical unit (SameElement, reference2) that shares its keys. getInstance reads both
 * key references from the request and builds the association only when their SystemName and
 * DeviceID values are equal and the volume exists. Otherwise it reports CIM_ERR_NOT_FOUND. Both
 * search-property methods copy SystemName and DeviceID unchanged from a given path, so the
 * opposite side is searched by the same key values.
 */
package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * CIM<br>
 *
 * <table>
 * <tr><td>(1) Class Name                       </td><td>:HITACHI_StorageVolumeSCSIArbitraryLogicalUnit       </td></tr>
 * <tr><td>(2) Reference1 Class Name            </td><td>:HITACHI_StorageVolume         </td></tr>
 * <tr><td>(3) Reference1 PropertyName          </td><td>:SystemElement              </td></tr>
 * <tr><td>(4) Reference2 Class Name            </td><td>:HITACHI_SCSIArbitraryLogicalUnit             </td></tr>
 * <tr><td>(5) Reference2 PropertyName          </td><td>:SameElement                 </td></tr>
 * </table>
 */
public class StorageVolumeSCSIArbitraryLogicalUnitInstrumentation extends BaseAssocInstrumentation {
    /** 
     * Constructor for <code>StorageVolumeSCSIArbitraryLogicalUnitInstrumentation</code>.
     */
    protected StorageVolumeSCSIArbitraryLogicalUnitInstrumentation() {
        // The argument order binds reference1 to the volume class and role and reference2 to the
        // logical unit class and role. Each instrumentation is looked up by fully qualified class
        // name.
        super("HITACHI_StorageVolumeSCSIArbitraryLogicalUnit", 
                "HITACHI_StorageVolume", "SystemElement",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"), 
                "HITACHI_SCSIArbitraryLogicalUnit", "SameElement",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIArbitraryLogicalUnitInstrumentation"));
    }

    /**
     * getInstance (inherit from BaseInstrumentation)
     * 
     * @return HITACHI_StorageVolumeSCSIArbitraryLogicalUnit instance
     * @throws WBEMException 
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
    throws WBEMException {
        try {
            // get the reference1 objectPath from the key properties
            String cpnStorageVolume = getReference1PropertyName();
            CIMObjectPath opStorageVolume =
                null == op.getKey(cpnStorageVolume) ? null : (CIMObjectPath) op.getKey(cpnStorageVolume).getValue();

            // get the reference2 objectPath from the key properties
            String cpnSCSIArbitraryLU = getReference2PropertyName();
            CIMObjectPath opSCSIArbitraryLU =
                null == op.getKey(cpnSCSIArbitraryLU) ? null : (CIMObjectPath) op.getKey(cpnSCSIArbitraryLU).getValue();
            
            // Both references must be present, and then their keys are compared. For example,
            // volume {SystemName=S1, DeviceID=01} and unit {SystemName=S1, DeviceID=01} match,
            // while a unit with DeviceID 02 falls through to not found. A null SystemName or
            // DeviceID on the volume side never matches.
            if ((null != opSCSIArbitraryLU) && (null != opStorageVolume)){
                // Get SystemName property value from opStorageVolume
                String systemNameStorageVolume =
                    null == opStorageVolume.getKey(
                            "SystemName") || null == opStorageVolume.getKey(
                                    "SystemName").getValue() ? 
                            null : (String) opStorageVolume.getKey(
                                    "SystemName").getValue();
                // Get SystemName property value from opSCSIArbitraryLU
                String systemNameSCSIArbitraryLU =
                    null == opSCSIArbitraryLU.getKey(
                            "SystemName") ||
                            null == opSCSIArbitraryLU.getKey(
                                    "SystemName").getValue() ? 
                            null : (String) opSCSIArbitraryLU.getKey(
                                    "SystemName").getValue();
                
                // Check if SystemName properties of both objectPaths are the same value
                if (null != systemNameStorageVolume 
                    && systemNameStorageVolume.equals(systemNameSCSIArbitraryLU)){
                    
                    // Get DeviceID property value from opStorageVolume
                    String deviceIDStorageVolume = null ==
                                opStorageVolume.getKey("DeviceID") ||
                                    null == opStorageVolume.getKey(
                                        "DeviceID").getValue() ? 
                                    null : (String) opStorageVolume.getKey(
                                        "DeviceID").getValue();
                    // Get DeviceID property value from opSCSIArbitraryLU
                    String deviceIDSCSIArbitraryLU = null ==
                                opSCSIArbitraryLU.getKey("DeviceID") ||
                                    null == opSCSIArbitraryLU.getKey(
                                            "DeviceID").getValue() ? 
                                    null : (String) opSCSIArbitraryLU.getKey(
                                            "DeviceID").getValue();
    
                    // Check if DeviceID properties of both objectPaths are the same value
                    if (null != deviceIDStorageVolume
                            && deviceIDStorageVolume.equals(deviceIDSCSIArbitraryLU)
                            && getReference1Instrumentation().instanceExists(opStorageVolume)){
                        // Only the volume's existence is checked through its instrumentation. The
                        // unit is accepted on key equality alone.
                        return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageVolume, opSCSIArbitraryLU);
                    }
                }
            }
            // Every failed check above, whether a missing reference, differing keys or a volume
            // that does not exist, ends here with CIM_ERR_NOT_FOUND.
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            // Non-WBEM errors, such as a key value that is not a String in the casts above, are
            // wrapped as CIM_ERR_FAILED with the original as the cause.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }    
    
    /**
     * Get the key for reference1 when constructing the path<br> 
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(
            CIMObjectPath opSCSIArbitraryLU) {
        // Copies the SystemName and DeviceID keys of the given path under the same names, casting
        // each value to String. The same key names are used on both sides, which is what makes the
        // two objects correspond.
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        
        String[] props = new String[] {
                "SystemName",
                "DeviceID"};
        for (String propName : props) {
            CIMProperty<?> key = null != opSCSIArbitraryLU ? opSCSIArbitraryLU.getKey(propName) : null; 
            String val = null != key ? (String)key.getValue() : null;
            hTable.put(propName, val);
        }
        return hTable;
    }

    /**
     * Get the key for reference2 when constructing the path
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStorVol) {
        // Identical to the reference1 version but applied to a volume path. For example,
        // {SystemName=S1, DeviceID=01} yields the same two entries as search keys for the logical
        // unit.
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        String[] props = new String[] {
                "SystemName",
                "DeviceID"};
        for (String propName : props) {
            CIMProperty<?> key = null != opStorVol ? opStorVol.getKey(propName) : null;
            String val = null != key ? (String)key.getValue() : null;
            hTable.put(propName, val);
        }
        return hTable;
    }
}
