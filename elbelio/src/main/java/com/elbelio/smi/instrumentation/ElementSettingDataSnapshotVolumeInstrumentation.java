package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageVolumeCallbackHandler;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**********************************************************************
 * <p>
 * 
 * Defines the model for the HITACHI_ElementSettingDataSnapshotVolume Class
 * 
 **********************************************************************/
public class ElementSettingDataSnapshotVolumeInstrumentation extends
        BaseAssocInstrumentation {

    /**********************************************************************
     * <p>
     * 
     * Constructor for HITACHI_ElementSettingDataSnapshotVolume.
     * 
     **********************************************************************/
    protected ElementSettingDataSnapshotVolumeInstrumentation() {
        // Pairs a storage volume (ManagedElement) with its snapshot volume setting (SettingData).
        // Each side's instrumentation is looked up by its fully qualified class name, so renaming
        // or moving either class means updating these strings.
        super(
                "HITACHI_ElementSettingDataSnapshotVolume",
                "HITACHI_StorageVolume", // reference1ClassName
                "ManagedElement", // reference1PropertyName
                BaseInstrumentation
                        .getInstrumentationInstance(
                                "com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"),
                "HITACHI_SnapshotVolumeSetting", // classNameRef2
                "SettingData", // propertyNameRef2
                BaseInstrumentation
                        .getInstrumentationInstance(
                                "com.elbelio.smi.instrumentation.SnapshotVolumeSettingInstrumentation"));
        return;
    }

    /**********************************************************************
     * <p>
     * 
     * Enumerates instances of HITACHI_ElementSettingDataSnapshotVolume.
     * 
     * @param iter
     *            CloseableIterator
     * @param op
     *            Object Path
     * 
     **********************************************************************/
    @SuppressWarnings("unchecked")
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {

        // Retrieve list of all RMI objects.
        Collection<RMIObjectMapping> devices = RMIObjectMapping
                .getAllRMIObjectMappings();
        // The mappings are fetched before this try. A failure while fetching them propagates as
        // is, and iter is neither given the exception nor closed here.
        try {
            // Now get Device Numbers for the Virtual volumes found.
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(
                    devices.size());
            CustomCloseableIterator<?> deviceIter = null;
            StorageVolumeCallbackHandler<DeviceNumber> cbh = null;
            // One sub-iterator is created per mapping. With no mappings, the list passed on below
            // is empty.
            for (RMIObjectMapping info : devices) {
                // Use sync iterator as the result sets from each device will be
                // processed.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath,
                        refInfo)) {
                    // The element type uses the same test that is passed to
                    // processMultipleIterators, so every sub-iterator holds what the merged
                    // iterator returns.
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                // A fresh handler per mapping fills only that mapping's deviceIter, restricted to
                // QSVVOL volumes, which keeps each device's results separate until they are
                // merged.
                cbh = new StorageVolumeCallbackHandler<DeviceNumber>(deviceIter,
                        isObjectPath, refInfo, op, localOnly,
                        includeClassOrigin, propertyList,
                        VolumeTypeEnum.QSVVOL, this);
                // Get the list of Device Numbers for
                // snapshot volumes.
                DeviceNumber.getDNs(info.getRMIObject(), cbh,
                        (short) -1, false,
                        VolumeTypeEnum.QSVVOL);
            }
            // Now process all of the iterators we have..
            ProviderLibs.processMultipleIterators(iter, iterList,
                    ProviderLibs.isReturnIteratorForObjectPath(isObjectPath,
                            refInfo));
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other failure is rethrown as CIM_ERR_FAILED with the original as cause, so
            // callers only see WBEMException from this method.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // Both catch paths have already closed iter, so done() runs only after a successful
            // merge.
            if ((null != iter) && !(iter.isClosed())) {
                iter.done();
            }
        }
    }

    /**********************************************************************
     * <p>
     * 
     * Get Inheritable properties.
     * 
     * @return List of specific properties for this class.
     * 
     **********************************************************************/
    @Override
    public CIMProperty<?>[] getAdditionalProperties() {
        // Add properties specific to this class.
        return (new CIMProperty<?>[] {
                new CIMProperty("IsDefault", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_ZED, false),
                new CIMProperty("IsCurrent", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_ONE, false) });
    }

    /**********************************************************************
     * <p>
     * 
     * Get list of properties for which to search.
     * 
     * @param opRef2
     *            Reference to SnapshotVolumeSetting
     * @return Hashtable&lt;String, Object&gt; of properties and values to search for
     * 
     **********************************************************************/
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(
            CIMObjectPath opRef2) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        // A null path or a missing InstanceID key leaves the table empty.
        String instID = null == opRef2 || null == opRef2.getKey("InstanceID") ? null
                : (String) opRef2.getKey("InstanceID").getValue();

        if (null != instID) {
            hTable.put(getReference1ClassName(), instID);
            // TODO: Look for more efficient way.
            int index = instID.indexOf(".");
            // SystemName comes only from the text after the first '.', and later dots stay in it.
            // For "a.b.c" the helper receives "b.c". Without a '.', the table holds only the entry
            // added above.
            if (-1 != index) {
                // Systemname is located after index of "."
                String name = instID.substring(index + 1);
                hTable.put("SystemName", ProviderLibs.getAllButEndString(
                        name, ProviderConstants.ID_SEPERATOR_AS_CHAR));
            }
        }
        return hTable;
    }

    /**********************************************************************
     * <p>
     * 
     * Get list of properties for which to search.
     * 
     * @param opStorageVolume
     *            Reference to StorageVolume
     * @return Hashtable&lt;String, Object&gt; of the SystemName and DeviceID keys present
     * 
     **********************************************************************/
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(
            CIMObjectPath opStorageVolume) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // Only keys present with a non-null value are added, since Hashtable rejects null values.
        // A null path gives an empty table. Key values must be Strings or the cast throws
        // ClassCastException.
        final String[] props = {
                "SystemName", "DeviceID" };
        for (String prop : props) {
            String val = null == opStorageVolume
                    || null == opStorageVolume.getKey(prop) ? null
                    : (String) opStorageVolume.getKey(prop).getValue();
            if (val != null) {
                hTable.put(prop, val);
            }
        }
        return hTable;
    }

}
