package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Manages Instances for HITACHI_MemberOfStatisticsCollectionStorageSystem
 */
public class MemberOfStatisticsCollectionStorageSystemInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * Constructor
	 */
	protected MemberOfStatisticsCollectionStorageSystemInstrumentation()
	{
		// The Collection side is passed first and the Member side second. The methods below pair
		// getReference1* with role "Collection" and getReference2* with role "Member", so swapping
		// the two groups would invert every role check.
		super("HITACHI_MemberOfStatisticsCollectionStorageSystem",
		    "HITACHI_StatisticsCollection",
		    "Collection",
		    BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StatisticsCollectionInstrumentation"),
		    "HITACHI_BlockStatisticalDataStorageSystem",
		    "Member",
		    BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticalDataStorageSystemInstrumentation"));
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
        // A null assocName, another association name, or an objectName of neither end class adds
        // nothing. The iterator is still finished by done() after the try. A null objectName
        // throws inside the try and is reported as CIM_ERR_FAILED.
        try
        {
            //Verify role and resultRole
            if(null != assocName && "HITACHI_MemberOfStatisticsCollectionStorageSystem".equalsIgnoreCase(assocName.getObjectName()))
            {
            	// A null role or resultRole means no constraint, and all name comparisons ignore
            	// case. resultClass is never checked. This branch starts from the Collection and
            	// returns the Member.
            	if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
        			(null == role || role.equalsIgnoreCase("Collection")) &&
        			(null == resultRole || resultRole.equalsIgnoreCase("Member")))
                {
        			// A Collection that does not exist gives an empty result, not an error.
        			if(getReference1Instrumentation().instanceExists(objectName))
        			{
            	    	// The device is found through the InstanceID key of the source path, and
            	    	// the result is built from that same device's cached object. So one
            	    	// Collection yields exactly one Member here.
            	    	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
        		    	RMIObjectCache rmiObj = device.getRMIObject();
                        if(isObjectPath)
                        {
                            iter.add(getReference2Instrumentation().generateObjectPath(objectName, rmiObj));
                        }
                        else
                        {
                            // Full instances are always built with localOnly false, whatever the
                            // caller's setting.
                            iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, rmiObj));
                        }
        			}
                }
                else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
            		(null == role || role.equalsIgnoreCase("Member")) &&
            		(null == resultRole || resultRole.equalsIgnoreCase("Collection")) &&
            		getReference2Instrumentation().instanceExists(objectName))
                {
                	// Here instanceExists is part of the branch condition, so a missing Member
                	// also falls through to an empty result.
                	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
        	    	RMIObjectCache rmiObj = device.getRMIObject();
        			
                    if(isObjectPath)
                    {
                        iter.add(getReference1Instrumentation().generateObjectPath(objectName, rmiObj));
                    }
                    else
                    {
                        iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, rmiObj));
                    }
                }
            }        	
        }
        catch (WBEMException we)
        {
            // The iterator carries the exception and is closed before the rethrow, so a consumer
            // reading it sees the failure instead of a short result.
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Any other Throwable, including runtime exceptions, is wrapped as CIM_ERR_FAILED with
            // the original kept as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        //Only close the iterator if its not already been closed.
        if(null != iter)
        {
            // Reached only on normal completion, because both catch blocks rethrow.
            iter.done();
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
    		// One association instance is produced per managed device, linking that device's
    		// Collection and Member paths. With no devices nothing is added and the finally block
    		// still finishes the iterator. expectedValues, refInfo and the filter query are not
    		// applied.
    		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
    		
    		for(RMIObjectMapping device : devices)
    		{
    	    	RMIObjectCache rmiObj = device.getRMIObject();
    			
    			// Both ends are generated from the same cached device object, which is what pairs
    			// them in one association instance.
    			CIMObjectPath scOP = getReference1Instrumentation().generateObjectPath(op, rmiObj);
    			CIMObjectPath bsdssOP = getReference2Instrumentation().generateObjectPath(op, rmiObj);
    			
				if(isObjectPath)
                {
                    iter.add(generateObjectPath(op, scOP, bsdssOP));
                }
                else
                {
                	iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, scOP, bsdssOP));
                }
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
	    finally
		{
            // After a catch has closed the iterator, isClosed() keeps done() from being called on
            // it a second time. On success this is where the iterator is finished.
            if(null != iter && !iter.isClosed())
            {
            	iter.done();
            }
		}   	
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
        // Roles are compared against the configured property names rather than literals. Either
        // end is accepted, a null role matches both, and the end must exist.
        try
        {
            //Verify role
            if(null != assocName && "HITACHI_MemberOfStatisticsCollectionStorageSystem".equalsIgnoreCase(assocName.getObjectName()) &&
        		( (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
        				(null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
        				getReference1Instrumentation().instanceExists(objectName))
        				||
        				(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
            				(null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
        				getReference2Instrumentation().instanceExists(objectName))
        		))
            {
            	// Whichever end was passed, both references are regenerated from the device behind
            	// its InstanceID. Either end therefore yields the same single association.
            	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
    	    	RMIObjectCache rmiObj = device.getRMIObject();

            	CIMObjectPath scOP = getReference1Instrumentation().generateObjectPath(objectName, rmiObj);
    			CIMObjectPath bsdssOP = getReference2Instrumentation().generateObjectPath(objectName, rmiObj);
            	
            	if(isObjectPath)
                {
            		iter.add(generateObjectPath(objectName, scOP, bsdssOP));
                }
                else
                {
                	iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, scOP, bsdssOP));
                }            	           	
            }

            //Only close the iterator if its not already been closed.
            if(null != iter)
            {
                // Because this is inside the try, it is skipped after a failure, and the catch
                // closes the iterator instead.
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
}
