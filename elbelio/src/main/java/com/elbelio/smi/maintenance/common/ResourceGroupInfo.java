/*
 * Represents one storage resource group as an id, a nickname and sorted string keys for its device
 * numbers, parity groups, host groups and ports, and loads, caches, searches and reconciles these
 * groups. Back-end records are fetched over the RMI object cache and turned into objects by
 * WorkerThread tasks run in parallel, each reporting to a shared IteratorCallback; the last task
 * to finish calls done on it. cache() loads every group once, getResourceInfo serves from the
 * cache when it holds this class, and compareCachedResourceGroup2Backend merges cached and
 * back-end lists sorted by id.
 */
package com.elbelio.smi.maintenance.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.FindMethodCallbackHandler;
import com.elbelio.smi.common.IteratorCallback;
import com.elbelio.smi.common.PGInfo;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.common.Robj_interface_RJiPortIndex;
import lanvivan.common.Robj_interface_RSGHostGroupIndex;
import lanvivan.common.Robj_interface_RSGInfo;
import lanvivan.common.Robj_interface_RSGgetRsg;
import lanvivan.common.Robj_interface_RSGgetRsgs_IN;
import lanvivan.common.Robj_interface_RSGgetRsgs_OUT;

public class ResourceGroupInfo implements Serializable, Comparable<ResourceGroupInfo> {
	@SuppressWarnings("unchecked")
	private static final Class<ResourceGroupInfo[]> clz = ResourceGroupInfo[].class;
	private static final long serialVersionUID = 1L;


	/**
	 * Returns a new empty map on every call, whatever list is passed in, so each CacheLib call
	 * below receives an empty map next to the list or array.
	 */
	private static HashMap<String, List<ResourceGroupInfo>> addResourceInfoToMap(List<ResourceGroupInfo> infos) {
		
		return new HashMap<String, List<ResourceGroupInfo>>();
	}
	
	/**
	 * Cache all ResourceGroupInfo
	 * 
	 * @param rmiMapping - the rmi mapping used to get the RMIObjectCache used
	 * 
	 * @throws WBEMException 
	 */
	public static void cache(RMIObjectMapping rmiMapping) throws WBEMException {
		// The cache interface is reached through the given mapping here, while the lookup methods
		// use the embedded mapping.
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		
		// Checked twice, once outside and once inside the class lock, so concurrent callers take
		// no lock once the data is cached and only one thread loads it.
		if (!cache.isCached(clz)) {
			synchronized (ResourceGroupInfo.class) {
				if (!cache.isCached(clz)) {
					CommonClassAsList<ResourceGroupInfo> callback = new CommonClassAsList<ResourceGroupInfo>();
					// The -1/null/null/-1 sentinels switch off every filter, so every resource
					// group on the back end is collected.
					getUnCachedResourceInfo(callback, -1, null, null, (short)-1, false);
					List<ResourceGroupInfo> infos= callback.getReturnValue();
					callback = null;
					logger.info("Created " + infos.size() + " ResourceGroups");
					HashMap<String, List<ResourceGroupInfo>> map = addResourceInfoToMap(infos);
					
					// Stores the loaded list under clz for this device's serial number.
					CacheLib.addDataToCache(map, infos, clz, rmiMapping.getSerialNumber());
				} else
					logger.warning("ResourceGroupInfo is already in the cache");
			}
		} else
			logger.warning("ResourceGroupInfo is already in the cache");
	}
	
	
	/**
	 * Check the cache ResourceGroupInfo vs. what is in the back end and add/remove anything that is different.
	 * 
	 * @param addedRSGs the rsgs added to the back end
	 * @param modifiedRSGs the rsgs that were changed in the back end
	 * @param removedRSGs the rsgs removed from the back end
	 * @param serialNumber the serial number of the device
	 */
	public static void compareCachedResourceGroup2Backend(List<ResourceGroupInfo> addedRSGs, List<ResourceGroupInfo> modifiedRSGs, List<ResourceGroupInfo> removedRSGs, String serialNumber) {
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		List<ResourceGroupInfo> cachedList, newList;
		int nCachedRsg, nBackendRsg, indexCachedRsg, indexBackendRsg, compared;
		ResourceGroupInfo cachedRsg, backendRsg;
		CommonClassAsList<ResourceGroupInfo> callback;
		
		logger.info("Entering ResourceGroupInfo.compareCachedResourceGroup2Backend");
		
		// Any Throwable from loading or cache updates is only logged, so the caller's three lists
		// may be left partly filled.
		try {
			logger.fine("Getting cached ResourceGroupInfo");
			callback = new CommonClassAsList<ResourceGroupInfo>();
			// Reads from the cache when it holds this class, so these may be the cached objects
			// themselves; otherwise this also goes to the back end.
			getResourceInfo(callback, -1, null, null, (short)-1, false);
			cachedList = callback.getReturnValue();
			callback = null;
			logger.fine("Getting back-end ResourceGroupInfo");
			callback = new CommonClassAsList<ResourceGroupInfo>();
			getUnCachedResourceInfo(callback, -1, null, null, (short)-1, false);
			newList = callback.getReturnValue();
			callback = null;
			
			nCachedRsg = cachedList.size();
			nBackendRsg = newList.size();

			if (logger.isLoggable(Level.FINE))
				logger.fine("Found " + nCachedRsg + " cached and " + nBackendRsg + " back-end");

			indexCachedRsg = indexBackendRsg = 0;

			logger.fine("Sorting lists");
			// Both lists are sorted by id via compareTo, which the merge below needs so that one
			// forward pass finds every difference.
			Collections.sort(cachedList);
			Collections.sort(newList);
			
			logger.fine("comparing lists");

			// Runs until both indexes reach their list ends; whichever list runs out first sends
			// the rest of the other to added or removed in one step.
			while (indexCachedRsg != nCachedRsg || indexBackendRsg != nBackendRsg) {
				if (indexCachedRsg == nCachedRsg && indexBackendRsg < nBackendRsg) {
					// We are at the end of the cached list
					addedRSGs.addAll(newList.subList(indexBackendRsg, nBackendRsg));
					break;
				} else if (indexCachedRsg < nCachedRsg && indexBackendRsg == nBackendRsg) {
					// we are at the end of the back end list
					removedRSGs.addAll(cachedList.subList(indexCachedRsg, nCachedRsg));
					break;
				}
				
				cachedRsg = cachedList.get(indexCachedRsg);
				backendRsg = newList.get(indexBackendRsg);
				
				// Ids are compared: cached ids [1,3] against back-end [1,2,3] give 1 = 1 (fields
				// checked), 3 > 2 (2 is added, back-end index moves on), 3 = 3 (fields checked).
				compared = cachedRsg.compareTo(backendRsg);
				
				// compareTo looks only at the id, while equals also checks the nickname and key
				// lists, so a group with the same id but other contents counts as modified.
				if (compared == 0) {
					// This Resource Group exist in both lists
					
					if (!cachedRsg.equals(backendRsg)) {
						// That stuff is different - need to update
						modifiedRSGs.add(new ResourceGroupInfo(cachedRsg));
						// A copy of the old state goes to modifiedRSGs first, then the cached
						// object is overwritten in place with the back-end values.
						cachedRsg.copy(backendRsg);
					}
					
					indexCachedRsg++;
					indexBackendRsg++;
				} else if (compared > 0) {
					// go to next lun in the back-end list
					// item does not exist in cache
					addedRSGs.add(backendRsg);
					indexBackendRsg++;
				} else if (compared < 0) {
					// go to next lun in the cache list
					// item does exist in cache and not in backend - need to remove from cache
					
					removedRSGs.add(cachedRsg);
					indexCachedRsg++;
				}
			}
			
			logger.fine("Done comparing.");
			
			// now to remove cached
			logger.info("Removing " + removedRSGs.size() + " ResourceGroupInfo from cache");
			// Removals are applied before additions, with the removed groups passed as an array
			// and the added ones as a list.
			CacheLib.removeDataFromCache(addResourceInfoToMap(removedRSGs), removedRSGs.toArray(new ResourceGroupInfo[removedRSGs.size()]), clz, serialNumber);
			
			logger.info("Adding " + addedRSGs.size() + " ResourceGroupInfo from cache");
			CacheLib.addDataToCache(addResourceInfoToMap(addedRSGs), addedRSGs, clz, serialNumber);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Exception occurred while inResourceGroupInfo.compareCachedResourceGroup2Backend: " + e.toString(), e);
		}
		
		logger.info("Exiting ResourceGroupInfo.compareCachedResourceGroup2Backend");
	}

	/**
	 * Finds the RSG using a device number
	 * 
	 * @param dn - device number to search on
	 * @return the RSG that uses the device number
	 * 
	 * @throws WBEMException
	 */
	public static ResourceGroupInfo find(long dn) throws WBEMException {
		ResourceGroupInfo ret = null;
		
		// The find overloads differ only in which filter argument they set; each returns what the
		// callback holds once the search reports a match.
		FindMethodCallbackHandler<ResourceGroupInfo> callback = new FindMethodCallbackHandler<ResourceGroupInfo>();
		
		getResourceInfo(callback, dn, null, null, (short)-1, false);
		
		ret = callback.getReturnValue();
		
		return ret;
	}
	
	/**
	 * Finds the RSG using PG info
	 * 
	 * @param pgInfo - PG info to search
	 * 
	 * @return - the RSG that uses the pgInfo
	 * @throws WBEMException
	 */
	public static ResourceGroupInfo find(PGInfo pgInfo) throws WBEMException {
		ResourceGroupInfo ret = null;
		
		FindMethodCallbackHandler<ResourceGroupInfo> callback = new FindMethodCallbackHandler<ResourceGroupInfo>();
		
		getResourceInfo(callback, -1, pgInfo, null, (short)-1, false);
		
		ret = callback.getReturnValue();
		
		return ret;
	}
	
	/**
	 * Finds the RSG using Host group info
	 * 
	 * @param phgi - Host Group info to search
	 * 
	 * @return - the RSG that uses the Host Group info
	 * @throws WBEMException - 
	 */
	public static ResourceGroupInfo find(PortandHostGroupInfo phgi) throws WBEMException {
		ResourceGroupInfo ret = null;
		
		FindMethodCallbackHandler<ResourceGroupInfo> callback = new FindMethodCallbackHandler<ResourceGroupInfo>();
		
		getResourceInfo(callback, -1, null, phgi, (short)-1, false);
		
		ret = callback.getReturnValue();
		
		return ret;
	}
	
	/**
	 * Finds the RSG using portID
	 * 
	 * @param portID - the portID to search for
	 * 
	 * @return the RSG that uses the portID
	 * @throws WBEMException
	 */
	public static ResourceGroupInfo find(short portID) throws WBEMException {
		ResourceGroupInfo ret = null;
		
		FindMethodCallbackHandler<ResourceGroupInfo> callback = new FindMethodCallbackHandler<ResourceGroupInfo>();
		
		getResourceInfo(callback, -1, null, null, portID, false);
		
		ret = callback.getReturnValue();
		
		return ret;
	}
	
	/**
	 * Looks a group up by its device address parts.
	 */
	public static ResourceGroupInfo find(short dkc, short cu, short ldev) throws WBEMException {
		ResourceGroupInfo ret = null;
		// Builds the device number the same way getDNString does, so it matches the dns keys
		// stored in each group.
		long dn = BaseDeviceNumber.makeUniqueDN(dkc, cu, ldev);
		FindMethodCallbackHandler<ResourceGroupInfo> callback = new FindMethodCallbackHandler<ResourceGroupInfo>();
		
		getResourceInfo(callback, dn, null, null, (short)-1, false);
		
		ret = callback.getReturnValue();
		
		return ret;
	}
	
	/**
	 * Queues one search task per cached group, all sharing one TaskProcessor sized to the array
	 * length so that its countdown reaches zero after the last task.
	 */
	private static void findSpecificResourceGroupInfo(ResourceGroupInfo[] rsgInfos, String key, IteratorCallback<ResourceGroupInfo> callback, WorkerThread.SearchType searchType, boolean continueOnError) {
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		
		logger.info("Searching " + rsgInfos.length + " ResourceGroupInfo for a " + searchType.toString() + " with ID: " + key);
		
		TaskProcessor task = new TaskProcessor("RSG Find", rsgInfos.length);
		
		for(ResourceGroupInfo rsg : rsgInfos) {
			// A task that has already found a match sets stop; no more tasks are queued then and
			// the callback is told it is done.
			if (task.shouldStop()) {
				callback.done();
				break;
			}
				
			WorkerThread worker = new WorkerThread(task, callback, rsg, key, searchType, continueOnError);
			task.addTask(worker);
		}
	}
	
	/**
	 * Converts an LDEV index into the decimal device-number key held in dns.
	 */
	private static String getDNString(Robj_interface_RJiLDEVIndex ldev) {
		long dn = BaseDeviceNumber.makeUniqueDN(ldev.getSLDKC(), ldev.getSCU(), ldev.getSLDEV());
		
		return Long.toString(dn);
	}
	
	private static String getDNStringStr(long dn) {
		return Long.toString(dn);
	}
	
	/**
	 * Host group key "port:hostgroup", with both parts cast to int so that keys built from a
	 * search filter and from a back-end record print alike, for example "3:12".
	 */
	private static String getHostGrpStr(PortandHostGroupInfo phgi) {
		return String.format("%d:%d", (int)phgi.getPortID(), (int) phgi.getHostgroupID());
	}
	
	private static String getHostGrpStr(Robj_interface_RSGHostGroupIndex hostGrp) {
		return String.format("%d:%d", (int)hostGrp.getSPort(), (int)hostGrp.getSHostGroupId() );
	}
	
	/**
	 * Parity group key "FB4:PG", for example FB4 2 and PG 5 give "2:5"; the overload below builds
	 * the same form from a back-end VDEV index.
	 */
	private static String getPGString(PGInfo pgInfo) {
		return String.format("%d:%d", pgInfo.getFB4(), pgInfo.getPG());
	}
	
	private static String getPGString(Robj_interface_RJiPGIndex vdev) {
		return String.format("%d:%d", vdev.getIFB4(), vdev.getIPG());
	}
	
	/**
	 * Port key as a decimal string, matching the Short.toString key built in getResourceInfo.
	 */
	private static String getPortIDStr(Robj_interface_RJiPortIndex rsgPort) {
		return Short.toString(rsgPort.getSPort());
	}

	/**
	 * Gets RSG info for the callback
	 * 
	 * @param callback - the output for collected RSG info
	 * @param dn - DN to find, -1 for all
	 * @param pgInfo - pgInfo to search for, null for all
	 * @param phgi - Info for a host group to search for, null for all
	 * @param portID - PortID to search for, -1 for all
	 * 
	 * @throws WBEMException 
	 */
	public static void getResourceInfo(IteratorCallback<ResourceGroupInfo> callback, long dn,
			PGInfo pgInfo, PortandHostGroupInfo phgi, short portID, boolean continueOnError) throws WBEMException {
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		// Always uses the embedded RMI mapping, not one supplied by the caller.
		RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		
		// When the class is cached, the search runs over the cached objects; otherwise every
		// back-end record is fetched and filtered as it is converted.
		if (cache.isCached(clz)) {
			ResourceGroupInfo[] rsgInfos = cache.getCachedObject(null, clz);

			if (rsgInfos != null && rsgInfos.length > 0) {
				String key = null;
				WorkerThread.SearchType searchType = WorkerThread.SearchType.NONE;
				
				// Only the first filter that is set is used, in the order device number, parity
				// group, host group, port; for example, a call with both dn and portID set
				// searches by dn alone.
				if (dn != -1) {
					key = getDNStringStr(dn);
					searchType = WorkerThread.SearchType.DN;
				} else if (pgInfo != null) {
					key = getPGString(pgInfo);
					searchType = WorkerThread.SearchType.PG;
				} else if (phgi != null) {
					key = getHostGrpStr(phgi);
					searchType = WorkerThread.SearchType.PHGI;
				} else if (portID != -1) {
					key = Short.toString(portID);
					searchType = WorkerThread.SearchType.PORT;
				}
				
				// With no filter, the whole cached array is handed to the callback in one call and
				// no tasks are created.
				if (key == null)
					callback.returnItems(rsgInfos);
				else
					findSpecificResourceGroupInfo(rsgInfos, key, callback, searchType, continueOnError);
			} else {
				logger.warning("No ResourceGroupInfo in cache.");
				callback.done();
			}
		} else {
			logger.warning("ResourceGroupInfo class is not cached");
			// The uncached path reports errors through the callback and does not throw.
			getUnCachedResourceInfo(callback, dn, pgInfo, phgi, portID, continueOnError);
		}
	}
	
	/**
	 * Fetches all resource groups from the back end in a single RMI request and queues one
	 * conversion task per record through ProcessTask; filtering happens inside each task.
	 */
	private static void getUnCachedResourceInfo(IteratorCallback<ResourceGroupInfo> callback, long theDN,
			PGInfo thePGInfo, PortandHostGroupInfo thePHGI, short thePortID, boolean continueOnError) {
		try {
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject();
			
			// Creates the empty request object for listing resource groups, which getCmnData then
			// sends.
			Robj_interface_RSGgetRsgs_IN rsgIN = (Robj_interface_RSGgetRsgs_IN) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RSGGETRSGS_IN);
			
			Robj_interface_RSGgetRsgs_OUT rsgOUT = (Robj_interface_RSGgetRsgs_OUT) rmiObj.getCmnData(rsgIN);
			
			ArrayList<Robj_interface_RSGgetRsg> rsgs = rsgOUT.getRsgs();
			
			logger.info("Found " + rsgs.size() + " Robj_interface_RSGgetRsg");
			
			// With no records no task would run to call done, so it is called here directly.
			if (rsgs.size() > 0) {
				TaskProcessor task = new TaskProcessor("RSG Process", rsgs.size());
				
				for (Robj_interface_RSGgetRsg rsg : rsgs) {
					if (task.shouldStop()) {
						callback.done();
						break;
					}
						
					WorkerThread worker = new WorkerThread(task, callback, rsg, theDN, thePGInfo, thePHGI, thePortID, continueOnError);
					ProcessTask.addTask(worker);
				}
			} else {
				callback.done();
			}
		}  catch (Throwable e) {
			// Any failure is wrapped as CIM_ERR_FAILED and sent to the callback, followed by done,
			// so a waiting caller is released.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
			callback.done();
		}
	}
	
	/**
	 * Builds a ResourceGroupInfo from one back-end record if it passes the filter, and returns
	 * false only when a filter was set and matched, which tells the task set to stop; unfiltered
	 * runs always return true so that every record is converted.
	 */
	private static boolean processRsgInfo(IteratorCallback<ResourceGroupInfo> callback, Robj_interface_RSGgetRsg infoDetail, long dn, PGInfo pgInfo, PortandHostGroupInfo phgi, short portID, boolean continueOnError) {
		boolean matched = false, filter = false;
		
		ArrayList<Robj_interface_RJiLDEVIndex> ldevs = infoDetail.getLdevs();
		ArrayList<Robj_interface_RJiPGIndex> vdevs = infoDetail.getVdevs();
		ArrayList<Robj_interface_RSGHostGroupIndex> hostGrps = infoDetail.getHostGrps();
		ArrayList<Robj_interface_RJiPortIndex> ports = infoDetail.getPorts();
		
		if (dn != -1) {
			filter = true;
			// Splits the device number back into its DKC, CU and LDEV parts, which are checked
			// against info[0], info[1] and info[2].
			short[] info = BaseDeviceNumber.getDevIdStringValues(Long.toString(dn));
			
			for (Robj_interface_RJiLDEVIndex ldev : ldevs) {
				if (ldev.getSLDKC() == info[0] && ldev.getSCU() == info[1] && ldev.getSLDEV() == info[2]) {
					matched = true;
					break;
				}
			}
		} else if (pgInfo != null) {
			filter = true;
			
			for (Robj_interface_RJiPGIndex vdev : vdevs) {
				if (pgInfo.getFB4() == vdev.getIFB4() && pgInfo.getPG() == vdev.getIPG() ) {
					matched = true;
					break;
				}
			}
		} else if (phgi != null) {
			filter = true;
			
			for (Robj_interface_RSGHostGroupIndex hostGrp : hostGrps) {
				if (hostGrp.getSPort() == phgi.getPortID() && hostGrp.getSHostGroupId() == phgi.getHostgroupID()) {
					matched = true;
					break;
				}
			}
		} else if (portID != -1) {
			filter = true;
			
			for(Robj_interface_RJiPortIndex port : ports) {
				if (port.getSPort() == portID) {
					matched = true;
					break;
				}
			}
		} else {
			// No filter: every record matches, and filter stays false so the return value never
			// stops the run.
			filter = false;
			matched = true;
		}
		
		if (matched) {
			ResourceGroupInfo t = new ResourceGroupInfo(infoDetail.getRsg(), ldevs, vdevs, ports, hostGrps);
			
			callback.returnItem(t);
		}
		
		// For example, a dn filter that hits a record returns false, so the other queued tasks
		// skip their work.
		return !(filter && matched);
	}
	
	/**
	 * Key lists, each sorted in the constructor so that the worker's binary search can be used on
	 * them.
	 */
	private ArrayList<String> dns;
	private ArrayList<String> pgs;
	private ArrayList<String> hostGrps;
	private ArrayList<String> ports;
	private int id;
	private String nickName;
	
	/**
	 * Copy constructor, used to keep a group's old state before it is updated in place.
	 */
	private ResourceGroupInfo(ResourceGroupInfo other) {
		copy(other);
	}
	
	private ResourceGroupInfo(Robj_interface_RSGInfo rsgInfo, ArrayList<Robj_interface_RJiLDEVIndex> rsgLDEVs,
			ArrayList<Robj_interface_RJiPGIndex> rsgVDEVs, ArrayList<Robj_interface_RJiPortIndex> rsgPorts,
			ArrayList<Robj_interface_RSGHostGroupIndex> rsgHostGrps) {
		id = rsgInfo.getRsgId();
		nickName = rsgInfo.getNickname();
		// Each list is sized to its source and then sorted in natural String order, which is the
		// same order binarySearch uses later.
		dns = new ArrayList<String>(rsgLDEVs.size());
		
		for (Robj_interface_RJiLDEVIndex ldev : rsgLDEVs) {
			String dnStr = getDNString(ldev);
			
			dns.add(dnStr);
		}
		
		// The order is lexicographic, so port keys "10" and "2" sort as ["10","2"]; the search
		// uses the same order, so lookups still succeed.
		Collections.sort(dns);
		
		pgs = new ArrayList<String>(rsgVDEVs.size());
		
		for (Robj_interface_RJiPGIndex vdev : rsgVDEVs) {
			String pg = getPGString(vdev);
			
			pgs.add(pg);
		}
		
		Collections.sort(pgs);
		
		ports = new ArrayList<String>(rsgPorts.size());
		
		for(Robj_interface_RJiPortIndex rsgPort : rsgPorts) {
			String port = getPortIDStr(rsgPort);
			
			ports.add(port);
		}
		
		Collections.sort(ports);
		
		hostGrps = new ArrayList<String>(rsgHostGrps.size());
		
		for (Robj_interface_RSGHostGroupIndex hostGrp : rsgHostGrps) {
			String hostGrpStr = getHostGrpStr(hostGrp);
			
			hostGrps.add(hostGrpStr);
		}
		
		Collections.sort(hostGrps);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(ResourceGroupInfo o) {
		// Orders by id alone, which is the order the merge in compareCachedResourceGroup2Backend
		// depends on.
		Integer first = new Integer(this.id);
		Integer second = new Integer(o.getId());
		
		return first.compareTo(second);
	}
	
	/**
	 * Copies into new strings and lists, so later changes to either object do not alter the other.
	 */
	private void copy(ResourceGroupInfo other) {
		id = other.getId();
		nickName = new String(other.getNickName());
		dns = new ArrayList<String>(other.dns.size());
		
		for (String dn : other.dns) {
			dns.add(new String(dn));
		}
		
		pgs = new ArrayList<String>(other.pgs.size());
		
		for (String pg : other.pgs) {
			pgs.add(new String(pg));
		}
		
		ports = new ArrayList<String>(other.ports.size());
		
		for(String port : other.ports)
			ports.add(new String(port));
		
		// hostGrps is the only list checked for null here; when the other object has none, this
		// object's current hostGrps list is kept.
		if (other.hostGrps != null) {
			hostGrps = new ArrayList<String>(other.hostGrps.size());
			
			for (String hostGrp : other.hostGrps)
				hostGrps.add(new String(hostGrp));
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResourceGroupInfo other = (ResourceGroupInfo) obj;
		// Compares the id and nickname, then each key list in turn.
		if (id != other.id)
			return false;
		if (nickName == null) {
			if (other.nickName != null)
				return false;
		} else if (!nickName.equals(other.nickName))
			return false;
		// isStringListSame treats a null list on either side as a match.
		if (!isStringListSame(dns, other.dns))
			return false;
		if (!isStringListSame(hostGrps, other.hostGrps))
			return false;
		if (!isStringListSame(pgs, other.pgs))
			return false;
		if (!isStringListSame(ports, other.ports))
			return false;
		
		return true;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the nickName
	 */
	public String getNickName() {
		return nickName;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, and each null field counts as 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dns == null) ? 0 : dns.hashCode());
		result = prime * result + ((hostGrps == null) ? 0 : hostGrps.hashCode());
		result = prime * result + id;
		result = prime * result + ((nickName == null) ? 0 : nickName.hashCode());
		result = prime * result + ((pgs == null) ? 0 : pgs.hashCode());
		result = prime * result + ((ports == null) ? 0 : ports.hashCode());

		
		return result;
	}

	/**
	 * Returns true when either list is null, or when both have the same size and are equal element
	 * by element in order.
	 */
	private boolean isStringListSame(List<String> first, List<String> second) {
		boolean ret = true;
		
		if (first != null && second != null)  {
			if (first.size() == second.size()) {
				if (!first.equals(second))
					ret = false;
			} else
				ret = false;
		}
		
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ResourceGroupInfo [id=");
		builder.append(id);
		builder.append(", nickName=");
		builder.append(nickName);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * One unit of parallel work in one of two modes: converting and filtering a back-end record,
	 * or binary-searching one cached group for a key.
	 */
	private static class WorkerThread implements Task {
		/**
		 * NONE means no key list is searched, so the task returns nothing and does not stop the
		 * others.
		 */
		enum SearchType {
			NONE, DN, PG, PHGI, PORT
		};
		
		/**
		 * The TaskProcessor is shared by every task in one run; its stop flag and done counter
		 * coordinate them.
		 */
		private final TaskProcessor mTheTask;
		private final IteratorCallback<ResourceGroupInfo> mCallback;
		private final boolean mContinueOnError;
		
		/**
		 * Fields for the conversion mode; they keep the -1/null sentinels when a field is not used
		 * as a filter.
		 */
		private Robj_interface_RSGgetRsg mInfoDetail;
		private long mDN;
		private PGInfo mPGInfo;
		private PortandHostGroupInfo mPHGI;
		private short mPortID;
		
		/**
		 * Fields for the search mode; mSearch selects which mode doTask runs.
		 */
		private ResourceGroupInfo mRSG;
		private String mKey;
		private boolean mSearch;
		private SearchType mSearchType;
		
		/**
		 * Sets the shared fields and gives every mode-specific field its "no filter" default.
		 */
		private WorkerThread(TaskProcessor task, IteratorCallback<ResourceGroupInfo> callback, boolean continueOnError) {
			mTheTask = task;
			mCallback = callback;
			mContinueOnError = continueOnError;
			
			mInfoDetail = null;
			mDN = -1;
			mPGInfo = null;
			mPHGI = null;
			mPortID = (short)-1;
			
			mRSG = null;
			mKey = null;
			mSearch = false;
			mSearchType = SearchType.NONE;
		}
		
		/**
		 * Search mode, used by findSpecificResourceGroupInfo over cached groups.
		 */
		public WorkerThread(TaskProcessor task,
				IteratorCallback<ResourceGroupInfo> callback,
				ResourceGroupInfo rsg, String key, SearchType searchType, boolean continueOnError) {
			this(task, callback, continueOnError);
			
			mRSG = rsg;
			mKey = key;
			mSearch = true;
			mSearchType = searchType;
		}
		
		/**
		 * Conversion mode, used by getUnCachedResourceInfo for each back-end record.
		 */
		private WorkerThread(TaskProcessor theTask,
				IteratorCallback<ResourceGroupInfo> callback,
				Robj_interface_RSGgetRsg infoDetail, long dn,
				PGInfo pgInfo, PortandHostGroupInfo phgi, 
				short portID, boolean continueOnError) {
			this(theTask, callback, continueOnError);
			
			mInfoDetail = infoDetail;
			mPortID = portID;
			mDN = dn;
			mPGInfo = pgInfo;
			mPHGI = phgi;
		}
		
		/* (non-Javadoc)
		 * @see com.elbelio.smi.paralleltasker.Task#doTask()
		 */
		@Override
		public void doTask() {
			try {
				// A task that starts after another has already matched does no work, but still
				// counts itself done in the finally block.
				if (!mTheTask.shouldStop()) {
					boolean ret;
					
					if (!mSearch)
						ret = processRsgInfo(mCallback, mInfoDetail, mDN, mPGInfo, mPHGI, mPortID, mContinueOnError);
					else
						ret = searchForResourceGroupInfo();
					
					// A false result means a filtered match was found, so the remaining tasks are
					// told to stop.
					if (ret == false)
						mTheTask.setStop(true);
				}
			} catch (Exception e) {
				WBEMException we;
				
				// Errors are sent to the callback as WBEMException; others are wrapped as
				// CIM_ERR_FAILED, and the run is stopped.
				if (e instanceof WBEMException)
					we = (WBEMException)e;
				else 
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				
				mCallback.exceptionOccurred(we);
				
				mTheTask.setStop(true);
			} finally {
				// Runs on success, error and skip alike, so the countdown always reaches zero; the
				// task that brings it below 1 is the one that calls done.
				int counter = mTheTask.taskDone();
				
				if (counter < 1)
					mCallback.done();
			}
		}
		
		private boolean searchForResourceGroupInfo() {
			boolean ret = true;
			ArrayList<String> list2Search;
			
			// Picks the key list that matches the search type; NONE leaves no list to search.
			switch(mSearchType) {
			case DN:
				list2Search = mRSG.dns;
				break;
			case PG:
				list2Search = mRSG.pgs;
				break;
			case PHGI:
				list2Search = mRSG.hostGrps;
				break;
			case PORT:
				list2Search = mRSG.ports;
				break;
			default:
				list2Search = null;
				break;
			}
			
			if (list2Search != null) {
				// Depends on the list being sorted in natural String order, which the constructor
				// ensures; a negative result means the key is absent.
				int match = Collections.binarySearch(list2Search, mKey);
				
				// A miss returns true so the other tasks go on; a hit returns the group and
				// returns false so the run stops.
				if (match < 0) {
					ret = true;
				} else {
					mCallback.returnItem(mRSG);
					ret = false;
				}
			}

			return ret;
		}
	}
}
