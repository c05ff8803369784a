package com.elbelio.smi.cache;

import java.io.Serializable;

/**
 * Called by the cache object when updates occur inside the cache.
 */
public interface CacheUpdateNotifier {

	/**
	 * Called when a new item has been added
	 * 
	 * @param <T>
	 * @param item
	 *            newly added
	 */
	public <T extends Serializable> void cacheItemAdded(T item);

	/**
	 * Called when an item has been removed
	 * 
	 * @param <T>
	 * @param item
	 *            that was removed
	 */
	public <T extends Serializable> void cacheItemDeleted(T item);

	/**
	 * Called when an item has been updated
	 * 
	 * @param <T>
	 * @param item
	 *            that was modified
	 */
	public <T extends Serializable> void cacheItemModified(T item);
}
