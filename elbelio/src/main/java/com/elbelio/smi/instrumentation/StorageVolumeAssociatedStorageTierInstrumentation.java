package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.TierInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Associates HITACHI_StorageTier instances with HITACHI_StorageVolume instances through the tier
 * data of AOU thin pools.
 */
public final class StorageVolumeAssociatedStorageTierInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * Creates the instrumentation
	 */
	protected StorageVolumeAssociatedStorageTierInstrumentation()
	{
		// Reference1 is the tier side (GroupComponent) and Reference2 the volume side
		// (PartComponent). All getReference1/2 calls below rely on this order.
		super("HITACHI_StorageVolumeAssociatedStorageTier",							// Association Name
				"HITACHI_StorageTier",												// Reference1 Class
				"GroupComponent",													// Reference1 Property
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageTierInstrumentation"),		// Reference1 Instrumentation
				"HITACHI_StorageVolume",											// Reference2 Class
				"PartComponent",													// Reference2 Property
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));	// Reference2 Instrumentation
	}
	
	/**
	 * Returns the objects associated with the source object.
	 * @param _iter The iterator response to the client. 
	 * @param _assocName The Association CIMObjectPath to get the values.
	 * @param _objectName The source CIMObject's instance name.
	 * @param _resultClass Valid Name of Result Class.
	 * @param _role Valid property name. It should be the name of a Reference property.
	 * @param _resultRole Valid property name. It should be the name of a Reference property.
	 * @param _includeClassOrigin Included if true.
	 * @param _propertyNames - An array of valid top level properties for matching objects. Include all properties if empty. 
	 * @param _filterQueryLanguage Not used.
	 * @param _filterQuery Not used.
	 * @param _continueOnError Not used.
	 * @param _resultIsObjectPath Object paths are returned if true, instances otherwise.
	 * @param _shouldTestInstance Checks that the source instance exists if true.
	 *
	 */
	public void assocEnumerate(CustomCloseableIterator<?> _iter, CIMObjectPath _assocName,
			CIMObjectPath _objectName, String _resultClass, String _role,
			String _resultRole, boolean _includeClassOrigin,
			String[] _propertyNames, String _filterQueryLanguage,
			String _filterQuery, boolean _continueOnError, boolean _resultIsObjectPath, boolean _shouldTestInstance) throws WBEMException
	{
		try
		{
			if((null != _assocName) && 
					"HITACHI_StorageVolumeAssociatedStorageTier".equalsIgnoreCase(_assocName.getObjectName()))
			{	
				// Reference1 is the tier (GroupComponent). A null role or resultRole matches any;
				// otherwise role must name the source side and resultRole the opposite side.
				if(_objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
						((null == _role) || (_role.equalsIgnoreCase(getReference1PropertyName()))) && 
						((null == _resultRole) || (_resultRole.equalsIgnoreCase(getReference2PropertyName()))))
				{
					// When _shouldTestInstance is false the source is not checked for existence.
					if(!_shouldTestInstance || getReference1Instrumentation().instanceExists(_objectName))
					{
	// (opStorageTier->-HITACHI_StorageVolumeAssociatedStorageTier)
						
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(_objectName,"InstanceID");
						
						String instanceID = null != _objectName.getKey("InstanceID")?(String)_objectName.getKey("InstanceID").getValue():null;
						
						// A null result adds nothing, but the iterator is still marked done below,
						// so the client gets an empty result.
						short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);
						
						if(null != instanceIDVals)
						{
							// isAssocCall is true, so the volumes are returned rather than
							// association objects. Index 0 of the parsed InstanceID is the pool ID
							// and index 1 is the tier number.
							getStorageVolumesFromThinPool(device.getRMIObject(), _iter, _objectName, false, _includeClassOrigin, _propertyNames, _resultIsObjectPath, instanceIDVals[0], instanceIDVals[1], true);
						}
					}
				}
				else if(_objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
						((null == _role) || (_role.equalsIgnoreCase(getReference2PropertyName()))) && 
						((null == _resultRole) || (_resultRole.equalsIgnoreCase(getReference1PropertyName()))))
				{
					if(!_shouldTestInstance || getReference2Instrumentation().instanceExists(_objectName))
					{
	// (opStorageVolume->-HITACHI_StorageVolumeAssociatedStorageTier)
						
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(_objectName,"SystemName");
						// A missing DeviceID key gives null. When no DeviceNumber is found, this
						// is logged and the result stays empty.
						String strDevID = null != _objectName.getKey("DeviceID")?(String)_objectName.getKey("DeviceID").getValue():null;
						DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
						
						if(dn != null)
						{
							// Find the thin pool we want to get the tier info from
							CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
							// Only AOU pools whose ID matches the volume's thin pool ID are
							// fetched.
							ThinPool.getThinPools(device.getRMIObject(), callback, dn.getThinPoolID(), -1L, ThinPool.ThinPoolType.AOU, true);
							LinkedList<ThinPool> tps = callback.getReturnValue();
							callback = null;
							ThinPool tp = null;
							// poll drains the list, so each pool is visited once.
							while( null != (tp = tps.poll()))
							{
								// Only pools that contain this device number are used.
								if(tp != null && tp.checkIfDNContainsPool(dn))
								{
									TierInfo[] tierInfos = tp.getTierInfo();
									
									for(TierInfo tierInfo : tierInfos)
									{
										// Only tiers created from this volume's LDEV are returned.
										if(tierInfo.createdFromLDev(strDevID))
										{
											if(_resultIsObjectPath)
											{
												_iter.add(getReference1Instrumentation().generateObjectPath(_assocName, tierInfo));
											}
											else
											{
												_iter.add(getReference1Instrumentation().generateInstance(_assocName, false, _includeClassOrigin, _propertyNames, tierInfo));
											}
										}
									}
								}
							}
						}
						else
						{
							mLogger.info("Could not find a DeviceNumber with ID: "+strDevID);
						}
					}
				}
			}
			
			// The iterator is marked done even when the association name or class does not match,
			// which gives an empty result.
			if(null != _iter)
			{
				_iter.done();
			}
		}
		catch(WBEMException we)
		{
			// On failure the iterator carries the exception and is closed, and the caller also
			// receives it.
			if(null != _iter)
			{
				_iter.setException(we);
				_iter.close();
			}
			
			throw we;
		} 
		catch (Throwable th)
		{
			// Non-WBEM throwables are wrapped as CIM_ERR_FAILED with the original as cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
						
			if(null != _iter)
			{
				_iter.setException(we);
				_iter.close();
			}
			
			throw we;
		}
	}
	
	/**
	 * Enumerates all paths of applicable objects.
	 * @param _iter The iterator response to the client. 
	 * @param _op The item in which to get related items from.
	 * @param _localOnly Local properties only if true.
	 * @param _includeClassOrigin Included if true.
	 * @param _propertyList The properties to include.
	 * @throws WBEMException
	 */
	public void enumerate(CustomCloseableIterator<?> _iter, CIMObjectPath _op, boolean _localOnly,boolean _includeClassOrigin, String[] _propertyList,
			String filterQueryLanguage, String filterQuery,	boolean _continueOnError,
			boolean _resultIsObjectPath,Hashtable<String,Object> expectedValues,ReferenceInfo refInfo) throws WBEMException 
	{
		short poolID = -1;
		long ldevNum = -1L;
		short tierNum = -1;

		// Get all possible thin pools and get the thin pool volumes from them
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try	
		{
			for(RMIObjectMapping device : devices)
			{
				CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
				// A pool ID of -1 is passed here, where assocEnumerate passes the device number's
				// pool ID. Every AOU pool of each device is visited.
				ThinPool.getThinPools(device.getRMIObject(), callback, (short)-1, -1L, ThinPool.ThinPoolType.AOU, true);
				LinkedList<ThinPool> thinPools = callback.getReturnValue();
				for(ThinPool thinPool : thinPools)
				{
					// The thin pool ID is needed to find the tiers and their LDEVs
					getStorageVolumesFromThinPool(device.getRMIObject(), _iter, _op, _localOnly, _includeClassOrigin, _propertyList, _resultIsObjectPath, thinPool.getPoolID(), (short)-1, false);
				}
			}
		}
		catch(WBEMException we)
		{
			if(null != _iter)
			{
				_iter.setException(we);
				_iter.close();
			}
		
			throw we;
		} 
		catch (Throwable th)
		{
			// Without an iterator the error is dropped
			if(null != _iter)
			{
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
				_iter.setException(we);
				_iter.close();
			
				throw we;
			}
		}		
		finally
		{
			CommonClassAsList<ThinPool> callback = null;
			
			// Runs on success and failure alike. The isDone check keeps done from being called a
			// second time.
			if(null != _iter && !_iter.isDone())
			{
				_iter.done();
			}
		}
	}

	/**
	 * Returns an instance specified by the instance name.
	 * @param _opObjectName The instance name of the association instance.
	 * @param _propertyList The properties to include.
	 * @return An instance of HITACHI_StorageVolumeAssociatedStorageTier.
	 * @throws WBEMException on failure.
	 */
	public CIMInstance getInstance(CIMObjectPath _opObjectName, boolean _localOnly,
			boolean _includeClassOrigin, String[] _propertyList) throws WBEMException
	{

		try
		{
			String pnStorageVolume = getReference2PropertyName();
			// The key holds a CIMObjectPath reference. A missing key gives null and ends in
			// CIM_ERR_NOT_FOUND.
			CIMObjectPath opStorageVolume = (null != _opObjectName.getKey(pnStorageVolume))?(CIMObjectPath)_opObjectName.getKey(pnStorageVolume).getValue():null;
			
			if(null != opStorageVolume)
			{
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume, "SystemName");
				
				CIMInstance instStorageVolume = null;
				
				try
				{
					// A lookup error is swallowed, so a missing volume ends in CIM_ERR_NOT_FOUND
					// rather than CIM_ERR_FAILED.
					instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, false, true, null);
				}
				catch(WBEMException we)
				{
					// Treated as not found below
				}
				
				if(null != instStorageVolume)
				{
					String pnStorageTier = getReference1PropertyName();
					CIMObjectPath opStorageTier = (null != _opObjectName.getKey(pnStorageTier))?(CIMObjectPath)_opObjectName.getKey(pnStorageTier).getValue():null;
					
					CIMInstance instStorageTier= null;
					
					try
					{
						// As above, a missing or unreadable tier ends in CIM_ERR_NOT_FOUND.
						instStorageTier = getReference1Instrumentation().getInstance(opStorageTier, false, true, null);
					}
					catch(WBEMException we)
					{
						// Treated as not found below
					}
					
					if(null != instStorageTier)
					{
						// Pool ID and tier number come from the tier's InstanceID property, not
						// from the path's key bindings.
						String instanceID = (String)instStorageTier.getPropertyValue("InstanceID");
						
						short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);
						
						String ldev = (String)instStorageVolume.getPropertyValue("DeviceID");
						
						// We still need to check if the tier is valid, although it exists
						if(null != instanceIDVals)
						{
							short poolID = instanceIDVals[0];
							short tier = instanceIDVals[1];
							
							// The pool is looked up on the device named by the volume's
							// SystemName.
							ThinPool thinPool = ThinPool.find(device.getRMIObject(), poolID, true);
							
							if(null != thinPool)
							{
								TierInfo[] tierInfo = thinPool.getTierInfo();
								
								// Bounds check before indexing by tier number. The association
								// exists only if that tier of the pool was created from this
								// volume's LDEV, so an existing tier and an existing volume are
								// not enough.
								if((null != tierInfo && (tierInfo.length > tier)) && (tierInfo[tier].createdFromLDev(ldev)))
								{
									return generateInstance(_opObjectName, _localOnly, _includeClassOrigin, _propertyList, instStorageTier.getObjectPath(), instStorageVolume.getObjectPath());
								}
							}
						}
					}
				}
			}
			
		}
		catch(WBEMException we)
		{
			// Rethrown unchanged so the specific CIM error code reaches the client.
			throw we;
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
		}

		// Reached by every path that does not return, including missing reference keys.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,_opObjectName.toString());
	}
	
	/**
	 * Handles the interaction with the RMIObjectCache to get the storage volumes
	 * @param objCache The cache of the device.
	 * @param _iter The iterator response to the client. 
	 * @param op The item in which to get related items from.
	 * @param tPoolID The thin pool ID.
	 * @param tierNum The AOU tier number, -1 for all tiers.
	 * @param isAssocCall Returns the storage volumes instead of the associations if true.
	 * @throws Exception
	 */
	private void getStorageVolumesFromThinPool(RMIObjectCache objCache, CustomCloseableIterator<?> _iter, CIMObjectPath op, boolean _localOnly,boolean _includeClassOrigin, String[] _propertyList, boolean isObjectPath, short tPoolID, short tierNum, boolean isAssocCall) throws Exception 
	{
		//** Get the thin pool **//
		ThinPool tp = ThinPool.find(objCache , tPoolID, true);
		
		// A pool that exists but is not tiered also takes the else branch and logs the same "could
		// not find" message.
		if(tp != null && isThinPoolTiered(tp))
		{
			TierInfo[] tierInfos = tp.getTierInfo();
			
			// A tiered pool with no tier data yields nothing and logs nothing.
			if((null == tierInfos) || (0 == tierInfos.length))
			{
				return;
			}
			
			// -1 means all tiers. Otherwise the array is narrowed to that one tier. With 3 tiers,
			// tierNum 2 keeps only tierInfos[2], and tierNum 3 returns with nothing added.
			if(-1 != tierNum)
			{
				if(tierNum >= tierInfos.length)
				{
					return;
				}
				
				TierInfo tmpTierInfo = tierInfos[tierNum];
				tierInfos = new TierInfo[1];
				tierInfos[0] = tmpTierInfo;
			}
	
			for(TierInfo tierInfo : tierInfos)
			{
				// Get the tier op
				CIMObjectPath opStorageTier = getReference1Instrumentation().generateObjectPath(op, tierInfo);
	
				Long[] ldevs = tierInfo.getLDevs();
				
				for(Long ldev : ldevs)
				{
					// Now get the DN for the volume so that we can get a device number
					DeviceNumber dn = DeviceNumber.find(ldev.toString(), objCache);
					// Only LDEVs that are AOU pool volumes produce results.
					if(dn != null && dn.isAOUPoolVol())
					{
			// opStorageTier == HITACHI_StorageTier
						CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(op, dn);
	
			// (opStorageTier->-HITACHI_StorageVolumeAssociatedStorageTier)->opStorageVolume
			// ^^^^^^^^^^^^^^^^
						if(isObjectPath)
						{
							CIMObjectPath retOP;
							// With isAssocCall true the volume path itself is the result, for
							// associators. With false the association path is built, for
							// references and enumerate.
							if(!isAssocCall)
							{
								retOP = generateObjectPath(op,opStorageTier,opStorageVolume);
							}
							else
							{
								retOP = opStorageVolume;
							}
							// Null results from the generators are skipped rather than added.
							if(retOP != null)
							{
								_iter.add(retOP);
							}
						}
			// (opStorageTier->-HITACHI_StorageVolumeAssociatedStorageTier)->opStorageVolume
			//  ^^^^^^^^^^^^
						else
						{
							CIMInstance ret;
							if(!isAssocCall)
							{
								ret = generateInstance(op,_localOnly, _includeClassOrigin, _propertyList, opStorageTier,opStorageVolume);
							} 
							else
							{
								ret = getReference2Instrumentation().generateInstance(op, _localOnly, _includeClassOrigin, _propertyList, dn);
							}
							// Null instances are skipped rather than added.
							if(ret != null)
							{
								_iter.add(ret);
							}
						}
					}
				}
			}
		}
		else
		{
			// No thin pool matches the incoming thin pool ID, tell the user and continue
			mLogger.info("Could not find a thin pool with ID: "+tPoolID);
		}
	}
	
	private boolean isThinPoolTiered(ThinPool tp)
	{
		boolean ret = false;
	
		short tierCtrlInf = tp.getTierControlInfo();
		// Bit 0x80 of the tier control info marks the pool as tiered.
		if ( (0x80 & tierCtrlInf) == 128 )
		{
			ret = true;
		}
		else if ( (0x40 & tierCtrlInf) == 128 )
		{
			ret = true;
		}
		else if ( (0x20 & tierCtrlInf) == 128 )
		{
			ret = true;
		}
		
		return ret;
	}

	/**
	 * Returns the association objects that refer to the source object.
	 * @param _iter The iterator response to the client. 
	 * @param _assocName The Association CIMObjectPath.
	 * @param _op The source CIMObject's instance name.
	 * @param _role Valid property name. It should be the name of a Reference property.
	 * @param _includeClassOrigin Included if true.
	 * @param _propertyList The properties to include.
	 * @param _qlang Not used.
	 * @param _query Not used.
	 * @param _continueOnError Not used.
	 * @param _resultsAreObjectPaths Object paths are returned if true, instances otherwise.
	 * @throws WBEMException
	 */
	public void refEnumerate(CustomCloseableIterator<?> _iter, CIMObjectPath _assocName,
			CIMObjectPath _op, String _role,
			boolean _includeClassOrigin,String[] _propertyList,
			String _qlang, String _query, boolean _continueOnError, boolean _resultsAreObjectPaths) throws WBEMException 
	{
		try
		{
			if((null != _assocName) && 
					"HITACHI_StorageVolumeAssociatedStorageTier".equalsIgnoreCase(_assocName.getObjectName()))
			{	
				if(_op.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
						((null == _role) || (_role.equalsIgnoreCase(getReference1PropertyName()))))
				{
					// Unlike assocEnumerate, the source instance is always checked for existence
					// here.
					if(getReference1Instrumentation().instanceExists(_op))
					{
	// (opStorageTier->-HITACHI_StorageVolumeAssociatedStorageTier)
						
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(_op,"InstanceID");
						
						String instanceID = (null != _op.getKey("InstanceID"))?(String)_op.getKey("InstanceID").getValue():null;
						
						short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);
		
						if(null != instanceIDVals)
						{
							// isAssocCall is false here, so association objects are returned for
							// the tier's pool and tier number.
							getStorageVolumesFromThinPool(device.getRMIObject(), _iter, _op, false, _includeClassOrigin, _propertyList, _resultsAreObjectPaths, instanceIDVals[0], instanceIDVals[1], false);
						}
					}
				}
				else if(_op.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
						((null == _role) || (_role.equalsIgnoreCase(getReference2PropertyName()))))
				{
					if(getReference2Instrumentation().instanceExists(_op))
					{
						RMIObjectMapping mapping = ProviderLibs.getManagedDeviceFromObjectPath(_op,"SystemName");
						RMIObjectCache rmiObj = mapping.getRMIObject();	
						// Gets the thin pool from the device number
						String strDevID = (null != _op.getKey("DeviceID"))?(String)_op.getKey("DeviceID").getValue():null;
						DeviceNumber dn = DeviceNumber.find(strDevID, rmiObj);
						
						if(dn != null)
						{
							// Each tier whose pool ID equals the volume's thin pool ID and that was
							// created from the volume's LDEV yields one association.
							short dnPoolID = dn.getThinPoolID();
					
							CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
							ThinPool.getThinPools(mapping.getRMIObject(), callback, dn.getThinPoolID(), -1L, ThinPool.ThinPoolType.AOU, true);
							LinkedList<ThinPool> tps = callback.getReturnValue();
							callback = null;
							ThinPool tp = null;
							while( null != (tp = tps.poll()))
							{
								TierInfo[] tierInfos = tp.getTierInfo();
								
								// Loop through all of the TierInfo looking for the matching ones
								for(TierInfo tierInfo : tierInfos)
								{	
									// If the TierInfo pool ID matches the thin pool ID of the device number and the tier was created from this LDEV, this is a return value
									if((tierInfo.getPoolID() == dnPoolID) && tierInfo.createdFromLDev(strDevID))
									{
										//opStorageVolume = HITACHI_StorageVolume
										//opStorageTier = HITACHI_StorageTier
										// Generate a CIMObjectPath
										CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(_op,dn);
										CIMObjectPath opStorageTier = getReference1Instrumentation().generateObjectPath(_op, tierInfo);
									// opStorageVolume -> HITACHI_StorageVolumeAssociatedStorageTier->opStorageTier

										if(_resultsAreObjectPaths)
										{
											// Paths are built on the association name passed in by
											// the client.
											_iter.add(generateObjectPath(_assocName,opStorageTier,opStorageVolume));
										}
										else
										{
											_iter.add(generateInstance(_assocName, false, _includeClassOrigin, _propertyList, opStorageTier,opStorageVolume));
										}
									}
								}
							}
						}
						else
						{
							mLogger.info("Could not find a DeviceNumber with ID: "+strDevID);
						}
					}
				}
			}
			
			if(null != _iter)
			{
				_iter.done();
			}
		}
		catch(WBEMException we)
		{
			if(null != _iter)
			{
				_iter.setException(we);
				_iter.close();
			}
			
			throw we;
		} 
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
			
			// Unexpected throwables are logged at SEVERE before being wrapped and passed on.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(),th);
			
			if(null != _iter)
			{
				_iter.setException(we);
				_iter.close();
			}
			
			throw we;
		}

	}
	
}
