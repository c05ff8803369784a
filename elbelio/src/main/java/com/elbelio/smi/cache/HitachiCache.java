package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderProperties;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

/**
 * This is a thin wrapper around the cache.  It is used to 
 * make things safer, and easier to interface with the 
 * actual cache implementation.
 * 
 */
class HitachiCache implements HitachiCacheInterface
{
	/**
	 * Logged at SEVERE so the dump passes any level threshold short of OFF.
	 */
	protected static void dump()
	{
		new TraceManager("CacheData", "CacheContents");
		Logger log = Logger.getLogger("CacheData");
		String [] cacheNames = cacheManager.getCacheNames();
		for ( String name : cacheNames )
		{
			Cache cache = cacheManager.getCache(name);
			if ( cache != null )
			{
				StringBuilder msg = new StringBuilder("\n");
				List<?> keys = cache.getKeys();
				for ( Object key : keys )
				{
					// Keys are either strings or array classes, matching the two addCacheObject
					// forms. Any other key type prints as a blank line.
					if ( key instanceof String )
					{
						msg.append((String)key);
					} else if ( key instanceof Class )
					{
						Class<?> clz = (Class<?>) key;
						msg.append(clz.getSimpleName());
					}
					msg.append('\n');
				}
				log.severe(msg.toString());
				msg = null;
				msg = new StringBuilder("\n");
				for ( Object key : keys )
				{
					// An element that is gone by the time it is read counts as zero items.
					Object [] items = new Object[0];
					Element cachedItem = cache.get(key);
					if ( cachedItem != null )
					{
						CachedObject<?> data = (CachedObject<?>) cachedItem.getObjectValue();
						items = data.getData();
					}
					
					msg.append("Key: " + key + " has " + items.length + " elements\n");
				}
				log.severe(msg.toString());
				
			} else
			{
				log.log(Level.SEVERE, "{0} was null", name);
			}
		}
	}
	
	/**
	 * Gets the current HitachiCache for a given storage system
	 * 
	 * @param serialNum the serial number of the array in question
	 * 
	 * @return the cache for this serial number
	 */
	protected static HitachiCache getHitachiCache(String serialNum)
	{
		// This unlocked read is the fast path. The second lookup inside the lock ensures only one
		// HitachiCache, and one addCache call, is made per serial number; Ehcache rejects adding a
		// cache name that already exists.
		HitachiCache theCache = theCaches.get(serialNum);
		if ( null == theCache )
		{
			synchronized( theCaches )
			{
				theCache = theCaches.get(serialNum);
				if ( null == theCache )
				{
					theCache = new HitachiCache(serialNum);
					theCaches.put(serialNum, theCache);
				}
			}
		}
		
		return theCache;
	}
	
	private Cache theCache;
	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

	private static final String EHCACHE_XML = "ehcache.xml";
	/**
	 * Created when the class loads, from ehcache.xml in the configuration directory. A failure
	 * here fails class initialization.
	 */
	private static CacheManager cacheManager = CacheManager.create(ProviderConstants.getConfigDirectory() + EHCACHE_XML);
	
	/**
	 * The serial number is both the map key and the Ehcache cache name, and stop relies on this to
	 * remove both.
	 */
	private static Map<String,HitachiCache> theCaches = new Hashtable<String,HitachiCache>();
	
	private static final String EXCEPTION_TYPE = "Cached item was not of the expected type. Expected: %s got %s";

	public static String getCacheStatistics() 
	{
		String [] cacheNames = cacheManager.getCacheNames();
		StringBuilder ret = new StringBuilder(cacheNames.length + " caches.\n");
		for ( String name : cacheNames )
		{
			Cache cache = cacheManager.getCache(name);
			ret = ret.append("\n");
			ret = ret.append(name);
			ret = ret.append(":\n");
			if ( cache != null )
			{
				ret = ret.append(cache.getStatistics().toString());
				ret = ret.append("\n");				
			}
		}
		
		return ret.toString();
	}

	/**
	 * Returns the total amount of memory being used by the cache
	 * @return The total size of our caches
	 */
	public static long getMemoryUsage() 
	{
		long ret = 0;
		
		String [] cacheNames = cacheManager.getCacheNames();
		for ( String name : cacheNames )
		{
			Cache cache = cacheManager.getCache(name);
			if ( cache != null )
			{
				ret += cache.calculateInMemorySize();
			}
		}
		
		return ret;
	}
	
	private HitachiCache( String serialNum )
	{
		// The new cache takes its settings from the defaults in ehcache.xml.
		cacheManager.addCache(serialNum);
		theCache = cacheManager.getCache(serialNum);
		CacheConfiguration config = theCache.getCacheConfiguration();
		try
		{
			// Disk persistence is turned on only when the property is true. An exception leaves
			// the configured default.
			if ( ProviderProperties.getCacheCreation() )
			{
				config.setDiskPersistent(true);
			}
		} catch (WBEMException e)
		{
			mLogger.log(Level.WARNING, "Exception getting cache persitance, defaulting to false", e);
		}
	}
	
	/**
	 * @see {@link HitachiCacheInterface#addCacheObject(Class, List)}
	 * @param clz
	 * @param obj
	 */
	public <T extends Serializable> void addCacheObject( Class<T[]> clz, List<T> obj ) throws WBEMException
	{
		// A null key makes the array class itself the cache key.
		this.addCacheObject(null, obj, clz);
	}

	/**
	 * @see {@link HitachiCacheInterface#addCacheObject(String, List, Class)}
	 * @param key
	 * @param addList
	 * @param clzType
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends Serializable> void addCacheObject( String key, List<T> addList, Class<T []> clzType  ) throws WBEMException
	{		
		Element el;
		if ( key != null )
		{
			mLogger.finest("Looking up key: " + key + " in cache");
			el = theCache.get(key);
		} else
		{
			mLogger.finest("Looking up class: " + clzType + " in cache");
			el = theCache.get(clzType);			
		}
		
		// An existing entry is appended to in place. The element is not put back, so the change is
		// to the object the cache already holds.
		if ( el != null )
		{
			// Element is already in the cache, so we need to reference it
			CachedObject<T> item = (CachedObject<T>) el.getObjectValue();
					
			item.addData(addList, clzType);				
			mLogger.finest("Item was already in cache, appended item");
		} else
		{
			// New item, needs added with key
			mLogger.finest("Item does not exist, adding");
			try
			{
			    // So the user only needs to provide an ArrayList, we don't force self-locking on them, we do that here.
				CachedObject<T> data = new CachedObject<T>(addList, clzType);
			
				Element newElement = new Element(key != null ? key : clzType, data);				
				theCache.put(newElement);
				mLogger.finer("Added item to cache.");
			} catch ( Throwable e )
			{
				mLogger.log(Level.SEVERE, "Exception from cache: " + e, e);
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.getLocalizedMessage(), null, e);
			}
		}
	}

	/**
	 * @see Cache#get(Object)
	 * @param key
	 * @return
	 */
	public <T extends Serializable> T [] getCachedObject( Class<T []> key ) throws WBEMException
	{
		return this.getCachedObject(null, key);
	}
	
	@SuppressWarnings({ "unchecked", "element-type-mismatch" })
	public <T extends Serializable> T [] getCachedObject( String key, Class<T []> expectedType ) throws WBEMException
	{
		T [] ret = null;
		try
		{
			Element cachedItem;
					
			if ( key != null )
			{
				mLogger.finer("Looking up string: " + key + " in cache");
				cachedItem = theCache.get(key);
			} else
			{			
				mLogger.finer("Looking up class: " + expectedType + " in cache");
				cachedItem = theCache.get(expectedType);
				// This is reassigned for the log messages below only.
				key = expectedType.toString();
			}
			
			if ( cachedItem != null )
			{
				CachedObject<T> item = (CachedObject<T>) cachedItem.getObjectValue();
				// If getData returns null, the getClass call below throws and the catch turns it
				// into a WBEMException.
				ret = item.getData();
				
				// Pretty darn cheap check and somewhat secure
				Class<?> clzKey = ret.getClass();
				// This passes when the stored array class equals expectedType or is a subtype of
				// it. For example, stored String[] passes for String[] but fails for Integer[].
				if ( !expectedType.isAssignableFrom(clzKey) )
				{
					String gotClass = ret.getClass().getName();
					ret = null;
					String err = String.format(EXCEPTION_TYPE, expectedType.getName(), gotClass);
					
					mLogger.finer("Cache Error: " + err);
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, err);
				}
				mLogger.finer("Found " + key + " in cache");
			} else
			{
				mLogger.fine("Could not find " + key + " in cache");
			}
		} catch ( Exception e )
		{
			// Every exception, including the type mismatch above, is rewrapped as CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		
		return ret;
	}

	
	public <T extends Serializable> boolean isCached( Class<T[]> key )
	{
		return theCache.isKeyInCache(key);
	}

	/**
	 * Performs a check to see if key is in the cache already
	 * 
	 * @return true if the object is found otherwise false.
	 */
	public boolean isCached( String key )
	{
		return theCache.isKeyInCache(key);
	}



	/**
	 * Removes specific objects from the cached list of objects.  If the list
	 * becomes empty, the entry is removed from the cache.
	 *
	 * @param key the key to remove from, or null to use clzType as the key
	 * @param removedList the objects to remove from the cache
	 * @param clzType the class key used when key is null
	 */
	@SuppressWarnings("unchecked")
	public <T extends Serializable> void removeCacheObject( String key, List<?> removedList, Class<?> clzType ) throws WBEMException
	{		
		// An empty list is a no-op. A null list throws NullPointerException.
		if ( !removedList.isEmpty() )
		{
			Element el;
			if ( key != null )
			{
				mLogger.finer("removing items from key: " + key + " in cache");
				el = theCache.get(key);
			} else
			{
				mLogger.finer("Removing items from class: " + clzType + " in cache");
				el = theCache.get(clzType);
			}
			
			if ( el != null )
			{
				mLogger.finer("Item is cached, removing elements");
				// Element is already in the cache, so we need to reference it
				CachedObject<T> item = (CachedObject<T>) el.getObjectValue();

				int count = item.removeItems(removedList);
				// This may not be optimall, but it is most correct
				if ( count <= 0 )
				{
					mLogger.finer(key + " is empty, removing from cache.");
					theCache.remove(key != null ? key : clzType);
				}			
			} else
			{
				mLogger.finer("Item does not exist, ignoring");
			}		
		}
	}

	/**
	 * This stops the cache at shutdown.
	 *
	 * @return True if the cache stopped without issue.
	 */
	public boolean stop()
	{
		boolean ret = false;
		if ( theCache != null )
		{
			String name = theCache.getName();
			try
			{
				// Holding the map lock keeps getHitachiCache from recreating this serial number
				// while it is being torn down.
				synchronized ( theCaches )
				{
					// Flushed before removal so a disk-persistent cache keeps its contents.
					theCache.flush();
					mLogger.log(Level.INFO, "Stopping cache {0}", name);
					theCaches.remove(name);
					cacheManager.removeCache(name);
					// Later calls on this instance fail, and a repeat stop returns false.
					// getHitachiCache builds a fresh instance for the same serial number.
					theCache = null;
					ret = true;
					mLogger.log(Level.INFO, "Cache {0} stopped", name);
				}
			} catch ( Throwable thrown )
			{
				ret = false;
				mLogger.log(Level.SEVERE, "Unable to stop cache " + name, thrown);
			}
		}

		return ret;
	}
}
