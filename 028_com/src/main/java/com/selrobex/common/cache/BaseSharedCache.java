package com.selrobex.common.cache;

import java.util.Map;

/**
 * A partition of a cache which is shared across multiple partitions and identified by a key
 *
 * 
 * @param <C> the cache key type
 * @param <V> the cache value type
 */
public abstract class BaseSharedCache<C extends BaseCacheKey, V> {

	/**
	 * The partition ID
	 */
	protected final int mPartition;

	/**
	 * The backing cache
	 */
	protected final Map<C, V> cache;

	/**
	 * Create a new {@link BaseSharedCache} using the provided cache and partition ID
	 * 
	 * @param theCache the cache
	 * @param thePartition the partition ID
	 */
	protected BaseSharedCache(Map<C, V> theCache, int thePartition) {
		mPartition = thePartition;
		// Every partition built over the same map holds this same reference. Entries stay apart
		// only because each key carries its partition ID.
		cache = theCache;
	}

	/**
	 * Return the partition ID
	 * 
	 * @return the partition ID
	 */
	public long getPartition() {
		return mPartition;
	}

	/**
	 * Return the underlying cache
	 * 
	 * @return the cache
	 */
    public Map<C, V> getCache() {
        // The returned map is the shared one, so it shows the entries of every partition.
        return this.cache;
    }

    /**
     * @see Map#containsKey(Object)
     * 
     * @param key the key
     * 
     * @return true if the cache contains the given key
     */
    public boolean contains(C key) {
        return cache.containsKey(key);
    }

    /**
     * @see Map#get(Object)
     * 
     * @param key the key
     * 
     * @return the associated value
     */
    public V get(C key) {
        return cache.get(key);
    }

    /**
     * @see Map#put(Object, Object)
     * 
     * @param theKey the key
     * @param theValue the value
     * 
     * @return the previous value, if any
     */
    public V put(C theKey, V theValue) {
        return cache.put(theKey, theValue);
    }

    /**
     * @see Map#remove(Object)
     * 
     * @param theKey the key
     * 
     * @return the previous value, if any
     */
    public V remove(C theKey) {
        return cache.remove(theKey);
    }

    /**
     * @see Map#size()
     * 
     * @return the size of the cache
     */
    public int size() {
        // Counts the entries of all partitions sharing the map, not just this one.
        return cache.size();
    }
}
