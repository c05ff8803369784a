/*
 * Represents one host group on one storage port, with its controller, host mode, option bits,
 * nickname and host WWNs, and holds the static operations that read and change such groups. Change
 * operations only build remote request objects from an RMIObjectCache and append them to a
 * caller's method list. Reads go through getPortandHostGroupInfo, which answers from a keyed cache
 * when the class is cached. Otherwise it runs one WorkerThread per port detail, each calling
 * processInfoDetail to filter groups and push instances to an IteratorCallback. addPathToMap makes
 * the keys the cached reads look up, and the cache-maintenance methods use it to keep the cache in
 * step.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AddHostgroup;
import lanvivan.common.Robj_interface_AddLUPath;
import lanvivan.common.Robj_interface_AddWWN;
import lanvivan.common.Robj_interface_DelHostgroup;
import lanvivan.common.Robj_interface_DelLUPath;
import lanvivan.common.Robj_interface_DelWWN;
import lanvivan.common.Robj_interface_RJiHostGroup;
import lanvivan.common.Robj_interface_RJiHostGroupInfoDetail;
import lanvivan.common.Robj_interface_RJiPortIndex;
import lanvivan.common.Robj_interface_RJiWWN;
import lanvivan.common.Robj_interface_SetHostMode;
import lanvivan.common.Robj_interface_SetSecuritySwitchInfo;
import lanvivan.serverux.data.SANRmiException;

/**
 * Instances are built only through the constructor from values read off the array or from a new
 * group request. mHostWWNs and mWWNNickName start empty and are filled by addHostWWNs. equals and
 * hashCode use every instance field, so two entries for the same port and group differ when their
 * WWN lists or nicknames differ.
 */
public class PortandHostGroupInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * This class is a local worker for the processInfoDetail() method
	 * it is intended to be submitted to the Task/Processor framework
	 */
	private static class WorkerThread implements Task {
		
		/**
		 * These are the filter arguments, passed unchanged to processInfoDetail. The worker adds
		 * only the shared TaskProcessor, which is used both to stop the other workers and to count
		 * finished ones.
		 */
		final private Robj_interface_RJiHostGroupInfoDetail mInfoDetail;
		final private String mClientType;
		final private String mSystemName;
		final private String mCtrID;
		final private String mPortID;
		final private String mDomainID;
		final private String mHostWWN;
		final private boolean mHostWWNReq;
		final private TaskProcessor mTheTask;
		final private IteratorCallback<PortandHostGroupInfo> mCallback;
		final private boolean mContinueOnError;
		final private String mSerialNumber;
		
		private WorkerThread(final String serialNum, final TaskProcessor theTask, final IteratorCallback<PortandHostGroupInfo> callback, 
				Robj_interface_RJiHostGroupInfoDetail infoDetail, final String systemName, final String ctrID, final String portID, 
				final String domainID, final String hostWWN, final boolean hostWWNReq, final String clientType, final boolean continueOnError) {
			
			mSerialNumber = serialNum;
			mInfoDetail=infoDetail;
			mTheTask = theTask;
			mCallback = callback;
			mSystemName = systemName;
			mCtrID = ctrID;
			mPortID = portID;
			mDomainID = domainID;
			mHostWWNReq = hostWWNReq;
			mContinueOnError = continueOnError;
			mHostWWN = hostWWN;
			mClientType = clientType;
		}
	
		/**
		 * Skips the work when another worker has already asked the processor to stop. A false
		 * result from processInfoDetail means the scan should end: the callback wants no more
		 * items, a WWN match was found, or an error occurred with continueOnError off. In that
		 * case the stop flag is set for the workers still queued.
		 */
		@Override
		public void doTask() {		
				
			try {
				if(!mTheTask.shouldStop()) {
					boolean ret = PortandHostGroupInfo.processInfoDetail(mSerialNumber, mCallback, mInfoDetail, mSystemName, 
							mCtrID, mPortID, mDomainID, mHostWWN, mHostWWNReq, mClientType, mContinueOnError); 
					if(!ret) {
						mTheTask.setStop(true);
					}
				}
			}catch(Exception e) {
				// Any failure reaches the callback as a WBEMException, with non-WBEM exceptions
				// wrapped as CIM_ERR_FAILED, and the whole scan is told to stop.
				WBEMException we;
				
				if(e instanceof WBEMException) {
					we = (WBEMException)e;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				}
				
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
				
			}finally {
				// Runs on every path, including skipped and failed ones, so each worker is
				// counted. The worker whose taskDone call brings the count below 1 is the one that
				// signals done on the callback.
				int counter = mTheTask.taskDone();
				if(counter<1) {
					mCallback.done();
				}
			}
		}
	}
		
	/**
	 * Array class used as the type token in every isCached, getCachedObject and cache add or
	 * remove call in this class.
	 */
	private static Class<PortandHostGroupInfo[]> clz = PortandHostGroupInfo[].class;
	/**
	 * Holds the host group IDs that getFreeHostGroup has handed out but that have not yet been
	 * seen in a port listing, keyed by port number. Because it is static, it is shared by every
	 * caller in the JVM. Two concurrent creations on one port therefore see each other's
	 * reservations.
	 */
	private static Hashtable<Short, Set<Short>> usedHostGrpOnPort = new Hashtable<Short, Set<Short>>();
	
	private String serialNumber;
	private short mPortID;
	/**
	 * Not supplied by callers; the constructor derives it from the port through FCPort.
	 */
	private short mCtrlID;
	private String systemName;
	/**
	 * Host WWNs as hex strings. The list holds a single entry when the instance was built for a
	 * specific WWN match.
	 */
	private ArrayList<String> mHostWWNs;
	private short mHostGroupID;
	private String clientType;
	private UnsignedInteger16 mHostMode;
	/**
	 * Host mode option bits; getHostModeOption turns the index of each set bit into a value.
	 */
	private BitSet mBTOption;
	private String mHostGroupNickName;
	/**
	 * Maps each WWN hex string in mHostWWNs to the nickname read from the array for it.
	 */
	private Hashtable<String, String> mWWNNickName;
		
	/**
	 * Appends one LU path creation request to pMethodList and returns 0; nothing is sent to the
	 * array here. Port, CU and LDEV must be below 256, the host group below 255 and the LUN below
	 * 2048. Otherwise it throws before any remote object is created, so the list is left
	 * unchanged.
	 */
	public static int addLUPath( final List<Object> pMethodList , RMIObjectCache rmiObjCache
			, final short pPort , final short pHostGroup , final short ldkcNum, final short pCUNum, final short pLdevNum, final short pLun )
	throws WBEMException, RemoteException, SANRmiException
	{
		int ret = 5;
		if ( null == pMethodList || 256<=pPort || 255<=pHostGroup || 2048<=pLun)
		{
			throw new WBEMException( 
					"Invalid params for addLUPath. MethodList: " + pMethodList 
					+ ", Port: " + pPort + ", HostGroup: " + pHostGroup + ", Lun: " + pLun);
		}
		if ( 256<=pCUNum || 256<=pLdevNum )
		{
			throw new WBEMException( 
					"Invalid CU/LDEV for addLUPath. CU #: " + pCUNum + ", LDEV #: " + pLdevNum);
		}

		// The request object comes from the RMI object cache by type code. Each setter below fills
		// one field of the path being added.
		Robj_interface_AddLUPath AddLUPath = (Robj_interface_AddLUPath)rmiObjCache.createObj( 100728880 );
		AddLUPath.setSPort( pPort );
		AddLUPath.setSHostGroup( pHostGroup );
		AddLUPath.setSLUN( pLun );
		AddLUPath.setSLDEV( pLdevNum );
		AddLUPath.setSLDKC( ldkcNum );
		AddLUPath.setSCU( pCUNum );
		pMethodList.add( AddLUPath );
		ret = 0;
		return ret;
	}
	
	/**
	 * Appends one request registering all the given host WWNs on the port's host group, and
	 * returns 0. Each WWN must be 16 hex digits. An empty array makes getObjWWN return null, which
	 * is turned into a WBEMException, so every failure throws. Remote and SAN RMI errors are
	 * rethrown as CIM_ERR_FAILED.
	 */
	public static int addWWN( final List<Object> pMethodList , RMIObjectCache rmiObjCache
			, final short pPort , final short pHostGroup , final String[] pHostWWNs ) throws WBEMException
	{
		int ret = 5;
		if ( null == pMethodList || null == pHostWWNs || 256<=pPort || 255<=pHostGroup ) {
			
			throw new WBEMException("addWWN invalid parameter: methodList: " + pMethodList 
					+ ", HostWWNs: " +  Arrays.toString(pHostWWNs) + ", Ports: " + pPort + ", HostGroup: " + pHostGroup);
		}

		Robj_interface_RJiWWN[] objWWNs = getObjWWN(rmiObjCache, pPort, pHostGroup, pHostWWNs);
		if(null != objWWNs) {

			try {
				Robj_interface_AddWWN addWWN = (Robj_interface_AddWWN)rmiObjCache.createObj( 100728893 );
				addWWN.setSPort( pPort );
				addWWN.setSHostgroupID( pHostGroup );
				addWWN.setObjWWN(objWWNs);	
				pMethodList.add( addWWN );
				ret = 0;
			} catch(RemoteException re) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, re.getMessage(), null, re);
			} catch (SANRmiException sre) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, sre.getErrMsgEn(), null, sre);
			}
		}
		else {
			throw new WBEMException("getObjWWN returned null, port: " + pPort + ", HostGroup: " + pHostGroup + ", HostWWNs: " +  Arrays.toString(pHostWWNs));
		}
		return ret;
	}
	
	/**
	 * Appends, in order, a security switch-on request for the port, the host group creation, and a
	 * host mode 0 request with no option bits. A hostGrp of -1 asks getFreeHostGroup for an ID:
	 * for example, port 3 with groups 0 to 6 listed yields 7, with nickname "3.7". On success
	 * returnPortInfo[0] holds a new instance and 0 is returned. Null inputs, an empty array or a
	 * port of 256 and up return 5.
	 */
	public static int createNewHostGroup( final List<Object> pMethodList, PortandHostGroupInfo[] returnPortInfo 
			, RMIObjectMapping rmiMap, FCPort pFCPort, short hostGrp,  Logger pLogger ) throws WBEMException
	{
		int ret = 5;
	    short portNum = pFCPort.getPort();
		if ( null != pMethodList && null != returnPortInfo && returnPortInfo.length > 0 && 256>portNum ) {
			 
			try {
				RMIObjectCache rmiObjCache = rmiMap.getRMIObject();

				// Appended first, so the security switch request comes before the host group
				// request in the list. When no free group is found afterwards, this entry stays in
				// the list and 5 is returned.
				turnOnLunSecurity( pMethodList , pFCPort , rmiObjCache );
				
				Robj_interface_AddHostgroup addHostGroup = (Robj_interface_AddHostgroup)rmiObjCache.createObj( 100728892 );
				addHostGroup.setSPort( portNum );
				
				if(hostGrp == -1) {
					hostGrp = getFreeHostGroup(rmiObjCache, portNum, pLogger);
				}
				if(hostGrp > -1) {
					addHostGroup.setSHostgroupID(hostGrp);
					addHostGroup.setStrHostgroupNickName(portNum + "." + hostGrp);
					pMethodList.add(addHostGroup);	
					//set host mode 00 as the default
					setHostMode(pMethodList, rmiObjCache, portNum, hostGrp); 
					// Built with host mode 0, null option bits and a null nickname, matching the
					// default that was just queued. The serial number and system name come from
					// the mapping.
					returnPortInfo[0] = new PortandHostGroupInfo(rmiMap.getSerialNumber(), portNum, addHostGroup.getSHostgroupID(), (byte)0, rmiMap.getStorageSystemName(),(BitSet) null, (String)null);
					ret = 0;
				}
			} catch (Throwable e) {
				// Any failure, including remote and SAN RMI errors, becomes a CIM_ERR_FAILED
				// WBEMException.
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			}
		}
		return ret;
	}
	
	/**
	 * Appends a host group delete request and returns 0. A port above 256, a group above 255,
	 * group 0 or a null list is only logged as a warning and gives 5, with nothing appended.
	 * Remote and SAN RMI errors are rethrown as CIM_ERR_FAILED.
	 */
	public static int deleteHostGroup( final List<Object> pMethodList, RMIObjectMapping rmiobj, final short pPort, final short pHostGroup
			, Logger pLogger) throws WBEMException
	{
		int ret = 5;
		
		if(256 < pPort) {
			pLogger.warning("deleteHostGroup:The specified port, " + pPort + 
					  ", is greater then the maximum port number, " + 256);
		}
		else if(255<pHostGroup) {
			pLogger.warning("deleteHostGroup:The specified hostgroup, " + pHostGroup + 
					", is greater then the maximum host number, " + 255);
		}
		else if(0 == pHostGroup) {
			pLogger.warning("deleteHostGroup:Cannot delete hostgroup number 0");
		}
		else if(null==pMethodList) {
			pLogger.warning("deleteHostGroup:methodlist is null");
		}
		else {
			try {
				RMIObjectCache rmiObjCache = rmiobj.getRMIObject();
				Robj_interface_DelHostgroup delHostGroup = 
					(Robj_interface_DelHostgroup)rmiObjCache.createObj(100728896);			
				delHostGroup.setSPort(pPort);
				delHostGroup.setSHostgroupID(pHostGroup);
				pMethodList.add(delHostGroup);	
				ret = 0;
			} catch (RemoteException re) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, re.toString(), null, re);
			} catch (SANRmiException sre) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, sre.toString(), null, sre);
			}
		}
		return ret;
	}

	/**
	 * Appends a request deleting the LU path for the port, group and LUN, and returns 0. With a
	 * null list, a port of 256 or more, a group of 255 or more, or a LUN of 2048 or more it
	 * returns 5 without creating anything. Remote errors propagate as they are, since the method
	 * throws Exception.
	 */
	public static int deleteLUPath( final List<Object> pMethodList , RMIObjectCache rmiObjCache
				, final short pPort , final short pHostGroup, final short pLun )
			throws Exception
	{
		int ret = 5;
		if ( null != pMethodList && pPort < 256 && pHostGroup < 255 && pLun < 2048 )
		{
			Robj_interface_DelLUPath delLUPath = (Robj_interface_DelLUPath)rmiObjCache.createObj( 100728881 );
			delLUPath.setSPort( pPort );
			delLUPath.setSHostGroup( pHostGroup );
			delLUPath.setSLUN( pLun );
			pMethodList.add( delLUPath );
			ret = 0;
		}
		return ret;
	}


	/**
	 * Uses the same range rules as deleteLUPath. It builds the WWN objects with getObjWWN and
	 * appends one delete request for all of them. An empty WWN array gives 5 with nothing
	 * appended, while a malformed WWN makes getObjWWN throw a WBEMException.
	 */
	public static int deleteWWN( final List<Object> pMethodList , RMIObjectCache rmiObjCache
			, final short pPort , final short pHostGroup, final String[] pHostWWNs )
	throws Exception
	{
		int ret = 5;
		if ( null != pMethodList && null != pHostWWNs && 256>pPort && 255>pHostGroup )
		{

			Robj_interface_RJiWWN[] objWWNs = getObjWWN(rmiObjCache, pPort, pHostGroup, pHostWWNs);
			if(null != objWWNs) {
				
				Robj_interface_DelWWN DelWWN = (Robj_interface_DelWWN)rmiObjCache.createObj( 100728897 );
				DelWWN.setSPort( pPort );
				DelWWN.setSHostgroupID( pHostGroup );
				DelWWN.setObjWWN(objWWNs);
				pMethodList.add( DelWWN );
				ret = 0;
			}
		}
		return ret;
	}
	
	/**
	 * Used both by the constructor and by processInfoDetail's controller filter, so both derive
	 * the controller from the port the same way.
	 */
	public static short getCtrIDUsingPortID( short portID, String serialNum ) throws WBEMException
	{
		return FCPort.getCtrlID( portID, serialNum );
	}
	
	/**
	 * returns a hostgrp id on the port that is neither present on the storage system
	 * nor already handed out from the local cache, or -1 if none is free
	 */
	public static short getFreeHostGroup(RMIObjectCache rmiObj, short pPort, Logger pLogger) throws Exception {

		short ret = -1;
		HashSet<Short> set = new HashSet<Short>();
		int numHostGroups = 0;
		
		// Reads the port's current groups through the normal read path. That path answers from the
		// cache when the class is cached and from the array otherwise.
		CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
		getPortandHostGroupInfo(rmiObj, callback, rmiObj.getSMISMappingContainer().getStorageSystemName(), 
				null, Short.toString(pPort), 
				null, null, false, null, false);
		LinkedList<PortandHostGroupInfo> phgis = callback.getReturnValue();
		callback = null;
		
		Set<Short> usedHostGrp;
		// The set is created under the table's lock so that two callers for one port share a
		// single set. The set itself is synchronized for the single-step calls below.
		synchronized(usedHostGrpOnPort) {
			usedHostGrp = usedHostGrpOnPort.get(pPort);
			if(null == usedHostGrp) {
				//create synchronized set for used host groups
				usedHostGrp = Collections.synchronizedSet(new HashSet<Short>());
				usedHostGrpOnPort.put(pPort, usedHostGrp);
			}
		}
		
		PortandHostGroupInfo phgi;
		// An ID that now appears in the listing is dropped from the reserved set, because the
		// listing already counts it. Every listed ID goes into set.
		while((phgi = phgis.poll()) != null) {
			short hostGrp = phgi.getHostgroupID();
			if(usedHostGrp.contains(hostGrp)) {
				usedHostGrp.remove(Short.valueOf(hostGrp));
			}
			set.add(hostGrp);
			numHostGroups++;
		}
		
		// Reserved IDs not yet listed count toward the limit too: for example, 250 listed plus 5
		// reserved gives 255, which is not below 255, so -1 is returned.
		numHostGroups += usedHostGrp.size();
		if(255 > numHostGroups) {
			
			synchronized(usedHostGrp) {
				// Scans 1 to 254, so group 0 is never returned. The first ID found in neither set
				// is reserved in usedHostGrp while its lock is held, so a concurrent caller on the
				// same port skips it. Example: listed {0,1,2} and reserved {3} returns 4.
				for(short i = 1 ; i<255 && -1 == ret; i++) {
					if(!set.contains(i) && !usedHostGrp.contains(i)) {
						ret = i;
						usedHostGrp.add(ret);
					}
				}
			}
		}
		else {
			pLogger.info("CreateNewHostGroup:There are already " + numHostGroups + " hostgroups on port " + pPort +
					     " but the maximum allowed hostgroups per port is " + 255);
		}
		
		return ret;
	}
	
	/**
	 * Turns a 16-digit hex WWN into 8 bytes, two digits per byte: for example, "0a1b2c3d4e5f6071"
	 * gives 0x0a, 0x1b and so on up to 0x71. A null WWN or any other length throws
	 * IllegalArgumentException, and a non-hex pair throws NumberFormatException from parseInt.
	 * Pairs above 7f become negative bytes through byteValue.
	 */
	private static byte[] getHostWWNsBytes(String hostWWN) throws Exception {
		
		byte[] ret = new byte[8];
		
		if(null != hostWWN && hostWWN.length()==16) {
			for(int i =0; i<ret.length; i++) {
				String hexVal = hostWWN.substring(i*2, (i*2)+2);
				ret[i] = new Integer(Integer.parseInt(hexVal, 16)).byteValue();
			}
		}
		else {
			throw new IllegalArgumentException("hostWWN is invalid: " + hostWWN);
		}
		return ret;
	}
	
	/**
	 * Builds one remote WWN object per input string, with its bytes from getHostWWNsBytes and its
	 * nickname set to the same string. Returns null for a null or empty array. Any failure,
	 * including a malformed WWN, is wrapped in a WBEMException, so a partial array is never
	 * returned.
	 */
	private static Robj_interface_RJiWWN[] getObjWWN(RMIObjectCache rmiObjCache, short pPort, short pHostGroup, String[] pHostWWNs)
	   throws WBEMException
	{
		Robj_interface_RJiWWN[] ret=null;
		
		if(null != pHostWWNs && pHostWWNs.length > 0) {
			
			try {				
				ret = new Robj_interface_RJiWWN[pHostWWNs.length];		
				
				for(int i = 0; i<pHostWWNs.length; i++) {
				
					Robj_interface_RJiWWN objWWN = (Robj_interface_RJiWWN)rmiObjCache.createObj(100728856);
					objWWN.setByWWN(getHostWWNsBytes(pHostWWNs[i]));
					objWWN.setStrWWNNickName(pHostWWNs[i]);
					ret[i] = objWWN;
				}
				
			} catch(RemoteException re) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, re.getMessage(), null, re);
			} catch (SANRmiException sre) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, sre.getErrMsgEn(), null, sre);	
			} catch (Throwable t) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
			}
		}
		return ret;
	}
	
	/**
	 * Used when no RMI object is given. It runs the full read for every registered mapping with
	 * the same callback, so items from all systems reach that one callback. Null mappings are
	 * logged and skipped.
	 */
	private static void getPortandHostGroupInfo(IteratorCallback<PortandHostGroupInfo> callback, String systemName, 
	                                            String ctrID, String portID, String domainID, String hostWWN, 
												boolean hostWWNReq, String clientType, boolean continueOnError) 
	  throws WBEMException {
		
		Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
		
		for(RMIObjectMapping mapObj : mappings) {
			if(null != mapObj) {

				getPortandHostGroupInfo(mapObj.getRMIObject(), callback, systemName, ctrID, portID, 
						domainID, hostWWN, hostWWNReq, clientType, continueOnError);
			}
			else {
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the objects returned from getAllMappings is null");
			}
		}
	}
	
	/**
	 * Brings the cache in line with the array for the listed ports. It reads every group from the
	 * array, groups them by port, then reads the cached entries for each modified port. Entries
	 * found only on the array are appended to the caller's added list, and entries found only in
	 * the cache to removed. Because equals compares all fields, a changed group shows up in both
	 * lists. Added entries are then put into the cache and removed ones taken out, under every key
	 * addPathToMap makes.
	 */
	public static void modifyCachedPHGI(List<Short> modifiedPorts,
			List<PortandHostGroupInfo> added,
			List<PortandHostGroupInfo> removed, String serialNum) throws WBEMException {
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		//sort out the actual PGHI's
		CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
		RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
		AbstractMap<Short, List<PortandHostGroupInfo>> sortedPGHI;
		try
		{
			getUnCachedPortandHostGroupInfo(mapping.getRMIObject(), callback, null, 
					null, null, null, false, null, true);
			Queue<PortandHostGroupInfo> actualPGHI = callback.getReturnValue();
			// sortRelaPHGIByPortID drains the queue with poll, so anything still in it afterwards
			// is logged as not sorted.
			sortedPGHI = sortRelaPHGIByPortID(actualPGHI);
			if(!actualPGHI.isEmpty()) logger.log(Level.SEVERE, "While modifying cached PHGI on {0} we failed to sort out all uncached information: {1}",new Object[]{serialNum, Arrays.toString(actualPGHI.toArray())});
		}
		catch(WBEMException we)
		{
			throw we;	
		}
		catch(Throwable t)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred getting PGHI's from " 
					+ serialNum, null, t);
		}
		callback = null;
		logger.log(Level.INFO, "Processing {0} modified PortandHostGroupInfos for {1}", new Object[]{modifiedPorts.size(), serialNum});
		// A failed cache read for one port is logged and that port is skipped, which leaves it out
		// of both lists.
		for(Short modifiedPort : modifiedPorts) {
			callback = new CommonClassAsList<PortandHostGroupInfo>();
			try
			{
				getPortandHostGroupInfo(mapping.getRMIObject(), callback, null, null, 
						modifiedPort.toString(), null, null, false, null, false);
			}
			catch(Throwable t)
			{
				logger.log(Level.SEVERE, "Exception occurred getting PGHI(" + modifiedPort + ") from cache " + t , t);
				continue;
			}
			LinkedList<PortandHostGroupInfo> cachedPHGI = callback.getReturnValue();
			callback = null;
			List<PortandHostGroupInfo> actualPGHI = sortedPGHI.get(modifiedPort);
			// Example: cached {A,B} and actual {B,C} add C to added and A to removed. B is equal
			// in both, so it lands in neither list.
			if(cachedPHGI != null && actualPGHI != null)
			{ //both exist, sort for added and removed
				added.addAll(actualPGHI);
				added.removeAll(cachedPHGI);
				cachedPHGI.removeAll(actualPGHI);
				removed.addAll(cachedPHGI);
			}
			else if(cachedPHGI == null && actualPGHI != null)
			{//added
				added.addAll(actualPGHI);
			}
			else if(cachedPHGI != null & actualPGHI == null)
			{//remove
				removed.addAll(cachedPHGI);
			}
		}
		HashMap<String, List<PortandHostGroupInfo>> pghiMap = new HashMap<String, List<PortandHostGroupInfo>>();
		for(PortandHostGroupInfo phgi : added) {
			addPathToMap(pghiMap, phgi);
		}
		
		CacheLib.addDataToCache(pghiMap, added, clz, serialNum);
		// The map is cleared and reused, so the removal step sees only the keys of the removed
		// entries.
		pghiMap.clear();

		removeItemsFromMapInCache(pghiMap, removed, serialNum);
	}

	
	/**
	 * Splits an ID made of serial, controller, port, domain and host WWN on its last four dots. It
	 * works from the end, so the serial part may itself contain dots: "A.B.1.5.2.50060e8" gives
	 * ["A.B","1","5","2","50060e8"]. With fewer than four dots, only the trailing fields found are
	 * filled and the rest stay null. A null instID throws NullPointerException.
	 */
	public static String[] parseInstanceID(String instID) {
		  //Device serial number . controllerID . portID . domainID . hostWWN 
		  String[] ret = new String[5];
		  int hostwwnIdx = instID.lastIndexOf(".");
		  if(-1 != hostwwnIdx) {
			  ret[4] = instID.substring(hostwwnIdx+1);
			  int domainIDIdx = instID.lastIndexOf(".", hostwwnIdx-1);
			  if(-1 != domainIDIdx) {
				  ret[3] = instID.substring(domainIDIdx+1, hostwwnIdx);
				  int portIDIdx = instID.lastIndexOf(".", domainIDIdx-1);
				  if(-1 != portIDIdx) {
					  ret[2] = instID.substring(portIDIdx+1, domainIDIdx);
					  int ctrIDIdx = instID.lastIndexOf(".", portIDIdx-1);
					  if(-1 != ctrIDIdx) {
						  ret[1] = instID.substring(ctrIDIdx+1, portIDIdx);
						  ret[0] = instID.substring(0, ctrIDIdx);
					  }
				  }
			  }
		  }
		  
		  return ret;
	}
	
	/**
	 * Appends a request setting host mode 0 with an all-clear 256-bit option set for the group.
	 * createNewHostGroup queues it as the default for each new group.
	 */
	private static void setHostMode(final List<Object> pMethodList, RMIObjectCache rmiObjCache
                                    , short portNum, short hostGroup) throws Exception{
		Robj_interface_SetHostMode hostMode = (Robj_interface_SetHostMode)rmiObjCache.createObj( 100728889 );		
		hostMode.setSPort(portNum);
		hostMode.setSHostgroupID(hostGroup);
		hostMode.setByHostMode((byte)0);
		
		BitSet bt = new BitSet(256);
		bt.clear();
		hostMode.setBtOption(bt);
		
		pMethodList.add( hostMode );
	}
	
	/**
	 * Groups entries into per-port lists in queue order, removing them from the queue as it goes.
	 * Ports with no entries get no key in the returned map.
	 */
	private static AbstractMap<Short, List<PortandHostGroupInfo>> sortRelaPHGIByPortID
	(Queue<PortandHostGroupInfo> unsorted)
	{
		HashMap<Short, List<PortandHostGroupInfo>> ret 
			= new HashMap<Short, List<PortandHostGroupInfo>>();
		PortandHostGroupInfo phgi;
		while((phgi = unsorted.poll()) != null)
		{
			List<PortandHostGroupInfo> qByPort = ret.get(phgi.getPortID());
			if(qByPort == null)
			{
				qByPort = new ArrayList<PortandHostGroupInfo>();
				ret.put(phgi.getPortID(), qByPort);
			}
			qByPort.add(phgi);
		}
		return ret;
	}
	
	/**
	 * Appends a security switch request with SECURITY_SWITCH_ON for the port. With any null
	 * argument it appends nothing and does not throw.
	 */
	private static void turnOnLunSecurity(final List<Object> pMethodList,FCPort pFCPort, RMIObjectCache rmiObjCache)
	  throws Exception
	{
		if(null != pMethodList && null != rmiObjCache && null != pFCPort) {
			
			Robj_interface_SetSecuritySwitchInfo setSecuritySwitchInfo = 
				(Robj_interface_SetSecuritySwitchInfo)rmiObjCache.createObj( 100728899 );	
			setSecuritySwitchInfo.setBySwitchOnOff(SECURITY_SWITCH_ON);
			setSecuritySwitchInfo.setSPort(pFCPort.getPort());
			pMethodList.add( setSecuritySwitchInfo );		
		}
	}
	
	private static byte SECURITY_SWITCH_ON=1;
	
	/**
	 * Copies the group's WWNs into phgi as hex strings with their nicknames, skipping null hex
	 * strings and WWNs already present. With hostWWN2Match set, nothing is added until a WWN
	 * equals the match exactly; then the list is replaced by that single WWN, its nickname is
	 * recorded, and it returns true. Without a match the list is left as it was. Without a match
	 * string it adds every WWN and returns false.
	 */
	private static boolean addHostWWNs(Robj_interface_RJiHostGroup hostGroup, PortandHostGroupInfo phgi, 
			Robj_interface_RJiWWN[] hostWWNs, String hostWWN2Match)
	  throws Exception
	{
		boolean ret = false;
		for(Robj_interface_RJiWWN hostWWN : (null == hostWWNs) ? new Robj_interface_RJiWWN[0] : hostWWNs)
		{
			byte[] wwn = hostWWN.getByWWN();
			String nick = hostWWN.getStrWWNNickName();
			String hexString = ProviderLibs.getHexString(wwn);
			if(null != hexString && !phgi.mHostWWNs.contains(hexString)) {
				
				if(null != hostWWN2Match) {
					if(hexString.compareTo(hostWWN2Match)==0) {
						phgi.mHostWWNs = new ArrayList<String>();
						phgi.mHostWWNs.add(hexString);
						phgi.mWWNNickName.put(hexString, nick);
						ret=true;
						break;
					}
				}
				else {
					phgi.mHostWWNs.add(hexString);
					phgi.mWWNNickName.put(hexString, nick);
				}				
			}
		}
		return ret;
	}

	/**
	 * Files one entry under each key the cached read path can ask for: client type, controller,
	 * port, port plus group, and port plus group plus controller. It adds a shared key for entries
	 * that have WWNs, and for each WWN both the WWN alone and the WWN joined to the port, group
	 * and controller key. Several keys are chained from the one before, so the lookup in
	 * getPortandHostGroupInfo must chain them in the same order.
	 */
	private static void addPathToMap(HashMap<String, List<PortandHostGroupInfo>> pghiMap, PortandHostGroupInfo port) 
	{
		String key = null;
		
		key = CacheLib.getPHGIClientType(port.getClientType());
		CacheLib.addToMap(pghiMap, key, port);
		
		key=null;
		key = CacheLib.getPHGIControlID(port.getCtrlID());
		CacheLib.addToMap(pghiMap, key, port);

		key=null;
		key = CacheLib.getPHGIPortID(port.getPortID());
		CacheLib.addToMap(pghiMap, key, port);
		
		// Built from the port key, and the next key is built from this one, giving the port, group
		// and controller key that instance lookups rebuild.
		key = CacheLib.getPHGIDomain(key, port.getHostgroupID());
		CacheLib.addToMap(pghiMap, key, port);

		key = CacheLib.getPHGIControlID(key, port.getCtrlID());
		CacheLib.addToMap(pghiMap, key, port);
		
		String portDomainControlIDKey = key;

		if(!port.mHostWWNs.isEmpty()) {

			key = null;
			key = CacheLib.getPHGIHost();
			CacheLib.addToMap(pghiMap, key, port);
		}
		
		key = null;
		for(String wwn : port.getHostWWNs()) {
			
			key = CacheLib.getPHGIHostWWN(wwn);
			CacheLib.addToMap(pghiMap, key, port);
			
			// Prefixing the WWN key to the chained key matches the form getPHGIHostWWN(hostWWN) +
			// key that is used to look up a single WWN instance.
			key = key + portDomainControlIDKey;
			CacheLib.addToMap(pghiMap, key, port);
			key = null;
		}
	}
	
	/**
	 * Reads every group from the array, keeps those on the added ports, files them under their
	 * keys in the cache and returns them. addedPorts is sorted in place because binarySearch needs
	 * sorted order, so callers see their list reordered. Failures other than WBEMException are
	 * wrapped as CIM_ERR_FAILED.
	 */
	public static PortandHostGroupInfo[] addPGHIToCache(List<Short> addedPorts, String serialNum) throws WBEMException
	{
		List<PortandHostGroupInfo> ret = new ArrayList<PortandHostGroupInfo>(addedPorts.size());
		try
		{
			CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
			getUnCachedPortandHostGroupInfo(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), callback, 
				null, null, null, null, false, null, true);
			Queue<PortandHostGroupInfo> phgiList = callback.getReturnValue();
			callback = null;

			HashMap<String, List<PortandHostGroupInfo>> pghiMap = new HashMap<String, List<PortandHostGroupInfo>>();
			Collections.sort(addedPorts);
			//sort just the ports we care about
			PortandHostGroupInfo phgi;
			while((phgi = phgiList.poll()) != null)
			{
				if(Collections.binarySearch(addedPorts, phgi.getPortID()) >= 0)
				{
					addPathToMap(pghiMap, phgi);
					ret.add(phgi);
				}
			}
			CacheLib.addDataToCache(pghiMap, ret, clz, serialNum);
			
		}
		catch(WBEMException we)
		{
			throw we;
		}
		catch(Throwable t) 
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to add PortandHostGroupInfo to "
					+ serialNum, null, t);
		}
		return ret.toArray(new PortandHostGroupInfo[ret.size()]);
	}
	
	/**
	 * Fills the cache for the mapping's system once. It checks isCached, then checks again under
	 * the class lock, which is shared by all systems, so concurrent callers do not both load. The
	 * load runs with continueOnError set, so a port detail that fails is dropped without ending
	 * the load. When the class is already cached, it only logs a warning.
	 */
	public static void cache(RMIObjectMapping mapping) throws WBEMException 
	{
		CommonClassAsList<PortandHostGroupInfo> callback;
		RMIObjectCache rmiObj = mapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		if(!cache.isCached(clz))
		{
			synchronized(PortandHostGroupInfo.class)
			{
				if(!cache.isCached(clz))
				{
					callback = new CommonClassAsList<PortandHostGroupInfo>();
					getUnCachedPortandHostGroupInfo(rmiObj, callback, null, null, null, null, 
							false, null, true);
					List<PortandHostGroupInfo> ports = callback.getReturnValue();
					callback = null;
					logger.log(Level.INFO, "Created {0} Port&HostGroups for {1}", 
							new Object[]{ports.size(), mapping.getSerialNumber()});
					HashMap<String, List<PortandHostGroupInfo>> pghiMap = new HashMap<String, List<PortandHostGroupInfo>>();
					for(PortandHostGroupInfo port : ports) {
						addPathToMap(pghiMap, port);
					}
					CacheLib.addDataToCache(pghiMap, ports, PortandHostGroupInfo.clz, mapping.getSerialNumber());
			  	}
			  	else
			  	{
					logger.log(Level.WARNING, "PortandHostGroupInfo was cached for {0}", mapping.getSerialNumber());
			  	}
			}
		}
		else
		{
			logger.log(Level.WARNING, "PortandHostGroupInfo is already cached for {0}", mapping.getSerialNumber()); 
		}
	}
	
	  /**
	   * Looks up one entry by serial number, port, and either a group or a WWN, with
	   * continueOnError off, and returns what the find handler kept. When the serial, the port, or
	   * both the group and the WWN are missing, it throws instead of searching.
	   */
	  public static PortandHostGroupInfo find( String serialNumber, String systemName, String ctrlID, String portID, String domainID, 
        	  String hostWWN, boolean hostWWNReq, String clientType ) throws WBEMException
      {
		  PortandHostGroupInfo ret = null;
		  if(null != serialNumber && (domainID != null || hostWWN != null) && portID != null)
		  {
			  try
			  {
				  RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
				  FindMethodCallbackHandler<PortandHostGroupInfo> callback = new FindMethodCallbackHandler<PortandHostGroupInfo>();
				  getPortandHostGroupInfo(rmiObj, callback, systemName, ctrlID, portID, domainID, hostWWN, hostWWNReq, clientType, false);
				  ret =  callback.getReturnValue();
			  }
			  catch(WBEMException we)
			  {
				  throw we;
			  }
			  catch(Throwable e)
			  {
				  throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			  }
		  }
		  else
		  {
			  throw new WBEMException("Must pass device serial #, portID along with either a domainID or a hostWWN to find function.");
		  }
		  return ret;
      }
	
	/**
	 * Shorthand that passes no controller, port, group, WWN or client type filter, so only the
	 * system name and hostWWNReq narrow the result.
	 */
	public static void getPortandHostGroupInfo( RMIObjectCache rmiObj, IteratorCallback<PortandHostGroupInfo> callback
			, String systemName, boolean hostWWNReq, boolean continueOnError)
	{
		getPortandHostGroupInfo(rmiObj, callback, systemName, null, null, null, null, hostWWNReq, null, continueOnError);
	}
	
	/**
	 * Main read entry; a null rmiObj means every system is searched. A systemName that does not
	 * start with this system's name ends at once with done and no items. When the class is cached,
	 * one cache key is chosen from the filters; otherwise the same filters go to
	 * getUnCachedPortandHostGroupInfo. Errors never escape: they go to exceptionOccurred, followed
	 * by done.
	 */
	public static void getPortandHostGroupInfo( RMIObjectCache rmiObj, IteratorCallback<PortandHostGroupInfo> callback,
			String systemName, String ctrID, String portID, String domainID, String hostWWN, boolean hostWWNReq
			, String clientType, boolean continueOnError)
	{
		try
		{
			if(null == rmiObj)
			{
				getPortandHostGroupInfo(callback, systemName, ctrID, portID, domainID, hostWWN, 
						hostWWNReq, clientType, continueOnError);
				return;
			}
			RMIObjectMapping rmiMap = rmiObj.getSMISMappingContainer();
			if(null != systemName && !systemName.startsWith(rmiMap.getStorageSystemName()))
			{
				callback.done();
			}
			else
			{
				HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF(); 
				if(cache.isCached(clz))
				{
					PortandHostGroupInfo[] ports = null;
					String key = null;
					
					// Only the first matching branch sets the key. With clientType given, every
					// filter except hostWWNReq is ignored on the cached path.
					if(clientType != null)
					{
						key = CacheLib.getPHGIClientType(clientType);
					}
					else if(portID != null && domainID != null && ctrID != null)
					{//instance
						// Example: port 5, group 2 and controller 1 chain the port, group and
						// controller keys exactly as addPathToMap did, and a WWN prefixes its own
						// key. Non-numeric IDs throw NumberFormatException, which is reported
						// through the catch below.
						key = CacheLib.getPHGIPortID(Short.parseShort(portID));
						key = CacheLib.getPHGIDomain(key, Short.parseShort(domainID));
						key = CacheLib.getPHGIControlID(key, Short.parseShort(ctrID));
						if(hostWWN != null)
						{//portandhostgroupinfo
							key = CacheLib.getPHGIHostWWN(hostWWN) + key;
						}
					}
					else if(portID != null && domainID != null)
					{//domain
						key = CacheLib.getPHGIPortID(Short.parseShort(portID));
						key = CacheLib.getPHGIDomain(key, Short.parseShort(domainID));
					}
					else if(portID != null)
					{//port
						key = CacheLib.getPHGIPortID(Short.parseShort(portID));
					}
					else if(portID == null && domainID == null && ctrID != null && hostWWN == null)
					{
						key = CacheLib.getPHGIControlID(Short.parseShort(ctrID));
					}
					else if(portID == null && domainID == null && ctrID == null && hostWWN == null
							&& hostWWNReq)
					{
						key = CacheLib.getPHGIHost();
					}
					else if(portID == null && domainID == null && ctrID == null && hostWWN != null)
					{
						key = CacheLib.getPHGIHostWWN(hostWWN);
					}
					else if(portID == null && domainID == null && ctrID == null && hostWWN == null
							&& !hostWWNReq)
					{
						// No filters at all returns every cached entry of the class.
						ports = cache.getCachedObject(clz);
						key = null;
					}
					else
					{
						// A group without a port, or a controller together with a WWN but no port,
						// reaches this branch and ends in an error reported to the callback.
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected key combination for PortandHostGroupInfo(" + systemName + ", " + ctrID + ", " 
								+ portID + ", " + domainID + ", " + hostWWN + ", " + hostWWNReq + ", " + clientType + ") on " + rmiMap.getSerialNumber());
					}
					if(key != null)
					{
						ports = cache.getCachedObject(key, clz);
					}
					if(ports != null)
					{
						// With hostWWNReq set, entries without WWNs, or without the requested WWN,
						// are dropped here, the rest are sent one by one, and done follows.
						// Otherwise the whole array goes out in one returnItems call with no
						// explicit done here.
						if(hostWWNReq)
						{
							for(PortandHostGroupInfo port : ports)
							{
								if(!port.mHostWWNs.isEmpty()
									&& (null == hostWWN || port.mHostWWNs.contains(hostWWN)))
								{
									callback.returnItem(port);
								}
							}
							callback.done();
						}
						else
						{
							callback.returnItems(ports);
						}
					}
					else
					{
						// A key with nothing cached under it ends with done and no items.
						Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
						logger.log(Level.INFO, "No PortandHostGroupInfo for {0}", rmiMap.getSerialNumber());
						callback.done();
					}
				}
				else
				{
					getUnCachedPortandHostGroupInfo(rmiObj, callback, ctrID, portID, domainID, hostWWN, hostWWNReq, clientType, continueOnError);
				}
			}
		}
		catch(WBEMException we)
		{
			callback.exceptionOccurred(we);
			callback.done();
		}
		catch(Throwable e)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Error while processing PGHI", null, e);
			callback.exceptionOccurred(we);
			callback.done();
		}
	}

	/**
	 * Fetches the port indexes and all host group details from the array, then queues one
	 * WorkerThread per detail on a TaskProcessor sized to the detail count. Results arrive through
	 * the callback from the workers, and the worker whose taskDone brings the count below 1 calls
	 * done. With no details, done is called here. A failure while fetching is reported, followed
	 * by done.
	 */
	public static void getUnCachedPortandHostGroupInfo( RMIObjectCache rmiobj, IteratorCallback<PortandHostGroupInfo> callback,
			String ctrID, String portID, String domainID, String hostWWN, boolean hostWWNReq, String clientType
			, boolean continueOnError) 
	{
		
		try
		{
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			 Robj_interface_RJiPortIndex[] portIndexes = rmiobj.getPortIndex();
			 Robj_interface_RJiHostGroupInfoDetail[] infoDetails = rmiobj.getHostGroupInfoDetail(portIndexes);
			 String serial = rmiobj.getSMISMappingContainer().getSerialNumber();
			 logger.log(Level.INFO, "Found {0} RJiHostGroupInfoDetail on {1}", new Object[]{infoDetails.length,serial});
			 if(infoDetails.length > 0) {
		
				 TaskProcessor task = new TaskProcessor("PortHost - " + serial, infoDetails.length);
				 
				 for(Robj_interface_RJiHostGroupInfoDetail infoDetail: infoDetails) {
					 
					 // Once a running worker has set stop, no more workers are queued and done is
					 // called here.
					 if(task.shouldStop())
					 {
						 callback.done();
						 break;
					 }
					 RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serial);
					 WorkerThread worker = new WorkerThread(serial, task, callback, infoDetail, mapping.getStorageSystemName(), 
							 ctrID, portID, domainID, hostWWN, hostWWNReq, clientType, continueOnError);
					 task.addTask(worker);
				}
			 }
			 else
			 {
				 callback.done();
			 }
		}
		catch(Throwable e)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
			callback.done();
		}
	}
	
	/**
	 * Filters one port's detail by controller and port, then each host group by group ID,
	 * hostWWNReq and client type. It builds an instance for each group that passes and hands it to
	 * the callback. Returns false, to stop all workers, when a WWN search finds its match, when
	 * returnItem returns false, or on an error with continueOnError off. With continueOnError on,
	 * the error is dropped and true is returned.
	 */
	private static boolean processInfoDetail( String serialNumber, IteratorCallback<PortandHostGroupInfo> callback,
                        Robj_interface_RJiHostGroupInfoDetail infoDetail, String systemName, String ctrID, String portID, 
                        String domainID, String hostWWN, boolean hostWWNReq, String clientType, boolean continueOnError) 
	{
		boolean ret = true;
		try
		{
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			//Convert portID to Controller ID
			short sPort = infoDetail.getSPort();
			// The filters compare decimal strings, so a controller given as "01" does not match
			// controller 1.
			if ((null==ctrID || ctrID.equals( String.valueOf(getCtrIDUsingPortID(sPort, serialNumber ) ) ) )
					&& (null==portID || portID.equals( String.valueOf(sPort) ) ) ) 
			{ 			
				Robj_interface_RJiHostGroup[] hostGroups = infoDetail.getObjHostGroup();
				logger.log(Level.INFO, "Found {0} RJiHostGroup on {1}", new Object[]{hostGroups.length, serialNumber});
				
				for(int idx = 0; idx < hostGroups.length && ret; idx++) 
				{
	
					Robj_interface_RJiHostGroup hostGroup = hostGroups[idx];
					short groupID = hostGroup.getSHostgroupID();
				
					if(null==domainID || domainID.equals( String.valueOf(groupID) ) ) 
					{
	
						Robj_interface_RJiWWN[] hostWWNs = hostGroup.getObjWWN(); 
						// Groups without WWNs are skipped only when hostWWNReq is set.
						if(!hostWWNReq || null != hostWWNs && hostWWNs.length !=0)
						{
							byte hostMode = hostGroup.getByHostMode();	
							PortandHostGroupInfo phgi = new PortandHostGroupInfo(serialNumber, sPort, groupID, 
									hostMode, systemName, hostGroup.getBtOption(), 
									hostGroup.getStrHostgroupNickName());
							
							// A client type mismatch is only logged at FINEST. The group is
							// skipped, but the scan goes on to the next one.
							if(clientType != null && clientType.compareTo(phgi.getClientType()) != 0)
							{
								logger.log(Level.FINEST, "clietType, {0}, not matched on port {1} for {2}",
										new Object[]{clientType, phgi.toString(), serialNumber});
							} else if(null != hostWWN){						
								
								// Example: with hostWWN given and found in this group, the
								// instance goes out holding only that WWN, and the false return
								// ends this worker's loop and stops the other workers.
								boolean matchedHostWWN = addHostWWNs(hostGroup, phgi, hostWWNs, hostWWN);
								
								if(true == matchedHostWWN) {
									logger.info("found match for host WWN: " + hostWWN + ", port: " + phgi.toString());
									callback.returnItem(phgi);
									ret = false;
								}
							} else {
								addHostWWNs(hostGroup, phgi, hostWWNs, null);
								ret = callback.returnItem(phgi);
							}
						}
					}
				}
			}
		}
		catch(Throwable e) 
		{
			WBEMException we;
			if(e instanceof WBEMException) {
				we = (WBEMException)e;
			} else {
				we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			}
			if(!continueOnError)
			{
				callback.exceptionOccurred(we);
				ret=false;
			}
		}
		return ret;
	}

	private static void removeItemsFromMapInCache(
			HashMap<String, List<PortandHostGroupInfo>> pghiMap,
			List<PortandHostGroupInfo> theList, String serialNum) throws WBEMException
	{
		// Files each entry under its keys into the given map. CacheLib then drops the entries from
		// those keys and from the class data for the serial number.
		for(PortandHostGroupInfo phgi : theList) {
			addPathToMap(pghiMap, phgi);
		}
		CacheLib.removeDataFromCache(pghiMap, theList.toArray(new PortandHostGroupInfo[theList.size()]), clz, serialNum);
	}

	/**
	 * Reads the cached entries of each removed port through the normal read path, before they are
	 * deleted from the cache, and returns them. When nothing is found, the cache is not touched.
	 */
	public static PortandHostGroupInfo[] removePGHIFromCache(List<Short> removedPorts, String serialNum) throws WBEMException
	{
		List<PortandHostGroupInfo> pghis = new ArrayList<PortandHostGroupInfo>(removedPorts.size());
		try
		{
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			for(Short portID : removedPorts)
			{
				CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
				getPortandHostGroupInfo(rmiObj, callback, null, null, portID.toString(), null, null, false, null, false);
				List<PortandHostGroupInfo> temp = callback.getReturnValue();
				pghis.addAll(temp);
			}
			
			if(!pghis.isEmpty())
			{
				Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
				logger.log(Level.INFO, "Processing {0} PortandHostGroupInfo being removed from {1}", 
					new Object[]{pghis.size(), serialNum});
				HashMap<String, List<PortandHostGroupInfo>> pghiMap = new HashMap<String, List<PortandHostGroupInfo>>();
				removeItemsFromMapInCache(pghiMap, pghis, serialNum);
				logger.info("Done processing PortandHostGroupinfo");
			}
		}
		catch(WBEMException we)
		{
			throw we;
		}
		catch(Throwable t)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to remove LUPath from cache" + t, null, t);
		}
		return pghis.toArray(new PortandHostGroupInfo[pghis.size()]);
	}
	
	// maps the array host mode to the client type value
	private static String setClientType(byte hostMode){
		// Host modes not listed leave ret null, so such an instance has no client type.
		String ret=null;
		switch(hostMode) {
		case 0:
			ret = "2";
			break;
		case 1:
			ret = "32772";
			break;
		case 3:
			ret = "32804";
			break;
		case 5:
			ret = "5";
			break;
		case 7:
			ret = "6";
			break;
		case 8:
			ret = "4";
			break;
		case 9:
			ret = "3";
			break;
		case 10:
			ret = "7";
			break;
		case 12:
			ret = "15";
			break;
		case 15:
			ret = "9";
			break;
		case 33:
			ret = "32773";
			break;
		case 44:
			ret = "32815";
			break;
		case 76:
			ret = "32771";
			break;
		default:
			break;
		}
		
		return ret;
	}

	/**
	 * Derives the controller from the port through FCPort, and turns the host mode byte into an
	 * UnsignedInteger16 and a client type. The WWN list and nickname map start empty. Any failure
	 * surfaces as a WBEMException.
	 */
	public PortandHostGroupInfo( String serialNumber, short portID, short hostGroupID, byte hostMode, String storageSystemName,
								 BitSet btOption, String strHostgroupNickName) throws WBEMException 
	{
		try {
			this.serialNumber = serialNumber;
			mPortID = portID;
			mCtrlID = getCtrIDUsingPortID(portID, serialNumber);
			systemName = storageSystemName;
			mHostMode = new UnsignedInteger16(hostMode);
			clientType = setClientType(hostMode);
			mHostGroupID = hostGroupID;
			mHostWWNs =  new ArrayList<String>();
			mBTOption = btOption;
			mHostGroupNickName = strHostgroupNickName;
			mWWNNickName = new Hashtable<String, String>();
		}catch(Throwable th) {
			if(WBEMException.class.isInstance(th)) {
				throw (WBEMException)th;
			}
			else {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			}
		}	
	}

	/**
	 * Compares every field, including WWN list order, so equality means an identical snapshot
	 * rather than just the same port and group. The added and removed split in modifyCachedPHGI
	 * relies on this.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PortandHostGroupInfo other = (PortandHostGroupInfo) obj;
		if (clientType == null) {
			if (other.clientType != null)
				return false;
		} else if (!clientType.equals(other.clientType))
			return false;
		if (mBTOption == null) {
			if (other.mBTOption != null)
				return false;
		} else if (!mBTOption.equals(other.mBTOption))
			return false;
		if (mCtrlID != other.mCtrlID)
			return false;
		if (mHostGroupID != other.mHostGroupID)
			return false;
		if (mHostGroupNickName == null) {
			if (other.mHostGroupNickName != null)
				return false;
		} else if (!mHostGroupNickName.equals(other.mHostGroupNickName))
			return false;
		if (mHostMode == null) {
			if (other.mHostMode != null)
				return false;
		} else if (!mHostMode.equals(other.mHostMode))
			return false;
		if (mHostWWNs == null) {
			if (other.mHostWWNs != null)
				return false;
		} else if (!mHostWWNs.equals(other.mHostWWNs))
			return false;
		if (mPortID != other.mPortID)
			return false;
		if (mWWNNickName == null) {
			if (other.mWWNNickName != null)
				return false;
		} else if (!mWWNNickName.equals(other.mWWNNickName))
			return false;
		if (serialNumber == null) {
			if (other.serialNumber != null)
				return false;
		} else if (!serialNumber.equals(other.serialNumber))
			return false;
		if (systemName == null) {
			if (other.systemName != null)
				return false;
		} else if (!systemName.equals(other.systemName))
			return false;
		return true;
	}

	public BitSet getBTOption() {
		return mBTOption;
	}

	public String getClientType() {
		return clientType;
	}

	public short getCtrlID() {
		return mCtrlID;
	}

	public short getHostgroupID() {
		return mHostGroupID;
	}

	public String getHostGroupNickName() {
		return mHostGroupNickName;
	}

	public UnsignedInteger16 getHostMode() {
		return mHostMode;
	}

	/**
	 * Returns the index of each set bit in ascending order: bits 2 and 40 set give [2, 40], and an
	 * empty set gives an empty array.
	 */
	public UnsignedInteger16[] getHostModeOption() {
		ArrayList<UnsignedInteger16> bitSetArray = new ArrayList<UnsignedInteger16>();
		BitSet bs = this.getBTOption();
		
		for(int i=bs.nextSetBit(0); i>=0;i=bs.nextSetBit(i+1)) {
			bitSetArray.add(new UnsignedInteger16(i));
		}
		
		return bitSetArray.toArray(new UnsignedInteger16[bitSetArray.size()]);
	}
	
	/**
	 * Returns a new array, so changes to it do not reach the instance.
	 */
	public String[] getHostWWNs() {
		return mHostWWNs.toArray(new String[mHostWWNs.size()]);
	}
	
	public short getPortID() {
		return mPortID;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSystemName() {
		return systemName;
	}

	public String getWWNNickName(String wwn) {	
		return mWWNNickName.get(wwn);
	}

	/**
	 * Uses the same fields as equals, so equal instances hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((clientType == null) ? 0 : clientType.hashCode());
		result = prime * result + ((mBTOption == null) ? 0 : mBTOption.hashCode());
		result = prime * result + mCtrlID;
		result = prime * result + mHostGroupID;
		result = prime * result
				+ ((mHostGroupNickName == null) ? 0 : mHostGroupNickName.hashCode());
		result = prime * result + ((mHostMode == null) ? 0 : mHostMode.hashCode());
		result = prime * result + ((mHostWWNs == null) ? 0 : mHostWWNs.hashCode());
		result = prime * result + mPortID;
		result = prime * result + ((mWWNNickName == null) ? 0 : mWWNNickName.hashCode());
		result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
		result = prime * result + ((systemName == null) ? 0 : systemName.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PortandHostGroupInfo [serialNumber=");
		builder.append(serialNumber);
		builder.append(", mPortID=");
		builder.append(mPortID);
		builder.append(", mCtrlID=");
		builder.append(mCtrlID);
		builder.append(", systemName=");
		builder.append(systemName);
		builder.append(", mHostWWNs=");
		builder.append(mHostWWNs);
		builder.append(", mHostGroupID=");
		builder.append(mHostGroupID);
		builder.append(", clientType=");
		builder.append(clientType);
		builder.append(", mHostMode=");
		builder.append(mHostMode);
		builder.append(", mBTOption=");
		builder.append(mBTOption);
		builder.append(", mHostGroupNickName=");
		builder.append(mHostGroupNickName);
		builder.append(", mWWNNickName=");
		builder.append(mWWNNickName);
		builder.append("]");
		return builder.toString();
	}
}
