/*
 * Runs an expose-paths or hide-paths job for one port and host group, then waits until the
 * provider's cache shows the change before it reports completion. The constructor stores the
 * request as the action item and registers the job as its own state callback. setLuNums records
 * lun numbers and registers for LU path cache events, whose add and delete callbacks remove
 * matching numbers from luNums. On AFTER_TRANSACTION, processResult fetches the RMI result, polls
 * the port and host group info, and then waits for luNums to empty. Finally it unregisters the
 * cache callback, releases assigned lun numbers when exposing, and marks the job done with any
 * error.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ExposeHidePaths extends AbstractJobImpl implements HitachiJobCallbackIF,CacheUpdateNotifier {

	/**
	 * Given to the superclass as the method name, which toString and the LU path wait log.
	 */
	private static String EXPOSE_METHOD_NAME = "exposepaths";
	private static String HIDE_METHOD_NAME = "hidepaths";

	/**
	 * Sets the direction for every check: cache additions are awaited when true, deletions when
	 * false.
	 */
	private final boolean exposePaths;
	/**
	 * Lun numbers whose LU path cache update is still awaited. Adds, searches and removals lock on
	 * the list itself, and the binary searches in checkLunNumList rely on it being sorted.
	 */
	private final List<Short> luNums;
	/**
	 * Set in setLuNums and cleared in processResult, each under a lock on this, so the LUPATH
	 * callback is registered and removed once.
	 */
	private boolean registeredLUPathCallback;
	
	public ExposeHidePaths(String pSerialNumber, 
						   String pUserName, 
						   String pIPAddress,
						   CIMObjectPath pOwningSrvc,
						   FCPort fcPort,
						   short portNum,
						   short hostGrp,
						   String[] initiatorPorts,
						   short[][] luVals,
						   short[] sLunNum,
						   CIMObjectPath[] protocolControllers,
						   boolean exposePaths) throws WBEMException {
		super(pSerialNumber, exposePaths ? EXPOSE_METHOD_NAME : HIDE_METHOD_NAME, pUserName, pIPAddress, pOwningSrvc, "HITACHI_AffectedJobElementSCSIProtocolController", "HITACHI_ControllerCSOwningJobElement", null);
		this.exposePaths = exposePaths;
		
		ExposeHidePathsData data = new ExposeHidePathsData(fcPort, portNum, hostGrp, initiatorPorts, luVals, sLunNum);
		setActionItem(data);
		// Starts empty: the capacity only presizes for the expected lun numbers, and entries
		// arrive later through setLuNums.
		luNums = new ArrayList<Short>(null!=sLunNum?sLunNum.length:0);
		registeredLUPathCallback = false;

		setCallback(this);
		// With a null or empty array the affected elements are left unset.
		if(protocolControllers != null && protocolControllers.length > 0) {
			setAffectedElements(protocolControllers);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		LUPathObject lu = (LUPathObject)pObj;
		ExposeHidePathsData data = (ExposeHidePathsData)getActionItem();
		// Additions count only while exposing, so a hide job ignores them.
		if(exposePaths) {
			mLogger.log(Level.FINE, "Job: {0}: cache indicates {1} has been added", new Object[]{getJobID(), pObj});
			checkLunNumList(lu, data);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		LUPathObject lu = (LUPathObject)pObj;
		ExposeHidePathsData data = (ExposeHidePathsData)getActionItem();
		// Deletions count only while hiding, so an expose job ignores them.
		if(!exposePaths) {
			mLogger.log(Level.FINE, "Job: {0}: cache indicates {1} has been deleted", new Object[]{getJobID(), pObj});
			checkLunNumList(lu, data);
		}
	}

	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		mLogger.log(Level.FINE, "Job: {0}: cache indicates {1} has been modified", new Object[]{getJobID(), pObj});
	}
/**
 * Remove the lun number from the list of lun numbers we are waiting to be updated before being allowed to exit if we find that the
 * cache update (add or delete) is for this lun number and it matches the values we are looking for in a LUN
 * @param lu
 * @param data
 */
	private void checkLunNumList(LUPathObject lu, ExposeHidePathsData data) {
		// A cache event counts only when it has the job's port number and host group and passes
		// checkLUVals; any other LU path leaves luNums unchanged.
		if((data.portNum == lu.getSPort()) && (data.getHostGrp() == lu.getSHostGrp()) && checkLUVals(lu, data.getLuVals())) {
			mLogger.log(Level.INFO, "Job: {0}: checking if LUPath has been updated: {1}", new Object[]{getJobID(), lu.toString()});
			mLogger.log(Level.INFO, "Job: {0}: ExposeHidePaths.luNums: {1}", new Object[]{getJobID(), luNums});
			short sLunNum = lu.getSLun();
			mLogger.log(Level.INFO, "Job: {0}: checking if {1} is in luNums({2})", new Object[]{getJobID(), Short.valueOf(sLunNum), luNums});
			// Binary search needs luNums sorted. setLuNums appends unsorted, and
			// getCoalescableObject does the sort. This first search is also made under the lock, and
			// is repeated under the lock before removing.
			int index;
			synchronized (luNums) {
				index = Collections.binarySearch(luNums, Short.valueOf(sLunNum));
			}
			if(index >= 0) {
				mLogger.log(Level.INFO, "Job: {0}: {1} is in luNums ({2}), at index {3}", new Object[]{getJobID(), lu, luNums, Integer.valueOf(index)});
				try {
					synchronized (luNums) {						
						index = Collections.binarySearch(luNums, Short.valueOf(sLunNum));
						if(index >= 0) {
							mLogger.log(Level.INFO, "Job: {0}: {1} still in luNums ({2}), at index {3}", new Object[]{getJobID(), lu, luNums, Integer.valueOf(index)});
							// Example: with luNums [3, 7, 9], an LU path with lun 7 gives index 1
							// and leaves [3, 9]. Once the list is empty, verifyLUPathsUpdated
							// stops waiting.
							luNums.remove(index);
							mLogger.log(Level.INFO, "Job: {0}: Index removed, luNums has {1} elements", new Object[]{getJobID(), Integer.valueOf(luNums.size())});
						} else {
							mLogger.log(Level.INFO, "Job: {0}: {1} was removed from luNums ({2})", new Object[]{getJobID(), lu, luNums});
						}
					} // end synchronized
				} catch (IndexOutOfBoundsException iobe) {
					mLogger.log(Level.SEVERE, "Job: {0}: While checking {1} we got an IndexOutOfBoundsException, index is {2} and luNums has {3} elements which are {4}", new Object[]{getJobID(), lu, Integer.valueOf(index),Integer.valueOf(luNums.size()), luNums.toString()});
				}
			}
		}
	}

	private boolean checkLUVals(LUPathObject lu, short[][] luVals) {
		// For a hide job ret starts true and the loop never runs, so any LU path on the port and
		// host group qualifies. For an expose job the loop stops at the first row whose DKC, CU
		// and LDEV all match.
		boolean ret = !exposePaths;
		for (int x = 0; !ret && x < luVals.length; x++) {
			short[] vals = luVals[x];
			if( (lu.getDKC() == vals[0]) && (lu.getCU() == vals[1]) && (lu.getLDEV() == vals[2])) {
				ret = true;
			}
		}
		return ret;
	}

	private boolean checkPHGIStatus( PortandHostGroupInfo phgi) {
		boolean phgiTest = (phgi != null) ;
		mLogger.log(Level.INFO, "Job: {0}: Initial phgiTest: {1}", new Object[]{getJobID(), Boolean.valueOf(phgiTest)});
		// For an expose job the status is simply whether the port and host group info was found.
		if(!exposePaths) {
			String[] wwns = ((phgiTest)?phgi.getHostWWNs() : null);
			// A hide job counts as done when the info is gone or lists no host WWNs.
			if(!phgiTest || (wwns.length == 0)) {
				phgiTest = true;
			} else { // verify wwns have been removed
				ExposeHidePathsData data = (ExposeHidePathsData)getActionItem();
				String[] initiators = data.getInitiatorPorts();
				if(null != initiators) {
					List<String> removedInitPorts = Arrays.asList(initiators);
					// Sorting is needed for the binary search below. Because Arrays.asList is
					// backed by the array, this also reorders the initiatorPorts array held in the
					// action item.
					Collections.sort(removedInitPorts);
					mLogger.log(Level.INFO, "Job: {0}: Verifying that initiators have been removed: {1}", new Object[]{getJobID(), removedInitPorts});
					mLogger.log(Level.INFO, "Job: {0}: Current PHGI: {1}", new Object[]{getJobID(), phgi});
					int index;
					for( String wwn : wwns) {
						index = Collections.binarySearch(removedInitPorts, wwn);
						mLogger.log(Level.INFO, "Job: {0}: Binary search returned: {1}", new Object[]{getJobID(), Integer.valueOf(index)});
						// Example: initiators [A, B] and current WWNs [C, B]. B is found, so the
						// method returns false and the caller keeps polling.
						if(0 <= index) {
							phgiTest = false;
							break;
						}
					}
				}
			}
		}
		mLogger.log(Level.INFO, "Job: {0}: checkPHGIStatus returning: {1}", new Object[]{getJobID(), Boolean.valueOf(phgiTest)});
		return phgiTest;
	}

	@Override
	protected Coalescable getCoalescableObject() {
		// The sort lets checkLunNumList binary search luNums. This sort runs without the list
		// lock.
		Collections.sort(luNums);
		return new CoalescableExposePathsJob(exposePaths);
	}

	public void jobStateCallback(CallBackType type) throws WBEMException {
		
		switch (type) {

			case BEFORE_TRANSACTION:
				getHitachiJobServiceObject().markServerJobStarted(5); // 5% complete
				break;
			case AFTER_TRANSACTION:
				processResult();
				break;
			case BEFORE_JOB_COMPLETE:
			case AFTER_JOB_COMPLETE:
			default:
				break;
		}
		// Every callback except AFTER_JOB_COMPLETE pushes the job's current CIM instance to the
		// job service, including BEFORE_JOB_COMPLETE.
		if( type != CallBackType.AFTER_JOB_COMPLETE) {
			getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
		}
	}

	private void processResult() {
		
		WBEMException we = null;
		// Each step runs only if the ones before it did not throw, so a failed RMI result skips
		// both cache waits.
		try {
	        getRMIResult();
	        verifyAffectedElementUpdated();
			verifyLUPathsUpdated();
		} catch (WBEMException e) {
			we = e;
		} catch (Throwable t) {
			// Any other throwable, including errors and runtime exceptions, is wrapped as
			// CIM_ERR_FAILED with the cause kept.
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
        // The job is unregistered from LU path events whether the waits succeeded or failed. The
        // flag is checked again under the lock on this, pairing with setLuNums.
        if(registeredLUPathCallback) {
        	synchronized (this) {
        		if(registeredLUPathCallback) {
        			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LUPATH, this, null);
        			registeredLUPathCallback = false;
        		}
        	}
        }

		// After an expose, on success or failure, the lun numbers given to the constructor are
		// passed to LUPathObject.unassignLunNumber for this device, port and host group.
		if(exposePaths) {
			ExposeHidePathsData exposePathData = (ExposeHidePathsData)getActionItem();
			if(null != exposePathData) {
				LUPathObject.unassignLunNumber(getDeviceSerial(), exposePathData.portNum, exposePathData.getHostGrp(), exposePathData.getsLunNums());
			}
		}

		// we stays null only when all three steps completed without throwing.
		getHitachiJobServiceObject().markServerJobDone(we);			
	}

	/**
	 * Records a lun number whose cache update must be seen before the job exits
	 * @param luNum
	 */
	protected void setLuNums(short luNum) {
		synchronized (luNums) {
			luNums.add(Short.valueOf(luNum));
		}
		// Registration happens on the first recorded lun number only. The flag is rechecked under
		// the lock on this, so concurrent first calls register once.
		if(!registeredLUPathCallback) {
			synchronized (this) {
				if(!registeredLUPathCallback) {
					CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LUPATH, this, null);
					registeredLUPathCallback = true;
				}					
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder(getMethodName());
		ret.append("\n");
		ret.append(getActionItem().toString());
		return ret.toString();
	}

	private void verifyAffectedElementUpdated() throws WBEMException {
		CIMObjectPath[] affectedElems = getAffectedElements();
		String pcDevID = null;
		// The first HITACHI_SCSIProtocolController among the affected elements supplies the
		// DeviceID. It is split at ID_SEPERATOR_AS_CHAR into the port ID and domain ID used for
		// the lookups below.
		for(CIMObjectPath affectedElem : affectedElems ) {
			String objName = affectedElem.getObjectName();
			if("HITACHI_SCSIProtocolController".equals(objName)) {
				pcDevID = (String)affectedElem.getKey("DeviceID").getValue();
				break;
			}			
		}
		
		// Starting at -1 allows 21 sleeps: retryCount runs from -1 to 19 before the loop stops at
		// 20 (numIter), and reaching 20 with the check still failing throws.
		int retryCount = -1;
		String portID = ProviderLibs.getAllButEndString(pcDevID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
		String domainID = ProviderLibs.getEndString(pcDevID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerial());
		PortandHostGroupInfo phgi = PortandHostGroupInfo.find(device.getSerialNumber(), null, null, portID, domainID, null, false, null);
		final int delayMilliSeconds = 30000; // 30 seconds
		final int numMinutes = 10;
		// 10 * 60000 / 30000 = 20.
		final int numIter = (numMinutes * 60000) / delayMilliSeconds;
		
		while( !checkPHGIStatus(phgi) && (retryCount <  numIter)) {
			try {
				getHitachiJobServiceObject().updateElapsedTime();
				mLogger.log(Level.FINE, "Job: {0}: SCSIProtocolController({1}) {2} in cache, will retry in {3} seconds.", new Object[]{getJobID(), pcDevID, (exposePaths ? "not" : "still"), Integer.valueOf(delayMilliSeconds / 1000)});
				Thread.sleep(delayMilliSeconds);	// interruption here should be okay
			} catch (InterruptedException ie) {
				mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie );
			}
			retryCount++;
			// The info is looked up again after each sleep, so the next check sees the current
			// cache state.
			phgi = PortandHostGroupInfo.find(device.getSerialNumber(), null, null, portID, domainID, null, false, null);
		}
		// Both conditions are needed, so a success found on the final re-lookup is not treated as
		// a timeout.
		if(retryCount >= numIter && !checkPHGIStatus(phgi)) {
			throw new WBEMException("SCSIProtocolController(" + pcDevID + ") was not " + (exposePaths ? "added to" : "removed from") + " cache");				
		}
	}

	/**
	 * Wait on all the lun numbers to be removed from the lun num list. Removal from list is triggered as each LUPath object is processed by the cache subsystem
	 * @throws WBEMException
	 */
	private void verifyLUPathsUpdated() throws WBEMException {
		final int delayMilliSeconds = 30000; // 30 seconds
		final int numMinutes = 10;
		final int numIter = (numMinutes * 60000) / delayMilliSeconds;
		// Starting at 0, the loop allows at most 20 sleeps of 30 seconds, about 10 minutes. An
		// interrupted sleep still uses up a try.
		int retryCount = 0;
		mLogger.log(Level.INFO, "Job: {0}, {1}, waiting for {2} LUPaths to be updated", new Object[]{getJob().getInstanceID(), getMethodName(), Integer.valueOf(luNums.size())});
		// Entries are removed only by cache callbacks on other threads, so this loop just sleeps
		// and rechecks. If no lun numbers were recorded, it returns at once.
		while(luNums.size() > 0  && (retryCount < numIter)) {
			retryCount++;
			try {
				getHitachiJobServiceObject().updateElapsedTime();
				mLogger.log(Level.FINE, "Job: {0}: Not all LUPaths {1} cache, will wait {2} seconds.", new Object[]{getJob().getInstanceID(), (exposePaths? "added to" : "removed from"), Integer.valueOf(delayMilliSeconds / 1000)});
				Thread.sleep(delayMilliSeconds);	// sleep is okay with interruption. 
			} catch (InterruptedException ie) {
				mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie );
			}			
		}
		if(luNums.size() > 0) {
			mLogger.log(Level.SEVERE, "Job: {0}, {1}, not all LUPaths have been updated: {2}", new Object[]{getJob().getInstanceID(), getMethodName(), luNums.toString()});
			throw new WBEMException("Job: "+getJob().getInstanceID()+", LUPaths not updated in allowed time.");
		}
		mLogger.log(Level.INFO, "Job: {0}, {1}, all LUPaths have been updated", new Object[]{getJob().getInstanceID(), getMethodName()});
	}
}
