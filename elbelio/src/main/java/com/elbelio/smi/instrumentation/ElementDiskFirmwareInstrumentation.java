/*
 * Serves the HITACHI_ElementDiskFirmware association, which pairs a disk firmware object
 * (reference 1, Antecedent) with a disk drive (reference 2, Dependent). Both ends are built from
 * the same PDEVInfoEntry. enumerate walks every device mapping, fills one child iterator per
 * device through the inner callback, and merges those iterators into the caller's. assocEnumerate
 * and refEnumerate resolve one endpoint's keys to a device and an entry, then emit either the
 * opposite endpoint or the association. getInstance accepts a path only when both of its
 * references resolve to the same entry. The iterator-filling methods report a failure by setting a
 * WBEMException on the iterator and closing it before rethrowing.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ElementDiskFirmwareInstrumentation extends BaseAssocInstrumentation {

	 
	 /**
	  * Receives PDEVInfoEntry items and adds one association object path or instance to its
	  * iterator for each item. It is a non-static inner class, so it reaches this
	  * instrumentation's two reference instrumentations through the enclosing instance.
	  */
	 public class CallbackIMPL <E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E>{
	  
	  public CallbackIMPL(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList, boolean includeClassOrigin, boolean localOnly) {
	   // The constructor's parameter order (propertyList, includeClassOrigin, localOnly) is
	   // reversed when passed to super, which takes localOnly, includeClassOrigin, propertyList.
	   super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
	  }
	  /**
	   * Returns false when the iterator is already closed or when building the item failed, and
	   * true otherwise.
	   */
	  public boolean returnItem(E item) {
		   boolean ret = true;
		   if ( ! mIter.isClosed()){
		    try{
		     PDEVInfoEntry entry = item;
		     // Both endpoint paths come from the same entry, so each association links a drive to
		     // the firmware of that same drive.
		     CIMObjectPath opDiskFirmware = ElementDiskFirmwareInstrumentation.this.getReference1Instrumentation().generateObjectPath(mOP, entry);
		     CIMObjectPath opDiskDrive = ElementDiskFirmwareInstrumentation.this.getReference2Instrumentation().generateObjectPath(mOP, entry);
		     
		     if (mIsObjectPath){
						mIter.add(ElementDiskFirmwareInstrumentation.this.generateObjectPath(mOP, opDiskFirmware, opDiskDrive));
					}else{
						mIter.add(ElementDiskFirmwareInstrumentation.this.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, opDiskFirmware, opDiskDrive));
					}
		    }catch(Throwable thrown){
		     // Any Throwable, including Errors, is turned into CIM_ERR_FAILED and stored on the
		     // iterator. The iterator is then closed, so any later item hits the isClosed check
		     // and is not added.
		     WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(),null, thrown);
		     mIter.setException(we);
		     mIter.close();
		     ret = false;
		    }
		   }else{
		    ret = false;
		   }
		   return ret;
		  }  
		 }
	 
	 
	 
	 protected ElementDiskFirmwareInstrumentation() {
		 // Reference 1 is HITACHI_DiskFirmware in the Antecedent role and reference 2 is
		 // HITACHI_DiskDrive in the Dependent role. The getReference* accessors used below return
		 // these.
		 super("HITACHI_ElementDiskFirmware", "HITACHI_DiskFirmware","Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskFirmwareInstrumentation"),
	                "HITACHI_DiskDrive", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveInstrumentation") );
	 }

	 /* (non-Javadoc)
	  * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#assocEnumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String, java.lang.String, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean)
	  */
	 @Override
	 public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
	   CIMObjectPath objectName, String resultClass, String role,
	   String resultRole, boolean includeClassOrigin,
	   String[] propertyList, String filterQueryLanguage,
	   String filterQuery, boolean continueOnError, boolean isObjectPath)
	   throws WBEMException {
	  try{
	   
	   // Only this association name is handled; any other name, or a null one, falls through to
	   // iter.done() with no results.
	   if (null != assocName && 
	       "HITACHI_ElementDiskFirmware".equalsIgnoreCase(assocName.getObjectName())){
	    int[] deviceIDVals = null;
	       String sysName = null;
	       boolean returnDiskFirmware = false;
	    RMIObjectMapping device = null;
	    // Start from a firmware path. This branch uses literal role names, and role and resultRole
	    // must each be null or match, so the result is always the drive.
	    if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
	       (null == role || role.equalsIgnoreCase("Antecedent")) &&
	       (null == resultRole || resultRole.equalsIgnoreCase("Dependent")) &&
	       getReference1Instrumentation().instanceExists(objectName)){
	     // The device is located through the InstanceID key, and the same InstanceID is then
	     // parsed for the drive's numeric IDs and its system name.
	     device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
	     String instID = (objectName.getKey("InstanceID") != null && objectName.getKey("InstanceID").getValue() != null) ? (String)objectName.getKey("InstanceID").getValue() : null;
	     if (null != instID){
	      String[] retSysName = new String[1];
	      // parseTag returns the numeric values and writes the system name into slot 0 of the
	      // one-element array, which is how it hands back its second result.
	      deviceIDVals = PDEVInfoEntry.parseTag(instID, retSysName);
	      sysName = retSysName[0];
	     }
	    }else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
	          (null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
	          (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())) &&
	          getReference2Instrumentation().instanceExists(objectName)){
	     // Start from a drive path. The device is found through SystemName, and DeviceID is parsed
	     // into the same numeric values. The flag makes the firmware endpoint the result.
	     device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
	     String deviceID = (objectName.getKey("DeviceID") != null && objectName.getKey("DeviceID").getValue() != null) ? (String)objectName.getKey("DeviceID").getValue() : null;
	     deviceIDVals = PDEVInfoEntry.parseDeviceID(deviceID);
	     sysName = (objectName.getKey("SystemName") != null && objectName.getKey("SystemName").getValue() != null) ? (String)objectName.getKey("SystemName").getValue() : null;
	     returnDiskFirmware = true;
	    }
	    
	    // Nothing is added unless the keys' system name equals the mapped device's storage system
	    // name. If objectName matched neither class, device stays null, so the result is empty but
	    // the iterator is still marked done.
	    if (null != device && null != deviceIDVals && null != sysName && sysName.equals(device.getStorageSystemName())){
	     // The first two parsed values identify the entry on that device.
	     PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);
	     if ( infoEntry != null ){
	                  // The opposite endpoint is returned, not the association: reference 1
	                  // (firmware) when starting from a drive, reference 2 (drive) when starting
	                  // from firmware.
	                  if (returnDiskFirmware){
	                   if (isObjectPath){
	                    iter.add(getReference1Instrumentation().generateObjectPath(objectName, infoEntry));
	                   }else{
	                    // localOnly is always false here because this method receives no localOnly
	                    // argument.
	                    iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, infoEntry));                          
	                   }
	                  }else{
	                   if (isObjectPath){
	                    iter.add(getReference2Instrumentation().generateObjectPath(objectName, infoEntry));
	                   }else{
	                    iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, infoEntry));                          
	                   }
	                  }
	                 }
	    }
	   }
	   // done() is reached only on the success path; the catch blocks close the iterator instead.
	   if (null != iter){
	    iter.done();
	   }
	  }catch(WBEMException we){
	   if (null != iter){
	    iter.setException(we);
	    iter.close();
	   }
	   throw we;
	  }catch(Throwable th){
	   // Non-WBEM failures become CIM_ERR_FAILED with the original Throwable kept as the cause.
	   WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	   if (null != iter){
	    iter.setException(we);
	    iter.close();
	   }
	   throw we;
	  }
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
		   // Fan-out: each device gets its own child iterator, which is filled by a CallbackIMPL
		   // while getPDEVInfoEntry walks that device's entries. processMultipleIterators then
		   // merges all child iterators into iter.
		   Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		   // Sized to the device count. With no devices the list is empty and only the merge and
		   // done() run.
		   List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
		   for (RMIObjectMapping device : devices){
			   CustomCloseableIterator<?> deviceIter;
			   // The element type is chosen by isReturnIteratorForObjectPath with refInfo, not by
			   // isObjectPath alone. The same call is passed to processMultipleIterators, so the
			   // child iterators and the merge agree on path versus instance.
			   if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)){
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				}else{
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
			   iterList.add(deviceIter);
			   
			   CallbackIMPL<PDEVInfoEntry> callback = new CallbackIMPL<PDEVInfoEntry>( deviceIter, isObjectPath, refInfo, op, propertyList, includeClassOrigin, localOnly) ;
			   PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(),   callback);
		   }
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
	   // Marks completion only if the iterator is not closed, so an error path's close() is not
	   // followed by done().
	   if (null != iter && ! iter.isClosed()){
	    iter.done();
	   }
	  }
	 }

	 /* (non-Javadoc)
	  * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[])
	  */
	 @Override
	 public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
	   boolean includeClassOrigin, String[] propertyList)
	   throws WBEMException {
	  try{
	   // Both references are read from op's keys named after the two reference properties.
	   String dfPropName = getReference1PropertyName();
	   // The cast requires the key value to be a CIMObjectPath. Any other type throws
	   // ClassCastException, which the Throwable handler reports as CIM_ERR_FAILED.
	   CIMObjectPath opDiskFirmware = op.getKey(dfPropName) != null ? (CIMObjectPath)  op.getKey(dfPropName).getValue() : null;
	   String ddPropName = getReference2PropertyName();
	   CIMObjectPath opDiskDrive = op.getKey(ddPropName) != null ? (CIMObjectPath) op.getKey(ddPropName).getValue() : null;
	   
	   if (null != opDiskFirmware && null != opDiskDrive &&
	       getReference1Instrumentation().instanceExists(opDiskFirmware) &&
	       getReference2Instrumentation().instanceExists(opDiskDrive)){
	    
	    String ddDeviceID = (opDiskDrive.getKey("DeviceID") != null && opDiskDrive.getKey("DeviceID").getValue() != null) ?  (String)  opDiskDrive.getKey("DeviceID").getValue() : null;
	    String ddSysName = (opDiskDrive.getKey("SystemName") != null && opDiskDrive.getKey("SystemName").getValue() != null) ? (String) opDiskDrive.getKey("SystemName").getValue() : null;
	    int[] ddDeviceIDVals = PDEVInfoEntry.parseDeviceID(ddDeviceID);
	    RMIObjectMapping device = null;
	    int[] dfDeviceIDVals = null;
	    String dfSysName = null;
	    

	    
	    String instID = (opDiskFirmware.getKey("InstanceID") != null && opDiskFirmware.getKey("InstanceID").getValue() != null) ? (String) opDiskFirmware.getKey("InstanceID").getValue() : null;
	    if (null != instID){
	     String serial = ProviderLibs.getSerialFromString(instID);
	      // The device is looked up by the serial taken from the firmware InstanceID, not from the
	      // drive path. The check below then ties the drive to it through the system name.
	      device = RMIObjectMapping.getRMIObjectMapping(serial);
	     String[] sysName = new String[1];
	     dfDeviceIDVals = PDEVInfoEntry.parseTag(instID, sysName);
	     dfSysName = sysName[0];
	    }
	    
	    // both references must point at the same physical device
	    if (null != device && null != dfSysName && 
	      null != ddSysName && 
	      dfSysName.equals(ddSysName) &&
	      dfSysName.equals(device.getStorageSystemName()) && 
	      null != dfDeviceIDVals && null != ddDeviceIDVals &&
	      dfDeviceIDVals[0] == ddDeviceIDVals[0] && dfDeviceIDVals[1] == ddDeviceIDVals[1] ){
	        PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), dfDeviceIDVals[0], dfDeviceIDVals[1]);
	     if (infoEntry != null){
	        // The reference paths are regenerated from the found entry instead of reusing the
	        // caller's, so the returned instance carries the generated reference values.
	        opDiskFirmware = getReference1Instrumentation().generateObjectPath(op, infoEntry);
	        opDiskDrive = getReference2Instrumentation().generateObjectPath(op, infoEntry);
	      return generateInstance(op, localOnly, includeClassOrigin, propertyList, opDiskFirmware, opDiskDrive);
	     }
	    }
	   }       
	  }catch(WBEMException we){
	   throw we;
	  }catch(Throwable th){
	   throw  new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	  }
	  // Reached when a reference is missing, either endpoint does not exist, the system names or
	  // IDs differ, or no entry is found. All of these cases report CIM_ERR_NOT_FOUND.
	  throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	 }

	 /* (non-Javadoc)
	  * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#refEnumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean)
	  */
	 @Override
	 public void refEnumerate(CustomCloseableIterator<?> iter,
	   CIMObjectPath assocName, CIMObjectPath objectName, String role,
	   boolean includeClassOrigin, String[] propertyList,
	   String filterQueryLanguage, String filterQuery,
	   boolean continueOnError, boolean isObjectPath)
	   throws WBEMException {
	  try{
	   // Returns at most one association object: the one that references objectName.
	   if (null != assocName && 
	       "HITACHI_ElementDiskFirmware".equalsIgnoreCase(assocName.getObjectName())){
	    int[] deviceIDVals = null;
	       String sysName = null;
	    RMIObjectMapping device = null;
	    
	    // Unlike assocEnumerate, only role is checked here. The device comes from the serial in
	    // the InstanceID rather than from getManagedDeviceFromObjectPath.
	    if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
	       (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && 
	       getReference1Instrumentation().instanceExists(objectName)){
	     //get own device ID
	      String instID = (objectName.getKey("InstanceID") != null && objectName.getKey("InstanceID").getValue() != null) ? (String) objectName.getKey("InstanceID").getValue() : null;
	      if (null != instID){
	       String serial = ProviderLibs.getSerialFromString(instID);
	       device = RMIObjectMapping.getRMIObjectMapping(serial);
	       String[] retSysName = new String[1];
	       deviceIDVals = PDEVInfoEntry.parseTag(instID, retSysName);
	       sysName = retSysName[0];
	      }
	    }else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
	          (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && 
	          getReference2Instrumentation().instanceExists(objectName)){
	     //get own device ID
	     String deviceID = (objectName.getKey("DeviceID") != null && objectName.getKey("DeviceID").getValue() != null) ? (String)objectName.getKey("DeviceID").getValue() : null;
	     deviceIDVals = PDEVInfoEntry.parseDeviceID(deviceID);
	     sysName = (objectName.getKey("SystemName") != null && objectName.getKey("SystemName").getValue() != null) ? (String) objectName.getKey("SystemName").getValue() : null;
	     // For a drive path, the serial is taken from the SystemName key.
	     String serial = ProviderLibs.getSerialFromString(sysName);
	      device = RMIObjectMapping.getRMIObjectMapping(serial);
	     
	    }
	    
	    // As in assocEnumerate, the parsed system name must match the device's storage system name
	    // before the entry is looked up.
	    if (null != device && null != deviceIDVals && null != sysName && sysName.equals(device.getStorageSystemName())){
	     PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);
	     if ( infoEntry != null ){
	                  // Both endpoint paths are rebuilt from the entry. The association is then
	                  // emitted as a path, or as an instance with localOnly fixed to false.
	                  CIMObjectPath opDiskFirmware = getReference1Instrumentation().generateObjectPath(objectName, infoEntry);
	                  CIMObjectPath opDiskDrive = getReference2Instrumentation().generateObjectPath(objectName, infoEntry);
	                  if (isObjectPath){
	                   iter.add(generateObjectPath(objectName, opDiskFirmware, opDiskDrive));
	                  }else{
	                   iter.add(generateInstance(objectName,false, includeClassOrigin, propertyList, opDiskFirmware, opDiskDrive));
	                  }
	     }
	    }
	   }
	   if (null != iter){
	    iter.done();
	   }
	  }catch(WBEMException we){
	   if (null != iter){
	    iter.setException(we);
	    iter.close();
	   }
	   throw we;
	  }catch(Throwable th){
	   // Non-WBEM failures become CIM_ERR_FAILED; the iterator keeps the exception and is closed
	   // before the exception is rethrown.
	   WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	   if (null != iter){
	    iter.setException(we);
	    iter.close();
	   }
	   throw we;
	  }
	 }

	}
