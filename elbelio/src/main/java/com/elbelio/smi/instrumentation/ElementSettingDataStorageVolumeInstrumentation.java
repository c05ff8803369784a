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
 * Defines the model for the HITACHI_ElementSettingDataStorageVolume Class
 * 
 **********************************************************************/
public class ElementSettingDataStorageVolumeInstrumentation extends BaseAssocInstrumentation
{

    /**********************************************************************
     * <p>
     * 
     * Constructor for HITACHI_ElementSettingDataStorageVolume.
     * 
     **********************************************************************/
    protected ElementSettingDataStorageVolumeInstrumentation()
    {
        // Pairs a storage volume (ManagedElement) with its storage volume setting (SettingData).
        // Both instrumentations are looked up by fully qualified class name, so these strings must
        // follow any rename or move of those classes.
        super("HITACHI_ElementSettingDataStorageVolume", "HITACHI_StorageVolume",
                // reference1ClassName
                "ManagedElement", // reference1PropertyName
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"), "HITACHI_StorageVolumeSetting",
                // classNameRef2
                "SettingData", // propertyNameRef2
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageVolumeSettingInstrumentation"));
        return;
    }

    /**********************************************************************
     * <p>
     * 
     * Enumerates instances of HITACHI_ElementSettingDataStorageVolume.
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
        try
        {
            // Fetched inside the try, so a failure here also passes through the catch blocks and
            // reaches iter.
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

            // Now get Device Numbers for the Virtual volumes found.
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
            CustomCloseableIterator<?> deviceIter = null;
            StorageVolumeCallbackHandler<DeviceNumber> cbh = null;
            // Each mapping gets its own sub-iterator and handler. With no mappings, an empty list
            // is merged.
            for (RMIObjectMapping info : devices)
            {
                // Use sync iterator as the result sets from each device will be
                // processed.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
                {
                    // Must agree with the flag passed to processMultipleIterators below, or the
                    // merged element types would not match.
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                }
                else
                {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                // Results are restricted to volumes that are NON_AOUVOL_OR_NON_QSVVOL.
                cbh = new StorageVolumeCallbackHandler<DeviceNumber>(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList,
                        VolumeTypeEnum.NON_AOUVOL_OR_NON_QSVVOL, this);
                // Get list of Device Numbers; attributes are requested
                // unless an empty property list was given.
                DeviceNumber.getDNs(info.getRMIObject(), cbh, isObjectPath, null == propertyList
                        || propertyList.length > 0, 
                        null);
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
            // Non-WBEM failures become CIM_ERR_FAILED with the original kept as cause and its
            // toString() as message.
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
            // The catch paths close iter, so done() is reached only on success.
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
     *            Reference to StorageVolumeSetting
     * @return Hashtable&lt;String, Object&gt; of SystemName and DeviceID taken from the InstanceID
     * 
     **********************************************************************/
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        // The whole InstanceID feeds both helpers, with no '.' prefix removed. A null path or a
        // missing key makes it null.
        String sysName = null == opRef2 || null == opRef2.getKey("InstanceID") ? null
                : (String) opRef2.getKey("InstanceID").getValue();

        // Both entries are put unconditionally, so each helper must return non-null here, because
        // Hashtable.put throws NullPointerException on a null value.
        hTable.put("SystemName", ProviderLibs.getAllButEndString(sysName, ProviderConstants.ID_SEPERATOR_AS_CHAR));
        hTable.put("DeviceID", ProviderLibs.getEndString(sysName));
        return hTable;
    }

    /**********************************************************************
     * <p>
     * 
     * Get list of properties for which to search.
     * 
     * @param opRef1
     *            Reference to StorageVolume
     * @return Hashtable&lt;String, Object&gt; of the SystemName and DeviceID keys present
     * 
     **********************************************************************/
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        final String[] props = { "SystemName", "DeviceID" };
        for (String prop : props)
        {
            // Absent or null keys are skipped because Hashtable rejects null values. Present
            // values must be Strings for the cast to succeed.
            String val = null == opRef1 || null == opRef1.getKey(prop) ? null : (String) opRef1.getKey(prop)
                    .getValue();
            if (val != null)
            {
                hTable.put(prop, val);
            }
        }
        return hTable;
    }

}
