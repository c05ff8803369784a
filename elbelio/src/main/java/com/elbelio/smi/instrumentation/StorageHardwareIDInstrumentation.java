/*
 * Serves CIM storage hardware ID instances, one per host WWN, for each managed storage device, by
 * combining WWNs taken from port and host group data with WWNs recorded as unassigned. Unassigned
 * WWNs are held in static state: one set in embedded mode, otherwise a set per device serial
 * number. Each change rewrites the whole set or map to a serialized file in the data directory,
 * and the constructor loads it back. Enumeration and getInstance both work on an InstanceID built
 * from the storage system name and the WWN. As a cache listener for port and host group items, the
 * class turns added, deleted and modified items into creation and deletion indications, and
 * processIndicationFilter registers or unregisters that listener when listening starts or stops.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Instrumentation class for CIM_StorageHardwareID.
 */
public class StorageHardwareIDInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {

	/**
	 * This constant defines the 'Constant Property Value' for IDType for WWNs
	 */
	public final static UnsignedInteger16 CPV_IDTYPE = ProviderConstants.UINT16_TWO;

	/**
	 * Keyed by device serial number and used outside embedded mode; persisted as a whole to
	 * UNASSIGNED_HARDWARE_IDS_MAP_SER. Inner sets are plain HashSets created on first add for a
	 * serial number.
	 */
	private static Map<String, Set<String>> unasignedStorageHardwareIDMap = new Hashtable<String, Set<String>>();	//all unassigned hardware IDs known by the module
	/**
	 * Used in embedded mode only and persisted to UNASSIGNED_HARDWARE_IDS_SER.
	 * getUnassignedStorageHardwareIDs hands out this same object, so callers see and share its
	 * live contents.
	 */
	private static HashSet<String> unassignedStorageHardwareIDList = new HashSet<String>();	//all unassigned hardware IDs known by the module
	/**
	 * WWN to nickname, filled by getAssignedStorageHardwareIDs for every WWN it reads, whether or
	 * not it passes the filters. Entries are overwritten on each read but never removed here.
	 */
	private static Hashtable<String, String> mWWNNickname = new Hashtable<String, String>();

	/**
	 * Joined directly onto the data directory string; no path separator is inserted between them.
	 */
	private static final String UNASSIGNED_HARDWARE_IDS_MAP_SER = "unassignedStorageHardwareIDMap.ser";
	private static final String UNASSIGNED_HARDWARE_IDS_SER = "unassignedStorageHardwareID.ser";
	
	/**
	 * Null or empty wwn returns false with no change. A duplicate also returns false and skips the
	 * file write, so the file is rewritten only when the set actually grows.
	 */
	protected static boolean addUnassignedStorageHardwareID(String wwn) throws WBEMException {
		if(!ProviderProperties.isEmbedded()) {
			throw new WBEMException("addUnassignedStorageHardwareID can only be used when running in embedded mode");
		}
		boolean ret = false;
		if(null!=wwn && wwn.length()>0) {
			ret = unassignedStorageHardwareIDList.add(wwn);
			if(ret) {
				writeUnassignedIDs();
			}
		}
		return ret;
	}

	/**
	 * In embedded mode serialNum is ignored and the single set is used; otherwise the WWN goes
	 * into the set for serialNum. Returns true only when the WWN was newly added.
	 */
	protected static boolean addUnassignedStorageHardwareID(String serialNum, String wwn) throws WBEMException {
		boolean ret = false;
		if(null!=wwn && wwn.length()>0) {
			if(ProviderProperties.isEmbedded()) {
				ret = addUnassignedStorageHardwareID(wwn);
			}
			else {
				// A serial number with no entry gets a fresh empty set stored under it before the
				// add.
				Set<String> idList = unasignedStorageHardwareIDMap.get(serialNum);
				if(null==idList) {
					//no id list so need to create one
					synchronized (unasignedStorageHardwareIDMap) {
						idList = new HashSet<String>();
						unasignedStorageHardwareIDMap.put(serialNum, idList);
					}
				}
				ret = idList.add(wwn);
				if(ret) {
					writeUnassignedIDs();
				}	
			}
		}
		return ret;
	}

	/**
	 * Returns the assigned WWNs that match the filters, plus unassigned WWNs passing the same host
	 * WWN, include and exclude filters. Unassigned WWNs are added only when controller ID, port ID
	 * and client type are all null; a domain ID filter does not stop them. For example, passing
	 * port "1" yields only assigned WWNs on that port. The result is the new set built by
	 * getAssignedStorageHardwareIDs, so adding to it leaves the static state untouched.
	 */
	public static HashSet<String> getAllStorageHardwareIDs(RMIObjectMapping pDevice, 
			String expCtrID, String expPortID, String expDomainID, String expHostWWN, String pClientType,
						ArrayList<String> expIncluded, ArrayList<String> expExcluded) throws WBEMException {
		HashSet<String> storageHardwareIDs = null;
		storageHardwareIDs = getAssignedStorageHardwareIDs(pDevice, expCtrID, expPortID, expDomainID, expHostWWN, pClientType, expIncluded, expExcluded);
		if(null==expCtrID && null==expPortID && null==pClientType) {
			//only add unassigned wwns if none of these params are passed in where the expected value might not apply to unassigned wwns
			Iterator<String> unassignedIter;
			if(ProviderProperties.isEmbedded()) {
				unassignedIter = unassignedStorageHardwareIDList.iterator();
			}
			else {
				Set<String> idList = unasignedStorageHardwareIDMap.get(pDevice.getSerialNumber());
				if(null!=idList) {
					unassignedIter = idList.iterator();
				}
				else {
					// No entry for this serial number means the device has no unassigned IDs.
					unassignedIter = Collections.<String>emptySet().iterator();
				}
			}
			while (unassignedIter.hasNext()) {
				String hostWWN = unassignedIter.next();
				// A null filter places no restriction; an include list keeps only listed WWNs and
				// an exclude list drops listed ones.
				if((null==expHostWWN || expHostWWN.equals(hostWWN)) 
						&& (null==expIncluded || expIncluded.contains(hostWWN)) 
						&& (null==expExcluded || !expExcluded.contains(hostWWN))) {						
						storageHardwareIDs.add(hostWWN);	
				}
			}			
		}
		return storageHardwareIDs;
	}

	/**
	 * All filters null, so every assigned WWN of the device is returned.
	 */
	protected static HashSet<String> getAssignedStorageHardwareIDs(RMIObjectMapping pDevice) throws WBEMException {
		return getAssignedStorageHardwareIDs(pDevice, null, null, null, null, null, null, null);
	}
	
	/**
	 * Queries port and host group records for the device through a list callback, passing the
	 * controller, port, domain, host WWN and client type filters into the query. The host WWN,
	 * include and exclude filters are then applied again to each WWN.
	 */
	protected static HashSet<String> getAssignedStorageHardwareIDs(RMIObjectMapping pDevice,
			String ctrlID, String portID, String domainID, String expHostWWN, String clientType,
						ArrayList<String> expIncluded, ArrayList<String> expExcluded) throws WBEMException {
		HashSet<String> ret = new HashSet<String>();	//this is a set so wwns will not be duplicted - no need to add each test for existance
		CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
		PortandHostGroupInfo.getPortandHostGroupInfo(pDevice.getRMIObject(), callback, null, ctrlID, portID, domainID, expHostWWN, true, clientType, false);
		LinkedList<PortandHostGroupInfo> phgiList = callback.getReturnValue();
		callback = null;
		// poll drains the list as it is walked, so each record is visited once.
		PortandHostGroupInfo phgi = phgiList.poll();
		while(phgi!=null) {
			for(String hostWWN:phgi.getHostWWNs()) {
				if((null==expHostWWN || expHostWWN.equals(hostWWN)) && (null==expIncluded || expIncluded.contains(hostWWN)) && (null==expExcluded || !expExcluded.contains(hostWWN))) {						
					ret.add(hostWWN);
				}
				// Runs for every WWN seen, so nicknames are cached even for WWNs the filters leave
				// out.
				mWWNNickname.put(hostWWN, phgi.getWWNNickName(hostWWN));
			}
			phgi = phgiList.poll();
		}
		return ret;
	}

	/**
	 * Returns the live static set, not a copy; any other mode gets a WBEMException.
	 */
	protected static HashSet<String> getUnassignedStorageHardwareIDs() throws WBEMException {
		if(ProviderProperties.isEmbedded()) {
		    return unassignedStorageHardwareIDList;
		}
		else {
			throw new WBEMException("getUnassignedStorageHardwareIDs can only be used while in embedded mode");
		}
	}

    /**
     * Returns null for a null WWN, or for one that no assigned-ID lookup has recorded yet.
     */
    public static String getWWNNickName(String hostWWN) {
		String ret=null;
		if(null!=hostWWN) {
			ret = mWWNNickname.get(hostWWN);
		}
		return ret;
	}

	/**
	 * A null or empty WWN returns false without querying the device; any WBEMException from the
	 * query also gives false.
	 */
	protected static boolean isWWNAssigned(RMIObjectMapping pDevice, String pHostWWN) {
		boolean ret = false;
		if(null!=pHostWWN && pHostWWN.length()>0) {
			try {
				ret = getAssignedStorageHardwareIDs(pDevice).contains(pHostWWN);
			} catch (WBEMException we) {
				//treated as not assigned
			}
		}
		return ret;
	}
	
	/**
	 * True when the WWN is unassigned for this device (the single set in embedded mode) or
	 * currently assigned to it.
	 */
	public static boolean isWWNCreated(RMIObjectMapping pDevice, String wwn) throws WBEMException {
		boolean ret = false;
	
		Set<String> idList;
		
		if(ProviderProperties.isEmbedded()) {
			idList = unassignedStorageHardwareIDList;			
		}
		else {
			Set<String> mappedIDs = unasignedStorageHardwareIDMap.get(pDevice.getSerialNumber());
			if(null!=mappedIDs) {
				idList = mappedIDs;
			}
			else {
				idList = Collections.<String>emptySet();
			}
		}
		// The unassigned check comes first, so the device query is skipped when the WWN is found
		// there.
		if(idList.contains(wwn) || isWWNAssigned(pDevice, wwn)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Single-set removal; a change triggers a full rewrite of the file.
	 */
	protected static boolean removeUnassignedStorageHardwareID(String wwn) {
		boolean ret = false;
		if(null!=wwn && wwn.length()>0) {
			ret = unassignedStorageHardwareIDList.remove(wwn);
			if(ret) {
				writeUnassignedIDs();				
			}
		}
		return ret;
	}

	/**
	 * In embedded mode serialNum is ignored. Otherwise an unknown serial number returns false, and
	 * a set emptied by removal stays in the map.
	 */
	protected static boolean removeUnassignedStorageHardwareID(String serialNum, String wwn) {
		boolean ret = false;
		if(null!=wwn && wwn.length()>0) {
			if(ProviderProperties.isEmbedded()) {
				ret = removeUnassignedStorageHardwareID(wwn);
			}
			else {
				Set<String> idList = unasignedStorageHardwareIDMap.get(serialNum);
				if(null!=idList) {
					ret = idList.remove(wwn);
					if(ret) {
						writeUnassignedIDs();				
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Picks the file and structure for the current mode, matching loadUnassignedIDs.
	 */
	private static void writeUnassignedIDs() {
		if(ProviderProperties.isEmbedded()) {
			writeUnassignedIDsEmbedded();
		}
		else {
			writeUnassignedIDsProxy();
		}
	}
	
	/**
	 * Writes the whole set, not a change. An IOException is logged and not thrown, so after a
	 * failure the file can lag the in-memory set.
	 */
	private static void writeUnassignedIDsEmbedded() {
		try {
			String dirName = ProviderConstants.getDatDirectory();
			String settingsFile = dirName + UNASSIGNED_HARDWARE_IDS_SER;
			File file = new File(settingsFile);
			// The file is created when missing. The whole set is rewritten each time.
			if(file.exists() || file.createNewFile()) {
				FileOutputStream fOut = new FileOutputStream(file);
				ObjectOutputStream out = new ObjectOutputStream(fOut);
				try {
					out.writeObject(unassignedStorageHardwareIDList);
				}
				finally {
					// Closing the object stream also closes the underlying file stream.
					out.close();
				}					
			}
		}
		catch (IOException ex) {
			mLogger.log(Level.SEVERE, "Error trying to write " + UNASSIGNED_HARDWARE_IDS_SER, ex);
		}
	}

	/**
	 * Writes the whole map, empty sets included, with the same log-and-continue handling of
	 * IOException.
	 */
	private static void writeUnassignedIDsProxy() {
		try {
			String dirName = ProviderConstants.getDatDirectory();
			String settingsFile = dirName + UNASSIGNED_HARDWARE_IDS_MAP_SER;
			File file = new File(settingsFile);
			if(file.exists() || file.createNewFile()) {
				FileOutputStream fOut = new FileOutputStream(file);
				ObjectOutputStream out = new ObjectOutputStream(fOut);
				try {
					out.writeObject(unasignedStorageHardwareIDMap);
				}
				finally {
					out.close();
				}			
			}
		}
		catch (IOException ex) {
			mLogger.log(Level.SEVERE, "Error trying to write " + UNASSIGNED_HARDWARE_IDS_MAP_SER, ex);
		}
	}


	/**
	 * Each construction reloads the persisted IDs into the static fields, replacing what they
	 * held.
	 */
	protected StorageHardwareIDInstrumentation() {
		super();
		loadUnassignedIDs();
		// Covers a file that deserialized to null, leaving the set usable.
		if(unassignedStorageHardwareIDList == null) {
			unassignedStorageHardwareIDList = new HashSet<String>();
		}		
	}

	/**
	 * When a new port and host group combination is detected, a HITACHI_StorageHardwareID creation indication
	 * is generated for each of its WWNs that is not an unassigned ID.
	 * See <code>CacheUpdater</code>.
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// Nothing is done unless an indication filter is active.
		if(isListening()) {
			try {
				// This path only carries host, namespace, class name and schema into
				// generateInstance; the key comes from generateObjectPath.
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, 
						ProviderLibs.getImplementationNamespace(), "HITACHI_StorageHardwareID",
						null, "http://schemas.storage.example/wbem/wsman/1/vsp");
				// pObj must be a port and host group record; any other type throws, and the outer
				// catch logs it.
				PortandHostGroupInfo phgi = (PortandHostGroupInfo)pObj;
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(phgi.getSerialNumber());
				String[] hostWWNs = phgi.getHostWWNs();
				for(String hostWWN:hostWWNs) {
					boolean isContained;
					// Embedded mode checks the single set, otherwise the set for this item's
					// serial number.
					if(ProviderProperties.isEmbedded()) {
						isContained = unassignedStorageHardwareIDList.contains(hostWWN);
					}
					else {
						Set<String> idList = unasignedStorageHardwareIDMap.get(phgi.getSerialNumber());
						if(null!=idList) {
							isContained = idList.contains(hostWWN);
						}
						else {
							isContained = false;
						}
					}
					if(isContained) {
						//the WWN is now assigned, so it is no longer kept as unassigned
						removeUnassignedStorageHardwareID(phgi.getSerialNumber(), hostWWN);
					}				
					else {
						// A WWN that was not recorded as unassigned is new to clients, so a
						// creation indication is delivered for it.
						CIMInstance sourceInstance = generateInstance(op,true,true,null,device.getRMIObject(),hostWWN);
						IndicationHelper helper = new IndicationHelper(mHandle);
						CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
						mHandle.deliverEvent(indication, null);
					}
				}
			} catch (Throwable t) {
				// Any failure stops processing of the remaining WWNs in this item and is only
				// logged.
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageHardwareID added indication instance", t);	
			}
		}
	}

	/**
	 * When a port and host group combination is removed, a HITACHI_StorageHardwareID deletion indication
	 * is generated for each of its WWNs.
	 * See <code>CacheUpdater</code>.
	 */
	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		// Each WWN of the removed record gets a deletion indication; the unassigned sets are not
		// consulted.
		if(isListening()) {
			try {
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, 
						ProviderLibs.getImplementationNamespace(),"HITACHI_StorageHardwareID", 
						null,"http://schemas.storage.example/wbem/wsman/1/vsp");
				PortandHostGroupInfo phgi = (PortandHostGroupInfo)pObj;
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(phgi.getSerialNumber());
				String[] hostWWNs = phgi.getHostWWNs();
				for(String hostWWN:hostWWNs) {
					// The device is found by the record's serial number, and its RMI object and
					// the WWN build the instance.
					CIMInstance sourceInstance = generateInstance(op,true,true,null,device.getRMIObject(),hostWWN);
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
					mHandle.deliverEvent(indication, null);
				}
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageHardwareID added indication instance", t);	
			}
		}
	}

	/**
	 * When the WWNs of a port and host group change, a deletion indication is raised for each removed WWN
	 * and a creation indication for each added WWN.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		// pObj is the earlier version; the current one is fetched by serial number, system name,
		// controller and port ID and client type.
		if(isListening()) {
			try {
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, 
						ProviderLibs.getImplementationNamespace(),"HITACHI_StorageHardwareID",null,"http://schemas.storage.example/wbem/wsman/1/vsp");
				// Diffing two sets: with prev {A,B} and new {B,C}, A is treated as removed, C as
				// added, and B raises nothing.
				Set<String> prevWWNSet = new HashSet<String>();
				Set<String> newWWNSet = new HashSet<String>();

				PortandHostGroupInfo phgiPrev = (PortandHostGroupInfo)pObj;
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(phgiPrev.getSerialNumber());
				String[] prevHostWWNs = phgiPrev.getHostWWNs();
				for(String hostWWN:prevHostWWNs) {
					prevWWNSet.add(hostWWN);
				}
				PortandHostGroupInfo phgiNew = PortandHostGroupInfo.find(phgiPrev.getSerialNumber(), phgiPrev.getSystemName(), 
						String.valueOf(phgiPrev.getCtrlID()), String.valueOf(phgiPrev.getPortID()), null, null, false, phgiPrev.getClientType());
				// When no current record is found, the new set stays empty and every earlier WWN
				// counts as removed.
				if(phgiNew!=null) {
					String[] newHostWWNs = phgiNew.getHostWWNs();
					for(String hostWWN:newHostWWNs) {
						newWWNSet.add(hostWWN);
					}
				}
				if(isListen4InstDel()) {
					Iterator<String> iterPrevWWNs = prevWWNSet.iterator();
					// Removed WWNs found in this serial number's unassigned set are dropped from
					// that set instead of raising a deletion.
					Set<String> idList = unasignedStorageHardwareIDMap.get(phgiPrev.getSerialNumber());
					while (iterPrevWWNs.hasNext()) {
						String hostWWN = iterPrevWWNs.next();
						if(!newWWNSet.contains(hostWWN)) {
							if(null!=idList && idList.contains(hostWWN)) {
								removeUnassignedStorageHardwareID(phgiPrev.getSerialNumber(), hostWWN);
							}
							else {
								CIMInstance sourceInstance = generateInstance(op,true,true, null,device.getRMIObject(),hostWWN);
								IndicationHelper helper = new IndicationHelper(mHandle);
								CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
								mHandle.deliverEvent(indication, null);
							}
						}
					}
				}
				
				// Creation indications go out only for WWNs absent from the earlier version.
				if(isListen4InstAdd()) {
					Iterator<String> iterNewWWNs = newWWNSet.iterator();
					while (iterNewWWNs.hasNext()) {
						String hostWWN = iterNewWWNs.next();
						if(!prevWWNSet.contains(hostWWN)) {
							CIMInstance sourceInstance = generateInstance(op,true,true, null,device.getRMIObject(),hostWWN);
							IndicationHelper helper = new IndicationHelper(mHandle);
							CIMInstance indication = helper.createInstCreationInstance(sourceInstance); 
							mHandle.deliverEvent(indication, null);
						}
					}
				}

			} catch(Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to process a HITACHI_StorageHardwareID cache item modified",t);
			}
		}
	}

	/**
	 * Each device matching the request gets one result per WWN from getAllStorageHardwareIDs, sent
	 * to refInfo as a reference path or to iter as a path or a full instance. iter.done marks
	 * normal completion; on failure the exception is set on iter, iter is closed and the error is
	 * rethrown, with non-WBEM errors wrapped as CIM_ERR_FAILED.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList, 
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

		// Called outside the try, so a failure here propagates without touching iter.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", 
				expectedValues, new String[]{"SystemName", "InstanceID"});
		try {
			String expClientType = null;
			String expHostWWN = null;
			String expCtrID = null;
			String expPortID = null;
			String expDomainID = null;
			ArrayList<String> expIncluded = null;
			ArrayList<String> expExcluded = null;
			if(null!=expectedValues) {
				expCtrID = (String)expectedValues.get("CtrID");
				expPortID = (String)expectedValues.get("PortID");
				expDomainID = (String)expectedValues.get("DomainID");
				expClientType = (String)expectedValues.get("ClientType");
				expHostWWN = (String)expectedValues.get("HostWWN");
				// A value of the wrong type fails at the cast and surfaces as CIM_ERR_FAILED
				// through the Throwable handler.
				expIncluded = (ArrayList<String>)expectedValues.get("Included");
				expExcluded = (ArrayList<String>)expectedValues.get("Excluded");
			}
			for(RMIObjectMapping device :devices) {
				HashSet<String> storageHardwareIDs = getAllStorageHardwareIDs(device,expCtrID,expPortID,expDomainID,expHostWWN,
						expClientType,expIncluded,expExcluded);
				Iterator<String> hostWWNIter = storageHardwareIDs.iterator();
				while (hostWWNIter.hasNext()) {
					final String hostWWN = hostWWNIter.next();
					// When refInfo is given, only reference paths are produced and nothing is
					// added to iter.
					if(refInfo!=null) {
						refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject(),hostWWN));
					}
					else {
						if (isObjectPath) {
							iter.add(generateObjectPath(op,device.getRMIObject(),hostWWN));
						} else {
							iter.add(generateInstance(op,localOnly,includeClassOrigin,propertyList,device.getRMIObject(),hostWWN));
						}
					}
				}
			}
			if(iter!=null) {
				iter.done();
			}			
		}
		catch (WBEMException we) {
			if(iter!=null) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),null,th);
			if(iter!=null) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Generate the CIM_StorageHardwareID instance based on the arguments.
	 * @return the CIM_StorageHardwareID instance
	 * @param op The ObjectPath used in the request
	 * @param localOnly not used
	 * @param includeClassOrigin not used
	 * @param propList The list of properties the instance is filtered to
	 * @param o Object[] containing the RMIObjectCache and the "hostWWN"
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object...o) throws Exception {
		// o must hold the device's RMIObjectCache and the WWN, as checked in generateObjectPath.
		// The InstanceID key is reused as the first property. StorageID, Caption, Description and
		// ElementName all carry the WWN, and IDType is the fixed CPV_IDTYPE. filterProperties then
		// narrows the instance to propList; localOnly and includeClassOrigin are not used.
		CIMObjectPath retOP = generateObjectPath(op, o);
		String hostWWN = (String)o[1];		
		CIMProperty<?>[] keys = retOP.getKeys();
		CIMProperty<?>[] props = new CIMProperty[] {
				keys[0],
				new CIMProperty<String>("StorageID", CIMDataType.STRING_T,hostWWN, false),
				new CIMProperty<UnsignedInteger16>("IDType", CIMDataType.UINT16_T,CPV_IDTYPE, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, hostWWN, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T,hostWWN, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T,hostWWN, false)
		};	
		return new CIMInstance(retOP, props).filterProperties(propList);
	}
	
	/**
	 * Generate the CIM_StorageHardwareID object path based on the arguments.
	 * @return the CIM_StorageHardwareID object path
	 * @param op The ObjectPath used in the request
	 * @param o Object[] containing the RMIObjectCache and the "hostWWN"
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
	throws Exception {
		// Throws unless o holds exactly an RMIObjectCache and a String, in that order.
		ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class,String.class},o,"HITACHI_StorageHardwareID");
		RMIObjectCache rmiObj = (RMIObjectCache)o[0];
		String hostWWN = (String)o[1];		
		// For example, system name "SYS1" and WWN "10000000C9" give InstanceID "SYS1.10000000C9".
		String instanceID = rmiObj.getSMISMappingContainer().getStorageSystemName()+"."+hostWWN;
		CIMProperty<?>[] keys = new CIMProperty<?>[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instanceID, true)
		};
		// Scheme, host, port, namespace and schema are copied from the request path; only the
		// class name and key are set here.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),"HITACHI_StorageHardwareID", keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// The device comes from the InstanceID key. The key is split at its last ID separator: the
		// prefix must equal the device's storage system name and the suffix is the WWN. An
		// instance is returned only when isWWNCreated confirms the WWN. A missing key, name
		// mismatch or unknown WWN ends in CIM_ERR_NOT_FOUND.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try {
			String instanceID = null != op.getKey("InstanceID")?(String) op.getKey("InstanceID").getValue() : null;
			if (null != instanceID) {						
				// If the separator is absent, lastIndexOf returns -1 and substring throws, which
				// is reported as CIM_ERR_FAILED rather than CIM_ERR_NOT_FOUND.
				int index = instanceID.lastIndexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);
				String ssNameValue = instanceID.substring(0, index);
				String ssName = device.getStorageSystemName();
				if (null != ssName && ssName.equals(ssNameValue)) {
					String hostWWNValue = instanceID.substring(index+1);
					if (isWWNCreated(device,hostWWNValue)) {
						return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject(),hostWWNValue);
					}
				}
			}
		} catch(WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),null,th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,op!=null?op.toString():null);
	}

	/**
	 * Reads the file that writeUnassignedIDs would write in the current mode.
	 */
	private void loadUnassignedIDs() {
		if(ProviderProperties.isEmbedded()) {
			loadUnassignedIDsEmbedded();
		}
		else {
			loadUnassignedIDsProxy();
		}
	}

	/**
	 * A missing file leaves the current set as it is. Read or type errors are logged, and the set
	 * then keeps its earlier contents.
	 */
	@SuppressWarnings("unchecked")
	private void loadUnassignedIDsEmbedded() {
		try {
			String dirName = ProviderConstants.getDatDirectory();
			String settingsFile = dirName + UNASSIGNED_HARDWARE_IDS_SER;
			File file = new File(settingsFile);
			if(file.exists()) {
				FileInputStream fin = new FileInputStream(file);
				ObjectInputStream in = new ObjectInputStream(fin);
				try {
					// The cast checks only that the object is a HashSet; its element types are not
					// checked.
					unassignedStorageHardwareIDList = (HashSet<String>)in.readObject();
				} catch(ClassCastException cce) {
					mLogger.log(Level.SEVERE, "The file, " + UNASSIGNED_HARDWARE_IDS_SER + 
					" doesn't appear to contain the proper data", cce);
				} catch(ClassNotFoundException cnfe) {
					mLogger.log(Level.SEVERE, "Exception attempting to read serialized hardwareIDs", cnfe);
				} finally {
					// Closes the stream on both success and failure; an IOException here is caught
					// by the outer handler.
					in.close();
				}					
			}
		}
		catch (IOException ex) {
			mLogger.log(Level.SEVERE, "Error trying to read " + UNASSIGNED_HARDWARE_IDS_SER, ex);
		}
				
	}
	
	/**
	 * Same pattern for the proxy map; a deserialized null is replaced by an empty Hashtable so
	 * later lookups can run.
	 */
	@SuppressWarnings("unchecked")
	private void loadUnassignedIDsProxy() {
		try {
			String dirName = ProviderConstants.getDatDirectory();
			String settingsFile = dirName + UNASSIGNED_HARDWARE_IDS_MAP_SER;
			File file = new File(settingsFile);
			if(file.exists()) {
				FileInputStream fin = new FileInputStream(file);
				ObjectInputStream in = new ObjectInputStream(fin);
				try {
					unasignedStorageHardwareIDMap = (Map<String,Set<String>>)in.readObject();
					if(null==unasignedStorageHardwareIDMap) {
						unasignedStorageHardwareIDMap = new Hashtable<String, Set<String>>();						
					}
				} catch(ClassCastException cce) {
					mLogger.log(Level.SEVERE, "The file, " + UNASSIGNED_HARDWARE_IDS_MAP_SER + 
					" doesn't appear to contain the proper data", cce);
				} catch(ClassNotFoundException cnfe) {
					mLogger.log(Level.SEVERE, "Exception attempting to read serialized hardwareIDs", cnfe);
				} finally {
					in.close();
				}				
			}
		}
		catch (IOException ex) {
			mLogger.log(Level.SEVERE, "Error trying to read " + UNASSIGNED_HARDWARE_IDS_MAP_SER, ex);
		}
	}
	
	/**
	 * The creation query turns the add and modify flags on. Stopping it clears the add flag, and
	 * clears the modify flag only if the delete flag is also off. The deletion query works the
	 * same way, mirrored. The listed modification queries leave every flag unchanged.
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		boolean oldListenState = isListening();
		// The creation and deletion queries and the first modification query are matched ignoring
		// case; the other modification queries need an exact match.
		if( "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageHardwareID".equalsIgnoreCase(query)) {
			if(startListening) {
				setListen4InstAdd(true);
				setListen4InstMod(true);
			}
			else {
				setListen4InstAdd(false);
				if(!isListen4InstDel()) {
					setListen4InstMod(false);
				}
			}
		}
		else if( "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageHardwareID".equalsIgnoreCase(query)) {
			if(startListening) {
				setListen4InstDel(true);
				setListen4InstMod(true);
			}
			else {
				setListen4InstDel(false);
				if(!isListen4InstAdd()) {
					setListen4InstMod(false);
				}
			}
		}
		else if( "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID AND SourceInstance.IDType <> PreviousInstance.IDType".equalsIgnoreCase(query) ||
				"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID AND SourceInstance.CIM_StorageHardwareID::IDType <> PreviousInstance.CIM_StorageHardwareID::IDType".equals(query) ||
				"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StroageHardwareID AND SourceInstance.StorageID <> PreviousInstance.StorageID".equals(query) ||
				"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID AND SourceInstance.CIM_StorageHardwareID::StorageID <> PreviousInstance.CIM_StorageHardwareID::StorageID".equals(query)) {
			//modification filters leave the listen state unchanged
		}
		// Registering only when isListening goes from false to true, and unregistering only when
		// it goes from true to false, keeps this object registered at most once however many
		// filters start.
		if(!oldListenState && isListening()) {
			//only add listener if there were previously no listeners
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this,null);				
		}
		else if(oldListenState && !isListening()) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
		}			
	}
}
