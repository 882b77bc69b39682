package com.selrobex.common.cache;

import java.util.concurrent.ConcurrentMap;

/**
* Base implementation of a cache shared across different components.
*
* @param <V> the value type
*/
public class SharedLongCache<V> extends BaseSharedCache<LongCacheKey, V> {
    protected SharedLongCache(ConcurrentMap<LongCacheKey, V> theCache, int thePartition) {
        super(theCache, thePartition);
    }

    public LongCacheKey key(long theValue) {
        // Every lookup must go through this so the key carries this cache's partition.
        return new LongCacheKey(mPartition, theValue);
    }
}
