/*
 * Serves the HITACHI_ElementProtectionSettingData association between a storage volume (reference
 * 1, ManagedElement) and a storage protection setting (reference 2, SettingData). enumerate fans
 * out over all device mappings: DeviceNumber.getDNs drives a StorageVolumeCallbackHandler for each
 * device, and the child iterators are merged into the caller's. getAdditionalProperties adds two
 * fixed uint16 properties. The two search-property methods turn one endpoint's path into the key
 * values used to find the other endpoint.
 */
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

public class ElementProtectionSettingDataInstrumentation extends
  BaseAssocInstrumentation {

 protected ElementProtectionSettingDataInstrumentation() {
  // Reference 1 is HITACHI_StorageVolume (ManagedElement) and reference 2 is
  // HITACHI_StorageProtectionSetting (SettingData).
  super("HITACHI_ElementProtectionSettingData", "HITACHI_StorageVolume", "ManagedElement"
    , BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation")
    , "HITACHI_StorageProtectionSetting"
    , "SettingData", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProtectionSettingInstrumentation") );
 }

 /* (non-Javadoc)
  * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
  */
 @Override
 public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
   boolean localOnly, boolean includeClassOrigin, String[] propertyList,
   String filterQueryLanguage, String filterQuery,
   boolean continueOnError, boolean isObjectPath,
   Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
   throws WBEMException {
  try{
   Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
   List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
   for (RMIObjectMapping device : devices){
    CustomCloseableIterator<?> deviceIter;
    if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)){
     deviceIter = new CustomCloseableIterator<CIMObjectPath>();
    }else{
     deviceIter = new CustomCloseableIterator<CIMInstance>();
    }
    iterList.add(deviceIter);
    @SuppressWarnings({ "unchecked", "rawtypes" })
    StorageVolumeCallbackHandler<DeviceNumber> callback = new StorageVolumeCallbackHandler(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, VolumeTypeEnum.ALL, this);
    // The fourth argument is false only for an explicitly empty propertyList; it is true for null
    // or for a list with one or more names.
    DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, null == propertyList || propertyList.length > 0,null);
   }
   // The iterator type test matches the one used for the child iterators, so the merge expects the
   // same element type.
   ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
  }catch(WBEMException we){
   if (null != iter){
    iter.setException(we);
    iter.close();
   }
   throw we;
  }catch(Throwable th){
   WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
   if (null != iter){
    iter.setException(we);
    iter.close();
   }
   throw we;
  }finally{
   // done() runs only if the iterator was not closed by an error path.
   if (null != iter && ! iter.isClosed()){
    iter.done();
   }
  }
 }





 @SuppressWarnings({ "unchecked", "rawtypes" })
 public CIMProperty<?>[] getAdditionalProperties() {
  // IsDefault is set to the UINT16_ZED constant and IsCurrent to UINT16_ONE; both are built with
  // the last constructor argument false.
  CIMProperty<?>[] props = new CIMProperty<?>[2];
  props[0] = new CIMProperty("IsDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false);
  props[1] = new CIMProperty("IsCurrent", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false);
  return props;
 }

 /* (non-Javadoc)
  * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference1SearchProperties(javax.cim.CIMObjectPath)
  */
 @Override
 public Hashtable<String, Object> getReference1SearchProperties(
   CIMObjectPath opRef2) {
  Hashtable<String,Object> hTable = new Hashtable<String,Object>();
  // Despite its name, sysName holds the setting path's InstanceID. That value is split at the last
  // ID_SEPERATOR_AS_CHAR: the part before it becomes SystemName and the end part becomes DeviceID.
  String sysName = (null != opRef2 && null != opRef2.getKey("InstanceID")) ? (String) opRef2.getKey("InstanceID").getValue() : null;
  hTable.put("SystemName", ProviderLibs.getAllButEndString(sysName, ProviderConstants.ID_SEPERATOR_AS_CHAR));
  hTable.put("DeviceID", ProviderLibs.getEndString(sysName));
  return hTable;
 }
 
 /* (non-Javadoc)
  * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties(javax.cim.CIMObjectPath)
  */
 @Override
 public Hashtable<String, Object> getReference2SearchProperties(
   CIMObjectPath opStorageVolume) {
  Hashtable<String,Object> hTable = new Hashtable<String,Object>();
        // Only the volume's SystemName and DeviceID keys are copied. Missing keys are left out, so
        // the table can be empty.
        String[] props = new String[]{"SystemName", "DeviceID"};
        for (String prop : props){
         String val = (null != opStorageVolume && null != opStorageVolume.getKey(prop)) ? (String) opStorageVolume.getKey(prop).getValue() : null;
         // The null check matters because Hashtable throws NullPointerException on a null value.
         if (val != null){
          hTable.put(prop, val);
         }
        }
  return hTable;
 }

}
