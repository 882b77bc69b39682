package com.selrobex.common.cache;

import java.util.Map;

/**
 * A partition of a cache which is shared across multiple partitions and identified by a key. Uses a long key.
 *
 * 
 * @param <V> the value type
 */
public class SharedLongCache<V> extends BaseSharedCache<LongCacheKey, V> {

    /**
     * Create a new {@link SharedLongCache} using the provided cache and partition ID
     * 
     * @param theCache the cache
     * @param thePartition the partition ID
     */
    protected SharedLongCache(final Map<LongCacheKey, V> theCache, final int thePartition) {
        super(theCache, thePartition);
    }

    /**
     * Create a {@link LongCacheKey} for the given key
     * 
     * @param theKey the key
     * 
     * @return the cache key
     */
    public LongCacheKey key(final long theKey) {
        // Tags the long with this partition, so equal values from different partitions are
        // distinct entries in the shared map.
        return new LongCacheKey(mPartition, theKey);
    }
}
