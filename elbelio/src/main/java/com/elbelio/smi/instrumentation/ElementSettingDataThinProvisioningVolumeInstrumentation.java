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
 * Defines the model for the HITACHI_ElementSettingDataThinProvisioningVolume Class
 * 
 **********************************************************************/
public class ElementSettingDataThinProvisioningVolumeInstrumentation extends BaseAssocInstrumentation
{
    /**
     * Association and setting class names. They are passed to the superclass and must match the
     * CIM class names exactly.
     */
    private static final String CCN_HITACHI_ELEMENTSETTINGDATATHINPROVISIONINGVOLUME =
            "HITACHI_ElementSettingDataThinProvisioningVolume";
    private static final String CCN_SETTINGDATA = "HITACHI_ThinProvisioningVolumeSetting";

    /**********************************************************************
     * <p>
     * 
     * Constructor for HITACHI_ElementSettingDataThinProvisioningVolume.
     * 
     **********************************************************************/
    protected ElementSettingDataThinProvisioningVolumeInstrumentation()
    {
        // Pairs a storage volume (ManagedElement) with its thin provisioning volume setting
        // (SettingData). The instrumentations are found by fully qualified class name, so these
        // strings must track any rename or move.
        super(CCN_HITACHI_ELEMENTSETTINGDATATHINPROVISIONINGVOLUME, "HITACHI_StorageVolume",
                // reference1ClassName
                "ManagedElement", // reference1PropertyName
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"), CCN_SETTINGDATA,
                // classNameRef2
                "SettingData", // propertyNameRef2
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.ThinProvisioningVolumeSettingInstrumentation"));
        return;
    }

    /**********************************************************************
     * <p>
     * 
     * Enumerates instances of HITACHI_ElementSettingDataThinProvisioningVolume.
     * 
     * @param iter
     *            CloseableIterator
     * @param op
     *            Object Path
     * 
     **********************************************************************/
    @SuppressWarnings("unchecked")
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException
    {
        // Retrieve list of all RMI objects.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        // The mappings are fetched before this try. A failure there propagates unchanged, without
        // reaching iter.
        try
        {
            // Now get Device Numbers for the Virtual volumes found.
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
            CustomCloseableIterator<?> deviceIter = null;
            StorageVolumeCallbackHandler<DeviceNumber> cbh = null;
            // One sub-iterator and handler per mapping keep each device's results apart until the
            // merge. No mappings means an empty list is merged.
            for (RMIObjectMapping info : devices)
            {
                // Use sync iterator as the result sets from each device will be
                // processed.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
                {
                    // Same test as passed to processMultipleIterators, so sub-iterator element
                    // types match the merged output.
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                }
                else
                {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                // The handler only collects AOUVOL volumes, which matches the type passed to
                // getDNs below.
                cbh = new StorageVolumeCallbackHandler<DeviceNumber>(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList,
                        VolumeTypeEnum.AOUVOL, this);
                // Get the list of Device Numbers for
                // ThinProvisioning volumes.
                DeviceNumber.getDNs(info.getRMIObject(), cbh, (short) -1, false, VolumeTypeEnum.AOUVOL);
            }
            // Now process all of the iterators we have..
            ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(
                    isObjectPath, refInfo));
        }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Wraps any other failure as CIM_ERR_FAILED, keeping the original as cause, so only
            // WBEMException leaves this method.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        finally
        {
            // Skipped after errors because the catch blocks closed iter. On success it marks the
            // merged results complete.
            if ((null != iter) && !(iter.isClosed()))
            {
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
    public CIMProperty<?>[] getAdditionalProperties()
    {
        // Add properties specific to this class.
        return (new CIMProperty[] { new CIMProperty("IsDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                new CIMProperty("IsCurrent", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false) });
    }

    /**********************************************************************
     * <p>
     * 
     * Get list of properties for which to search.
     * 
     * @param opRef2
     *            Reference to ThinProvisioningVolumeSetting
     * @return Hashtable&lt;String, Object&gt; of DeviceID and SystemName taken from the InstanceID
     * 
     **********************************************************************/
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        String sysName = null == opRef2 || null == opRef2.getKey("InstanceID") ? null
                : (String) opRef2.getKey("InstanceID").getValue();

        // A null path or a missing InstanceID key gives an empty table.
        if (null != sysName)
        {
            // DeviceID is taken from the full InstanceID. SystemName is added only when a '.' is
            // present, using the text after the first one. For "a.b.c" the helper receives "b.c".
            hTable.put("DeviceID", ProviderLibs.getEndString(sysName));
            // TODO: Look for more efficient way.
            int index = sysName.indexOf(".");
            if (-1 != index)
            {
                String name = sysName.substring(index + 1);
                // Systemname is located after index of "."
                hTable.put("SystemName", ProviderLibs.getAllButEndString(name,
                        ProviderConstants.ID_SEPERATOR_AS_CHAR));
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
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStorageVolume)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        final String[] props = { "SystemName", "DeviceID" };
        for (String prop : props)
        {
            // Only present, non-null keys are added, since Hashtable rejects null values. Key
            // values must be Strings or the cast throws ClassCastException.
            String val = null == opStorageVolume || null == opStorageVolume.getKey(prop) ? null
                    : (String) opStorageVolume.getKey(prop).getValue();
            if (val != null)
            {
                hTable.put(prop, val);
            }
        }
        return hTable;
    }

}
