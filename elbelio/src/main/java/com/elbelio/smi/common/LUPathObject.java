/*
 * Models one LU path, meaning a port, host group and LUN bound to a device given by DKC, CU and
 * LDEV, for one array serial number, and manages how such paths are read and cached. Uncached
 * reads query the RMI agent, then hand each returned index to a TaskProcessor as a WorkerThread,
 * which turns it into an LUPathObject and passes it to an IteratorCallback. Cached reads pull
 * arrays from the cache interface under three kinds of key built by addPathToMap: port, port plus
 * host group, and device number. The cache maintenance methods rebuild those keyed maps and push
 * {CU, LDEV} pairs into the caller's affectedDNs queue. A static assignedLuns map reserves LUN
 * numbers per serial, port and host group between getFreeLunNumber or isLunUsed and
 * unassignLunNumber.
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLUPathIndex;
import lanvivan.common.Robj_interface_RJiPortIndex;
import lanvivan.serverux.data.SANRmiException;

public class LUPathObject implements Serializable{

  /**
   * One task per LU path index; every worker created by getUnCachedLUPaths shares the same
   * TaskProcessor, which carries the stop flag and the completion count.
   */
  private static class WorkerThread implements Task{
  
    private final IteratorCallback<LUPathObject> mCallBack;
    private final Robj_interface_RJiLUPathIndex mInfo;
    private final TaskProcessor mTheTask;
    private final String mSerialNumber;

    public WorkerThread(IteratorCallback<LUPathObject> callback,
                        Robj_interface_RJiLUPathIndex pInfo,
                        TaskProcessor theTask,
                        String serialNum){
      this.mSerialNumber = serialNum;
      this.mInfo = pInfo;
      this.mCallBack = callback;
      this.mTheTask = theTask;
    }

    /**
     * Work is skipped once any worker has set stop, but the finally block still calls taskDone, so
     * every task is counted whether it ran, was skipped or failed. The worker whose taskDone
     * returns a count below 1 is the one that calls done on the callback; nothing else signals
     * completion for a non-empty uncached read.
     */
    @Override
    public void doTask() {
      try{
        if(!mTheTask.shouldStop()){
          boolean ret = LUPathObject.processInfoDetail(mSerialNumber, mCallBack, mInfo);
          // A false return from the callback means it wants no more items, so stop is set and the
          // remaining queued workers skip their conversion.
          if(!ret){
            mTheTask.setStop(true);
          }
        }
      }
      catch(Exception e){
        WBEMException we;
        // Any exception is reported as a WBEMException, either the original or one wrapping it
        // with CIM_ERR_FAILED, and stop is set so no further items reach the callback after the
        // error.
        if(e instanceof WBEMException){
          we = (WBEMException)e;
        }
        else{
          we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
        }
        mCallBack.exceptionOccurred(we);
        mTheTask.setStop(true);
      }
      finally{
        int counter = mTheTask.taskDone();
        if(counter < 1){
          mCallBack.done();
        }
      }
    }

  }

  /**
   * Reservations keyed by createPortHostgroupString, holding LUNs handed out but possibly not yet
   * visible on the array. The map's own monitor guards only get-or-create of each set, and each
   * set is locked separately while it is read or changed. Being static, it is not part of any
   * object's serialized state.
   */
  private static Map<String, Set<Short>> assignedLuns = new HashMap<String, Set<Short>>();

  private static final long serialVersionUID = 1L;
  /**
   * Class token that every cache call in this class uses as the type key, so isCached,
   * getCachedObject, addDataToCache and removeDataFromCache all address the same cached type.
   */
  private static Class<LUPathObject[]> clz = LUPathObject[].class;
  /**
   * DKC, CU and LDEV together give the device number through BaseDeviceNumber.makeUniqueDN; equals
   * and hashCode compare every field here, serialNumber included.
   */
  private short DKC;
  private short CU;
  private short LDEV;
  private short SLun;
  private short SPort;
  private short SHostGrp;
  private String serialNumber;
  
  /**
   * Reads every path from the array, bypassing the cache, keeps only those on a port listed in
   * addedPorts, stores them in the cache under all three key kinds and returns them. Each kept
   * path also adds {CU, LDEV} to affectedDNs. Exceptions other than WBEMException are wrapped with
   * CIM_ERR_FAILED.
   */
  public static LUPathObject[] addLUPathToCache(List<Short> addedPorts, LinkedList<Short[]> affectedDNs, String serialNum)
    throws WBEMException{
                          
    List<LUPathObject> ret = new ArrayList<LUPathObject>();
    
    try {
      CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();  
      RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
      RMIObjectCache rmiObj = mapping.getRMIObject();
      // Port, host group and device number of -1 mean no filter, so getUnCachedLUPaths fetches all
      // paths in chunks.
      getUnCachedLUPaths(rmiObj, callback, (short)-1, (short)-1, -1);
      Queue<LUPathObject> pathList = callback.getReturnValue();
      callback = null;
      HashMap<String, List<LUPathObject>> pathMap = new HashMap<String, List<LUPathObject>>();
      // binarySearch below needs a sorted list; this sorts the caller's own list in place.
      Collections.sort(addedPorts);
      LUPathObject path;
      while((path = pathList.poll()) != null){
        // Example: addedPorts [3, 1] becomes [1, 3]; a path on port 3 is found at index 1 and
        // kept, while a path on port 2 gets a negative result and is dropped.
        if(Collections.binarySearch(addedPorts, path.getSPort()) >= 0){
          addPathToMap(pathMap, path);
          ret.add(path);
          //save this devNum for RG updating
          affectedDNs.offer(new Short[]{path.CU, path.LDEV });
        }
      }
      // Both the keyed map and the flat list are passed, so the cache receives the per-key lists
      // and the full set of new paths.
      CacheLib.addDataToCache(pathMap, ret, clz, serialNum);
    }
    catch(WBEMException we){
      throw we;
    }
    catch(Throwable t){
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to add LUPath to cache" + t, null, t);
    }
    return ret.toArray(new LUPathObject[ret.size()]);
  }
  
  /**
   * Files one path under three keys, so a single path sits in three lists. Removal has to rebuild
   * exactly these keys, which removeItemsFromMap does by calling this same method.
   */
  private static void addPathToMap(HashMap<String, List<LUPathObject>> pathMap, LUPathObject path){
    String key = CacheLib.getLUPathPort(path.getSPort());
    CacheLib.addToMap(pathMap, key, path);//cache by port

    key = CacheLib.getLUPathPortHostgroup(path.getSPort(), path.getSHostGrp());
    CacheLib.addToMap(pathMap, key, path);//cache by port and hostgroup

    // The same makeUniqueDN call is used by getDeviceID and by the dkc/cu/ldev getLUPaths
    // overload, so device-number lookups form keys that match these.
    long devNum = BaseDeviceNumber.makeUniqueDN(path.getDKC(), path.getCU(), path.getLDEV());
    key = CacheLib.getLUPathDevNum(devNum);
    CacheLib.addToMap(pathMap, key, path); //cache by device number, needed for getLUPaths with
    //a specific device number
  }


  /**
   * Loads all paths of one array into the cache if the type is not cached yet. The isCached check
   * is repeated inside the lock, so two callers that both pass the first check do not both load.
   * The lock is on the class, so loads for different arrays also wait on each other.
   */
  public static void cache(RMIObjectMapping mapping)throws java.rmi.RemoteException, SANRmiException, WBEMException {
    RMIObjectCache rmiObj = mapping.getRMIObject();
    HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
    if(!cache.isCached(clz)){
      synchronized(LUPathObject.class){
        if(!cache.isCached(clz)){
          CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
          getUnCachedLUPaths(rmiObj, callback, (short)-1, (short)-1, -1);
          List<LUPathObject> paths = callback.getReturnValue();
          callback = null;
          HashMap<String, List<LUPathObject>> pathMap = new HashMap<String, List<LUPathObject>>();
          for(LUPathObject path : paths){
            addPathToMap(pathMap, path);
          }
          CacheLib.addDataToCache(pathMap, paths, clz, mapping.getSerialNumber());
        }
        else{
         Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
         logger.log(Level.WARNING, "LUPathObject is in {0}", mapping.getSerialNumber());
        }
      }//close sync block
    }//close if block
    else{
      Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
      logger.log(Level.WARNING, "LUPathObject is already cached in {0}", mapping.getSerialNumber());
    }
  }
        
  /**
   * Fetches every LDEV index, then asks for LU paths in requests of at most 256 indexes and joins
   * the answers. Example: 600 indexes give numCalls 2 and remainder 88, so two requests cover
   * 0-255 and 256-511 and a third of 88 covers 512-599. With 100 indexes numCalls is 0, the array
   * is sized 100 and one request is made. With 512 the remainder is 0 and no third request
   * happens. With 0 indexes no request is made and an empty array is returned.
   */
  private static Robj_interface_RJiLUPathIndex[] callLUPathInChunks(RMIObjectCache rmiObj)
    throws RemoteException, SANRmiException, WBEMException{

    Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
    String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
    logger.log(Level.INFO, "entering callLUPathInChunks for {0}", serialNum);

    Robj_interface_RJiLDEVIndex[] ldevIdxArray = rmiObj.getLDEVIndex();
    logger.log(Level.INFO, "getLDEVIndex returned {0} from {1}", new Object[]{ldevIdxArray.length, serialNum});
    final int MAX_ARRAY_SIZE = 256;
    /* Callling the getLUPathIndex with the full array causes the agent
       to loop 100s or possibly 1000s of times appending a single element to an array
       this can block the agent so instead we pass the call in MAX_ARRAY_SIZE element chunks
    */
    ArrayList<Robj_interface_RJiLUPathIndex> result = new ArrayList<Robj_interface_RJiLUPathIndex>(ldevIdxArray.length);
    int numCalls = ldevIdxArray.length / MAX_ARRAY_SIZE;
    int remainder = ldevIdxArray.length % MAX_ARRAY_SIZE;
    logger.log(Level.INFO, "We will call getLUPathIndex {0} times on {1}", new Object[]{numCalls + ((remainder > 0) ? 1 : 0), serialNum});

    int x = 0;
    int totalElements = 0;
    //Create the array for the getLUPathIndex call
    Robj_interface_RJiLDEVIndex[] callParam = new Robj_interface_RJiLDEVIndex[(numCalls > 0) ? MAX_ARRAY_SIZE : remainder];
    for(x = 0; x < numCalls; x++){
      System.arraycopy(ldevIdxArray, MAX_ARRAY_SIZE * x, callParam, 0, MAX_ARRAY_SIZE);//Copy chunk of elements for this call
      logger.log(Level.INFO, "Calling getLUPathIndex with {0} items on {1}", new Object[]{callParam.length, serialNum});
      
      Robj_interface_RJiLUPathIndex[] tempArray = rmiObj.getLUPathIndex(callParam);
      totalElements += callParam.length;
      logger.log(Level.INFO, "getLUPathIndex returned {0} elements from {1}", new Object[]{tempArray.length, serialNum});
      //add new elements to the results
      result.addAll(Arrays.asList(tempArray));
    }//close calling in MAX_ARRAY_SIZE chunks

    // getLUPathIndex receives the whole array, so reusing the 256-slot buffer for the remainder
    // would resend stale elements from the last full chunk; a buffer of exactly remainder length
    // avoids that.
    if((numCalls > 0) && (remainder > 0)){//we are going to call again, realocate memory to avoid copying unused memory
      callParam = new Robj_interface_RJiLDEVIndex[remainder];
    }
    //call getLUPathIndex with remaining items in the array
    if(remainder > 0){
      // After the loop x equals numCalls, so MAX_ARRAY_SIZE * x is the first index not yet sent,
      // for example 512 when numCalls is 2.
      System.arraycopy(ldevIdxArray, MAX_ARRAY_SIZE * x, callParam, 0, remainder);
      logger.info("Calling getLUPathIndex with " + callParam.length + " items");
      
      Robj_interface_RJiLUPathIndex[] tempArray = rmiObj.getLUPathIndex(callParam);
      logger.log(Level.INFO, "getLUPathIndex returned {0} elements from {1}", new Object[]{tempArray.length, serialNum});
      totalElements += callParam.length;
      //add new elements to the results
      result.addAll(Arrays.asList(tempArray));
    }
    logger.log(Level.INFO, "Total number of LDEVIndexes processed {0}, total LUPaths retrieved {1} on {2}",
                  new Object[]{totalElements, result.size(), serialNum});

    return result.toArray(new Robj_interface_RJiLUPathIndex[result.size()]);
  }

  /**
   * Builds the assignedLuns key as serial, port and host group joined by dots; serial "123", port
   * 3, host group 0 gives "123.3.0".
   */
  private static final String createPortHostgroupString(String serialNum, short port, short hostGrp){
    StringBuilder str = new StringBuilder(serialNum);
    str.append(".");
    str.append(port);
    str.append(".");
    str.append(hostGrp);

    return str.toString();
  }

  /**
   * Returns the lowest LUN in 0..2046 that is neither reserved in assignedLuns nor in use on the
   * array, and reserves it; returns -1 when every candidate is taken. The map lock is held only
   * while finding or creating the set. The set lock is then held while the array is queried and a
   * LUN is chosen, so callers for the same serial, port and host group run one at a time and
   * others are not blocked. The reservation lasts until unassignLunNumber removes it.
   */
  public static short getFreeLunNumber(String serialNum, short pPort, short pHostgroup) throws WBEMException{
    short ret = -1;
    String portHostgroupString = createPortHostgroupString(serialNum, pPort, pHostgroup);
    Set<Short> assignedLunsForPortHostgroup = null;
    Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
    synchronized(assignedLuns){
      assignedLunsForPortHostgroup = assignedLuns.get(portHostgroupString);
      if(null == assignedLunsForPortHostgroup){
        logger.log(Level.INFO, "Creating new set for port {0} and hostgroup {1} for {2}", new Object[]{pPort, pHostgroup, serialNum});
        assignedLunsForPortHostgroup = new HashSet<Short>();
        assignedLuns.put(portHostgroupString, assignedLunsForPortHostgroup);
      }
    }
    synchronized(assignedLunsForPortHostgroup){
      HashSet<Short> luns = getLunNums(serialNum, pPort, pHostgroup);
      // The exclusive bound gives 2047 candidates. Example: array in use {0, 1} and reserved {2}
      // makes 3 the answer, and 3 is added to the reserved set.
      for(short i = 0; i < 2047; i++){
        if(!assignedLunsForPortHostgroup.contains(i) && !luns.contains(i)){// not assigned and not in use in AX
          ret = i;
          assignedLunsForPortHostgroup.add(i);
          logger.log(Level.INFO, "Using LUNNum {0} for port {1}, hostgroup {2} on {3}", new Object[]{i, pPort, pHostgroup, serialNum});
          break;
        }
      }
    }

    return ret;
  }

  /**
   * Collects the LUN numbers of all paths on one port and host group. Any value for the
   * NoCacheLUPath property forces a direct array query, and a failure there is rethrown with only
   * its message. Otherwise getLUPaths is used, which reads the cache once it is loaded. An empty
   * result gives an empty set.
   */
  public static HashSet<Short> getLunNums(String serialNum, short pPort, short pHostgroup) throws WBEMException{
    HashSet<Short> ret = new HashSet<Short>();
    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
    String noCache = ProviderProperties.getProviderProperties().getProperty("NoCacheLUPath");
        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
    if(null != noCache)
    {
      try{
        getUnCachedLUPaths(rmiObj, callback, pPort, pHostgroup, -1);
      }
      catch(Exception th){
        throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
      }
    }
    else
    {
      getLUPaths(rmiObj, callback, pPort, pHostgroup);
    }
    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
    callback = null;
    LUPathObject luPath;
    // poll drains the returned queue, so the callback's list is empty after this loop.
    for(luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll()){
      ret.add(new Short(luPath.getSLun()));
    }
    return ret;
  }

  /**
   * Used when no RMI object is given: it queries every known mapping with the same callback, so
   * paths from all arrays reach one callback. A null mapping is only logged.
   */
  private static void getLUPaths(IteratorCallback<LUPathObject> callback, short sPort, short sHostgroup, long pDevNum)
    throws WBEMException{
  
    Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
    for(RMIObjectMapping mapObj : mappings){
      if(null != mapObj){
        getLUPaths(mapObj.getRMIObject(), callback, sPort, sHostgroup, pDevNum);
      }
      else{
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        logger.severe("One of the objects returned from getAllMappings is null");
      }
    }
  }
  
  /**
   * Looks up by device number alone; -1 in any filter argument of these overloads means unset.
   */
  public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback, long devNum)
    throws WBEMException{
    getLUPaths(rmiObj, callback, (short)-1, devNum);
  }
  
  public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback, short sPort)
    throws WBEMException{
    getLUPaths(rmiObj, callback, sPort, -1);
  }

  public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback, short sPort, long pDevNum)
    throws WBEMException{
    getLUPaths(rmiObj, callback, sPort, (short)-1, pDevNum);
  }
  
  public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback, short sPort, short hostGrp)
    throws WBEMException{
    getLUPaths(rmiObj, callback, sPort, hostGrp, -1);
  }

  /**
   * Central lookup. A null rmiObj searches all arrays. When the type is cached, the key is chosen
   * by priority: port with host group, then port alone, then device number, and with every filter
   * unset all cached paths are returned. pDevNum is consulted only when sPort is -1. A cache miss
   * calls done with no items. When not cached, the call goes to getUnCachedLUPaths, and any
   * Throwable is wrapped with CIM_ERR_FAILED.
   */
  public static void getLUPaths(RMIObjectCache rmiObj,
                                 IteratorCallback<LUPathObject> callback,
                                 short sPort, short sHostgroup, long pDevNum)
    throws WBEMException{


    if(null == rmiObj){ //This means rmiObj was close,call without a machine object specified
      getLUPaths(callback, sPort, sHostgroup, pDevNum);
      return;
    }
    HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
    if(cache.isCached(clz)){
      LUPathObject[] paths = null;
      String key = null;
      // Example: sPort 5 with host group -1 uses the port key; sPort -1 with device number 70000
      // uses the device-number key; sPort and device number both -1 return every cached path.
      if(sPort != -1){//if port is set access map keyed on port, searches by hostgroup take place within the found list
        if(-1 != sHostgroup){//supports old ElementProvider code, get all LUPaths for a port
          key = CacheLib.getLUPathPortHostgroup(sPort, sHostgroup);
        }
        else{
          key = CacheLib.getLUPathPort(sPort);
        }
        paths = cache.getCachedObject(key, clz);
      }
      else if(pDevNum != -1){//sport is not set, access by devicenumber
        key = CacheLib.getLUPathDevNum(pDevNum);
        paths = cache.getCachedObject(key,clz);
      }
      else{//return all LUPaths
        paths = cache.getCachedObject(clz);
      }
      
      if(paths != null){
        callback.returnItems(paths);
      }
      else{
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        logger.info("Did not find any LUPaths in cache that matched:" + key + ", this is OK");
        callback.done();
      }
    }
    else{
      try{
        getUnCachedLUPaths(rmiObj, callback, sPort, sHostgroup, pDevNum);
        return;
      }
      catch(Throwable e){
        throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting LUPaths: " + e, null, e);
      }
    }

    
  }
  
  /**
   * Builds the device number the same way addPathToMap does, so the lookup matches the cached
   * device-number key.
   */
  public static void getLUPaths(RMIObjectCache rmiObj,
                                IteratorCallback<LUPathObject> callback,
                                short dkc, short cu, short ldev) throws WBEMException{
    
    long devNum = BaseDeviceNumber.makeUniqueDN(dkc, cu, ldev);
    getLUPaths(rmiObj, callback, (short)-1, devNum);
  }
  

  
  
  /**
   * Queries the array by port, by device number or for everything, then dispatches one
   * WorkerThread per returned index; the workers deliver items and the last one calls done. A port
   * query returns paths of all host groups, so a given host group is filtered here. As in
   * getLUPaths, pDevNum is ignored when sPort is set.
   */
  private static void getUnCachedLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback,
                                         short sPort, short sHostGroup, long pDevNum)
    throws RemoteException, SANRmiException, WBEMException {

    Robj_interface_RJiLUPathIndex[] luPaths;
    
    if(sPort != -1){
      Robj_interface_RJiPortIndex portIndex = 
        (Robj_interface_RJiPortIndex)rmiObj.smisCreateHitachiRMIObj(
                            RMIObjectCache.creationObjects.RJIPORTINDEX);
      portIndex.setSPort(sPort);
      luPaths = rmiObj.getLUPathIndex(portIndex);
      if(-1 != sHostGroup){//this should find the LUPaths for the given port + hostgroup, only the 
        //HitachiAbstractUnmaskingProtocolController and HitachiAbstractHardwareID classes use this
        ArrayList<Robj_interface_RJiLUPathIndex> luPathList = new ArrayList<Robj_interface_RJiLUPathIndex>();
        for(Robj_interface_RJiLUPathIndex luPath : luPaths){
          if(sHostGroup == luPath.getSHostGroup()){
            luPathList.add(luPath);
          }
        }
        luPaths = luPathList.toArray(new Robj_interface_RJiLUPathIndex[luPathList.size()]);
      }
    }
    else if(pDevNum != -1){
      Robj_interface_RJiLDEVIndex ldevIndex = 
        (Robj_interface_RJiLDEVIndex)rmiObj.smisCreateHitachiRMIObj(
                            RMIObjectCache.creationObjects.RJILDEVINDEX);
      // The device number is passed as its decimal string and split back into three shorts, set in
      // DKC, CU, LDEV order to mirror makeUniqueDN.
      short[] vals = BaseDeviceNumber.getDevIdStringValues(String.valueOf(pDevNum));
      ldevIndex.setSLDKC(vals[0]);
      ldevIndex.setSCU(vals[1]);
      ldevIndex.setSLDEV(vals[2]);
      Robj_interface_RJiLDEVIndex[] param = {ldevIndex};
      luPaths = 
        rmiObj.getLUPathIndex(param);
    }
    else{
      luPaths = callLUPathInChunks(rmiObj);
    }
    
    // With no paths no worker exists to signal completion, so done is called directly here.
    if(luPaths.length > 0){
      String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
      // The count given to the TaskProcessor equals the number of workers added below, which the
      // workers' taskDone countdown relies on.
      TaskProcessor task = new TaskProcessor("LUPaths - " + serialNum, luPaths.length);
      for(Robj_interface_RJiLUPathIndex luPath : luPaths){
        WorkerThread worker = new WorkerThread(callback, luPath, task, serialNum);
        task.addTask(worker);
      }
    }
    else{
      callback.done();
    }
  }

  /**
   * Returns true if the array already uses the LUN or it is already reserved. Otherwise it
   * reserves the LUN and returns false, so a false result is itself a reservation that
   * unassignLunNumber must later release. Unlike getFreeLunNumber, the array is queried before the
   * set lock is taken.
   */
  public static boolean isLunUsed(String serialNum, short pPort, short pHostgroup, short pLunNumber) throws WBEMException{
    Set<Short> luns = getLunNums(serialNum, pPort, pHostgroup);
    boolean ret = luns.contains(new Short(pLunNumber));
    if(!ret){
      //do not assign this lunNumber, check assignedLuns also to ensure not multiple CreateMasking calls use the same lun number
      String portHostgroupString = createPortHostgroupString(serialNum, pPort, pHostgroup);
      Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
      Set<Short> assignedLunsForPortHostgroup;
      synchronized(assignedLuns){
        assignedLunsForPortHostgroup = assignedLuns.get(portHostgroupString);
        if(null == assignedLunsForPortHostgroup){
          logger.log(Level.INFO, "Creating set for port {0} and hostgroup {1}", new Object[]{pPort, pHostgroup});
          assignedLunsForPortHostgroup = new HashSet<Short>();
          assignedLuns.put(portHostgroupString, assignedLunsForPortHostgroup);
        }
      }
      synchronized(assignedLunsForPortHostgroup){
        if(!assignedLunsForPortHostgroup.contains(pLunNumber)){
          assignedLunsForPortHostgroup.add(pLunNumber);
          logger.log(Level.INFO, "LUNNum {0} is available in port {1}", new Object[]{pLunNumber, pPort});
        }
        else{ 
          ret = true;
        }
      }
    }
    return ret;
  }

  /**
   * Rebuilds cache entries for the given ports by comparing cached paths with a fresh full read
   * from the array. Differences are appended to the caller's added and removed lists, added paths
   * are stored, and removed paths are taken out of the cache. affectedDNs receives added pairs
   * first, then removed pairs. Paths on ports not listed in modifiedPorts stay in sortedPaths and
   * are ignored.
   */
  public static void modifyCachedLUPath(List<Short> modifiedPorts,
                                        List<LUPathObject> added,
                                        List<LUPathObject> removed,
                                        LinkedList<Short[]> affectedDNs,
                                        String serialNum) throws WBEMException {
                                        
    Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
    logger.log(Level.INFO, "Start processing LUPathObjects on {0}", serialNum);

    AbstractMap<Short, List<LUPathObject>> sortedPaths;
    try{
      RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
      getUnCachedLUPaths(mapping.getRMIObject(), callback, (short)-1, (short)-1, -1);
      Queue<LUPathObject> realPaths = callback.getReturnValue();
      callback = null;
      // sortRelaPathsByPortID drains realPaths with poll, so anything left in the queue afterwards
      // is reported as unsorted.
      sortedPaths = sortRelaPathsByPortID(realPaths);
      if(!realPaths.isEmpty())
        logger.log(Level.SEVERE,
                    "While modifying LUPaths in cache for {0} we failed to sort out all uncached path information: {1}",
                    new Object[]{serialNum, Arrays.toString(realPaths.toArray())});
    }
    catch(WBEMException we){
      throw we;
    }
    catch(Throwable t){
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to get uncached LUPaths from " + serialNum, null, t);
    }
    RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
    RMIObjectCache rmiObj = mapping.getRMIObject();

    logger.log(Level.INFO, "Processing {0} modified LUPathObjects on {1}",
               new Object[]{modifiedPorts.size(), serialNum});
    
    for(Short modifiedPort : modifiedPorts){
      callback = new CommonClassAsList<LUPathObject>();
      try{
        getLUPaths(rmiObj, callback, modifiedPort);
      }
      catch(WBEMException we){
        throw we;
      }
      catch(Throwable t){
        throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to get cached LUPaths(" + modifiedPort + ") on  " + serialNum, null, t);
      }

      List<LUPathObject> cachedPaths = callback.getReturnValue();
      callback = null;

      // remove consumes each port's list. If a port appears twice in modifiedPorts, the second
      // pass gets null actual paths and lists that port's cached paths as removed.
      List<LUPathObject> actualPaths = sortedPaths.remove(modifiedPort);
      if(cachedPaths != null &&
         actualPaths != null){//neither list is null, add items that are in actualPaths but not cachedPaths to the added list and items that are in cachedPaths but not actualPaths to the removed list
        added.addAll(actualPaths);
        added.removeAll(cachedPaths);
        cachedPaths.removeAll(actualPaths);//remove all items in LUPaths that are currently cached, leaving items that have been removed from the array Cluster
        removed.addAll(cachedPaths);
      }
      else if(cachedPaths == null & actualPaths != null){//add all to the added list
        added.addAll(actualPaths);
      }
      else if(cachedPaths != null & actualPaths == null){//add all to the removed list
        removed.addAll(cachedPaths);
      }
    }
    //done processing modifiedPorts
    //Add Paths in added map
    HashMap<String, List<LUPathObject>> addedMap = new HashMap<String, List<LUPathObject>>();
    // Only the paths in added are keyed and stored, including any the caller put in the list
    // before this call.
    for(LUPathObject path : added){
      addPathToMap(addedMap, path);
      //save this devNum for RG updating
      affectedDNs.offer(new Short[]{path.CU, path.LDEV });
    }
    CacheLib.addDataToCache(addedMap, added, clz, serialNum);
    
    removeItemsFromMap(removed, affectedDNs, serialNum);
    logger.log(Level.INFO, "Done processing LUPathObjects on {0}", serialNum);
  }
  
  /**
   * Converts one index into a path and returns the callback's answer; false makes the calling
   * WorkerThread stop the remaining workers.
   */
  public static boolean processInfoDetail(String serialNumber,
                                          IteratorCallback<LUPathObject> mCallBack,
                                          Robj_interface_RJiLUPathIndex mInfo){
    LUPathObject lup = new LUPathObject(serialNumber, mInfo);
    return mCallBack.returnItem(lup);
  }

  /**
   * Rebuilds the same three-key map that insertion used, so removeDataFromCache targets every list
   * each path was filed under, and records each path's {CU, LDEV} pair.
   */
  private static void removeItemsFromMap(List<LUPathObject> theList, LinkedList<Short[]> affectedDNs, String serialNum) throws WBEMException{
    HashMap<String, List<LUPathObject>> pathMap = new HashMap<String, List<LUPathObject>>();
    for(LUPathObject path : theList){
      addPathToMap(pathMap, path);
      //save this devNum for RG updating
      affectedDNs.offer(new Short[]{ path.CU, path.LDEV});
    }
    CacheLib.removeDataFromCache(pathMap, theList.toArray(new LUPathObject[theList.size()]), clz, serialNum);
  }
  
  /**
   * For each port, collects the paths getLUPaths reports, from the cache once it is loaded or else
   * from the array, then removes them from the cache and returns them. The initial list capacity
   * is only a sizing hint.
   */
  public static LUPathObject[] removeLUPathFromCache(List<Short> removedPorts, LinkedList<Short[]> affectedDNs, String serialNum)
    throws WBEMException{
    
    List<LUPathObject> paths = new ArrayList<LUPathObject>(removedPorts.size());

    RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
    RMIObjectCache rmiObj = mapping.getRMIObject();
    try{
      for(Short portID : removedPorts){
        CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
        getLUPaths(rmiObj, callback, portID.shortValue());
        List<LUPathObject> temp = callback.getReturnValue();
        callback = null;
        paths.addAll(temp);  
      }
      if(!paths.isEmpty()){
        Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
        logger.info("Processing " + paths.size() + " LUPathObjects being removed from cache");
        removeItemsFromMap(paths, affectedDNs, serialNum);
        logger.info("Done processing LUPathObjects");
      }
    }
    catch(WBEMException we){
      throw we;
    }
    catch(Throwable t){
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to remove LUPath from cache" + t, null, t);
    }

    return paths.toArray(new LUPathObject[paths.size()]);
  }

  /**
   * Groups paths by port while draining the queue; each per-port list keeps the order in which
   * paths were polled.
   */
  private static AbstractMap<Short, List<LUPathObject>> sortRelaPathsByPortID(Queue<LUPathObject> unsorted) {

    HashMap<Short, List<LUPathObject>> ret = new HashMap<Short, List<LUPathObject>>();

    LUPathObject path;
    while((path = unsorted.poll()) != null){
      List<LUPathObject> qByPort = ret.get(path.getSPort());
      if( qByPort == null){
        qByPort = new ArrayList<LUPathObject>();
        ret.put(path.getSPort(), qByPort);
      }
      qByPort.add(path);
    }
    return ret;
  }

  /**
   * Releases LUN reservations. The map monitor is held for the whole call and the set monitor is
   * taken inside it. Other methods take the map monitor and release it before locking a set, so no
   * method holds a set's lock while waiting for the map's. An unknown key or an unreserved LUN is
   * only logged. Each short is boxed to Short so remove matches the set's elements.
   */
  public static void unassignLunNumber(String pSerialNum, short pPort, short pHostgroup, short[] pLunNums){
    synchronized(assignedLuns){
      Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
      String portHostgroupString = createPortHostgroupString(pSerialNum, pPort, pHostgroup);
      logger.log(Level.INFO, "Examining assignedLuns for port {0}", portHostgroupString);
      Set<Short> assignedLunsForPort = assignedLuns.get(portHostgroupString);
      if(null != assignedLunsForPort){
        logger.log(Level.INFO, "assignedLunsForPort: {0}", assignedLunsForPort);
        synchronized(assignedLunsForPort){
          for(Short lunNum : pLunNums){
            if(assignedLunsForPort.remove(lunNum)){
              logger.log(Level.INFO, "Removed LUNNum {0} from {1}", new Object[]{lunNum, portHostgroupString});
            }
            else{
              logger.log(Level.INFO, "LUNNum {0} was not listed in for {1}", new Object[]{lunNum, portHostgroupString});
            }
          }
        }
      }
      else{
        logger.log(Level.WARNING, "{0} was not in assignedLuns", portHostgroupString);
      }
    }
  }

  LUPathObject(LUPathObject orig){
    copy(orig);
  }

  /**
   * Copies the device triple, LUN, port and host group from the agent's index object and records
   * which array it came from.
   */
  LUPathObject(String serialNum, Robj_interface_RJiLUPathIndex pathInfo){
    this.serialNumber = serialNum;
    this.DKC = pathInfo.getSLDKC();
    this.CU = pathInfo.getSCU();
    this.LDEV = pathInfo.getSLDEV();
    this.SLun = pathInfo.getSLUN();
    this.SPort = pathInfo.getSPort();
    this.SHostGrp = pathInfo.getSHostGroup();
  }
  
  private void copy(LUPathObject orig){
    this.serialNumber = orig.serialNumber;
    this.DKC = orig.getDKC();
    this.CU = orig.getCU();
    this.LDEV = orig.getLDEV();
    this.SLun = orig.getSLun();
    this.SPort = orig.getSPort();
    this.SHostGrp = orig.getSHostGrp();
  }

  /**
   * Compares all six shorts and the serial number; List.removeAll in modifyCachedLUPath relies on
   * this to match fresh paths against cached ones.
   */
  @Override
  public boolean equals(Object obj) {
      if (this == obj)
          return true;
      if (obj == null)
          return false;
      if (getClass() != obj.getClass())
          return false;
      LUPathObject other = (LUPathObject) obj;
      if (CU != other.CU)
          return false;
      if (DKC != other.DKC)
          return false;
      if (LDEV != other.LDEV)
          return false;
      if (SHostGrp != other.SHostGrp)
          return false;
      if (SLun != other.SLun)
          return false;
      if (SPort != other.SPort)
          return false;
      if (serialNumber == null) {
          if (other.serialNumber != null)
              return false;
      } else if (!serialNumber.equals(other.serialNumber))
          return false;
      return true;
  }
  
  public short getCU(){
    return this.CU;
  }

  
  /**
   * Decimal string of the device number; getUnCachedLUPaths parses this same form back with
   * getDevIdStringValues.
   */
  public String getDeviceID(){//needed for ElementProvider_Sync
    return String.valueOf(BaseDeviceNumber.makeUniqueDN(DKC, CU, LDEV));
  }

   /**
    * Resolves the device through the mapping of this path's own serial number.
    */
   public DeviceNumber getDeviceNumber() throws WBEMException{
    return DeviceNumber.find(getDeviceID(), RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject());
  }      

  public short getDKC(){
    return this.DKC;
  }
  
  public short getLDEV(){
    return this.LDEV;
  }

  /**
   * Upper-case hex of the LUN: 26 gives "1A". A negative short is sign-extended first, so -1 gives
   * "FFFFFFFF".
   */
  public String getLunString(){
    return Integer.toHexString(new Short(SLun).intValue()).toUpperCase();//lun numbers appear as hex values
  }

  public String getSerialNumber(){
    return this.serialNumber;
  }
  
  public short getSHostGrp(){
    return this.SHostGrp;
  }
  
  public short getSLun(){
    return this.SLun;
  }
  
  public short getSPort(){
    return this.SPort;
  }
  
  /**
   * Uses the same fields as equals, so equal paths always share a hash code.
   */
  @Override
  public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + CU;
      result = prime * result + DKC;
      result = prime * result + LDEV;
      result = prime * result + SHostGrp;
      result = prime * result + SLun;
      result = prime * result + SPort;
      result = prime * result
              + ((serialNumber == null) ? 0 : serialNumber.hashCode());
      return result;
  }

  /**
   * Lists every field; modifyCachedLUPath's severe log prints paths through this via
   * Arrays.toString.
   */
  @Override
  public String toString(){
    StringBuilder ret = new StringBuilder(LUPathObject.class.getSimpleName());
    ret.append(" - ");
    ret.append("serialNumber: ");
    ret.append(getSerialNumber());
    ret.append(", ");
    ret.append("DKC: ");
    ret.append(getDKC());
    ret.append(", ");
    ret.append("CU: ");
    ret.append(getCU());
    ret.append(", ");
    ret.append("LDEV: ");
    ret.append(getLDEV());
    ret.append(", ");
    ret.append("sPort: ");
    ret.append(getSPort());
    ret.append(", ");
    ret.append("sLUN: ");
    ret.append(getSLun());
    ret.append(", ");
    ret.append("SHostGroup: ");
    ret.append(getSHostGrp());

    return ret.toString();
  }
}
