package com.selrobex.common.cache;

import java.util.Map;

/**
 * A partition of a cache which is shared across multiple partitions and identified by a key
 *
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class SharedCache<K, V> extends BaseSharedCache<CacheKey<K>, V>{

	/**
	 * Create a new {@link SharedCache} using the provided cache and partition ID
	 * 
	 * @param theCache the cache
	 * @param thePartition the partition ID
	 */
    protected SharedCache(final Map<CacheKey<K>, V> theCache, final int thePartition) {
        super(theCache, thePartition);
    }

    /**
     * Create a {@link CacheKey} for the given key
     * 
     * @param theKey the key
     * 
     * @return the cache key
     */
    public CacheKey<K> key(final K theKey) {
        // Tags the key with this partition, so equal keys used by different partitions address
        // different entries of the shared map.
        return new CacheKey<K>(mPartition, theKey);
    }
}
