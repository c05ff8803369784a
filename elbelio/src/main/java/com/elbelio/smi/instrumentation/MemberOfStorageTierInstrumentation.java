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
 * MemberOfStorageTierInstrumentation - the instrumentation that handles the associations 
 * from HITACHI_StorageTier (Collection) to HITACHI_StorageVolume (Member).
 */
public final class MemberOfStorageTierInstrumentation extends BaseAssocInstrumentation {

	/**
	 * The tier is the Collection end and the storage volume is the Member end. The
	 * association-matching code depends on these names.
	 */
	protected MemberOfStorageTierInstrumentation() {
		super( "HITACHI_MemberOfStorageTier", 
				"HITACHI_StorageTier",
				"Collection",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageTierInstrumentation"),
				"HITACHI_StorageVolume",
				"Member",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
	}

	/**
	 * Fill the iterator with the objects associated with objectName
	 * @param iter
	 * @param assocName
	 * @param objectName
	 * @param resultClass
	 * @param role
	 * @param resultRole
	 * @param includeClassOrigin
	 * @param propertyList
	 * @throws WBEMException
	 */
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role,
								String resultRole, boolean includeClassOrigin, String[] propertyList, 
								String filterQueryLanguage, String filterQuery, boolean continueOnError, 
								boolean isObjectPath, boolean shouldTestInst) throws WBEMException {
		try {
			//if the assoctorName is null, and the objectName's class name is of Collection or Member, we ignore it.
			if (null != assocName && "HITACHI_MemberOfStorageTier".equalsIgnoreCase(assocName.getObjectName())) {
				
				//checks to see if the object being passed in and the role are associated to the assoc name.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
						(null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
						(null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
					//The collection is being passed in, so we have to find the members of that collection.	
					if (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName)) {
						//Find the managed device of the storage tier
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
					
						String instanceID = null != objectName.getKey("InstanceID") ? (String)objectName.getKey("InstanceID").getValue() : null;	
						// A null result means the InstanceID does not decode to a storage tier,
						// and nothing is emitted. Otherwise index 0 is the pool ID and index 1 is
						// the tier index. For example, {3, 1} means pool 3, tier 1.
						short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);
						if(null != instanceIDVals) {
							//We have the instance of the storage tier, now we get its storage volumes.
							getStorageVolumesFromThinPool(device.getRMIObject(), iter, objectName, false, includeClassOrigin, propertyList, 
									isObjectPath, instanceIDVals[0], instanceIDVals[1], -1, true);
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
						(null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
						(null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())) &&
						(!shouldTestInst || getReference2Instrumentation().instanceExists(objectName))) {
					// A storage volume path identifies its array through the SystemName key, while
					// a tier path uses InstanceID.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					//objectName is a StorageVolume.  Does this StorageVolume belong to any tiers?
					String strDevID = null != objectName.getKey("DeviceID") ? (String)objectName.getKey("DeviceID").getValue() : null;
					//TODO:  Is there a way to filter on the ThinPool's Device Number that the LDEV is within?
					DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
					// If the device number is unknown, this is only logged and the result set is
					// empty. It is not treated as an error.
					if (dn != null) {
						CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
						// Only AOU pools with the volume's thin pool ID are fetched.
						ThinPool.getThinPools(device.getRMIObject(), callback, dn.getThinPoolID(), -1, ThinPool.ThinPoolType.AOU, true);
						ThinPool tp = null;
						LinkedList<ThinPool> tps = callback.getReturnValue();
						callback = null;
						
						// poll() removes each pool as it is read, and the loop ends once the list
						// is empty.
						while (null != (tp = tps.poll())){
							// Only pools that contain the volume's device number are searched for
							// a tier built from that LDEV.
							if (tp != null && tp.checkIfDNContainsPool(dn)) {
								TierInfo tierInfos[] = tp.getTierInfo();
								for (TierInfo tierInfo : tierInfos) {
									//Does the Tier of this DP Pool contain the LDEV the user wants?					
									if (tierInfo.createdFromLDev(strDevID)) {
										// In an associators call the result is the storage tier at
										// the other end, not the association itself.
										if (isObjectPath) {
											//Generate an object path for the storage tier
											iter.add(getReference1Instrumentation().generateObjectPath(assocName, tierInfo));
										} else {
											//Generate a class instance for the storage tier
											iter.add(getReference1Instrumentation().generateInstance(assocName, false, includeClassOrigin, propertyList, tierInfo));
										}
									}
								}
							}
						}
					} else {
						mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);
					}
				}
			}
			//If we just throw an exception back up then I cannot guarantee that this will be the ending call
			if (null != iter) iter.done();
		} catch (WBEMException we) {
			// The error is set on the iterator and the iterator is closed before the rethrow, so a
			// consumer reading from it sees the failure instead of waiting for more results.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			//Also, if an exception occurs then the iterator has not been closed, it should be closed.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		short poolID = -1;
		long ldevNum = -1;
		short tierNum = -1;
		
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings(); 
		
		try {
			for(RMIObjectMapping device : devices) {
				//Is there a way to filter on the ThinPool's Device Number that the LDEV is within?
				CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
				// Every AOU pool of every managed device is walked.
				ThinPool.getThinPools(device.getRMIObject(), callback, (short)-1l, -1, ThinPool.ThinPoolType.AOU, true);
				ThinPool thinPool = null;
				LinkedList<ThinPool> thinPools = callback.getReturnValue();
				callback = null;
				
				while(null != (thinPool = thinPools.poll())) {
					// A tier index of -1 and an LDEV of -1 mean every tier and every LDEV in the
					// pool each yield one association.
					getStorageVolumesFromThinPool(device.getRMIObject(), iter, op, localOnly, includeClassOrigin, propertyList, 
							isObjectPath, thinPool.getPoolID(), (short)-1l, -1, false);
				}
			}
		} catch(WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			//Also, if an exception occurs then the iterator has not been closed, it should be closed.
			if (null != iter) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				iter.setException(we);
				iter.close();
				throw we;
			}
		} finally {
			// The iterator is marked done on every exit unless an earlier step already did so.
			if (iter != null && !iter.isDone()) iter.done();
		}
	}

	public CIMInstance getInstance(CIMObjectPath opObjectName, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try {
			//Generate the CIMObjectPath key list from the passed in opStorageVolume
			String pnStorageVolume = getReference2PropertyName();
			CIMObjectPath opStorageVolume = opObjectName.getKey(pnStorageVolume)!=null?(CIMObjectPath)opObjectName.getKey(pnStorageVolume).getValue():null;
			
			//Find the managed device from the storage volume
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume, "SystemName");
			
			//Retrieve the HITACHI_StorageVolume instance using the passed in object path.
			CIMInstance instStorageVolume = null;
			// A failed lookup of the volume is swallowed on purpose, and the call ends in
			// CIM_ERR_NOT_FOUND below.
			try {
				instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, false, true, null);
			} catch (WBEMException we) {
			}

			if (null != instStorageVolume) {
				//Generate the CIMObjectPath key list from the passed in opStorageTier
				String pnStorageTier = getReference1PropertyName();
				CIMObjectPath opStorageTier = opObjectName.getKey(pnStorageTier)!=null?(CIMObjectPath)opObjectName.getKey(pnStorageTier).getValue():null;
				
				//Retrieve the HITACHI_StorageTier instance using the passed in opStorageTier object path.
				CIMInstance instStorageTier = null;
				// The same applies to the tier: a tier that cannot be resolved leads to
				// CIM_ERR_NOT_FOUND.
				try {
					instStorageTier = getReference1Instrumentation().getInstance(opStorageTier, false, true, null);
				} catch (WBEMException we) {
				}
				
				if (null != instStorageTier) {
					//Decode the pool ID and the tier index from the storage tier's InstanceID
					String instanceID = (String)instStorageTier.getPropertyValue("InstanceID");	
					short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);
				
					String ldev = (String)instStorageVolume.getPropertyValue("DeviceID");
					if (null != instanceIDVals) {
						short poolID = instanceIDVals[0];
						short tier = instanceIDVals[1];
						//Given the pass in instanceID, does this actually match the StorageVolume?
						ThinPool thinPool = ThinPool.find(device.getRMIObject(), poolID, true);
						if (null != thinPool) {
							TierInfo[] tierInfo = thinPool.getTierInfo();
							if (null != tierInfo) {
								// The length check keeps the decoded tier index inside the array.
								// The association exists only when that tier was created from this
								// LDEV.
								if (tierInfo.length > tier && tierInfo[tier].createdFromLDev(ldev)) {
									// The association is built from the paths of the resolved
									// instances, not from the references the caller passed in.
									return generateInstance(opObjectName, localOnly, includeClassOrigin, propertyList, instStorageTier.getObjectPath(), instStorageVolume.getObjectPath());
								}
							}
						}
					}
				}
			}
		} catch (WBEMException we) {
			// A WBEMException is passed on unchanged so its CIM status code is kept.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		
		// Every failed lookup or check above ends here, so a missing association is always
		// reported as CIM_ERR_NOT_FOUND.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}
	
	private void getStorageVolumesFromThinPool(RMIObjectCache objCache, CustomCloseableIterator<?> iter,
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, boolean isObjectPath, 
			short tPoolID, short tierNum, long ldevNum, boolean isAssocCall) throws Exception {
		//Filter on the ThinPool's ID:
		ThinPool tp = ThinPool.find(objCache, tPoolID, true);
		if (tp != null) {
			TierInfo tierInfos[] = tp.getTierInfo();
			// A pool with no tier info has no members, so the caller gets no results for it rather
			// than an error.
			if (null == tierInfos || 0 == tierInfos.length) {
				return;
			}
			//If the tierNum != -1, then this must be the instanceID that we are looking for. 
			//We will go ahead and see if the instanceID is within the range of indexes for the tier info.
			//If it is out of range, no possible instance for this so stop processing.
			if (-1 != tierNum) {
				// A tier index at or past the pool's tier count cannot name any tier, so nothing
				// is emitted. For example, a pool with 2 tiers accepts indexes 0 and 1, and index
				// 2 returns here.
				if (tierNum >= tierInfos.length) {
					return;
				}
				// This narrows the array to the one requested tier, so the loop below visits only
				// it. For example, a tier index of 1 keeps only tierInfos[1].
				TierInfo tmpTierInfo = tierInfos[tierNum];
				tierInfos = new TierInfo[1];
				tierInfos[0] = tmpTierInfo;
			}

			//For each tierInfo, check to see whether the LDEV is within this tierInfo
			for (TierInfo tierInfo : tierInfos) {
				//Does the Tier of this DP Pool contain the LDEV the user wants?					
				if (-1 == ldevNum || tierInfo.createdFromLDev(Long.valueOf(ldevNum))) {
					//Generate an object path for the Tier
					CIMObjectPath opStorageTier = getReference1Instrumentation().generateObjectPath(op, tierInfo);
					
					//Generate all the Volumes from the tier
					Long[] ldevs = -1 == ldevNum ? tierInfo.getLDevs() : new Long[] {ldevNum};
					
					for (Long ldev : ldevs) {
						// The device is looked up again from the tier's serial number, not taken
						// from objCache, so each volume is tied to the array that owns the tier.
						DeviceNumber dn = DeviceNumber.find(Long.toString(ldev), RMIObjectMapping.getRMIObjectMapping(tierInfo.getSerialNumber()).getRMIObject());
						//Generate an object path for the StorageVolume
						CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(op, dn);
						
						//Now check to see if this is an "object path" call, or a class instance call.
						if (isObjectPath) {
							CIMObjectPath retOP;
							// A references or enumerate call emits the association joining tier
							// and volume. An associators call emits only the volume, because the
							// volume is the far end of the association.
							if (!isAssocCall) {
								//We need to generate the path for an HITACHI_MemberOfStorageTier instance
								retOP = generateObjectPath(op, opStorageTier, opStorageVolume);
							} else {
								retOP = opStorageVolume;
							}
							if (retOP != null) {
								iter.add(retOP);
							}
						} else {
							CIMInstance ret;
							if (!isAssocCall) {
								ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageTier, opStorageVolume);
							} else {
								// In the associators case, the volume instance is generated
								// directly from the device number.
								ret = getReference2Instrumentation().generateInstance(op, localOnly, includeClassOrigin, propertyList, dn);
							}
							// Null results are skipped, so they never reach the iterator.
							if (ret != null) {
								iter.add(ret);	
							}
						}
					}
				}
			}
		} else {
			mLogger.info("Could not find a thin pool with ID: " + tPoolID);
		}
	}
	
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, 
								boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, 
								boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			//if the assoctorName is null, and the objectName's class name is of Collection or Member, we ignore it.
			if (null != assocName && "HITACHI_MemberOfStorageTier".equalsIgnoreCase(assocName.getObjectName())) {
				
				//checks to see if the object being passed in and the role are associated to the assoc name.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
					(null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
					//The collection is being passed in, so we have to find the members of that collection.
					if (getReference1Instrumentation().instanceExists(objectName)) {
						// The storage tier's InstanceID identifies the managed device.
						RMIObjectMapping map = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						String instanceID = null != objectName.getKey("InstanceID") ? (String)objectName.getKey("InstanceID").getValue() : null;
						short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);
						if(null != instanceIDVals) {
							//We have the instance of the storage tier, now we get its storage volumes.
							getStorageVolumesFromThinPool(map.getRMIObject(), iter, objectName, false, includeClassOrigin, propertyList, 
									isObjectPath, instanceIDVals[0], instanceIDVals[1], -1, false);
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
						(null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
						getReference2Instrumentation().instanceExists(objectName)) {
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					//objectName is a StorageVolume.  Does this StorageVolume belong to any tiers?
					String strDevID = null != objectName.getKey("DeviceID") ? (String)objectName.getKey("DeviceID").getValue() : null;
					//TODO:  Is there a way to filter on the ThinPool's Device Number that the LDEV is within?
					DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
					if (dn != null) {
						CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
						ThinPool.getThinPools(device.getRMIObject(), callback, dn.getThinPoolID(), -1, ThinPool.ThinPoolType.AOU, true);
						ThinPool tp = null;
						LinkedList<ThinPool> tps = callback.getReturnValue();
						callback = null;
						
						while (null != (tp = tps.poll())){
							if (tp != null && tp.checkIfDNContainsPool(dn)) {
								TierInfo tierInfos[] = tp.getTierInfo();
								for (TierInfo tierInfo : tierInfos) {
									//Does the Tier of this DP Pool contain the LDEV the user wants?					
									if (tierInfo.createdFromLDev(strDevID)) {
										// Both endpoint paths are built first, so that each
										// matching tier yields one association path or one
										// association instance.
										CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName, dn);
										CIMObjectPath opStorageTier = getReference1Instrumentation().generateObjectPath(objectName, tierInfo);
										if (isObjectPath) {
											iter.add(generateObjectPath(assocName, opStorageTier, opStorageVolume));
										} else {
											iter.add(generateInstance(assocName, false, includeClassOrigin, propertyList, opStorageTier, opStorageVolume));
										}
									}
								}
							}
						}
					} else {
						mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);
					}
				}
			}
			//If we just throw an exception back up then I cannot guarantee that this will be the ending call
			if (null != iter) iter.done();
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			//Also, if an exception occurs then the iterator has not been closed, it should be closed.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			// Only this method logs an unexpected failure before wrapping it.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
