package com.elbelio.smi.cache;

import java.io.Serializable;
import java.util.List;

import javax.wbem.WBEMException;

/**
 * All caches implement this interface so the various components can be kept
 * completely discrete, but can communicate with each other through the caching
 * mechanisms.
 *
 */
public interface HitachiCacheInterface
{
	/**
	 * Indicates if the specified class is in the cache. 
	 * @param clz the key of the item to look up
	 * @return true if the item is in the cache otherwise false.
	 */
	public <T extends Serializable> boolean isCached( Class<T[]> clz );
	
	/**
	 * Indicates if the specified key is in the cache. 
	 * @param key the string object to search the cache
	 * @return true if the item is in the cache otherwise false.
	 */
	public boolean isCached( String key );
        
	/**
	 * Adds this list to the cache
	 * @param clz   
	 * @param obj   This must be of the type specified by clz
	 * @throws WBEMException If an exception occurs caching the data
	 */
	public <T extends Serializable> void addCacheObject( Class<T[]> clz, List<T> obj ) throws WBEMException;

	/**
	 * This method allows a specific key to be specified for this data
	 * @param key the key to store this item in the cache
	 * @param addList the list to store in the cache
	 * @param clzType the array type of the data
	 * @throws WBEMException If an exception occurs caching the data
	 */ 
	public <T extends Serializable> void addCacheObject( String key, List<T> addList, Class<T []> clzType ) throws WBEMException;

	/**
	 * Gets this object from the cache, the type of the array should match the type expected,
	 * otherwise an exception should be thrown.
	 * @param expectedType the expected type of the array
	 * @return  The value of the item, or null
	 * @throws WBEMException If an exception occurs getting the data
	 */
	public <T extends Serializable> T [] getCachedObject( Class<T []> expectedType ) throws WBEMException;

	/**
	 * Gets this object from the cache, 
	 * @param key the key to store this item in the cache
	 * @param expectedType the expected type of the array
	 * @return The value of the item, or null
	 * @throws WBEMException If an exception occurs getting the data
	 */
	public <T extends Serializable> T [] getCachedObject( String key, Class<T []> expectedType ) throws WBEMException;
}
