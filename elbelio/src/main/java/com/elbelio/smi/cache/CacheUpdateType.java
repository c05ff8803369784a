package com.elbelio.smi.cache;

/**
 * Types of updates that can occur to objects inside the cache
 */
public enum CacheUpdateType {
    /**
     * Notifier has an item that has been added to the cache
     */
    ADD,
    /**
     * Notifier has an item that has been removed from the cache
     */
    DELETE,
    /**
     * Notifier has an item that has been modified in the cache
     */
    MODIFY
}
