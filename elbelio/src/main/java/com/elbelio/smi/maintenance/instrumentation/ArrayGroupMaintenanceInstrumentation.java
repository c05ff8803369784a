/*
 * Serves HITACHI_ArrayGroupMaintenance instances, each built from one ChassisArrayGroup, whose
 * single key is an InstanceID joining the chassis number, array group number and storage system
 * name. enumerate streams matching groups into the caller's iterator through CallbackHandler.
 * getInstance parses an InstanceID, checks that it round-trips through createInstanceID, and then
 * looks the group up. Both paths end in generateObjectPath and generateInstance. As a
 * CacheUpdateNotifier, it registers for VDEV cache callbacks while any indication filter is
 * active, and it turns item added, deleted and modified events into HITACHI indications delivered
 * through mHandle.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PGInfo;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.PGNumber;
import com.elbelio.smi.maintenance.common.ResourceGroupInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class ArrayGroupMaintenanceInstrumentation extends BaseInstrumentation implements
        CacheUpdateNotifier {

    /**
     * Called once per ChassisArrayGroup found during enumerate. Each item becomes a reference, an
     * object path or a full instance, depending on the arguments passed to the constructor.
     */
    private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E>
    {
        protected CallbackHandler(CustomCloseableIterator<?> iter,
                boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
                boolean localOnly, boolean includeClassOrigin,
                String[] propertyList)
        {
            super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
        }

        @Override
        public boolean returnItem(E item) {
            boolean ret = true;

            // Once the iterator is closed, returnItem returns false for every later item.
            if( !mIter.isClosed() )
            {
                try
                {
                    ChassisArrayGroup cag = item;
                    if( null!=cag )
                    {
                        // refInfo takes precedence, so isObjectPath is only consulted when no
                        // ReferenceInfo was given.
                        if( null!=mRefInfo )
                        {
                        	mRefInfo.addReference(mIter, generateObjectPath(mOP, item));
                        }
                        else if( mIsObjectPath )
                        {
                        	mIter.add(generateObjectPath(mOP, cag));
                        }
                        else
                        {
                        	mIter.add(generateInstance(mOP, mLocalOnly,
                                    mIncludeClassOrigin, mPropertyList, cag));
                        }
                    }
                }
                catch( Throwable thrown )
                {
                    // A failure is stored on the iterator as CIM_ERR_FAILED and the iterator is
                    // closed. This call still returns true, and the next call sees the closed
                    // iterator and returns false.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown
                            .toString(), null, thrown);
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
     * -1 for chassis or array group is treated as invalid. For example, chassis 1 and array group
     * 5 give "HITACHI_ArrayGroupMaintenance.1.5.HITACHI_StorageSystem." followed by the mapping's
     * storage system name.
     */
    public static String createInstanceID(RMIObjectMapping rmiobj, int chassis, 
    		int arrayGroup) throws Exception
    {
    	if( null == rmiobj || -1 == chassis || -1 == arrayGroup )
    			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "invalid parameter passed to ArrayGroupMaintenanceInstrumentation.createInstanceID");
    	
    	return "HITACHI_ArrayGroupMaintenance."+chassis+"."+arrayGroup+"."+"HITACHI_StorageSystem"+"."+rmiobj.getStorageSystemName();
    }

    /**
     * Returns {chassis, arrayGroup} taken from the second and third dot-separated tokens. A null
     * ID, a wrong token count, a non-numeric value or a -1 all raise CIM_ERR_INVALID_PARAMETER.
     */
    public static int[] parseInstanceID( String instanceID ) throws WBEMException
    {
        int ret[] = null;
        if( null != instanceID)
        {
            StringTokenizer tokenizer = new StringTokenizer(instanceID, ".");
            int tokCount = tokenizer.countTokens();

            // Exactly six tokens are required, so only IDs whose storage system name contains
            // exactly one dot are accepted.
            if ( 6 == tokCount )
            {
                tokenizer.nextToken();
                try
                {
                    ret = new int[2];
                    ret[0] = Integer.parseInt(tokenizer.nextToken());
                    ret[1] = Integer.parseInt(tokenizer.nextToken());
                    if( -1 == ret[0] || -1 == ret[1] )
                            ret = null;
                } catch (NumberFormatException nfe) {
                    ret = null;
                }

            }
        }
        if( null == ret)
        	throw new WBEMException(
				WBEMException.CIM_ERR_INVALID_PARAMETER,
				"Invalid instanceID value for " + "HITACHI_ArrayGroupMaintenance" + ": " + instanceID);

        return ret;
    }


	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// Nothing is generated unless an indication filter has switched listening on. Errors are
		// logged and never reach the cache updater.
		if( isListening() )
		{
			try {
				CIMObjectPath op = new CIMObjectPath(null,
						JServerProperties.getServerHost(), null, ProviderLibs
								.getImplementationNamespace(),
						"HITACHI_ArrayGroupMaintenance", null,
						"http://schemas.elbelio.com/wbem/wsman/1/vsp");

				// The object itself is rendered as SourceInstance of an InstCreation indication,
				// in the implementation namespace on the server host.
				CIMInstance sourceInstance = generateInstance(op, true, true,
						null, pObj);
				
				IndicationHelper helper = new IndicationHelper(mHandle);
				
				CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
				
				mHandle.deliverEvent(indication, null);
			} catch (Throwable t) {
				mLogger
						.log(
								Level.SEVERE,
								"Caught exception trying to generate a "
										+ "HITACHI_ArrayGroupMaintenance"
										+ " added indication instance", t);
			}
		}
		
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if( isListening() )
		{
			try {
				CIMObjectPath op = new CIMObjectPath(null,
						JServerProperties.getServerHost(), null, ProviderLibs
								.getImplementationNamespace(),
						"HITACHI_ArrayGroupMaintenance", null,
						"http://schemas.elbelio.com/wbem/wsman/1/vsp");

				// The deleted object is rendered as it was handed in, since it can no longer be
				// looked up.
				CIMInstance sourceInstance = generateInstance(op, true, true,
						null, pObj);
				
				IndicationHelper helper = new IndicationHelper(mHandle);
				
				CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
				
				mHandle.deliverEvent(indication, null);
			} catch (Throwable t) {
				mLogger
						.log(
								Level.SEVERE,
								"Caught exception trying to generate a "
										+ "HITACHI_ArrayGroupMaintenance"
										+ " deleted indication instance", t);
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if( isListening() )
		{
			try {
				CIMObjectPath op = new CIMObjectPath(null,
						JServerProperties.getServerHost(), null, ProviderLibs
								.getImplementationNamespace(),
						"HITACHI_ArrayGroupMaintenance", null,
						"http://schemas.elbelio.com/wbem/wsman/1/vsp");

				// The object handed in supplies the previous state.
				CIMInstance prevInstance = generateInstance(op, false, true,
						null, pObj);
				
				ChassisArrayGroup cag = (ChassisArrayGroup) pObj;
				
				// The current state is fetched again by chassis array ID from the RMI cache mapped
				// to the item's serial number.
				ChassisArrayGroup newInst = 
	                ChassisArrayGroup.find(RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber()).getRMIObject(), 
	                    cag.getChassisArrayID(), 
	                    null, 
	                    null, false );
	                
				// If the group can no longer be found, only a log entry is written and no
				// modification indication is sent.
				if( newInst != null )
				{

					
					CIMInstance sourceInstance = generateInstance(op, true, true,
							null, newInst);
					
					IndicationHelper helper = new IndicationHelper(mHandle);
					
					CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
					
					mHandle.deliverEvent(indication, null);
				}
				else
				{
					mLogger.severe("Unable to find a VDEV that with Device ID: "+cag.getChassisArrayID());
				}
			} catch (Throwable t) {
				mLogger
						.log(
								Level.SEVERE,
								"Caught exception trying to generate a "
										+ "HITACHI_ArrayGroupMaintenance"
										+ " modified indication instance", t);
			}
		}
	}

	@Override
    public void enumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        try
        {
        	// -1 leaves a criterion unrestricted. vdev and ag are never changed here, so only fb4
        	// and pg can narrow the search.
        	int fb4 = -1;
        	int pg = -1;
        	int vdev = -1;
        	int ag = -1;
        	
            //Get the parameters that we need.
            if( null!=expectedValues )
            {
                // The casts assume Integer values, as the association's search-properties methods
                // put there.
                Integer fbInt = (Integer) expectedValues.get("fb4");
                Integer pgInt = (Integer) expectedValues.get("pg");

                // pg is only applied when fb4 is present. An fb4 without a pg restricts on fb4
                // alone, and a missing fb4 enumerates every group even if pg is set.
                if( null != fbInt )
                {
                	fb4 = fbInt.intValue();
                	if( null != pgInt )
                    {
                		pg = pgInt.intValue();
                    }
                }
                else
                {
                    mLogger.severe("Unable to get FB4 from expectedValues, " +
                    		"defaulting to all: "+expectedValues.toString());
                }
            }

            CallbackHandler<ChassisArrayGroup> callback = 
            	new CallbackHandler<ChassisArrayGroup>(
            			iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
            
            // Groups come from the embedded RMI mapping, and each match is handed to
            // callback.returnItem.
            ChassisArrayGroup.getChassisArrayGroup(RMIObjectMapping
					.getEmbeddedRMIObjectMapping().getRMIObject(), callback,
					isObjectPath,  
					fb4, pg, vdev, ag );
            
            return;
        }
        catch( WBEMException we )
        {
            // The error is recorded on the iterator before it is closed and rethrown, so a
            // consumer reading the iterator also sees the failure.
            if( null!=iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch( Throwable th )
        {
            WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th );
            if( null!=iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, Object... o)
			throws Exception {
		// The first vararg must be a ChassisArrayGroup; generateObjectPath validates this before
		// the cast on the next line.
		CIMObjectPath op = generateObjectPath(p, o);
        ChassisArrayGroup cag = (ChassisArrayGroup) o[0];
        CIMInstance ret = null;
        
        UnsignedInteger64 rsgID = null;
		String rsgName = null;

        try
        {
        	// The cache is chosen by the group's serial number, not the embedded mapping that
        	// enumerate and getInstance use.
        	RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber()).getRMIObject();
        	PGNumber pgNumber = PGNumber.find(rmiObj, cag);

            // These three nulls stay in place when no PGNumber is found, so the RAIDConcatenation
            // properties are then null.
            String raidConcatenation[] = new String[3];
            
            if( null != pgNumber )
            {
            	raidConcatenation = pgNumber.getRAIDConcatenation();
            }
            
            // ResourceGroupID and ResourceGroupName stay null when either the PGInfo or its
            // ResourceGroupInfo is missing; only the latter case is logged.
            PGInfo pgInfo = PGInfo.find(rmiObj, cag.getFb4(), cag.getPg());
            if( pgInfo != null )
            {
            	ResourceGroupInfo rsg = ResourceGroupInfo.find(pgInfo);
	            if( rsg != null )
	            {
	            	// The group id passes through BigInteger into the unsigned 64-bit CIM type.
	            	rsgID = new UnsignedInteger64(BigInteger.valueOf(rsg.getId()));
	            	rsgName = rsg.getNickName();
	            }
	            else
	            {
	            	mLogger.warning("Unable to find ResourceGroupInfo matching:"+pgInfo);
	            }
            }

            //Create the object path to create the instance off of in order to make sure it is in sync.
            // as well as get the instance ID.
            CIMObjectPath opRet = generateObjectPath(p, o);

            // generateObjectPath builds exactly one key, so keys[0] is the InstanceID property.
            CIMProperty<?>[] keys = opRet.getKeys();

            
            CIMProperty<?>[] props = {
                    keys[0], 
                    new CIMProperty<String>("RAIDConcatenation0", CIMDataType.STRING_T, raidConcatenation[0], false),
                    new CIMProperty<String>("RAIDConcatenation1", CIMDataType.STRING_T, raidConcatenation[1], false),
                    new CIMProperty<String>("RAIDConcatenation2", CIMDataType.STRING_T, raidConcatenation[2], false),
                    new CIMProperty<UnsignedInteger64>("ResourceGroupID", CIMDataType.UINT64_T, rsgID, false),
                    new CIMProperty<String>("ResourceGroupName", CIMDataType.STRING_T, rsgName, false)
                    
            };

            ret = new CIMInstance(op, props);
        }
        catch( Throwable th )
        {
            // Every failure, including a missing cache mapping, surfaces as CIM_ERR_FAILED.
            throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
        }
        
        return ret;
	}

	@SuppressWarnings("unchecked")
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception {
		
		 // Exactly one ChassisArrayGroup argument is expected.
		 ProviderLibs.validateVARArgs( new Class[] {ChassisArrayGroup.class},
	                o, "HITACHI_ArrayGroupMaintenance" );
		 
	     ChassisArrayGroup cag = (ChassisArrayGroup) o[0];
	     CIMObjectPath ret = null;
	        
	     try
	     {
	            // The mapping is chosen by serial number; createInstanceID rejects a null mapping
	            // or a -1 chassis or array group.
	            String instanceID = createInstanceID(RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber()), cag.getChassis(), cag.getArrayGroup() );
	            CIMProperty<?>[] keys = { new CIMProperty<String>(
	                    "InstanceID", CIMDataType.STRING_T, instanceID, true) };
	
	            // Scheme, host, port, namespace and XML schema name are copied from the incoming
	            // path. Only the class name and the InstanceID key are replaced.
	            ret = new CIMObjectPath(op.getScheme(), op.getHost(), op
	                    .getPort(), op.getNamespace(),
	                    "HITACHI_ArrayGroupMaintenance", (CIMProperty[]) keys,  op
	                    .getXmlSchemaName());
	     }
	     catch( Throwable th )
	     {
	         throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
	     }
	        
	     return ret;
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		try
        {
			//Get the parameters that we need.
	            String cvInstanceID = null!=op.getKey("InstanceID") ?
	                    (String) op.getKey("InstanceID").getValue() : null;

	            if( null != cvInstanceID )
	            {
                    ChassisArrayGroup cag = null;
                    try {
                    		int cagValues[] = parseInstanceID(cvInstanceID);
                    		// Rebuilding the ID and comparing it rejects any non-canonical form or
                    		// a different storage system name. For example,
                    		// "HITACHI_ArrayGroupMaintenance.01.5..." parses to {1,5}, but it
                    		// regenerates with "1.5" and so does not match.
                    		String generateInstanceID = ArrayGroupMaintenanceInstrumentation.createInstanceID(RMIObjectMapping.getEmbeddedRMIObjectMapping(),
                    				cagValues[0], 
                    				cagValues[1]);
                    		if( cvInstanceID.equals(generateInstanceID) )
                    		{
		                        cag =
		                        	ChassisArrayGroup.find(RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject(), 
		                                    null,
		                                    cagValues[0], 
		                                    cagValues[1], false);

                    		}
                    } catch ( Exception e) {
                    	// Any parse or lookup error is treated as not found, not as a failure.
                    	cag = null;
                    }
                    if ( null != cag )
                    {
                    	return generateInstance(op, localOnly, includeClassOrigin, propertyList, cag);
                    }
	            }

	        	// This is reached for a missing key, a mismatched ID or a group that was not
	        	// found.
	        	throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	    }
	    catch( WBEMException we )
	    {
	        // WBEMExceptions are rethrown unchanged so CIM_ERR_NOT_FOUND keeps its code instead of
	        // being wrapped as CIM_ERR_FAILED.
	        throw we;
	    }
	    catch( Throwable th )
	    {
	        throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
	    }
	}

	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		boolean oldListenState = isListening(); 
		// Queries are matched case-insensitively against three fixed strings. Any other query
		// leaves every flag unchanged.
		if( "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_ArrayGroupMaintenance".equalsIgnoreCase(query) )
		{
			if( startListening )
				setListen4InstAdd(true);
			else
				setListen4InstAdd(false);
		}
		else if( "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_ArrayGroupMaintenance".equalsIgnoreCase(query) )
		{
			if( startListening )
				setListen4InstDel(true);
			else
				setListen4InstDel(false);
		}
		else if( "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_ArrayGroupMaintenance".equalsIgnoreCase(query) )
		{
			if( startListening )
				setListen4InstMod(true);
			else
				setListen4InstMod(false);
		}

		// Listening state is compared before and after, so the VDEV callback is registered only
		// when the state turns on and unregistered only when it turns off, not once per filter.
		if( !oldListenState && isListening() )
		{
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.VDEV, this, null);
		}
		else if( oldListenState && !isListening() )
		{
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.VDEV, this, 
					null);
		}
	}

}
