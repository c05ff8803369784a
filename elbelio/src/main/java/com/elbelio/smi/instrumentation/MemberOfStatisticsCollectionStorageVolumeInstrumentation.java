package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Manages Instances for HITACHI_MemberOfStatisticsCollectionStorageVolume
 */
public class MemberOfStatisticsCollectionStorageVolumeInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * Constructor
	 */
	protected MemberOfStatisticsCollectionStorageVolumeInstrumentation()
	{
		// Argument order matters as in the other association: Collection class, role and
		// instrumentation first, then the Member group. The role checks below depend on that
		// pairing.
		super("HITACHI_MemberOfStatisticsCollectionStorageVolume",
            "HITACHI_StatisticsCollection",
		    "Collection",
		    BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StatisticsCollectionInstrumentation"),
		    "HITACHI_BlockStatisticalDataStorageVolume",
		    "Member",
		    BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticalDataStorageVolumeInstrumentation"));
	}
	
	/**
	 * This method retrieves the associated instance for the specified Collection or Member
	 * 
	 * @param iter The Iterator to add the instances to
	 * @param assocName The Association that this instrumentation is for
	 * @param objectName The Reference object name for the instance
	 * @param resultClass The name of the class for the result (null if no
	 *        constraint)
	 * @param role The Reference/Property name for the returned instance (null if
	 *        no constraint)
	 * @param resultRole The Reference/Property name for the source instance
	 *        (null if no constraint)
	 * @param includeClassOrigin If true, include the classOrigin property in
	 *        all the objects properties
	 * @param propertyList If not null, then this denotes the list of properties
	 *        to return in the instance (empty list means no properties)
	 * @param filterQueryLanguage Specifies the query language in which the 
	 *        filterQuery parameter is expressed
	 * @param filterQuery The filter query string
	 * @param continueOnError If true, then continue processing on error, 
     *        otherwise stop on first error
	 * @param isObjectPath	True if request is for an object path, false otherwise
	 * 
	 * @throws WBEMException general exception.
	 * @see CustomCloseableIterator
	 * @see CIMObjectPath
	 */
	@Override
	public void assocEnumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath               assocName,
            CIMObjectPath               objectName,
            String				        resultClass,
            String				        role,
            String				        resultRole,
            boolean				        includeClassOrigin,
            String[]                    propertyList,
            String						filterQueryLanguage,
            String						filterQuery,
            boolean						continueOnError,
            boolean						isObjectPath)
    throws WBEMException
    {
        try
        {
            // Stays true for an empty result and for the Member side, which adds its one result
            // directly. It becomes false only once iter has been handed to the Member
            // instrumentation's enumerate, which is then left to finish it.
            boolean needToCloseIter = true;

            //Verify role and resultRole
            if(null != assocName && "HITACHI_MemberOfStatisticsCollectionStorageVolume".equalsIgnoreCase(assocName.getObjectName()))
            {
            	//Verify the reference being sent is for this class
            	if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
        			(null == role || role.equalsIgnoreCase("Collection")) &&
        			(null == resultRole || resultRole.equalsIgnoreCase("Member")))
                {
            		// The search properties hold the Collection's InstanceID under "SystemName".
            		// For example, a Collection whose InstanceID is "A" limits the Member search
            		// to {SystemName=A}.
            		Hashtable<String,Object> expectedValues = getReference1SearchProperties(objectName);
					if(getReference1Instrumentation().instanceExists(objectName))
					{					
						// The Collection path itself is passed as the enumeration path, with
						// localOnly false and no ReferenceInfo, so Member instances or paths are
						// returned directly.
						getReference2Instrumentation().enumerate(iter, objectName, false, includeClassOrigin, propertyList, 
	            			filterQueryLanguage, filterQuery, continueOnError, isObjectPath, expectedValues, null);
	            		
			        	//We cannot close the iterator over here
	            		needToCloseIter = false;
					}
                }
                else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
            		(null == role || role.equalsIgnoreCase("Member")) &&
            		(null == resultRole || resultRole.equalsIgnoreCase("Collection")) &&
                		getReference2Instrumentation().instanceExists(objectName))
                {
        	    	// Starting from a Member, the Collection is generated from the device found
        	    	// through the Member's InstanceID.
        	    	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                    if(isObjectPath)
                    {
                        iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                    }
                    else
                    {
                        iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
                    }
                }
            }

            //Only close the iterator if its not already been closed.
            if(null != iter && needToCloseIter)
            {
                // Skipped after delegation, so that iter is not finished twice.
                iter.done();
            }
        }
        catch (WBEMException we)
        {
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /** 
     * This method returns a list of instances based on the specified filter
     * query and/or expected properties.  The expected properties will be
     * null if this is a getEnumInstances call.
     * 
     * @param iter The iterator used to maintain all of the instances
     * @param op The CIMObjectPath for the list of instances being requested
     * @param localOnly If true, only the local properties should be populated
     * @param includeClassOrigin If true, include the classOrigin property in
     *        all the objects properties
     * @param propertyList If not null, then this denotes the list of properties
     *        to return in the instance (empty list means no properties)
     * @param filterQueryLanguage (Optional) Specifies the query language in 
     *        which the filterQuery parameter is expressed
     * @param filterQuery (Optional) The filter query string
     * @param continueOnError If true, then continue processing on error, 
     *        otherwise stop on first error
     * @param isObjectPath If true, then populate the instances with only the
     *        key properties, otherwise include localOnly processing
     * @param expectedValues A hashtable that includes the expected Properties
     *        for performance when used for getEnumInstance calls (may be null)
     * @param refInfo The Reference Info object to search for (may be null)
     * 
     * @throws WBEMException general exception.
     * 
     * @see CustomCloseableIterator
     * @see CIMObjectPath
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
        CIMObjectPath op,
        boolean localOnly,
        boolean includeClassOrigin,
        String[] propertyList,
        String filterQueryLanguage,
        String filterQuery,
        boolean continueOnError,
        boolean isObjectPath,
        Hashtable<String, Object> expectedValues,
        ReferenceInfo refInfo)
    throws WBEMException
    {
    	try
    	{
    		// Each device gets its own iterator, filled by enumerating volume statistics for that
    		// device's Collection. With no devices nothing is added and the finally block finishes
    		// the iterator.
    		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
    		// Sized to one iterator per device.
    		List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
    		
    		// A keyless class path in the caller's scheme, host, port and namespace. Each device
    		// enumeration narrows it only through the search properties.
    		CIMObjectPath opBlockStats = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_BlockStatisticalDataStorageVolume", null);
    		
    		for(RMIObjectMapping device : devices)
    		{			
    			// The ReferenceInfo below names this Collection path with the "Collection" and
    			// "Member" roles, so each device enumeration is tied to its own Collection.
    			CIMObjectPath opStatsCol = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());

		    	//Reference info linking the volume statistics to this device's statistics collection
		    	ReferenceInfo newRefInfo = new ReferenceInfo(opStatsCol, null, "Collection",
		    		"Member", localOnly, includeClassOrigin, propertyList, isObjectPath, this);
    			//Generate a new iterator for this device, typed by whether object paths are returned
		    	CustomCloseableIterator<?> deviceIter = null;
        		// The element type is chosen by the same
        		// isReturnIteratorForObjectPath(isObjectPath, refInfo) test that is passed to
        		// processMultipleIterators. The two must stay in agreement.
        		if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
        		{
			        deviceIter = new CustomCloseableIterator<CIMObjectPath>();
        		}
        		else
        		{
			        deviceIter = new CustomCloseableIterator<CIMInstance>();          			
        		}
		    	
		    	//Add the iterator to the list for processing
		    	iterList.add(deviceIter);

                //Now that we have a new Reference Info object and Iterator, make the external call to get all of the objects for the specific device
                getReference2Instrumentation().enumerate(deviceIter, opBlockStats,
                    false, true, new String[0], null, null, continueOnError,
                    true, getReference2SearchProperties(opStatsCol), newRefInfo);
    		}
            //Merge the collected device iterators into the result iterator
    		ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
    	}
	    catch (WBEMException we)
	    {
	        if(null != iter)
	        {
	            iter.setException(we);
	            iter.close();
	        }
	        throw we;
	    }
	    catch (Throwable th)
	    {
	        WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	        if(null != iter)
	        {
	            iter.setException(we);
	            iter.close();
	        }
	        throw we;
	    }
	    finally
		{
            // Finishes the iterator on success. isClosed() prevents a second finish after a catch
            // has already closed it.
            if(null != iter && !iter.isClosed())
            {
            	iter.done();
            }
		}   	
    }

    /**
     * This method will return the list of expected Properties to be used
     * when searching for the Member side of the association
     * 
     * @param opStatCollection The Statistics Collection ObjectPath to use to 
     *        apply any of the reference based filters against.
     *        
     * @return The Hashtable of name-value pairs
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(
    	CIMObjectPath opStatCollection)
    {
        //Create a list of the input properties required to look up the element
    	Hashtable<String, Object> hTable = new Hashtable<String, Object>();

    	//Grab the InstanceID of the StatisticsCollection
    	String name = (null != opStatCollection && null != opStatCollection.getKey("InstanceID")) ? (String)opStatCollection.getKey("InstanceID").getValue() : null;

    	//The InstanceID is used as the system name
        hTable.put("SystemName", name);
        
        //Return the hashtable
        return hTable;
    }
    
    /** 
     * This method will return the list of expected Properties to be used
     * when searching for the Member side of the association
     * 
     * @param opBlockStat The ObjectPath used to obtain the
     *        corresponding Storage System Name to be used for all of the 
     *        instances in the enumerate() calls
     *       
     * @return The Hashtable of name-value pairs
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(
        CIMObjectPath opBlockStat)
    {
    	//Create a list of expected values to use to limit the device searches
        Hashtable<String, Object> expectedValues = new Hashtable<String, Object>();
                
        //Get the device directly using the given Object Path 
        try
        {
    		// The device is looked up through the path's InstanceID key, and its storage system
    		// name becomes the "SystemName" constraint.
    		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opBlockStat, "InstanceID");
            expectedValues.put("SystemName", device.getStorageSystemName());
        }
        catch (WBEMException e)
        {
        	//Could not find a device for the specified Object Path
        	mLogger.log(Level.SEVERE, "Unable to find a managed device using {0}", opBlockStat);
        }
        
        // When no device is found, the failure is logged and the table comes back empty, so the
        // search is left unconstrained rather than failing. Only WBEMException is caught here.
        return expectedValues;
    }

    /**
     * This method returns a list of Reference Instances/ObjectPaths based on
     * the Association Class name specified.  If objectName is specified, then
     * this method only returns Reference classes associated to that object.
     * 
     * @param iter The iterator used to maintain all of the references
     * @param assocName The Association to get the References for
     * @param objectName The specific object to get the References for (may be
     *        null)
     * @param role The Reference/Property name for the returned objects (can be
     *        null)
     * @param includeClassOrigin If true, include the classOrigin property in
     *        all the objects properties
     * @param propertyList If not null, then this denotes the list of properties
     *        to return in the instance (empty list means no properties)
     * @param filterQueryLanguage (Optional) Specifies the query language in
     *        which the filterQuery parameter is expressed
     * @param filterQuery (Optional) The filter query string
     * @param continueOnError If true, then continue processing on error,
     *        otherwise stop on first error
     * @param isObjectPath If true, then populate the instances with only the
     *        key properties, otherwise include localOnly processing
     * 
     * @throws WBEMException general exception.
     * @see CustomCloseableIterator
     * @see CIMObjectPath
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
        CIMObjectPath assocName,
        CIMObjectPath objectName,
        String role,
        boolean includeClassOrigin,
        String[] propertyList,
        String filterQueryLanguage,
        String filterQuery,
        boolean continueOnError,
        boolean isObjectPath)
    throws WBEMException
    {
    	//For a StatisticsCollection the work is delegated to the
    	//HITACHI_BlockStatisticalDataStorageVolume instrumentation, passing the
    	//HITACHI_StatisticsCollection along as the reference.
        boolean needToCloseIter = true;
        // From a Collection, iter is handed to the Member instrumentation's enumerate, which then
        // owns finishing it. From a Member, the single association is built here.
        try
        {
            //Verify role
            if(null != assocName && "HITACHI_MemberOfStatisticsCollectionStorageVolume".equalsIgnoreCase(assocName.getObjectName()))
            {
            	//Determine if we're processing a Statistics Collection or Block Stats
            	//based on the incoming ObjectPath
            	if(objectName.getObjectName().equalsIgnoreCase("HITACHI_StatisticsCollection") &&
        			(null == role || role.equalsIgnoreCase("Collection")) &&
        			getReference1Instrumentation().instanceExists(objectName))
                {
                	//Keyless ObjectPath of the HITACHI_BlockStatisticalDataStorageVolume class
                	CIMObjectPath opBlockStats = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), 
                			"HITACHI_BlockStatisticalDataStorageVolume", null);
                	//Copy of the incoming StatisticsCollection ObjectPath
                	CIMObjectPath opStatsCol = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
                	
                	// Carries a copy of the Collection path and the caller's isObjectPath.
                	// localOnly is always false.
                	ReferenceInfo newRefInfo = new ReferenceInfo(opStatsCol, null, "Collection",
                		"Member", false, includeClassOrigin, propertyList, isObjectPath, this);
                	
                	//Create a custom hashtable for search purposes
                	Hashtable<String, Object> expectedValues = getReference1SearchProperties(objectName);
                	
        			// The delegated call always requests object paths with no properties, and is
        			// narrowed by the Collection's InstanceID as "SystemName".
        			getReference2Instrumentation().enumerate(iter, opBlockStats, false, true, new String[0], null, null, 
        				continueOnError, true, expectedValues, newRefInfo);

		        	//We cannot close the iterator over here
            		needToCloseIter = false;
                }
                else if(objectName.getObjectName().equalsIgnoreCase("HITACHI_BlockStatisticalDataStorageVolume") &&
                		(null == role || role.equalsIgnoreCase("Member")) &&
                		getReference2Instrumentation().instanceExists(objectName)) {

                	// The Collection end is generated from the device behind the Member's
                	// InstanceID.
                	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                	
                	CIMObjectPath opStatsCol = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                	// A copy of the Member path that keeps its keys and schema name, used as the
                	// Member reference.
                	CIMObjectPath opBlockStats = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), 
                		objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
                	
                    if(isObjectPath)
                    {
                    	iter.add(generateObjectPath(objectName, opStatsCol, opBlockStats));
                    }
                    else
                    {
                    	iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, opStatsCol, opBlockStats));		            	
                    }            	           	
                	
                }            	
            }

            //Only close the iterator if its not already been closed.
            if(null != iter && needToCloseIter)
            {
                // Skipped once iter has been handed to the delegated enumerate.
                iter.done();
            }
        }
        catch (WBEMException we)
        {
            if(null != iter)
            {
                // The exception is recorded on the iterator and the iterator closed before the
                // rethrow, including after delegation.
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Non-WBEM failures are reported as CIM_ERR_FAILED with the original as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }            
            throw we;
        }
    }
}
