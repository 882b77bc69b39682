package com.selrobex.common.cache;

import java.util.concurrent.ConcurrentMap;

/**
* Base implementation of a cache shared across different components.
*
* @param <K> the key type
* @param <V> the value type
*/
public class SharedCache<K, V> extends BaseSharedCache<CacheKey<K>, V> {
    protected SharedCache(ConcurrentMap<CacheKey<K>, V> theCache, int thePartition) {
        super(theCache, thePartition);
    }

    public CacheKey<K> key(K theValue) {
        // Every lookup must go through this so the key carries this cache's partition.
        return new CacheKey<>(mPartition, theValue);
    }
}
