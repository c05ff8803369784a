package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiPortInfoDetail;
import lanvivan.common.Robj_interface_RJiPortInfoDetailEx;

/**
 * Holds a miniaturized copy of the RJiPortInfoDetail object from the HiCommand CLI.
 */
public class FCPort implements Serializable {

	/**
	 * The serial ID for the object
	 */
    private static final long serialVersionUID = 1L;

    /**
	 * Replaces a cached FCPort with the back end version when the two differ.
	 */
	private static class ModifyCacheThread implements Task {
		final FCPort actualFCPort;
		final String serialNumber;
		final Wait4ProcessTasks theTask;
		final List<FCPort>previousFCPorts;
		final List<Short>modifiedPortIDs;

		/**
		 * Constructor
		 * 
		 * @param actualFCPort The new FCPort object to replace the cached 
		 * version with.
		 * @param previousFDPorts A list of previous FCPort objects that will have
		 * the replaced cached version added to.
		 * @param modifiedPorts A sorted list of FCPort IDs that are scheduled to be
		 * modified
		 * @param task the object to report progress to.
		 * @param serialNum the arrays serial number.
		 */
		public ModifyCacheThread(FCPort actualFCPort, List<FCPort> 
			previousFDPorts, List<Short> modifiedPorts, Wait4ProcessTasks task, 
			String serialNum) {
			
			this.serialNumber = serialNum;
			this.actualFCPort = actualFCPort;
			this.theTask = task;
			this.previousFCPorts = previousFDPorts;
			this.modifiedPortIDs = modifiedPorts;
		}
		
		public void doTask() {
			
			final Logger logger = Logger.getLogger(
				ProviderConstants.cacheLoggerName);
			
			if (theTask.shouldStop() == false) {
				
				// The binarySearch below requires modifiedPortIDs in ascending order.
				// modifyFCportInCache sorts it before any worker is queued, and the workers only
				// read it.
				try {
					// Did we request an update for this FCPort? 
					if (Collections.binarySearch(this.modifiedPortIDs, 
						actualFCPort.getPort())>=0) {
						
						// Ok, find the cached version and compare the 
						// two versions.
						final RMIObjectMapping mapping = RMIObjectMapping.
							getRMIObjectMapping(this.serialNumber);
						
						final RMIObjectCache rmiObj = mapping.getRMIObject();
			
						final FCPort cachedFCPort = FCPort.find(actualFCPort.
							getPort(), PortTypeRequested.ALL, rmiObj);
			
						// A null here means the back end has the port but the cache does not. It
						// is only logged, not added.
						if (cachedFCPort != null) {
						
							if (cachedFCPort.isSame(actualFCPort) == false) {
							
								logger.log(Level.INFO,"FCPort ({0}) has been "
									+"modified, updating {1}.",new Object[]{
										actualFCPort.getPort(), 
										this.serialNumber});
								
								// Add previous back to the list of modified
								synchronized(this.previousFCPorts) {
									// Several workers add to the same list at once, hence the
									// lock. The copy must be taken before copyFCPort overwrites
									// the cached object in place, so that the returned list holds
									// the old values.
									this.previousFCPorts.add(new FCPort(
										cachedFCPort));
								}
								
								// Update the cache with the actual copy.
								cachedFCPort.copyFCPort(actualFCPort);
							
							}
							
						} else {
						
							logger.log(Level.SEVERE,"FCPort({0}) was marked "
								+"modified but is not {1}",new Object[]{
									actualFCPort.getPort(),this.serialNumber});
						}
						
					} 
				} 
				catch (Throwable t) {
					// Any failure is logged for this port only, and the other workers keep
					// running.
					logger.log(Level.SEVERE, "Can not modify FCPort(" + 
						actualFCPort.getPort() + ") on " + 
						this.serialNumber, t);
				} 
				finally {
					
					// Reported in finally so that a failed compare still counts as processed.
					this.theTask.taskProcessed();
				}
			}
		}
		
		
	}
	
	
	/**
	 * Used to tell the isRequestedType method what ports you are looking for.
	 */
	public enum PortTypeRequested {ALL, OPEN, MAINFRAME, FCOE}
	
	/**
	 * Builds one FCPort from a port info detail and hands it to the callback.
	 */
	private static class WorkerThread implements Task {

		private final IteratorCallback<FCPort> mCallBack;
		private final Hashtable<Short, Byte> mPortKindHashtable;
		private final Robj_interface_RJiPortInfoDetail mInfo;
		private final boolean hasProperties;
		private final boolean isObjectPath;
		private final TaskProcessor mTheTask;
		private final String  fcPortWWN;
		private final String  expSysName;
		private final Short  expSPort;
		private final String mSerialNum;

		/**
         * Constructor to create needed variables.
         * 
         * @param callback the IteratorCallback the results are passed into.
         * @param pInfo information for one FCPort.
         * @param portKind maps the ports kind to a 'device group definition'
         * @param isObjectPath if true the caller only wants the object path
         * returned to the callback.
         * @param hasProperties if true we are supposed to set the properties
         * of the instance.
         */
        public WorkerThread(String serialNum, 
        		IteratorCallback<FCPort>callback,
                Robj_interface_RJiPortInfoDetail pInfo, 
                Hashtable<Short, Byte> portKind, 
                boolean isObjectPath, 
                boolean hasProperties,
                TaskProcessor theTask, 
                String fcPortWWN, 
                String expSysName,
                Short expSPort) {
        	
        	this.mSerialNum = serialNum;
            this.mCallBack = callback;
            this.mPortKindHashtable = portKind;
            this.mInfo = pInfo;
            this.mTheTask = theTask;
            this.isObjectPath = isObjectPath;
            this.hasProperties = hasProperties;
            this.fcPortWWN = fcPortWWN;
            this.expSysName = expSysName;
            this.expSPort = expSPort;
        }
        
        public void doTask() {

            try {
                if (this.mTheTask.shouldStop() == false) {

                	boolean ret = processInfoDetail(mSerialNum, mCallBack,  
               			mInfo, mPortKindHashtable, isObjectPath, hasProperties, 
               			fcPortWWN, expSysName, expSPort);
                	
                	// A false return means the callback wants no more items, so the shared
                	// processor is told to stop. Tasks not yet run then skip their work but still
                	// count down in finally.
                	if (ret == false) {
                		mTheTask.setStop(true);
                	}
                }
            } catch (Exception e) {

            	WBEMException we;
            	
            	if(e instanceof WBEMException) {
            		we = (WBEMException) e;
            	}
            	else {
            		we = new WBEMException(
            			1, "Exception while processing items"
            			+ " on " + this.mSerialNum, null, e);
            	}
            	
                // Errors are handed to the callback and the remaining tasks are told to stop.
                // Nothing is rethrown from doTask.
                this.mCallBack.exceptionOccurred(we);
                this.mTheTask.setStop(true);
           } finally {
                
        	   // Every task counts down here, whether it ran, was skipped or failed. The task that
        	   // brings the count below 1 is the one that calls done().
        	   int counter = mTheTask.taskDone();
        	   
                if (counter < 1) {
                    this.mCallBack.done();
                }
            }
        }
    }
    
    
    private static final UnsignedInteger64 UINT64_10625 = new UnsignedInteger64(
    		"1062500000");
    private static final UnsignedInteger64 UINT64_21250 = new UnsignedInteger64(
    		"2125000000");
    private static final UnsignedInteger64 UINT64_42500 = new UnsignedInteger64(
    		"4250000000");
    private static final UnsignedInteger64 UINT64_85000 = new UnsignedInteger64(
    		"8500000000");
    private static final UnsignedInteger64 UINT64_10Gps = new UnsignedInteger64(
    		"10518750000");
    private static final UnsignedInteger64 UINT64_16Gps = new UnsignedInteger64(
    		"14025000000");
	
	/**
	 * Port display names grouped by CtrlID; the row index is the CtrlID.
	 */
	private static final String[][] CRTLID_DISPLAY_NAMES = new String[][] {
	         {"CL1-A", "CL3-A", "CL5-A", "CL7-A", "CL1-B", "CL3-B", "CL5-B", "CL7-B"}, // 0
	         {"CL1-C", "CL3-C", "CL5-C", "CL7-C", "CL1-D", "CL3-D", "CL5-D", "CL7-D"}, // 1
	         {"CL1-E", "CL3-E", "CL5-E", "CL7-E", "CL1-F", "CL3-F", "CL5-F", "CL7-F"}, // 2
	         {"CL1-G", "CL3-G", "CL5-G", "CL7-G", "CL1-H", "CL3-H", "CL5-H", "CL7-H"}, // 3 
	         {"CL9-A", "CLB-A", "CLD-A", "CLF-A", "CL9-B", "CLB-B", "CLD-B", "CLF-B"}, // 4
	         {"CL9-C", "CLB-C", "CLD-C", "CLF-C", "CL9-D", "CLB-D", "CLD-D", "CLF-D"}, // 5
	         {"CL9-E", "CLB-E", "CLD-E", "CLF-E", "CL9-F", "CLB-F", "CLD-F", "CLF-F"}, // 6
	         {"CL9-G", "CLB-G", "CLD-G", "CLF-G", "CL9-H", "CLB-H", "CLD-H", "CLF-H"}, // 7
	         {"CL2-A", "CL4-A", "CL6-A", "CL8-A", "CL2-B", "CL4-B", "CL6-B", "CL8-B"}, // 8
	         {"CL2-C", "CL4-C", "CL6-C", "CL8-C", "CL2-D", "CL4-D", "CL6-D", "CL8-D"}, // 9
	         {"CL2-E", "CL4-E", "CL6-E", "CL8-E", "CL2-F", "CL4-F", "CL6-F", "CL8-F"}, // 10
	         {"CL2-G", "CL4-G", "CL6-G", "CL8-G", "CL2-H", "CL4-H", "CL6-H", "CL8-H"}, // 11
	         {"CLA-A", "CLC-A", "CLE-A", "CLG-A", "CLA-B", "CLC-B", "CLE-B", "CLG-B"}, // 12
	         {"CLA-C", "CLC-C", "CLE-C", "CLG-C", "CLA-D", "CLC-D", "CLE-D", "CLG-D"}, // 13
	         {"CLA-E", "CLC-E", "CLE-E", "CLG-E", "CLA-F", "CLC-F", "CLE-F", "CLG-F"}, // 14
	         {"CLA-G", "CLC-G", "CLE-G", "CLG-G", "CLA-H", "CLC-H", "CLE-H", "CLG-H"}, // 15
	         {"CL1-J", "CL3-J", "CL5-J", "CL7-J", "CL1-K", "CL3-K", "CL5-K", "CL7-K"}, // 16              
	         {"CL1-L", "CL3-L", "CL5-L", "CL7-L", "CL1-M", "CL3-M", "CL5-M", "CL7-M"}, // 17
	         {"CL1-N", "CL3-N", "CL5-N", "CL7-N", "CL1-P", "CL3-P", "CL5-P", "CL7-P"}, // 18
	         {"CL1-Q", "CL3-Q", "CL5-Q", "CL7-Q", "CL1-R", "CL3-R", "CL5-R", "CL7-R"}, // 19 
	         {"CL9-J", "CLB-J", "CLD-J", "CLF-J", "CL9-K", "CLB-K", "CLD-K", "CLF-K"}, // 20
	         {"CL9-L", "CLB-L", "CLD-L", "CLF-L", "CL9-M", "CLB-M", "CLD-M", "CLF-M"}, // 21
	         {"CL9-N", "CLB-N", "CLD-N", "CLF-N", "CL9-P", "CLB-P", "CLD-P", "CLF-P"}, // 22
	         {"CL9-Q", "CLB-Q", "CLD-Q", "CLF-Q", "CL9-R", "CLB-R", "CLD-R", "CLF-R"}, // 23
	         {"CL2-J", "CL4-J", "CL6-J", "CL8-J", "CL2-K", "CL4-K", "CL6-K", "CL8-K"}, // 24                        
	         {"CL2-L", "CL4-L", "CL6-L", "CL8-L", "CL2-M", "CL4-M", "CL6-M", "CL8-M"}, // 25
	         {"CL2-N", "CL4-N", "CL6-N", "CL8-N", "CL2-P", "CL4-P", "CL6-P", "CL8-P"}, // 26
	         {"CL2-Q", "CL4-Q", "CL6-Q", "CL8-Q", "CL2-R", "CL4-R", "CL6-R", "CL8-R"}, // 27
	         {"CLA-J", "CLC-J", "CLE-J", "CLG-J", "CLA-K", "CLC-K", "CLE-K", "CLG-K"}, // 28 
	         {"CLA-L", "CLC-L", "CLE-L", "CLG-L", "CLA-M", "CLC-M", "CLE-M", "CLG-M"}, // 29
	         {"CLA-N", "CLC-N", "CLE-N", "CLG-N", "CLA-P", "CLC-P", "CLE-P", "CLG-P"}, // 30
	         {"CLA-Q", "CLC-Q", "CLE-Q", "CLG-Q", "CLA-R", "CLC-R", "CLE-R", "CLG-R"}  // 31
	    };
	 
	/**
	 * So we can get a CtrlID value from a port name.
	 */
	private static final HashMap<String, Short> mCtrlIDDisplayNamesHash = 
		new HashMap<String, Short>();
	 
	/**
	 * Maps "serialNumber.portID" to the port display name.
	 */
	private static final ConcurrentHashMap<String, String> mPortNumHash = 
		new ConcurrentHashMap<String, String>();
	 
	 
    // The FCPort[].class object
    private static Class<FCPort[]> clz = FCPort[].class;
    
    /**
	 * 
	 * @param addedPortIDs A list of FCPort IDs that are scheduled to be
	 * added.
	 * @param serialNum the arrays serial number.
	 * @return an array of FCPort objects that are being added to the cache.
	 */
	public static FCPort[] addFCPortToCache(List<Short> addedPortIDs, 
			String serialNum) {
		
		List<FCPort> ret = new ArrayList<FCPort>(addedPortIDs.size());
		
		final Logger logger = Logger.getLogger(
			ProviderConstants.cacheLoggerName);
		
		try {
			
			// Sorted in place so that binarySearch works. This changes the caller's list, which
			// must be modifiable.
			Collections.sort(addedPortIDs);
			
			// Get the new data from the back end, bypassing the cache.
			CommonClassAsList<FCPort> callback = 
				new CommonClassAsList<FCPort>();
			
			FCPort.getUnCachedFCPorts(
				RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), 
				callback, false, true, null, null, null);
			
			// Fetch the ports that were actually returned.
			List<FCPort> backEndPorts = callback.getReturnValue();
			callback = null;
			
			// Will be needed to add this new one back into the cache.
			HashMap<String, List<FCPort>> portMap = 
				new HashMap<String, List<FCPort>>(addedPortIDs.size());
			
			for (FCPort backEndPort: backEndPorts) {
				
				int index = Collections.binarySearch(addedPortIDs, 
					backEndPort.getPort());
				
				if (index>=0) {
					
					// Removing a matched ID keeps the list sorted and ensures each ID is taken
					// only once. Whatever is left afterwards was not returned by the back end and
					// is logged below.
					addedPortIDs.remove(index);
					ret.add(backEndPort);
					addPathToMap(portMap, backEndPort);
				}
			}
			
			// Only the added ports go into the cache; the rest are there already.
			CacheLib.addDataToCache(portMap, ret, 
				FCPort.clz, serialNum);
			
			if (addedPortIDs.size() > 0) {
				logger.log(Level.SEVERE, 
					"Port IDs {0} where suppose to be added to {1} but they" 
					+ " were not found",new Object[]{addedPortIDs, serialNum});
			}
			
		} 
		catch (WBEMException we) {
			logger.log(Level.SEVERE, "Exception trying to get added FCPort from "
				+ serialNum, we);
		}
		catch (Throwable t) {
			logger.log(Level.SEVERE, "Unexpected exception adding ports from "
				+serialNum, t);
		}
		
		logger.log(Level.INFO, "Done adding {0}  FCPorts on {1}", new Object[] {
			ret.size(), serialNum});
		
		// Errors are logged rather than thrown, so the result may be empty or partial.
		return ret.toArray(new FCPort[ret.size()]);
	}
	
	/**
	 * Registers a port under the four key forms getFCPorts looks up: the WWN, the WWN followed by
	 * the CtrlID, the CtrlID alone, and the port ID. removeFCPortFromCache builds its map the same
	 * way, so any change here must also be made to the key building in getFCPorts.
	 */
	private static void addPathToMap(HashMap<String, List<FCPort>> portMap, 
	  FCPort port) {
		
		String key = CacheLib.getPortWWNString(port.getPortWWN());
		
		CacheLib.addToMap(portMap, key, port);
		
		String ctrlKey = CacheLib.getPortCtrlIDString(port.getControlID());
		
		CacheLib.addToMap(portMap, key + ctrlKey, port);
		CacheLib.addToMap(portMap, ctrlKey, port);
		
		key = CacheLib.getPortString(port.getPort());
		
		CacheLib.addToMap(portMap, key, port);
	}
    
	
	/**
	 * 
	 * Fills the cache with the FCPorts of the array unless they are already
	 * cached.
	 * 
	 * @param mapping RMIObjectMapping object containing the RMIObject for
	 * the array to fill the port information on and the array serial number.
	 * @throws WBEMException 
	 */
	public static void cache(RMIObjectMapping mapping) throws WBEMException {
		
			RMIObjectCache rmiObj = mapping.getRMIObject();
			
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			
			// The FCPort[].class object
		    Class<FCPort[]> clz = FCPort[].class;
			
			// If it is already in the cache this routine
			// will exit without adding to the cache.
			if (cache.isCached(clz) == false) {
				
				// Synchronized to keep multiple threads
				// from filling the cache at the same time.
				synchronized (FCPort.class) {
					
					// Checked again inside the lock because another thread may have filled the
					// cache while this one waited. The lock is on FCPort.class, so filling for
					// different arrays also runs one at a time.
					if (cache.isCached(clz) == false) {

						CommonClassAsList<FCPort> callback = 
							new CommonClassAsList<FCPort>();

						getUnCachedFCPorts(rmiObj, callback, false, true, null,
							null, null);

						// Get the actual objects so we can map them.
						List<FCPort> ports = callback.getReturnValue();
						callback = null;

						// Create the empty hash
						HashMap<String, List<FCPort>> portMap = 
							new HashMap<String, List<FCPort>>();

						// Populate the hash
						for (FCPort port : ports) {

							addPathToMap(portMap, port);
						}

						CacheLib.addDataToCache(portMap, ports, clz, 
							mapping.getSerialNumber());
					
					} else {
						
						Logger logger = Logger.getLogger(
							ProviderConstants.cacheLoggerName);
						
						logger.log(Level.WARNING, "FCPorts were cached on {0}", 
							mapping.getSerialNumber());
					}
				}
			} else {
				
				Logger logger = Logger.getLogger(
					ProviderConstants.cacheLoggerName);
				
				logger.log(Level.WARNING, "FCPort is already in the cache {0}", 
					mapping.getSerialNumber());
			}
		
	}
	
    /**
	 * Returns a single FCPort by calling getFCPorts.
	 * 
	 * @param expSPort The SPort ID of the port.
	 * @param requestedType The type of FCPort you are looking for. 
	 * @param rmiObj The object for the array.
	 * @return the object if it is found, null if it is not found or
	 * does not match the requested type.
	 * @throws WBEMException
	 */
	public static FCPort find(short expSPort, 
		FCPort.PortTypeRequested requestedType, RMIObjectCache rmiObj)
		throws WBEMException {
		
		FCPort ret = null;
		
		if (null == rmiObj) {
			
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, 
				"Cache object must be passed to 'find' functions");
		}
		
		try {
			
			FindMethodCallbackHandler<FCPort> callback = 
				new FindMethodCallbackHandler<FCPort>();
			
			// Goes through getFCPorts, so a cached array is searched by the port ID key and an
			// uncached one is read from the back end. A port of another type yields null, the same
			// as a missing one.
			FCPort.getFCPorts(rmiObj, callback, false, true, null, null, new Short(
				expSPort));
			
			ret = callback.getReturnValue();
			
			if (null == ret || !isRequestedType(ret, requestedType)) {
				ret = null;
			}
		} 
		catch (WBEMException we) {
			
			throw we;
		}
		catch (Throwable e) {

			// Anything else is wrapped so that callers only have to handle WBEMException.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),
				null, e);
		}

		return ret;
	}
	
	/**
	 * Returns a single FCPort by calling getFCPorts.
	 * 
	 * @param fcPortWWN The port WWN as a hex string.
	 * @param requestedType The type of FCPort you are looking for. 
	 * @param rmiObj The object for the array.
	 * @return the object if it is found, null if it is not found or
	 * does not match the requested type.
	 * @throws WBEMException
	 */
	public static FCPort find(String fcPortWWN, 
		FCPort.PortTypeRequested requestedType, RMIObjectCache rmiObj)
		throws WBEMException {
		
		FCPort ret = null;
		
		if (null == rmiObj) {

			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, 
				"Cache object must be passed to 'find' functions");
		}
		
		// A null or empty WWN returns null without any lookup.
		if (fcPortWWN != null && fcPortWWN.length() > 0) {
			
			try {
				
				FindMethodCallbackHandler<FCPort> callback = 
					new FindMethodCallbackHandler<FCPort>();
				
				FCPort.getFCPorts(rmiObj, callback, false, true, fcPortWWN, 
					null);
				
				ret = callback.getReturnValue();
				
				if (null == ret || !isRequestedType(ret, requestedType)) {

					ret = null;
				}
			} 
			catch (WBEMException we) {
				
				throw we;
			}
			catch (Throwable e) {

				throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), 
					null, e);
			}
		}

		return ret;
	}
	
	/**
	 * Maps a port ID to its CtrlID through the display name that processInfoDetail stores under
	 * "serialNumber.portID"; for port 5 the key ends in ".5". Throws WBEMException when either
	 * lookup misses.
	 */
	public static short getCtrlID(short portID, String serialNumber) 
		throws WBEMException {
		
		synchronized(FCPort.mPortNumHash) {
		
			// If this port is not in the hash yet, fetch the ports from the
			// back end, which fills it.
			if (!FCPort.mPortNumHash.containsKey(serialNumber + "." + portID)) {
				
				CommonClassAsList<FCPort> callback = 
					new CommonClassAsList<FCPort>();
				
				// Only the side effect is wanted here. processInfoDetail stores every port's
				// display name before any filtering; the wait lets every port's task finish, and
				// the returned items are discarded.
				FCPort.getUnCachedFCPorts(RMIObjectMapping.getRMIObjectMapping(
					serialNumber).getRMIObject(), callback, false, true, null, 
					null, (short)-1);
				
				callback.getReturnValue();
			}
			
		} 
		
		String displayName = mPortNumHash.get(serialNumber + "." + portID);
		
		if (null != displayName) {
			
			Short ctrlID = mCtrlIDDisplayNamesHash.get(displayName);
				
			if (null != ctrlID) {
				
				return ctrlID.shortValue();
			}
		}

		throw new WBEMException("Could not find FCPort with CtrlID: " + portID
				+ " on device " + serialNumber);
	}
    
	
	/**
	 * Maps the portDisplayName (i.e. CL1-H) to a CtrlID value.
	 * 
	 * @param portDisplayName the display name of the port.
	 * @return the CtrlID value
	 * 
	 * @throws IllegalArgumentException if not such port name can be found.
	 */
    protected static short getCtrlID(String portDisplayName) 
		throws IllegalArgumentException {
		
		// Example: "CL1-H" is in row 3 of CRTLID_DISPLAY_NAMES, so 3 is returned.
		Short ctrVal = mCtrlIDDisplayNamesHash.get(portDisplayName);
		
		if (null != ctrVal) {
			
			return ctrVal.shortValue();
		}

		throw new IllegalArgumentException("Could not map port display name "
			+ "\"" + portDisplayName + "\" to a CtrlID value");
	}
    
    /**
     * Same as the seven-argument form, with no port ID filter.
     */
    public static void getFCPorts(RMIObjectCache rmiObj, 
		IteratorCallback<FCPort> callback, boolean isObjectPath, 
		boolean hasProperties, String fcPortWWN, String expSysName) 
		throws WBEMException { 
    	
    	FCPort.getFCPorts(rmiObj, callback, isObjectPath, hasProperties, 
    		fcPortWWN, expSysName, null);
    	
    }
	
	/**
	 * Gets the FCPorts from the cache, or from the back end when they are
	 * not cached, and passes them to the IteratorCallback.
	 * 
	 * @param rmiObj The object that contains the RMIObjectMapping info.
	 * @param callback The object that will hold onto are results. 
	 * @param isObjectPath if true only need to return the object path
	 * and not all of the properties.
	 * @param hasProperties if true then when you return the items you are
	 * asked to return the properties.
	 * @param fcPortWWN only the FCPort matching this WWN is returned.
	 * If null it matches every port.
	 * @param expSysName only ports matching this expected system name are
	 * returned. If null, it matches every port.
	 * @param expSPort matches on a given SPort.
	 */
	public static void getFCPorts(RMIObjectCache rmiObj, 
		IteratorCallback<FCPort> callback, boolean isObjectPath, 
		boolean hasProperties, String fcPortWWN, String expSysName, 
		Short expSPort) throws WBEMException {
		
		try {
			
			RMIObjectMapping rmiMap = rmiObj.getSMISMappingContainer();
			
			// If we contain an expected systemName and the one that is stored in
			// this class does not match it then return done immediately.
			if (expSysName != null && expSysName.startsWith(rmiMap.
				getStorageSystemName()) == false) {
				
				// A system name for another array means no port can match, so the callback is
				// finished with nothing returned.
				callback.done();
				
			}
			
			else {
				
				HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

			
				// so, first of all, is it cached?
				if (cache.isCached(clz)) {
					
					// Only one key is used, chosen in this order: WWN and system name together,
					// then WWN, then system name, then port ID. These match the forms addPathToMap
					// stores. With no filter the key is null.
					FCPort[] ports = null;
					
					String key = null;
					String ctrlID = null;
					
					// Build the cache key from wwn, expSysName & expSPort.
					if (fcPortWWN != null && expSysName != null) {
						
						// The ending of expSysName after ID_SEPERATOR_AS_CHAR must parse as a
						// short. Otherwise the NumberFormatException is wrapped into a
						// WBEMException below.
						ctrlID = ProviderLibs.getEndString(expSysName, 
							ProviderConstants.ID_SEPERATOR_AS_CHAR);
						
						key = CacheLib.getPortWWNString(fcPortWWN);
						
						key += CacheLib.getPortCtrlIDString(Short.parseShort(
							ctrlID));
						
					}
					else if (fcPortWWN != null) {
						
						key = CacheLib.getPortWWNString(fcPortWWN);
					}
					else if (expSysName != null) {
						
						ctrlID = ProviderLibs.getEndString(expSysName, 
							ProviderConstants.ID_SEPERATOR_AS_CHAR);
						
						key = CacheLib.getPortCtrlIDString(Short.parseShort(
							ctrlID));
					}
					
					else if (expSPort != null) {
						
						key = CacheLib.getPortString(expSPort);
					}
					else {
						
						key = null;
					}
					
					ports = cache.getCachedObject(key, clz);

					if (ports != null) {

						callback.returnItems(ports);
						
					} else {
						
						final Logger logger = Logger.getLogger(
							"com.elbelio.smis.logger.provider");
						
						logger.log(Level.WARNING, 
							"Did not find any FCPorts with key {0}, in {1}", 
							new Object[]{key, rmiMap.getSerialNumber()});
						
						// A miss is logged, and the callback is still finished.
						callback.done();
					}
				}
				
				// Not cached, so get them from the back end.
				else {

					// Not cached, so the same filters are applied per port by processInfoDetail.
					getUnCachedFCPorts(rmiObj, callback, isObjectPath, 
						hasProperties, fcPortWWN, expSysName, expSPort);
				}
			}
		} 
		catch (WBEMException we) {
			
			throw we;
		}
		catch (Throwable th) {
			
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
				"Exception getting FCPorts on " + rmiObj.getSMISMappingContainer(
					).getSerialNumber(), null, th);
		}
	}
	
	/**
	 * Reads the ports from the back end and builds each FCPort on its own task. Items and done()
	 * reach the callback from those tasks, except when the back end returns no ports and done() is
	 * called here.
	 */
	private static void getUnCachedFCPorts(RMIObjectCache rmiObj, 
		IteratorCallback<FCPort> callback, boolean isObjectPath, 
		boolean hasProperties, String fcPortWWN, String expSysName, 
		Short expSPort) throws WBEMException {
		
		try {
			
			RMIObjectMapping mapping = rmiObj.getSMISMappingContainer();
			
			// Check the system name once here rather than for every port.
			if (expSysName == null || expSysName.startsWith(mapping.
				getStorageSystemName())) {
				
				// Now call the back end
				Robj_interface_RJiPortInfoDetail[] infoDetails = rmiObj.
					getPortInfoDetail();

				if (infoDetails.length > 0) {
					
					// Get this once and pass it to all the threads.
					Hashtable<Short, Byte> portKind = null;
					// The port kind table is fetched only when properties are needed. With a null
					// table, each FCPort logs a SEVERE message and leaves role and element type
					// unset.
					if (!isObjectPath) {
						
						portKind = ProviderLibs.getPortKindHash(rmiObj);
					}
					
					String serial = mapping.getSerialNumber();
					// Sized to infoDetails.length, one count per WorkerThread added below.
					TaskProcessor task = new TaskProcessor("FCPort - " + 
						serial, infoDetails.length);
					
					// Each object has a separate worker thread to process each item.
					for (Robj_interface_RJiPortInfoDetail infoDetail: infoDetails) {

						WorkerThread worker = new WorkerThread(
							serial, callback, infoDetail, 
							portKind, isObjectPath, hasProperties, task, 
							fcPortWWN, expSysName, expSPort);
						
						task.addTask(worker);
					}
				}
				
				// Nothing returned, so we are done with the list
				else {
					
					callback.done();
				}
			}
		}
		catch (WBEMException we) {

			throw we;
		}
		catch (Throwable e) {

			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
				"Unexpected exception processing FC ports on  "+rmiObj.
				getSMISMappingContainer().getSerialNumber(), null, e);
		}
	}
	
	/**
	 * Checks to see if we found a port that is of the type requested.
	 * 
	 * @param port The FCPort to be tested as of the requested type.
	 * @param requestedType The type of port the caller is requesting.
	 * @return true if the port is of the given type, false if it is 
	 * not.
	 */
	public static boolean isRequestedType(FCPort port, 
		FCPort.PortTypeRequested requestedType) {
		
		// PortKindNo 2 or 4 counts as open, and 1 or 3 as mainframe. FCOE has no case, so it
		// always returns false.
		byte type = port.getByPortKindNo();
		
		boolean ret = false;
		
		switch (requestedType) {
		
		case ALL:
			ret = true;
			break;
			
		case OPEN:
			ret = (2 == type) || 
				(4 == type);
			break;
			
		case MAINFRAME:
			ret = (1 == type) || 
			(3 == type);
			break;
			
		default:
			ret = false;
			break;
		}

		return ret;
	}
	
	/**
	 * Modify FCPorts in cache by comparing the cached objects against
	 * the back end versions and updating them when it finds a mismatch.
	 * 
	 * @param modifiedPortIDs A list of FCPort IDs that are scheduled 
	 * to be modified
	 * @param serialNum the arrays serial number.
	 * @return an array of FCPort objects that are being replaced in the 
	 * cache.
	 */
	public static FCPort[] modifyFCportInCache(List<Short> modifiedPortIDs, 
			String serialNum) {

		List<FCPort> ret = new ArrayList<FCPort>(modifiedPortIDs.size());

		final Logger logger = Logger.getLogger(
			ProviderConstants.cacheLoggerName);
		
		try {
			
			// Sorted in place because every ModifyCacheThread binary searches this list.
			Collections.sort(modifiedPortIDs);
			
			// Get the new data from the back end, bypassing the cache.
			CommonClassAsList<FCPort> callback = 
				new CommonClassAsList<FCPort>();
			
			FCPort.getUnCachedFCPorts(
				RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), 
				callback, false, true, null, null, null);
			
			// Fetch the ports that were actually returned.
			Queue<FCPort> backEndPorts = callback.getReturnValue();
			callback = null;
			
			// Tracks the progress of the per port tasks.
			final Wait4ProcessTasks task = new Wait4ProcessTasks(backEndPorts.
				size());
			
			FCPort backEndPort;
			
			// poll empties the queue. Each back end port gets its own task, which compares only
			// ports whose ID is in modifiedPortIDs.
			while ((backEndPort = backEndPorts.poll()) != null) {
				
				// ret is shared by all workers, which add to it under its own lock.
				ModifyCacheThread worker = new ModifyCacheThread(
					backEndPort, ret, modifiedPortIDs, task, serialNum);
				
				ProcessTask.addTask(worker);
			}
			
			// All tasks have been queued.
			task.processingDone();
			
		} 
		catch (WBEMException we) {
			logger.log(Level.SEVERE, "Exception trying to get new FCPort from "
				+ serialNum, we);
		}
		catch (Throwable t) {
			logger.log(Level.SEVERE, "Unexpected exception modifying "+
				"ports from " +serialNum, t);
		}
		
		logger.log(Level.INFO,"Done processing {0} modified FCPorts on {1}", 
			new Object[] { ret.size(), serialNum });
		
		return ret.toArray(new FCPort[ret.size()]);
	}
	
	
	/**
	 * Processes one object from the infoDetail array. Called by the
	 * WorkerThread class on a per object basis.
	 * 
	 * @param serialNum The serial number for the Storage Array. Needed to construct
	 * the FCPort object.
	 * @param callback the IteratorCallback that receives the FCPort.
	 * @param mInfo The Robj_interface_RJiPortInfoDetail object used to create the
	 * FCPort object.
	 * @param portKindHash maps ports to values used to build the FCPort device 
	 * group definition.
	 * @param isObjectPath if true we only have to return the object path to the 
	 * caller. 
	 * @param hasProperties if true the caller wants the properties.
	 * @param fcPortWWN only the FCPort matching this WWN is returned.
	 * If null it matches every port.
	 * @param expSysName only ports matching this expected system name are
	 * returned. If null, it matches every port.
	 * @param expSPort matches on a given SPort.
	 * 
	 * @return true if the callback accepted the item, false if it did not.
	 */
	private static boolean processInfoDetail(String serialNum, IteratorCallback<FCPort>callback, 
		Robj_interface_RJiPortInfoDetail mInfo, Hashtable<Short, Byte>portKindHash, 
		boolean isObjectPath, boolean hasProperties, String fcPortWWN, String expSysName,
		Short expSPort) {
		
		boolean ret = true;
		
		// Remember the display name of each port for getCtrlID(short, String).
		mPortNumHash.put(serialNum + "." + mInfo.getSPort(), mInfo.getStrPortDisplayName());
		
		// The filter compares with compareTo, so fcPortWWN must match the
		// ProviderLibs.getHexString output character for character, case included.
		String currentPortWWN = ProviderLibs.getHexString(mInfo.getByPortWWN());
		
		if (fcPortWWN == null || fcPortWWN.compareTo(currentPortWWN) == 0) {
			
			// getCtrlID throws IllegalArgumentException for a display name that is not in
			// CRTLID_DISPLAY_NAMES. WorkerThread catches it, reports it to the callback and stops
			// the remaining tasks.
			FCPort item = new FCPort(serialNum,
	                mInfo.getByDKCChannelSpeed(),
	                mInfo.getByPortFibreTopology(), mInfo.getByPortKindNo(),
	                mInfo.getByPortWWN(), mInfo.getByUserChannelSpeed(),
	                mInfo.getSPort(), mInfo.getSPortFibreAddress(),
	                mInfo.getSSLPR(), mInfo.getStrPortKindName(),
	                mInfo.isBPortSecuritySwitch(), mInfo.getStrPortDisplayName(),
	                portKindHash, getCtrlID(mInfo.getStrPortDisplayName()));
			
			// The cast requires the back end to supply RJiPortInfoDetailEx objects; a
			// ClassCastException ends up in the same WorkerThread handling. The emulation is set
			// here because the constructor leaves it null.
			item.dkcEmulation = ((Robj_interface_RJiPortInfoDetailEx)mInfo).getStrDkcEmulation();
			
			// The system name filter takes precedence over expSPort, the same precedence used when
			// building the cache key in getFCPorts. A non-numeric ending is logged and the port is
			// dropped, while ret stays true so the other tasks go on.
			if (expSysName != null) {
				
				// The CtrlID is the end of the expected system name.
				String end = ProviderLibs.getEndString(expSysName, 
					ProviderConstants.ID_SEPERATOR_AS_CHAR);
				
				try {
					
					if (item.getControlID() == Short.parseShort(end)) {
						
						ret = callback.returnItem(item);
					}
					
				} catch (NumberFormatException nfe) {
					
					Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
					logger.log(Level.SEVERE, 
						"Invalid expected system name: " + expSysName, nfe);
				}
			}
			else if (expSPort != null) {
				
				if (expSPort.shortValue() == item.mPort) {
					
					ret = callback.returnItem(item);
				}
				
			} else {
			
				ret = callback.returnItem(item);
			}
		}
		
		return ret;
	}

	
	/**
	 * Removes FCPorts from the cache.
	 * 
	 * @param removedPortIDs A list of FCPort IDs that are scheduled 
	 * to be removed
	 * @param serialNum the arrays serial number.
	 * @return an array of FCPort objects that are being removed from the cache.
	 * @throws WBEMException
	 */
	public static FCPort[] removeFCPortFromCache(List<Short> removedPortIDs, 
		String serialNum) throws WBEMException {

		FCPort[] ret = null;
		
		final Logger logger = Logger.getLogger(
			ProviderConstants.cacheLoggerName);
		
		try {
			
			List<FCPort> removedPorts = new ArrayList<FCPort>(
				removedPortIDs.size());
			
			// Paths of the ports to be removed from the cache.
			HashMap<String, List<FCPort>> portMap = 
				new HashMap<String, List<FCPort>>();
			
			FCPort cached;
			
			for (Short removedPortID: removedPortIDs) {
				
				cached = null;
				
				try {
					
					// Each ID is looked up on its own. A failure is logged and that port is
					// skipped, so the rest are still removed.
					cached = FCPort.find(removedPortID.shortValue(), 
						PortTypeRequested.ALL, RMIObjectMapping.
						getRMIObjectMapping(serialNum).getRMIObject());
					
				} catch (WBEMException we) {

					logger.log(Level.SEVERE, 
						"Exception trying to get FCPort (" + removedPortID + ") from " 
						+ serialNum, we);
				}
				
				// Ports not found in the cache are skipped.
				if (cached != null) {
					
					removedPorts.add(cached);
					// Built with the same key forms used when the port was added, so every path
					// for the port is included in the removal.
					addPathToMap(portMap, cached);
				}
			}
			
			ret = removedPorts.toArray(new FCPort[removedPorts.size()]);
			
			CacheLib.removeDataFromCache(portMap, ret, FCPort.clz, serialNum);
			
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Unexpected exception removing ports from "
				+ serialNum, t);
		}
		
		logger.log(Level.INFO, "Done removing {0}  FCPorts on {1}", new Object[] {
				(ret == null) ? 0 : ret.length, serialNum});
			
		return ret;
	}
	
	
	
    
    private String mSerialNumber;
    
    /**
	 * From the RJiPortInfoDetail object.
	 */
	private byte mByDKCChannelSpeed;
	
	/**
	 * From the RJiPortInfoDetail object.
	 */
	private byte mByPortFibreTopology;
	
	/**
	 * From the RJiPortInfoDetail object.
	 */
	private byte mByPortKindNo;
	
	
	/**
	 * From the RJiPortInfoDetail object.
	 */
	private byte[] mByPortWWN;
	
	/**
	 * From the RJiPortInfoDetail object.
	 */
	private byte mByUserChannelSpeed;
	
	
	/**
	 * From the RJiPortInfoDetail object.
	 */
	private short mPort;
	
	/**
	 * From the RJiPortInfoDetail object.
	 */
	private short mPortFibreAddress;
	
	
	/**
	 * From the RJiPortInfoDetail object.
	 */
	private short mSslpr;
	
	
	/**
	 * From the RJiPortInfoDetail object.
	 */
	private String mStrPortKindName;

	
	
	/**
	 * From the RJiPortInfoDetail object.
	 */
	private boolean mPortSecuritySwitch;
	
	/**
	 * From the RJiPortInfoDetail object.
	 */
	private String mStrPortDisplayName;

	
	/**
	 * The CtrlID, the row of the port display name in CRTLID_DISPLAY_NAMES.
	 */
	private short mControlID;
	
	/**
	 * The port WWN as a hex string.
	 */
	private String mPortWWN;
	
	/**
	 * The port kind table from the ProviderLibs class. 
	 */
	Hashtable<Short, Byte>mPortKindHash;
	
	private UnsignedInteger64 mPortSpeed;
	private UnsignedInteger16 mPortRole;
	private UnsignedInteger16 mPortRestriction;
	private UnsignedInteger16 mPortType;
	private UnsignedInteger16 mElementType;
	
	private String dkcEmulation;

	// Make sure we have our hash populated.
	static {
	
		// This block must stay below the declarations of CRTLID_DISPLAY_NAMES and
		// mCtrlIDDisplayNamesHash, because static initializers run in text order and both are
		// still null above them. Each name maps to its row index, so "CL1-H" gives 3 and "CL9-A"
		// gives 4. A name listed twice would keep the later row.
		for(int i=0;i<CRTLID_DISPLAY_NAMES.length;i++) {
		
			for(int j=0;j<CRTLID_DISPLAY_NAMES[i].length;j++) {
				
				mCtrlIDDisplayNamesHash.put(CRTLID_DISPLAY_NAMES[i][j], 
					new Short((short)i));
				
			}
		}
	}
	
	
	/**
     * Copy constructor, creates a copy of the one sent to it.
     * 
     * @param other the one we are to make a copy of.
     */
	public FCPort(FCPort other) {
		
		this.copyFCPort(other);
	}

	/**
	 * Private constructor that requires all mandatory values 
	 * 
	 * @param serialNum the serial number of the array.
	 * @param byDKCChannelSpeed channel speed between the DKC and the fibre
	 * channel adapters.
	 * @param byPortFibreTopology fibre topology of the port.
	 * @param byPortKindNo PortKind number.
	 * @param byPortWWN the port WWN.
	 * @param byUserChannelSpeed channel speed set by the user for the fibre
	 * channel adapter.
	 * @param sPort the port number.
	 * @param sPortFibreAddress the fibre address of the port.
	 * @param sslpr the SSLPR value of the port.
	 * @param strPortKindName PortKind name.
	 * @param bPortSecuritySwitch whether port security is on.
	 * @param pStrPortDisplayName the port name (i.e. CL1-A).
	 * @param pPortkind A table of PortKind's used to set the restriction,
	 * role and element type.
	 * @param ctrlID the CtrlID of the port.
	 */
	private FCPort(String serialNum, byte byDKCChannelSpeed, 
			byte byPortFibreTopology, byte byPortKindNo, byte[] byPortWWN, 
			byte byUserChannelSpeed, short sPort, 
			short sPortFibreAddress, short sslpr, String strPortKindName, 
			boolean bPortSecuritySwitch, String pStrPortDisplayName, 
			Hashtable<Short, Byte>pPortkind, short ctrlID) 
	{
		
		mSerialNumber = serialNum;
		// Left null here; processInfoDetail fills it after construction.
		this.dkcEmulation = null;
		mByDKCChannelSpeed = byDKCChannelSpeed;
		mByPortFibreTopology = byPortFibreTopology;
		mByPortKindNo = byPortKindNo;
		mByPortWWN = byPortWWN;
		mByUserChannelSpeed = byUserChannelSpeed;
		mPort = sPort;
		mPortFibreAddress = sPortFibreAddress;
		mSslpr = sslpr;
		mStrPortKindName = strPortKindName;
		mPortSecuritySwitch = bPortSecuritySwitch;
		mStrPortDisplayName = pStrPortDisplayName;
		mControlID = ctrlID;
		mPortWWN = ProviderLibs.getHexString(mByPortWWN);
		mPortKindHash = pPortkind;
		
		// These run last and in this order because they depend on the fields set above. getSpeed
		// logs with mPort and the serial number, setPortRestrictionRoleType reads mPortKindHash by
		// mPort, and setPortType reads the topology.
		setPortSpeed();
		setPortRestrictionRoleType();
		setPortType();
	}
	
	/**
     * Copies the values of another FCPort into this one.
     * 
     * @param comp the FCPort to copy from.
     */
    private void copyFCPort(FCPort comp) {
    	
    	this.mSerialNumber = comp.getSerialNumber();
		this.mByDKCChannelSpeed = comp.getByDKCChannelSpeed();
		this.mByPortFibreTopology = comp.getByPortFibreTopology();
		this.mByPortKindNo = comp.getByPortKindNo();
		this.mByUserChannelSpeed = comp.getByUserChannelSpeed();
		this.mControlID = comp.mControlID; 
		this.mElementType = (comp.getElementType() == null) ? null : 
			new UnsignedInteger16(comp.getElementType().intValue());
		this.mPort = comp.getPort();
		this.mPortFibreAddress = comp.getPortFibreAddress();
		this.mPortRestriction = (comp.getPortRestriction() == null) ? null : 
			new UnsignedInteger16(comp.getPortRestriction().intValue());
		this.mPortRole = (comp.getPortRole() == null) ? null : 
			new UnsignedInteger16(comp.getPortRole().intValue());
		this.mPortSecuritySwitch = comp.isPortSecuritySwitch();
		// Rebuilt from longValue. The largest constant used, 14025000000, fits well inside a long.
		this.mPortSpeed = (comp.getPortSpeed() == null) ? null : new UnsignedInteger64(
			BigInteger.valueOf(comp.getPortSpeed().longValue()));
		this.mPortType = new UnsignedInteger16(comp.getPortType().intValue());
		this.mPortWWN = comp.getPortWWN();
		this.mSslpr = comp.getSslpr();
		this.mStrPortDisplayName = comp.getStrPortDisplayName();
		this.mStrPortKindName = comp.getStrPortKindName();
		this.mByPortWWN = comp.getByPortWWN();
		this.dkcEmulation = comp.getDKCEmulation();
		
		// An object built by the copy constructor has no table yet and gets a new one. An existing
		// cached object keeps its own table and refills it. Either way this object never shares
		// comp's table.
		if (this.mPortKindHash == null) {
			
			this.mPortKindHash = new Hashtable<Short, Byte>();
		}
		else {
			this.mPortKindHash.clear();
		}
	    
	    Set<Short> keys = comp.mPortKindHash.keySet();

	    for(Short key: keys) {
	    	
	    	this.mPortKindHash.put(key, comp.mPortKindHash.get(key));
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
		FCPort other = (FCPort) obj;
		
		// Every field takes part, including the derived ones and the port kind table, so isSame
		// reports any change the back end makes. The serial number is compared without regard to
		// case.
		if (!mSerialNumber.equalsIgnoreCase(other.mSerialNumber))
			return false;
		
		if (mByDKCChannelSpeed != other.mByDKCChannelSpeed)
			return false;
		if (mByPortFibreTopology != other.mByPortFibreTopology)
			return false;
		if (mByPortKindNo != other.mByPortKindNo)
			return false;
		if (!Arrays.equals(mByPortWWN, other.mByPortWWN))
			return false;
		if (mByUserChannelSpeed != other.mByUserChannelSpeed)
			return false;
		if (mControlID != other.mControlID)
			return false;
		if (mElementType == null) {
			if (other.mElementType != null)
				return false;
		} else if (!mElementType.equals(other.mElementType))
			return false;
		if (mPort != other.mPort)
			return false;
		if (mPortFibreAddress != other.mPortFibreAddress)
			return false;
		if (mPortKindHash == null) {
			if (other.mPortKindHash != null)
				return false;
		} else if (!mPortKindHash.equals(other.mPortKindHash))
			return false;
		if (mPortRestriction == null) {
			if (other.mPortRestriction != null)
				return false;
		} else if (!mPortRestriction.equals(other.mPortRestriction))
			return false;
		if (mPortRole == null) {
			if (other.mPortRole != null)
				return false;
		} else if (!mPortRole.equals(other.mPortRole))
			return false;
		if (mPortSecuritySwitch != other.mPortSecuritySwitch)
			return false;
		if (mPortSpeed == null) {
			if (other.mPortSpeed != null)
				return false;
		} else if (!mPortSpeed.equals(other.mPortSpeed))
			return false;
		if (mPortType == null) {
			if (other.mPortType != null)
				return false;
		} else if (!mPortType.equals(other.mPortType))
			return false;
		if (mPortWWN == null) {
			if (other.mPortWWN != null)
				return false;
		} else if (!mPortWWN.equals(other.mPortWWN))
			return false;
		if (mSslpr != other.mSslpr)
			return false;
		if (mStrPortDisplayName == null) {
			if (other.mStrPortDisplayName != null)
				return false;
		} else if (!mStrPortDisplayName.equals(other.mStrPortDisplayName))
			return false;
		if (mStrPortKindName == null) {
			if (other.mStrPortKindName != null)
				return false;
		} else if (!mStrPortKindName.equals(other.mStrPortKindName))
			return false;
		if (dkcEmulation == null) {
			if (other.dkcEmulation != null)
				return false;
		} else if (!dkcEmulation.equals(other.dkcEmulation))
			return false;
		return true;
	}

	/**
	 * @return mByDKCChannelSpeed
	 */
	public byte getByDKCChannelSpeed() {
		return mByDKCChannelSpeed;
	}

	/**
	 * Converts the DKC channel speed to an UnsignedInteger64.
	 * 
	 * @return the channel speed
	 */
	public UnsignedInteger64 getByDKCChannelSpeedAsUInt64() {
		
		return this.getSpeed(mByDKCChannelSpeed);
	}
	
	/**
	 * @return mByPortFibreTopology
	 */
	public byte getByPortFibreTopology() {
		return mByPortFibreTopology;
	}

	/**
	 * @return mByPortKindNo
	 */
	public byte getByPortKindNo() {
		return mByPortKindNo;
	}	
	
	/**
	 * @return mByPortWWN
	 */
	public byte[] getByPortWWN() {
		
		return mByPortWWN;
	}

	/**
	 * @return mByUserChannelSpeed
	 */
	public byte getByUserChannelSpeed() {
		return mByUserChannelSpeed;
	}	

	/**
	 * @return the CtrlID for this port.
	 */
	public short getControlID() {
		
		return mControlID;
	}

	
	public String getDKCEmulation() {
		
		return this.dkcEmulation;
	}
	
	public UnsignedInteger16 getElementType() {
		
		return mElementType;
	}
	
	public String getOtherPortType() {
		
		String ret = null;
		
		// Only a port of type 1, which setPortType gives for topology 5, with PortKindNo 1 or 3
		// reports its kind name. All others return null.
		if (1 == mPortType.intValue()) {
			
			switch (this.mByPortKindNo) {
			
			case 1:
			case 3:
				ret = getStrPortKindName();
				break;
				
			default:
				ret = null;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Check to see if this is supposedly on a fabric and what port type it is.
	 * 
	 * @return two values, the first being if it is on the fabric the second being
	 * the type. If the values could not be determined, then UNKNOWN is placed in
	 * the field.
	 */
	public String[] getFabricAndPort() {
		
		byte fibreTopology = getByPortFibreTopology();
		String fabric = "UNKNOWN";
		String connection = fabric;
		
		// Values 1 and 2 are FC-AL, 3 and 4 are point to point, and the odd values are on the
		// fabric. Any other value, 5 included, gives UNKNOWN for both fields.
		if (fibreTopology == 1) {
			
			fabric = "On";
			connection = "FC-AL";
		}
		else if (fibreTopology == 2) {
			
			fabric = "Off";
			connection = "FC-AL";
		}
		else if (fibreTopology == 3) {
			
			fabric = "On";
			connection = "Point to Point";
		}
		else if (fibreTopology == 4) {
			
			fabric = "Off";
			connection = "Point to Point";
		}
		return new String[] { fabric, connection };
	}

	/**
	 * @return mPort
	 */
	public short getPort() {
		return mPort;
	}
	
	/**
	 * @return mPortFibreAddress
	 */
	public short getPortFibreAddress() {
		return mPortFibreAddress;
	}
	
	/**
	 * Gets the port kind of this port from the port kind table.
	 * 
	 * @return the port kind or null if the table has no entry for this port.
	 */
	public Byte getPortkind() {
		
		// mPort is autoboxed to a Short, which matches the table's key type; an int key would
		// never match.
		return mPortKindHash.get(mPort);
	}

	
	public String getPortKindAsString() {
		
		Byte kind = (mPortKindHash == null) ? null : mPortKindHash.get(mPort);
		
		String ret;
		
		switch (kind == null ? 0 : kind.byteValue()) {
		
		case 1:
			ret = "LCP";
			break;
			
		case 2:
			ret = "RCP";
			break;
			
		case 3:
			ret = "Target";
			break;
			
		case 4:
			ret = "RCUTarget";
			break;
			
		case 5:
			ret = "Inititiator";
			break;
			
		case 6:
			ret = "External";
			break;
			
		case 7:
			ret = "HTP";
			break;
			
		case 8:
			ret = "FNP";
			break;
			
		default:
			ret = "UNKNOWN";
			break;
		}
		
		return ret; 
	}
	
	public UnsignedInteger16 getPortRestriction() {
		
		return mPortRestriction;
	}
	
	
	public UnsignedInteger16 getPortRole() {
		
		return mPortRole; 
	}
	
	public UnsignedInteger64 getPortSpeed() {
		
		return this.mPortSpeed;
	}
	
	/**
	 * Build a string describing the speed (i.e. 1 Gbps, 2 Gbps, auto, etc).
	 * @return the string that describes what the speed is as returned from the RMI 
	 * Server.
	 */
	public String getPortSpeedString() {
		
		String val = "UNKNOWN";
		
		byte speed = this.getByUserChannelSpeed();
		
		// Reads the same byte as getSpeed. Code 16 has a rate in getSpeed but no text here, so it
		// shows UNKNOWN, as do 6, 8 and any other unlisted code.
		switch(speed) {
		
		case 1:
			val = "1 Gbps";
			break;
			
		case 2:
			val = "2 Gbps";
			break;
			
		case 3:
			val = "Auto"; 
			break;
			
		case 4:
			val = "Not Fibre"; 
			break;
			
        case 5: // 4 Gb/s
			
			val = "4 Gbps";
			break;
			
        case 7: // 8 Gb/s
			
			val = "8 Gbps";
			break;
			
        case 10: // 10 Gb/s
			
  			val = "10 Gbps";
			break;
			
        default:  
			break;
		}
		
		return val;
		
	}
	
	public UnsignedInteger16 getPortType() {
		
		return mPortType;
	}
	
	/**
	 * The port WWN was gathered as a byte array, but is needed to be used 
	 * as a hex string, so do the convert once and hold onto the result.
	 * @return a hex string containing the WWN
	 */
	public String getPortWWN() {
		
		return mPortWWN;
	}

	/**
	 * @return the serial number of the array.
	 */
	public String getSerialNumber() {
		
		return this.mSerialNumber;
	}
	
	/**
	 * @return the characters on either side of the first hyphen of the
	 * display name (i.e. "1A" for "CL1-A"), or null if the display name is
	 * null, has no hyphen, or has it as the first or last character.
	 */
	public String getShortName() {
    
        String ret = null;
    	
        if (null != mStrPortDisplayName) {
        	
        	// Hyphen must not be the first or last character
        	int index = mStrPortDisplayName.indexOf('-');
        	
        	// Example: "CL1-A" gives "1A" and "CLB-K" gives "BK". Only the one character on each
        	// side of the hyphen is kept.
        	if (index>0 && index<(mStrPortDisplayName.length()-1)) {
        		
            	StringBuilder buf = new StringBuilder();
            	buf.append(mStrPortDisplayName.charAt(index-1));
            	buf.append(mStrPortDisplayName.charAt(index+1));
            
            	ret = buf.toString();
        	}
        }
        
        return ret;
	}
	
	  /**
     * Translates a channel speed value from the RMIServer to its speed.
     * 
     * @param val the channel speed value to convert.
     * @return the speed, or null if it is unknown.
     */
    private UnsignedInteger64 getSpeed(byte val) {
    	
		final Logger logger = Logger.getLogger(
		    "com.elbelio.smis.logger.provider");
		
		UnsignedInteger64 ret = null;
		
		// Speeds are multiples of 1062500000. Code 1 gives that value, 2 and 3 both give
		// 2125000000 (twice), 5 gives 4250000000 (four times) and 7 gives 8500000000 (eight
		// times). Codes 10 and 16 use 10518750000 and 14025000000. Code 4 and unknown codes give
		// null, and only unknown codes are logged.
		switch(val) {
		
		case 1:
			
			ret = UINT64_10625;
			break;
			
		case 2:
			
			ret = UINT64_21250;
			break;
			
		case 3:
			ret = UINT64_21250;
			break;
			
		case 4:
			ret = null;
			break;
			
        case 5: // 4 Gb/s
			
			ret = UINT64_42500;
			break;
			
        case 7: // 8 Gb/s
			
			ret = UINT64_85000;
			break;
			
        case 10: // 10 Gb/s
			
  			ret = UINT64_10Gps;
			break;
			
        case 16: // 16 Gb/s
			
  			ret = UINT64_16Gps;
			break;
			
        default:  
			
           logger.log(Level.WARNING, "FCPort ({0}) on {1} has an invalid port speed: {2}", 
    		   new Object[]{this.getPort(), this.getSerialNumber(), val}); 
			  ret = null;
		}
		
		return ret;
	}

	/**
	 * @return mSslpr
	 */
	public short getSslpr() {
		return mSslpr;
	}

	
	/**
	 * @return mStrPortDisplayName
	 */
	public String getStrPortDisplayName() {
		return mStrPortDisplayName;
	}

	/**
	 * @return mStrPortKindName
	 */
	public String getStrPortKindName() {
		return mStrPortKindName;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mByDKCChannelSpeed;
		result = prime * result + mByPortFibreTopology;
		result = prime * result + mByPortKindNo;
		result = prime * result + Arrays.hashCode(mByPortWWN);
		result = prime * result + mByUserChannelSpeed;
		result = prime * result + mControlID;
		result = prime * result + ((mSerialNumber == null) ? 0 : mSerialNumber.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode());
		result = prime * result + ((mElementType == null) ? 0 : mElementType.hashCode());
		result = prime * result + mPort;
		result = prime * result + mPortFibreAddress;
		result = prime * result + ((mPortKindHash == null) ? 0 : mPortKindHash.hashCode());
		result = prime * result + ((mPortRestriction == null) ? 0 : mPortRestriction.hashCode());
		result = prime * result + ((mPortRole == null) ? 0 : mPortRole.hashCode());
		result = prime * result + (mPortSecuritySwitch ? 1231 : 1237);
		result = prime * result + ((mPortSpeed == null) ? 0 : mPortSpeed.hashCode());
		result = prime * result + ((mPortType == null) ? 0 : mPortType.hashCode());
		result = prime * result + ((mPortWWN == null) ? 0 : mPortWWN.hashCode());
		result = prime * result + mSslpr;
		result = prime * result + ((mStrPortDisplayName == null) ? 0 : mStrPortDisplayName.hashCode());
		result = prime * result + ((mStrPortKindName == null) ? 0 : mStrPortKindName.hashCode());
		result = prime * result + ((dkcEmulation == null) ? 0 : dkcEmulation.hashCode());
		return result;
	}

	/**
	 * @return mPortSecuritySwitch
	 */
	public boolean isPortSecuritySwitch() {
		return mPortSecuritySwitch;
	}

	
	/**
	 * Tests this object against another of the 'same type' to see if they are
	 * identical.
	 *  
	 * @param comp the FCPort to be tested against.
	 * @return true if they are the same, false if they are not.
	 */
    private boolean isSame(FCPort comp) {
    	
    	return this.equals(comp);
    }
    
    /**
	 * @param mPortFibreAddress the mPortFibreAddress to set
	 */
	public void setPortFibreAddress(short mPortFibreAddress) {
		this.mPortFibreAddress = mPortFibreAddress;
	}

	
	/**
	 * Gets the Port Kind and sets the restrictions and role values.
	 */
	private void setPortRestrictionRoleType() {
		
		final Logger logger = Logger.getLogger(
		    "com.elbelio.smis.logger.provider");
		
		if (null != mPortKindHash) {

			Byte portKind = mPortKindHash.get(mPort);

			// A port with no entry in the table keeps restriction, role and element type null.
			if (null != portKind) {

				int val = portKind.byteValue();

				// Kinds 3, 4 and 7 get restriction 2, role 3 and element type 6. Kinds 5, 6 and 8
				// get restriction 3, role 2 and element type 7. Kind 0 and unknown kinds get 0, 0
				// and 32768.
				switch (portKind) {

				case 0:

					this.mPortRestriction = this.mPortRole = ProviderConstants.UINT16_ZED;
					this.mElementType = ProviderConstants.UINT16_32768;
					break;

				case 3:
				case 4:
				case 7:

					this.mPortRestriction = ProviderConstants.UINT16_TWO;
					this.mPortRole = ProviderConstants.UINT16_THREE;
					this.mElementType = ProviderConstants.UINT16_SIX;
					break;

				case 5:
				case 6:
				case 8:

					this.mPortRestriction = ProviderConstants.UINT16_THREE;
					this.mPortRole = ProviderConstants.UINT16_TWO;
					this.mElementType = ProviderConstants.UINT16_SEVEN;
					break;

				default:

					logger.log(Level.WARNING, "Unrecoginzed PortKind: {0}",
							new Object[] { val });
					this.mPortRestriction = this.mPortRole = ProviderConstants.UINT16_ZED;
					this.mElementType = ProviderConstants.UINT16_32768;
					break;
				}
			}
		}
		else {
			
			// Only the restriction is set here, so role and element type stay null.
			// getUnCachedFCPorts passes a null table whenever isObjectPath is true.
			logger.log(Level.SEVERE, 
			    "PortKindHash is null, defaulting portRestriction & portRole to '0'");
			
			this.mPortRestriction = ProviderConstants.UINT16_ZED;
		}
	}

	/**
     * The method translates the mByUserChannelSpeed value into the mPortSpeed value.
     */
    private void setPortSpeed() {
    	 
    	this.mPortSpeed = getSpeed(mByUserChannelSpeed);
	}

    
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FCPort [mSerialNumber=");
		builder.append(mSerialNumber);
		builder.append(", mByDKCChannelSpeed=");
		builder.append(mByDKCChannelSpeed);
		builder.append(", mByPortFibreTopology=");
		builder.append(mByPortFibreTopology);
		builder.append(", mByPortKindNo=");
		builder.append(mByPortKindNo);
		builder.append(", mByPortWWN=");
		builder.append(Arrays.toString(mByPortWWN));
		builder.append(", mByUserChannelSpeed=");
		builder.append(mByUserChannelSpeed);
		builder.append(", mPort=");
		builder.append(mPort);
		builder.append(", mPortFibreAddress=");
		builder.append(mPortFibreAddress);
		builder.append(", mSslpr=");
		builder.append(mSslpr);
		builder.append(", mStrPortKindName=");
		builder.append(mStrPortKindName);
		builder.append(", mPortSecuritySwitch=");
		builder.append(mPortSecuritySwitch);
		builder.append(", mStrPortDisplayName=");
		builder.append(mStrPortDisplayName);
		builder.append(", mControlID=");
		builder.append(mControlID);
		builder.append(", mPortWWN=");
		builder.append(mPortWWN);
		builder.append(", mPortKindHash=");
		builder.append(mPortKindHash);
		builder.append(", mPortSpeed=");
		builder.append(mPortSpeed);
		builder.append(", mPortRole=");
		builder.append(mPortRole);
		builder.append(", mPortRestriction=");
		builder.append(mPortRestriction);
		builder.append(", mPortType=");
		builder.append(mPortType);
		builder.append(", mElementType=");
		builder.append(mElementType);
		builder.append(", dkcEmulation=");
		builder.append(dkcEmulation);
		builder.append("]");
		return builder.toString();
	}

	private void setPortType() {
		
		int portType;
		
		// Follows getFabricAndPort: FC-AL topologies 1 and 2 give 11, point-to-point topologies 3
		// and 4 give 10, and 5 gives 1. Anything else is logged and stored as 0.
		switch (mByPortFibreTopology) {
		
		case 1:
		case 2:
			portType = 11;
			break;
			
		case 3:
		case 4:
			portType = 10;
			break;
			
		case 5:
			portType = 1;
			break;
			
		default:
			{
				final Logger logger = Logger.getLogger(
					ProviderConstants.cacheLoggerName);
			
				logger.log(Level.SEVERE, "FCPort ({0} has unknown ByPortFibreTopology: {1})", 
					new Object[] {this.getPort(), mByPortFibreTopology});
			
				portType = 0;
			}
			break;
		}
		
		this.mPortType = new UnsignedInteger16(portType);
	}

	
}
