/*
 * Presents external chassis/array-group records held in the embedded RMI object cache as CIM
 * instances of HITACHI_ImportedStorageExtentMaintenance. It serves enumeration and single-instance
 * lookups, and it raises creation, deletion and modification indications. enumerate hands each
 * cached record to a CallbackHandler, which adds a reference, object path or full instance to the
 * caller's iterator. generateInstance gets its key from generateObjectPath, which gets the
 * InstanceID from createInstanceID. processIndicationFilter sets the inherited listen flags and
 * registers this object with CacheUpdater for ECAG callbacks. The cacheItem* methods produce
 * indications only while isListening() is true.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ExternalChassisArrayGroup;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.EXDStatus;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ImportedStorageExtentMaintenanceInstrumentation
        extends BaseInstrumentation implements CacheUpdateNotifier {

	/**
	 * Streams cached records into the request iterator and drops those whose array group differs
	 * from the requested one. An arrayGroup of -1 turns that filter off. returnItem returns false
	 * only when the iterator was already closed on entry; skipped records and failures still
	 * return true.
	 */
	private class CallbackHandler<E extends ExternalChassisArrayGroup> extends IteratorCallbackIMPL<E> {
		private int arrayGroup = -1;
		
        protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath,
            ReferenceInfo refInfo,CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, int ag)
        {
        	super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
        	arrayGroup = ag;
        }
        
		@Override
		public boolean returnItem(E item)
		{
			boolean ret = true;
			if(!mIter.isClosed())
			{
				try
				{
					ExternalChassisArrayGroup ecag = (ExternalChassisArrayGroup) item;
					
					if((-1 != arrayGroup) && 
					   (ecag.getArrayGroup() != arrayGroup))
					{
						ret = true;
					}
					else if(null != mRefInfo)
					{
						mRefInfo.addReference(mIter, 
								generateObjectPath(mOP, ecag));
					}
					else if(mIsObjectPath)
					{
						mIter.add(generateObjectPath(mOP, ecag));
					}
					else
					{
						mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, ecag));
					}
				}
				catch(Throwable thrown)
				{
					WBEMException we =
						new WBEMException(WBEMException.CIM_ERR_FAILED,
							   thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			}
			else
			{
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * When this bit of the option flag is set, generateInstance reports CacheMode false. Example:
	 * flag 0x02000001 masked gives 0x02000000, which equals the mask, so CacheMode is false; flag
	 * 0x00000001 gives true.
	 */
	private static int CACHEMASK = 0x02000000;
	
    /**
     * Joins storage system name, chassis and array group with the ID separator. Example: name S,
     * chassis 3, array group 5 gives "S<sep>3<sep>5". getInstance relies on this layout when it
     * parses the ID back.
     */
    public static String createInstanceID(ExternalChassisArrayGroup ecag)
    	throws Exception
    {
    	StringBuilder ret = null;
    	
    	try
    	{
    		// Any failure here, including a missing mapping, is rethrown as CIM_ERR_FAILED.
    		ret = new StringBuilder(RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName());
    		ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
    		ret.append(ecag.getChassis());
    		ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
    		ret.append(ecag.getArrayGroup());
    	}
    	catch(Throwable th)
    	{
    		throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    	}

    	return (ret == null) ? null : ret.toString();
    }

    /**
     * Splits at the first separator only, so the result is the system name and the remainder.
     * Example: "S<sep>3<sep>5" gives ["S", "3<sep>5"]. A separator in the last position yields an
     * empty remainder, which passes. A null ID or one with no separator raises
     * CIM_ERR_INVALID_PARAMETER.
     */
    public static String [] parseInstanceID(String instanceID) throws WBEMException{
        String [] ret = null;
        if(null != instanceID){
            int idx = instanceID.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);
            if(-1 != idx){
                ret = new String[2];
                idx = instanceID.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);
                if(-1 != idx){
                    ret[0] = instanceID.substring(0,idx);
                    if(instanceID.length()>idx){
                        ret[1]= instanceID.substring(idx+1);
                    }
                }
            }
        }
        if(null == ret || null == ret[0] || null == ret[1]){
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
                    "Invalid instanceID value for ImportedStorageExtentMaintenance");
        }
        return ret;
    }
    
	/**
	 * Reports a newly cached record as a creation indication when listening is on. The path uses
	 * the server host and the implementation namespace, and the instance carries every property.
	 * Failures are logged and never propagate to the cache updater.
	 */
	@Override
    public <T extends Serializable> void cacheItemAdded(T pObj)
	{
		if(isListening())
		{
			try
			{
				CIMObjectPath op = new CIMObjectPath(
					null,
					JServerProperties.getServerHost(),
					null,
					ProviderLibs.getImplementationNamespace(),
					"HITACHI_ImportedStorageExtentMaintenance",
					null,
					"http://schemas.vendor.example/wbem/wsman/1/vsp");
                CIMInstance sourceInstance = generateInstance(op,true,true,null,pObj);
                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                mHandle.deliverEvent(indication,null);
			}
			catch(Throwable t)
			{
				mLogger.log(Level.SEVERE,"Caught exception trying to generate a " + 
						        "HITACHI_ImportedStorageExtentMaintenance" + 
					            " added indication instance",t);
			}
		}
	}

	/**
	 * Builds the deletion indication from the removed object as passed in, because it is no longer
	 * in the cache to look up.
	 */
	@Override
    public <T extends Serializable> void cacheItemDeleted(T pObj)
    {
		if(isListening())
		{
			try
			{
				CIMObjectPath op = new CIMObjectPath(
					null,
					JServerProperties.getServerHost(),
					null,
					ProviderLibs.getImplementationNamespace(),
					"HITACHI_ImportedStorageExtentMaintenance",
					null,
					"http://schemas.vendor.example/wbem/wsman/1/vsp");
				CIMInstance sourceInstance = generateInstance(op,true,true,null,pObj);
				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
				mHandle.deliverEvent(indication,null);
			}
			catch(Throwable t)
			{
				mLogger.log(Level.SEVERE,"Caught exception trying to generate a " + 
						        "HITACHI_ImportedStorageExtentMaintenance" + 
				                " deleted indication instance",t);
			}
		}
	}

	@Override
    public <T extends Serializable> void cacheItemModified(T pObj)
	{
		if(isListening())
		{
			try
			{
				CIMObjectPath op = new CIMObjectPath(null,JServerProperties.getServerHost(),null,
						ProviderLibs.getImplementationNamespace(),
						"HITACHI_ImportedStorageExtentMaintenance",
						null,"http://schemas.vendor.example/wbem/wsman/1/vsp");
		        // The object passed in supplies the previous state. The current state is read
		        // again from the cache by chassis and array group. The two instances form the
		        // modification indication.
		        CIMInstance prevInstance = generateInstance(op,false,true,null,
		        		                                     pObj);
		        ExternalChassisArrayGroup ecag = (ExternalChassisArrayGroup) pObj;
		        ExternalChassisArrayGroup newECAG = ExternalChassisArrayGroup.find(
		        		ecag.getChassis(),ecag.getArrayGroup(),
		        		RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject(), false);
                // If the record cannot be found again, only an error is logged and no indication
                // is sent.
                if(null != newECAG)
                {
					CIMInstance sourceInstance = generateInstance(op,true,true,null,
																  newECAG);
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstModificationInstance(sourceInstance,
							                                   prevInstance);
					mHandle.deliverEvent(indication,null);
                }
                else
                {
                	mLogger.severe("Unable to find an imported extent: " + ecag);
                }
			}
			catch(Throwable t)
			{
				mLogger.log(Level.SEVERE,"Caught exception trying to generate a " + 
						        "HITACHI_ImportedStorageExtentMaintenance" + 
					            " modified indication instance",t);
			}
		}
	}

    /**
     * An InstanceID in expectedValues narrows the walk to one chassis and array group. Without it
     * both stay -1, and the handler then applies no array-group filter.
     */
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
        boolean localOnly, boolean includeClassOrigin, String[] propertyList,
        String filterQueryLanguage, String filterQuery,
        boolean continueOnError, boolean isObjectPath,
        Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException
    {
		try
		{
			String expInstID = (null != expectedValues) ? 
				(String)expectedValues.get("InstanceID") : null;
			int chassis = -1;
			int ag = -1;
			
			if (expInstID != null)
			{
				Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
				chassis = rets[0];
				ag = rets[1];
			}
			
	        CallbackHandler<ExternalChassisArrayGroup> callback = new CallbackHandler<ExternalChassisArrayGroup>(
        		iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, ag);
        	
	        ExternalChassisArrayGroup.getExternalChassisArrayGroup(
    			   RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject(), 
    			   callback, isObjectPath, chassis, -1, ag);
		}
		catch (WBEMException we)
		{
			// The exception is recorded on the iterator and the iterator is closed before
			// rethrowing, so both the caller and the iterator's consumer see the same error.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(
				WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

    /**
     * Exactly one ExternalChassisArrayGroup is required. propList narrows the properties in the
     * returned instance. Any failure while building the instance becomes CIM_ERR_FAILED.
     */
    public CIMInstance generateInstance(CIMObjectPath objectPath,
        boolean localOnly, boolean includeClassOrigin, String[] propList,
        Object... objects) throws Exception
    {
        if (objects.length != 1)
            throw new java.lang.IllegalArgumentException(
                ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " +
                "HITACHI_ImportedStorageExtentMaintenance");

        ExternalChassisArrayGroup ecag = (ExternalChassisArrayGroup) objects[0];
        
        CIMInstance ret = null;
        
        try
        {
        	// Cache mode is on unless the CACHEMASK bit is set in the option flag
        	boolean cacheMode = ((ecag.getOptionFlag() & CACHEMASK) != CACHEMASK);
        	String pathMode = getPathMode(ecag);
    		// ExternalLUNStatus comes from the normal-path list of the EXDStatus record with the
    		// same external ID. A failed lookup ends in CIM_ERR_FAILED.
    		EXDStatus exdStatus = EXDStatus.find(ecag.getExtID());
    		ArrayList<String> lunStatus = exdStatus.getExtPathNormal();
    		String [] externalLunStatus = lunStatus.toArray(new String[lunStatus.size()]);
    		
        	CIMObjectPath op = generateObjectPath(objectPath,objects);
        	
        	// keys[0] is the InstanceID key, which is the only key that generateObjectPath
        	// creates.
        	CIMProperty [] keys = op.getKeys();
        	
        	CIMProperty<?> [] props =
        	{
        		keys[0],
        		new CIMProperty<Boolean>("CacheMode",
        								 CIMDataType.BOOLEAN_T, cacheMode, false),
        		new CIMProperty<String>("Characteristic2",
        				                CIMDataType.STRING_T, ecag.getDeviceID2(), false),
        		new CIMProperty<String>("PathMode",
        				                CIMDataType.STRING_T, pathMode, false),
        		new CIMProperty<String []>("ExternalLUNStatus", 
        				                   CIMDataType.STRING_ARRAY_T,externalLunStatus, false),
	            new CIMProperty<Integer[]>("IOTOV",
					                       CIMDataType.UINT32_ARRAY_T, ecag.getIOTimeOutsAsArray(),false),
	            new CIMProperty<Integer[]>("Qdepth",
                                           CIMDataType.UINT32_ARRAY_T, ecag.getQDepthsAsArray(),false),
        	};

        	ret = (new CIMInstance(op,props)).filterProperties(propList);
        		
        }
        catch(Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        return ret;
    }

    /**
     * Uses only the first object and ignores any others. Scheme, host, port, namespace and XML
     * schema name are copied from op, while the class name and the InstanceID key are replaced.
     */
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... objects)
        throws Exception
    {
        if ((null == objects) || (objects.length < 1))
            throw new java.lang.IllegalArgumentException(
                ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " +
                "HITACHI_ImportedStorageExtentMaintenance");

        ExternalChassisArrayGroup ecag = (ExternalChassisArrayGroup) objects[0];

        CIMObjectPath ret = null;
        
        try
        {
        	String instanceID = createInstanceID(ecag);

            CIMProperty<?>[] keys =
            {
                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
                                      instanceID, true)
            };

			ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op
                .getNamespace(), "HITACHI_ImportedStorageExtentMaintenance", keys,
                op.getXmlSchemaName());
        }
        catch(Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
            		th.toString(), null, th);
        }

        return ret;
    }

    /**
     * Parses the InstanceID key. getInstanceIDInts turns the text after the system name into
     * chassis and array group, and the record is then looked up in the cache.
     */
    public CIMInstance getInstance(CIMObjectPath op,
        boolean localOnly, boolean includeClassOrigin,
        String[] propertyList) throws WBEMException
    {
    	try
    	{
    		RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject();
    		String cvInstanceID = (null != op.getKey("InstanceID")) ?
    					(String)(op.getKey("InstanceID").getValue()) : null; 
            if(null != cvInstanceID){
                String [] ids= parseInstanceID (cvInstanceID);
                Integer chassis = null, arrayGroup = null;
                if(ids[1] != null){
                    Integer[] idx = ProviderLibs.getInstanceIDInts(ids[1]);
                    chassis= idx[0];
                    arrayGroup = idx[1];
                }
                
                ExternalChassisArrayGroup obj = ExternalChassisArrayGroup.find(chassis, arrayGroup, rmiObj , false);
                if(null != obj) {
	            	return generateInstance(op, localOnly, includeClassOrigin,
		                propertyList, obj);
	        	}
            }
            
        	// Reached when the key is absent or no cached record matches. Both cases give
        	// CIM_ERR_NOT_FOUND.
        	throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    	}
    	catch(WBEMException we)
    	{
    		throw we;
    	}
    	catch(Throwable th)
    	{
    		throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    	}
    }

    /**
     * Maps the numeric mode: 0 is Multi, 1 to 3 are Single and 4 is APLB. Any other value logs a
     * warning and returns null, which leaves PathMode without a value.
     */
    private String getPathMode(ExternalChassisArrayGroup ecag)
    {
		String pathMode = null;
		
		switch (ecag.getPathMode())
		{
    		case 0:
    			pathMode = "Multi";
    			break;
    		case 1:
    		case 2:
    		case 3:
    			pathMode = "Single";
    			break;
    		case 4:
    			pathMode = "APLB";
    			break;
    		default:
    			mLogger.warning("Unknown path mode: " + ecag.getPathMode());
    			break;
		}
		
		return pathMode;
    }
    
	public void processIndicationFilter(String query,boolean startListening) 
	{
		boolean oldListenState = isListening();
		
		// Queries are compared case-insensitively against three fixed strings. Any other query
		// changes no flag but still runs the registration check below.
		if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_ImportedStorageExtentMaintenance".
				 equalsIgnoreCase(query))
		{
			if (startListening)
			{
				this.setListen4InstAdd(true);
			}
			else
			{
				this.setListen4InstAdd(false);
			}
		}
		else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_ImportedStorageExtentMaintenance".
				 equalsIgnoreCase(query))
		{
			if (startListening)
			{
				this.setListen4InstDel(true);
			}
			else
			{
				this.setListen4InstDel(false);
			}
		}
		else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_ImportedStorageExtentMaintenance".
				 equalsIgnoreCase(query))
		{
			if (startListening)
			{
				this.setListen4InstMod(true);
			}
			else
			{
				this.setListen4InstMod(false);
			}
		}

		// Registration happens only when listening turns on and unregistration only when it turns
		// off. Repeated or partial subscriptions therefore never register this object twice, and
		// dropping one kind of indication keeps the callback while another kind is still wanted.
		if (!oldListenState && isListening())
		{
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.ECAG,this,null);
		}
		else if (oldListenState && !isListening())
		{
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.ECAG,this,null);
		}
	}
}
