/*
 * Holds the data, reserve and spare counts reported for the physical devices of one array, one
 * instance per serial number. The counts come from the RMI object's getPDEVInfo2 call and reach
 * callers through an IteratorCallback, either from the per-array cache or from a live fetch.
 * cache() stores the single instance once. modifyCachedPDEVInfoClass fetches again and overwrites
 * the cached instance in place when the counts differ.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DKCgetPDEVInfo2;

/**
 * Holding the reserve, data, and spare count
 * <br>
 * each serialNumber will only have 1 of these
 *
 */
public class PDEVInfo implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    @SuppressWarnings("rawtypes")
    private static final Class<PDEVInfo[]> clz = PDEVInfo[].class;
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
    @SuppressWarnings("unused")
    private int dataCount, reserveCount, spareCount;
    @SuppressWarnings("unused")
    private String serialNumber;
    
    
    /**
     * The same double-checked locking as in the other cached types: the inner check under the
     * class lock stops concurrent callers from fetching twice.
     */
    @SuppressWarnings("unchecked")
    public static void cache(final RMIObjectMapping mapping) throws WBEMException{
	final RMIObjectCache rmiObj = mapping.getRMIObject();
	final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
	if(!cache.isCached(clz)){
	    synchronized (PDEVInfo.class) {
		if(!cache.isCached(PDEVInfo.clz)){
		    
		    CommonClassAsList<PDEVInfo> callback = new CommonClassAsList<PDEVInfo>();
		    
		    getUnCachedPDEVInfo(rmiObj, callback);
		    
		    List<PDEVInfo> pdevInfo = callback.getReturnValue();
		    
		    callback = null;
		    // An empty map is stored because there is one item per serial number and nothing to
		    // look up by key.
		    final HashMap<String, List<PDEVInfo>> map = new HashMap<String, List<PDEVInfo>>();
        	    CacheLib.addDataToCache(map, pdevInfo, clz, mapping.getSerialNumber());
		}
        	else{
        	    final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
        	    logger.log(Level.FINE,"PDEVInfo was placed in cache{0}",mapping.getSerialNumber());
        	}
	    }
	}
	else{
	    final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
	    logger.log(Level.WARNING,"PDEVInfo is already in cache {0}",mapping.getSerialNumber());
	}
	
    }
    /**
     * Fetches through a find handler and returns what it collected. Every exception, WBEMException
     * included, is wrapped in a new CIM_ERR_FAILED WBEMException that names the serial number.
     */
    public static final PDEVInfo find(final RMIObjectCache rmiObj) throws WBEMException{
	PDEVInfo ret = null;
	try{
	    final FindMethodCallbackHandler<PDEVInfo> callback = new FindMethodCallbackHandler<PDEVInfo>();
	    getPDEVInfo(rmiObj, callback);
	    ret = callback.getReturnValue();
	} catch (Exception e){//NOPMD
	    final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,"Exception finding PDEVInfo on "+rmiObj.getSMISMappingContainer().getSerialNumber(),null,e);
	    throw we;
	}
	return ret;
    }
    /**
     * Queries every known array mapping with the same callback, and logs and skips null entries.
     */
    public static final void getPDEVInfo(final IteratorCallback<PDEVInfo> callback) throws WBEMException{
	final Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
	for(final RMIObjectMapping mapObj : mappings){
	    if(null != mapObj){
		getPDEVInfo(mapObj.getRMIObject(),callback);
	    }
	    else{
		final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		logger.severe("One of the objects returned from getAllMappings is null");
	    }
	}
    }
    @SuppressWarnings("unchecked")
    public static final void getPDEVInfo(final RMIObjectCache rmiObj,final IteratorCallback<PDEVInfo> callback) throws WBEMException{
	// A null rmiObj widens the query to every array.
	if(null == rmiObj){
	    getPDEVInfo(callback);
	    return;
	}
        final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
	if(cache.isCached(clz)){
	    PDEVInfo[] pdevInfo = (cache.getCachedObject(clz));
	    callback.returnItems(pdevInfo);
	}
	else{
	    // A cache miss is logged as a warning and then served by a live fetch, so callers still
	    // get data.
	    mLogger.log(Level.WARNING,
		    "PDEVInfo class is not cached on {0}",
		    rmiObj.getSMISMappingContainer().getSerialNumber());
	    getUnCachedPDEVInfo(rmiObj, callback);
	}
	return;
    }
    
    /**
     * Always ends with done, after the item or after the reported exception. The boolean returned
     * by returnItem is not used, because only one item is ever sent.
     */
    private static void getUnCachedPDEVInfo(final RMIObjectCache rmiObj,final IteratorCallback<PDEVInfo> callback){

	try{
	final Robj_interface_DKCgetPDEVInfo2 pdevInfo = rmiObj.getPDEVInfo2();
	final PDEVInfo ret = new PDEVInfo(rmiObj.getSMISMappingContainer().getSerialNumber(),pdevInfo);
	callback.returnItem(ret);
	callback.done();
	return;
	} catch (Exception e){
	    final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,e.toString(),null,e);
	    callback.exceptionOccurred(we);
	    callback.done();
	}
    }
    /**
     * Returns a copy of the old cached values when the counts changed, or null when they did not.
     */
    public static PDEVInfo modifyCachedPDEVInfoClass(final String serialNumber) throws WBEMException{
	final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
	PDEVInfo ret = null;
	logger.log(Level.INFO,"Modifiying cached PDEVInfo on {0}",serialNumber);
	try{
	    final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
	    final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
	    final PDEVInfo[] pdevInfos = cache.getCachedObject(null, clz);
	    CommonClassAsList<PDEVInfo> callback = new CommonClassAsList<PDEVInfo>();
	    getUnCachedPDEVInfo(rmiObj, callback);
	    List<PDEVInfo> newPDEVInfos = callback.getReturnValue();
	    callback = null;
	    // Exactly one cached and one fresh instance are required; any other count, including a
	    // missing one, throws with both counts, using 0 for null.
	    if(pdevInfos != null 
		    && pdevInfos.length == 1 
		    && newPDEVInfos != null 
		    && newPDEVInfos.size() == 1){
		final PDEVInfo cachedItem = pdevInfos[0];
		final PDEVInfo newItem = newPDEVInfos.get(0);
		if(!newItem.equals(cachedItem)){
		
		    mLogger.log(Level.INFO,"Change detected in PDEVInfo on {0}",serialNumber);
		    // The old values are copied before the cached object is overwritten. Updating the
		    // cached instance in place changes what the cache holds without adding it again.
		    ret = new PDEVInfo(cachedItem);
		    cachedItem.copyPDEVInfo(newItem);
		}
		else{
		    mLogger.log(Level.INFO,"No change detected in PDEVInfo on {0}",serialNumber);
		    
		}
		
	    }
	    else{
		throw new WBEMException("Error in "+serialNumber+" it must have 1 PDEVInfo, " +
				"cached:"+(pdevInfos!=null?pdevInfos.length:0)+", " +
				"new: "+(newPDEVInfos!=null?newPDEVInfos.size():0));
	    }
	}
	catch(WBEMException we){throw we;}
	catch(Throwable t)
	{
	    throw new WBEMException(WBEMException.CIM_ERR_FAILED,"Exception occurred trying to modify PDEVInfo in cache "+serialNumber,null,t);
	}
	 logger.log(Level.INFO,"Done modifiying cached PDEVInfo on {0}",serialNumber);
	return ret;
    }
    /**
     * Used to snapshot a cached instance before copyPDEVInfo changes it.
     */
    private PDEVInfo(final PDEVInfo other){
	copyPDEVInfo(other);
    }
    private PDEVInfo(final String serialNum,final Robj_interface_DKCgetPDEVInfo2 pdevInfo) throws WBEMException{
	this.serialNumber = serialNum;
	this.dataCount = pdevInfo.getIDataCount();
	this.reserveCount = pdevInfo.getIReserveCount();
	this.spareCount = pdevInfo.getISpareCount();
    }
    /**
     * Goes through the getters, so all four fields, including the serial number, are taken from
     * other.
     */
    private void copyPDEVInfo(final PDEVInfo other){
	this.serialNumber = other.getSerialNumber();
	this.dataCount = other.getDataCount();
	this.reserveCount = other.getReserveCount();
	this.spareCount = other.getSpareCount();
    }
    /**
     * The serial number is compared without regard to case, while the counts must match exactly.
     */
    @Override
    public boolean equals(final Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	final PDEVInfo other = (PDEVInfo) obj;
	if (dataCount != other.dataCount)
	    return false;
	if (reserveCount != other.reserveCount)
	    return false;
	if (serialNumber == null) {
	    if (other.serialNumber != null)
		return false;
	} else if (!serialNumber.equalsIgnoreCase(other.serialNumber))
	    return false;
	if (spareCount != other.spareCount)
	    return false;
	return true;
    }
    public int getDataCount() {
        return dataCount;
    }
    public int getReserveCount() {
        return reserveCount;
    }
    public String getSerialNumber() {
        return serialNumber;
    }
    public int getSpareCount() {
        return spareCount;
    }
    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + dataCount;
	result = prime * result + reserveCount;
	result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
	result = prime * result + spareCount;
	return result;
    }
    @Override
    public String toString() {
	final StringBuilder builder = new StringBuilder();
	builder.append("PDEVInfo [serialNumber=");
	builder.append(serialNumber);
	builder.append(", dataCount=");
	builder.append(dataCount);
	builder.append(", reserveCount=");
	builder.append(reserveCount);
	builder.append(", spareCount=");
	builder.append(spareCount);
	builder.append("]");
	return builder.toString();
    }
    
}
