/*
 * Serves the association between a storage device's unpaired snapshot volume pool and each of that
 * device's QSV volumes that has no snapshot pair. Every query path runs through the managed
 * devices. It lists the QSVVOL device numbers, drops any for which isInPair finds snapshot info,
 * and has the pool and volume instrumentations looked up in the constructor build the two
 * reference paths. assocEnumerate and refEnumerate can start from either end, enumerate walks
 * every device, and getInstance checks one association path using the same rules. Results go into
 * the caller's iterator, which gets done on success, or the exception and close on failure.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * HITACHI_AllocatedFromUnpairedSnapshotVolumePool :
 *				- Antecedent --> [HITACHI_UnpairedSnapshotVolumePool]
 *				- Dependent  --> [HITACHI_StorageVolume] (unpaired snapshot volumes)
 */
public final class AllocatedFromUnpairedSnapshotVolumePoolInstrumentation extends
        BaseAssocInstrumentation {

    /**
     * Arguments are, in order: the association class, the pool class with the Antecedent role and
     * its instrumentation, then the storage volume class with the Dependent role and its
     * instrumentation. The methods below use the pool as reference 1 and the volume as reference
     * 2.
     */
    protected AllocatedFromUnpairedSnapshotVolumePoolInstrumentation() {
        super("HITACHI_AllocatedFromUnpairedSnapshotVolumePool", "HITACHI_UnpairedSnapshotVolumePool", "Antecedent",
                BaseInstrumentation.getInstrumentationInstance(
                		"com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolInstrumentation"),
                "HITACHI_StorageVolume", "Dependent",
                BaseInstrumentation.getInstrumentationInstance(
                		"com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));

    }

	/**
	 * Returns the objects at the far end of the association from objectName. A volume yields at
	 * most the single pool of its device, and a pool yields every unpaired QSV volume of its
	 * device. A different association class, or a class and role pair that matches neither branch,
	 * adds nothing. The finally block calls done on any exit that left the iterator open,
	 * including the early returns.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException 
	{
    	try
    	{
    		// A null assocName or another association class skips both branches, so the caller
    		// only sees the iterator finished in finally.
    		if ( null != (assocName) && "HITACHI_AllocatedFromUnpairedSnapshotVolumePool".
				   equalsIgnoreCase(assocName.getObjectName())
				) 
    		{
    			// Starting from a volume, the role, when given, must name the volume end of the
    			// association.
    			if ( objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
					(null == role || role.equalsIgnoreCase(getReference2PropertyName())) )
    			{
        			// get storage device from storage volume object path
        			if ( !getReference2Instrumentation().instanceExists(objectName) )
        				return;
        			
    				// The device is resolved from the volume path's SystemName key, after the
    				// existence check above has already returned for an unknown volume.
    				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
    						objectName, "SystemName"); 
    				
    				CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");           
    				if ( null != cpDeviceID )
    				{
    					// The DeviceID key value is the device number looked up on that device; a
    					// null result from find means nothing is added and no error is raised.
    					String deviceNum = (String)cpDeviceID.getValue();
    					
    		    		// make sure it's a snapshot volume that is not in a pair, otherwise skip
    		            DeviceNumber dn = DeviceNumber.find(deviceNum, device.getRMIObject());
    		            if ( null != dn )
    		            {
    		            	// Only a QSV volume with no snapshot pair belongs to the pool; any
    		            	// other volume produces an empty result rather than an error.
    		            	if ( dn.isQSVvol() && !isInPair(dn) )
    		            	{
    							// A device has a single pool, so the method returns once its path
    							// is added, and the finally block still calls done.
    							if ( isObjectPath )
    							{
    								iter.add(( getReference1Instrumentation().generateObjectPath(
    										objectName, device.getRMIObject())));
									
       								return;
    							}
    							
								iter.add(getReference1Instrumentation().generateInstance(
                						objectName, false, includeClassOrigin, propertyList, 
                						device.getRMIObject()));
    		            	}
    		            }
    				}
    			}
    			else 
    			if ( objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
					(null == role || role.equalsIgnoreCase(getReference1PropertyName())) )
    			{
    				// Starting from a pool (its role or no role), an absent pool ends the call
    				// with an empty result.
    				if ( !getReference1Instrumentation().instanceExists(objectName) )
        				return;
        			
    				// get the unpaired snapshot volumes of the pool's storage device
    				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
    						objectName, "InstanceID"); 
    	            CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
    	            
                    // Fills the callback with the device's QSVVOL device numbers. The list is
                    // drained with poll, so each number is visited once and the list is empty
                    // afterwards.
                    DeviceNumber.getDNs(device.getRMIObject(), callback, (short)-1, true, VolumeTypeEnum.QSVVOL);
                    LinkedList<DeviceNumber> elements = callback.getReturnValue();
                    callback = null;
                    DeviceNumber dn;
                    while (null !=(dn = elements.poll()) ) 
                    {
                		// Paired volumes are skipped, and each remaining device number goes
                		// straight to the volume instrumentation to build the path or instance.
                		if ( !isInPair(dn) )
                		{
                			if ( isObjectPath )
                				iter.add((getReference2Instrumentation().generateObjectPath(
                						objectName, dn)));
							else
                            	iter.add(getReference2Instrumentation().generateInstance(
                						objectName, false, includeClassOrigin, propertyList, 
                						dn));
                		}
                    }
    			}
    		}
    	}
        catch (WBEMException we)
        {
        	// The exception is stored on the iterator and the iterator is closed before
        	// rethrowing, so the consumer sees the error instead of a normal end; finally then
        	// skips done because the iterator is closed.
        	if ( null != iter )
        	{
        		iter.setException(we);
        		iter.close();
        	}
        	
            throw we;
        }
        catch (Throwable th)
        {
            // Any other throwable is wrapped as CIM_ERR_FAILED, keeping its text and cause, and is
            // then handled like a WBEMException.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            
        	if ( null != iter )
        	{
        		iter.setException(we);
        		iter.close();
        	}
        	
        	throw we;
        }
    	finally 
    	{
			if ( null != iter && !iter.isClosed() )
				iter.done();
    	}
	}

	/**
	 * Lists every association instance across all managed devices. expectedValues and refInfo are
	 * not consulted, so nothing is filtered here.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath,
			Hashtable<String,Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException 
	{        
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try
        {
        	for (RMIObjectMapping device : devices) 
        	{
        		// The pool path depends only on the device, so it is built once per device and
        		// reused for all of that device's volumes.
        		CIMObjectPath opUnpairedSSCP = (getReference1Instrumentation()).generateObjectPath(
        				op, device.getRMIObject());
        		
                CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
                DeviceNumber.getDNs(device.getRMIObject(), callback, (short)-1, true, VolumeTypeEnum.QSVVOL);
                LinkedList<DeviceNumber> elements = callback.getReturnValue();
                callback = null;
                DeviceNumber dn;
                while (null !=(dn = elements.poll()) ) 
                {
                	// skip snapshot volumes that are in a pair
            		if ( !isInPair(dn) )
            		{
            			// The volume path is built in both modes because the association path and
            			// the association instance both embed it as a reference.
            			CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(
            							op, dn);
            			
           				if ( isObjectPath )
           					iter.add(generateObjectPath(
           							op, opUnpairedSSCP, opStorageVolume));
       					else
       						iter.add(generateInstance(
       								op, false, includeClassOrigin, propertyList, 
       								opUnpairedSSCP, opStorageVolume));
            		}
                }
        	}
            // done runs only after every device has been processed; on failure the catch blocks
            // close the iterator instead.
            if ( null != iter )
                iter.done();
        }
        catch (WBEMException we)
        {
        	if ( null != iter )
        	{
        		iter.setException(we);
        		iter.close();
        	}
        	
            throw we;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            
        	if ( null != iter )
        	{
        		iter.setException(we);
        		iter.close();
        	}
        	
        	throw we;
        }		
	}

	@Override
	public CIMProperty<?>[] getAdditionalProperties() {
		
        CIMProperty<?>[] props = new CIMProperty[1];
        // The one extra non-key property of this association, SpaceConsumed, is a fixed uint64
        // constant rather than a measured size.
        props[0] = new CIMProperty("SpaceConsumed", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false);
        return props;
	}

	/**
	 * Checks a single association path. Both referenced objects must be retrievable, and the
	 * volume must be a QSV volume with no snapshot pair; any other outcome ends in
	 * CIM_ERR_NOT_FOUND with the path's text.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException
	{        
        try 
        {
        	CIMObjectPath opUnpairedSSCP = null;
        	CIMInstance instUnpairedSSCP = null;
        	CIMObjectPath opStorageVolume = null;
        	CIMInstance instStorageVolume = null;
        	
        	// 
        	// get storage volume object path
        	//
        	String pnStorageVolume = getReference2PropertyName();
        	// The volume end's key holds the volume path; a missing key leaves it null, and the
        	// null is passed to the lookup as is.
        	opStorageVolume = (CIMObjectPath)
				(opObjectName.getKey(pnStorageVolume) != null
					? opObjectName.getKey(pnStorageVolume).getValue()
					: null);
        	
	    	try
	    	{
	    		// A WBEMException here, such as an unknown volume, is swallowed, so control falls
	    		// through to the NOT_FOUND throw at the end.
	    		instStorageVolume = getReference2Instrumentation().getInstance(
	    				opStorageVolume, false, true, null);
	    	}
	    	catch (WBEMException we) // unable to get requested instance
	    	{
	    	}
	    	
        	if ( null != instStorageVolume )
        	{
	        	// 
	        	// get unpaired snapshot volume pool object path
	        	//
	        	String pnUnpairedSSCP = getReference1PropertyName();
	        	opUnpairedSSCP = (CIMObjectPath)
					(opObjectName.getKey(pnUnpairedSSCP) != null
						? opObjectName.getKey(pnUnpairedSSCP).getValue()
						: null);
				
		    	try
		    	{
		    		// The pool is fetched with an empty property list only to confirm that it
		    		// exists; none of its properties are used.
		    		instUnpairedSSCP = getReference1Instrumentation().getInstance(
		    				opUnpairedSSCP, false, true, new String[] {});
		    	}
		    	catch (WBEMException we) // unable to get requested instance
		    	{
		    	}

		    	if ( null != instUnpairedSSCP )
		    	{
		    		// From here on, the volume's own path as returned by its instrumentation
		    		// replaces the caller's path. It is used both to find the device by SystemName
		    		// and as the volume reference in the result.
		    		opStorageVolume = instStorageVolume.getObjectPath();
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
							opStorageVolume, "SystemName"); 
					
	    			// DeviceID is read from the retrieved instance, not from the caller's key.
	    			String cpvDeviceID = (String)instStorageVolume.getPropertyValue("DeviceID");
	    			
		    		// make sure it's a snapshot volume to return value
		            DeviceNumber dn = DeviceNumber.find(cpvDeviceID, device.getRMIObject());
		            if ( null != dn )
		            {
		            	if ( dn.isQSVvol() && !isInPair(dn) )
		            	{
		                	return generateInstance(
		                			opObjectName, localOnly, includeClassOrigin, propertyList,
		                			opUnpairedSSCP, opStorageVolume);
		            	}
		            }
		    	}
        	}
        }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
		
        // Reached when either reference is missing or the volume is not an unpaired QSV volume.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}

	/**
	 * Finds the device by the volume's serial number and asks for that volume's snapshot info. A
	 * non-empty list means the volume is in a pair; a null or empty list means it is unpaired.
	 */
	private boolean isInPair(DeviceNumber dn) throws WBEMException {

		boolean ret = false;
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
		
        // If there is snapshot info for the volume, then the
        // volume is part of a pair
		CommonClassAsList<SnapshotInfo> callback =
			new CommonClassAsList<SnapshotInfo>();
		SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback,
                dn, true);
		LinkedList<SnapshotInfo> retList = callback.getReturnValue();
		if ( null != retList && retList.size() > 0 )
			ret = true;
		
		return ret;
	}

	/**
	 * Returns the association objects, as paths or instances, that refer to objectName. A pool
	 * yields one association per unpaired QSV volume of its device, and a volume yields at most
	 * one, linking it to its device's pool. Roles are compared with the literals Antecedent and
	 * Dependent, and errors and iterator completion are handled as in assocEnumerate.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException
	{
    	try
    	{
    		if ( null != (assocName) && "HITACHI_AllocatedFromUnpairedSnapshotVolumePool".
				   equalsIgnoreCase(assocName.getObjectName())
				) 
    		{
    			if ( objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
					(null == role || role.equalsIgnoreCase("Antecedent")) )
    			{
    				if ( !getReference1Instrumentation().instanceExists(objectName) )
        				return;
        			
    				// The pool reference is regenerated from the device rather than copied from
    				// objectName, so it takes the form the pool instrumentation produces.
    				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
    						objectName, "InstanceID"); 
    				
    				// object path of the unpaired snapshot volume pool
    		    	CIMObjectPath opUnpairedSSCP = (getReference1Instrumentation()).generateObjectPath(
    		    			objectName, device.getRMIObject());
    		    	
    	            CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
    	            
    	            DeviceNumber.getDNs(device.getRMIObject(), callback, (short)-1, true, VolumeTypeEnum.QSVVOL);
                    LinkedList<DeviceNumber> elements = callback.getReturnValue();
                    callback = null;
                    DeviceNumber dn;
                    while (null !=(dn = elements.poll()) ) 
                    {
                    	// The same pair filter as in the other enumerations applies, so a paired
                    	// volume gets no association.
                    	if ( !isInPair(dn) )
                		{
                			CIMObjectPath opStorageVolume = (getReference2Instrumentation())
                				.generateObjectPath(objectName, dn);
                			
	           				if ( isObjectPath )
	           					iter.add(generateObjectPath(
	           							objectName, opUnpairedSSCP, opStorageVolume));
	       					else
	       						iter.add(generateInstance(
	       								objectName, false, includeClassOrigin, propertyList, 
	       								opUnpairedSSCP, opStorageVolume));    				
                		}
                    }
    			}
    			else 
    			if ( objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
					(null == role || role.equalsIgnoreCase("Dependent")) )
    			{
        			if ( !getReference2Instrumentation().instanceExists(objectName) )
        				return;
        			
    				// get storage device from storage volume object path
    				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
    						objectName, "SystemName"); 
    				
    				// object path of the unpaired snapshot volume pool
    		    	CIMObjectPath opUnpairedSSCP = (getReference1Instrumentation()).generateObjectPath(
    		    			objectName, device.getRMIObject());
    		    	
    				// The pool path is already built, but it is only emitted if the volume passes
    				// the QSV and pair checks below.
    				CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");           
    				if ( null != cpDeviceID )
    				{
    					String deviceNum = (String)cpDeviceID.getValue();
    					
    		            DeviceNumber dn = DeviceNumber.find(deviceNum, device.getRMIObject());
    		            if ( null != dn )
    		            {
    		                if ( dn.isQSVvol() && !isInPair(dn) )
    		                {
    		        			// The volume reference is regenerated from the device number
    		        			// rather than reused from objectName.
    		        			CIMObjectPath opStorageVolume = (getReference2Instrumentation())
            						.generateObjectPath(objectName, dn);
    		        			
       		           			if ( isObjectPath )
			           				iter.add(generateObjectPath(
			           						objectName, opUnpairedSSCP, opStorageVolume));
       		           			else
       		           				iter.add(generateInstance(
       		           						objectName, false, includeClassOrigin, propertyList, 
       		           						opUnpairedSSCP, opStorageVolume));
    		                }
    		            }
    				}
    			}
    		}
    	}
        catch (WBEMException we)
        {
        	if ( null != iter )
        	{
        		iter.setException(we);
        		iter.close();
        	}
        	
            throw we;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            
        	if ( null != iter )
        	{
        		iter.setException(we);
        		iter.close();
        	}
        	
        	throw we;
        }
    	finally 
    	{
			// As in assocEnumerate, done runs on every exit unless a catch block already closed
			// the iterator.
			if ( null != iter && !iter.isClosed() )
				iter.done();
    	}
	}
}
