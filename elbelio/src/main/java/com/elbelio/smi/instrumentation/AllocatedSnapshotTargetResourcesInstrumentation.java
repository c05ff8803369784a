/*
 * Publishes one snapshot-target resource collection per managed storage device. Its InstanceID key
 * is the storage system name, a separator and SnapshotTarget. generateObjectPath builds that key,
 * generateInstance wraps it with fixed descriptive properties, and getInstance accepts a path only
 * when its InstanceID matches the id built for the device it names. enumerate walks the devices
 * selected by the request and emits paths, instances or references.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class AllocatedSnapshotTargetResourcesInstrumentation extends BaseInstrumentation {

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter,CIMObjectPath op,boolean localOnly,
			boolean includeClassOrigin,String[] propertyList,
			String filterQueryLanguage,String filterQuery,boolean continueOnError,
			boolean isObjectPath,
			Hashtable<String,Object> expectedValues,ReferenceInfo refInfo) throws WBEMException {
			            
		// Get the managed devices so that we can get the SMISMappingCont from the RMIObjCache
	    List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID",
	                expectedValues, new String[]{"SystemName", "InstanceID"});
	        try
	        {
	        	for (RMIObjectMapping device: devices) 
	    		{
	        		   // Reference resolution and instance requests both need the full instance;
	        		   // plain path requests build only the path.
	        		   if ( null != refInfo || !isObjectPath )
	 	        		{
	        			   CIMInstance theInst = generateInstance(op, localOnly, includeClassOrigin, propertyList,
	        					   device.getRMIObject());
	        		       // With refInfo present, the generated path is registered with refInfo
	        		       // for the reference being resolved and nothing is added to the iterator
	        		       // directly.
	        		       if ( null != refInfo )
	 	        			   refInfo.addReference(iter, theInst.getObjectPath()); 
		        			else
	        				   iter.add(theInst); 
	        		    }
 	        		else   			  
	    				iter.add(generateObjectPath(op, device.getRMIObject()));	   		
	    		}   			
	        }
	        catch (WBEMException we)
	        {
	        	// The failure is recorded on the iterator and the iterator is closed before
	        	// rethrowing; other throwables are first wrapped as CIM_ERR_FAILED.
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
	    		// done runs on every exit, including after a catch block has closed the iterator.
	    		iter.done();
	    	}

	      
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.Object[])
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o)
			throws Exception {
			        // The path is generated first so its single InstanceID key can be reused as
			        // the instance's first property.
			        CIMObjectPath retOP = generateObjectPath(op, o);
			        CIMProperty<?>[] keys = retOP.getKeys();
			        // Removing the eight-character class prefix leaves
			        // AllocatedSnapshotTargetResources for ElementName, Caption and Description.
			        String caption = ("HITACHI_AllocatedSnapshotTargetResources").substring(
			        		("HITACHI_").length());

			        // ElementType and the target-volume discriminator are constants, so
			        // collections from different devices differ only in InstanceID.
			        CIMProperty<?>[] props = new CIMProperty[] {
			                keys[0],
			                new CIMProperty("ElementType",
			                			CIMDataType.UINT16_T,
			                			ProviderConstants.UINT16_TWO,
			                			false),
			                new CIMProperty<String[]>("CollectionDiscriminator",
			                		CIMDataType.STRING_ARRAY_T,
			                		new String[]{"SNIA: Target Volume"},
			                		false),
			                new CIMProperty<String>("ElementName",
			                		CIMDataType.STRING_T,
			                		caption,
			                		false),
			                new CIMProperty<String>("Caption",
			                		CIMDataType.STRING_T,
			                		caption,
			                		false),
			                new CIMProperty<String>("Description",
			                		CIMDataType.STRING_T,
			                		caption,
			                		false)
			                };

			        // The property list trims the result only after every property is built.
			        return new CIMInstance(retOP, props).filterProperties(propList);
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath, java.lang.Object[])
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception {
				        ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class}, o, "HITACHI_AllocatedSnapshotTargetResources");
				        RMIObjectCache rmiObj = (RMIObjectCache)o[0];
				        // The id here comes from the device's mapping container, while getInstance
				        // builds it from the device mapping, so both must report the same storage
				        // system name for a generated path to be accepted.
				        String instID = getInstanceID(rmiObj.getSMISMappingContainer());
				        CIMProperty<?>[] keys = {new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true)};

				        // Scheme, host, port, namespace and schema name are copied from the
				        // request path; only the class name and the key are new.
				        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				                ("HITACHI_AllocatedSnapshotTargetResources"),
				                keys, op.getXmlSchemaName());		
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		
		// Get the managed device so that we can get the SMISMappingCont from the RMIObjCache
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		
        // The device lookup is outside the try, so its exceptions are not wrapped as
        // CIM_ERR_FAILED.
        try
        {
        	String instID = (null != op.getKey("InstanceID")
        							? (String)op.getKey("InstanceID").getValue() : null);
        	// A path without an InstanceID key cannot match any device.
        	if ( null == instID )
            	throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        	
        	String thisInstID = getInstanceID(device);
         	// The comparison ignores case, so SnapshotTarget and snapshottarget are treated as
         	// equal.
         	if ( !thisInstID.equalsIgnoreCase(instID) )
            	throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
          		
			return generateInstance(
                         op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());	            	
        	                        
         }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
	}
	
	/**
	 * Gets the identifier for an object.
	 *
	 * This identifier is intended to be used to identify the object using this instrumentation.
	 *
	 * @return the instance id
	 *
	 * @throws Exception when it fails
	 */
	private String getInstanceID(RMIObjectMapping device) throws Exception
	{	
        // For example, storage system name SYS1 gives SYS1, then
        // ProviderConstants.ID_SEPERATOR_AS_CHAR, then SnapshotTarget.
        StringBuilder instID = new StringBuilder(device.getStorageSystemName());
        instID.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
        instID.append("SnapshotTarget");
        return instID.toString();
    }

}
