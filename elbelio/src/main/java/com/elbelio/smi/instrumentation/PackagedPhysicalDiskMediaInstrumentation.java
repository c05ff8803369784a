/*
 * Serves CIM requests for the association that links a physical disk (GroupComponent) to its disk
 * media (PartComponent). Both ends are built from the same PDEVInfoEntry. That entry is found by
 * parsing the key property Tag of an object path into a storage system name and two device IDs,
 * then looking it up on the managed device whose storage system name matches. enumerate walks
 * every managed device through a callback that turns each entry into an association instance or
 * path. assocEnumerate, refEnumerate and getInstance each start from one given object path
 * instead. In the enumeration methods a failure is wrapped as a WBEMException, stored on the
 * result iterator, which is then closed, and rethrown.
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
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/** Association Class of PhysicalDisk (GroupComponent) and PhysicalDiskMedia (PartComponent)
 */
public class PackagedPhysicalDiskMediaInstrumentation extends
        BaseAssocInstrumentation {
	/**
	 * Receives the entries of one device during enumerate and writes one association per entry
	 * into that device's own iterator; mIter, mOP, mPropertyList and the flags are inherited
	 * fields filled through the constructor.
	 */
	public class CallbackIMPL<E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E>
    {
		public CallbackIMPL(CustomCloseableIterator<?> iter,
				boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList,boolean includeClassOrigin,boolean localOnly) {
			// The base constructor takes localOnly before includeClassOrigin and propertyList
			// last, so the arguments are reordered here.
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}


		/**
		 * Returns true only when the entry was converted and added. If the iterator is already
		 * closed it returns false without touching it. If any step throws, it stores a
		 * CIM_ERR_FAILED exception, closes the iterator and returns false, so every later call for
		 * that device also returns false.
		 */
		public boolean returnItem(E item) {
			boolean ret = true;
	    	if(!mIter.isClosed()) {
	    		try {
					PDEVInfoEntry entry = (PDEVInfoEntry) item;	                
					// Both ends come from the same entry, the disk path from the first reference
					// instrumentation and the media path from the second, each based on the
					// request path mOP.
					CIMObjectPath opPhysicalDisk=getReference1Instrumentation()
		            .generateObjectPath(mOP, entry);
			    CIMObjectPath opPhysicalDiskMedia=getReference2Instrumentation().generateObjectPath(mOP,entry);

			    
			    // The disk path is passed before the media path, matching the reference order
			    // given to the constructor.
			    CIMInstance instAssoc = generateInstance(
			    	mOP, 
					mLocalOnly,
					mIncludeClassOrigin,
					mPropertyList,		
					opPhysicalDisk,
					opPhysicalDiskMedia);
	
	
				// Path requests get only the object path; otherwise properties outside
				// mPropertyList are dropped.
				if(mIsObjectPath){
	            mIter.add(instAssoc.getObjectPath());
	        	}else{
	            mIter.add(instAssoc.filterProperties(mPropertyList));
	        	}
	    		} catch (Throwable e) {
	    			WBEMException we = new WBEMException(
	    	            	WBEMException.CIM_ERR_FAILED,
	    	            	e.toString(),
	    	            	null,			
	    	            	e);
	    			mIter.setException(we);
	            	mIter.close();
	    			ret = false;
	    		}
	    	}else {
	    		ret = false;
	    	}
	    	return ret;
		}
    	
    }

	/**
	 *  Constructor
	 */
	protected PackagedPhysicalDiskMediaInstrumentation() {
		// Passes the association class name, then for each end its class name, its role property
		// and the instrumentation looked up by class name; disk is the first reference and media
		// the second.
		super(
			"HITACHI_PackagedPhysicalDiskMedia",
			"HITACHI_PhysicalDisk",
			"GroupComponent",
			BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.PhysicalDiskInstrumentation"),
			"HITACHI_PhysicalDiskMedia",
			"PartComponent",
			BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.PhysicalDiskMediaInstrumentation")
			
		);
	}
	
	/**
	 *  Enumerates associations.
	 *  Used for AssociatorNames() / Associators().
	 */
	public void assocEnumerate(
		CustomCloseableIterator<?> iter,		
		CIMObjectPath assocName,
		CIMObjectPath objectName,
		String resultClass,
		String role,
		String resultRole,
		boolean includeClassOrigin,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath
		) throws WBEMException {
        
		// Nothing is added unless assocName names this association class, compared
		// case-insensitively. A null assocName still ends with a finished, empty iterator.
		try {
            //  [0] check an specified association
            if(null != assocName && true == "HITACHI_PackagedPhysicalDiskMedia".equalsIgnoreCase(assocName.getObjectName())) {
            
            //  [1] get RMIObjectMapping from 'objectName'
	        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Tag");	            	
	            
	            // [2] check role
	            int[] deviceIDVals=null;
	            // deviceIDVals and sysName stay null unless a role branch matches, the instance
	            // exists and its Tag is present; step [5] then adds nothing.
	            String sysName=null;
	            // Set only when starting from the media end, so the disk end is returned; starting
	            // from the disk, the media end is returned.
	            boolean returnPhysicalDisk=false;	            
	            CIMProperty<?> cpTag = null;
	            String cvTag = null;
	            
	            // Example: a disk path with role null and resultRole PartComponent takes this
	            // branch. The same path with role PartComponent matches neither branch, so the
	            // iterator is finished empty.
	            if(true == (objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName())) &&
	               (null == role || true == role.equalsIgnoreCase("GroupComponent")) &&
	               (null == resultRole || true == resultRole.equalsIgnoreCase("PartComponent"))) {
	                // [3] check instance existence of PhysicalDisk
	            	if(true == this.getReference1Instrumentation().instanceExists(objectName)) {

	            		cpTag = objectName.getKey("Tag");
	                    // The key value is cast to String; a value of another type throws and
	                    // surfaces as CIM_ERR_FAILED through the Throwable catch.
	                    cvTag = (cpTag != null) ? (String)cpTag.getValue() : null;	            		
	            		if(null != cvTag && null != cvTag ){	            			
	            			String[] retSysName=new String[1];
	            			// parseTag returns the device IDs, and the storage system name is read
	            			// back through the one-element array.
	            			deviceIDVals = PDEVInfoEntry.parseTag(cvTag, retSysName);
	            			sysName = retSysName[0];
	            		}
	            		
	                }
	            } else if(true == objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()) &&
	            		(null == role || true == role.equalsIgnoreCase(this.getReference2PropertyName())) &&
	                    (null == resultRole || true == resultRole.equalsIgnoreCase(this.getReference1PropertyName()))) {
	                
	                // [4] check instance existence of PhysicalDiskMedia
	                if(true == this.getReference2Instrumentation().instanceExists(objectName)) {
	                	cpTag = objectName.getKey("Tag");
	                    cvTag = (cpTag != null) ? (String)cpTag.getValue() : null;	            		
	            		if(null != cvTag && null != cvTag ){	            			
	            			String[] retSysName=new String[1];
	            			deviceIDVals = PDEVInfoEntry.parseTag(cvTag, retSysName);
	            			sysName = retSysName[0];
	            		}
	            		returnPhysicalDisk=true;
	            	}
	            }
            
            // The tag must name the same storage system as the device resolved from objectName,
            // and the first two parsed IDs select the entry; a mismatch adds nothing.
            if(null!=deviceIDVals && null!=sysName && 
               true == sysName.equals(device.getStorageSystemName())) {
            
            // [5] get target instance(s)
			PDEVInfoEntry infoEntry =PDEVInfoEntry.find(device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);
            
				// A missing entry leaves the result empty instead of raising an error.
				if(infoEntry!=null)
        {
                // set response
                // PhysicalDisk
            if(returnPhysicalDisk)
            {
                if(isObjectPath) {
                    iter.add(getReference1Instrumentation().generateObjectPath(
                        objectName,
                        infoEntry));
                } else {
                    // localOnly is forced to false for the returned end, whatever the request
                    // carried.
                    CIMInstance instPhysicalDisk = getReference1Instrumentation().generateInstance(
                        objectName,
                        false,
                        includeClassOrigin,
                        propertyList,
                        infoEntry);
                    iter.add(instPhysicalDisk.filterProperties(propertyList));
                }
            }
            else
            {
                // PhysicalDiskMedia
                if(isObjectPath) {
                    iter.add(getReference2Instrumentation().generateObjectPath(
                        objectName,
                        infoEntry));
                } else {
                    CIMInstance instPhysicalDiskMedia = getReference2Instrumentation().generateInstance(
                        objectName,
                        false,
                        includeClassOrigin,
                        propertyList,
						infoEntry);
                    iter.add(instPhysicalDiskMedia.filterProperties(propertyList));
                }
            }
        }
            }
            }
		// done runs only on success and only if nothing has closed the iterator; the catch blocks
		// instead store the error, close the iterator and rethrow.
		if (null != iter && !iter.isClosed()) { iter.done(); }
		} catch (WBEMException we) {
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
		} catch (Throwable th) {
            WBEMException we = new WBEMException(
            	WBEMException.CIM_ERR_FAILED,
            	th.toString(),
            	null,			
            	th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
	
	/**
	 *  Enumerates instances of all managed devices.
	 */
	public void enumerate(
		CustomCloseableIterator<?> iter,
		CIMObjectPath op,
		boolean localOnly,
		boolean includeClassOrigin,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath,
		Hashtable<String, Object> expectedValues,
		ReferenceInfo refInfo
		) throws WBEMException {
        
		// The device list is read before the try, so a failure here propagates without being
		// stored on iter.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {
            // one iterator per device, merged into 'iter' afterwards
            List<CustomCloseableIterator<?>> iterList = new ArrayList<>(devices.size());
            // Each device gets its own iterator and callback, and getPDEVInfoEntry is handed the
            // callback that fills that device's iterator.
            for(RMIObjectMapping device : devices) {
                CustomCloseableIterator<?> deviceIter;
                if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
                    deviceIter = new CustomCloseableIterator<>();
                } else {
                    deviceIter = new CustomCloseableIterator<>();
                }
                iterList.add(deviceIter);
                CallbackIMPL<PDEVInfoEntry> callback = new CallbackIMPL<>(
                    deviceIter,
                    isObjectPath,
                    refInfo,
                    op,
                    propertyList,
                    includeClassOrigin,
                    localOnly);
                PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback);
            }
            // The per-device iterators are merged into iter only after every device has been
            // visited, with the same isReturnIteratorForObjectPath result passed to the merge.
            ProviderLibs.processMultipleIterators(iter, iterList,
                ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (WBEMException we) {
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
		} catch (Throwable th) {
            WBEMException we = new WBEMException(
            	WBEMException.CIM_ERR_FAILED,
            	th.toString(),
            	null,			
            	th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // finally also runs after the catch blocks, but they leave iter closed, so done is
            // reached only when iter is still open.
            if (null != iter && !iter.isClosed()) { iter.done(); }
        }
    }
	
	/**
	 *  getInstance()
	 */
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly,
			boolean includeClassOrigin, 
			String[] propertyList) throws WBEMException {

        try {
            // Both reference keys of the requested association path must hold object paths and
            // both referenced instances must exist; any failed check falls through to
            // CIM_ERR_NOT_FOUND.
            String pnPhysicalDisk = this.getReference1PropertyName();
            CIMProperty<?> cpPhysicalDisk = op.getKey(pnPhysicalDisk); 
            CIMObjectPath opPhysicalDisk = (cpPhysicalDisk != null) ? (CIMObjectPath) cpPhysicalDisk.getValue() : null;
            
            String pnPhysicalDiskMedia = this.getReference2PropertyName();
            CIMProperty<?> cpPhysicalDiskMedia = op.getKey(pnPhysicalDiskMedia); 
            CIMObjectPath opPhysicalDiskMedia = (cpPhysicalDiskMedia != null) ? (CIMObjectPath) cpPhysicalDiskMedia.getValue() : null;
            
            
            if(null != opPhysicalDisk &&
               null != opPhysicalDiskMedia && 
               this.getReference1Instrumentation().instanceExists(opPhysicalDisk) &&
               this.getReference2Instrumentation().instanceExists(opPhysicalDiskMedia)) {
                // The device is resolved from the disk end only.
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opPhysicalDisk,"Tag");
                
                // get Tag
                CIMProperty<?> cpPhysicalDiskMediaTag = opPhysicalDiskMedia.getKey("Tag");                
                String cvPhysicalDiskMediaTag = (null != cpPhysicalDiskMediaTag) ? (String) cpPhysicalDiskMediaTag.getValue() : null;
                
				CIMProperty<?> cpPhysicalDiskTag = opPhysicalDisk.getKey("Tag");                
                String cvPhysicalDiskTag = (null != cpPhysicalDiskTag) ? (String) cpPhysicalDiskTag.getValue() : null;
                
                // Both ends must carry an identical Tag, since one disk and its media come from
                // one entry; a disk Tag that differs from the media Tag gives CIM_ERR_NOT_FOUND.
                if(null != cvPhysicalDiskTag &&  null != cvPhysicalDiskMediaTag && true == cvPhysicalDiskMediaTag.equals(cvPhysicalDiskTag)) {
                    	String[] sysName=new String[1];
	            		int [] deviceIDVals = PDEVInfoEntry.parseTag(cvPhysicalDiskTag, sysName);
						// The parsed system name must match the resolved device before its first
						// two IDs are used for the lookup.
						if(null != sysName[0] && true == sysName[0].equals(device.getStorageSystemName()) 
							&& null != deviceIDVals ) {
                        PDEVInfoEntry infoEntry =PDEVInfoEntry.find(device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);
						if(infoEntry!=null)
                        {
                        // The returned references are regenerated from the entry, not copied from
                        // the request's key values.
                        opPhysicalDisk = getReference1Instrumentation().generateObjectPath(op,infoEntry);
                        opPhysicalDiskMedia = getReference2Instrumentation().generateObjectPath(op,infoEntry);
                        
                        return generateInstance(
                            op, localOnly, includeClassOrigin, propertyList,
							opPhysicalDisk,
							opPhysicalDiskMedia);
					}
                    }
                }
    			
            }
            
        } catch (WBEMException we) {
            // A WBEMException passes through unchanged, and anything else becomes CIM_ERR_FAILED.
            throw we;
		} catch (Throwable th) {
            throw new WBEMException(
            	WBEMException.CIM_ERR_FAILED,
            	th.toString(),
            	null,			
            	th);
        }
        
		// Reached by every failed check above, including a missing entry.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
	
	/**
	 *  Enumerates references.
	 *  Used for ReferenceNames() / References().
	 */
	public void refEnumerate(
		CustomCloseableIterator<?> iter,
		CIMObjectPath assocName,
		CIMObjectPath objectName,
		String role,			
		boolean includeClassOrigin,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath
		) throws WBEMException {
        
		// Resolves the entry like assocEnumerate but checks only role, against the role names
		// given to the constructor. Either end yields the same single association instance built
		// from both ends.
		try {
            //  [0] check an specified association
            if(null != assocName && true == "HITACHI_PackagedPhysicalDiskMedia".equalsIgnoreCase(assocName.getObjectName())) {
            
            //  [1] get RMIObjectMapping from 'objectName'
	        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Tag");	            	
            
            // [2] check role
            int[] deviceIDVals=null;
            String sysName=null;
            CIMProperty<?> cpTag = null;
            String cvTag = null;
            
            if(true == objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName()) &&
               (null == role || true == role.equalsIgnoreCase(this.getReference1PropertyName()))) {
                    
                    // [3] check instance existence of PhysicalDisk
                    if(true == this.getReference1Instrumentation().instanceExists(objectName)) {
                        // get Tag
                        cpTag = objectName.getKey("Tag");
                        
                        cvTag = (cpTag != null) ? (String)cpTag.getValue() : null;
                        
                       if(null != cvTag && null != cvTag ){
	            			String[] retSysName=new String[1];
	            			deviceIDVals = PDEVInfoEntry.parseTag(cvTag, retSysName);
	            			sysName = retSysName[0];
	            		}
                    }
                
            } else if(true == objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()) &&
                   (null == role || true == role.equalsIgnoreCase(this.getReference2PropertyName()))) {
                
                // [4] check instance existence of PhysicalDiskMedia
                if(true == this.getReference2Instrumentation().instanceExists(objectName)) {
                    // get Tag
                    cpTag = objectName.getKey("Tag");
                    cvTag = (cpTag != null) ? (String)cpTag.getValue() : null;
                    
                   if(null != cvTag && null != cvTag ){
                   	String[] retSysName=new String[1];
            		deviceIDVals = PDEVInfoEntry.parseTag(cvTag, retSysName);
                    sysName = retSysName[0];
                   } 
                }
            }
            
            // A null parse result, a missing system name or a different storage system adds
            // nothing.
            if(null!=deviceIDVals && null!=sysName && 
               true == sysName.equals(device.getStorageSystemName())) {
            
            // [5] get target instance(s)
            PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);
            if(infoEntry!=null)
            {

            // objectName, not the association path, is the base path for both generated references
            // and for the association instance.
            CIMObjectPath opPhysicalDisk=getReference1Instrumentation().generateObjectPath(objectName,infoEntry);
			CIMObjectPath opPhysicalDiskMedia=getReference2Instrumentation().generateObjectPath(objectName,infoEntry);
		
			// set response
			CIMInstance instAssoc = this.generateInstance(
				objectName, 
				false,
				includeClassOrigin,
				propertyList,
				opPhysicalDisk,
				opPhysicalDiskMedia);

			// Path requests get only the association path; otherwise properties outside
			// propertyList are dropped.
			if(isObjectPath) {
				iter.add(instAssoc.getObjectPath());
			} else {
				iter.add(instAssoc.filterProperties(propertyList));
			}

            }
            }
            }
		} catch (WBEMException we) {
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
		} catch (Throwable th) {
            WBEMException we = new WBEMException(
            	WBEMException.CIM_ERR_FAILED,
            	th.toString(),
            	null,			
            	th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } 
       
		// Outside the try, so it runs only when no exception occurred; unlike assocEnumerate it
		// does not check isClosed first.
		if(null != iter) { iter.done(); }
    }	
}
