/*
 * Publishes one snapshot-source resource collection per managed storage device, keeping no state
 * beyond the device itself. Its InstanceID key is the device's storage system name, a separator
 * and SnapshotSource. generateObjectPath builds that key, generateInstance adds fixed descriptive
 * properties around it, and getInstance accepts a path only when its InstanceID matches the one
 * built for its device. enumerate walks the devices selected by the request and emits paths,
 * instances or references.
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

public class AllocatedSnapshotSourceResourcesInstrumentation extends
		BaseInstrumentation {

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter,CIMObjectPath op,
			boolean localOnly,boolean includeClassOrigin,String[] propertyList,
			String filterQueryLanguage,String filterQuery,boolean continueOnError,
			boolean isObjectPath,Hashtable<String,Object> expectedValues,ReferenceInfo refInfo) throws WBEMException 
	{
		// Get the managed devices so that we can get the SMISMappingCont from the RMIObjCache.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID",
                expectedValues, new String[]{"InstanceID", "SystemName"});
        try
        {
        	for (RMIObjectMapping device : devices) 
        	{
        		// Reference resolution and instance requests both need the full instance; plain
        		// path requests skip it and build only the path.
        		if ( null != refInfo || !isObjectPath )
        		{
        			CIMInstance theInst = generateInstance(op, localOnly, includeClassOrigin, propertyList, 
                			device.getRMIObject()); 	        			
    				// With refInfo present, the instance's path is handed to refInfo for the
    				// reference being resolved instead of being added to the iterator.
    				if ( null != refInfo )
    					refInfo.addReference(iter, theInst.getObjectPath());
        			else
        				iter.add(theInst); 
            	}
            	else
           			iter.add(generateObjectPath(
           					op, device.getRMIObject()));
            }
        }
        catch (WBEMException we)
        {
        	// The exception is stored on the iterator and the iterator is closed before
        	// rethrowing; non-WBEM throwables are first wrapped as CIM_ERR_FAILED.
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
			throws Exception 
	{
        // The path is built first so its single InstanceID key can become the instance's first
        // property.
        CIMObjectPath retOP = generateObjectPath(op, o);
        CIMProperty<?>[] keys = retOP.getKeys();
        // Strips the eight-character class prefix, so ElementName, Caption and Description all
        // read AllocatedSnapshotSourceResources.
        String caption = ("HITACHI_AllocatedSnapshotSourceResources").substring(
        		("HITACHI_").length());

        // ElementType and the source-volume discriminator are constants, so every device's
        // collection differs only in its InstanceID.
        CIMProperty<?>[] props = new CIMProperty[] {
                keys[0],
                new CIMProperty("ElementType",
                			CIMDataType.UINT16_T,
                			ProviderConstants.UINT16_TWO,
                			false),
                new CIMProperty<String[]>("CollectionDiscriminator",
                		CIMDataType.STRING_ARRAY_T,
                		new String[]{"SNIA: Source Volume"},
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

        // The property list is applied only after all properties are built.
        return new CIMInstance(retOP, props).filterProperties(propList);
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath, java.lang.Object[])
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception {
        // The device's RMIObjectCache must be passed as the var-arg; the class name is given to
        // validateVARArgs for its check.
        ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class}, o, "HITACHI_AllocatedSnapshotSourceResources");
        RMIObjectCache rmiObj = (RMIObjectCache)o[0];
        String instID = getInstanceID(rmiObj);
        CIMProperty<?>[] keys = {new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true)};

        // Scheme, host, port, namespace and schema name are copied from the request path, so only
        // the class name and the key are new.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                ("HITACHI_AllocatedSnapshotSourceResources"),
                keys, op.getXmlSchemaName());		
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException
	{
		// Get the managed device so that we can get the SMISMappingCont from the RMIObjCache
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		
        // The device lookup sits before the try, so whatever it throws is not wrapped as
        // CIM_ERR_FAILED.
        try
        {
        	String instID = (null != op.getKey("InstanceID")
        							? (String)op.getKey("InstanceID").getValue() : null);
        	// A path without an InstanceID key cannot match any device.
        	if ( null == instID )
            	throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        	
        	String thisInstID = getInstanceID(device.getRMIObject());
        	// The match is case-insensitive: with the right system name, a key ending in
        	// snapshotsource still matches.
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
	 * @param rmiObj the cached device object
	 *
	 * @return the instance id
	 *
	 * @throws Exception when it fails
	 */
	private String getInstanceID(RMIObjectCache rmiObj) throws Exception {
        // For example, storage system name SYS1 gives SYS1, then
        // ProviderConstants.ID_SEPERATOR_AS_CHAR, then SnapshotSource.
        StringBuilder instID = new StringBuilder(rmiObj.getSMISMappingContainer().getStorageSystemName());
        instID.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
        instID.append("SnapshotSource");
        return instID.toString();
    }
}
